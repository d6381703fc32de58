/*
 * Editable mouth outline: four points, kept in unscaled screen coordinates, define a closed curve
 * that the user reshapes by dragging one point or moves whole by dragging inside it. reset centres
 * the points on the screen, and setPath rebuilds the path and its paints after every change.
 * onDraw renders the editing look, a dark soft-edged hole after zoom, or a plain white fill when
 * isDrawOnlyHole is set. Each touch that selects or moves something is reported to listener.
 */
package com.belberex.faceinhole.create;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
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

public class MouthShapePath  extends ImageView implements android.view.View.OnTouchListener{

	/**
	 * Points 0 and 2 are corners on the outline; 1 and 3 are control points above and below that
	 * the curves never reach.
	 */
	private PointF points[] = new PointF[4];
	Path path;
	Paint innerPaint;
	Paint strokePaint;
	Paint holePaint;
	PointF start = new PointF();
	// -1: nothing selected, 9999: whole shape dragged, otherwise index of the dragged point
	int currentPoint = -1;
	/**
	 * Applied only when setPath builds the path; the points and touch deltas stay unscaled.
	 */
	private float sx = 1.0f, sy = 1.0f;
	public boolean isDrawOnlyHole = false;
	public boolean isDrawHole = false;
	/**
	 * Must be assigned before any touch the view handles, since onTouch calls it without a null
	 * check.
	 */
	public CreateListener listener;
	/**
	 * Read only by reset, so it takes effect only when reset runs again after it is set.
	 */
	public boolean isTab = false;

	public MouthShapePath(Context context) {
		super(context);
		init(context);
	}
	
	public MouthShapePath(Context context, AttributeSet atts) {
		super(context, atts);
		init(context);
	}
	
	public MouthShapePath(Context context, AttributeSet atts, int i) {
		super(context, atts, i);
		init(context);
	}
	
	private void init(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay();
		setFocusable(true);
		this.setOnTouchListener(this);
		
		
		// Creates the points, path and paints before the first draw.
		reset();
	}
	
	public void zoom(float x, float y) {
		sx = x;
		sy = y;
		
		// Must be set before setPath, which reads it to decide whether the fill gets alpha 60.
		isDrawHole = true;
		setPath();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// The white fill takes precedence over the hole mode when both flags are set.
		if ( isDrawOnlyHole ) {
			canvas.drawPath(path, holePaint);
		}	else if ( isDrawHole ) {
			// layered strokes of rising opacity give the hole a soft edge
			Paint mPaint = new Paint();
		    mPaint.setAntiAlias(true);
		    mPaint.setStrokeCap(Paint.Cap.ROUND);
		    mPaint.setStrokeJoin(Paint.Join.ROUND);
		    mPaint.setStyle(Paint.Style.STROKE);
		    Paint clear = new Paint();
		    clear.setAntiAlias(true);
		    clear.setStrokeCap(Paint.Cap.ROUND);
		    clear.setStrokeJoin(Paint.Join.ROUND);
		    clear.setStyle(Paint.Style.STROKE);
		    clear.setColor(Color.argb(0, 0, 0, 0));
		    
		    // Each pair draws a wider translucent black stroke, then a transparent stroke one
		    // pixel narrower. Widths fall from 15 to 1 while alpha rises from 12 to 255.
		    mPaint.setARGB(12, 0, 0, 0);
		    mPaint.setStrokeWidth(15);
		    canvas.drawPath(path, mPaint);
		    clear.setStrokeWidth(14);
		    canvas.drawPath(path, clear);
		    
		    mPaint.setARGB(12, 0, 0, 0);
		    mPaint.setStrokeWidth(13);
		    canvas.drawPath(path, mPaint);
		    clear.setStrokeWidth(12);
		    canvas.drawPath(path, clear);
		    
		    mPaint.setARGB(12, 0, 0, 0);
		    mPaint.setStrokeWidth(13);
		    canvas.drawPath(path, mPaint);
		    clear.setStrokeWidth(12);
		    canvas.drawPath(path, clear);
		    
		    mPaint.setARGB(38, 0, 0, 0);
		    mPaint.setStrokeWidth(11);
		    canvas.drawPath(path, mPaint);
		    clear.setStrokeWidth(10);
		    canvas.drawPath(path, clear);
		    
		    mPaint.setARGB(38, 0, 0, 0);
		    mPaint.setStrokeWidth(9);
		    canvas.drawPath(path, mPaint);
		    clear.setStrokeWidth(8);
		    canvas.drawPath(path, clear);
		    
		    mPaint.setARGB(51, 0, 0, 0);
		    mPaint.setStrokeWidth(8);
		    canvas.drawPath(path, mPaint);
		    clear.setStrokeWidth(7);
		    canvas.drawPath(path, clear);
		    
		    mPaint.setARGB(63, 0, 0, 0);
		    mPaint.setStrokeWidth(7);
		    canvas.drawPath(path, mPaint);
		    clear.setStrokeWidth(6);
		    canvas.drawPath(path, clear);
		    
		    
		    mPaint.setARGB(76, 0, 0, 0);
		    mPaint.setStrokeWidth(6);
		    canvas.drawPath(path, mPaint);
		    clear.setStrokeWidth(5);
		    canvas.drawPath(path, clear);
		    
		    
		    mPaint.setARGB(89, 0, 0, 0);
		    mPaint.setStrokeWidth(5);
		    canvas.drawPath(path, mPaint);
		    clear.setStrokeWidth(4);
		    canvas.drawPath(path, clear);
		    
		    
		    mPaint.setARGB(102, 0, 0, 0);
		    mPaint.setStrokeWidth(4);
		    canvas.drawPath(path, mPaint);
		    clear.setStrokeWidth(3);
		    canvas.drawPath(path, clear);
		    
		    mPaint.setARGB(122, 0, 0, 0);
		    mPaint.setStrokeWidth(3);
		    canvas.drawPath(path, mPaint);
		    clear.setStrokeWidth(2);
		    canvas.drawPath(path, clear);
		    
		    mPaint.setARGB(140, 0, 0, 0);
		    mPaint.setStrokeWidth(2);
		    canvas.drawPath(path, mPaint);
		    clear.setStrokeWidth(1);
		    canvas.drawPath(path, clear);
		    
		    mPaint.setARGB(255, 0, 0, 0);
		    mPaint.setStrokeWidth(1);
		    canvas.drawPath(path, mPaint);
		    
		    
		   
		    // Switching the same paint to FILL at full alpha covers the shape's interior in opaque
		    // black, instead of using innerPaint.
		    mPaint.setStyle(Paint.Style.FILL);
		    mPaint.setStrokeWidth(0);
		    canvas.drawPath(path, mPaint);
		    	
		} else {
			// Editing mode: translucent fill, 3 px outline and a handle at each point.
			canvas.drawPath(path, innerPaint);
			canvas.drawPath(path, strokePaint);
			drawControl(canvas);
		}
	}
	
	private void setPath() {
		// Two quadratics, from point 0 via control 1 to point 2, then via control 3 back to point
		// 0. Each coordinate is multiplied by sx or sy.
		path = new Path();
		path.moveTo(points[0].x*sx, points[0].y*sy);
		path.quadTo(points[1].x*sx, points[1].y*sy, points[2].x*sx, points[2].y*sy);
		path.quadTo(points[3].x*sx, points[3].y*sy, points[0].x*sx, points[0].y*sy);
		
		// Recreated on each call, so the fill's alpha follows isDrawHole as it stood at this call.
		innerPaint = new Paint();
		innerPaint.setColor(Color.BLACK);
		if (!isDrawHole) {
			innerPaint.setAlpha(60);
		}
		innerPaint.setAntiAlias(true);
		innerPaint.setStyle(Style.FILL);

		strokePaint = new Paint();
		strokePaint.setColor(Color.BLACK);
		strokePaint.setStrokeWidth(3);
		strokePaint.setStyle(Style.STROKE);

		holePaint = new Paint();
		holePaint.setColor(Color.WHITE);
		holePaint.setAntiAlias(true);
		holePaint.setStyle(Style.FILL);
	}

	public void reset() {
		
		int k = 1;
		if ( isTab ) k = 2;
		
		// With k = 1 on a 480 by 800 screen, the points are (185, 400), (240, 358), (295, 400) and
		// (240, 442). A quadratic reaches only halfway to its control point, so the upper curve's
		// middle sits at y = 0.25·400 + 0.5·358 + 0.25·400 = 379.
		points[0] = new PointF(AppSettings.screenWidth/2 - k*55, AppSettings.screenHeight/2);
		points[1] = new PointF(AppSettings.screenWidth/2, AppSettings.screenHeight/2 - k*42);
		points[2] = new PointF(AppSettings.screenWidth/2 + k*55, AppSettings.screenHeight/2);
		points[3] = new PointF(AppSettings.screenWidth/2, AppSettings.screenHeight/2 + k*42);
		
		// Resetting the mode and scale before setPath gives the rebuilt fill its translucent
		// editing alpha.
		isDrawHole = false;
		sx = sy = 1.0f;
		setPath();
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent wrapEvent) {
		
		WrapMotionEvent event = WrapMotionEvent.wrap(wrapEvent);
		
		boolean b = false;
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A handle hit takes priority; the inside of the shape is tested only when no handle
			// is near.
			checkCurrent((int)event.getX(), (int)event.getY());
			if ( currentPoint == -1) {
				Region region = new Region();
				// Region rasterizes the path, clipped to the screen rectangle, so the touch point
				// can be tested against the filled shape.
				region.setPath(path, new Region(0,0,AppSettings.screenWidth,AppSettings.screenHeight));
				if ( region.contains((int)event.getX(), (int)event.getY())) {
					currentPoint = 9999;
					b = true;
				}
			} else {
				b = true;
			}
			// Saved on every down, so the first move measures its delta from here.
			start.set(event.getX(), event.getY());
			break;
			
			case MotionEvent.ACTION_MOVE:
				if ( currentPoint == 9999) {
				for ( PointF point:points) {
					// The shift is the movement since the previous event, because start is updated
					// after each move. From start (100, 100), a move to (110, 95) shifts each
					// point by (10, -5).
					point.x += event.getX()-start.x;
					point.y += event.getY()-start.y;
				}
				setPath();
				invalidate();
				b = true;
				}
				else if ( currentPoint != -1)
				{
					
					
				points[currentPoint].x += event.getX()-start.x;
				points[currentPoint].y += event.getY()-start.y;
				setPath();
				invalidate();
				b = true;
				}
				
				// Updated even when nothing is selected, so start never goes stale.
				start.set(event.getX(), event.getY());
				break;
				
				
			case MotionEvent.ACTION_UP:
				// b stays false, so listener is not told about the release.
				currentPoint = -1;
				break;
		}
		
		// Fires on a down that hits a handle or the shape, and on each move while something is
		// selected.
		if (b)
		listener.onCreateClick();
		
		// A down that misses both the handles and the shape is reported as unhandled.
		return b;
	}
	
	/**
	 * Picks a point whose 60 by 60 px box, centred on it, contains the touch's 1 px box, or leaves
	 * -1. The loop does not stop at a hit, so the higher index wins where boxes overlap. With the
	 * reset points above, the boxes of points 0 and 1 overlap, so a touch at (212, 380) selects
	 * point 1.
	 */
	private void checkCurrent(int x, int y) {
		currentPoint = -1;
		for ( int i = 0; i < points.length; i++) {
			PointF point = points[i];
			RectF rect = new RectF(point.x-30, point.y-30, point.x+30, point.y+30);
			if ( rect.contains(x, y, x+1, y+1) ) {
				currentPoint = i;
			} 
		}
	}
	
	/**
	 * Each handle is a 40 px translucent dark disc with a 12 px white dot and a 3 px black ring.
	 * Touches register up to 30 px from the point, beyond the drawn disc.
	 */
	private void drawControl(Canvas canvas) {
		for ( PointF point:points) {
			Paint p = new Paint();
			p.setAntiAlias(true);
			p.setStyle(Style.FILL);
			p.setColor(Color.BLACK);
			p.setAlpha(60);
			canvas.drawOval(new RectF(point.x-20, point.y-20, point.x+20, point.y+20), p);
			
			p = new Paint();
			p.setAntiAlias(true);
			p.setColor(Color.WHITE);
			canvas.drawOval(new RectF(point.x-6, point.y-6, point.x+6, point.y+6), p);
			
			p = new Paint();
			p.setColor(Color.BLACK);
			p.setAntiAlias(true);
			p.setStyle(Style.STROKE);
			p.setStrokeWidth(3);
			canvas.drawOval(new RectF(point.x-6, point.y-6, point.x+6, point.y+6), p);
		}
	}
	
}
