/*
 * Base activity for the app's screens: each instance takes the application-wide remote manager and
 * DAOs, registers itself with the application on create and unregisters on destroy. Pausing and
 * resuming write a shared invisible-time field. The showDialog overloads all delegate to the
 * six-argument form, which builds an AlertDialog whose buttons post their Runnables to the UI
 * thread. The toast helpers pass their argument on to Notifier.
 */
package com.sollerix.smartlight.android.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;

import com.sollerix.iots.dao.IModuleDao;
import com.sollerix.iots.dao.IUserDao;
import com.sollerix.iots.manager.IRemoteManager;
import com.sollerix.smartlight.android.SmartLightingApplication;
import com.sollerix.smartlight.utils.Notifier;

public class BaseActivity extends FragmentActivity {

	/**
	 * These three references are copied from the application's static fields when the activity
	 * object is built, so they hold whatever those fields held at that moment.
	 */
	protected IRemoteManager mRemoteManager = SmartLightingApplication.mRemoteManager;
	protected IUserDao mUserDao = SmartLightingApplication.mUserDao;
	protected IModuleDao mModuleDao = SmartLightingApplication.mModuleDao;
	protected LayoutInflater mLayoutInflater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The inflater is set before the subclass's own onCreate code runs, provided the subclass
		// calls super first.
		mLayoutInflater = LayoutInflater.from(this);
		SmartLightingApplication.pushActivity(this);
	}

	/**
	 * Long.MAX_VALUE rather than 0 marks "visible", so subtracting the stored value from the
	 * current time gives a negative result while an activity is in front.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// visible again: clear the invisible timestamp.
		SmartLightingApplication.mLastInvisibleTime = Long.MAX_VALUE;
	}

	/**
	 * The timestamp is overwritten on every pause, so it always holds the most recent pause.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// record when the activity became invisible.
		SmartLightingApplication.mLastInvisibleTime = System.currentTimeMillis();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SmartLightingApplication.popActivity(this);
	}

	/**
	 * The title, message and button labels are resource ids, and the Runnables may be null.
	 */
	protected Dialog showDialog(int titleId, int msgId, int positiveBtnId,
			int negativeBtnId, final Runnable positiveRunnable,
			final Runnable negativeRunable) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(titleId)
				.setMessage(msgId)
				.setPositiveButton(positiveBtnId,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// With no Runnable the positive button does nothing beyond the
								// dialog's normal dismissal.
								if (positiveRunnable != null) {
									runOnUiThread(positiveRunnable);
								}
							}
						});
		// A negative button is added only for a positive id, so the three-argument overload, which
		// passes 0, gives a single-button dialog.
		if (negativeBtnId > 0) {
			builder.setNegativeButton(negativeBtnId,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (negativeRunable != null) {
								runOnUiThread(negativeRunable);
							}
						}
					});
		}
		// show() both builds and displays the dialog, and the caller gets the Dialog back so it
		// can dismiss it later.
		return builder.show();
	}

	protected Dialog showDialog(int titleId, int msgId, int positiveBtnId,
			int negativeBtnId, final Runnable positiveRunnable) {
		// Delegates with no negative action, so a negative button, if shown, only closes the
		// dialog.
		return showDialog(titleId, msgId, positiveBtnId, negativeBtnId,
				positiveRunnable, null);
	}

	protected Dialog showDialog(int titleId, int msgId, int positiveBtnId,
			int negativeBtnId) {
		return showDialog(titleId, msgId, positiveBtnId, negativeBtnId, null,
				null);
	}

	protected Dialog showDialog(int titleId, int msgId, int positiveBtnId) {
		return showDialog(titleId, msgId, positiveBtnId, 0, null, null);
	}

	protected void showToast(String text) {
		Notifier.showShortToast(text);
	}

	protected void showToast(int resid) {
		Notifier.showShortToast(resid);
	}

	protected void showLongToast(int resid) {
		Notifier.showLongToast(resid);
	}
}
