/*
 * Shows an upgrade prompt for the Version passed in the launching intent and, on confirmation,
 * downloads the package through the system DownloadManager and opens the installer when that
 * download finishes. onCreate compares the offered version code with the installed one and shows
 * either an "already latest" dialog or an upgrade prompt; both dialogs finish the activity when
 * dismissed. If the download manager is disabled, the user is sent to its app details screen, and
 * onActivityResult checks again before downloading. download runs on a background thread and
 * registers its completion receiver on the application context, so the install step can still run
 * after the activity has finished.
 */
package com.obdavio.commons.upgrade;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.obdavio.commons.util.AppHelper;
import com.obdavio.commons.util.Intenter;
import com.obdavio.commons.util.StringHelper;

import java.util.UUID;

/**
 * upgrade dialog
 */
public class UpgradeActivity extends Activity {
	/** key for Version object in intent extra */
	public static final String EXTRA_VERSION = "EXTRA_VERSION";
	/**
	 * Request code for the download manager details screen; onActivityResult matches on it before
	 * re-checking and downloading.
	 */
	public static final int REQUEST_CODE_START_DOWNLOAD_MANAGER = 1;

	/**
	 * Read once in onCreate and later read by the download threads, so it must not be cleared
	 * while a download is being queued.
	 */
	private Version mVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancel(UpgradeService.NOTIFICATION_FIND_NEW_VERSION);
		// The launching intent must carry a Version under EXTRA_VERSION; the comparison just below
		// dereferences it without a check.
		mVersion = (Version)getIntent().getSerializableExtra(EXTRA_VERSION);

		// An equal or lower code means nothing to install, e.g. offered 12 with 12 installed shows
		// the "already latest" dialog.
		if (mVersion.getVersionCode() <= AppHelper.getAppVersionCode(this)) {
			AlertDialog ad = new AlertDialog.Builder(this)
			.setTitle(UpgradeUtils.getUpgradeTitle(this))
			.setMessage(StringHelper.getString(this, UpgradeUtils.RES_ALRADY_LATEST_VERSION, "It's already latest Version"))
			.setPositiveButton(android.R.string.ok, null).create();
			setupDialog(ad);
			ad.show();
		} else {
			final AlertDialog ad = new AlertDialog.Builder(this)
			.setTitle(UpgradeUtils.getUpgradeTitle(this))
			.setMessage(UpgradeUtils.getFindNewVersion(this, mVersion))
			.setNegativeButton(StringHelper.getString(this, UpgradeUtils.RES_UPGRADE_LATER, "Upgrade Later"), null).create();
			// The positive button is added after create() because its listener needs this dialog
			// instance to clear its dismiss listener.
			ad.setButton(AlertDialog.BUTTON_POSITIVE, StringHelper.getString(this, UpgradeUtils.RES_UPGRADE_NOW, "Upgrade Now"),
					onUpgradeNowClickedListener(ad));
			setupDialog(ad);
			ad.show();
		}
	}

	private DialogInterface.OnClickListener onUpgradeNowClickedListener(final AlertDialog ad) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The download runs off the main thread; the dialog then closes and setupDialog's
				// listener finishes the activity while the thread continues.
				if (AppHelper.isDownloadManagerEnabled(getApplicationContext())) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							download(mVersion.getDownloadUrl());
						}
					}).start();
				} else {
					// Clearing the dismiss listener keeps the activity alive after this dialog
					// closes, so the next dialog can show and onActivityResult can receive the
					// result.
					ad.setOnDismissListener(null);
					showDownloadManagerDisabledDialog();
				}
			}
		};
	}

	private void showDownloadManagerDisabledDialog() {
		final AlertDialog ad = new AlertDialog.Builder(this)
		.setTitle(UpgradeUtils.getUpgradeTitle(this))
		.setMessage(UpgradeUtils.getDownloadManagerDisabled(this))
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Opens the app details screen for the downloads provider so the user can enable
				// it; if starting it fails, the error is only printed.
				Intent intent = Intenter.showInstalledAppDetailsIntent("com.android.providers.downloads");
				try {
					startActivityForResult(intent, REQUEST_CODE_START_DOWNLOAD_MANAGER);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		})
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		})
		.create();
		// Outside touches are ignored so that the activity ends only through OK (settings, then
		// onActivityResult) or cancel (finish).
		ad.setCanceledOnTouchOutside(false);
		ad.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On return from settings the state is checked again; the download starts only if the
		// manager is now enabled, and the activity finishes either way.
		if (requestCode == REQUEST_CODE_START_DOWNLOAD_MANAGER) {
			if (AppHelper.isDownloadManagerEnabled(this)) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						download(mVersion.getDownloadUrl());
					}
				}).start();
			}
			finish();
		}
	}

	/**
	 * 下载
	 */
	@SuppressLint("NewApi")
	private void download(String url) {
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		MimeTypeMap mimeTypeMap=MimeTypeMap.getSingleton();
		// The MIME type comes from the URL's extension and is null when the extension is unknown.
		String mimeString = mimeTypeMap.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
		request.setMimeType(mimeString);
		// API 11 and later keep the notification after completion; older versions only show a
		// running notification.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		} else {
			request.setShowRunningNotification(true);
		}

		request.setVisibleInDownloadsUi(true);
		// file name is the last segment of the url, or a generated one if it is not an apk
		String[] fns = mVersion.getDownloadUrl().split("/");
		String fn = null;
		if (fns.length < 3) {
		} else {
			fn = fns[fns.length - 1];
		}
		if (fn == null || !fn.endsWith(".apk")) {
			// Any name not ending in ".apk" (including one with a query string) is replaced by app
			// name, package and a random UUID, so repeated downloads get distinct file names.
			fn = AppHelper.getAppName(this) + "_" + getPackageName() + "_" + UUID.randomUUID().toString() + ".apk";
		}
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fn);
		final DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		// The returned id is captured by the receiver below to pick out this download's completion
		// broadcast.
		final long downloadId = downloadManager.enqueue(request);
		//add monitor for down load completed.
		getApplicationContext().registerReceiver(new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Completion broadcasts arrive for every download; a missing id extra reads as -1
				// and is ignored the same way.
				if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId) {
					return;// another download
				}

				// The receiver unregisters only after its own download completes, so it handles
				// exactly one matching broadcast.
				context.unregisterReceiver(this);// release

				DownloadManager.Query query=new DownloadManager.Query();
				query.setFilterById(downloadId);
				Cursor c=downloadManager.query(query);
				// If no row exists for the id nothing is installed; the cursor is closed in both
				// cases.
				if (c.moveToFirst()){
					int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
					// Only a successful status leads to install; failed or other statuses end
					// silently.
					if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
						String path = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
						Intent newIntent = new Intent(Intent.ACTION_VIEW);
						// NEW_TASK lets the installer start even though this activity has normally
						// finished by the time the download ends.
						newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// The package archive MIME type routes the downloaded file's URI to the
						// system installer.
						newIntent.setDataAndType(Uri.parse(path), "application/vnd.android.package-archive");
						startActivity(newIntent);
					}
				}
				c.close();
			}

		}, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	/**
	 * Every dialog passed here ends the activity when dismissed, by any button or by cancel, so
	 * the activity never stays open without a dialog.
	 */
	private void setupDialog(AlertDialog ad) {
		ad.setCanceledOnTouchOutside(false);
		ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
	}
}
