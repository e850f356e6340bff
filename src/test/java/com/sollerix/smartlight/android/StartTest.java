package com.sollerix.smartlight.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.Welrerio.smartlight.R;
import com.obdavio.commons.exception.UncaughtExceptionActivity;
import com.sollerix.commons.utils.Preferencer;
import com.sollerix.iots.dao.impl.UserDao;
import com.sollerix.iots.info.Module;
import com.sollerix.iots.info.User;
import com.sollerix.smartlight.android.device.DeviceCenterActivity;
import com.sollerix.smartlight.android.device.DeviceControlActivity;
import com.sollerix.smartlight.android.others.SlideActivity;
import com.sollerix.smartlight.android.others.SplashAvtivity;
import com.sollerix.smartlight.android.others.UncaughtExceptionHandlerActivity;
import com.sollerix.smartlight.android.service.DemonService;
import com.sollerix.smartlight.android.service.UpgradeAppService;
import com.sollerix.smartlight.android.user.LoginActivity;
import com.sollerix.smartlight.dao.impl.NodePathDao;
import com.sollerix.smartlight.dto.NodePath;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

/**
 * The start of the app: launcher, splash, then login or the device center and its grid; and the
 * crash screen. The app runs as LoopbackApplication (robolectric.properties): Wi-Fi on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * The local user store outlives a test in this process, so a test's login is undone.
	 */
	@After
	public void logOut() {
		UserDao userDao = new UserDao(app());
		User user;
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
		SplashAvtivity splash = Robolectric.buildActivity(SplashAvtivity.class).setup().get();
		List<Intent> services = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
		assertEquals(DemonService.class.getName(), services.get(services.size() - 1).getComponent().getClassName());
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
		Activity slide = Robolectric.buildActivity(SlideActivity.class).setup().get();
		assertEquals(SplashAvtivity.class.getName(),
				shadowOf(slide).getNextStartedActivity().getComponent().getClassName());
		assertTrue(slide.isFinishing());

		Intent next = runSplash();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		Robolectric.buildActivity(LoginActivity.class, next).setup();
	}

	@Test
	public void loggedInOpensDeviceCenter() {
		User user = new User();
		user.setUserId("u1");
		user.setUserName("lamp@example.com");
		user.setToken("session-1");
		user.setTokenExpiredTime(System.currentTimeMillis() + 60 * 60 * 1000);
		user.setActive(true);
		new UserDao(app()).saveUser(user);

		Intent next = runSplash();
		assertEquals(DeviceCenterActivity.class.getName(), next.getComponent().getClassName());
		Robolectric.buildActivity(DeviceCenterActivity.class, next).setup();
	}

	@Test
	public void homeGridOpensTheTappedLamp() {
		Module lamp = new Module();
		lamp.setMac("ACCF23000001");
		lamp.setType(513);
		lamp.setName("Desk");
		SmartLightingApplication.mModuleDao.saveModule(lamp);
		new NodePathDao(app()).saveNodePath(new NodePath("ACCF23000001"));
		try {
			DeviceCenterActivity home = Robolectric.buildActivity(DeviceCenterActivity.class).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			GridView grid = (GridView) home.findViewById(R.id.gridView_device);
			assertEquals(1, grid.getAdapter().getCount());
			grid.performItemClick(null, 0, 0);
			Intent control = shadowOf(home).getNextStartedActivity();
			assertEquals(DeviceControlActivity.class.getName(), control.getComponent().getClassName());
			assertEquals("ACCF23000001", ((Module) control.getSerializableExtra("EXTRA_MODULE_INFO")).getMac());
		} finally {
			new NodePathDao(app()).removeNodePath("ACCF23000001");
			SmartLightingApplication.mModuleDao.deleteModule("ACCF23000001");
		}
	}

	@Test
	public void useLocallyIsRememberedForTheNextStart() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.button_locally_use).performClick();
		assertEquals(DeviceCenterActivity.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertTrue(Preferencer.readBooleanPreference(app(), "key_use_locally"));

		assertEquals(DeviceCenterActivity.class.getName(), runSplash().getComponent().getClassName());
	}

	@Test
	public void uncaughtExceptionOnMainThreadOpensErrorScreen() {
		RuntimeException error = new RuntimeException("lamp exploded");
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Looper.getMainLooper().getThread(), error);

		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(UncaughtExceptionHandlerActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertSame(error, intent.getSerializableExtra(UncaughtExceptionActivity.EXTRA_THROWABLE));
		assertNotNull(Robolectric.buildActivity(UncaughtExceptionHandlerActivity.class, intent).setup().get());
	}
}
