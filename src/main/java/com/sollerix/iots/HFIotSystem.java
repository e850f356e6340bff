/*
 * Holds one shared set of service objects (message sender, remote manager, cloud service, smart
 * linker, heartbeat and two DAOs) that is built the first time any static getter runs.
 * Construction reads the static fields of HFConfigration, so those fields must be filled before
 * the first getter call. Later changes to them do not reach objects that already exist. All
 * getters except getAlarmManager return these same shared instances. getAlarmManager builds a new
 * manager on each call, chosen by the module's kind.
 */
package com.sollerix.iots;

import com.sollerix.iots.alarmclock.IAlarmManager;
import com.sollerix.iots.alarmclock.WifiModuleAlarmManager;
import com.sollerix.iots.alarmclock.ZigbeeGatewayAlarmManager;
import com.sollerix.iots.cloud.CloudService;
import com.sollerix.iots.cloud.config.CloudConfig;
import com.sollerix.iots.cmd.IMessageSender;
import com.sollerix.iots.cmd.T2MessageSender;
import com.sollerix.iots.dao.IModuleDao;
import com.sollerix.iots.dao.IUserDao;
import com.sollerix.iots.dao.impl.ModuleDao;
import com.sollerix.iots.dao.impl.UserDao;
import com.sollerix.iots.info.Module;
import com.sollerix.iots.manager.HeartBeat;
import com.sollerix.iots.manager.IRemoteManager;
import com.sollerix.iots.manager.RemoteManager;
import com.sollerix.iots.smartlink.ISmartLinker;
import com.sollerix.iots.smartlink.SmartLinkerV3;

/**
 * 系统类，集合了整个系统中的各个模块
 * <li>消息<p>用于对模块的信息传输服务。
 * <li>配网<p>用于配合模块网络配置服务。
 * <li>远程<p>用于对远程模块的管理服务。
 * <li>云端<p>用于对模块后台服务服务。
 * <li>闹钟<p>用于对模块的定时服务。
 * */
public class HFIotSystem {

	public static final String ACTION_FIND_NEW_MODULE = "com.sollerix.iots.ACTION_FIND_NEW_MODULE";
	public static final String ACTION_FIND_LOCAL_MODULE = "com.sollerix.iots.ACTION_FIND_LOCAL_MODULE";
	public static final String ACTION_MODULE_GPIO_EVENT = "com.sollerix.iots.ACTION_MODULE_GPIO_EVENT";

	public static final String EXTRA_MODULE = "EXTRA_MODULE";
	public static final String EXTRA_GPIOS = "EXTRA_GPIOS";

	private IMessageSender messageSender;
	private ISmartLinker smartLinker;

	private IRemoteManager remoteManager;

	private CloudService cloudService;

	private HeartBeat heartBeat;

	private IUserDao userDao;
	private IModuleDao moduleDao;

	/**
	 * Runs once, from the holder class. The sender, remote manager and DAOs all receive the same
	 * application context. setConfig is applied to the CloudService singleton, so any other holder
	 * of that instance shares the new config.
	 */
	private HFIotSystem() {
		messageSender = new T2MessageSender(HFConfigration.appContex);
		remoteManager = new RemoteManager(HFConfigration.appContex);

		cloudService = CloudService.getInstance();
		cloudService.setConfig(new CloudConfig(HFConfigration.cloudServiceUrl, HFConfigration.defautTimeout));


		// For any other smtlkVer value, smartLinker stays null and getSmartLinker returns null.
		if (HFConfigration.smtlkVer == ISmartLinker.V3) {
			//配网版本为3时使用V3
			smartLinker = SmartLinkerV3.getInstance();
		}

		heartBeat = HeartBeat.getInstance();

		userDao = new UserDao(HFConfigration.appContex);
		moduleDao = new ModuleDao(HFConfigration.appContex);
	}

	/**
	 * 获取本地模块的消息发送器
	 */
	public static IMessageSender getMessageSender() {
		// The first call to any getter here triggers the holder's class initialisation, which runs
		// the private constructor.
		return HFIotSystemInner.SYSTEM.messageSender;
	}

	/**
	 * 获取闹钟管理器
	 * @param module 模块
	 * @param gateway Zigbee模块所属的网关
	 */
	public static IAlarmManager getAlarmManager(Module module, Module... gateway) {
		// module must not be null. For a Zigbee module, gateway needs at least one element
		// or indexing throws; extra elements are ignored. A new manager is built on every call,
		// and null is returned for other module kinds.
		if (module.isZigbee()) {
			// Builds a manager tied to the first gateway passed in.
			return new ZigbeeGatewayAlarmManager(HFConfigration.appContex, gateway[0]);
		} else if (module.isWifiModule()) {
			return new WifiModuleAlarmManager(HFConfigration.appContex);
		} else {
			return null;
		}
	}

	/**
	 * 获取模块配网器
	 */
	public static ISmartLinker getSmartLinker() {
		// Returns null unless HFConfigration.smtlkVer was V3 when the system was created.
		return HFIotSystemInner.SYSTEM.smartLinker;
	}
	
	/**
	 * 获取远程管理者
	 */
	public static IRemoteManager getRemoteManager() {
		return HFIotSystemInner.SYSTEM.remoteManager;
	}

	/**
	 * 获取云服务
	 */
	public static CloudService getCloudService() {
		return HFIotSystemInner.SYSTEM.cloudService;
	}

	/**
	 * 获取心跳管理者
	 */
	public static HeartBeat getHeartBeat() {
		return HFIotSystemInner.SYSTEM.heartBeat;
	}

	/**
	 * 获取用户数据Dao
	 */
	public static IUserDao getUserDao() {
		return HFIotSystemInner.SYSTEM.userDao;
	}

	/**
	 * 获取模块数据Dao
	 */
	public static IModuleDao getModuleDao() {
		return HFIotSystemInner.SYSTEM.moduleDao;
	}

	/**
	 * Holder-class idiom: the JVM initialises this class lazily and thread-safely. If the
	 * constructor throws, the first access fails with ExceptionInInitializerError and every later
	 * access fails with NoClassDefFoundError.
	 */
	private static final class HFIotSystemInner {
		private static final HFIotSystem SYSTEM = new HFIotSystem();
	}
}
