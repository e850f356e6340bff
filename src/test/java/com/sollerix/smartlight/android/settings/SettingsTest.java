/*
 * Tests the settings, about, feedback, crash-report and app-upgrade screens under Robolectric,
 * opening each from the device center's side menu or from the default uncaught-exception handler.
 * Robolectric only records started activities and services, so the tests read the recorded intents
 * and build the next screen or service by hand. Answers from worker threads and the upgrade server
 * arrive through waitFor, which sleeps and idles the main looper until a condition holds. Reports
 * are checked in UserReportDao, and upgrade state in preferences, notifications and the shadowed
 * download manager.
 */
package com.sollerix.smartlight.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.Welrerio.smartlight.R;
import com.obdavio.commons.upgrade.UpgradeActivity;
import com.obdavio.commons.upgrade.UpgradeService;
import com.obdavio.commons.upgrade.Version;
import com.sollerix.commons.utils.Preferencer;
import com.sollerix.smartlight.android.device.DeviceCenterActivity;
import com.sollerix.smartlight.android.device.DeviceChooseActivity;
import com.sollerix.smartlight.android.others.UncaughtExceptionHandlerActivity;
import com.sollerix.smartlight.android.service.UpgradeAppService;
import com.sollerix.smartlight.android.service.UserReportService;
import com.sollerix.smartlight.dao.impl.UserReportDao;
import com.sollerix.smartlight.dto.UserReport;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

import standin.StandIns;

/**
 * Settings, about, feedback, app upgrade and crash report, each from the side menu or the crash
 * handler as the app joins them; the upgrade check asks the stand-in upgrade server.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * StandIns, including upgradeServer, is started once for all tests in the class.
	 */
	@BeforeClass
	public static void startStandIns() throws Exception {
		StandIns.main(new String[0]);
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Idles the main looper until the condition holds (worker threads, real sockets), at most 10 s. */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 200 rounds of a 50 ms sleep, about 10 s; the condition is checked before each
		// sleep, so a condition already true returns at once.
		for (int i = 0; i < 200; i++) {
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
			// Idling after the sleep runs callbacks that worker threads posted to the main looper.
			shadowOf(Looper.getMainLooper()).idle();
		}
		fail("no result in 10 s");
	}

	/** Opens the side menu row of the device center and returns the screen it starts. */
	private static Intent menuRow(int position) {
		DeviceCenterActivity home = Robolectric.buildActivity(DeviceCenterActivity.class).setup().get();
		ListView menu = (ListView) home.findViewById(R.id.listView_menu);
		// The position is passed as the item id too; row 1 is settings and row 2 is about in these
		// tests.
		menu.performItemClick(null, position, position);
		// Returns the recorded intent without starting the screen.
		return shadowOf(home).getNextStartedActivity();
	}

	/** Starts UserReportService with the screen's intent, as the system would. */
	private static void runReportService(Intent intent) {
		assertEquals(UserReportService.class.getName(), intent.getComponent().getClassName());
		// Robolectric does not run started services itself, so the service is created and its
		// start command run here.
		Robolectric.buildService(UserReportService.class, intent).create().startCommand(0, 1);
	}

	/** The one stored report of that text; the mail account strings are hidden, so it stays unsent. */
	private static UserReport storedPending(String content) {
		List<UserReport> stored = new UserReportDao(app()).getUserReports(content);
		// Exactly one stored report of this text, so a second run of the service must not store a
		// duplicate.
		assertEquals(1, stored.size());
		assertFalse(stored.get(0).isSuccess());
		boolean pending = false;
		// The report must also be in the list of unsent reports, which is what a later start
		// retries.
		for (UserReport r : new UserReportDao(app()).getAllUnsucceedUserReports()) {
			pending |= content.equals(r.getContent());
		}
		assertTrue(pending);
		return stored.get(0);
	}

	@Test
	public void settingsOpenDevicesAndFeedbackWhichIsStoredOnceAndKeptPending() {
		Intent settingsIntent = menuRow(1);
		assertEquals(SettingsActivity.class.getName(), settingsIntent.getComponent().getClassName());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
		settings.findViewById(R.id.button_manage_devices).performClick();
		assertEquals(DeviceChooseActivity.class.getName(),
				shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		settings.findViewById(R.id.button_feedback).performClick();
		Intent feedbackIntent = shadowOf(settings).getNextStartedActivity();
		assertEquals(SuggestionActivity.class.getName(), feedbackIntent.getComponent().getClassName());

		SuggestionActivity feedback = Robolectric.buildActivity(SuggestionActivity.class, feedbackIntent).setup().get();
		// Started services are cleared so the null check below can only see one started by this
		// submit.
		shadowOf(app()).clearStartedServices();
		((EditText) feedback.findViewById(R.id.editText_subject)).setText("Colours");
		// Subject but no content: the screen only toasts, starts no service and stays open.
		feedback.findViewById(R.id.button_submit).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app().getString(R.string.tips_empty_content), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app()).getNextStartedService());
		assertFalse(feedback.isFinishing());

		((EditText) feedback.findViewById(R.id.editText_content)).setText("The warm white is too blue");
		feedback.findViewById(R.id.button_submit).performClick();
		// With content filled, submit finishes the screen and starts the report service.
		assertTrue(feedback.isFinishing());
		Intent report = shadowOf(app()).getNextStartedService();
		runReportService(report);
		UserReport stored = storedPending("The warm white is too blue");
		// Feedback reports are stored as type 2; the crash test below expects type 1.
		assertEquals(2, stored.getType());
		assertEquals("Colours", stored.getSubject());

		// the next start tries the pending report again; the same text is not stored twice
		runReportService(report);
		storedPending("The warm white is too blue");
	}

	@Test
	public void crashReportIsStoredAfterOk() {
		// The installed default handler is called directly with the main thread, which is enough
		// for it to start the crash screen.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Looper.getMainLooper().getThread(),
				new IllegalStateException("lamp exploded"));
		Intent crash = shadowOf(app()).getNextStartedActivity();
		UncaughtExceptionHandlerActivity screen = Robolectric.buildActivity(UncaughtExceptionHandlerActivity.class,
				crash).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app().getString(R.string.tips_internal_error), shadowOf(dialog).getMessage().toString());
		shadowOf(app()).clearStartedServices();
		// Only the positive button finishes the screen and starts the report service.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());

		Intent report = shadowOf(app()).getNextStartedService();
		// The report travels as a serializable extra; its content holds the exception message.
		String content = ((UserReport) report.getSerializableExtra(UserReportService.EXTRA_USER_REPORT)).getContent();
		assertTrue(content.contains("lamp exploded"));
		runReportService(report);
		UserReport stored = storedPending(content);
		assertEquals(1, stored.getType());
		assertEquals(app().getString(R.string.mail_subject_bug), stored.getSubject());
	}

	@Test
	public void upgradeCheckAtStartAndFromAboutDownloadsTheNewerApk() throws Exception {
		final NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// the stand-in offers the installed version (1): the check at start finds nothing newer
		StandIns.upgradeServer.addVersion(1, "1.0", new byte[] { 1 });
		// The start-time check runs in the service; waitFor polls the stored latest version until
		// it reads 1.
		Robolectric.buildService(UpgradeAppService.class).create().startCommand(0, 1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Preferencer.readIntPreference(app(), "key_latest_version") == 1;
			}
		});
		// Version 1 is already installed, so no new-version notification is posted.
		assertNull(shadowOf(notifications).getNotification(UpgradeService.NOTIFICATION_FIND_NEW_VERSION));

		// About binds the service; its check says the app is up to date
		UpgradeAppService service = Robolectric.setupService(UpgradeAppService.class);
		// Registers this binder, so About's bindService connects to the service built just above.
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), UpgradeAppService.class),
				service.onBind(null));
		Intent aboutIntent = menuRow(2);
		assertEquals(AboutActivity.class.getName(), aboutIntent.getComponent().getClassName());
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, aboutIntent).setup().get();
		// Idling delivers the service connection to About.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.textView_version)).getText().toString());
		// The latest-version line stays hidden while the app is up to date.
		assertEquals(View.GONE, about.findViewById(R.id.textView_latest_version).getVisibility());
		assertEquals("It's already latest Version", upgradeDialogAfterCheck(about));

		// a newer version on the server: the next start notifies, and About shows and offers it
		StandIns.upgradeServer.addVersion(2, "2.0", new byte[] { 2 });
		// A second start id, as another launch of the app would give.
		Robolectric.buildService(UpgradeAppService.class).create().startCommand(0, 2);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(notifications).getNotification(UpgradeService.NOTIFICATION_FIND_NEW_VERSION) != null;
			}
		});
		Notification found = shadowOf(notifications).getNotification(UpgradeService.NOTIFICATION_FIND_NEW_VERSION);
		// Tapping the notification opens the upgrade screen.
		assertEquals(UpgradeActivity.class.getName(),
				shadowOf(found.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(2, Preferencer.readIntPreference(app(), "key_latest_version"));

		about = Robolectric.buildActivity(AboutActivity.class, aboutIntent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// About shows the newer version code through the latest_version string.
		assertEquals(app().getString(R.string.latest_version, 2),
				((TextView) about.findViewById(R.id.textView_latest_version)).getText().toString());
		assertEquals("Find new version 2.0", upgradeDialogAfterCheck(about));

		// "upgrade now" on a phone with the download manager: the APK goes to Downloads
		PackageInfo downloads = new PackageInfo();
		// Installing a package with this name lets the app find the download manager; the next
		// test has none and gets the enable prompt.
		downloads.packageName = "com.android.providers.downloads";
		shadowOf(app().getPackageManager()).installPackage(downloads);
		// Maps the apk extension so the request is given the package-archive MIME type.
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("apk", "application/vnd.android.package-archive");
		// The upgrade screen's positive button starts the download.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		final DownloadManager downloadManager = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(downloadManager).getRequestCount() == 1;
			}
		});
		ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloadManager).getRequest(0));
		// The URL comes from the upgrade server's entry for version 2.
		assertEquals("http://127.0.0.1:18081/apk/2.apk", request.getUri().toString());
		assertTrue(request.getDestination().getPath().endsWith("/Download/2.apk"));
		assertEquals("application/vnd.android.package-archive", request.getMimeType());

		// the finished download opens the installer
		request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		// The status is set to successful first, then the completion broadcast names download id
		// 0.
		app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
		// Idling delivers the broadcast to the app's receiver.
		shadowOf(Looper.getMainLooper()).idle();
		Intent install = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer is opened on the same file the download was saved to.
		assertEquals(request.getDestination(), install.getData());
	}

	@Test
	public void upgradeNowWithoutTheDownloadProviderAsksToEnableIt() {
		// The Version is built directly, so the upgrade screen is tested without the server.
		Version version = new Version();
		version.setVersionCode(2);
		version.setVersionName("2.0");
		version.setDownloadUrl("http://127.0.0.1:18081/apk/2.apk");
		Robolectric.buildActivity(UpgradeActivity.class,
				new Intent(app(), UpgradeActivity.class).putExtra(UpgradeActivity.EXTRA_VERSION, version)).setup();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the tap's result dialog appear.
		shadowOf(Looper.getMainLooper()).idle();
		// This test installs no downloads provider package, so the app asks for it to be enabled.
		assertEquals("Download Manager was disabled, please enable it!",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** Taps "check for update" and returns the message of the upgrade screen the check opens. */
	private static String upgradeDialogAfterCheck(AboutActivity about) throws Exception {
		// Cleared so the wait below matches only the screen this check opens.
		shadowOf(app()).clearNextStartedActivities();
		about.findViewById(R.id.button_check_update).performClick();
		final Intent[] next = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The assignment keeps the found intent for after the wait.
				return (next[0] = shadowOf(app()).getNextStartedActivity()) != null;
			}
		});
		assertEquals(UpgradeActivity.class.getName(), next[0].getComponent().getClassName());
		// Building the upgrade screen shows its dialog, whose message tells up-to-date from a new
		// version.
		Robolectric.buildActivity(UpgradeActivity.class, next[0]).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		return shadowOf(dialog).getMessage().toString();
	}
}
