/*
 * Forwards straight to the splash screen and finishes itself, so it never stays on the back stack.
 */
package com.sollerix.smartlight.android.others;

import android.content.Intent;
import android.os.Bundle;

import com.sollerix.smartlight.android.base.BaseActivity;

public class SlideActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, SplashAvtivity.class));
		finish();

	}
	
}
