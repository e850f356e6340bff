/*
 * A SeekBar that, after its first layout, snapshots its own rendered look into a bitmap and uses
 * that bitmap as a color lookup. On each draw it reads the pixel under the thumb, paints a
 * triangular thumb filled with that color, and reports the color to an OnColorChangedListener. A
 * one-shot global layout listener calls configSeekBar, which derives the thumb size, the thumb's
 * vertical position and the pixels per progress step from the snapshot's size. onDraw adds nothing
 * until that has set mConfiged. Progress changes, setProgress and setEnabled all invalidate the
 * view, so the thumb color is sampled again.
 */
package com.sollerix.smartlight.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.SeekBar;

/**
 * 
 * 自定义热度进度高亮显示
 * 
 * 页面中onCreate方法无法获取到图片，使用{@link android.view.ViewTreeObserver}
 * 获取到
 * 
 */
public class ColorThermometrySeekBar extends SeekBar {
	
	/**
	 * Ratios of the snapshot height, except the last, which is a ratio of the view height; e.g. a
	 * snapshot 80 px high gives a 48 px thumb whose top sits at y = 50.
	 */
	private static final float THUMB_SIZE_RATE = 0.6f;
	private static final float THUMB_POSITION_TOP_RATE = 0.625f;
	private static final float PADDING_BOTTOM_RATE = 0.25f;
	
	/**
	 * Stays false until configSeekBar has run, and keeps onDraw from touching the not yet created
	 * snapshot.
	 */
	private boolean mConfiged;
	private Bitmap mProgressDrawableCapturedBitmap;

	/**
	 * Horizontal pixels the thumb moves per unit of progress, set once in configSeekBar.
	 */
	private float THUMB_MOVING_STEP;

	private int mProgressDrawableWidth;
	private int mProgressDrawableHeight;
	private int mThumbSize;
	/**
	 * Used both as the y coordinate for sampling the color and as the top edge of the drawn thumb.
	 */
	private float mThumbPositionTop;

	private Paint mPaint;

	private OnColorChangedListener mOnColorChangedListener; 

	public void setOnColorChangedListener(
			OnColorChangedListener onColorChangedListener) {
		mOnColorChangedListener = onColorChangedListener;
	}

	public ColorThermometrySeekBar(Context context) {
		super(context);
		init();
	}

	public ColorThermometrySeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// The listener removes itself on its first call, so configuration happens only once, at
		// the first layout pass.
		getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@SuppressWarnings("deprecation")
					@SuppressLint("NewApi")
					@Override
					public void onGlobalLayout() {
						// removeOnGlobalLayoutListener exists only from API 16; older releases
						// need the deprecated name.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							getViewTreeObserver().removeOnGlobalLayoutListener(
									this);
						} else {
							getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
						}
						if (!mConfiged) {
							configSeekBar();
						}
					}
				});
		mPaint = new Paint();
		mPaint.setAntiAlias(true);

		// SeekBar keeps a single change listener, so a caller setting its own replaces this one;
		// the setProgress override below still invalidates the view.
		setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				invalidate();
			}
		});
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mConfiged) {
			// With a step of 3.2 and progress 40, left is 128 and the pixel sampled is at x = 24 +
			// 128 = 152 for a 48 px thumb; the coordinates must stay inside the snapshot or
			// getPixel throws.
			float left = getProgress() * THUMB_MOVING_STEP;
			int color = mProgressDrawableCapturedBitmap.getPixel(
					(int) (mThumbSize * 0.5f + left), (int) mThumbPositionTop);
			canvas.drawBitmap(drawThumb(color), left, mThumbPositionTop, mPaint);
			if (mOnColorChangedListener != null) {
				// Called on every draw, so the same color can be reported many times.
				mOnColorChangedListener.onColorChanged(color);
			}
		}
	}

	private void configSeekBar() {
		setDrawingCacheEnabled(true);
		// Captured before setPadding below, so the snapshot shows the bar with its original
		// padding.
		mProgressDrawableCapturedBitmap = Bitmap.createBitmap(getDrawingCache());
		destroyDrawingCache();

		mProgressDrawableWidth = mProgressDrawableCapturedBitmap.getWidth();
		mProgressDrawableHeight = mProgressDrawableCapturedBitmap.getHeight();
		mThumbSize = (int) (mProgressDrawableHeight * THUMB_SIZE_RATE);
		mThumbPositionTop = mProgressDrawableHeight * THUMB_POSITION_TOP_RATE;

		// E.g. width 400, side paddings 16 each, thumb 48 and max 100 give (400 - 32 - 48) / 100 =
		// 3.2 px per step; a max of 0 gives a non-finite step.
		THUMB_MOVING_STEP = (mProgressDrawableWidth - getPaddingLeft() - getPaddingRight() - mThumbSize)
				* 1.0f / getMax();
		setPadding(0, 0, 0, (int) (getHeight() * PADDING_BOTTOM_RATE));

		mConfiged = true;
	}

	/**
	 * Draws an upward triangle with its apex at the top center, filled with the sampled color and
	 * outlined in black.
	 */
	private Bitmap drawThumb(int color) {
		Bitmap bitmap = Bitmap.createBitmap(mThumbSize, mThumbSize,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		Paint paint = new Paint();
		paint.setColor(color);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(2);
		paint.setAlpha(255);

		// When disabled, RGB is scaled to 55% and alpha is kept, which darkens the thumb.
		if (!isEnabled()) {
			ColorMatrix colorMatrix = new ColorMatrix();
			colorMatrix
					.set(new float[] { 0.55f, 0, 0, 0, 0, 0, 0.55f, 0, 0, 0, 0,
							0, 0.55f, 0, 0, 0, 0, 0, 1, 0 });
			paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
		}

		Path path = new Path();
		path.moveTo(mThumbSize * 0.5f, 0);
		path.lineTo(mThumbSize, mThumbSize);
		path.lineTo(0, mThumbSize);
		path.lineTo(mThumbSize * 0.5f, 0);
		canvas.drawPath(path, paint);

		paint.setColor(Color.BLACK);
		// drawLines reads four floats per segment, so these twelve values draw the triangle's
		// three sides.
		float[] pts = new float[] { mThumbSize * 0.5f, 0, mThumbSize,
				mThumbSize, mThumbSize, mThumbSize, 0, mThumbSize, 0,
				mThumbSize, mThumbSize * 0.5f, 0 };
		canvas.drawLines(pts, paint);
		canvas.save();
		canvas.restore();
		return bitmap;
	}

	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		invalidate();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		invalidate();
	}

	public interface OnColorChangedListener {
		public void onColorChanged(int pickedColor);
	}

}
