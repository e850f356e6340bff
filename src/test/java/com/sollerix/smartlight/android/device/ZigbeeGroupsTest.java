/*
 * Drives the device center, group and gateway-menu screens under Robolectric and checks each
 * result against the gateway itself, read back through Screens.gateway frames in groupId, members
 * and lamps. Before each test, discover waits until the gateway is stored as online and runs one
 * module-list refresh, so the page and the DAO know its lamps. The screen helpers find views
 * through their adapters and tap them, idling the main looper so posted work runs. Tests run in
 * name order, so newLampJoinsFromGatewayMenu comes after the three group tests.
 */
package com.sollerix.smartlight.android.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.Welrerio.smartlight.R;
import com.hf.lib.util.HexBin;
import com.sollerix.iots.info.Module;
import com.sollerix.smartlight.adapter.DeviceCenterFragmentAdapter;
import com.sollerix.smartlight.adapter.TreeNodeAdapter;
import com.sollerix.smartlight.android.SmartLightingApplication;
import com.sollerix.smartlight.android.service.DemonService;
import com.sollerix.smartlight.async.RefreshModuleListRunnable;
import com.sollerix.smartlight.dao.impl.ModuleSettingDao;
import com.sollerix.smartlight.dto.MenuItem;
import com.sollerix.smartlight.widget.DeviceGroupControllerPanel;

import static com.sollerix.smartlight.android.device.Screens.app;
import static com.sollerix.smartlight.android.device.Screens.await;
import static com.sollerix.smartlight.android.device.Screens.awaitService;
import static com.sollerix.smartlight.android.device.Screens.children;
import static com.sollerix.smartlight.android.device.Screens.gateway;
import static com.sollerix.smartlight.android.device.Screens.idle;
import static com.sollerix.smartlight.android.device.Screens.lamps;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Devices;
import standin.StandIns;

/**
 * Zigbee jobs from the gateway page of the device center, against the stand-in gateway: groups
 * (create with 1 to 8 lamps, view with group on/off and brightness, rename, edit, delete) and
 * adding lamps (permit join, the new lamp on the page, the notification). The add test runs last:
 * its scan goes on for a minute.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ZigbeeGroupsTest {

	private static final String GW = Devices.MAC_GATEWAY;

	/**
	 * Runs once for the class, so every test talks to the same gateway and the same set of joined
	 * lamps.
	 */
	@BeforeClass
	public static void startStandIns() throws Exception {
		StandIns.main(new String[0]);
	}

	/** The heart beat hears the gateway; then one refresh of the module lists, as DemonService runs it. */
	@Before
	public void discover() throws Exception {
		// Polls the module DAO rather than the gateway, because the pages read lamps and groups
		// from the DAO.
		await("gateway heard", () -> {
			Module g = SmartLightingApplication.mModuleDao.getModule(GW);
			return g != null && g.getOnline();
		});
		// The refresh runs on its own thread and is joined with a 30 s limit; if the limit passes,
		// join returns quietly and the test goes on without failing here.
		Thread refresh = new Thread(new RefreshModuleListRunnable(app()));
		refresh.start();
		refresh.join(30000);
	}

	@Test
	public void groupCreatedFromGatewayMenuIsSwitchedAndDimmed() throws Exception {
		// setup() takes the activity through create, start and resume, so its fragments and menus
		// exist.
		ActivityController<DeviceCenterActivity> homeScreen = Robolectric.buildActivity(DeviceCenterActivity.class).setup();
		DeviceCenterActivity home = homeScreen.get();
		gatewayMenu(home, R.string.add_group);
		// The device center is paused and stopped before the group screen is built, as when the
		// user leaves it; the restart further down brings it back.
		homeScreen.pause().stop();
		SetModuleGroupActivity set = Robolectric.buildActivity(SetModuleGroupActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		((EditText) set.findViewById(R.id.editText_1)).setText("Hall");
		View submit = set.findViewById(R.id.button_submit);
		// With a name but no lamps checked, submit stays disabled.
		assertFalse(submit.isEnabled());
		check(set, "00124B0000010001", "00124B0000010002");
		assertTrue(submit.isEnabled());
		submit.performClick();
		// Submitting finishes the screen only after the gateway answers, so the test polls instead
		// of asserting at once.
		await("group added", () -> set.isFinishing());
		assertTrue(ShadowToast.showedToast(app().getString(R.string.tips_add_success)));
		// The id comes from the gateway's own group list, so the members check below proves the
		// gateway stored the group, not just the app.
		int id = groupId("Hall");
		assertEquals(Arrays.asList("00124B0000010001", "00124B0000010002"), members(id));

		// back on the page the group shows, and a tap opens it
		homeScreen.restart().resume();
		GridView grid = (GridView) page(home).getView().findViewById(R.id.gridView_device);
		// Group nodes carry the key "group_" plus the id as four upper-case hex digits; for id 10
		// that is "group_000A".
		int at = indexOf(grid, String.format("group_%04X", id));
		grid.performItemClick(null, at, at);
		ViewDeviceGroupActivity view = Robolectric.buildActivity(ViewDeviceGroupActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		assertEquals("Hall", view.getTitleTextView().getText().toString());
		assertEquals(R.drawable.bgd_device_center,
				shadowOf(view.findViewById(R.id.frameLayout_content).getBackground()).getCreatedFromResId());
		GridView lamps = (GridView) view.findViewById(R.id.gridView_device);
		// The group screen loads its lamps asynchronously, so the count of two is awaited.
		await("group lamps listed", () -> lamps.getAdapter().getCount() == 2);

		view.findViewById(R.id.button_turn_on).performClick();
		// State byte 0 of each lamp, as parsed by lamps(), is read as its on flag; both members
		// must reach 1.
		await("group on", () -> lamps().get("00124B0000010001")[0] == 1 && lamps().get("00124B0000010002")[0] == 1);
		await("toast", () -> ShadowToast.showedToast(app().getString(R.string.succeed)));
		// Lamp 3 is not in the group, so it must stay off after the group command.
		assertEquals(0, lamps().get("00124B0000010003")[0]);

		view.findViewById(R.id.button_adjust_brightness).performClick();
		await("adjuster shown", () -> ((DeviceGroupControllerPanel) view.findViewById(R.id.deviceGroupControllerPanel_1))
				.isAdjustBrightnessSeekBarVisible());
		SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekBar_1);
		// setProgress does not fire the touch callbacks, so the stop-tracking listener is called
		// by hand below to send the level.
		seekBar.setProgress(50);
		Thread.sleep(1000); // the panel takes one group operation a second
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		// the CT lamp (1A02) keeps its level at state byte 1: 50 % is 0x80
		await("group dimmed", () -> lamps().get("00124B0000010002")[1] == 0x80);
	}

	@Test
	public void groupRenamedEditedAndDeleted() throws Exception {
		// the stand-in gateway holds a group "Den" of lamp 1A03
		byte[] reply = gateway(0x21, 0, 0, 0, 'D', 'e', 'n', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0x1A, 0x03);
		// The group id is the big-endian pair at reply bytes 7 and 8; bytes 0x01 and 0x02 give
		// 0x0102, that is 258.
		int id = ((reply[7] & 0xFF) << 8) | (reply[8] & 0xFF);
		// Run on the test thread this time, so the new group is in the DAO before the page is
		// built.
		new RefreshModuleListRunnable(app()).run();
		DeviceCenterActivity home = Robolectric.buildActivity(DeviceCenterActivity.class).setup().get();
		GridView grid = (GridView) page(home).getView().findViewById(R.id.gridView_device);
		int at = indexOf(grid, String.format("group_%04X", id));
		grid.performItemClick(null, at, at);
		ViewDeviceGroupActivity view = Robolectric.buildActivity(ViewDeviceGroupActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		assertEquals("Den", view.getTitleTextView().getText().toString());

		// Right-menu item 0 opens the rename dialog; its view is the EditText filled next.
		rightMenu(view, 0);
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(rename).getView()).setText("Study");
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await("renamed", () -> ShadowToast.showedToast(app().getString(R.string.rename_success)));
		assertEquals("Study", view.getTitleTextView().getText().toString());
		// Renaming keeps the group id on the gateway.
		assertEquals(id, groupId("Study"));

		rightMenu(view, 1);
		Intent editIntent = shadowOf(view).getNextStartedActivity();
		// The edit screen is told its mode by action type 2 in the intent.
		assertEquals(2, editIntent.getIntExtra("EXTRA_ACTION_TYPE", 0));
		SetModuleGroupActivity edit = Robolectric.buildActivity(SetModuleGroupActivity.class, editIntent).setup().get();
		// In edit mode the name field is hidden, so only the lamp choice can change.
		assertEquals(View.GONE, edit.findViewById(R.id.editText_1).getVisibility());
		// Checking lamp 1 adds it to the group that already holds lamp 3, so the sorted members
		// below are lamp 1, then lamp 3.
		check(edit, "00124B0000010001");
		edit.findViewById(R.id.button_submit).performClick();
		await("edited", () -> edit.isFinishing());
		assertTrue(ShadowToast.showedToast(app().getString(R.string.tips_edit_succeed_1)));
		assertEquals(Arrays.asList("00124B0000010001", "00124B0000010003"), members(id));

		rightMenu(view, 2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await("deleted", () -> view.isFinishing());
		assertTrue(ShadowToast.showedToast(app().getString(R.string.tips_delete_success)));
		// The gateway's group list no longer has the name, and the app's stored setting for the
		// group key is removed too.
		assertEquals(-1, groupId("Study"));
		assertNull(new ModuleSettingDao(app()).getModuleSetting(GW, String.format("group_%04X", id)));
	}

	@Test
	public void groupTakesOneToEightLamps() throws Exception {
		// Joins lamps one at a time until the gateway has at least nine, one more than a group may
		// hold.
		while (children().size() < 9) {
			Screens.join();
		}
		new RefreshModuleListRunnable(app()).run();
		Intent intent = new Intent(app(), SetModuleGroupActivity.class);
		// The gateway module is passed in the intent directly, skipping the menu that normally
		// starts this screen.
		intent.putExtra("EXTRA_GATEWAY_INFO", SmartLightingApplication.mModuleDao.getModule(GW));
		SetModuleGroupActivity set = Robolectric.buildActivity(SetModuleGroupActivity.class, intent).setup().get();
		((EditText) set.findViewById(R.id.editText_1)).setText("All");
		View submit = set.findViewById(R.id.button_submit);
		List<String> macs = children();
		check(set, macs.subList(0, 8).toArray(new String[0]));
		assertTrue(submit.isEnabled());
		// Toasts are cleared so the toast check below can only match one shown by the ninth tap.
		ShadowToast.reset();
		// The ninth lamp makes nine checked, which disables submit.
		check(set, macs.get(8));
		assertFalse(submit.isEnabled());
		// The over-limit toast is posted, so the looper is idled before the check.
		idle();
		assertTrue(ShadowToast.showedToast(app().getString(R.string.group_can_only_support_devices)));
		// Tapping an already checked lamp unchecks it, bringing the count back to eight.
		check(set, macs.get(0));
		assertTrue(submit.isEnabled());
		((EditText) set.findViewById(R.id.editText_1)).setText(" ");
		assertFalse(submit.isEnabled());
	}

	@Test
	public void newLampJoinsFromGatewayMenu() throws Exception {
		// children() lists MACs in joining order, so the new lamp will be at index before.
		int before = children().size();
		DeviceCenterActivity home = Robolectric.buildActivity(DeviceCenterActivity.class).setup().get();
		GridView grid = (GridView) page(home).getView().findViewById(R.id.gridView_device);
		int shown = grid.getAdapter().getCount();
		gatewayMenu(home, R.string.add_device);
		// The menu only asks for DemonService; Robolectric records the start without running it,
		// so the service is built by hand below.
		Intent service = awaitService();
		assertEquals("com.sollerix.smartlight.action.ADD_ZIGBEE_DEVICES", service.getStringExtra("EXTRA_ACTION_TYPE"));
		AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app().getString(R.string.wait_device_join), shadowOf(wait).getMessage().toString());

		// Starting the service opens the gateway for joining; the wait dialog and the grid update
		// as the lamp arrives.
		Robolectric.buildService(DemonService.class, service).create().startCommand(0, 1);
		// the lamp joins a few seconds after the gateway opens, and the add counts it
		await("new lamp on the page and counted", () -> grid.getAdapter().getCount() == shown + 1
				&& app().getString(R.string.new_device_added, 1).equals(shadowOf(wait).getMessage().toString()));
		String mac = children().get(before);
		// The stored module of the new lamp names this gateway as its parent.
		assertEquals(GW, SmartLightingApplication.mModuleDao.getModule(mac).getGateway());
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is posted under the gateway MAC as tag and id 10001.
		assertEquals(app().getString(R.string.new_device_added, 1),
				shadowOf(shadowOf(nm).getNotification(GW, 10001)).getContentText().toString());

		// a second tap while the first add runs is refused
		gatewayMenu(home, R.string.add_device);
		// The first add is still going, so a second tap only shows a toast.
		assertTrue(ShadowToast.showedToast(app().getString(R.string.adding_device_going)));
	}

	// ---- the screens

	private static ZigbeeDeviceCenterFragment page(DeviceCenterActivity home) {
		// Idling lets the pager attach its fragments before one is looked up.
		idle();
		ViewPager pager = (ViewPager) home.findViewById(R.id.viewPager_1);
		// Index 0 is taken as the page of this gateway.
		return (ZigbeeDeviceCenterFragment) ((DeviceCenterFragmentAdapter) pager.getAdapter()).getGatewayFragment(0);
	}

	/** Opens the gateway context menu of the page and taps the item with this text. */
	private static void gatewayMenu(DeviceCenterActivity home, int text) {
		page(home);
		// The checkbox shows whether the menu is open; a click on an open menu would close it, so
		// it is clicked only when unchecked.
		if (!((CheckBox) home.findViewById(R.id.checkBox_gateway_menu_icon)).isChecked()) {
			home.findViewById(R.id.frameLayout_gateway_menu_icon).performClick();
		}
		// the layer of the gateway menu is the last view holding listView_menu (the side menu has one too)
		ViewGroup layers = (ViewGroup) home.findViewById(R.id.frameLayout_app);
		ListView menu = null;
		// Each layer is searched and the last match wins, since the side menu's list uses the same
		// id and comes first.
		for (int i = 0; i < layers.getChildCount(); i++) {
			View found = layers.getChildAt(i).findViewById(R.id.listView_menu);
			menu = found != null ? (ListView) found : menu;
		}
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			// Items are matched by their shown text, so the test follows the resource string, not
			// a position.
			if (app().getString(text).equals(((MenuItem) menu.getAdapter().getItem(i)).getText())) {
				menu.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + app().getString(text));
	}

	private static void rightMenu(ViewDeviceGroupActivity view, int item) throws Exception {
		Thread.sleep(650); // the title-bar button takes a click every 600 ms
		view.findViewById(R.id.button_right).performClick();
		// The right menu's popup holds a ListView; item positions are 0 rename, 1 edit and 2
		// delete, as the group test uses them.
		ListView menu = (ListView) view.getRightMenuPopupWindow().getContentView();
		menu.performItemClick(null, item, item);
		idle();
	}

	/** Taps the grid cells of these lamps on the group screen. */
	private static void check(SetModuleGroupActivity set, String... macs) {
		GridView grid = (GridView) set.findViewById(R.id.gridView_1);
		for (String mac : macs) {
			for (int i = 0; i < grid.getAdapter().getCount(); i++) {
				// MACs are compared ignoring case, so callers can pass either case.
				if (((Module) grid.getAdapter().getItem(i)).getMac().equalsIgnoreCase(mac)) {
					// A fresh cell view is made for the position and clicked, so the cell's own
					// listener toggles the lamp; a checked lamp is unchecked.
					grid.getAdapter().getView(i, null, grid).performClick();
				}
			}
		}
	}

	private static int indexOf(AdapterView<?> grid, Object data) {
		int[] at = { -1 };
		// The search repeats inside await, so nodes that appear later are found; if none appears
		// within 25 s the test fails.
		await("node " + data, () -> {
			// The scan runs from the last position down, so the last matching node wins; the array
			// holds the index across the lambda.
			for (at[0] = grid.getAdapter().getCount() - 1; at[0] >= 0; at[0]--) {
				if (data.equals(((TreeNodeAdapter.TreeNode) grid.getAdapter().getItem(at[0])).data)) {
					return true;
				}
			}
			return false;
		});
		return at[0];
	}

	/** The id of the stand-in's group with this name, or -1. */
	private static int groupId(String name) {
		byte[] r = gateway(0x22, 0x00);
		// The reply holds a count at byte 7, then 18-byte records from byte 8: a two-byte id and a
		// 16-byte name.
		for (int i = 0, at = 8; i < (r[7] & 0xFF); i++, at += 18) {
			// Names are read in the platform charset and trimmed of spaces; the second record's
			// name is bytes 28 to 43.
			if (new String(r, at + 2, 16).trim().equals(name)) {
				return ((r[at] & 0xFF) << 8) | (r[at + 1] & 0xFF);
			}
		}
		return -1;
	}

	private static List<String> members(int id) {
		// Only the low byte of each argument goes into the frame, so id 0x0102 is sent as 0x01,
		// 0x02.
		byte[] r = gateway(0x07, id >> 8, id);
		List<String> macs = new ArrayList<String>();
		// The count is at byte 9 and each MAC takes 8 bytes from byte 10; member 1 is bytes 18 to
		// 25.
		for (int i = 0; i < (r[9] & 0xFF); i++) {
			macs.add(HexBin.bytesToString(Arrays.copyOfRange(r, 10 + 8 * i, 18 + 8 * i)));
		}
		// Sorting makes the list comparable regardless of the order the gateway returns.
		java.util.Collections.sort(macs);
		return macs;
	}
}
