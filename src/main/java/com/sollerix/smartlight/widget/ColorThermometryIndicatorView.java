/*
 * An ImageView that recolours a frame DRAW_WIDTH pixels wide around its rendered image with one
 * colour, keeping each pixel's original alpha. init snapshots the drawing cache once, records the
 * alpha of the full-width top and bottom strips and of the side strips between them, and starts a
 * worker thread. setColor queues colours, and the worker takes one per pass, stores it in mColor
 * and messages mHandler, whose invalidate makes onDraw rebuild four ARGB strips. mColor, mInited
 * and the queue are shared between that worker and the UI thread.
 */
package com.sollerix.smartlight.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.Welrerio.smartlight.R;

import java.util.concurrent.CopyOnWriteArrayList;

public class ColorThermometryIndicatorView extends ImageView {

	private Bitmap mColorThermometryBitmap;
	private int[] mColorsTop;
	private int[] mColorsBottom;
	private int[] mColorsLeft;
	private int[] mColorsRight;
	private int[] mAlphaTop;
    private int[] mAlphaBottom;
    private int[] mAlphaLeft;
    private int[] mAlphaRight;
	private int mColor;

	private boolean mInited;

	private int mWidth, mHeight;
	private int DRAW_WIDTH;

	private Thread mDrawThread;
	private boolean mDrawThreadStart;

	private CopyOnWriteArrayList<Integer> mColorList = new CopyOnWriteArrayList<Integer>();

	/**
	 * Built with the no-argument constructor, so messages run on the thread that created the view
	 * and the worker can trigger invalidate there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			invalidate();
		}

	};

	public ColorThermometryIndicatorView(Context context) {
		super(context);
		setParams();
	}

	public ColorThermometryIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setParams();
	}

	private void setParams() {
		DRAW_WIDTH = getResources().getDimensionPixelSize(R.dimen.color_thermometry_indicator_margin);
		// Widens the frame by 1.2 and truncates through the compound assignment, so 10 px becomes
		// 12.
		DRAW_WIDTH *= 1.2;
	}


	private void init() {
		// Runs from onMeasure and from the worker. Until a drawing cache exists, mInited stays
		// false and the worker retries every 300 ms.
		if (mColorThermometryBitmap == null) {
            setDrawingCacheEnabled(true);
            Bitmap drawingCache = getDrawingCache();
            if (drawingCache != null) {
                mColorThermometryBitmap = Bitmap.createBitmap(drawingCache);
                mWidth = mColorThermometryBitmap.getWidth();
                mHeight = mColorThermometryBitmap.getHeight();
                mColorsTop = new int[mWidth * DRAW_WIDTH];
                mColorsBottom = new int[mColorsTop.length];
                // The side strips skip the corners already covered by the top and bottom strips,
                // so the view must be taller than two DRAW_WIDTH or this size goes negative.
                mColorsLeft = new int[DRAW_WIDTH * (mHeight - DRAW_WIDTH * 2)];
                mColorsRight = new int[mColorsLeft.length];
                mAlphaTop = new int[mColorsTop.length];
                mAlphaBottom = new int[mColorsTop.length];
                mAlphaLeft = new int[mColorsLeft.length];
                mAlphaRight = new int[mColorsLeft.length];

                // Alpha values are stored row by row in the same order the draw loops fill the
                // colour arrays, so index i lines up between them.
                for (int h = 0, i = 0; h < DRAW_WIDTH; h++) {
                    for (int w = 0; w < mWidth; w++) {
                        mAlphaTop[i] = Color.alpha(mColorThermometryBitmap.getPixel(w, h));
                        i += 1;
                    }
                }

                for (int h = mHeight - DRAW_WIDTH, i = 0; h < mHeight; h++) {
                    for (int w = 0; w < mWidth; w++) {
                        mAlphaBottom[i] = Color.alpha(mColorThermometryBitmap.getPixel(w, h));
                        i += 1;
                    }
                }

                for (int h = DRAW_WIDTH, i = 0; h < mHeight - DRAW_WIDTH; h++) {
                    for (int w = 0; w < DRAW_WIDTH; w++) {
                        mAlphaLeft[i] = Color.alpha(mColorThermometryBitmap.getPixel(w, h));
                        i += 1;
                    }
                }

                for (int h = DRAW_WIDTH, i = 0; h < mHeight - DRAW_WIDTH; h++) {
                    for (int w = mWidth - DRAW_WIDTH; w < mWidth; w++) {
                        mAlphaRight[i] = Color.alpha(mColorThermometryBitmap.getPixel(w, h));
                        i += 1;
                    }
                }
            }
			setDrawingCacheEnabled(false);
		}
		mInited = mWidth != 0 && mColorThermometryBitmap != null;
		// The flag keeps one worker at a time; after a detach clears it, the next measure starts a
		// new one.
		if (!mDrawThreadStart) {
			mDrawThread = createSurfaceThread();
			mDrawThreadStart = true;
			mDrawThread.start();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mInited) {
			drawColorThermometeryBitmap(canvas);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Clearing the flag ends the worker's loop, and the interrupt cuts a current sleep short.
		mDrawThreadStart = false;
		if (mDrawThread != null) {
			mDrawThread.interrupt();
		}
	}
	private void drawColorThermometeryBitmap(Canvas canvas) {
		final Paint paint = new Paint();
		paint.setAntiAlias(true);
		for (int h = 0, i = 0; h < DRAW_WIDTH; h++) {
			for (int w = 0; w < mWidth; w++) {
                // Keeps the RGB of mColor under the stored alpha. Example: colour 0xFF3366CC with
                // alpha 0x80 gives 0x803366CC.
                mColorsTop[i] = (mColor & 0x00ffffff) | (mAlphaTop[i] << 24);
                i += 1;
			}
		}
        for (int h = mHeight - DRAW_WIDTH, i = 0; h < mHeight; h++) {
            for (int w = 0; w < mWidth; w++) {
                mColorsBottom[i] = (mColor & 0x00ffffff) | (mAlphaBottom[i] << 24);
                i += 1;
            }
        }
        for (int h = DRAW_WIDTH, i = 0; h < mHeight - DRAW_WIDTH; h++) {
            for (int w = 0; w < DRAW_WIDTH; w++) {
                mColorsLeft[i] = (mColor & 0x00ffffff) | (mAlphaLeft[i] << 24);
                i += 1;
            }
        }
        for (int h = DRAW_WIDTH, i = 0; h < mHeight - DRAW_WIDTH; h++) {
            for (int w = mWidth - DRAW_WIDTH; w < mWidth; w++) {
                mColorsRight[i] = (mColor & 0x00ffffff) | (mAlphaRight[i] << 24);
                i += 1;
            }
        }
		canvas.drawBitmap(mColorsTop, 0, mWidth, 0, 0, mWidth, DRAW_WIDTH, true, paint);
		canvas.drawBitmap(mColorsBottom, 0, mWidth, 0, mHeight - DRAW_WIDTH, mWidth, DRAW_WIDTH, true, paint);
		// The side strips start at y = DRAW_WIDTH with height mHeight - 2 * DRAW_WIDTH, filling
		// the gap between top and bottom.
		canvas.drawBitmap(mColorsLeft, 0, DRAW_WIDTH, 0, DRAW_WIDTH, DRAW_WIDTH, mHeight - DRAW_WIDTH * 2, true, paint);
		canvas.drawBitmap(mColorsRight, 0, DRAW_WIDTH, mWidth - DRAW_WIDTH, DRAW_WIDTH, DRAW_WIDTH, mHeight - DRAW_WIDTH * 2, true, paint);
	}

	public void setColor(int color) {
		// Only queues the colour; it is shown once the worker takes it on a later pass.
		mColorList.add(color);
	}
	private Thread createSurfaceThread() {
		return new Thread(new Runnable() {

			private int index = 0;

			@Override
			public void run() {
				while (mDrawThreadStart) {
					if (!mInited) {
						init();
					}
					if (mInited) {
						if (mColorList.size() == 0) {
							try {
								Thread.sleep(300);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							continue;
						}
						// Shows the second-newest colour, or the only one, and drops it along with
						// all older entries. With a queue of A, B, C it shows B and leaves C for
						// the next pass.
						index = mColorList.size() - 2;
						if (index < 0) {
							index = 0;
						}
						mColor = mColorList.get(index);
						mHandler.sendEmptyMessage(0);
						synchronized (mColorList) {
							// Removes by position, so colours added meanwhile stay queued.
							for (int i = 0; i <= index; i++) {
								mColorList.remove(0);
							}
						}
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else {
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Every measure calls init; after the first successful snapshot, init only refreshes
		// mInited and checks whether the worker must be started.
		init();
	}

}
