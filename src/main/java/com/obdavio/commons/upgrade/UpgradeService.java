/*
 * Asks a server for the newest available Version and either opens UpgradeActivity or posts a
 * notification. Subclasses supply the check URL; each start command runs an automatic check, while
 * bound clients get the service through LocalBinder and call checkVersion for a manual check.
 * CheckVersionTask fetches and parses the list in the background, then on the main thread calls
 * the onCheckVersionCompleted hook and the optional listener, where a true return suppresses all
 * UI. A manual check opens the activity for any non-null result; an automatic check only notifies
 * when the result is newer than the installed app.
 */
package com.obdavio.commons.upgrade;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.alibaba.fastjson.JSON;
import com.obdavio.commons.log.GLog;
import com.obdavio.commons.net.GHttpResponse;
import com.obdavio.commons.net.HttpHelper;
import com.obdavio.commons.util.AppHelper;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * @see UpgradeActivity
 */
public abstract class UpgradeService extends Service {
	/***
	 * 注意id不要与其它通知冲突
	 */
	public static final int NOTIFICATION_FIND_NEW_VERSION = 0x1111;
    /**
     * Handed to bound clients so they can reach this instance, set a listener and start manual
     * checks.
     */
    private LocalBinder mLocalBinder = new LocalBinder();
    /**
     * Read on the main thread in onPostExecute; null means no listener is consulted.
     */
    private OnCheckVersionListener mListener;

    /**
     * 用来定制升级信息及UI
     */
    public void setOnCheckVersionListener(OnCheckVersionListener listener) {
    	mListener = listener;
    }

    public static interface OnCheckVersionListener {
    	/**
    	 * @return true表示阻止升级UI,false表示允许升级UI
    	 */
    	boolean onCheckCompleted(Version result);
    }

    public class LocalBinder extends Binder {
        public UpgradeService getService() {
            return UpgradeService.this;
        }
   }

	/**
	 * 检查最新版本的服务地址
	 */
	public abstract String prepareServiceUrl();

    @Override
    public void onCreate() {
        super.onCreate();
    }
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	// Routing through onStart gives both start paths the same single check; START_STICKY asks
    	// the system to restart the service if it is killed.
    	onStart(intent, startId);
		return START_STICKY;
	}
    @Override
    public void onStart(Intent intent, int startId) {
            super.onStart(intent, startId);
            // An automatic check: it notifies only when a newer version is found.
            new CheckVersionTask(false).execute();
    }
    @Override
    public IBinder onBind(Intent intent) {
        return mLocalBinder;
    }

    public void checkVersion() {
    	// A manual check opens the dialog even when the result is not newer, letting
    	// UpgradeActivity report "already latest".
    	new CheckVersionTask(true).execute();
    }

    private class CheckVersionTask extends AsyncTask<Void, Void, Version> {
    	boolean manual = false;

    	public CheckVersionTask(boolean manual) {
			this.manual = manual;
		}

		@Override
		protected Version doInBackground(Void... params) {
			GLog.d(UpgradeService.class, "run CheckVersionTask");
			// A GET with no parameters; a null response or any status other than 200 leaves the
			// result null.
			GHttpResponse resp = HttpHelper.get(prepareServiceUrl(), Collections.<String, String>emptyMap());
	        Version result = null;
	        if (resp != null && resp.getStatus() == 200) {
				try {
					// Items replace this placeholder only when their code is greater, so an empty
					// array returns the placeholder itself.
					result = new Version();
			        // The body must be a JSON object whose "firmwares" array is converted into
			        // Version objects.
			        final List<Version> items = JSON.parseArray(new JSONObject(resp.getBody()).getJSONArray("firmwares").toString(), Version.class);
			        for (Version item : items) {
			        	// Keeps the highest code; ties keep the earlier item. For example, codes
			        	// 3, 7, 5 yield 7.
			        	if (result.getVersionCode() < item.getVersionCode()) {
			        		result = item;
			        	}
			        }
				} catch (Exception e) {
					e.printStackTrace();
					// Any parse failure yields null, which suppresses all UI below.
					result = null;
				}
	        }
			return result;
		}

		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(Version result) {
			super.onPostExecute(result);
			GLog.d(UpgradeService.class, "onPostExecute:" + result);
			// The hook runs before the listener and is called even for a null result.
			onCheckVersionCompleted(result);
			boolean canceled = false;
			if (mListener != null) {
				try {
					// A listener exception is swallowed and counts as not canceled.
					canceled = mListener.onCheckCompleted(result);
				} catch (Exception e) {
				}
			}
			if (!canceled && result != null) {
				if (manual) {
					Intent intent = new Intent(UpgradeService.this, UpgradeActivity.class);
					intent.putExtra(UpgradeActivity.EXTRA_VERSION, result);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				} else {
					// Strictly newer only, e.g. server 8 with 8 installed posts nothing.
					if (result.getVersionCode() > AppHelper.getAppVersionCode(getApplicationContext())) {
				        Intent intent = new Intent(UpgradeService.this, UpgradeActivity.class);
				        intent.putExtra(UpgradeActivity.EXTRA_VERSION, result);
				        PendingIntent pendingIntent = PendingIntent.getActivity(UpgradeService.this, 0,
				        		intent, Intent.FLAG_ACTIVITY_NEW_TASK);
				        Notification notification;
				        // Uses the Builder on API 11 and later, build() from API 16, and the
				        // legacy constructor before API 11.
				        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				        	Notification.Builder builder = new Notification.Builder(UpgradeService.this)
				        		.setContentTitle(UpgradeUtils.getUpgradeTitle(UpgradeService.this))
				        		.setContentText(UpgradeUtils.getFindNewVersion(UpgradeService.this, result))
				        		.setContentIntent(pendingIntent)
				        		.setSmallIcon(prepareIconOnNewVersionFind(result))
				        		.setDefaults(Notification.DEFAULT_SOUND)
				        		.setAutoCancel(true);
				        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				        		notification = builder.build();
				        	} else {
				        		notification = builder.getNotification();
				        	}
						} else {
							notification = new Notification(prepareIconOnNewVersionFind(result),
									UpgradeUtils.getFindNewVersion(UpgradeService.this, result),
									System.currentTimeMillis());
							notification.setLatestEventInfo(UpgradeService.this,
									UpgradeUtils.getUpgradeTitle(UpgradeService.this),
									UpgradeUtils.getFindNewVersion(UpgradeService.this, result),
									pendingIntent);
						}
				        NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
				        // Notifying under a fixed id replaces an earlier notice, and
				        // UpgradeActivity cancels the notice by that id.
				        nm.notify(NOTIFICATION_FIND_NEW_VERSION, notification);
					}
				}
			}
		}
    }

    /**
     * 版本检查完成后、升级UI之前调用
     */
    public void onCheckVersionCompleted(Version result) {
    }

    /***
     * 配置发现新版本时通知条提示图标
     */
    public int prepareIconOnNewVersionFind(Version result) {
    	// By default the app's icon is used for every version; subclasses can override this per
    	// result.
    	return AppHelper.getAppIcon(getApplicationContext());
    }
}
