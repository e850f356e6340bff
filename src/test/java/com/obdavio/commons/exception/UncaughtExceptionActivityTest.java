/*
 * Launches an UncaughtExceptionActivity subclass with a throwable in its intent. It checks that an
 * error dialog is showing, that the generated HTML message contains the throwable's text, and that
 * tapping the positive button passes the throwable to reportError and finishes the activity.
 */
package com.obdavio.commons.exception;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UncaughtExceptionActivityTest {

	/**
	 * Overrides reportError to record the throwable it receives, so the test can check what would
	 * be reported.
	 */
	public static class ReportingActivity extends UncaughtExceptionActivity {
		Throwable reported;

		@Override
		public void reportError(Throwable throwable) {
			reported = throwable;
		}
	}

	@Test
	public void showsDialogAndReportsOnOk() {
		IllegalStateException error = new IllegalStateException("lamp gone");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReportingActivity.class)
				.putExtra(UncaughtExceptionActivity.EXTRA_THROWABLE, error);
		ReportingActivity activity = Robolectric.buildActivity(ReportingActivity.class, intent).setup().get();

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Internal Error!", Shadows.shadowOf(dialog).getMessage().toString());
		String message = activity.genErrorMessage(error);
		// The message embeds the throwable's toString, its class name followed by its message,
		// inside HTML markup.
		assertTrue(message.contains("<b>Error Message:</b>  <br/>java.lang.IllegalStateException: lamp gone\n<br/>"));

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs any work posted by the click before the asserts read its
		// effects.
		ShadowLooper.idleMainLooper();
		assertEquals("lamp gone", activity.reported.getMessage());
		assertTrue(activity.isFinishing());
	}
}
