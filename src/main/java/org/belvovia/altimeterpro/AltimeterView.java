/*
 * Draws a round altimeter face: a pressure scale disc turned by the reference pressure, a fixed
 * altitude dial over it, and three needles turned by the altitude. The setters only store angles
 * and unit strings. draw passes the measured size to drawDial, which scales every image by one
 * ratio and rotates it. It keeps each result in a per-view bitmap and rectangle until the angle
 * changes or clearBitmaps drops it. The source images are decoded once into a static array shared
 * by every instance, and onMeasure keeps the view square so one ratio fits both axes.
 */
package org.belvovia.altimeterpro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

public class AltimeterView extends View {

	private static final String TAG = AltimeterView.class.getSimpleName();

	/**
	 * Shared by every instance and filled on first construction: 0 is the feet dial, 1 the meter
	 * dial, 2 the inHg scale and 3 the hPa scale, while 4 to 6 are the needles for the 100, 1000
	 * and 10000 steps.
	 */
	private static BitmapDrawable[] dialDrawables = null;

	/**
	 * Each angle pairs with a last-drawn angle; drawDial rebuilds a rotated bitmap only when the
	 * two differ.
	 */
	private float pressureAngle = 0;
	private float lastPressureAngle = 0;

	private float needleAngle100 = 0;
	private float lastNeedleAngle100 = 0;
	private float needleAngle1000 = 0;
	private float lastNeedleAngle1000 = 0;
	private float needleAngle10000 = 0;
	private float lastNeedleAngle10000 = 0;

	/**
	 * Scaled and rotated copies of the dial images, together with the rectangles they are drawn
	 * into, cached between frames.
	 */
	private Bitmap pressureBitmap = null;
	private Rect pressureRect = null;
	private Bitmap altitudeDialBitmap = null;
	private Rect altitudeDialRect = null;
	private Bitmap needleBitmap100 = null;
	private Rect needleRect100 = null;
	private Bitmap needleBitmap1000 = null;
	private Rect needleRect1000 = null;
	private Bitmap needleBitmap10000 = null;
	private Rect needleRect10000 = null;

	/**
	 * These strings pick which image to draw: HPA selects the hPa scale and M the meter dial; any
	 * other value gives the inHg scale or the feet dial.
	 */
	private String pressureUnit = "HPA";
	private String altitudeUnit = "M";

	private Paint paint = new Paint();

	public AltimeterView(Context context) {
		super(context);
		loadDrawables();
	}

	private void loadDrawables() {
		// Full alpha, so bitmaps drawn with this paint are not faded.
		paint.setARGB(255, 255, 255, 255);

		// The null check makes the decode happen once while the class stays loaded; later views
		// reuse the same drawables.
		if (dialDrawables == null) {
			dialDrawables = new BitmapDrawable[7];

			dialDrawables[0] = (BitmapDrawable) getResources().getDrawable(R.drawable.altimeter_feet);
			dialDrawables[1] = (BitmapDrawable) getResources().getDrawable(R.drawable.altimeter_meter);
			dialDrawables[2] = (BitmapDrawable) getResources().getDrawable(R.drawable.altimeter_inhg);
			dialDrawables[3] = (BitmapDrawable) getResources().getDrawable(R.drawable.altimeter_hpa);
			dialDrawables[4] = (BitmapDrawable) getResources().getDrawable(R.drawable.altimeter_needle_100);
			dialDrawables[5] = (BitmapDrawable) getResources().getDrawable(R.drawable.altimeter_needle_1000);
			dialDrawables[6] = (BitmapDrawable) getResources().getDrawable(R.drawable.altimeter_needle_10000);
		}   
	}

	public Canvas drawDial(Canvas canvas, int parentWidth, int parentHeight, Paint paint) {

		final BitmapDrawable[] dials = dialDrawables;

		long previousTime = SystemClock.elapsedRealtime();

		// Center of the view, used to center every rotated image; shifting by one halves the
		// value, so 601 becomes 300.
		int width = parentWidth >> 1; // current width divided by 2
		int height = parentHeight >> 1; // current height divided by 2

		if (dials != null) {
			float ratioX = 1.0f;
			float ratioY = 1.0f;

			int min = Math.min(parentWidth, parentHeight);

			if (dials[0] != null) {
				// One ratio for every image, taken from the feet dial's shorter side. A 600 px
				// view with a 400 px dial gives 1.5, and the needles and pressure scales are
				// scaled by the same ratio, so they stay in proportion to that dial.
				ratioX = (float) min / Math.min(dials[0].getBitmap().getWidth(), dials[0].getBitmap().getHeight());
				ratioY = ratioX;
				
				if (Log.isLoggable(TAG, Log.DEBUG)) {
					Log.d(TAG, "ratioX=" + ratioX + " ratioY=" + ratioY);
				} 

				// The pressure disc is drawn first, so every later image lies over it.
				if (dials[2] != null && dials[3] != null) {
					if (pressureBitmap == null || pressureRect == null || pressureAngle != lastPressureAngle) {
						Matrix matrix = new Matrix();

						// Pressure bitmap
						matrix.postScale(ratioX, ratioY);
						// Rotation comes after the scale. createBitmap then returns a bitmap sized
						// to the rotated bounding box, which is why the rectangle below is
						// centered from that bitmap's own size.
						matrix.postRotate(pressureAngle);

						if ("HPA".equals(pressureUnit)) {
							pressureBitmap = Bitmap.createBitmap(dials[3].getBitmap(), 
									0, 0, dials[3].getBitmap().getWidth(), dials[3].getBitmap().getHeight(), 
									matrix, true);
						} else {
							pressureBitmap = Bitmap.createBitmap(dials[2].getBitmap(), 
									0, 0, dials[2].getBitmap().getWidth(), dials[2].getBitmap().getHeight(), 
									matrix, true);
						}
						final int pleft = width - (pressureBitmap.getWidth() >> 1);
						final int ptop = height - (pressureBitmap.getHeight() >> 1);
						// Example: a 500 px wide rotated bitmap in a 600 px view gets left = 300 -
						// 250 = 50.
						pressureRect = new Rect(pleft, ptop, pleft + pressureBitmap.getWidth(), ptop + pressureBitmap.getHeight());
					}
					canvas.drawBitmap(pressureBitmap, null, pressureRect, this.paint);
					// Recording the drawn angle stops the next frame from rebuilding an unchanged
					// bitmap.
					lastPressureAngle = pressureAngle;
				}

				// The altitude dial never rotates, so it is rebuilt only after the cache is
				// cleared, for instance by a size change.
				if (altitudeDialBitmap == null || altitudeDialRect == null) {
					// Altitude dial bitmap
					Matrix matrix = new Matrix();
					matrix.postScale(ratioX, ratioY);

					if ("M".equals(altitudeUnit)) {
						altitudeDialBitmap = Bitmap.createBitmap(dials[1].getBitmap(), 
								0, 0, dials[1].getBitmap().getWidth(), dials[1].getBitmap().getHeight(), 
								matrix, true);
					} else {
						altitudeDialBitmap = Bitmap.createBitmap(dials[0].getBitmap(), 
								0, 0, dials[0].getBitmap().getWidth(), dials[0].getBitmap().getHeight(), 
								matrix, true);
					}
					// Placed at the view's top-left corner rather than centered like the rotated
					// images.
					altitudeDialRect = new Rect(0, 0, altitudeDialBitmap.getWidth(), altitudeDialBitmap.getHeight());
				}        			
				canvas.drawBitmap(altitudeDialBitmap, null, altitudeDialRect, paint);
			}

			// Needles are drawn longest period first, so the 100 needle comes last and lies on
			// top.
			if (dials[6] != null) {
				if (needleBitmap10000 == null || needleRect10000 == null || needleAngle10000 != lastNeedleAngle10000) {
					final Matrix matrix = new Matrix();
					matrix.postScale(ratioX, ratioY);
					matrix.postRotate(needleAngle10000);
					needleBitmap10000 = Bitmap.createBitmap(dials[6].getBitmap(), 
							0, 0, dials[6].getBitmap().getWidth(), dials[6].getBitmap().getHeight(), 
							matrix, true);

					final int left = width - (needleBitmap10000.getWidth() >> 1);
					final int top = height - (needleBitmap10000.getHeight() >> 1);
					needleRect10000 = new Rect(left, top, left + needleBitmap10000.getWidth(), top + needleBitmap10000.getHeight());
				}
				canvas.drawBitmap(needleBitmap10000, null, needleRect10000, paint);
				lastNeedleAngle10000 = needleAngle10000;
			}

			if (dials[5] != null) {
				if (needleBitmap1000 == null || needleRect1000 == null || needleAngle1000 != lastNeedleAngle1000) {
					final Matrix matrix = new Matrix();
					matrix.postScale(ratioX, ratioY);
					matrix.postRotate(needleAngle1000);
					needleBitmap1000 = Bitmap.createBitmap(dials[5].getBitmap(), 
							0, 0, dials[5].getBitmap().getWidth(), dials[5].getBitmap().getHeight(), 
							matrix, true);

					final int left = width - (needleBitmap1000.getWidth() >> 1);
					final int top = height - (needleBitmap1000.getHeight() >> 1);
					needleRect1000 = new Rect(left, top, left + needleBitmap1000.getWidth(), top + needleBitmap1000.getHeight());
				}
				canvas.drawBitmap(needleBitmap1000, null, needleRect1000, paint);
				lastNeedleAngle1000 = needleAngle1000;
			}

			if (dials[4] != null) {
				if (needleBitmap100 == null || needleRect100 == null || needleAngle100 != lastNeedleAngle100) {
					final Matrix matrix = new Matrix();
					matrix.postScale(ratioX, ratioY);
					matrix.postRotate(needleAngle100);
					needleBitmap100 = Bitmap.createBitmap(dials[4].getBitmap(), 
							0, 0, dials[4].getBitmap().getWidth(), dials[4].getBitmap().getHeight(), 
							matrix, true);

					final int left = width - (needleBitmap100.getWidth() >> 1);
					final int top = height - (needleBitmap100.getHeight() >> 1);
					needleRect100 = new Rect(left, top, left + needleBitmap100.getWidth(), top + needleBitmap100.getHeight());
				}
				canvas.drawBitmap(needleBitmap100, null, needleRect100, paint);
				lastNeedleAngle100 = needleAngle100;
			}
		} 

		long currentTime = SystemClock.elapsedRealtime();

		return canvas;
	}

	/**
	 * Drops only the bitmaps. The rectangles stay, but they are recomputed because each rebuild
	 * test also checks for a null bitmap.
	 */
	public void clearBitmaps() {
		altitudeDialBitmap = null;
		pressureBitmap = null;
		needleBitmap100 = null;
		needleBitmap1000 = null;
		needleBitmap10000 = null;
	}

	/**
	 * Maps the pressure to a scale angle in degrees after clamping it to the printed range; an
	 * unknown unit gives 0.
	 */
	public void setReferencePressure(float pressure, String unit) {
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "setPressure()");
		} 

		float pressureRotation = 0.0f;

		if ("HPA".equals(unit)) {
			if (pressure > 1050.0f) {
				pressure = 1050.0f;
			} else if (pressure < 950.0f) {
				pressure = 950.0f;
			}

			// Three degrees per hPa counted down from 1050: 1013 gives 37 × 3 = 111, and the clamp
			// keeps the result between 0 and 300.
			pressureRotation = (1050.0f - pressure) * 3.0f;            
		} else if ("INHG".equals(unit)) {
			if (pressure > 31.5f) {
				pressure = 31.5f;
			} else if (pressure < 28.1f) {
				pressure = 28.1f;
			}

			// 75 degrees per inHg counted down from 31.5: 29.92 gives 1.58 × 75 = 118.5, and the
			// range is 0 to 255.
			pressureRotation = (31.5f - pressure) * 50.0f * 1.5f;

			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, "pressureRotation=" + pressure);
			}
		}

		if (pressureBitmap != null) {
			// Recycled now because the next draw rebuilds it at the new angle, unless it is the
			// shared dial itself, which createBitmap returns when neither scale nor angle change it.
			if (pressureBitmap != dialDrawables[2].getBitmap() && pressureBitmap != dialDrawables[3].getBitmap()) {
				pressureBitmap.recycle();
			}
			pressureBitmap = null;
		}

		// Only the angle is stored here; the turned disc appears when the view is next drawn.
		pressureAngle = pressureRotation;
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		drawDial(canvas, getMeasuredWidth(), getMeasuredHeight(), paint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Only the sizes of the measure specs are used, not their modes.
		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "parentWidth=" + parentWidth + " parentHeight=" + parentHeight);
		}

		// This will make the AltimeterView a square
		int size = Math.min(parentWidth, parentHeight);
		// Example: 720 by 1280 becomes a 720 by 720 square.
		this.setMeasuredDimension(size, size);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The cached images were scaled for the old size, so clearing them makes the next draw
		// rescale them.
		clearBitmaps();
		super.onSizeChanged(w, h, oldw, oldh);
	}

	public void setAltitude(float altitude) {
		// Degrees per unit of altitude, giving one turn every 1000, 10000 and 100000 units. For
		// example, 2500 gives 900 (which shows as 180), 90 and 9.
		needleAngle100 = altitude * 0.36f;
		needleAngle1000 = altitude * 0.036f;
		needleAngle10000 = altitude * 0.0036f;
	}

	public void setAltitudeUnit(String unit) {
		// Takes effect once the cached dial bitmap is rebuilt, for example after clearBitmaps.
		altitudeUnit = unit;
	}

	public void setPressureUnit(String unit) {
		pressureUnit = unit;
	}

}
