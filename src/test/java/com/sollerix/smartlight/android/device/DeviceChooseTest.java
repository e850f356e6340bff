package com.sollerix.smartlight.android.device;

import static com.sollerix.smartlight.android.device.Screens.app;
import static com.sollerix.smartlight.android.device.Screens.await;
import static com.sollerix.smartlight.android.device.Screens.awaitService;
import static com.sollerix.smartlight.android.device.Screens.children;
import static com.sollerix.smartlight.android.device.Screens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.Welrerio.smartlight.R;
import com.sollerix.iots.HFConfigration;
import com.sollerix.iots.info.MessageReceiver;
import com.sollerix.iots.info.Module;
import com.sollerix.iots.info.User;
import com.sollerix.smartlight.adapter.TreeNodeAdapter;
import com.sollerix.smartlight.android.SmartLightingApplication;
import com.sollerix.smartlight.android.service.DemonService;
import com.sollerix.smartlight.android.settings.SettingsActivity;
import com.sollerix.smartlight.async.RefreshModuleListRunnable;
import com.sollerix.smartlight.controler.ModuleGroup;
import com.sollerix.smartlight.dao.impl.ModuleSettingDao;
import com.sollerix.smartlight.utils.ModuleHelper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Devices;
import standin.StandIns;

/**
 * Manage devices (Settings → DeviceChooseActivity) against the stand-in devices and cloud: the
 * tree of gateways, lamps and groups, refresh, a tap to control a lamp, and the long-press menu
 * (rename, add a Zigbee lamp, delete, unbind).
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceChooseTest {

	private static final String GW = Devices.MAC_GATEWAY;
	/**
	 * A Zigbee lamp the tests expect under the gateway once modules are refreshed, so its row path
	 * is GW + "/" + ZIGBEE_1.
	 */
	private static final String ZIGBEE_1 = "00124B0000010001";

	@BeforeClass
	public static void startStandIns() throws Exception {
		StandIns.main(new String[0]);
	}

	@Before
	public void heard() {
		// The gateway may not be stored yet, hence the null check; a test that starts earlier
		// would find an empty tree.
		await("gateway heard", () -> {
			Module g = SmartLightingApplication.mModuleDao.getModule(GW);
			return g != null && g.getOnline();
		});
	}

	@Test
	public void refreshBuildsTheTreeAndATapOpensTheLamp() {
		DeviceChooseActivity choose = open();
		ListView list = (ListView) choose.findViewById(R.id.listView_device);
		// Joined before the refresh, so the new lamp can only appear once the refresh service has
		// run.
		String joined = Screens.join(); // a lamp joins the stand-in gateway
		// Expands the gateway; the new lamp is not yet a row, because the list was built before
		// the join was refreshed.
		tap(list, GW);
		assertEquals(-1, index(list, GW + "/" + joined));
		// The refresh button starts DemonService; Robolectric only records that start, so
		// refreshService runs it.
		choose.findViewById(R.id.button_right).performClick();
		refreshService();
		await("refreshed", () -> index(list, GW + "/" + joined) >= 0);
		// The CT lamp's path is its bare MAC, so it is listed at the top level rather than under
		// the gateway.
		assertTrue(index(list, Devices.MAC_CT) >= 0);

		tap(list, GW + "/" + ZIGBEE_1);
		// A tap on a lamp row starts the control screen with the lamp and its gateway as
		// serializable extras and closes this screen.
		Intent control = shadowOf(choose).getNextStartedActivity();
		assertEquals(DeviceControlActivity.class.getName(), control.getComponent().getClassName());
		assertEquals(ZIGBEE_1, ((Module) control.getSerializableExtra("EXTRA_MODULE_INFO")).getMac());
		assertEquals(GW, ((Module) control.getSerializableExtra("EXTRA_GATEWAY_INFO")).getMac());
		assertTrue(choose.isFinishing());
	}

	@Test
	public void longPressRenamesAddsAndDeletesZigbeeLamps() {
		// Runs the refresh on the test thread, so the DAO holds the gateway's lamps before the
		// screen is built.
		new RefreshModuleListRunnable(app()).run();
		DeviceChooseActivity choose = open();
		ListView list = (ListView) choose.findViewById(R.id.listView_device);
		tap(list, GW);

		menu(list, GW + "/" + ZIGBEE_1, R.string.edit_module_name);
		// The rename dialog's own view is the EditText the new name is typed into.
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(rename).getView()).setText("Porch");
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await("renamed", () -> "Porch".equals(name(list, GW + "/" + ZIGBEE_1)));
		assertEquals("Porch", SmartLightingApplication.mModuleDao.getModule(ZIGBEE_1).getName());
		// The new name is stored in two places: on the module in the DAO and as the "name" setting
		// of that MAC.
		assertEquals("Porch", new ModuleSettingDao(app()).getModuleSetting(ZIGBEE_1, "name").getValue());

		// The children list grows by one on an add, and the new MAC is expected at its old size,
		// so "before" is both the old count and the new index.
		int before = children().size();
		menu(list, GW, R.string.add_device);
		await("lamp added", () -> ShadowToast.showedToast(app().getString(R.string.tips_add_finished)));
		assertEquals(before + 1, children().size());
		String added = children().get(before);
		// The added lamp only shows after the refresh service has run.
		refreshService();
		await("new lamp listed", () -> index(list, GW + "/" + added) >= 0);

		menu(list, GW + "/" + added, R.string.delete_device);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await("deleted", () -> ShadowToast.showedToast(app().getString(R.string.tips_delete_success)));
		// A delete is checked three ways: gone from the gateway's children, from the list and from
		// the DAO.
		assertFalse(children().contains(added));
		assertEquals(-1, index(list, GW + "/" + added));
		assertNull(SmartLightingApplication.mModuleDao.getModule(added));
	}

	@Test
	public void unbindDropsTheLampFromTheAccount() throws Exception {
		String token = signIn();
		new RefreshModuleListRunnable(app()).run();
		// Binds the CT lamp to the signed-in account, so the unbind below has something to drop.
		SmartLightingApplication.mRemoteManager.setModule(token, SmartLightingApplication.mModuleDao.getModule(Devices.MAC_CT));
		assertTrue(bound(token, Devices.MAC_CT));
		DeviceChooseActivity choose = open();
		ListView list = (ListView) choose.findViewById(R.id.listView_device);

		menu(list, Devices.MAC_CT, R.string.unbind_device);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await("unbound", () -> ShadowToast.showedToast(app().getString(R.string.unbind_device_success)));
		assertFalse(bound(token, Devices.MAC_CT));
		Module lamp = SmartLightingApplication.mModuleDao.getModule(Devices.MAC_CT);
		// The row stays in the list after an unbind; only the module id is cleared.
		assertTrue(android.text.TextUtils.isEmpty(lamp.getModuleId())); // still on the LAN, no longer in the cloud
		assertTrue(index(list, Devices.MAC_CT) >= 0);

		// bound again, then dropped from the account elsewhere: the cloud refuses, the service stopped for it runs again
		Module bound = SmartLightingApplication.mRemoteManager.setModule(token, lamp);
		SmartLightingApplication.mRemoteManager.deleteModule(token, bound.getModuleId());
		SmartLightingApplication.mModuleDao.saveModule(bound);
		ListView again = (ListView) open().findViewById(R.id.listView_device);
		// Cleared so the next started service can only come from the refused unbind.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		menu(again, Devices.MAC_CT, R.string.unbind_device);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await("refused", () -> ShadowToast.showedToast(app().getString(R.string.unbind_device_failed)));
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// The ternary turns "no service started" into a failed equality rather than a
		// NullPointerException.
		assertEquals(DemonService.class.getName(), started == null ? null : started.getComponent().getClassName());
	}

	@Test
	public void groupRowsShowOnlyUnderExpandedParentsAndOnce() {
		new RefreshModuleListRunnable(app()).run();
		ModuleGroup hall = new ModuleGroup();
		hall.setId("0001");
		hall.setName("Hall");
		hall.addModule(SmartLightingApplication.mModuleDao.getModule(ZIGBEE_1));
		// Stores group "0001" with one lamp under the gateway; its row path is the gateway MAC,
		// then "group_" and the id.
		ModuleHelper.saveModuleGroupInDB(GW, hall);
		String group = GW + "/group_0001";
		DeviceChooseActivity choose = open();
		ListView list = (ListView) choose.findViewById(R.id.listView_device);
		assertEquals(-1, index(list, group)); // its gateway is collapsed
		tap(list, GW);
		// Expanding the group lists its lamp under the group's path as well as directly under the
		// gateway.
		tap(list, group);
		assertTrue(index(list, group + "/" + ZIGBEE_1) >= 0);

		// a rename rebuilds the list with the same rows open; the gateway then closes and opens again
		menu(list, GW + "/" + ZIGBEE_1, R.string.edit_module_name);
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(rename).getView()).setText("Desk");
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await("renamed", () -> "Desk".equals(name(list, GW + "/" + ZIGBEE_1)));
		// Row count with the gateway and group open after the rebuild; equal counts after closing
		// and reopening the gateway mean the group's rows were not added twice.
		int rows = list.getAdapter().getCount();
		tap(list, GW);
		assertEquals(-1, index(list, group));
		tap(list, GW);
		assertEquals(rows, list.getAdapter().getCount());
	}

	// ---- helpers

	/** Settings, then "manage devices". */
	private static DeviceChooseActivity open() {
		// The choose screen is built from the intent the settings screen started, so it gets the
		// same extras a user's tap would give it.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.button_manage_devices).performClick();
		DeviceChooseActivity choose = Robolectric.buildActivity(DeviceChooseActivity.class,
				shadowOf(settings).getNextStartedActivity()).setup().get();
		// Runs queued main-thread work so the tree is filled before the caller looks for rows.
		idle();
		return choose;
	}

	/** Runs the DemonService the screen started for its refresh (the refresh action). */
	private static void refreshService() {
		Intent service = awaitService();
		// Fails if the screen started the service for anything other than the Zigbee refresh
		// action.
		assertEquals("com.sollerix.smartlight.action.REFRESH_ZIGBEE_MODULES", service.getStringExtra("EXTRA_ACTION_TYPE"));
		// Robolectric only records a started service, so it is created and given the intent here
		// (flags 0, start id 1).
		Robolectric.buildService(DemonService.class, service).create().startCommand(0, 1);
	}

	/**
	 * Linear scan of the visible rows; paths match case-insensitively and an absent path gives -1.
	 */
	private static int index(ListView list, String path) {
		TreeNodeAdapter adapter = (TreeNodeAdapter) list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i).path.equalsIgnoreCase(path)) {
				return i;
			}
		}
		return -1;
	}

	private static String name(ListView list, String path) {
		int i = index(list, path);
		// Null when the row is not shown, so an await on the name keeps waiting instead of
		// throwing.
		return i < 0 ? null : ((TreeNodeAdapter) list.getAdapter()).getItem(i).name;
	}

	private static void tap(ListView list, String path) {
		int i = index(list, path);
		// Builds a fresh row view for that position and clicks it, which runs the row's own click
		// handling; idle then runs the list rebuild it queues.
		list.getAdapter().getView(i, null, list).performClick();
		idle();
	}

	/** Long-presses the row and picks the menu entry with this text. */
	private static void menu(ListView list, String path, int text) {
		int i = index(list, path);
		// The path is the failure message, so a missing row names itself.
		assertTrue(path, i >= 0);
		list.getAdapter().getView(i, null, list).performLongClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = dialog.getListView();
		for (int j = 0; j < items.getAdapter().getCount(); j++) {
			// Menu entries are matched by their displayed text against the string resource, not by
			// position.
			if (app().getString(text).equals(items.getAdapter().getItem(j).toString())) {
				shadowOf(dialog).clickOnItem(j);
				idle();
				return;
			}
		}
		// Reached when the long-press menu has no entry with that text, e.g. an action not offered
		// for this kind of row.
		throw new AssertionError("no entry " + app().getString(text));
	}

	/** Registers an account on the stand-in cloud and logs it in; returns the session. */
	private static String signIn() throws Exception {
		User user = new User();
		user.setUserName("chooser");
		user.setPassword("secret");
		user.setEmail("chooser@example.com");
		user.setAccessKey(HFConfigration.accessKey);
		// Registration needs a captcha token, which is requested first for the same email.
		SmartLightingApplication.mRemoteManager.registerUser(user, SmartLightingApplication.mRemoteManager
				.captchaText(new MessageReceiver(2, "chooser@example.com")).getCaptchaToken());
		// The login result is the session token passed to the cloud calls in the tests.
		return SmartLightingApplication.mRemoteManager.login("chooser", "secret");
	}

	private static boolean bound(String token, String mac) throws Exception {
		// Case-insensitive MAC match over every module bound to the account.
		for (Module m : SmartLightingApplication.mRemoteManager.getAllModule(token)) {
			if (m.getMac().equalsIgnoreCase(mac)) {
				return true;
			}
		}
		return false;
	}
}
