/*
 * Drives a small SlidingMenuActionBarActivity subclass under Robolectric. It checks that toggling
 * shows and hides the menu view, and then the back-button rules: back first closes an open menu, a
 * lone press shows a toast, and only a second press inside the window finishes the activity. Time
 * moves only when ShadowLooper.idleMainLooper advances the looper clock, which the @Config
 * instrumentation ties to the activity's System.currentTimeMillis.
 */
package com.obdavio.commons.activity;

import static org.junit.Assert.*;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;


import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
// instrumented, so the activity's System.currentTimeMillis follows the looper clock
@Config(instrumentedPackages = "com.obdavio.commons.activity")
public class SlidingMenuActionBarActivityTest {

	/**
	 * Uses a built-in layout so that android.R.id.text1 exists, and a bare TextView as the menu so
	 * that the test can check whether the menu is on screen.
	 */
	public static class MenuActivity extends SlidingMenuActionBarActivity {
		TextView menu;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(android.R.layout.simple_list_item_1);
			menu = new TextView(this);
			menu.setText("menu");
			setSlidingMenuContentView(menu);
		}
	}

	@Test
	public void menuTogglesAndBackClosesItThenTwoBacksExit() {
		// setup() takes the activity through create, start and resume, so its views are attached
		// before any visibility check.
		MenuActivity activity = Robolectric.buildActivity(MenuActivity.class).setup().get();
		View content = activity.findViewById(android.R.id.text1);
		assertNotNull(content);
		assertFalse(activity.getSlidingMenu().isMenuShowing());
		assertFalse(activity.menu.isShown());

		activity.getSlidingMenu().toggle();
		assertTrue(activity.getSlidingMenu().isMenuShowing());
		assertTrue(activity.menu.isShown());
		activity.getSlidingMenu().toggle();
		assertFalse(activity.menu.isShown());

		// back closes an open menu and does not count toward the exit
		activity.getSlidingMenu().toggle();
		// This press only closes the menu; the asserts below show no toast and no finishing.
		activity.onBackPressed();
		assertFalse(activity.getSlidingMenu().isMenuShowing());
		assertFalse(activity.isFinishing());
		assertNull(ShadowToast.getLatestToast());

		// presses 2 s apart only show the message (the looper clock starts near 0)
		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
		activity.onBackPressed();
		assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		// Presses at about 2000 ms and 4000 ms are 2000 ms apart, which is more than the 1.5 s
		// window, so each press counts as a first press and shows its own toast.
		assertEquals(2, ShadowToast.shownToastCount());

		// a second press within 1.5 s exits
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		// This press comes at about 5000 ms, 1000 ms after the last one, which is inside the
		// window.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
