package com.sollerix.smartlight.async;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;

import com.sollerix.smartlight.utils.Notifier;
import com.sollerix.smartlight.utils.UserHelper;

/**
 * A background job of a screen. It logs the user in again first when the token has expired. The
 * modal form shows a loading dialog while it runs; the modeless form (false) shows nothing.
 */
public abstract class WebAsyncTask extends AsyncTask<Void, Void, Boolean> {

	private Activity activity;

	private boolean modal;

	private Dialog loadingDialog;

	public WebAsyncTask(Activity activity) {
		this(activity, true);
	}

	public WebAsyncTask(Activity activity, boolean modal) {
		this.activity = activity;
		this.modal = modal;
	}

	/**
	 * The work, run on a background thread.
	 */
	protected abstract Boolean onDoInBackground();

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (modal) {
			loadingDialog = Notifier.showLoadingDialog(activity);
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		UserHelper.doLoginIfNeed(activity);
		return onDoInBackground();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		dismissLoadingDialog();
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		dismissLoadingDialog();
	}

	private void dismissLoadingDialog() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		loadingDialog = null;
	}

}
