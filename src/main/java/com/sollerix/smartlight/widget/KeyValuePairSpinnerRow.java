/*
 * A settings-style row whose value area is a Spinner. The base row supplies the layout and value
 * view. The constructor takes that view as the Spinner, turns its focus into a row background
 * change, and fills it from an optional XML entries array. The remaining methods forward enable
 * state, adapter and selection to the Spinner.
 */
package com.sollerix.smartlight.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.Welrerio.smartlight.R;

public class KeyValuePairSpinnerRow extends KeyValuePairRow {

    private Spinner mValueSpinner;

    public KeyValuePairSpinnerRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The cast requires the value view provided by the base class to be a Spinner; any other
        // view type throws ClassCastException here.
        mValueSpinner = (Spinner) super.getValueView();
        // 自行处理背景色的变化
        mValueSpinner.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The whole row, not just the Spinner, switches between the two background colors,
                // so the row shows where focus is.
                getRowViewGroup().setBackgroundResource(
                        hasFocus ? R.color.dark_gray_bgd_pressed
                                : R.color.dark_gray_bgd);
            }
        });

        TypedArray array = context.obtainStyledAttributes(attrs,
                R.styleable.KeyValuePairRowSpinnerRow);
        // If the attribute is absent, getTextArray returns null and no adapter is set.
        CharSequence[] entries = array.getTextArray(R.styleable.KeyValuePairRowSpinnerRow_kvEntries);
        if (entries != null) {
            // Each entry is shown through the simple_text_view layout, and selection indexes match
            // the array order.
            setAdapter(new ArrayAdapter<>(context, R.layout.simple_text_view, entries));
        }
        array.recycle();
    }

    @Override
    protected int initLayoutRes() {
        return R.layout.layout_key_value_pair_spinner_row;
    }

    @Override
    public Spinner getValueView() {
        return mValueSpinner;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mValueSpinner.setEnabled(enabled);
        // Focusability follows the enabled state, so a disabled Spinner cannot gain focus and
        // trigger the background change above.
        mValueSpinner.setFocusable(enabled);
        mValueSpinner.setFocusableInTouchMode(enabled);
    }

    public void setAdapter(SpinnerAdapter adapter) {
        mValueSpinner.setAdapter(adapter);
    }

    public void setSelection(int position) {
        mValueSpinner.setSelection(position);
    }

    public int getSelection() {
        // Returns AdapterView.INVALID_POSITION (-1) when nothing is selected, for example with no
        // adapter or an empty one.
        return mValueSpinner.getSelectedItemPosition();
    }

}
