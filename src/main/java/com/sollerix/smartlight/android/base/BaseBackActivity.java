/*
 * Title-bar activity base whose left button shows a back image and, once the parent's click
 * handling has run, finishes the activity.
 */
package com.sollerix.smartlight.android.base;

import android.os.Bundle;

import com.Welrerio.smartlight.R;

public class BaseBackActivity extends BaseSmartLightActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLeftBtnInTitleBarImage(R.drawable.btn_back);
	}

	@Override
	protected void onLeftBtnInTitleBarClicked() {
		super.onLeftBtnInTitleBarClicked();
		finish();
	}
}
