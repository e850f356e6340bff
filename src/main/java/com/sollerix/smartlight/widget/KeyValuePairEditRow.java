/*
 * Row variant whose value is an editable text field. Focusing the field tints the row background,
 * the kvHint attribute sets the hint, and enabling or disabling the row also sets whether the
 * field can take focus.
 */
package com.sollerix.smartlight.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.Welrerio.smartlight.R;

/**
 * 
 * 显示标题，“编辑”的Row
 * 
 */
public class KeyValuePairEditRow extends KeyValuePairTextRow {
	private EditText mValueEditText;

	public KeyValuePairEditRow(Context context, AttributeSet attrs) {
		// The base constructor calls initLayoutRes, which dispatches to the override here, so the
		// edit-row layout is inflated before this body runs; the cast needs the parent's value
		// view to be an EditText.
		super(context, attrs);

		mValueEditText = (EditText) super.getValueView();
		mValueEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				getRowViewGroup().setBackgroundResource(
						hasFocus ? R.color.dark_gray_bgd_pressed : R.color.dark_gray_bgd);
			}
		});

		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.KeyValuePairEditRow);
		mValueEditText.setHint(typedArray.getString(R.styleable.KeyValuePairEditRow_kvHint));
		typedArray.recycle();

	}

	@Override
	protected int initLayoutRes() {
		return R.layout.layout_key_value_pair_edit_row;
	}

	@Override
	public EditText getValueView() {
		return mValueEditText;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		mValueEditText.setEnabled(enabled);
		// Clearing both focus flags keeps a disabled field from gaining focus by touch or
		// keyboard.
		mValueEditText.setFocusable(enabled);
		mValueEditText.setFocusableInTouchMode(enabled);
	}

	@Override
	public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
		// Moves the caret to the end of existing text before focusing.
		mValueEditText.setSelection(mValueEditText.getText().length());
		return super.requestFocus(direction, previouslyFocusedRect);
	}

	public void setHint(int resId) {
		mValueEditText.setHint(resId);
	}

	public void setHint(String hint) {
		mValueEditText.setHint(hint);
	}

	public String getHint() {
		CharSequence hint = mValueEditText.getHint();
		// Returns null when no hint is set.
		return hint != null ? hint.toString() : null;
	}

}
