package com.sollerix.smartlight.android.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.Welrerio.smartlight.R;
import com.hf.lib.util.HexBin;
import com.sollerix.commons.utils.Preferencer;
import com.sollerix.iots.info.Module;
import com.sollerix.smartlight.adapter.DeviceCenterFragmentAdapter;
import com.sollerix.smartlight.adapter.TreeNodeAdapter;
import com.sollerix.smartlight.android.SmartLightingApplication;
import com.sollerix.smartlight.android.service.DemonService;
import com.sollerix.smartlight.controler.impl.BaseWifiController;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import standin.Devices;
import standin.StandIns;

/**
 * The device center and what it opens, driven as a user would against the stand-in devices: pages,
 * title and gateway menus, all on and all brightness, the first-run guide, auto refresh and exit.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceCenterTest {

	static final String ZIGBEE_CT = "00124B0000010002";

	@BeforeClass
	public static void standIns() throws Exception {
		StandIns.main(new String[0]);
	}

	@Before
	public void clearClicks() {
		SmartLightingApplication.VIEW_CLICKED_TIMESTAMPS.clear();
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the main looper while worker threads and sockets answer, up to 40 s of real time. */
	static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200 && !done.call(); i++) {
			idle(100);
			Thread.sleep(200);
		}
		assertTrue(done.call());
	}

	static Intent next(Activity a) {
		idle(700);
		return shadowOf(a).getNextStartedActivity();
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(Intent intent) {
		try {
			return (T) Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class), intent).setup()
					.get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** A Wi-Fi lamp's state from the stand-in: on, r, g, b, brightness, colour temperature. */
	static int[] lamp(String mac) {
		byte[] r = StandIns.devices.relay(mac, new byte[] { (byte) 0xFD, 0x06, 0, 1, 0x1F });
		int[] s = new int[6];
		for (int i = 0; i < 6; i++) {
			s[i] = r[5 + i] & 0xFF;
		}
		return s;
	}

	/** A Zigbee lamp's entry from the stand-in gateway, from its type byte; null when gone. */
	static byte[] zigbee(String mac) {
		byte[] q = new byte[16];
		q[0] = (byte) 0xFD;
		q[1] = 0x09;
		q[6] = 0x10;
		q[7] = 1;
		System.arraycopy(HexBin.stringToBytes(mac), 0, q, 8, 8);
		byte[] r = StandIns.devices.relay(Devices.MAC_GATEWAY, q);
		return r[7] == 0 ? null : java.util.Arrays.copyOfRange(r, 8, r.length);
	}

	/** A tap: down and up at a fraction of the view's width, mid height. */
	static void touch(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + 1, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + 1, y, 0));
	}

	static void slide(View seekBar, float fraction) {
		touch(seekBar, seekBar.getWidth() * fraction, seekBar.getHeight() / 2f);
	}

	/** The home screen, with the pages filled by a refresh from its title menu. */
	static DeviceCenterActivity home() throws Exception {
		return home(Robolectric.buildActivity(DeviceCenterActivity.class));
	}

	static DeviceCenterActivity home(ActivityController<DeviceCenterActivity> controller) throws Exception {
		Preferencer.saveBooleanPreference(RuntimeEnvironment.getApplication(), "key_user_guide_finished_2", true);
		final DeviceCenterActivity home = controller.setup().get();
		titleMenu(home).performItemClick(null, 0, 0);
		Robolectric.buildService(DemonService.class, service("com.sollerix.smartlight.action.REFRESH_ZIGBEE_MODULES"))
				.create().startCommand(0, 1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return pager(home).getAdapter().getCount() == 2 && grid(home, 0).getCount() >= 3
						&& grid(home, 1).getCount() >= 4;
			}
		});
		return home;
	}

	/** Waits for the service started with this action, as the system would receive it. */
	static Intent service(final String action) throws Exception {
		final Intent[] found = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (Intent s : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
					if (action.equals(s.getStringExtra("EXTRA_ACTION_TYPE"))) {
						found[0] = s;
					}
				}
				return found[0] != null;
			}
		});
		return found[0];
	}

	static ListView titleMenu(Activity home) {
		idle(700);
		home.findViewById(R.id.button_right).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return (ListView) popup.getContentView();
	}

	/** The last list with id listView_menu: the gateway menu layer lies above the side menu. */
	static ListView lastMenu(View v, ListView found) {
		if (v.getId() == R.id.listView_menu) {
			found = (ListView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			found = lastMenu(((ViewGroup) v).getChildAt(i), found);
		}
		return found;
	}

	static ViewPager pager(Activity home) {
		return (ViewPager) home.findViewById(R.id.viewPager_1);
	}

	static AdapterView<?> grid(Activity home, int page) {
		AbstractDeviceGridFragment f = ((DeviceCenterFragmentAdapter) pager(home).getAdapter()).getGatewayFragment(page);
		return f == null || f.getView() == null ? null : (GridView) f.getView().findViewById(R.id.gridView_device);
	}

	/** Taps the lamp on its page and opens the control screen it asks for. */
	static DeviceControlActivity control(DeviceCenterActivity home, int page, String mac) {
		pager(home).setCurrentItem(page);
		idle(100);
		AdapterView<?> grid = grid(home, page);
		for (int i = 0; i < grid.getCount(); i++) {
			Object data = ((TreeNodeAdapter.TreeNode) grid.getItemAtPosition(i)).data;
			if (data instanceof Module && mac.equals(((Module) data).getMac())) {
				grid.performItemClick(null, i, i);
				return open(next(home));
			}
		}
		throw new AssertionError(mac);
	}

	@Test
	public void deviceCenter() throws Exception {
		// first run: the guide covers the screen until tapped
		Context app = RuntimeEnvironment.getApplication();
		DeviceCenterActivity first = Robolectric.buildActivity(DeviceCenterActivity.class).setup().get();
		first.findViewById(R.id.layout_mask).performClick();
		assertNull(first.findViewById(R.id.layout_mask));
		assertTrue(Preferencer.readBooleanPreference(app, "key_user_guide_finished_2"));

		// title menu: refresh, add gateway, add device; the pages come from the refresh
		DeviceCenterActivity home = home();
		ListView menu = titleMenu(home);
		assertEquals(3, menu.getCount());
		assertEquals(app.getResources().getDimensionPixelSize(R.dimen.space_45) * 3,
				shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getHeight());
		menu.performItemClick(null, 2, 2);
		Intent add = next(home);
		assertEquals(NetworkConnectionActivity.class.getName(), add.getComponent().getClassName());
		assertEquals(app.getString(R.string.add_device), add.getStringExtra(NetworkConnectionActivity.EXTRA_TITLE));
		titleMenu(home).performItemClick(null, 1, 1);
		assertEquals(app.getString(R.string.add_gateway), next(home).getStringExtra(NetworkConnectionActivity.EXTRA_TITLE));

		// Wi-Fi page: all on, then all brightness
		pager(home).setCurrentItem(1);
		idle(100);
		final java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
		home.findViewById(R.id.button_turn_on).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return lamp(Devices.MAC_CT)[0] == 1 && lamp(Devices.MAC_RGB)[0] == 1;
			}
		});
		home.findViewById(R.id.button_adjust_brightness).performClick();
		idle(1000);
		final View brightness = home.findViewById(R.id.seekBar_1);
		slide(brightness, 0.3f);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return lamp(Devices.MAC_RGB_CT)[4] == ((android.widget.SeekBar) brightness).getProgress();
			}
		});
		assertTrue(lamp(Devices.MAC_RGB_CT)[4] < 100);
		// the pool threads that sent the commands end with their work: none is left waiting for more
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
					if (!before.contains(t.getKey()) && t.getKey().getName().startsWith("pool-")
							&& java.util.Arrays.toString(t.getValue()).contains("LinkedBlockingQueue.take")) {
						return false;
					}
				}
				return true;
			}
		});

		// gateway page: all on through the gateway's group of all its lamps
		pager(home).setCurrentItem(0);
		idle(100);
		home.findViewById(R.id.button_turn_on).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return zigbee("00124B0000010001")[44] == 1 && zigbee(ZIGBEE_CT)[44] == 1
						&& zigbee("00124B0000010003")[44] == 1;
			}
		});
		waitFor(DeviceControlTest.toast(R.string.succeed));

		// its menu opens the gateway settings, the group screen and the join
		home.findViewById(R.id.frameLayout_gateway_menu_icon).performClick();
		ListView gatewayMenu = lastMenu(home.getWindow().getDecorView(), null);
		assertEquals(3, gatewayMenu.getCount());
		gatewayMenu.performItemClick(null, 2, 2);
		Intent settings = next(home);
		assertEquals(ModuleSettingActivity.class.getName(), settings.getComponent().getClassName());
		assertEquals(Devices.MAC_GATEWAY, ((Module) settings.getSerializableExtra("EXTRA_MODULE_INFO")).getMac());
		gatewayMenu.performItemClick(null, 1, 1);
		assertEquals(SetModuleGroupActivity.class.getName(), next(home).getComponent().getClassName());
		gatewayMenu.performItemClick(null, 0, 0);
		assertEquals(Devices.MAC_GATEWAY, ((Module) service("com.sollerix.smartlight.action.ADD_ZIGBEE_DEVICES")
				.getSerializableExtra("EXTRA_GATEWAY_INFO")).getMac());
		home.findViewById(R.id.frameLayout_gateway_menu_icon).performClick();

		// auto refresh: a lamp renamed on the LAN shows on its page (the service's 10 s refresh and the page's tick)
		Module ct = SmartLightingApplication.mModuleDao.getModule(Devices.MAC_CT);
		assertTrue(new BaseWifiController().setName(ct, "Porch"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AdapterView<?> wifiGrid = grid(home, 1);
				boolean shown = false;
				for (int i = 0; i < wifiGrid.getCount(); i++) {
					View item = wifiGrid.getAdapter().getView(i, null, wifiGrid);
					shown |= "Porch".equals(((TextView) item.findViewById(R.id.textView_name)).getText().toString());
				}
				return shown;
			}
		});

		// back closes the brightness slider first, then twice leaves the app
		home.onBackPressed();
		idle(1000);
		home.onBackPressed();
		idle(100);
		assertEquals(app.getString(R.string.tips_press_again_2_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());
		idle(500);
		home.onBackPressed();
		assertTrue(home.isFinishing());
	}

	@Test
	public void aConnectivityChangeWhileStoppedStartsNoPagePolling() throws Exception {
		ActivityController<DeviceCenterActivity> controller = Robolectric.buildActivity(DeviceCenterActivity.class);
		final DeviceCenterActivity home = home(controller);
		controller.pause().stop();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		// the module list is reloaded in the background; the hidden pages stay without polling
		for (int i = 0; i < 30; i++) {
			idle(100);
			Thread.sleep(200);
			for (int page = 0; page < pager(home).getAdapter().getCount(); page++) {
				AbstractDeviceGridFragment f = ((DeviceCenterFragmentAdapter) pager(home).getAdapter()).getGatewayFragment(page);
				assertFalse(f != null && f.mRetrieveDeviceStatesTimer.hasMessages(0));
			}
		}
	}
}
