/*
 * Abstract RelativeLayout base for on/off switch widgets. Subclasses supply the state through isOn
 * and setOn, and they can reach the single listener registered through setOnSwitchedListener via
 * the protected field.
 */
package com.sollerix.smartlight.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public abstract class AbsSwitcher extends RelativeLayout {

    protected OnSwitchedListener mOnSwitchedListener;

    public abstract boolean isOn();

    public abstract void setOn(boolean isOn);

    public void setOnSwitchedListener(OnSwitchedListener mOnSwitchedListener) {
        this.mOnSwitchedListener = mOnSwitchedListener;
    }

    public AbsSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface OnSwitchedListener {
        public void onSwitched(boolean isOn);
    }

}
