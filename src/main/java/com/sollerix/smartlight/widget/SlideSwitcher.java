/*
 * Draws the switch as a coloured track with a white square thumb added as a child view. Every
 * state change passes through switchOnWithoutCallback, which stores mOn and calls showState to
 * move the thumb and recolour the track. switchOn adds the listener calls on top of that for user
 * actions.
 */
package com.sollerix.smartlight.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.Welrerio.smartlight.R;

/**
 * On/off switch with a thumb that sits right when on and left when off. A tap toggles it and a
 * horizontal slide sets the side it moves to; only these user actions tell the listeners. Setting
 * the state from code (setOn, switchOnWithoutCallback) tells nobody.
 */
public class SlideSwitcher extends AbsSwitcher {

    private View mThumbView;

    private boolean mOn;

    private float mTouchStartX;

    private OnSwitchChangedListener mOnSwitchChangedListener;

    public interface OnSwitchChangedListener {
        public void onSwitchChanged(SlideSwitcher slideSwitcher, boolean on);
    }

    public SlideSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 28 dp in pixels. At density 2.0, for example, the thumb is 56 px square and the track is
        // at least 112 by 56 px.
        int size = (int) (28 * getResources().getDisplayMetrics().density);
        setMinimumWidth(size * 2);
        setMinimumHeight(size);
        mThumbView = new View(context);
        mThumbView.setBackgroundColor(Color.WHITE);
        addView(mThumbView, new LayoutParams(size, size));
        setClickable(true);
        // mOn is still false at this point, so the switch starts off with the thumb at the left.
        showState();
    }

    public void setOnSwitchChangedListener(OnSwitchChangedListener onSwitchChangedListener) {
        mOnSwitchChangedListener = onSwitchChangedListener;
    }

    @Override
    public boolean isOn() {
        return mOn;
    }

    @Override
    public void setOn(boolean isOn) {
        switchOnWithoutCallback(isOn);
    }

    public void switchOnWithoutCallback(boolean on) {
        mOn = on;
        showState();
    }

    @Override
    public boolean performClick() {
        // Toggles the state and tells the listeners before super.performClick runs any click
        // listener.
        switchOn(!mOn);
        return super.performClick();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mTouchStartX = event.getX();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - mTouchStartX;
            // A move of more than a quarter of the width counts as a slide. getWidth()/4 is
            // integer division, so a width of 112 gives a threshold of 28 px. A slide toward the
            // side already shown changes nothing, and a shorter move counts as a tap.
            if (Math.abs(dx) > getWidth() / 4) {
                if ((dx > 0) != mOn) {
                    switchOn(dx > 0);
                }
            } else {
                performClick();
            }
        }
        // Returning true for ACTION_DOWN keeps the rest of the gesture coming to this view.
        return true;
    }

    private void switchOn(boolean on) {
        switchOnWithoutCallback(on);
        if (mOnSwitchChangedListener != null) {
            mOnSwitchChangedListener.onSwitchChanged(this, on);
        }
        if (mOnSwitchedListener != null) {
            mOnSwitchedListener.onSwitched(on);
        }
    }

    private void showState() {
        LayoutParams layoutParams = (LayoutParams) mThumbView.getLayoutParams();
        // When on, the margin equals the thumb's width, which places the thumb in the right half
        // of a track at least twice as wide; a margin of 0 puts it at the left edge.
        layoutParams.leftMargin = mOn ? layoutParams.width : 0;
        mThumbView.setLayoutParams(layoutParams);
        setBackgroundColor(getResources().getColor(mOn ? R.color.blue : R.color.dark_gray_bgd));
    }
}
