package com.sollerix.smartlight;

import android.content.Context;

import com.sollerix.iots.HFConfigration;
import com.sollerix.iots.HFIotSystem;
import com.sollerix.iots.info.Module;
import com.sollerix.iots.info.User;
import com.sollerix.iots.info.MessageReceiver;
import com.sollerix.smartlight.android.SmartLightingApplication;
import com.sollerix.smartlight.dao.impl.ModuleStatePlusDao;

import org.robolectric.RuntimeEnvironment;

import java.net.DatagramSocket;
import java.net.URL;

import standin.Cloud;
import standin.Devices;

/**
 * Starts the stand-in devices and cloud once per process on free ports and sets what
 * SmartLightingApplication sets (HFConfigration, then its static members), on the main thread.
 */
public final class StandInSetup {

	public static Devices devices;
	public static Cloud cloud;
	private static int users;

	public static void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		if (devices == null) {
			int cloudPort = 0;
			if (HFConfigration.appContex == null) {
				HFConfigration.appContex = app;
				HFConfigration.smtlkVer = 3;
				HFConfigration.accessKey = "test-access-key";
				HFConfigration.defLocalKey = "0123456789abcdef";
				HFConfigration.defautTimeout = 2000;
				HFConfigration.pulseInterval = 3000;
				HFConfigration.macTMsgPacketSize = 1024;
			} else {
				// HFIotSystem reads the URL once per process: keep that of an earlier test class
				cloudPort = new URL(HFConfigration.cloudServiceUrl).getPort();
			}
			HFConfigration.localUDPPort = freePort();
			devices = new Devices(HFConfigration.defLocalKey, HFConfigration.localUDPPort, 0);
			devices.start();
			cloud = new Cloud(devices);
			HFConfigration.cloudServiceUrl = "http://127.0.0.1:" + cloud.start(cloudPort) + "/cloud";
		}
		SmartLightingApplication.mContext = app;
		SmartLightingApplication.mRemoteManager = HFIotSystem.getRemoteManager();
		SmartLightingApplication.mUserDao = HFIotSystem.getUserDao();
		SmartLightingApplication.mModuleDao = HFIotSystem.getModuleDao();
		SmartLightingApplication.mModuleStatePlusDao = new ModuleStatePlusDao(app);
		SmartLightingApplication.mModuleDao.clearAllModules();
	}

	public static void stop() {
		devices.stop();
		cloud.stop();
		devices = null;
	}

	/** Registers a new account and logs it in (the active user); returns its session. */
	public static User signIn() throws Exception {
		String name = "logic" + (++users) + System.nanoTime();
		User user = new User();
		user.setUserName(name);
		user.setPassword("secret");
		user.setEmail(name + "@example.com");
		user.setAccessKey(HFConfigration.accessKey);
		SmartLightingApplication.mRemoteManager.registerUser(user, SmartLightingApplication.mRemoteManager
				.captchaText(new MessageReceiver(2, "1@1.com")).getCaptchaToken());
		SmartLightingApplication.mRemoteManager.login(name, "secret");
		return SmartLightingApplication.mUserDao.getActiveUser();
	}

	/** A module as the heart beat stores it when the device answers on the LAN. */
	public static Module lan(String mac, int type, String ip) {
		Module m = new Module();
		m.setMac(mac);
		m.setType(type);
		m.setFactoryId(Devices.FACTORY_ID);
		m.setLocalIp(ip);
		m.setLocalKey(HFConfigration.defLocalKey);
		m.setOnline(true);
		SmartLightingApplication.mModuleDao.saveModule(m);
		return m;
	}

	private static int freePort() throws Exception {
		DatagramSocket s = new DatagramSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}
}
