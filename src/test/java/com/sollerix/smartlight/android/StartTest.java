/*
 * Drives the app's start under Robolectric as LoopbackApplication: the launcher SlideActivity
 * opens the splash, the splash starts DemonService and after its fade opens login or the device
 * center, and the device center shows the devices found on loopback. standIns calls StandIns.main
 * once for the class; logOut undoes the local store after each test. runSplash, waitFor and
 * deviceCenterListsTheDevices are steps shared by the tests, and the center's pages are read
 * through the pager adapter's fragments and their grids. The last two tests cover the crash
 * handler and finishAllActivities.
 */
package com.sollerix.smartlight.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.Welrerio.smartlight.R;
import com.obdavio.commons.exception.UncaughtExceptionActivity;
import com.sollerix.commons.utils.Preferencer;
import com.sollerix.iots.dao.impl.UserDao;
import com.sollerix.iots.info.Module;
import com.sollerix.iots.info.User;
import com.sollerix.smartlight.StandInSetup;
import com.sollerix.smartlight.adapter.DeviceCenterFragmentAdapter;
import com.sollerix.smartlight.adapter.TreeNodeAdapter;
import com.sollerix.smartlight.android.device.AbstractDeviceGridFragment;
import com.sollerix.smartlight.android.device.DeviceCenterActivity;
import com.sollerix.smartlight.android.device.DeviceControlActivity;
import com.sollerix.smartlight.android.others.SlideActivity;
import com.sollerix.smartlight.android.others.SplashAvtivity;
import com.sollerix.smartlight.android.others.UncaughtExceptionHandlerActivity;
import com.sollerix.smartlight.android.service.DemonService;
import com.sollerix.smartlight.android.service.UpgradeAppService;
import com.sollerix.smartlight.android.user.LoginActivity;
import com.sollerix.smartlight.dao.impl.NodePathDao;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import standin.Devices;
import standin.StandIns;

/**
 * The start of the app: launcher, splash, then login or the device center with the stand-in devices
 * the heart beat finds and DemonService stores; and the crash screen. The app runs as
 * LoopbackApplication (robolectric.properties): Wi-Fi on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Set only by deviceCenterListsTheDevices; logOut destroys it so the service does not keep
	 * running into the next test.
	 */
	private ServiceController<DemonService> demon;

	@BeforeClass
	public static void standIns() throws Exception {
		StandIns.main(new String[0]);
	}

	/**
	 * The local store outlives a test in this process, so a test's login and devices are undone.
	 */
	@After
	public void logOut() {
		if (demon != null) {
			demon.destroy();
		}
		SmartLightingApplication.mModuleDao.clearAllModules();
		new NodePathDao(app()).removeAllNodePaths();
		UserDao userDao = new UserDao(app());
		User user;
		// getActiveUser returns one user per call, so each is saved inactive in turn; the loop
		// ends once no active user is left.
		while ((user = userDao.getActiveUser()) != null) {
			user.setActive(false);
			userDao.saveUser(user);
		}
	}

	private Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Runs the splash until its fade ends and returns the screen it opened.
	 */
	private Intent runSplash() {
		// setup() runs create through resume, so by now the splash has started DemonService and
		// begun its fade.
		SplashAvtivity splash = Robolectric.buildActivity(SplashAvtivity.class).setup().get();
		List<Intent> services = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
		// The last started service must be DemonService; earlier ones, such as UpgradeAppService
		// from the app start, stay in the list.
		assertEquals(DemonService.class.getName(), services.get(services.size() - 1).getComponent().getClassName());
		// 2.5 s of looper time covers the fade: afterwards the lamp image is fully opaque and the
		// splash is finishing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		View lamp = splash.findViewById(R.id.imageView_splash_lamp);
		assertEquals(View.VISIBLE, lamp.getVisibility());
		assertEquals(1f, lamp.getAlpha(), 0.001f);
		assertTrue(splash.isFinishing());
		return shadowOf(splash).getNextStartedActivity();
	}

	@Test
	public void notLoggedInOpensLogin() {
		// the app's start asks for a newer version
		assertEquals(UpgradeAppService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		// SlideActivity, the launcher, only forwards to the splash and finishes.
		Activity slide = Robolectric.buildActivity(SlideActivity.class).setup().get();
		assertEquals(SplashAvtivity.class.getName(),
				shadowOf(slide).getNextStartedActivity().getComponent().getClassName());
		assertTrue(slide.isFinishing());

		// With no active user, which logOut ensures, the splash opens login; building it with the
		// splash's intent checks that the screen starts.
		Intent next = runSplash();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		Robolectric.buildActivity(LoginActivity.class, next).setup();
	}

	/** Runs the main looper while worker threads and sockets answer, up to 30 s of real time. */
	private static void waitFor(Callable<Boolean> done) throws Exception {
		// Up to 300 rounds of 100 ms looper time plus a 100 ms sleep; the check after the loop
		// makes a timeout fail the test.
		for (int i = 0; i < 300 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		assertTrue(done.call());
	}

	private static ViewPager pager(Activity home) {
		return (ViewPager) home.findViewById(R.id.viewPager_1);
	}

	/** The grid of a page of the device center, null while the page has no view. */
	private static AdapterView<?> grid(Activity home, int page) {
		// Before the pager has created a page its fragment or view is missing, hence the null
		// result.
		AbstractDeviceGridFragment f = ((DeviceCenterFragmentAdapter) pager(home).getAdapter()).getGatewayFragment(page);
		return f == null || f.getView() == null ? null : (AdapterView<?>) f.getView().findViewById(R.id.gridView_device);
	}

	/** The MACs of the devices on a page of the device center. */
	private static Set<String> macs(Activity home, int page) {
		AdapterView<?> grid = grid(home, page);
		Set<String> macs = new HashSet<String>();
		// A missing grid leaves the set empty, so the callers' size checks keep waiting.
		for (int i = 0; grid != null && i < grid.getCount(); i++) {
			// Grid items are tree nodes; only those whose data is a Module are counted.
			Object data = ((TreeNodeAdapter.TreeNode) grid.getItemAtPosition(i)).data;
			if (data instanceof Module) {
				macs.add(((Module) data).getMac());
			}
		}
		return macs;
	}

	/**
	 * Opens the device center the splash chose, with the DemonService it started: the devices the
	 * heart beat found are stored by the service's refresh and shown at the center's 10 s reload,
	 * one page per gateway, then the Wi-Fi page.
	 */
	private DeviceCenterActivity deviceCenterListsTheDevices(Intent next) throws Exception {
		assertEquals(DeviceCenterActivity.class.getName(), next.getComponent().getClassName());
		// Built and started by hand, as Robolectric only records the splash's request to start it.
		demon = Robolectric.buildService(DemonService.class).create().startCommand(0, 1);
		final DeviceCenterActivity home = Robolectric.buildActivity(DeviceCenterActivity.class, next).setup().get();
		// Waits for three node paths under the gateway MAC, then lets 10 s of looper time pass so
		// the center's reload shows them.
		waitFor(() -> new NodePathDao(app()).getNodePaths(Devices.MAC_GATEWAY + "/").size() == 3);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// Page 0 must hold the gateway's three lamps and page 1 the four Wi-Fi lamps.
		waitFor(() -> macs(home, 0).size() == 3 && macs(home, 1).size() == 4);

		ViewGroup tabs = (ViewGroup) ((ViewGroup) home.findViewById(R.id.viewPagerIndicator_1)).getChildAt(0);
		// Two tabs: the first titled like the gateway page, then the Wi-Fi tab.
		assertEquals(2, tabs.getChildCount());
		assertEquals(pager(home).getAdapter().getPageTitle(0), ((TextView) tabs.getChildAt(0)).getText().toString());
		assertEquals(app().getString(R.string.wifi_device), ((TextView) tabs.getChildAt(1)).getText().toString());
		Set<String> lamps = new HashSet<String>();
		// The gateway page must list exactly the lamps the store files under the gateway MAC.
		for (Module lamp : SmartLightingApplication.mModuleDao.getModulesByGateway(Devices.MAC_GATEWAY)) {
			lamps.add(lamp.getMac());
		}
		assertEquals(lamps, macs(home, 0));
		assertEquals(Set.of(Devices.MAC_CT, Devices.MAC_RGB, Devices.MAC_RGBW, Devices.MAC_RGB_CT), macs(home, 1));
		return home;
	}

	@Test
	public void loggedInStartListsTheDevicesAndOpensTheTappedLamp() throws Exception {
		// Signing in first makes the splash open the device center instead of login.
		StandInSetup.signIn();
		DeviceCenterActivity home = deviceCenterListsTheDevices(runSplash());

		pager(home).setCurrentItem(1);
		AdapterView<?> wifi = grid(home, 1);
		// Taps the first Wi-Fi lamp; the control screen it starts must carry that lamp's module in
		// EXTRA_MODULE_INFO.
		wifi.performItemClick(null, 0, 0);
		Intent control = shadowOf(home).getNextStartedActivity();
		assertEquals(DeviceControlActivity.class.getName(), control.getComponent().getClassName());
		assertEquals(((Module) ((TreeNodeAdapter.TreeNode) wifi.getItemAtPosition(0)).data).getMac(),
				((Module) control.getSerializableExtra("EXTRA_MODULE_INFO")).getMac());
	}

	@Test
	public void useLocallyIsRememberedForTheNextStart() throws Exception {
		// With no user, the use-locally button opens the device center and stores key_use_locally,
		// so the next splash opens the device center again without login.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.button_locally_use).performClick();
		assertEquals(DeviceCenterActivity.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertTrue(Preferencer.readBooleanPreference(app(), "key_use_locally"));

		deviceCenterListsTheDevices(runSplash());
	}

	@Test
	public void uncaughtExceptionOnMainThreadOpensErrorScreen() {
		RuntimeException error = new RuntimeException("lamp exploded");
		// Calls the default handler directly as if the main thread had crashed; the app's handler
		// must start the error screen as a new task carrying the same throwable.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Looper.getMainLooper().getThread(), error);

		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(UncaughtExceptionHandlerActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertSame(error, intent.getSerializableExtra(UncaughtExceptionActivity.EXTRA_THROWABLE));
		assertNotNull(Robolectric.buildActivity(UncaughtExceptionHandlerActivity.class, intent).setup().get());
	}

	@Test
	public void aScreenDestroyedBehindAnotherLeavesTheAppsScreens() {
		// Two login screens: the one behind is destroyed without finishing, as the system would;
		// finishAllActivities must finish the top one and leave the destroyed one alone.
		ActivityController<LoginActivity> behind = Robolectric.buildActivity(LoginActivity.class).setup();
		LoginActivity top = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// the system ends the screen behind, not finishing it; the top one stays one of the app's screens
		behind.pause().stop().destroy();
		SmartLightingApplication.finishAllActivities();
		assertTrue(top.isFinishing());
		assertFalse(behind.get().isFinishing());
	}
}
