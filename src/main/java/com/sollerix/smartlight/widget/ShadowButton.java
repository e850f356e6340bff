/*
 * A composite button made of a Button stacked with a TextView used as a shadow, both inflated from
 * the shadow_button layout into this LinearLayout. The constructor applies text, text color, text
 * size and backgrounds from XML attributes, and reads the two heights for later. onFinishInflate
 * then writes those heights into the children's layout params. Clicks on the inner Button are
 * re-dispatched as clicks on this layout. Most public methods forward to one of the two children,
 * including the background methods, which target the Button rather than this layout.
 */
package com.sollerix.smartlight.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Welrerio.smartlight.R;

public class ShadowButton extends LinearLayout {

    private Button mButton;

    private TextView mShadowView;

    private int mButtonHeight;

    private int mShadowHeight;

    public ShadowButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflating with this view as the root attaches the layout's children directly under this
        // LinearLayout.
        LayoutInflater.from(context).inflate(R.layout.shadow_button, this);

        mButton = (Button) findViewById(R.id.button_shadow);

        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The inner Button consumes its own clicks, so they are re-sent through this
                // layout's performClick. That runs any OnClickListener set on the ShadowButton
                // itself.
                performClick();
            }
        });

        mShadowView = (TextView) findViewById(R.id.textView_shadow);

        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.ShadowButton);

        String buttonText = typedArray
                .getString(R.styleable.ShadowButton_android_text);
        if (buttonText != null) {
            mButton.setText(buttonText);
        }

        ColorStateList textColorStateList = typedArray
                .getColorStateList(R.styleable.ShadowButton_android_textColor);
        if (textColorStateList != null) {
            mButton.setTextColor(textColorStateList);
        }

        // getDimension returns pixels, so COMPLEX_UNIT_PX keeps the size from being scaled a
        // second time. The default comes from the shadowButton_default_text_size resource.
        mButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, typedArray
                .getDimension(
                        R.styleable.ShadowButton_android_textSize,
                        context.getResources()
                                .getDimensionPixelSize(
                                        R.dimen.shadowButton_default_text_size)));

        // getLayoutDimension also accepts match_parent and wrap_content, stored as -1 and -2. The
        // shadow height defaults to wrap_content.
        mButtonHeight = typedArray.getLayoutDimension(
                R.styleable.ShadowButton_sbButtonHeight,
                (int) context.getResources().getDimension(
                        R.dimen.shadowButton_default_button_height));
        mShadowHeight = typedArray.getLayoutDimension(
                R.styleable.ShadowButton_sbShadowHeight, LayoutParams.WRAP_CONTENT);

        Drawable buttonBgd = typedArray
                .getDrawable(R.styleable.ShadowButton_sbButtonBackground);
        if (buttonBgd != null) {
            mButton.setBackgroundDrawable(buttonBgd);
        }

        Drawable shadowDrawable = typedArray
                .getDrawable(R.styleable.ShadowButton_sbShadowBackground);
        if (shadowDrawable != null) {
            mShadowView.setBackgroundDrawable(shadowDrawable);
        }

        typedArray.recycle();
    }

    /**
     * Called only when this view is inflated from XML. A ShadowButton created in code never gets
     * the heights read in the constructor.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        ViewGroup.LayoutParams layoutParams = mButton.getLayoutParams();
        // The children already have layout params from the inflate in the constructor, so only
        // their height values are replaced here.
        layoutParams.height = mButtonHeight;
        mButton.setLayoutParams(layoutParams);

        layoutParams = mShadowView.getLayoutParams();
        layoutParams.height = mShadowHeight;
        mShadowView.setLayoutParams(layoutParams);

    }

    public Button getButton() {
        return mButton;
    }

    public TextView getShadowView() {
        return mShadowView;
    }

    public String getText() {
        return mButton.getText().toString();
    }

    public void setText(String text) {
        mButton.setText(text);
    }

    public void setText(int resId) {
        mButton.setText(resId);
    }

    public float getTextSize() {
        return mButton.getTextSize();
    }

    /**
     * Uses TextView's default sp unit, unlike the pixel size applied from XML in the constructor.
     */
    public void setTextSize(float size) {
        mButton.setTextSize(size);
    }

    public ColorStateList getTextColor() {
        return mButton.getTextColors();
    }

    public void setTextColor(ColorStateList colors) {
        mButton.setTextColor(colors);
    }

    public void setTextColor(int color) {
        mButton.setTextColor(color);
    }

    /**
     * Forwards to the Button; this layout's own background is left unchanged. Only a background
     * that the layout file gives this view, set by the base constructor before the Button exists,
     * becomes this layout's own.
     */
    @Override
    public void setBackground(Drawable background) {
        if (mButton == null) {
            super.setBackground(background);
            return;
        }
        mButton.setBackgroundDrawable(background);
    }

    /**
     * An overload taking a resource id, not an override; it also targets the Button.
     */
    public void setBackground(int resid) {
        mButton.setBackgroundResource(resid);
    }

    @Override
    public Drawable getBackground() {
        // Callers never see this layout's own background through this method, only the Button's.
        return mButton.getBackground();
    }

    public void setShadowBackground(Drawable background) {
        mShadowView.setBackgroundDrawable(background);
    }

    public void setShadowBackground(int resid) {
        mShadowView.setBackgroundResource(resid);
    }

    public Drawable getShadowBackground() {
        return mShadowView.getBackground();
    }

    public void setButtonWidth(int pixels) {
        mButton.setWidth(pixels);
    }

    public int getButtonWidth() {
        // Returns the laid-out width, which is 0 before the first layout pass.
        return mButton.getWidth();
    }

    public void setButtonHeight(int pixels) {
        // TextView.setHeight fixes the Button's minimum and maximum height in pixels. It leaves
        // the layout-params height set in onFinishInflate unchanged.
        mButton.setHeight(pixels);
    }

    public int getButtonHeight() {
        return mButton.getHeight();
    }

    public void setShadowHeight(int pixels) {
        // Same rule as setButtonHeight, applied to the shadow view.
        mShadowView.setHeight(pixels);
    }

    public int getShadowHeight() {
        return mShadowView.getHeight();
    }
}
