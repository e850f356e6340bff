package com.sollerix.smartlight.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.sollerix.iots.info.Module;
import com.sollerix.iots.info.User;
import com.sollerix.smartlight.StandInSetup;
import com.sollerix.smartlight.android.SmartLightingApplication;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import standin.Devices;
import standin.StandIns;

/**
 * DemonService's timers on the main looper's clock, against the stand-in devices and cloud: the
 * device list refresh every 10 s (not after 3 min in the background) and the token refresh every
 * 10 min (extends the stored expiry; an expired token logs in again).
 */
@RunWith(RobolectricTestRunner.class)
public class DemonServiceTest {

	@BeforeClass
	public static void standIns() throws Exception {
		StandIns.main(new String[0]);
	}

	/** Waits up to 30 s of real time for worker threads and sockets; the looper clock stands still. */
	private static void await(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 300 && !done.call(); i++) {
			Thread.sleep(100);
		}
		assertTrue(done.call());
	}

	/** The gateway's three lamps are stored, each with a state stamped after the given time. */
	private static boolean refreshedSince(long time) {
		List<Module> lamps = SmartLightingApplication.mModuleDao.getModulesByGateway(Devices.MAC_GATEWAY);
		boolean since = lamps.size() == 3;
		for (Module lamp : lamps) {
			since &= SmartLightingApplication.mModuleStatePlusDao.getModuleStatePlus(lamp.getMac(),
					System.currentTimeMillis() - time) != null;
		}
		return since;
	}

	private static User stored() {
		return SmartLightingApplication.mUserDao.getActiveUser();
	}

	/** Moves the main looper's clock to the given uptime, running the timers due. */
	private static void idleUntil(long uptime) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(uptime - SystemClock.uptimeMillis()));
	}

	@Test
	public void timersRefreshDeviceListAndToken() throws Exception {
		final User user = StandInSetup.signIn();
		await(() -> SmartLightingApplication.mModuleDao.getModule(Devices.MAC_GATEWAY) != null);
		final long t0 = System.currentTimeMillis();
		long start = SystemClock.uptimeMillis();
		Robolectric.buildService(DemonService.class).create().startCommand(0, 1);
		// both run at the start: the list refresh stores the gateway's lamps, the token is extended
		shadowOf(Looper.getMainLooper()).idle();
		await(() -> refreshedSince(t0));
		await(() -> stored().getTokenExpiredTime() > user.getTokenExpiredTime());

		// the list again 10 s later
		final long t1 = System.currentTimeMillis();
		idleUntil(start + 10 * 1000 - 1);
		Thread.sleep(300);
		assertFalse(refreshedSince(t1));
		idleUntil(start + 10 * 1000);
		await(() -> refreshedSince(t1));

		// in the background for over 3 min: no list refresh; the token again 10 min after the start
		SmartLightingApplication.mLastInvisibleTime = System.currentTimeMillis() - 3 * 60 * 1000 - 1;
		final long t2 = System.currentTimeMillis();
		final long extended = stored().getTokenExpiredTime();
		idleUntil(start + 10 * 60 * 1000 - 1);
		Thread.sleep(300);
		assertEquals(extended, stored().getTokenExpiredTime());
		idleUntil(start + 10 * 60 * 1000);
		await(() -> stored().getTokenExpiredTime() > extended);
		assertEquals(user.getToken(), stored().getToken());
		assertFalse(refreshedSince(t2));

		// a token run out: the next run logs in again with the stored password
		User expired = stored();
		expired.setTokenExpiredTime(System.currentTimeMillis() - 1);
		SmartLightingApplication.mUserDao.saveUser(expired);
		idleUntil(start + 20 * 60 * 1000);
		await(() -> stored().isTokenValid());
		assertNotEquals(user.getToken(), stored().getToken());
	}
}
