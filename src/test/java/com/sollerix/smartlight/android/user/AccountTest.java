/*
 * Drives the account screens through Robolectric against the remote manager and local user store
 * of SmartLightingApplication. Each test builds activities, types into their fields and clicks
 * buttons, then waits for a toast, a finish or a started activity. Screens that call the cloud get
 * their answers back on the main looper, so waitFor polls a condition while idling it. Accounts
 * the tests need beforehand are made directly through mRemoteManager by register. logOut
 * deactivates every active local user after each test, so the next one starts logged out.
 * loginBroadcast reads the most recent login-change broadcast.
 */
package com.sollerix.smartlight.android.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.Welrerio.smartlight.R;
import com.sollerix.iots.HFConfigration;
import com.sollerix.iots.dao.impl.UserDao;
import com.sollerix.iots.exception.HFIotsException;
import com.sollerix.iots.info.MessageReceiver;
import com.sollerix.iots.info.Module;
import com.sollerix.iots.info.User;
import com.sollerix.smartlight.android.SmartLightingApplication;
import com.sollerix.smartlight.android.device.DeviceCenterActivity;
import com.sollerix.smartlight.android.settings.AboutActivity;
import com.sollerix.smartlight.android.settings.SettingsActivity;
import com.sollerix.smartlight.utils.UserHelper;
import com.sollerix.smartlight.widget.KeyValuePairEditRow;
import com.sollerix.smartlight.widget.ShadowButton;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

import standin.StandIns;

/**
 * The account screens against the stand-in cloud: login, register, retrieve password, the side
 * menu of the device center, the user screen and logout.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@BeforeClass
	public static void startStandIns() throws Exception {
		// Runs StandIns.main once per class, before the first test, with an empty argument array.
		StandIns.main(new String[0]);
	}

	/** The local user store outlives a test in this process, so a test's login is undone. */
	@After
	public void logOut() {
		UserDao userDao = new UserDao(app());
		User user;
		// Loops instead of clearing one user, since more than one stored user may be marked
		// active; each saved deactivation lets getActiveUser find the next, and the loop ends when
		// it returns null.
		while ((user = userDao.getActiveUser()) != null) {
			user.setActive(false);
			userDao.saveUser(user);
		}
	}

	private static Context app() {
		// Robolectric's application context, used for string resources and for the DAOs and
		// helpers below.
		return RuntimeEnvironment.getApplication();
	}

	private static String text(int resId) {
		return app().getString(resId);
	}

	/** Idles the main looper until done holds, while the screens' tasks run on their threads. */
	private static void waitFor(Callable<Boolean> done) throws Exception {
		// Polls at most 600 times, 50 ms apart, so about 30 s in all. Each round idles the main
		// looper so that results posted back from other threads reach the views. The closing
		// assertTrue fails the test if the condition still does not hold after the last round.
		for (int i = 0; i < 600 && !done.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.call());
	}

	private static void waitForToast(final String toast) throws Exception {
		// Only the latest toast is compared, so the expected text must be the most recent one
		// shown when a poll looks.
		waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Sets the field's text as if typed; the id must name an EditText in the activity's layout or
	 * the cast fails.
	 */
	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** An account made on the cloud as RegisterActivity makes it. */
	private static void register(String account, String password) throws HFIotsException {
		User user = new User();
		user.setAccessKey(HFConfigration.accessKey);
		user.setUserName(account);
		user.setPassword(password);
		// An account containing '@' is stored as the email and any other as the cell phone; for
		// example 13800000002 becomes a cell phone.
		if (account.contains("@")) {
			user.setEmail(account);
		} else {
			user.setCellPhone(account);
		}
		// A captcha token is requested with a fixed MessageReceiver and passed into registerUser;
		// a refusal surfaces as HFIotsException.
		SmartLightingApplication.mRemoteManager.registerUser(user,
				SmartLightingApplication.mRemoteManager.captchaText(new MessageReceiver(2, "1@1.com")).getCaptchaToken());
	}

	private static Intent loginBroadcast() {
		Intent found = null;
		// Keeps the last matching intent, not the first, so after a login and a logout the logout
		// is seen; assertNotNull fails the test if none was sent.
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ("com.sollerix.smartlight.action.USER_LOGIN_CHANGED".equals(intent.getAction())) {
				found = intent;
			}
		}
		assertNotNull(found);
		return found;
	}

	@Test
	public void registerFromLoginThenLogIn() throws Exception {
		// setup() takes the activity through create, start and resume so its views can be found
		// and clicked.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.button_register).performClick();
		// The register button must start RegisterActivity for a result; forResult keeps the intent
		// so the result can be fed back below.
		ShadowActivity.IntentForResult forResult = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(RegisterActivity.class.getName(), forResult.intent.getComponent().getClassName());

		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, forResult.intent).setup().get();
		type(register, R.id.editText_account, "anna@example.com");
		type(register, R.id.editText_password, "secret1");
		type(register, R.id.editText_confirm_password, "secret1");
		register.findViewById(R.id.button_register).performClick();
		// Registration must finish the screen with RESULT_OK and the success toast.
		waitFor(register::isFinishing);
		waitForToast(text(R.string.tips_register_success));
		assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());

		// Hands RegisterActivity's result back to LoginActivity, which must fill its account field
		// from it.
		shadowOf(login).receiveResult(forResult.intent, Activity.RESULT_OK, shadowOf(register).getResultIntent());
		EditText account = (EditText) login.findViewById(R.id.editText_account);
		assertEquals("anna@example.com", account.getText().toString());

		type(login, R.id.editText_password, "secret2");
		login.findViewById(R.id.button_login).performClick();
		// A wrong password leaves the login screen open with the error toast.
		waitForToast(text(R.string.tips_invalid_user_username_password));
		assertFalse(login.isFinishing());

		type(login, R.id.editText_password, "secret1");
		login.findViewById(R.id.button_login).performClick();
		// The right password finishes the screen, broadcasts EXTRA_LOGIN true, starts
		// DeviceCenterActivity and makes the user current.
		waitFor(login::isFinishing);
		assertTrue(loginBroadcast().getBooleanExtra("EXTRA_LOGIN", false));
		assertEquals(DeviceCenterActivity.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals("anna@example.com", UserHelper.getCurrentUser(app()).getUserName());
	}

	@Test
	public void registerChecksTheFormAndRefusesAUsedName() throws Exception {
		// The name is taken before the form is filled, so the last case gets past the local checks
		// and is refused by the cloud.
		register("used@example.com", "secret1");
		// Each row holds the account, password, confirmation and the expected toast, and each
		// trips one check. A password of one space counts as empty, and '12345' as an account is
		// refused as too short rather than as badly formed.
		String[][] cases = {
				{ "", "", "", text(R.string.tips_empty_account) },
				{ "bob@example.com", " ", "", text(R.string.tips_empty_password) },
				{ "bob@example.com", "secret1", "", text(R.string.tips_empty_confirm_password) },
				{ "12345", "secret1", "secret1", text(R.string.tips_account_too_short) },
				{ "bob.example.com", "secret1", "secret1", text(R.string.tips_invalid_account) },
				{ "bob@example.com", "12345", "12345", text(R.string.tips_password_too_short) },
				{ "bob@example.com", "secret1", "secret2", text(R.string.tips_invalid_confirm_password) },
				{ "used@example.com", "secret1", "secret1", "The user already exists" } };
		// One activity serves all rows, and each click must leave it open.
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		for (String[] c : cases) {
			type(register, R.id.editText_account, c[0]);
			type(register, R.id.editText_password, c[1]);
			type(register, R.id.editText_confirm_password, c[2]);
			register.findViewById(R.id.button_register).performClick();
			waitForToast(c[3]);
			// The account text is the assertion message, so a failure names its row.
			assertFalse(c[0], register.isFinishing());
		}
	}

	@Test
	public void retrievePasswordByMailAndByPhone() throws Exception {
		register("carol@example.com", "secret1");
		register("13800000002", "secret1");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.button_retrieve_password).performClick();
		Intent intent = shadowOf(login).getNextStartedActivity();
		assertEquals(RetrievePasswordActivity.class.getName(), intent.getComponent().getClassName());

		// consecutive toasts differ: the app drops a repeated one
		String[][] cases = {
				{ "carol", text(R.string.tips_invalid_account) },
				{ "carol@example.com", text(R.string.tips_retrieve_password_success) },
				{ "nobody@example.com", text(R.string.tips_retrieve_password_failed) },
				{ "13800000002", text(R.string.tips_retrieve_password_success) } };
		for (final String[] c : cases) {
			// A fresh activity per case is built from the intent the login screen started.
			final Activity retrieve = Robolectric.buildActivity(RetrievePasswordActivity.class, intent).setup().get();
			type(retrieve, R.id.editText_1, c[0]);
			retrieve.findViewById(R.id.button_retrieve_password).performClick();
			// Only a success toast goes with a finished screen; after a refusal or a failure the
			// screen must stay open, and the wait checks both at once.
			final boolean sent = c[1].equals(text(R.string.tips_retrieve_password_success));
			waitFor(() -> c[1].equals(ShadowToast.getTextOfLatestToast()) && retrieve.isFinishing() == sent);
		}

		// the button with a background of its own layout, as a layout file may give it
		ShadowButton button = new ShadowButton(login, Robolectric.buildAttributeSet()
				.addAttribute(android.R.attr.background, "@color/dark_gray_bgd").build());
		assertNotNull(button.getButton());
	}

	@Test
	public void sideMenuOpensItsScreensAndTheUser() throws Exception {
		// The controller is kept so the screen can be paused and resumed later, which makes the
		// menu header show the logged-in user.
		ActivityController<DeviceCenterActivity> controller = Robolectric.buildActivity(DeviceCenterActivity.class).setup();
		DeviceCenterActivity home = controller.get();
		TextView name = (TextView) home.findViewById(R.id.textView_menu_user_name);
		ImageView icon = (ImageView) home.findViewById(R.id.imageView_menu_user_icon);
		assertEquals(text(R.string.unlogined_user), name.getText().toString());
		// The header icon's drawable level is 0 while nobody is logged in and 1 after login, as
		// checked further down.
		assertEquals(0, icon.getDrawable().getLevel());

		ListView menu = (ListView) home.findViewById(R.id.listView_menu);
		Class<?>[] rows = { DeviceCenterActivity.class, SettingsActivity.class, AboutActivity.class };
		for (int i = 0; i < rows.length; i++) {
			// Clicking row i with position and id i must start rows[i]; row 0 starts
			// DeviceCenterActivity again.
			menu.performItemClick(null, i, i);
			assertEquals(rows[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}

		// While logged out, the status area opens UnregisteredUserActivity, whose button_1 starts
		// LoginActivity and finishes itself.
		home.findViewById(R.id.linearLayout_login_status).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(UnregisteredUserActivity.class.getName(), intent.getComponent().getClassName());
		Activity unregistered = Robolectric.buildActivity(UnregisteredUserActivity.class, intent).setup().get();
		unregistered.findViewById(R.id.button_1).performClick();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(unregistered).getNextStartedActivity().getComponent().getClassName());
		assertTrue(unregistered.isFinishing());

		// logged in, with a nick name the local user does not hold yet
		register("erin@example.com", "secret1");
		SmartLightingApplication.mRemoteManager.login("erin@example.com", "secret1");
		// getCurrentUser, right after the login, must return the user that login made current.
		User local = UserHelper.getCurrentUser(app());
		User change = new User();
		change.setUserId(local.getUserId());
		change.setDisplayName("Erin");
		// The display name is set on the cloud only, so the local user still lacks it.
		SmartLightingApplication.mRemoteManager.setUser(local.getToken(), change);
		controller.pause().resume();
		// The header shows the user name, not the nick name just set.
		assertEquals("erin@example.com", name.getText().toString());
		assertEquals(1, icon.getDrawable().getLevel());

		home.findViewById(R.id.linearLayout_login_status).performClick();
		final ShadowActivity shadowHome = shadowOf(home);
		// The wait, and the 'Erin' in the extra, show that the user is fetched from the cloud
		// before UserActivity starts.
		waitFor(() -> shadowHome.peekNextStartedActivity() != null);
		intent = shadowHome.getNextStartedActivity();
		assertEquals(UserActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("Erin", ((User) intent.getSerializableExtra(UserActivity.EXTRA_USER)).getDisplayName());
	}

	@Test
	public void userEditsAndLogsOut() throws Exception {
		register("dave@example.com", "secret1");
		SmartLightingApplication.mRemoteManager.login("dave@example.com", "secret1");
		// The cloud's copy of the user is what the screen receives as EXTRA_USER.
		User user = SmartLightingApplication.mRemoteManager.getUser(UserHelper.getCurrentUserToken(app()));
		String token = UserHelper.getCurrentUserToken(app());
		// Two modules of this user are saved locally; only the one given a local IP should survive
		// the logout.
		for (String mac : new String[] { "ACCF23000101", "ACCF23000102" }) {
			Module module = new Module();
			module.setMac(mac);
			module.setModuleId("m-" + mac);
			module.setUserId(user.getUserId());
			// the second one is also on the LAN, just heard
			module.setLocalIp(mac.endsWith("2") ? "127.0.0.2" : null);
			module.setLastTimestamp(System.currentTimeMillis());
			SmartLightingApplication.mModuleDao.saveModule(module);
		}
		assertEquals(2, SmartLightingApplication.mModuleDao.getModulesByUserId(user.getUserId()).size());

		UserActivity screen = Robolectric.buildActivity(UserActivity.class,
				new Intent(app(), UserActivity.class).putExtra(UserActivity.EXTRA_USER, user)).setup().get();
		KeyValuePairEditRow nick = (KeyValuePairEditRow) screen.findViewById(R.id.keyValuePairRow_nick_name);
		KeyValuePairEditRow phone = (KeyValuePairEditRow) screen.findViewById(R.id.keyValuePairRow_cell_phone);
		KeyValuePairEditRow email = (KeyValuePairEditRow) screen.findViewById(R.id.keyValuePairRow_email);
		assertEquals("dave@example.com", email.getValueText());
		// The form opens read-only with no nick name hint; button_right switches it to editing.
		assertFalse(nick.isEnabled());
		assertNull(nick.getHint());

		screen.findViewById(R.id.button_right).performClick();
		assertTrue(nick.isEnabled());
		// Rows hold the phone, the email and the expected toast, with the nick name reset to Dave
		// each time. A bad phone is refused first, then a bad email, and the third row succeeds
		// and takes the form out of edit mode.
		String[][] cases = { { "12ab", "dave@example.com", text(R.string.tips_invalid_cell_phone) },
				{ "13800000004", "dave", text(R.string.tips_invalid_email) },
				{ "13800000004", "dave@example.com", text(R.string.tips_update_success) } };
		for (String[] c : cases) {
			nick.setValueText("Dave");
			phone.setValueText(c[0]);
			email.setValueText(c[1]);
			screen.findViewById(R.id.button_submit).performClick();
			waitForToast(c[2]);
		}
		assertFalse(nick.isEnabled());
		// The saved values are read back from the cloud with the token kept from before the edits.
		User saved = SmartLightingApplication.mRemoteManager.getUser(token);
		assertEquals("Dave", saved.getDisplayName());
		assertEquals("13800000004", saved.getCellPhone());

		screen.findViewById(R.id.button_logout).performClick();
		// Logout asks first, and only the positive button goes on.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(R.string.logout_message), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(screen::isFinishing);
		assertNull(UserHelper.getCurrentUser(app()));
		assertFalse(loginBroadcast().getBooleanExtra("EXTRA_LOGIN", true));
		// Logout removes the user's module that has no local IP and keeps ACCF23000102, which has
		// one.
		List<Module> kept = SmartLightingApplication.mModuleDao.getModulesByUserId(user.getUserId());
		assertEquals(1, kept.size());
		assertEquals("ACCF23000102", kept.get(0).getMac());
		try {
			// After logout the old token must be refused; getUser throwing HFIotsException is the
			// pass.
			SmartLightingApplication.mRemoteManager.getUser(token);
			fail("the session outlived the logout");
		} catch (HFIotsException expected) {
		}
	}
}
