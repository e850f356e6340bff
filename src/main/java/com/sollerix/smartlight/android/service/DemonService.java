/*
 * Two HandlerTimers drive the periodic work, and each tick runs it on a new thread: a token
 * refresh every 10 minutes and a module list refresh every 10 seconds. A start without
 * EXTRA_ACTION_TYPE starts both timers. A start with one is routed by dispatchIntent either to add
 * devices through a gateway or to rebuild the module list from scratch. Add-device tasks are kept
 * in a map by gateway MAC, so a repeated request resets the running task instead of starting a
 * second one.
 */
package com.sollerix.smartlight.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.sollerix.commons.async.HandlerTimer;
import com.sollerix.commons.log.HFLog;
import com.sollerix.iots.HFIotSystem;
import com.sollerix.iots.dao.impl.UserDao;
import com.sollerix.iots.exception.HFIotsException;
import com.sollerix.iots.info.Module;
import com.sollerix.iots.info.User;
import com.sollerix.iots.manager.IRemoteManager;
import com.sollerix.smartlight.async.AddZigbeeDeviceTask;
import com.sollerix.smartlight.async.RefreshModuleListRunnable;
import com.sollerix.smartlight.utils.Utils;

import java.util.HashMap;

/**
 * 守护服务。定时刷新token和zigbee模块列表，并处理添加设备、刷新设备的请求
 */
public class DemonService extends Service {

	private HashMap<String, AddZigbeeDeviceTask> mAddZigbeeDeviceTask;
	
	private HandlerTimer mUserTokenTimer;
	private HandlerTimer mZigbeeModuleListTimer;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mAddZigbeeDeviceTask = new HashMap<String, AddZigbeeDeviceTask>();
		
		//10分钟刷新一次Token
		mUserTokenTimer = new HandlerTimer(10*60*1000) {

			@Override
			public void onTask() {
				// The refresh blocks on network calls and sleeps, so it runs on a new thread.
				new Thread(new RefreshTokenRunnable()).start();
			}
			
		};

		//10秒刷新一次局域网设备列表
		mZigbeeModuleListTimer = new HandlerTimer(10*1000) {

			@Override
			public void onTask() {
				// Three minutes; while the app has been out of sight longer than that, ticks still
				// fire but do nothing.
				if (Utils.isAppInvisibleTimeOutOf(3 * 60 * 1000)) {
					HFLog.v(DemonService.class, "App is more than 3 mins in none visible status, ignore refreshing zigbee module list");
				} else {
					new Thread(new RefreshModuleListRunnable(getApplicationContext())).start();
				}
			}
			
		};
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		String action = null;
		if (intent != null) action = intent.getStringExtra("EXTRA_ACTION_TYPE");
		
		if (TextUtils.isEmpty(action)) {
			//启动定时刷新
			mUserTokenTimer.start();
			mZigbeeModuleListTimer.start();
		} else {
			//处理各种action
			dispatchIntent(intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		onStart(intent, startId);
		// START_STICKY has the system recreate the service after it is killed, passing a null
		// intent, which restarts both timers through the no-action path.
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mUserTokenTimer.cancel();
		mZigbeeModuleListTimer.cancel();
	}
	
	private void dispatchIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getStringExtra("EXTRA_ACTION_TYPE");
			if ("com.sollerix.smartlight.action.ADD_ZIGBEE_DEVICES".equals(action)) {
				handleAddZigbeeDevices(intent);
			} else if ("com.sollerix.smartlight.action.REFRESH_ZIGBEE_MODULES".equals(action)) {
				handleRefreshAllDevices(intent);
			}
		}
	}
	
	private void handleAddZigbeeDevices(Intent intent) {
		final Module gateway = (Module) intent.getSerializableExtra("EXTRA_GATEWAY_INFO");

		if (gateway == null) return;
		
		// One task per gateway MAC: a second request for a busy gateway calls reset() on the
		// running task.
		AddZigbeeDeviceTask task = mAddZigbeeDeviceTask.get(gateway.getMac());
		if (task == null) {
			task = new AddZigbeeDeviceTask(this, gateway) {
				
				@Override
				protected void onPreExecute() {
					// Registered here and removed in both end callbacks, so a gateway whose task
					// has finished or been cancelled can start a new one.
					mAddZigbeeDeviceTask.put(gateway.getMac(), this);
					super.onPreExecute();
				}
				
				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					mAddZigbeeDeviceTask.remove(gateway.getMac());
				}
				
				@Override
				protected void onCancelled(Void result) {
					super.onCancelled(result);
					mAddZigbeeDeviceTask.remove(gateway.getMac());
				}
				
			};
			
			task.execute();
		} else {
			task.reset();
		}
	}
	
	private void handleRefreshAllDevices(Intent intent) {
		// The periodic refresh is stopped so it cannot run while the stored modules and node paths
		// are being cleared.
		mZigbeeModuleListTimer.cancel();
		new Thread(new RefreshModuleListRunnable(this) {

			@Override
			public void run() {
				getModuleDao().clearAllModules();
				getNodePathDao().removeAllNodePaths();
				try {
					// Waits 4 seconds after clearing, before the ordinary refresh in super.run()
					// rebuilds the list.
					Thread.sleep(4000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				super.run();
				// Listeners learn that the rebuild is done, and the periodic timer is then
				// restarted with 15000 passed to start.
				DemonService.this.sendBroadcast(new Intent("com.sollerix.smartlight.action.REFRESH_ZIGBEE_MODULES_FINISHED"));
				mZigbeeModuleListTimer.start(15000);
			}
		}).start();
	}

	/**
	 * Runs on a fresh thread at each timer tick, so its 100 ms sleeps between tries block only
	 * that thread.
	 */
	private class RefreshTokenRunnable implements Runnable {

		@Override
		public void run() {
			IRemoteManager manager = HFIotSystem.getRemoteManager();
			UserDao userDao = new UserDao(getApplicationContext());
			User user = userDao.getActiveUser();
			if (user == null) {
				return;
			}
			
			// Tries up to twice, 100 ms apart, to extend the token. On success the stored expiry is
			// moved one hour ahead. If the token is invalid or both tries fail, it falls back to
			// logging in with the stored credentials, also up to twice. Failures are only logged.
			boolean needLogin = true;
			if (user.isTokenValid()) {
				for (int i=0; i<2; i++) {
					try {
						user = manager.getUser(user.getToken());
						//刷新成功
						user.setTokenExpiredTime(System.currentTimeMillis() + 60*60*1000);
						userDao.saveUser(user);
						HFLog.v(DemonService.this, "RefreshToken: extend the user token aging success");
						needLogin = false;
						break;
					} catch (HFIotsException e) {
						e.printStackTrace();
						//刷新失败。等待100毫秒再操作
						try {
							Thread.sleep(100);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}
				}
				
			}
			
			if (needLogin) {
				for (int i=0; i<2; i++) {
					try {
						// user here is still the one read from the database, since a successful
						// getUser skips this block.
						manager.login(user.getUserName(), user.getPassword());
						HFLog.v(DemonService.this, "RefreshToken: login with username success");
						break;
					} catch (HFIotsException e) {
						e.printStackTrace();
						try {
							Thread.sleep(100);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}
				}
			}
		}
	}
}
