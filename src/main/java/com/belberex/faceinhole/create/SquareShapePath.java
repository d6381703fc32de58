/*
 * Holds an editable four-cornered outline drawn over an image. The user reshapes it by dragging a
 * single corner, moves it by dragging inside it, and it can then be drawn as a shaded or plain
 * white hole. The corners are kept in points, and setPath rebuilds path (scaled by sx and sy) and
 * the three paints after every change, so onDraw and the touch hit test always use the current
 * outline. reset places a centred rectangle and leaves hole mode, while zoom sets the scale and
 * enters hole mode. Every touch it handles calls listener.onCreateClick without a null check, so
 * listener must be set before touches arrive.
 */
package com.belberex.faceinhole.create;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.belberex.faceinhole.AppSettings;
import com.belberex.faceinhole.core.WrapMotionEvent;

public class SquareShapePath extends ImageView implements View.OnTouchListener  
{  
	/**
	 * Corners start as top-left, top-right, bottom-right and bottom-left after reset, and path
	 * joins them in array order, so dragging one corner past another makes the edges cross.
	 */
	private PointF[] points = new PointF[4];
	/**
	 * Last touch position; every move adds only the step since the previous event, because start
	 * is reset after each event.
	 */
	PointF start = new PointF();
	/**
	 * -1 means nothing is being dragged, 0 to 3 is the index of the corner being dragged, and 9999
	 * means the whole shape is being moved.
	 */
	int currentPoint = -1;

	Paint strokePaint;
	Paint innerPaint;
	Paint holePaint;

	Path path;
	public CreateListener listener;
	public boolean isDrawHole = false;
	public boolean isDrawOnlyHole = false;
	public boolean isTab = false;
	/**
	 * The scale is applied only when path is built; points keep their unscaled values, and the
	 * corner handles and corner hit test use those values.
	 */
	private float sx = 1;
	private float sy = 1;
	
	public SquareShapePath(Context context) 
	{
		super(context);
		init(context);
	}

	public SquareShapePath(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init(context);
	}

	public SquareShapePath(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) 
	{
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay();

		setFocusable(true);  
		setOnTouchListener(this);
		// Building the first path here means onDraw and onTouch never find path null.
		reset();
	}

	/**
	 * isDrawHole is set before setPath so innerPaint comes out fully opaque; this method does not
	 * call invalidate, so the caller must redraw.
	 */
	public void zoom(float x, float y) {
		this.sx = x;
		this.sy = y;
		
		isDrawHole = true;
		setPath();
	}
	
	@Override  
	protected void onDraw(Canvas canvas) 
	{
		// isDrawOnlyHole wins over isDrawHole and paints only a plain white filled shape.
		if (isDrawOnlyHole) {
			canvas.drawPath(path, holePaint); 
		}
		else if (isDrawHole) {
			// Layered strokes of growing opacity give the hole a soft shadowed edge
			Paint white = new Paint();
			white.setAntiAlias(true);
			white.setStrokeCap(Paint.Cap.ROUND);
			white.setStrokeJoin(Paint.Join.ROUND);
			white.setStyle(Paint.Style.STROKE);

			Paint border = new Paint();
			border.setAntiAlias(true);
			border.setStrokeCap(Paint.Cap.ROUND);
			border.setStrokeJoin(Paint.Join.ROUND);
			border.setStyle(Paint.Style.STROKE);
			border.setColor(Color.argb(0, 0, 0, 0));

			white.setARGB(12, 0, 0, 0);
			white.setStrokeWidth(15.0f);
			canvas.drawPath(path, white); 
			border.setStrokeWidth(14.0f);
			canvas.drawPath(path, border);

			white.setARGB(12, 0, 0, 0);
			white.setStrokeWidth(13.0f);
			canvas.drawPath(path, white);
			border.setStrokeWidth(12.0f);
			canvas.drawPath(path, border);

			white.setARGB(12, 0, 0, 0);
			white.setStrokeWidth(13.0f);
			canvas.drawPath(path, white);
			border.setStrokeWidth(12.0f);
			canvas.drawPath(path, border);

			white.setARGB(38, 0, 0, 0);
			white.setStrokeWidth(11.0f);
			canvas.drawPath(path, white);
			border.setStrokeWidth(10.0f);
			canvas.drawPath(path, border);

			white.setARGB(38, 0, 0, 0);
			white.setStrokeWidth(9.0f);
			canvas.drawPath(path, white);
			border.setStrokeWidth(8.0f);
			canvas.drawPath(path, border);

			white.setARGB(51, 0, 0, 0);
			white.setStrokeWidth(8.0f);
			canvas.drawPath(path, white);
			border.setStrokeWidth(7.0f);
			canvas.drawPath(path, border);

			white.setARGB(63, 0, 0, 0);
			white.setStrokeWidth(7.0f);
			canvas.drawPath(path, white);
			border.setStrokeWidth(6.0f);
			canvas.drawPath(path, border);

			white.setARGB(76, 0, 0, 0);
			white.setStrokeWidth(6.0f);
			canvas.drawPath(path, white);
			border.setStrokeWidth(5.0f);
			canvas.drawPath(path, border);

			white.setARGB(89, 0, 0, 0);
			white.setStrokeWidth(5.0f);
			canvas.drawPath(path, white);
			border.setStrokeWidth(4.0f);
			canvas.drawPath(path, border);

			white.setARGB(102, 0, 0, 0);
			white.setStrokeWidth(4.0f);
			canvas.drawPath(path, white);
			border.setStrokeWidth(3.0f);
			canvas.drawPath(path, border);

			white.setARGB(122, 0, 0, 0);
			white.setStrokeWidth(3.0f);
			canvas.drawPath(path, white);
			border.setStrokeWidth(2.0f);
			canvas.drawPath(path, border);

			white.setARGB(140, 0, 0, 0);
			white.setStrokeWidth(2.0f);
			canvas.drawPath(path, white);
			border.setStrokeWidth(1.0f);
			canvas.drawPath(path, border);

			// Strokes run from 15 px wide at alpha 12 down to 1 px at alpha 255, and each narrower
			// one lands on top, so darkness builds toward the outline itself.
			white.setARGB(255, 0, 0, 0);
			white.setStrokeWidth(1.0f);
			canvas.drawPath(path, white);

			// The interior is then filled with the same opaque black; a stroke reaches half its
			// width past the path, so the 15 px stroke leaves a 7.5 px fading halo outside the
			// fill.
			white.setStyle(Paint.Style.FILL);
			white.setStrokeWidth(0.0f);
			canvas.drawPath(path, white);
		}
		else {
			// Edit look: a translucent fill, a 3 px outline and a handle on each corner.
			canvas.drawPath(path, innerPaint);
			canvas.drawPath(path, strokePaint); 
			drawControl(canvas);
		}
	}  


	/**
	 * Each corner is multiplied by the scale, so with sx = 2 a corner at (100, 50) lands at (200,
	 * 50 * sy); innerPaint takes alpha 60 only when isDrawHole is false at the moment this runs.
	 */
	private void setPath() {
		path = new Path();	
		path.moveTo(points[0].x * sx, points[0].y * sy); 
		path.lineTo(points[1].x * sx, points[1].y * sy); 
		path.lineTo(points[2].x * sx, points[2].y * sy); 
		path.lineTo(points[3].x * sx, points[3].y * sy); 
		path.lineTo(points[0].x * sx, points[0].y * sy); 

		innerPaint = new Paint();
		innerPaint.setColor(Color.BLACK);
		if (!isDrawHole) {
			innerPaint.setAlpha(60);
		}
		innerPaint.setStyle(Paint.Style.FILL);

		strokePaint = new Paint();
		strokePaint.setColor(Color.BLACK);
		strokePaint.setStrokeWidth(3);
		strokePaint.setStyle(Paint.Style.STROKE);

		holePaint = new Paint();
		holePaint.setColor(Color.WHITE);
		holePaint.setAntiAlias(true);
		holePaint.setStyle(Paint.Style.FILL);
	}
	/**
	 * On a 1080 by 1920 screen with tab = 1 the corners land at (455, 915), (625, 915), (625,
	 * 1005) and (455, 1005), which gives a 170 by 90 rectangle centred on the screen.
	 */
	public void reset() {
		int tab = 1;
		// isTab doubles both half-sizes and is read only here; the constructor's reset runs while
		// it is still false, so a later reset is needed for it to take effect.
		if (isTab) {
			tab = 2;
		}
		points[0] =	 new PointF(AppSettings.screenWidth/2 - tab*85, AppSettings.screenHeight/2 - tab*45);
		points[1] =	 new PointF(AppSettings.screenWidth/2 + tab*85, AppSettings.screenHeight/2 - tab*45);
		points[2] =	 new PointF( AppSettings.screenWidth/2 + tab*85, AppSettings.screenHeight/2 + tab*45);
		points[3] =	 new PointF(AppSettings.screenWidth/2 - tab*85, AppSettings.screenHeight/2 + tab*45);
		isDrawHole = false;
		sx = 1;
		sy = 1;
		setPath();
	}
	@Override  
	public boolean onTouch(View v, MotionEvent rawEvent) 
	{
		boolean handledHere = false;
		WrapMotionEvent event = WrapMotionEvent.wrap(rawEvent);

		final int action = event.getAction();

		final float x = event.getX();  
		final float y = event.getY();  

		switch (action) 
		{
		case MotionEvent.ACTION_DOWN:  
			// Corner handles are tested first; only if none is hit does the interior test run,
			// against a region clipped to the screen bounds so any part of the shape off the
			// screen never counts.
			checkCurrent((int)x, (int)y);

			if (currentPoint == -1) {
				Region interiorRegion = new Region();
				interiorRegion.setPath(path, new Region(0, 0, AppSettings.screenWidth, AppSettings.screenHeight));

				if (interiorRegion.contains((int)x, (int)y)) {
					// 9999 marks dragging the whole shape rather than a single corner
					currentPoint = 9999;	
					handledHere = true;
				}
			}
			else {
				handledHere = true;
			}

			// start is recorded even when nothing was hit, so the first move of a drag is measured
			// from the touch-down point.
			start.set(event.getX(), event.getY());

			break;  

		case MotionEvent.ACTION_UP:  
			// Ending the drag leaves handledHere false, so the listener is not told about the
			// lift.
			currentPoint = -1;
			break;  

		case MotionEvent.ACTION_MOVE:  

			if (currentPoint == 9999) {
				// Every corner gets the same step; from start (100, 200) to (110, 195) each corner
				// shifts by +10 and -5.
				for(PointF p : points) {
					p.x += event.getX() - start.x;
					p.y += event.getY() - start.y;
				}
				setPath();
				handledHere = true;
				invalidate();  
			}
			else if (currentPoint != -1) {
				points[currentPoint].x += event.getX() - start.x;
				points[currentPoint].y += event.getY() - start.y;
				setPath();
				handledHere = true;
				invalidate(); 
			}
			start.set(event.getX(), event.getY());
			break;  
		}
		if (handledHere) {
			listener.onCreateClick();
		}
		// When the result is false, the view's own touch handling still runs for this event.
		return handledHere;  
	}  
	/**
	 * A touch picks a corner if it falls inside the 60 by 60 box around it, so a corner at (455,
	 * 915) answers for x 425 to 485 and y 885 to 945; when boxes overlap, the higher index wins
	 * because the loop never stops early.
	 */
	private void checkCurrent(int x, int y) {
		currentPoint = -1;

		for(int i = 0; i< points.length; i++) {
			PointF p = points[i];  
			RectF r = new RectF(p.x - 30, p.y - 30, p.x + 30, p.y + 30);
			if (r.contains(x, y, x + 1, y + 1)) {
				currentPoint = i;
			}
		}
	}

	/**
	 * Each corner gets a translucent black 40 px disc with a 12 px white dot ringed in a 3 px
	 * black stroke; new paints are made for every corner on every draw.
	 */
	private void drawControl(Canvas canvas) {
		for(PointF p : points) {
			Paint fill = new Paint();
			fill.setAntiAlias(true);
			fill.setStyle(Paint.Style.FILL);
			fill.setColor(Color.BLACK);					
			fill.setAlpha(60);
			canvas.drawOval(new RectF(p.x - 20, p.y - 20, p.x + 20, p.y + 20), fill);

			Paint circle = new Paint();
			circle.setAntiAlias(true);
			circle.setColor(Color.WHITE);
			canvas.drawOval(new RectF(p.x - 6, p.y - 6, p.x + 6, p.y + 6), circle);

			circle.setColor(Color.BLACK);
			circle.setStyle(Paint.Style.STROKE);
			circle.setStrokeWidth(3);

			canvas.drawOval(new RectF(p.x - 6, p.y - 6, p.x + 6, p.y + 6), circle);
		}
	}

}
