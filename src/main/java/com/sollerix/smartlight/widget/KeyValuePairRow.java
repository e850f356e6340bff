/*
 * LinearLayout that inflates a row layout chosen by initLayoutRes, so subclasses can swap it, and
 * binds top and bottom lines, key text, value view, content frame and an inner row container.
 * Styled attributes set line visibility, the key text and the row height. The height is parsed in
 * the constructor but applied in onFinishInflate. Clicks on the inner row container are forwarded
 * as clicks on this view.
 */
package com.sollerix.smartlight.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Welrerio.smartlight.R;

/**
 * 
 * 显示标题和任意内容的Row
 * 
 */
public class KeyValuePairRow extends LinearLayout {
	protected ImageView mTopLineImageView;
	protected ImageView mBottomLineImageView;
	protected TextView mKeyTextView;
	protected View mValueView;
	protected ViewGroup mRowViewGroup;
	protected int mHeight;
	protected FrameLayout mValueFrameLayout;

	public KeyValuePairRow(Context context, AttributeSet attrs) {
		super(context, attrs);
		// initLayoutRes runs during construction, before subclass fields are set, so overrides
		// must return a constant.
		LayoutInflater.from(context).inflate(initLayoutRes(), this);

		TypedArray attributes = context.obtainStyledAttributes(attrs,
				R.styleable.KeyValuePairRow);

		initViews();
		// Both lines are shown unless the attribute says otherwise.
		showTopLine(attributes.getBoolean(R.styleable.KeyValuePairRow_kvShowTopLine, true));
		showBottomLine(attributes.getBoolean(R.styleable.KeyValuePairRow_kvShowBottomLine, true));
		setKeyText(attributes.getString(R.styleable.KeyValuePairRow_kvKeyText));

		// Read as a string first to catch layout keywords, e.g. "wrap_content" gives WRAP_CONTENT;
		// other values and an absent attribute fall to getLayoutDimension with the default row
		// height.
		String height = attributes.getString(R.styleable.KeyValuePairRow_kvRowHeight);
		if ("wrap_content".equals(height)) {
			mHeight = LinearLayout.LayoutParams.WRAP_CONTENT;
		} else if ("match_parent".equals(height)) {
			mHeight = LinearLayout.LayoutParams.MATCH_PARENT;
		} else if ("fill_parent".equals(height)) {
			mHeight = LinearLayout.LayoutParams.MATCH_PARENT;
		} else {
			mHeight = attributes.getLayoutDimension(
					R.styleable.KeyValuePairRow_kvRowHeight,
					getResources().getDimensionPixelSize(
							R.dimen.keyValuePairRow_default_height));
		}

		attributes.recycle();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Sets the height on the inner row container, not on this view.
		setHeight(mHeight);
	}

	private void initViews() {
		mTopLineImageView = (ImageView) findViewById(R.id.imageView_top_line);
		mBottomLineImageView = (ImageView) findViewById(R.id.imageView_bottom_line);
		mKeyTextView = (TextView) findViewById(R.id.textView_key);
		mValueView = findViewById(R.id.view_value);
		mValueFrameLayout = (FrameLayout) findViewById(R.id.frameLayout_content);
		// Every layout returned by initLayoutRes must contain this container, and its clicks call
		// performClick so click listeners on the row fire.
		mRowViewGroup = (ViewGroup) findViewById(R.id.linearLayout_row);
		mRowViewGroup.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				performClick();
			}
		});
	}

	public ImageView getTopLineImageView() {
		return mTopLineImageView;
	}

	public ImageView getBottomLineImageView() {
		return mBottomLineImageView;
	}

	public TextView getKeyTextView() {
		return mKeyTextView;
	}

	public View getValueView() {
		return mValueView;
	}

	public ViewGroup getRowViewGroup() {
		return mRowViewGroup;
	}

	public FrameLayout getValueFrameLayout() {
		return mValueFrameLayout;
	}

	public void showTopLine(boolean show) {
		mTopLineImageView.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void showBottomLine(boolean show) {
		mBottomLineImageView.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void setKeyText(String key) {
		mKeyTextView.setText(key);
	}

	public void setKeyText(int resId) {
		mKeyTextView.setText(resId);
	}

	public String getKeyText() {
		return mKeyTextView.getText().toString();
	}

	/**
	 * Relies on the container already having LayoutParams from the inflated layout.
	 */
	public void setHeight(int height) {
		ViewGroup.LayoutParams params = mRowViewGroup.getLayoutParams();
		params.height = height;
		mRowViewGroup.setLayoutParams(params);
	}
	
	/**
	 * Default layout; subclasses override it to supply their own value view.
	 */
	protected int initLayoutRes() {
		return R.layout.layout_key_value_pair_row;
	}
}
