/*
 * Exercises the remote manager's captcha, account, key-value and module calls, and the message
 * sender's relay through the cloud, against a local Cloud HTTP server backed by a Devices
 * instance, under Robolectric. setUp starts the server on the first test of the class and fills
 * HFConfigration only if no earlier class in the process did; in that case it passes the kept
 * URL's port to cloud.start so the URL the library already read still reaches this server. Each
 * test opens its own account through signUp, so tests share the server but not users. Refusals are
 * checked by wrapping a call with of and passing it to code, which returns the error code of the
 * HFIotsException the call threw.
 */
package com.sollerix.iots.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.util.Base64;

import com.sollerix.iots.HFConfigration;
import com.sollerix.iots.HFIotSystem;
import com.sollerix.iots.dao.impl.ModuleDao;
import com.sollerix.iots.dao.impl.UserDao;
import com.sollerix.iots.exception.HFIotsException;
import com.sollerix.iots.helper.UserHelper;
import com.sollerix.iots.info.KeyValueInfo;
import com.sollerix.iots.info.MessageReceiver;
import com.sollerix.iots.info.Module;
import com.sollerix.iots.info.User;
import com.sollerix.iots.info.captcha.Captcha;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.URL;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.Cloud;
import standin.Devices;

/**
 * The cloud jobs of the IoT library (account, key-values, modules, device relay) against the
 * stand-in cloud, through HFIotSystem.getRemoteManager() and getMessageSender() as the app calls them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RemoteManagerTest {

	/**
	 * Shared by every test of the class: created by the first setUp, then stopped and set back to
	 * null in tearDown so the next test class in the process builds a new server.
	 */
	private static Cloud cloud;
	private static Devices devices;
	/**
	 * Counter behind signUp's names and phone numbers; static so accounts stay distinct across
	 * tests, e.g. the third sign-up makes user3 with phone 13800000003.
	 */
	private static int users;

	/**
	 * Fetched again on each setUp; HFConfigration must be filled before the first HFIotSystem
	 * call, which is why setUp sets it first.
	 */
	private IRemoteManager remote;
	/**
	 * Reads the module table the library writes, so tests can check what login and the sync stored
	 * locally.
	 */
	private ModuleDao moduleDao;

	@Before
	public void setUp() throws Exception {
		// Only the first test of a class finds cloud null; later tests reuse the running server
		// and settings.
		if (cloud == null) {
			devices = new Devices("0123456789abcdef", 0, 0);
			cloud = new Cloud(devices);
			// HFIotSystem reads the settings once per process: keep the URL of an earlier test class.
			int port = cloud.start(HFConfigration.cloudServiceUrl == null ? 0
					: new URL(HFConfigration.cloudServiceUrl).getPort());
			if (HFConfigration.appContex == null) {
				HFConfigration.appContex = RuntimeEnvironment.getApplication();
				// Uses the port cloud.start returned, which is the one it was asked for when an
				// earlier URL exists.
				HFConfigration.cloudServiceUrl = "http://127.0.0.1:" + port + "/cloud";
				HFConfigration.defautTimeout = 3000;
				HFConfigration.smtlkVer = 3;
				HFConfigration.accessKey = "test-access-key";
				HFConfigration.defLocalKey = "0123456789abcdef";
			}
		}
		remote = HFIotSystem.getRemoteManager();
		moduleDao = new ModuleDao(HFConfigration.appContex);
	}

	@AfterClass
	public static void tearDown() {
		cloud.stop();
		cloud = null;
	}

	/** Registers a new account with a captcha token and logs it in; returns the session. */
	private String signUp(String password) throws HFIotsException {
		// Pre-increment makes the first account user1; the same counter numbers the phone.
		String name = "user" + (++users);
		User user = new User();
		user.setUserName(name);
		user.setPassword(password);
		user.setEmail(name + "@example.com");
		user.setCellPhone("1380000000" + users);
		user.setAccessKey(HFConfigration.accessKey);
		// Every registration takes a fresh email captcha token, and login then returns the session
		// and makes this account the active user.
		remote.registerUser(user, remote.captchaText(new MessageReceiver(2, "1@1.com")).getCaptchaToken());
		return remote.login(name, password);
	}

	/**
	 * Runs a call that must fail and returns its error code: only a RuntimeException whose cause
	 * is an HFIotsException yields a code, any other runtime failure is rethrown, and a call that
	 * returns normally fails the test. The return after fail is unreachable, since fail throws,
	 * but Java requires it.
	 */
	private static int code(Runnable call) {
		try {
			call.run();
		} catch (RuntimeException e) {
			if (e.getCause() instanceof HFIotsException) {
				return ((HFIotsException) e.getCause()).getErrorCode();
			}
			throw e;
		}
		fail("not refused");
		return 0;
	}

	/**
	 * Lets anonymous test bodies throw checked exceptions, which a Runnable cannot.
	 */
	private interface Call {
		void run() throws Exception;
	}

	/**
	 * Adapts a Call to the Runnable that code takes, wrapping every exception in a
	 * RuntimeException so code can read the original back from getCause.
	 */
	private static Runnable of(final Call call) {
		return new Runnable() {
			public void run() {
				try {
					call.run();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
	}

	/**
	 * Polls the local module table every 50 ms, up to 100 times (about 5 s), since login and the
	 * sync store modules after the call returns; bound true waits for a row with a cloud module
	 * id, false for one without.
	 */
	private Module waitForModule(String mac, boolean bound) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			Module m = moduleDao.getModule(mac);
			// With bound true a row without an id keeps the loop waiting, e.g. the local C2 row
			// until the sync has uploaded it.
			if (m != null && (m.getModuleId() != null) == bound) {
				return m;
			}
			Thread.sleep(50);
		}
		fail("module " + mac + " not stored");
		return null;
	}

	/**
	 * The module the tests bind: type 514, the Devices factory id and the default local key, with
	 * a name built from the MAC.
	 */
	private static Module lamp(String mac) {
		Module m = new Module();
		m.setMac(mac);
		m.setName("lamp " + mac);
		m.setType(514);
		m.setFactoryId(Devices.FACTORY_ID);
		m.setLocalKey("0123456789abcdef");
		return m;
	}

	@Test
	public void captchasForEmailSmsAndImage() throws Exception {
		Captcha email = remote.captchaText(new MessageReceiver(2, "a@example.com"));
		Captcha sms = remote.captchaText(new MessageReceiver(1, "13800000000"));
		assertFalse(email.getCaptchaToken().equals(sms.getCaptchaToken()));
		assertTrue(email.getAgingTime() > 0);
		byte[] png = Base64.decode(remote.captchaImage().getCaptchaStubImage(), Base64.DEFAULT);
		// A PNG starts with one non-ASCII signature byte, so offset 1, length 3 holds the letters
		// PNG.
		assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
		assertEquals(-20029, code(of(new Call() {
			public void run() throws Exception {
				remote.captchaText(new MessageReceiver(3, "x"));
			}
		})));
	}

	@Test
	public void registerRefusesATakenNameAndAUsedCaptcha() throws Exception {
		// One token serves all three registrations below the first: the same user and token again
		// give -114, and the same name with a new token gives -104.
		final String token = remote.captchaText(new MessageReceiver(2, "1@1.com")).getCaptchaToken();
		final User user = new User();
		user.setUserName("taken");
		user.setPassword("pw");
		assertNotNull(remote.registerUser(user, token));
		assertEquals(-114, code(of(new Call() {
			public void run() throws Exception {
				remote.registerUser(user, token);
			}
		})));
		assertEquals(-104, code(of(new Call() {
			public void run() throws Exception {
				remote.registerUser(user, remote.captchaText(new MessageReceiver(2, "1@1.com")).getCaptchaToken());
			}
		})));
	}

	@Test
	public void loginStoresTheSessionAndSyncsCloudModules() throws Exception {
		// signUp has logged in, so setModule binds the lamp to this account in the cloud; deleting
		// the local row leaves the cloud as its only copy, which the second login must sync back.
		String first = signUp("secret");
		User user = UserHelper.getCurrentUser(HFConfigration.appContex);
		remote.setModule(first, lamp("0000000000B1"));
		moduleDao.deleteModule("0000000000B1");

		final String name = user.getUserName();
		String session = remote.login(name, "secret");
		// Read straight from UserDao to check the stored active user, not only what UserHelper
		// reports.
		user = new UserDao(HFConfigration.appContex).getActiveUser();
		assertEquals(session, user.getToken());
		assertTrue(user.isTokenValid());
		assertEquals(session, UserHelper.getCurrentUserToken(HFConfigration.appContex));
		// The lamp comes back locally with a module id and the logged-in user as owner.
		Module synced = waitForModule("0000000000B1", true);
		assertEquals(user.getUserId(), synced.getUserId());
		assertEquals(514, synced.getType().intValue());

		// A wrong password and an unknown name give different codes, -101 and -103.
		assertEquals(-101, code(of(new Call() {
			public void run() throws Exception {
				remote.login(name, "wrong");
			}
		})));
		assertEquals(-103, code(of(new Call() {
			public void run() throws Exception {
				remote.login("nobody", "secret");
			}
		})));
	}

	@Test
	public void userInfoPasswordAndLogout() throws Exception {
		final String session = signUp("old");
		User user = remote.getUser(session);
		String name = user.getUserName();
		assertNotNull(user.getCreateTime());

		user.setDisplayName("Alice");
		user.setEmail("alice@example.com");
		remote.setUser(session, user);
		assertEquals("Alice", remote.getUser(session).getDisplayName());

		// Retrieval accepts both the updated email and the account's phone; an unknown email gives
		// -103, the same code as an unknown login name.
		remote.retrievePassword(new MessageReceiver(2, "alice@example.com"));
		remote.retrievePassword(new MessageReceiver(1, user.getCellPhone()));
		assertEquals(-103, code(of(new Call() {
			public void run() throws Exception {
				remote.retrievePassword(new MessageReceiver(2, "nobody@example.com"));
			}
		})));

		// A wrong old password is refused with -20012 and changes nothing, so the next call with
		// old still succeeds.
		assertEquals(-20012, code(of(new Call() {
			public void run() throws Exception {
				remote.changePassword(session, "wrong", "new");
			}
		})));
		remote.changePassword(session, "old", "new");

		// Logout clears the current user locally and ends the session in the cloud, so getUser
		// with it then gives -13; the final login shows the new password held.
		remote.logout(session);
		assertNull(UserHelper.getCurrentUser(HFConfigration.appContex));
		assertEquals(-13, code(of(new Call() {
			public void run() throws Exception {
				remote.getUser(session);
			}
		})));
		assertNotNull(remote.login(name, "new"));
	}

	@Test
	public void keyValueSetGetDelete() throws Exception {
		final String session = signUp("pw");
		KeyValueInfo kv = new KeyValueInfo();
		kv.key = "scene";
		kv.value = "evening";
		remote.setKeyValueInfo(session, kv);
		assertEquals("evening", remote.getKeyvalueInfo(session, "scene").value);
		remote.deleteKeyValueInfo(session, "scene");
		// After deletion, reading the key is refused with -20015 rather than returning an empty
		// value.
		assertEquals(-20015, code(of(new Call() {
			public void run() throws Exception {
				remote.getKeyvalueInfo(session, "scene");
			}
		})));
	}

	@Test
	public void modulesBindGetListDeleteAndSync() throws Exception {
		// Two modules end up bound: C1 directly through setModule, C2 uploaded by the sync from
		// the local table.
		String session = signUp("pw");
		String userId = UserHelper.getCurrentUser(HFConfigration.appContex).getUserId();
		Module bound = remote.setModule(session, lamp("0000000000C1"));
		assertNotNull(bound.getModuleId());

		// A module known on the LAN and unbound is uploaded by the sync and keeps its LAN fields.
		Module local = lamp("0000000000C2");
		local.setLocalIp("127.0.0.9");
		// Owned by the signed-in user but without a module id, so waitForModule with bound true
		// waits until the sync has uploaded it and stored the id.
		local.setUserId(userId);
		moduleDao.saveModule(local);
		// Set by the sync's callback, possibly from another thread; read only at the end, after
		// the module checks have given the sync time to finish.
		final AtomicReference<Boolean> done = new AtomicReference<Boolean>();
		remote.syncCloudModules(new OnSyncCloudModulesListener() {
			public void onFinished(boolean success) {
				done.set(success);
			}
		});
		Module uploaded = waitForModule("0000000000C2", true);
		assertEquals("127.0.0.9", uploaded.getLocalIp());
		assertEquals(Devices.FACTORY_ID, uploaded.getFactoryId().intValue());
		assertEquals("0123456789abcdef", uploaded.getLocalKey());

		// Two modules, C1 and C2; the cloud copy of C2 keeps the LAN ip the sync sent, and
		// countRows shows the sync updated the existing C2 row instead of adding another.
		List<Module> all = remote.getAllModule(session);
		assertEquals(2, all.size());
		Module got = remote.getModule(session, uploaded.getModuleId());
		assertEquals(514, got.getType().intValue());
		assertEquals("127.0.0.9", got.getLocalIp());
		assertEquals(1, countRows("0000000000C2"));

		// The module bound with setModule loses its local row, while the synced C2 keeps its row
		// and only loses its module id.
		remote.deleteModule(session, uploaded.getModuleId());
		remote.deleteModule(session, bound.getModuleId());
		assertNull(moduleDao.getModule("0000000000C1"));
		assertNull(moduleDao.getModule("0000000000C2").getModuleId());
		assertEquals(0, remote.getAllModule(session).size());
		assertEquals(Boolean.TRUE, done.get());
	}

	/**
	 * Counts local rows with this MAC by scanning every stored module, to catch a duplicate after
	 * the sync.
	 */
	private int countRows(String mac) {
		int n = 0;
		for (Module m : moduleDao.getAllModules()) {
			n += mac.equals(m.getMac()) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void lampWithoutLocalIpIsDrivenThroughTheCloud() throws Exception {
		String session = signUp("pw");
		// Bound without a local IP, so the message sender has no LAN address and relays each
		// message through the cloud to the Devices lamp.
		final Module lamp = remote.setModule(session, lamp(Devices.MAC_CT));
		assertNull(lamp.getLocalIp());

		// The set command comes back unchanged as the reply, and a successful relay marks the
		// stored module online.
		assertEquals("FE0600028201", HFIotSystem.getMessageSender().sendMessage(lamp, "FE0600028201"));
		String state = HFIotSystem.getMessageSender().sendMessage(lamp, "FD06000183");
		assertEquals("01", state.substring(10, 12));
		assertEquals(Boolean.TRUE, moduleDao.getModule(Devices.MAC_CT).getOnline());

		// With the device offline the relay is refused with -302 and the stored module is marked
		// offline.
		devices.setOnline(Devices.MAC_CT, false);
		assertEquals(-302, code(of(new Call() {
			public void run() throws Exception {
				HFIotSystem.getMessageSender().sendMessage(lamp, "FD06000183");
			}
		})));
		assertEquals(Boolean.FALSE, moduleDao.getModule(Devices.MAC_CT).getOnline());

		// back online, then the session lapses: the cloud's -13 is passed on and the lamp marked offline
		devices.setOnline(Devices.MAC_CT, true);
		// One successful send first, so the offline flag checked below comes from the lapsed
		// session and not from the previous step.
		HFIotSystem.getMessageSender().sendMessage(lamp, "FD06000183");
		User user = HFIotSystem.getUserDao().getActiveUser();
		// Overwriting the stored token makes the sender use a session the cloud does not know.
		user.setToken("lapsed");
		HFIotSystem.getUserDao().saveUser(user);
		assertEquals(-13, code(of(new Call() {
			public void run() throws Exception {
				HFIotSystem.getMessageSender().sendMessage(lamp, "FD06000183");
			}
		})));
		assertEquals(Boolean.FALSE, moduleDao.getModule(Devices.MAC_CT).getOnline());
	}
}
