/*
 * A RadioButton that draws its button image itself rather than leaving that to the base class. The
 * constructor clears the standard button and keeps the drawable from the android:button attribute.
 * onDraw pads the left edge, lets the base class draw the text, then places that drawable left of
 * a point centred on the text width.
 */
package com.sollerix.smartlight.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RadioButton;

import com.Welrerio.smartlight.R;

public class CenterRadioButton extends RadioButton {

    private Paint paint;
    private Drawable mButtonDrawable;

    public CenterRadioButton(Context context) {
        this(context, null);
    }

    public CenterRadioButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CenterRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        // Clearing the standard button stops the base class from drawing a second copy; the
        // attribute is still read from attrs just below.
        setButtonDrawable(null);
        setClickable(true);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CompoundButton);
        mButtonDrawable = a.getDrawable(R.styleable.CompoundButton_android_button);
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int textWidth = 0;
        if (getText() != null) {
            paint.setTextSize(this.getTextSize());
            textWidth = (int) paint.measureText(getText().toString());
        }
        int buttonWidth = 0;
        if (mButtonDrawable != null) {
            buttonWidth += mButtonDrawable.getIntrinsicWidth();
        }
        // While a drawable is present, each draw sets the left padding to the drawable width plus
        // 10 px.
        if (buttonWidth != 0) {
            setPadding(buttonWidth + 10, getPaddingTop(),
                    getPaddingRight(), getPaddingBottom());
        }
        super.onDraw(canvas);
        Drawable buttonDrawable = mButtonDrawable;
        if (buttonDrawable != null) {
            final int verticalGravity = getGravity()
                    & Gravity.VERTICAL_GRAVITY_MASK;
            final int height = buttonDrawable.getIntrinsicHeight();
            int y = 0;
            // Any other vertical gravity, such as top, leaves y at 0.
            switch (verticalGravity) {
                case Gravity.BOTTOM:
                    y = getHeight() - height;
                    break;
                case Gravity.CENTER_VERTICAL:
                    y = (getHeight() - height - getPaddingBottom()) / 2;
                    break;
            }
            // Example: a view width of 300, text width of 100 and drawable width of 40 give x =
            // 100 - 40 + 5 = 65.
            int x = (getWidth() - textWidth) / 2 - buttonWidth + 5;
            buttonDrawable.setBounds(x, y, x + buttonWidth, y + height);
            buttonDrawable.draw(canvas);
        }

    }

}
