/*
 * Row variant whose value is an image. It swaps in its own layout, binds the ImageView, and sets
 * the image from the kvValueImage attribute.
 */
package com.sollerix.smartlight.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.Welrerio.smartlight.R;

/**
 * 
 * 显示标题，“图片”的Row
 * 
 */
public class KeyValuePairImageRow extends KeyValuePairRow {
    private ImageView mValueImageView;

    public KeyValuePairImageRow(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Runs after the base constructor has inflated the image layout; it reassigns mValueView
        // so base getters return the ImageView.
        initViews();

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.KeyValuePairImageRow);
        // An absent attribute yields a null drawable, which leaves the image empty.
        setValueImage(typedArray.getDrawable(R.styleable.KeyValuePairImageRow_kvValueImage));
        typedArray.recycle();

    }

    private void initViews() {
        mValueImageView = (ImageView) findViewById(R.id.view_value);
        mValueView = mValueImageView;
    }

    @Override
    public ImageView getValueView() {
        return mValueImageView;
    }

    @Override
    protected int initLayoutRes() {
        return R.layout.layout_key_value_pair_image_row;
    }

    public void setValueImage(int resId) {
        mValueImageView.setImageResource(resId);
    }

    public void setValueImage(Drawable drawable) {
        mValueImageView.setImageDrawable(drawable);
    }

}
