package com.sollerix.smartlight.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.Welrerio.smartlight.R;
import com.obdavio.commons.exception.UncaughtExceptionActivity;
import com.sollerix.iots.HFConfigration;
import com.sollerix.iots.HFIotSystem;
import com.sollerix.iots.dao.IModuleDao;
import com.sollerix.iots.dao.IUserDao;
import com.sollerix.iots.exception.HFIotsException;
import com.sollerix.iots.manager.IRemoteManager;
import com.sollerix.smartlight.android.others.UncaughtExceptionHandlerActivity;
import com.sollerix.smartlight.android.service.UpgradeAppService;
import com.sollerix.smartlight.dao.IModuleStatePlusDao;
import com.sollerix.smartlight.dao.impl.ModuleStatePlusDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * Sets the IoT configuration before anything uses HFIotSystem, keeps the app-wide objects the
 * screens copy, the stack of open screens, and the crash handler.
 */
public class SmartLightingApplication extends Application {

	public static Context mContext;
	public static IRemoteManager mRemoteManager;
	public static IUserDao mUserDao;
	public static IModuleDao mModuleDao;
	public static IModuleStatePlusDao mModuleStatePlusDao;

	/**
	 * When the app last became invisible; Long.MAX_VALUE while a screen is showing.
	 */
	public static long mLastInvisibleTime = Long.MAX_VALUE;

	/**
	 * Last accepted click time per view id (Utils.isNormalClicked).
	 */
	public static final Map<Integer, Long> VIEW_CLICKED_TIMESTAMPS = new HashMap<Integer, Long>();

	private static final Stack<Activity> ACTIVITIES = new Stack<Activity>();

	private static Handler mHandler;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
		mHandler = new Handler(Looper.getMainLooper());

		// HFIotSystem reads these once, on its first use, and SmartLinkerV3 makes a Handler there,
		// so they are set here on the main thread.
		HFConfigration.appContex = mContext;
		HFConfigration.smtlkVer = 3;
		HFConfigration.cloudServiceUrl = getString(R.string.cloud_service_url);
		HFConfigration.accessKey = getString(R.string.access_key);
		HFConfigration.defLocalKey = getString(R.string.def_local_key);
		HFConfigration.localUDPPort = getResources().getInteger(R.integer.local_udp_port);
		HFConfigration.smartlinkPort = getResources().getInteger(R.integer.smartlink_port);
		HFConfigration.pulseInterval = getResources().getInteger(R.integer.pulse_interval);
		HFConfigration.defautTimeout = getResources().getInteger(R.integer.defaut_timeout);
		HFConfigration.macTMsgPacketSize = getResources().getInteger(R.integer.mac_t_msg_packet_size);

		mRemoteManager = HFIotSystem.getRemoteManager();
		mUserDao = HFIotSystem.getUserDao();
		mModuleDao = HFIotSystem.getModuleDao();
		mModuleStatePlusDao = new ModuleStatePlusDao(mContext);

		try {
			HFIotSystem.getHeartBeat().start();
		} catch (HFIotsException e) {
			e.printStackTrace();
		}

		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				Intent intent = new Intent(mContext, UncaughtExceptionHandlerActivity.class);
				intent.putExtra(UncaughtExceptionActivity.EXTRA_THROWABLE, ex);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
				// The crashed process cannot show it; the screen opens in a new one.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});

		// the automatic check for a newer app version
		startService(new Intent(this, UpgradeAppService.class));
	}

	public static void pushActivity(Activity activity) {
		ACTIVITIES.push(activity);
	}

	/**
	 * Called from onDestroy. Screens do not always end in the order they started (the splash ends
	 * after the next screen has started), so the destroyed one itself is removed.
	 */
	public static void popActivity(Activity activity) {
		ACTIVITIES.remove(activity);
	}

	public static void finishAllActivities() {
		for (Activity activity : new ArrayList<Activity>(ACTIVITIES)) {
			activity.finish();
		}
	}

	/**
	 * Toasts may be asked for from worker threads, so they are shown on the main thread.
	 */
	public static void showShortToast(final String text) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void showShortToast(int resId) {
		showShortToast(mContext.getString(resId));
	}

	public static void showLongToast(final int resId) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(mContext, resId, Toast.LENGTH_LONG).show();
			}
		});
	}
}
