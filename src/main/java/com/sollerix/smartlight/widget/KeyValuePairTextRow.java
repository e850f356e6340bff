/*
 * A row whose value area is a TextView. The constructor binds the view from the layout and sets
 * its text from the optional kvValueText attribute, and the accessors read or replace that text.
 */
package com.sollerix.smartlight.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.Welrerio.smartlight.R;

public class KeyValuePairTextRow extends KeyValuePairRow {

    private TextView mValueTextView;

    public KeyValuePairTextRow(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();

        TypedArray array = context.obtainStyledAttributes(attrs,
                R.styleable.KeyValuePairTextRow);
        String valueText = array.getString(R.styleable.KeyValuePairTextRow_kvValueText);

        // getString gives null when the attribute is absent, and TextView shows null text as
        // empty.
        setValueText(valueText);

        array.recycle();
    }

    private void initViews() {
        mValueTextView = (TextView) findViewById(R.id.view_value);
        // Also stores the view in the inherited mValueView field, so that field and mValueTextView
        // refer to the same TextView.
        mValueView = mValueTextView;
    }

    @Override
    public TextView getValueView() {
        return mValueTextView;
    }

    public void setValueText(String text) {
        mValueTextView.setText(text);
    }

    public void setValueText(int resid) {
        mValueTextView.setText(resid);
    }

    public String getValueText() {
        return mValueTextView.getText().toString();
    }


    @Override
    protected int initLayoutRes() {
        return R.layout.layout_key_value_pair_text_row;
    }
}
