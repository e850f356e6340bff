/*
 * Exercises the module list refresh, the adding of Zigbee devices, a lamp's status timer, the
 * login renewal of a web task, and the local stores, all through Robolectric. StandInSetup gives
 * the tests LAN devices and a signed-in cloud account, and is started before every test and
 * stopped once after the class. The node paths are cleared before each test, so paths() reflects
 * only what that test caused. Background work runs on real threads and is polled with short
 * sleeps, with the main looper idled where posted results or broadcasts must arrive. The last
 * tests call the DAOs and ModuleHelper directly and check what is read back.
 */
package com.sollerix.smartlight.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.sollerix.iots.dao.IModuleDao;
import com.sollerix.iots.info.Module;
import com.sollerix.iots.info.User;
import com.hf.lib.util.HexBin;
import com.sollerix.smartlight.StandInSetup;
import com.sollerix.smartlight.android.SmartLightingApplication;
import com.sollerix.smartlight.controler.ModuleGroup;
import com.sollerix.smartlight.controler.SmartControllerFactory;
import com.sollerix.smartlight.controler.impl.ZigbeeGatewayController;
import com.sollerix.smartlight.dao.impl.ModuleSettingDao;
import com.sollerix.smartlight.dao.impl.NodePathDao;
import com.sollerix.smartlight.dao.impl.UserReportDao;
import com.sollerix.smartlight.dto.ModuleSetting;
import com.sollerix.smartlight.dto.ModuleStatePlus;
import com.sollerix.smartlight.dto.NodePath;
import com.sollerix.smartlight.dto.UserReport;
import com.sollerix.smartlight.utils.ModuleHelper;
import com.sollerix.smartlight.utils.UserHelper;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import standin.Devices;

/**
 * The refresh, the adding of Zigbee devices, the status timer and the stores under them, against
 * the stand-in devices and cloud.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppLogicTest {

	private Application app;
	private IModuleDao moduleDao;
	private NodePathDao nodePathDao;

	@Before
	public void setUp() throws Exception {
		// The class runs under a plain Application, so nothing from the app's own onCreate runs;
		// each test starts StandInSetup itself.
		StandInSetup.start();
		app = RuntimeEnvironment.getApplication();
		moduleDao = SmartLightingApplication.mModuleDao;
		nodePathDao = new NodePathDao(app);
		nodePathDao.removeAllNodePaths();
	}

	@AfterClass
	public static void tearDown() {
		StandInSetup.stop();
	}

	@Test
	public void refreshStoresLanLampsGatewaysAndCloudModulesOnce() throws Exception {
		// Two LAN devices, a lamp and a gateway, each given a type number and a local IP.
		StandInSetup.lan(Devices.MAC_CT, 513, "127.0.0.2");
		Module gw = StandInSetup.lan(Devices.MAC_GATEWAY, 769, "127.0.0.6");
		ModuleGroup group = new ModuleGroup();
		group.setName("Hall");
		// The group is created on the gateway before any refresh, so the refresh must find it and
		// store it.
		new ZigbeeGatewayController(gw).setModuleGroup(group);
		// a lamp bound on the cloud only
		User user = StandInSetup.signIn();
		Module cloudLamp = new Module();
		cloudLamp.setMac(Devices.MAC_RGB);
		cloudLamp.setType(514);
		cloudLamp.setFactoryId(Devices.FACTORY_ID);
		// Bound on the cloud account only, this lamp reaches the store only through the cloud part
		// of the refresh.
		SmartLightingApplication.mRemoteManager.setModule(user.getToken(), cloudLamp);

		RefreshModuleListRunnable refresh = new RefreshModuleListRunnable(app);
		refresh.run();
		List<String> first = paths();
		// Running the refresh three times and comparing with the first result checks that repeats
		// add no path and drop none.
		refresh.run();
		refresh.run();
		List<String> paths = paths();
		assertEquals(first, paths);
		assertEquals(paths.size(), new HashSet<String>(paths).size());

		List<Module> children = moduleDao.getModulesByGateway(Devices.MAC_GATEWAY);
		assertEquals(3, children.size());
		assertTrue(paths.contains(Devices.MAC_CT));
		assertTrue(paths.contains(Devices.MAC_RGB));
		assertTrue(paths.contains(Devices.MAC_GATEWAY));
		for (Module child : children) {
			assertTrue(paths.contains(Devices.MAC_GATEWAY + "/" + child.getMac()));
			assertTrue(ModuleHelper.getLatestModuleStatePlus(child).isOnline());
		}
		// A group path is the gateway MAC, then '/group_', then the group id.
		String groupPath = Devices.MAC_GATEWAY + "/group_" + group.getId();
		assertTrue(paths.contains(groupPath));
		// Seven paths: the CT lamp, the RGB lamp and the gateway, three gateway children, and one
		// group path.
		assertEquals(7, paths.size());
		assertEquals("Hall", ModuleHelper.readModuleGroupInDB(Devices.MAC_GATEWAY, group.getId()).getName());
		// states of the LAN lamp and of the cloud one, and the names the devices gave
		assertTrue(ModuleHelper.getLatestModuleStatePlus(moduleDao.getModule(Devices.MAC_CT)).isOnline());
		assertTrue(ModuleHelper.getLatestModuleStatePlus(moduleDao.getModule(Devices.MAC_RGB)).isOnline());
		assertEquals("CT lamp", moduleDao.getModule(Devices.MAC_CT).getName());
		assertNotNull(moduleDao.getModule(Devices.MAC_RGB).getModuleId());

		// a group gone from the gateway loses its path; a lamp unbound elsewhere and not on the LAN
		// goes
		new ZigbeeGatewayController(gw).deleteModuleGroup(group.getId());
		Module bound = moduleDao.getModule(Devices.MAC_RGB);
		SmartLightingApplication.mRemoteManager.deleteModule(user.getToken(), bound.getModuleId());
		// The cloud binding is removed but the local record is saved again, so the next refresh
		// itself must notice the unbinding and drop the lamp and its path.
		moduleDao.saveModule(bound);
		refresh.run();
		assertFalse(paths().contains(groupPath));
		assertNull(nodePathDao.getNodePath(Devices.MAC_RGB));
		assertNull(moduleDao.getModule(Devices.MAC_RGB));
	}

	@Test
	public void addingZigbeeDevicesFindsTheJoinedLamp() throws Exception {
		final Module gw = StandInSetup.lan(Devices.MAC_GATEWAY, 769, "127.0.0.6");
		// A first gateway refresh stores the existing children, so the joined lamp comes after
		// them as the fourth entry.
		new RefreshModuleListRunnable(app).refreshZigbeeGateway(gw);
		assertTrue(new ZigbeeGatewayController(gw).permitJoin());
		final List<Intent> broadcasts = new ArrayList<Intent>();
		IntentFilter filter = new IntentFilter("com.sollerix.smartlight.action.NEW_ZIGBEE_DEVICES_ADDED");
		filter.addAction("com.sollerix.smartlight.action.ADD_ZIGBEE_DEVICES_FINISHED");
		// Collects both actions in the order they arrive; the assertions below rely on that order.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);

		AddZigbeeDeviceTask task = new AddZigbeeDeviceTask(app, gw);
		final Thread[] worker = new Thread[1];
		// The task runs on a thread the test holds, so its stack can be inspected and interrupted.
		task.executeOnExecutor(new Executor() {
			public void execute(Runnable r) {
				worker[0] = new Thread(r);
				worker[0].start();
			}
		});
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification keyed by the gateway MAC and 10001 first shows the wait-for-join text.
		assertEquals(app.getString(com.Welrerio.smartlight.R.string.wait_device_join),
				text(shadowOf(nm).getNotification(Devices.MAC_GATEWAY, 10001)));
		// the lamp joins a few seconds after the gateway opens; from then on the scans, 6 s apart, are woken at once
		boolean lampIn = false;
		// Up to 1000 rounds of 10 ms, about 10 s, ending early once the task has FINISHED.
		for (int i = 0; i < 1000 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
			// the stand-in gateway's list of children (10 00): their count at byte 7
			lampIn = lampIn || StandInSetup.devices.relay(Devices.MAC_GATEWAY, HexBin.stringToBytes("FD09000400021000"))[7] == 4;
			// Only after lampIn has latched true does finding the worker in wait or wait0
			// interrupt it, and the break stops at the first such frame.
			for (StackTraceElement e : worker[0].getStackTrace()) {
				if (lampIn && ("wait".equals(e.getMethodName()) || "wait0".equals(e.getMethodName()))) {
					worker[0].interrupt();
					break;
				}
			}
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(AsyncTask.Status.FINISHED, task.getStatus());

		List<Module> children = moduleDao.getModulesByGateway(Devices.MAC_GATEWAY);
		assertEquals(4, children.size());
		String joined = children.get(3).getMac();
		assertNotNull(nodePathDao.getNodePath(Devices.MAC_GATEWAY + "/" + joined));
		// Exactly two broadcasts: one with the single joined MAC, then
		// ADD_ZIGBEE_DEVICES_FINISHED.
		assertEquals(2, broadcasts.size());
		assertEquals(joined, broadcasts.get(0).getStringArrayExtra("EXTRA_DEVICE_MAC_ARRAY")[0]);
		assertEquals(1, broadcasts.get(0).getStringArrayExtra("EXTRA_DEVICE_MAC_ARRAY").length);
		assertEquals("com.sollerix.smartlight.action.ADD_ZIGBEE_DEVICES_FINISHED", broadcasts.get(1).getAction());
		Notification last = shadowOf(nm).getNotification(Devices.MAC_GATEWAY, 10001);
		// The closing notification is auto-cancel, and its text ends with the new-device string
		// formatted for a count of 1.
		assertEquals(Notification.FLAG_AUTO_CANCEL, last.flags);
		assertTrue(text(last).endsWith(app.getString(com.Welrerio.smartlight.R.string.totally_new_device_added, 1)));
	}

	@Test
	public void statusTimerMirrorsALampsOnlineFlag() throws Exception {
		Module gw = StandInSetup.lan(Devices.MAC_GATEWAY, 769, "127.0.0.6");
		new RefreshModuleListRunnable(app).refreshZigbeeGateway(gw);
		// The gateway's first stored child is the lamp under test, and the refresh stored it
		// online.
		final String mac = moduleDao.getModulesByGateway(Devices.MAC_GATEWAY).get(0).getMac();
		Module lamp = moduleDao.getModule(mac);
		assertTrue(lamp.getOnline());
		ZigbeeStatusRefreshTimer timer = new ZigbeeStatusRefreshTimer(app, lamp,
				SmartControllerFactory.getLedController(lamp, gw));

		// The lamp is taken offline before the timer starts, so its first poll already misses.
		StandInSetup.devices.setOnline(mac, false);
		final long t0 = System.currentTimeMillis();
		timer.start();
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ModuleStatePlus s = SmartLightingApplication.mModuleStatePlusDao.getModuleStatePlus(mac, 60000);
				// Requiring a timestamp of at least t0 skips any state stored before the timer
				// started.
				return s != null && s.getTimestamp() >= t0 && !s.isOnline();
			}
		});
		// one miss changes nothing, the second marks it offline
		assertTrue(moduleDao.getModule(mac).getOnline());
		// Advancing the main looper by 10 s lets the timer poll again; this second miss is what
		// clears the online flag.
		shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !moduleDao.getModule(mac).getOnline();
			}
		});
		// Back online, one more 10 s step must set the flag again.
		StandInSetup.devices.setOnline(mac, true);
		shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return moduleDao.getModule(mac).getOnline();
			}
		});
		timer.cancel();
	}

	@Test
	public void aWebTaskLogsInAgainWhenTheTokenHasExpired() throws Exception {
		User user = StandInSetup.signIn();
		// A token expiry time of 0 is saved, so the stored token no longer counts as valid.
		user.setTokenExpiredTime(0);
		SmartLightingApplication.mUserDao.saveUser(user);
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		WebAsyncTask task = new WebAsyncTask(activity) {
			@Override
			protected Boolean onDoInBackground() {
				// Must return true once the task has logged in again with the stored user.
				return UserHelper.isUserTokenValid(activity);
			}
		};
		task.execute();
		// The loading dialog shows as soon as execute is called and must be dismissed once the
		// task ends.
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		// Up to 300 rounds of 10 ms, idling the main looper so the task's completion can run
		// there.
		for (int i = 0; i < 300 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(task.get());
		assertFalse(loading.isShowing());
		assertEquals(user.getUserName(), UserHelper.getCurrentUser(activity).getUserName());
	}

	@Test
	public void groupsNamesAndStatesInTheStores() throws Exception {
		Module a = zigbee("00124B0000000A01", "G1"), b = zigbee("00124B0000000A02", "G1"), c = zigbee("00124B0000000A03", "G2");
		// Both groups use id 0001, so only the gateway MAC keeps them apart.
		ModuleGroup one = group("0001", "Hall", a, b), other = group("0001", "Porch", c);
		ModuleHelper.saveModuleGroupInDB("G1", one);
		ModuleHelper.saveModuleGroupInDB("G2", other);
		ModuleGroup read = ModuleHelper.readModuleGroupInDB("G1", "0001");
		assertEquals("Hall", read.getName());
		assertEquals(2, read.getModules().size());
		assertTrue(read.constainsModule(a.getMac()) && read.constainsModule(b.getMac()));

		// Saving a group again replaces its member list rather than adding to it: after saving
		// with a alone, b is gone.
		ModuleHelper.saveModuleGroupInDB("G1", group("0001", "Hall", a));
		assertFalse(ModuleHelper.readModuleGroupInDB("G1", "0001").constainsModule(b.getMac()));
		one.setName("Stairs");
		ModuleHelper.saveModuleGroupNameInDB("G1", one);
		assertEquals("Stairs", ModuleHelper.readModuleGroupInDB("G1", "0001").getName());
		ModuleHelper.removeModuleGroupInDB("G1", one);
		read = ModuleHelper.readModuleGroupInDB("G1", "0001");
		// After removal the read still returns a group, with a null name and no modules, while
		// G2's group of the same id and its path under G2/group_0001/ stay.
		assertNull(read.getName());
		assertTrue(read.getModules().isEmpty());
		assertEquals("Porch", ModuleHelper.readModuleGroupInDB("G2", "0001").getName());
		assertEquals(1, nodePathDao.getNodePaths("G2/group_0001/").size());

		// display name: own name, else the stored setting, else a default from type and MAC
		ModuleSettingDao settings = new ModuleSettingDao(app);
		// With no own name and no setting, the default is the new_ct_lamp string for this type
		// plus '-' and the last six MAC characters, so 00124B0000000A01 gives -000A01.
		assertEquals(app.getString(com.Welrerio.smartlight.R.string.new_ct_lamp) + "-000A01", ModuleHelper.getModuleDisplayName(app, a));
		settings.saveModuleSetting(new ModuleSetting(a.getMac(), "name", "Desk"));
		settings.saveModuleSetting(new ModuleSetting(a.getMac(), "name", "Bed"));
		// A second setting for the same MAC and property replaces the first, so Bed is shown, not
		// Desk.
		assertEquals("Bed", ModuleHelper.getModuleDisplayName(app, a));
		a.setName("Own");
		moduleDao.saveModule(a);
		assertEquals("Own", ModuleHelper.getModuleDisplayName(app, a));

		// states: none recent is offline; the newest one inside the window wins
		assertEquals(0, ModuleHelper.getModuleState(b));
		ModuleStatePlus s = new ModuleStatePlus();
		s.setMac(b.getMac());
		s.setOnline(true);
		s.setOpen(true);
		s.setTimestamp(System.currentTimeMillis() - 1000);
		ModuleHelper.saveModuleStatePlus(s);
		// A state one second old, online and open, gives 3; the same state 200 s old gives 0
		// again.
		assertEquals(3, ModuleHelper.getModuleState(b));
		s.setTimestamp(System.currentTimeMillis() - 200000);
		ModuleHelper.saveModuleStatePlus(s);
		assertEquals(0, ModuleHelper.getModuleState(b));

		// a path is stored once
		assertTrue(nodePathDao.saveNodePath(new NodePath("ZZ/once")));
		// saveNodePath returns false for a path already stored and adds no second row.
		assertFalse(nodePathDao.saveNodePath(new NodePath("ZZ/once")));
		assertEquals(1, nodePathDao.getNodePaths("ZZ/once").size());

		// a report stays pending until it is saved as sent
		UserReportDao reports = new UserReportDao(app);
		UserReport report = new UserReport();
		// The nanoTime suffix keeps the content unique, so the lookups below find only this
		// report.
		report.setContent("boom " + System.nanoTime());
		reports.saveUserReport(report);
		assertTrue(contains(reports.getAllUnsucceedUserReports(), report.getContent()));
		report.setSuccess(true);
		// Saving the same object again updates its row: once marked sent it leaves the pending
		// list, and a lookup by content still finds one row.
		reports.saveUserReport(report);
		assertFalse(contains(reports.getAllUnsucceedUserReports(), report.getContent()));
		assertEquals(1, reports.getUserReports(report.getContent()).size());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void upgradeFromVersion3KeepsTheNames() throws Exception {
		final File dir = new File(app.getCacheDir(), "v3");
		dir.mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(new File(dir, "smartlight.db"), null);
		// A version 3 database is built by hand, with ModuleSetting holding a mac and a name
		// column and one row.
		old.execSQL("CREATE TABLE `ModuleSetting` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `mac` VARCHAR NOT NULL, `name` VARCHAR)");
		old.execSQL("INSERT INTO ModuleSetting(mac, name) VALUES ('02AB00000201', 'Desk')");
		old.setVersion(3);
		old.close();
		// getDatabasePath points at the private directory, so the helper opens the old file
		// instead of the app's own.
		Context context = new ContextWrapper(app) {
			@Override
			public File getDatabasePath(String name) {
				return new File(dir, name);
			}
		};
		// DBHelper is reached by reflection with its constructor made accessible; the first getDao
		// opens the file and upgrades it.
		Constructor<?> constructor = Class.forName("com.sollerix.smartlight.dao.impl.DBHelper")
				.getDeclaredConstructor(Context.class);
		constructor.setAccessible(true);
		OrmLiteSqliteOpenHelper helper = (OrmLiteSqliteOpenHelper) constructor.newInstance(context);
		Dao<ModuleSetting, Integer> settings = helper.getDao(ModuleSetting.class);
		List<ModuleSetting> rows = settings.queryForAll();
		assertEquals(1, rows.size());
		assertEquals("02AB00000201", rows.get(0).getMac());
		// The upgrade turns the name column into a row with property 'name' and value 'Desk', and
		// leaves the database at version 5.
		assertEquals("name", rows.get(0).getProperty());
		assertEquals("Desk", rows.get(0).getValue());
		assertEquals(5, helper.getReadableDatabase().getVersion());
		Dao<ModuleStatePlus, Integer> states = helper.getDao(ModuleStatePlus.class);
		ModuleStatePlus s = new ModuleStatePlus();
		s.setMac("02AB00000201");
		// Creating a row checks that the ModuleStatePlus table exists after the upgrade.
		states.create(s);
		assertEquals(1, states.queryForAll().size());
		helper.close();
	}

	private static boolean contains(List<UserReport> reports, String content) {
		for (UserReport r : reports) {
			if (content.equals(r.getContent())) {
				return true;
			}
		}
		return false;
	}

	private Module zigbee(String mac, String gateway) {
		// Saves a module of the given type under a gateway MAC; the type is what gives the default
		// display name checked above.
		Module m = new Module();
		m.setMac(mac);
		m.setType(196610);
		m.setGateway(gateway);
		moduleDao.saveModule(m);
		return m;
	}

	private static ModuleGroup group(String id, String name, Module... modules) {
		ModuleGroup g = new ModuleGroup();
		g.setId(id);
		g.setName(name);
		for (Module m : modules) {
			g.addModule(m);
		}
		return g;
	}

	/**
	 * All stored paths, sorted so that two reads of the same store compare equal.
	 */
	private List<String> paths() {
		List<String> paths = new ArrayList<String>();
		for (NodePath p : nodePathDao.getNodePaths(null)) {
			paths.add(p.getPath());
		}
		java.util.Collections.sort(paths);
		return paths;
	}

	private static String text(Notification n) {
		// String.valueOf turns a missing text into "null" instead of throwing.
		return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 300 polls 20 ms apart, about 6 s, without idling the main looper; the closing
		// assertTrue fails the test if the condition never holds.
		for (int i = 0; i < 300 && !condition.call(); i++) {
			Thread.sleep(20);
		}
		assertTrue(condition.call());
	}
}
