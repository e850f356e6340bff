/*
 * Shows toasts through the application and builds blocking dialogs for an activity. Toasts share
 * two static fields holding the last shown text and its time: text equal to the last one within
 * 2000 ms is dropped, and only shown toasts update that record. The dialogs cannot be cancelled by
 * back or outside taps, so the caller must keep the returned Dialog and dismiss it.
 */
package com.sollerix.smartlight.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.Welrerio.smartlight.R;
import com.sollerix.smartlight.android.SmartLightingApplication;

public class Notifier {
	/**
	 * Duplicate suppression window in milliseconds, compared inclusively in canIgnoreToast.
	 */
	private static final int TIME_SPACE = 2000;
	/**
	 * Starts as an empty string so equals in canIgnoreToast never runs on null.
	 */
	private static String mLastToastString = ""; //最近的Toast字符串
	private static long mLastToastTime;

	/**
	 * Toast工具
	 */
	public static void showShortToast(String message) {
		if (!canIgnoreToast(message)) {
			SmartLightingApplication.showShortToast(message);
			mLastToastString = message;
			mLastToastTime = System.currentTimeMillis();
		}
	}

	public static void showShortToast(int resid) {
		// Resolving the text first means suppression compares message text, not resource ids.
		String message = SmartLightingApplication.mContext.getString(resid);
		showShortToast(message);
	}
	
	public static void showLongToast(int resid) {
		String message = SmartLightingApplication.mContext.getString(resid);
		if (!canIgnoreToast(message)) {
			SmartLightingApplication.showLongToast(resid);
			mLastToastString = SmartLightingApplication.mContext.getString(resid);
			mLastToastTime = System.currentTimeMillis();
		}
	}

	public static AlertDialog showSimpleDialog(Activity context, String title,
			String content) {
		return new AlertDialog.Builder(context).setTitle(title)
				.setMessage(content)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	/**
	 * 等待对话框
	 */
	public static Dialog showWaitingDialog(Activity activity, String title,
			String message) {
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		return dialog;
	}

	/**
	 * loading对话框
	 */
	public static Dialog showLoadingDialog(Activity activity) {
		ProgressBar progressBar = new ProgressBar(activity);
		progressBar.setIndeterminateDrawable(activity.getResources()
				.getDrawable(R.drawable.progress_loading));
		FrameLayout frameLayout = new FrameLayout(activity);
		// Looks up an optional loading_dialog_size dimension by name; getIdentifier returns 0 when
		// it is absent, and the bar then gets FrameLayout's default layout params.
		int res = activity.getResources().getIdentifier("loading_dialog_size",
				"dimen", activity.getPackageName());
		if (res != 0) {
			int size = activity.getResources().getDimensionPixelSize(res);
			frameLayout.addView(progressBar,
					new FrameLayout.LayoutParams(size, size));
		} else {
			frameLayout.addView(progressBar);
		}
		Dialog dialog = new Dialog(activity, R.style.TransparentDialogTheme);
		dialog.setContentView(frameLayout);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		return dialog;
	}

	/**
	 * 判断是否太过频繁
	 */
	private static boolean canIgnoreToast(String message) {
		// Drops only repeated text within the window; e.g. the same text 1500 ms later is dropped,
		// while 2500 ms later it is shown.
		return mLastToastString.equals(message)
				&& System.currentTimeMillis() - mLastToastTime <= TIME_SPACE;
	}

}
