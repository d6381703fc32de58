/*
 * An ImageView that draws its bitmap through a Matrix and lets the user pan, pinch-zoom and rotate
 * it by touch, with programmatic zoom, pan, flip and colour filters besides. onTouch keeps two
 * matrices: savedMatrix is a snapshot taken when a gesture starts, and each move rebuilds matrix
 * from it plus the gesture delta before applying it. Multitouch mode reads one-finger drags and
 * two-finger pinch and rotation; unitouch mode applies the tool chosen by setTool. The colour
 * setters replace one shared filter, and pop runs a background thread that posts small zoom steps
 * to the UI thread through a Handler.
 */
package com.zenrodor.TouchImage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.belberex.faceinhole.core.WrapMotionEvent;

public class TouchImage extends ImageView implements View.OnTouchListener {
	/**
	 * Tools chosen by setTool and consulted only in unitouch mode, where any value other than
	 * TOOL_PAN or TOOL_ZOOM rotates.
	 */
	public static final int TOOL_ZOOM = 1;
	public static final int TOOL_PAN = 2;
	public static final int TOOL_ROTATE = 3;
	
	/**
	 * Passed to setMode; any value other than MODE_MULTITOUCH takes the unitouch branch.
	 */
	public static final int MODE_MULTITOUCH = 528;
	public static final int MODE_UNITOUCH = 529;
	
	/**
	 * Multitouch gesture states: DRAG after the first finger goes down, ZOOM after a second one,
	 * NONE after any finger lifts.
	 */
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	
	private int touchMode = MODE_MULTITOUCH;
	private int tool = TOOL_PAN;
	public TouchImageListener listener;
	

	/**
	 * The live transform shown by the view; setMatrix and reset swap in a different object, so old
	 * references stop affecting the view.
	 */
	public Matrix matrix = new Matrix();
	/**
	 * Snapshot from gesture start; moves are computed against it, so the deltas of successive
	 * events don't pile up.
	 */
	Matrix savedMatrix = new Matrix();

	int mode = NONE;

	PointF start = new PointF();
	PointF mid = new PointF();
	/**
	 * Finger spacing when the second finger went down; the pinch scale is the current spacing
	 * divided by this.
	 */
	float oldDist = 1f;
	/**
	 * Finger positions recorded at second-finger-down; non-null only during a two-finger gesture,
	 * and rotation runs only while it is set.
	 */
	float[] lastEvent = null;

	/**
	 * Two-finger angle in degrees at second-finger-down; newRot holds the current one.
	 */
	float d = 0f;
	float newRot = 0f;
	public boolean canDrag = true;
	/**
	 * Sums only the unitouch rotate tool's degrees; multitouch rotation leaves it unchanged.
	 */
	public float currentRotate = 0;
	float dist = 0f;
	public boolean useRotate = true;
	
	public int actualH;
	private Handler hand = new Handler();
	/**
	 * Pop target and start x scale; the target is 12% above the start.
	 */
	private float popXScale;
	private float popOriXScale;
	/**
	 * Volatile because SizeRunnable's thread reads these while the UI thread sets them.
	 */
	private volatile boolean isPopGrow = true;
	private volatile boolean loop = true;
	
	public RectF clipArea;
	
	/**
	 * Each constructor makes the view its own touch listener and uses the MATRIX scale type so
	 * setImageMatrix takes effect, starting from a 1-pixel translation.
	 */
	public TouchImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOnTouchListener(this);
		this.setScaleType(ImageView.ScaleType.MATRIX);
		matrix.setTranslate(1f, 1f);
		setImageMatrix(matrix);
	}
	
	public TouchImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setOnTouchListener(this);
		this.setScaleType(ImageView.ScaleType.MATRIX);
		matrix.setTranslate(1f, 1f);
		setImageMatrix(matrix);
	}

	public TouchImage(Context context) {
		super(context);
		this.setOnTouchListener(this);
		this.setScaleType(ImageView.ScaleType.MATRIX);
		matrix.setTranslate(1f, 1f);
		setImageMatrix(matrix);
	}
	
	/**
	 * Keeps the caller's object itself as matrix, so later gestures modify it in place.
	 */
	public void setMatrix(Matrix m) {
		matrix = m;
		this.setImageMatrix(matrix);
	}

	public void setMode(int m) {
		touchMode = m;
	}

	public void setTool(int t) {
		tool = t;
	}

	public int getMode() {
		return touchMode;
	}

	@Override
	public boolean onTouch(View v, MotionEvent re) {
		// Returning false leaves the event to other handlers.
		if (!canDrag)
			return false;

		WrapMotionEvent event = WrapMotionEvent.wrap(re);
		if (touchMode == MODE_MULTITOUCH) {
			// ACTION_MASK strips the pointer index, so POINTER_DOWN and POINTER_UP match for any
			// finger.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			   case MotionEvent.ACTION_DOWN:
			      savedMatrix.set(matrix);
			      start.set(event.getX(), event.getY());
			      mode = DRAG;
			      lastEvent = null;
			      break;
			   case MotionEvent.ACTION_POINTER_DOWN:
			      // Spacing, midpoint and angle of the first two pointers become the baseline for
			      // scale and rotation.
			      oldDist = spacing(event);
			      savedMatrix.set(matrix);
			      midPoint(mid, event);
			      mode = ZOOM;
			      lastEvent = new float[4];
			      lastEvent[0] = event.getX(0);
			      lastEvent[1] = event.getX(1);
			      lastEvent[2] = event.getY(0);
			      lastEvent[3] = event.getY(1);
			      d = rotation(event);
			      break;
			   case MotionEvent.ACTION_UP:
			   // Lifting any finger ends the gesture; a finger left on the screen won't drag until
			   // the next ACTION_DOWN, since mode stays NONE.
			   case MotionEvent.ACTION_POINTER_UP:
			      mode = NONE;
			      lastEvent = null;
			      if (listener != null) listener.didStopTouching();
			      break;
			   case MotionEvent.ACTION_MOVE:
			      if (mode == DRAG) {
			         matrix.set(savedMatrix);
			         // Example: down at (100,200), now at (130,180), moves the snapshot by
			         // (30,-20).
			         matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
			         
			      } else if (mode == ZOOM && event.getPointerCount() == 2 && getDrawable() != null) {
			         // Runs only with exactly two pointers and a drawable, which is cast to
			         // BitmapDrawable.
			         float newDist = spacing(event);
			         matrix.set(savedMatrix);
			         float[] values = new float[9];    					
	    				matrix.getValues(values);
	    				  					
	    				Bitmap b = ((BitmapDrawable)getDrawable()).getBitmap();
		
	    				// A spacing of 10 px or less is ignored. Otherwise oldDist 200 and newDist
	    				// 300 give a scale of 1.5, anchored at event.getX()/getY().
	    				if (newDist > 10f) {
	    					float scale = newDist / oldDist;
	    					matrix.postScale(scale, scale, event.getX(), event.getY()); // scale matrix	    						
	    				}
						
			         
			         if (useRotate && lastEvent != null ) {
			            newRot = rotation(event);
			            // Rotation since second-finger-down, e.g. 30° then 45° gives 15°, applied
			            // about the centre of the already scaled image.
			            float r = newRot - d;
			            rotateCenterImage(r);
			         }
			         
			      }
			      break;
			}
			// Applied after every multitouch event, including DOWN and UP.
			setImageMatrix(matrix);

			
		} else {
			// The raw action is not masked here, so multi-pointer actions match no case.
			int action = event.getAction();
			float x = event.getX();
			float y = event.getY();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				savedMatrix.set(matrix);
				start.set(event.getX(), event.getY());
				dist = (float) Math.sqrt(x + y);
				break;
			case MotionEvent.ACTION_UP:
				break;
			case MotionEvent.ACTION_MOVE: {
				if (tool == TOOL_PAN) {

					matrix.set(savedMatrix);
					matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
					
					setImageMatrix(matrix);
				} else if (tool == TOOL_ZOOM) {
					matrix.set(savedMatrix);
					float currentDist = (float) Math.sqrt(x + y);
					float scale = currentDist / dist;
					matrix.postScale(scale, scale, getWidth() / 2, getHeight() / 2);
					setImageMatrix(matrix);
					savedMatrix.set(matrix);
				} else {
					matrix.set(savedMatrix);
					// Horizontal offset from touch-down divided by 10 and truncated to whole
					// degrees, e.g. a 45 px move gives 4°, rotated about the view centre.
					int shifted = (int) ((event.getX() - start.x) / 10);
					currentRotate += shifted;
					matrix.postRotate(shifted, v.getWidth() / 2, v.getHeight() / 2);
					setImageMatrix(matrix);
					savedMatrix.set(matrix);
				}
				break;
			}
			}
		}

		// Consuming the event keeps the later MOVE and UP events coming to this listener.
		return true;
	}

   /**
    * The last filter built by any colour setter; each setter replaces it, so effects don't
    * combine.
    */
   private ColorMatrixColorFilter filter;
   public ColorMatrixColorFilter getCurrentColorFilter() {
      return filter;
   }

   /**
    * Adds bright-50 to R, G and B: 50 is neutral, 0 subtracts 50 and 100 adds 50 on the 0–255
    * channel scale.
    */
   public void setBrightness(int bright) {
      ColorMatrix colorMatrix = new ColorMatrix();
      float[] vals = { 1, 0, 0, 0, (bright - 50), 0, 1, 0, 0, (bright - 50), 0, 0, 1, 0, (bright - 50), 0, 0, 0, 1, 0 };
      colorMatrix.set(vals);
      filter = new ColorMatrixColorFilter(vals);
      this.setColorFilter(null);
      this.setColorFilter(filter);
   }
   
   /**
    * Multiplies R, G and B by cont/50 with no offset: 50 is identity, 100 doubles each channel and
    * 0 gives black.
    */
   public void setContrast(int cont) {
      ColorMatrix colorMatrix = new ColorMatrix();
      float vv = 1f * cont;
      float[] vals = { vv/50, 0, 0, 0, 0, 
                      0, vv/50, 0, 0, 0, 
                      0, 0, vv/50, 0, 0,
                      0, 0, 0, 1, 0 };
      colorMatrix.set(vals);
      filter = new ColorMatrixColorFilter(vals);
      this.setColorFilter(null);
      this.setColorFilter(filter);
   }
   
   /**
    * Saturation factor sat/50: 50 keeps the colours, 0 gives grayscale and 100 doubles saturation.
    */
   public void setSaturation(int sat) {
	      float vv = 2f * sat;
	      
         ColorMatrix cm = new ColorMatrix();
         cm.setSaturation(vv/100);
         filter = new ColorMatrixColorFilter(cm);
         this.setColorFilter(null);
         this.setColorFilter(filter);
   }
   
   public void setColor(int color) {
      ColorMatrix mSaturationMatrix = new ColorMatrix();
      // Integer arithmetic maps 0..100 to -180..180 degrees, e.g. 75 gives 90. The value is
      // clamped to ±180, then converted to radians.
      float hueColor = (color - 50) * 360 / 100;
      float mHue = cleanValue(hueColor, 180) / 180 * (float) Math.PI;

      float cosVal = (float) Math.cos(mHue);
      float sinVal = (float) Math.sin(mHue);
      float lumR = 0.213f;
      float lumG = 0.715f;
      float lumB = 0.072f;
      // A hue-rotation matrix weighted by luminance; at color 50, cos 1 and sin 0 reduce it to
      // identity.
      float[] mat =  new float[] { lumR + cosVal * (1 - lumR) + sinVal * 
              (-lumR), lumG + cosVal * (-lumG) + sinVal * 
              (-lumG), lumB + cosVal * (-lumB) + sinVal * 
              (1 - lumB), 0, 0, lumR + cosVal * (-lumR) + sinVal * 
              (0.143f), lumG + cosVal * (1 - lumG) + sinVal * 
              (0.140f), lumB + cosVal * (-lumB) + sinVal * 
              (-0.283f), 0, 0, lumR + cosVal * (-lumR) + sinVal * 
              (-(1 - lumR)), lumG + cosVal * (-lumG) + sinVal * 
              (lumG), lumB + cosVal * (1 - lumB) + sinVal * (lumB), 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1};
      
      // Concatenating onto a fresh identity ColorMatrix leaves the result equal to mat.
      mSaturationMatrix.postConcat(new ColorMatrix(mat));
      filter = new ColorMatrixColorFilter(mSaturationMatrix);
      this.setColorFilter(null);
      this.setColorFilter(filter);
   }
   
   /**
    * Clamps p_val to [-p_limit, p_limit], e.g. 200 with limit 180 gives 180.
    */
   public static float cleanValue(float p_val, float p_limit) {
      return Math.min(p_limit, Math.max(-p_limit, p_val));
   }
   
   public void reset() {
      // A fresh identity matrix, which drops the constructor's 1-pixel offset.
      matrix = new Matrix();
      savedMatrix.set(matrix);
      setImageMatrix(matrix);
   }

   /**
    * Translates by minus the current translation, so MTRANS_X and MTRANS_Y return to 0 while scale
    * and rotation stay.
    */
   public void resetPan() {
      PointF pan = getPan();
      pan(pan.x, pan.y);
   }
   
   /**
    * Moves the image by (-dx,-dy): positive arguments shift it left and up.
    */
   public void pan(float dx, float dy) {
      matrix.postTranslate(-dx, -dy);
      setImageMatrix(matrix);
   }
   
   public PointF getPan() {
      PointF point = new PointF();
      float[] values = new float[9];    					
      matrix.getValues(values);
      point.x = values[Matrix.MTRANS_X];
      point.y = values[Matrix.MTRANS_Y];
      return point;
   }
   
	/**
	 * Bitmap size times the matrix's scale entries; with rotation these hold scale·cos, e.g. 0 at
	 * 90°. getImageRect gives the mapped bounds instead.
	 */
	public PointF getImageSize() {
		float[] values = new float[9];    					
		matrix.getValues(values);

		Bitmap b = ((BitmapDrawable)getDrawable()).getBitmap();
		PointF point = new PointF();
		point.x = b.getWidth() * values[Matrix.MSCALE_X];
		point.y = b.getHeight() * values[Matrix.MSCALE_Y];
		return point;
	}
	

   public void zoom(float scale) { 
      matrix.postScale(scale, scale, getWidth() / 2, getHeight() / 2);
      setImageMatrix(matrix);
   }  

	public void zoomanchor(float scale, float cx, float cy) { 
	      matrix.postScale(scale, scale, cx, cy);
	      setImageMatrix(matrix);
	}  

	/**
	 * The current translation is where the bitmap's (0,0) corner lands, so that corner stays in
	 * place.
	 */
	public void zoomlefttop(float scale) { 
	      float[] values = new float[9];    					
			matrix.getValues(values);
			
	      matrix.postScale(scale, scale, values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]);
	      setImageMatrix(matrix);
	}  

   /**
    * Rotates about the centre of the mapped bounding box, so the image spins in place. It doesn't
    * apply the matrix; onTouch does afterwards.
    */
   private void rotateCenterImage(float r) {    	      
      Bitmap b = ((BitmapDrawable)getDrawable()).getBitmap();
		
		// get image center (X, Y)
		RectF rect = new RectF(0, 0, b.getWidth(), b.getHeight());
		matrix.mapRect(rect);
		matrix.postRotate(r, rect.left+rect.width()/2, rect.top+rect.height()/2);
   }
   
   /**
    * Axis-aligned on-screen bounds of the bitmap under the matrix, or an empty rect at the origin
    * when there is no drawable.
    */
   public RectF getImageRect() {
      RectF rect = new RectF(0, 0, 0, 0);
      if (getDrawable() == null)
         return rect;
      Bitmap b = ((BitmapDrawable)getDrawable()).getBitmap();
      rect = new RectF(0, 0, b.getWidth(), b.getHeight());
      matrix.mapRect(rect);
      return rect;
   }
   
   /**
    * Scales about the bounding-box centre so the image grows or shrinks in place; pop's animation
    * steps go through here.
    */
   public void zoomcenter(float scale) { 
		Bitmap b = ((BitmapDrawable)getDrawable()).getBitmap();
		RectF rect = new RectF(0, 0, b.getWidth(), b.getHeight());
		matrix.mapRect(rect);
		matrix.postScale(scale, scale, rect.left+rect.width()/2.0f, rect.top+rect.height()/2.0f);
      
      setImageMatrix(matrix);
   }
   
   /**
    * From scale 1 the target is 1.12, reached in about six 1.02 steps, then 0.99 steps shrink it
    * back to the start.
    */
   public void pop() {
      isPopGrow = true;
      float[] values = new float[9];    					
      matrix.getValues(values);
      popOriXScale = values[Matrix.MSCALE_X];
      popXScale = popOriXScale * 1.12f;
      
      loop = true;
      new Thread(new SizeRunnable()).start(); 
   }

   private void cancelPop() {
      loop = false;
      float[] values = new float[9];    					
      float scale = popOriXScale / values[Matrix.MSCALE_X];
      
      zoomcenter(scale);
   }
   
   
   
   @Override
   protected void onSizeChanged(int w, int h, int oldw, int oldh)
   {
      super.onSizeChanged(w, h, oldw, oldh);
      // Keeps actualH equal to the latest laid-out height.
      actualH = h;
   }
   
   
   
   /**
    * Polls matrix off the UI thread every 20 ms and posts zoom steps; it stops once the scale is
    * back at popOriXScale, when interrupted, or when loop is cleared.
    */
   private class SizeRunnable implements Runnable {

      private int sleep;

		@Override
		public void run() {
			while (loop) {
				float[] values = new float[9];    					
				matrix.getValues(values);
				float x = values[Matrix.MSCALE_X];
				
				// Grows until the target; isPopGrow then turns false and stays false, so later
				// passes only shrink.
				if (x < popXScale && isPopGrow) {
					hand.post(new Runnable() {
						@Override
						public void run() {
				         zoomcenter(1.02f);
						}            
					});
					sleep = 20;
				} else {
					isPopGrow = false;
					if (x > popOriXScale) {
						hand.post(new Runnable() {
							@Override
							public void run() {
								zoomcenter(0.99f);
							}            
						});
						sleep = 20;
					} else {
						sleep = 0;
						loop = false;
					}
				}
				
				try {
					Thread.sleep(sleep);
				} catch (InterruptedException e) {
					loop = false;
				}
			}
		}   	
   }
   
	/**
	 * Returns 0 outside the image's mapped bounds. Otherwise it reads the pixel at (x,y) from a
	 * freshly rebuilt drawing cache of the whole view, then frees the cache.
	 */
	public int getColorTouch(int x, int y) {    		
		
		RectF rect = getImageRect();
		
		if (!rect.contains(x, y))
			return 0;
		
		float[] values = new float[9];    					
		matrix.getValues(values);
		
		   destroyDrawingCache();
		   Bitmap nn = getDrawingCache();
		   int c;
		   if (nn == null)
			   c = 0;
		   else
			   c = nn.getPixel(x, y);
		   destroyDrawingCache();
      return c;
	}
	
	/**
	 * Equals the zoom only without rotation or flip.
	 */
	public float getZoom() {
		float[] vals = new float[9];
		matrix.getValues(vals);
		return vals[Matrix.MSCALE_X];
	}
	
	/**
	 * preScale sends bitmap x to -x, and preTranslate by -w shifts it back so the mirror covers
	 * the same area; with w 100, bitmap x 0 lands where x 100 was.
	 */
	public void flipH() {
		if (getDrawable() != null) {
			matrix.preScale(-1, 1);
		   
			float[] vals = new float[9];
			matrix.getValues(vals);

			int w = ((BitmapDrawable)getDrawable()).getBitmap().getWidth();
			matrix.preTranslate(-w, 0);
			setImageMatrix(matrix);

		}
	}

	/**
	 * The vertical counterpart of flipH, using the bitmap height.
	 */
	public void flipV() {
		matrix.preScale(1, -1);
	   
		float[] vals = new float[9];
		matrix.getValues(vals);

		matrix.preTranslate(0, -((BitmapDrawable)getDrawable()).getBitmap().getHeight());
		setImageMatrix(matrix);
	}

	/** Determine the space between the first two fingers */
	private float spacing(WrapMotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		// Euclidean distance, e.g. (0,0) and (30,40) give 50.
		return (float) Math.sqrt(x * x + y * y);
	}

	/** Calculate the mid point of the first two fingers */
	private void midPoint(PointF point, WrapMotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/** Calculate the degree to be rotated by. */
	private float rotation(WrapMotionEvent event) {
		double delta_x = (event.getX(0) - event.getX(1));
		double delta_y = (event.getY(0) - event.getY(1));
		// atan2 gives the direction from pointer 1 to pointer 0 in -180..180 degrees, e.g. a delta
		// of (0,10) gives 90.
		double radians = Math.atan2(delta_y, delta_x);
		float r = (float) Math.toDegrees(radians);
		return r;
	}
}
