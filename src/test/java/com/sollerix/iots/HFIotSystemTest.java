/*
 * Runs the IoT library's LAN features against a Devices instance on loopback: heartbeat discovery,
 * T2 messages, module name and firmware queries, alarms on a Wi-Fi lamp and on a ZigBee child
 * through its gateway, smart-link pairing, and the module and user stores. Setup runs once per
 * class: static HFConfigration fields are set before HFIotSystem is first used, the devices and
 * heartbeat start, and the test waits for the gateway to appear online. Later tests share the
 * running devices, heartbeat and ModuleDao, and poll with waitFor, which also pumps the main
 * looper.
 */
package com.sollerix.iots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.hf.lib.util.HexBin;
import com.sollerix.iots.alarmclock.AlarmClock;
import com.sollerix.iots.alarmclock.CountDownTimer;
import com.sollerix.iots.alarmclock.IAlarmManager;
import com.sollerix.iots.cloud.message.module.payload.ModulePayload;
import com.sollerix.iots.cmd.AsyncMessageCallback;
import com.sollerix.iots.cmd.IMessageSender;
import com.sollerix.iots.cmd.T2MessageSender;
import com.sollerix.iots.dao.impl.ModuleDao;
import com.sollerix.iots.dao.impl.UserDao;
import com.sollerix.iots.exception.HFIotsException;
import com.sollerix.iots.helper.UserHelper;
import com.sollerix.iots.info.Module;
import com.sollerix.iots.info.User;
import com.sollerix.iots.smartlink.ISmartLinker;
import com.sollerix.iots.smartlink.OnSmartLinkListener;
import com.sollerix.iots.smartlink.SmartLinkerV3;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import standin.Devices;

/**
 * The LAN jobs of the IoT library against the stand-in devices, as the app calls them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HFIotSystemTest {

	/**
	 * The LAN key given to both the library and the devices; discovered modules must report it.
	 */
	private static final String KEY = "standin-lan-key!";
	/**
	 * Null until the first setUp finishes; tearDown sets it back to null.
	 */
	private static Devices devices;
	private static ModuleDao moduleDao;
	/**
	 * The port SmartLinkerV3 sends to, read by reflection during setUp.
	 */
	private static int smartLinkSendPort;

	@Before
	public void setUp() throws Exception {
		// @Before runs before every test, but this guard limits the expensive setup to the first
		// test of the class.
		if (devices != null) {
			return;
		}
		Context app = RuntimeEnvironment.getApplication();
		// Robolectric's WifiManager reports this DhcpInfo, which puts the phone on the loopback
		// network.
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007F; // 127.0.0.1, first octet in the low byte
		dhcp.netmask = 0x000000FF; // 255.0.0.0
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
		// These static settings must all be in place before the first HFIotSystem call below.
		HFConfigration.appContex = app;
		// No server is started on this port.
		HFConfigration.cloudServiceUrl = "http://127.0.0.1:" + freePort() + "/cloud";
		HFConfigration.defautTimeout = 3000;
		HFConfigration.smtlkVer = 3;
		HFConfigration.accessKey = "test-access-key";
		HFConfigration.localUDPPort = freePort();
		// The aging check in the heartbeat test relies on this interval: three pulses are 450 ms.
		HFConfigration.pulseInterval = 150;
		HFConfigration.macTMsgPacketSize = 1024;
		HFConfigration.defLocalKey = KEY;
		HFConfigration.smartlinkPort = freePort();
		// The first use of HFIotSystem, which is when SmartLinkerV3 reads the port it will send
		// to.
		HFIotSystem.getMessageSender();
		// SmartLinkerV3 sends to the port it read on first use and binds the one read at start.
		// On loopback the phone's socket holds the port it binds, so the devices hear the first.
		Field sendPort = SmartLinkerV3.class.getDeclaredField("SMART_LINK_PORT");
		sendPort.setAccessible(true);
		// Reads the private static port on the class itself, hence null as the target.
		smartLinkSendPort = sendPort.getInt(null);
		// A new free port for the phone to bind at start, different from the send port the devices
		// listen on.
		HFConfigration.smartlinkPort = freePort();
		// The devices get the LAN key, the library's UDP port and the smart-link send port.
		devices = new Devices(KEY, HFConfigration.localUDPPort, smartLinkSendPort);
		devices.start();
		moduleDao = new ModuleDao(app);
		HFIotSystem.getHeartBeat().start();
		// An online gateway on the LAN shows that the heartbeat exchange works before any test
		// runs.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return lan(Devices.MAC_GATEWAY) != null;
			}
		});
	}

	@AfterClass
	public static void tearDown() {
		// Guards against setUp having failed before devices was assigned.
		if (devices == null) {
			return;
		}
		HFIotSystem.getHeartBeat().stop();
		devices.stop();
		devices = null;
	}

	@Test
	public void heartBeatFindsEachDeviceAndAgesOutASilentOne() throws Exception {
		String[] macs = { Devices.MAC_CT, Devices.MAC_RGB, Devices.MAC_RGBW, Devices.MAC_RGB_CT, Devices.MAC_GATEWAY };
		// Matched with macs by index: each module must report the type at the same position.
		int[] types = { 513, 514, 517, 518, 769 };
		for (int i = 0; i < macs.length; i++) {
			Module m = waitForLan(macs[i]);
			assertEquals(types[i], m.getType().intValue());
			assertEquals(Devices.FACTORY_ID, m.getFactoryId().intValue());
			assertTrue(m.getLocalIp().startsWith("127.0.0."));
			assertEquals(KEY, m.getLocalKey());
		}
		assertTrue(moduleDao.getModule(Devices.MAC_GATEWAY).isGateway());

		// Silences one device to watch the heartbeat mark it offline.
		devices.setOnline(Devices.MAC_RGB, false);
		long silentSince = System.currentTimeMillis();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !moduleDao.getModule(Devices.MAC_RGB).getOnline();
			}
		});
		// With pulseInterval 150, the module must not be marked offline before 450 ms of silence.
		assertTrue(System.currentTimeMillis() - silentSince >= 3 * HFConfigration.pulseInterval);
		// Going offline also clears the stored local IP.
		assertNull(moduleDao.getModule(Devices.MAC_RGB).getLocalIp());
		// Restored and awaited so that later tests find the device online again.
		devices.setOnline(Devices.MAC_RGB, true);
		waitForLan(Devices.MAC_RGB);
	}

	@Test
	public void t2MessagesGoOverTheLanSyncAndAsync() throws Exception {
		IMessageSender sender = HFIotSystem.getMessageSender();
		Module lamp = waitForLan(Devices.MAC_CT);
		assertTrue(sender.sendMessage(lamp, "FE0600028201", "FE0600028201"));
		assertTrue(sender.sendMessage(lamp, "FE0600028132", "FE0600028132"));
		// The reply is compared on its first 14 hex characters, which is 7 bytes.
		assertEquals("FD060004830132", sender.sendMessage(lamp, "FD06000183").substring(0, 14));

		final AtomicReference<byte[]> reply = new AtomicReference<byte[]>();
		sender.sendMessageAsync(lamp, HexBin.stringToBytes("FE0600028200"), new AsyncMessageCallback() {
			public void onReceived(Module receiver, byte[] message) {
				reply.set(message);
			}

			public void onFailure(Module receiver, String reason) {
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return reply.get() != null;
			}
		});
		assertEquals("FE0600028200", HexBin.bytesToString(reply.get()));
		// The same query now returns a different reply from the one at the start of the test, so
		// the asynchronous command reached the device.
		assertTrue(sender.sendMessage(lamp, "FD06000183").startsWith("FD0600048300"));

		// not on the LAN and no user logged in
		Module remote = new Module();
		remote.setMac("02AB0000FFFF");
		remote.setModuleId("cloud-id");
		try {
			sender.sendMessage(remote, new byte[] { 1 });
			fail();
		} catch (HFIotsException e) {
			assertEquals(-13, e.getErrorCode());
		}
		try {
			// Saving a Module without a MAC is rejected.
			moduleDao.saveModule(new Module());
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void fireAndForgetSendToAModuleWithoutFactoryIdFailsQuietly() throws Exception {
		final AtomicReference<Throwable> crash = new AtomicReference<Throwable>();
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// Catches exceptions thrown on library background threads, which would otherwise go unseen
		// by the test.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				crash.set(e);
			}
		});
		try {
			Module fresh = new Module();
			fresh.setMac("02AB0000EEEE");
			fresh.setLocalIp("127.0.0.1");
			// The module has a local IP but no factory id.
			HFIotSystem.getMessageSender().sendMessageAsync(fresh, HexBin.stringToBytes("FE0600028201"));
			// Gives the background send time to run and fail before checking for a crash.
			Thread.sleep(1000);
		} finally {
			// Restores the previous handler so other tests are unaffected.
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
		assertNull(crash.get());
	}

	@Test
	public void moduleNameAndFirmwareOverTheLan() throws Exception {
		T2MessageSender sender = (T2MessageSender) HFIotSystem.getMessageSender();
		Module lamp = waitForLan(Devices.MAC_RGB_CT);
		byte[] name = "Desk".getBytes();
		// Payload layout: byte 0 is left 0, byte 1 holds the name length, and the name bytes
		// follow. For "Desk" that gives a 4 in byte 1 and 6 bytes in all.
		byte[] t2 = new byte[2 + name.length];
		t2[1] = (byte) name.length;
		System.arraycopy(name, 0, t2, 2, name.length);
		sender.sendLocalMessage(lamp, (byte) 3, (byte) 0x41, (byte) 0x43, t2);
		// The read-back reply has the same layout as the written payload: 00, then the length 04,
		// then the name.
		assertEquals("0004" + HexBin.bytesToString(name),
				HexBin.bytesToString(sender.sendLocalMessage(lamp, (byte) 4, (byte) 0x41, (byte) 0x43, new byte[0])));
		byte[] firmware = sender.sendLocalMessage(lamp, (byte) 11, (byte) 0x41, (byte) 0x43, new byte[0]);
		// The reply holds two length-prefixed parts: byte 0 gives the first part's length n, and
		// byte n + 1 gives the second part's length m. The total must then be n + m + 2; for
		// example, n = 3 and m = 5 give 10 bytes.
		assertEquals(firmware[0] + 2 + firmware[firmware[0] + 1], firmware.length);
	}

	@Test
	public void alarmsOnAWifiLampAndOnAZigbeeLampThroughItsGateway() throws Exception {
		Module lamp = waitForLan(Devices.MAC_RGB);
		IAlarmManager wifi = HFIotSystem.getAlarmManager(lamp);
		// The lamp starts with no alarms.
		assertTrue(wifi.getAllAlarmClocks(lamp).isEmpty());
		assertTrue(wifi.setAlarmClock(lamp, alarm(0, 3, "FE0600028201", "FE0600028200")));
		AlarmClock weekly = alarm(1, 4, "FE0600028201", "FE0600028200");
		// A disabled weekly alarm on weekdays 1 and 5, used to check that weekdays, repeat and
		// enabled all round-trip.
		weekly.addWeekday(1);
		weekly.addWeekday(5);
		weekly.setRepeat(true);
		weekly.setEnabled(false);
		assertTrue(wifi.setAlarmClock(lamp, weekly));
		List<AlarmClock> clocks = wifi.getAllAlarmClocks(lamp);
		assertEquals(2, clocks.size());
		assertEquals("12-24", clocks.get(0).getBeginDate());
		assertEquals("FE0600028200", HexBin.bytesToString(clocks.get(0).getEndContents()));
		assertEquals(weekly.getWeekdays(), clocks.get(1).getWeekdays());
		assertTrue(clocks.get(1).isRepeat() && !clocks.get(1).isEnabled());
		// After deleting id 0, only alarm id 1 remains.
		assertTrue(wifi.deleteAlarmClock(lamp, 0));
		assertNull(wifi.getAlarmClock(lamp, 0));
		assertEquals(1, wifi.getAlarmClock(lamp, 1).getId());

		// A 90-second countdown.
		CountDownTimer timer = new CountDownTimer(90 * 1000L);
		timer.setEnabled(true);
		timer.setBeginContents(HexBin.stringToBytes("FE0600028200"));
		assertTrue(wifi.setCountDownTimer(lamp, timer));
		CountDownTimer read = wifi.getCountDownTimer(lamp);
		// Trigger times are compared in whole seconds after dividing by 1000.
		assertEquals(timer.getTriggerTime() / 1000, read.getTriggerTime() / 1000);
		assertEquals("FE0600028200", HexBin.bytesToString(read.getBeginContents()));

		Module gateway = waitForLan(Devices.MAC_GATEWAY);
		// A ZigBee child that exists only in memory, reached through the gateway's MAC and its
		// network address.
		Module child = new Module();
		child.setMac("00124B0000010001");
		child.setType(0x30008);
		child.setGateway(gateway.getMac());
		child.setNetworkAddress(Devices.NWK_FIRST_ZIGBEE);
		// The two-argument getAlarmManager sends the child's alarms through the gateway.
		IAlarmManager zigbee = HFIotSystem.getAlarmManager(child, gateway);
		assertTrue(zigbee.getAllAlarmClocks(child).isEmpty());
		AlarmClock once = alarm(2, 3, "0001000000", "0000000000");
		assertTrue(zigbee.setAlarmClock(child, once));
		AlarmClock stored = zigbee.getAllAlarmClocks(child).get(0);
		// 07:30 is the begin time set by alarm().
		assertEquals("07:30", stored.getBeginTime());
		assertEquals("0000000000", HexBin.bytesToString(stored.getEndContents()));
		assertTrue(zigbee.deleteAlarmClock(child, 2));
		assertTrue(zigbee.getAllAlarmClocks(child).isEmpty());
	}

	@Test
	public void smartLinkAddsTheNewModuleAfterAFailedStart() throws Exception {
		// smartLinkSendPort is 0 if HFIotSystem was first used before smartlinkPort was set.
		assertTrue("an earlier test class first used HFIotSystem with no smartlinkPort", smartLinkSendPort > 0);
		ISmartLinker linker = HFIotSystem.getSmartLinker();
		final List<String> events = new CopyOnWriteArrayList<String>();
		linker.setOnSmartLinkListener(new OnSmartLinkListener() {
			public void onNewDevice(String mac) {
				events.add(mac);
			}

			public void onCompleted() {
				events.add("completed");
			}
		});
		// Holding the bind port makes the first start fail with -20025; closing it in finally lets
		// the second start bind.
		DatagramSocket busy = new DatagramSocket(HFConfigration.smartlinkPort);
		try {
			linker.start("pass12");
			fail();
		} catch (HFIotsException e) {
			assertEquals(-20025, e.getErrorCode());
		} finally {
			busy.close();
		}
		linker.start("pass12");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !events.isEmpty();
			}
		});
		// Stopping the linker should lead to onCompleted, which is awaited next.
		linker.stop();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return events.contains("completed");
			}
		});
		// The first event is the new device's MAC, 12 characters long.
		String mac = events.get(0);
		assertEquals(12, mac.length());
		// After pairing, the heartbeat must also find the new module on the LAN.
		Module module = waitForLan(mac);
		assertEquals(513, module.getType().intValue());
	}

	@Test
	public void storesKeepOneModulePerMacAndTheActiveUser() {
		Context context = HFConfigration.appContex;
		Module local = new Module();
		local.setMac("02AB0000AAAA");
		local.setType(514);
		assertFalse(local.getOnline());
		moduleDao.saveModule(local);
		// A payload with the same MAC plus a module id, as it would come from the cloud.
		ModulePayload payload = local.toModulePayload();
		payload.setModuleId("m-1");
		moduleDao.saveModule(new Module(payload));
		// The two saves are merged into one row: the module id from the payload and the type from
		// the first save.
		Module stored = moduleDao.getModule("02AB0000AAAA");
		assertEquals("m-1", stored.getModuleId());
		assertEquals(514, stored.getType().intValue());
		int rows = 0;
		for (Module m : moduleDao.getAllModules()) {
			rows += m.getMac().equals("02AB0000AAAA") ? 1 : 0;
		}
		assertEquals(1, rows);
		assertTrue(moduleDao.deleteModule("02AB0000AAAA"));

		UserDao userDao = new UserDao(context);
		// Deactivates any user left active by earlier runs, repeating until none is active.
		for (User active; (active = userDao.getActiveUser()) != null;) {
			active.setActive(false);
			userDao.saveUser(active);
		}
		User user = new User();
		user.setUserId("u-1");
		user.setToken("token-1");
		user.setActive(true);
		userDao.saveUser(user);
		assertEquals("token-1", UserHelper.getCurrentUserToken(context));
		assertTrue(UserHelper.isUserLogined(context));
		// The new user has no expiry time set, so the token does not count as valid.
		assertFalse(UserHelper.isUserTokenValid(context));
		// An expiry one hour ahead makes the token valid.
		user.setTokenExpiredTime(System.currentTimeMillis() + 60 * 60 * 1000);
		userDao.saveUser(user);
		assertTrue(UserHelper.isUserTokenValid(context));
		assertEquals("u-1", userDao.getUserByToken("token-1").getUserId());
		user.setActive(false);
		userDao.saveUser(user);
		assertNull(userDao.getActiveUser());
		assertTrue(userDao.deleteUser("u-1"));
		assertNull(userDao.getUser("u-1"));
	}

	/**
	 * Every alarm gets the same dates and times; only id, type and the begin and end commands
	 * vary.
	 */
	private static AlarmClock alarm(int id, int type, String begin, String end) {
		AlarmClock clock = new AlarmClock();
		clock.setId(id);
		clock.setType(type);
		clock.setEnabled(true);
		clock.setBeginDate("12-24");
		clock.setBeginTime("07:30");
		clock.setEndDate("12-25");
		clock.setEndTime("08:00");
		clock.setBeginContents(HexBin.stringToBytes(begin));
		clock.setEndContents(HexBin.stringToBytes(end));
		return clock;
	}

	private static Module lan(String mac) {
		Module m = moduleDao.getModule(mac);
		// A module counts as on the LAN only when it is stored, has a local IP and is online.
		return m != null && m.getLocalIp() != null && m.getOnline() ? m : null;
	}

	private static Module waitForLan(final String mac) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return lan(mac) != null;
			}
		});
		// Reads the module again so the caller gets its current stored state.
		return lan(mac);
	}

	/** Runs the main looper (smart-link callbacks) while waiting, at most 20 s. */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// A 20 s deadline; the assertion fails the test once it passes.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			// Waits 20 ms between polls.
			Thread.sleep(20);
		}
	}

	private static int freePort() throws Exception {
		// Binds a UDP socket on loopback to an OS-chosen port and closes it, so the caller can
		// bind that port afterwards.
		DatagramSocket s = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		int port = s.getLocalPort();
		s.close();
		return port;
	}
}
