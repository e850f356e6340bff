package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in replacement of the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib, not served
 * by any registry), with the members the app calls: a left menu panel behind the window's content.
 * attachToActivity moves the window's content into this view; toggle() (or a horizontal swipe while
 * sliding is enabled) slides the content right by the behind width to show the menu, and back.
 */
public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int SLIDING_WINDOW = 0;

	private final FrameLayout mMenuFrame;
	private final FrameLayout mAboveFrame;
	private int mMode = LEFT;
	private int mTouchModeAbove = TOUCHMODE_FULLSCREEN;
	private int mShadowWidth;
	private int mBehindWidth;
	private boolean mFadeEnabled;
	private float mFadeDegree;
	private boolean mSlidingEnabled = true;
	private boolean mMenuShowing;
	private final int mTouchSlop;
	private float mDownX, mDownY;
	private boolean mDragging;

	public SlidingMenu(Context context) {
		super(context);
		mMenuFrame = new FrameLayout(context);
		mAboveFrame = new FrameLayout(context);
		addView(mMenuFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.LEFT));
		addView(mAboveFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mMenuFrame.setVisibility(View.INVISIBLE);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setMode(int mode) {
		mMode = mode;
	}

	public void setTouchModeAbove(int mode) {
		mTouchModeAbove = mode;
	}

	public void setShadowWidth(int pixels) {
		mShadowWidth = pixels;
	}

	public void setShadowWidthRes(int resId) {
		setShadowWidth(getResources().getDimensionPixelSize(resId));
	}

	public void setBehindWidth(int pixels) {
		mBehindWidth = pixels;
		mMenuFrame.setLayoutParams(new LayoutParams(pixels, LayoutParams.MATCH_PARENT, Gravity.LEFT));
	}

	public void setBehindWidthRes(int resId) {
		setBehindWidth(getResources().getDimensionPixelSize(resId));
	}

	public void setFadeEnabled(boolean enabled) {
		mFadeEnabled = enabled;
	}

	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
	}

	public void setSlidingEnabled(boolean enabled) {
		mSlidingEnabled = enabled;
	}

	/** Moves the window's content (SLIDING_WINDOW) into this view, which takes its place. */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		View above = decor.getChildAt(0);
		decor.removeView(above);
		mAboveFrame.addView(above);
		decor.addView(this, 0, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutResId) {
		setMenu(LayoutInflater.from(getContext()).inflate(layoutResId, mMenuFrame, false));
	}

	public void setMenu(View view) {
		mMenuFrame.removeAllViews();
		mMenuFrame.addView(view);
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	public void toggle() {
		mMenuShowing = !mMenuShowing;
		mMenuFrame.setVisibility(mMenuShowing ? View.VISIBLE : View.INVISIBLE);
		mAboveFrame.setTranslationX(mMenuShowing ? mBehindWidth : 0);
		// the content dims by the fade degree while the menu shows
		mAboveFrame.setAlpha(mMenuShowing && mFadeEnabled ? 1 - mFadeDegree : 1);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return isDrag(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean drag = isDrag(ev);
		if (ev.getActionMasked() == MotionEvent.ACTION_UP && mDragging) {
			mDragging = false;
			toggle();
		}
		return drag || ev.getActionMasked() == MotionEvent.ACTION_DOWN && (mSlidingEnabled || mMenuShowing);
	}

	/** A horizontal swipe towards the other state, or a touch on the content beside an open menu. */
	private boolean isDrag(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDragging = mMenuShowing && mDownX > mBehindWidth;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - mDownX;
			if (mSlidingEnabled && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)
					&& (dx > 0) != mMenuShowing) {
				mDragging = true;
			}
			break;
		}
		return mDragging;
	}
}
