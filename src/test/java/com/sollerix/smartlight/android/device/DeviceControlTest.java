package com.sollerix.smartlight.android.device;

import static com.sollerix.smartlight.android.device.DeviceCenterTest.control;
import static com.sollerix.smartlight.android.device.DeviceCenterTest.home;
import static com.sollerix.smartlight.android.device.DeviceCenterTest.idle;
import static com.sollerix.smartlight.android.device.DeviceCenterTest.lamp;
import static com.sollerix.smartlight.android.device.DeviceCenterTest.next;
import static com.sollerix.smartlight.android.device.DeviceCenterTest.open;
import static com.sollerix.smartlight.android.device.DeviceCenterTest.slide;
import static com.sollerix.smartlight.android.device.DeviceCenterTest.waitFor;
import static com.sollerix.smartlight.android.device.DeviceCenterTest.zigbee;
import static com.sollerix.smartlight.android.device.DeviceCenterTest.ZIGBEE_CT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Welrerio.smartlight.R;
import com.sollerix.commons.utils.Preferencer;
import com.sollerix.iots.HFIotSystem;
import com.sollerix.iots.HFConfigration;
import com.sollerix.iots.info.MessageReceiver;
import com.sollerix.iots.info.Module;
import com.sollerix.iots.info.User;
import com.sollerix.smartlight.StandInSetup;
import com.sollerix.smartlight.android.SmartLightingApplication;
import com.sollerix.smartlight.android.service.DemonService;
import com.sollerix.smartlight.controler.impl.BaseWifiController;
import com.sollerix.smartlight.utils.ModuleHelper;
import com.sollerix.smartlight.widget.AbsSwitcher;
import com.sollerix.smartlight.widget.ColorThermometryIndicatorView;
import com.sollerix.smartlight.widget.RingColorPicker;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import standin.Devices;

/**
 * The control screen of a lamp, its settings screen and the smart-link screen, reached from the
 * device center as a user would, each checked on the screen and on the stand-in devices.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the saved photo as the device does
public class DeviceControlTest {

	@BeforeClass
	public static void standIns() throws Exception {
		DeviceCenterTest.standIns();
	}

	@Before
	public void clearClicks() {
		// A fresh DeviceCenterTest is made only to run its per-test reset.
		new DeviceCenterTest().clearClicks();
	}


	static Callable<Boolean> toast(final int text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// Only the newest toast is compared, so an earlier toast with the same text does
				// not satisfy the wait.
				return RuntimeEnvironment.getApplication().getString(text).equals(ShadowToast.getTextOfLatestToast());
			}
		};
	}

	static void switchOn(final Activity control, Callable<Boolean> done) throws Exception {
		// The switch sends its command in the background; done decides when the device has it, and
		// the extra idle runs whatever the screen queues afterwards.
		control.findViewById(R.id.switcher_1).performClick();
		waitFor(done);
		idle(300);
	}

	@Test
	public void controlPages() throws Exception {
		DeviceCenterActivity home = home();
		final DeviceControlActivity ct = control(home, 1, Devices.MAC_CT);
		switchOn(ct, new Callable<Boolean>() {
			public Boolean call() {
				return lamp(Devices.MAC_CT)[0] == 1;
			}
		});
		final SeekBar brightness = (SeekBar) ct.findViewById(R.id.seekBar_brightness);
		final SeekBar temperature = (SeekBar) ct.findViewById(R.id.seekBar_color_thermometry);
		// Moves each bar to a fraction of its length; waitFor then requires state entries 4 and 5
		// to equal the two bars' progress.
		slide(brightness, 0.4f);
		slide(temperature, 0.7f);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return lamp(Devices.MAC_CT)[4] == brightness.getProgress() && lamp(Devices.MAC_CT)[5] == temperature.getProgress();
			}
		});
		// With 0.4 and 0.7 of the bars, brightness is expected under 100 and temperature over 50.
		assertTrue(brightness.getProgress() < 100 && temperature.getProgress() > 50);

		// online here but not owned: the local-connection status
		idle(3500);
		ImageView online = (ImageView) ct.findViewById(R.id.imageView_device_online_status);
		assertEquals(2, online.getDrawable().getLevel());
		// The status icon opens a message screen whose text is the local-online tip.
		online.performClick();
		Activity status = open(next(ct));
		assertEquals(ct.getString(R.string.tips_online_device_local),
				((TextView) status.findViewById(R.id.textView_message)).getText().toString());
		ct.findViewById(R.id.imageView_device_list).performClick();
		// Each header icon starts its own screen; next returns the intent most recently started
		// from this one.
		assertEquals(DeviceCenterActivity.class.getName(), next(ct).getComponent().getClassName());
		ct.findViewById(R.id.imageView_device_setting).performClick();
		assertEquals(ModuleSettingActivity.class.getName(), next(ct).getComponent().getClassName());
		ct.findViewById(R.id.imageView_alarm_clock_list).performClick();
		assertEquals("com.sollerix.smartlight.android.alarm.AlarmClockManagementActivity",
				next(ct).getComponent().getClassName());

		// RGB+CT: the colour ring, the next page (CT) and back, the RGB mode
		final DeviceControlActivity rgb = control(home, 1, Devices.MAC_RGB_CT);
		switchOn(rgb, new Callable<Boolean>() {
			public Boolean call() {
				return lamp(Devices.MAC_RGB_CT)[0] == 1;
			}
		});
		RingColorPicker ring = (RingColorPicker) rgb.findViewById(R.id.ringColorPicker_1);
		// An offscreen bitmap the ring is drawn into after each touch, as the screen would draw a
		// frame.
		Canvas frame = new Canvas(Bitmap.createBitmap(ring.getWidth(), ring.getHeight(), Bitmap.Config.ARGB_8888));
		long t = android.os.SystemClock.uptimeMillis();
		// The horizontal centre and 5% down from the top, a point on the top of the ring.
		float x = ring.getWidth() / 2f, y = ring.getHeight() * 0.05f;
		ring.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		ring.draw(frame);
		ring.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, x, y, 0));
		ring.draw(frame);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				int[] s = lamp(Devices.MAC_RGB_CT);
				// The touch is sent once the lamp's three colour entries are no longer all 255.
				return !(s[1] == 255 && s[2] == 255 && s[3] == 255);
			}
		});
		// On the first (RGB) page the previous button is hidden; on the last (CT) page the next
		// button is.
		assertEquals(View.GONE, rgb.findViewById(R.id.button_previous).getVisibility());
		rgb.findViewById(R.id.button_next).performClick();
		idle(1000);
		assertTrue(rgb.getSupportFragmentManager().findFragmentById(R.id.frameLayout_fragements) instanceof WifiCtLightFragment);
		assertEquals(View.GONE, rgb.findViewById(R.id.button_next).getVisibility());
		rgb.findViewById(R.id.button_previous).performClick();
		idle(1000);
		assertTrue(rgb.getSupportFragmentManager().findFragmentById(R.id.frameLayout_fragements) instanceof WifiRgbLightFragment);
		rgb.findViewById(R.id.imageView_rgb_mode_setting).performClick();
		Activity mode = open(next(rgb));
		((GridView) mode.findViewById(R.id.gridView_1)).performItemClick(null, 1, 1);
		waitFor(toast(R.string.tips_set_success));

		// a Zigbee CT lamp through the gateway
		final DeviceControlActivity zct = control(home, 0, ZIGBEE_CT);
		// A Zigbee CT lamp reached through the gateway gets its own fragment, and its state is
		// read from the gateway's Zigbee record.
		assertTrue(zct.getSupportFragmentManager().findFragmentById(R.id.frameLayout_fragements) instanceof ZigbeeCtLightFragment);
		switchOn(zct, new Callable<Boolean>() {
			public Boolean call() {
				return zigbee(ZIGBEE_CT)[44] == 1;
			}
		});
		slide(zct.findViewById(R.id.seekBar_brightness), 0.5f);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return zigbee(ZIGBEE_CT)[45] != 0;
			}
		});
	}

	@Test
	public void switchLeftBeforeItEndsPollsNoMore() throws Exception {
		Intent intent = control(home(), 1, Devices.MAC_RGB).getIntent();
		// A second screen on the same intent, so it can be paused and stopped right after the
		// switch is clicked.
		ActivityController<DeviceControlActivity> screen = Robolectric.buildActivity(DeviceControlActivity.class, intent).setup();
		final AbsSwitcher switcher = (AbsSwitcher) screen.get().findViewById(R.id.switcher_1);
		switcher.performClick();
		screen.pause().stop();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the device matches whatever the switch now shows, whether or not the
				// command finished before the stop.
				return lamp(Devices.MAC_RGB)[0] == (switcher.isOn() ? 1 : 0);
			}
		});
		// Real time passes first, then 6000 of idle runs any poll that was already scheduled; the
		// check is that the stopped fragment leaves no poll message queued on its timer.
		Thread.sleep(1000);
		idle(6000);
		BaseDeviceControlFragment fragment = (BaseDeviceControlFragment) screen.get().getSupportFragmentManager()
				.findFragmentById(R.id.frameLayout_fragements);
		assertFalse(fragment.mRetrieveModuleStateTimer.hasMessages(0));
	}

	@Test
	public void colourBandShowsTheNewestColourAndTheRingTakesAnyMeasure() throws Exception {
		// the band of the CT page, here on an opaque image so that the whole band shows
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		ColorThermometryIndicatorView band = new ColorThermometryIndicatorView(screen);
		// An opaque white image, so the whole band shows its colour along the top edge.
		band.setImageDrawable(new ColorDrawable(Color.WHITE));
		screen.setContentView(band, new ViewGroup.LayoutParams(160, 160));
		idle(100);
		band.setColor(Color.RED);
		// Real sleep lets the band's colour change finish before it is drawn.
		Thread.sleep(1000);
		assertTrue(redOverBlue(band) > 0);
		// back to an earlier colour before the band caught up
		band.setColor(Color.BLUE);
		// Three changes in quick succession; the band must end on the last one (blue), not on an
		// earlier red.
		band.setColor(Color.RED);
		band.setColor(Color.BLUE);
		Thread.sleep(1000);
		assertTrue(redOverBlue(band) < 0);

		// a ring left no room by its padding, and one measured without a size (in a scroll view)
		RingColorPicker ring = new RingColorPicker(screen);
		// 120 of padding on each side of a 240 view leaves zero room for the ring; the draw must
		// still complete.
		ring.setPadding(120, 120, 120, 120);
		int exactly = View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY);
		ring.measure(exactly, exactly);
		ring.layout(0, 0, 240, 240);
		ring.draw(new Canvas(Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888)));
		ring.setPadding(0, 0, 0, 0);
		int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		// Measured with no size, as in a scroll view, the ring takes no width.
		ring.measure(unspecified, unspecified);
		assertEquals(0, ring.getMeasuredWidth());
	}

	/** The red less the blue along the band's top edge, drawn as the screen draws it. */
	static int redOverBlue(View band) {
		// Draws the band into a bitmap the size of the view and sums over row 2; for a 160-pixel
		// band of pure red the result is 160 × 255 = 40800, for pure blue -40800.
		Bitmap frame = Bitmap.createBitmap(band.getWidth(), band.getHeight(), Bitmap.Config.ARGB_8888);
		band.draw(new Canvas(frame));
		int sum = 0;
		for (int x = 0; x < frame.getWidth(); x++) {
			sum += Color.red(frame.getPixel(x, 2)) - Color.blue(frame.getPixel(x, 2));
		}
		return sum;
	}

	static User signIn() throws Exception {
		User user = new User();
		user.setUserName("owner");
		user.setPassword("secret");
		user.setEmail("owner@example.com");
		user.setAccessKey(HFConfigration.accessKey);
		SmartLightingApplication.mRemoteManager.registerUser(user, SmartLightingApplication.mRemoteManager
				.captchaText(new MessageReceiver(2, "1@1.com")).getCaptchaToken());
		SmartLightingApplication.mRemoteManager.login("owner", "secret");
		// Returns the active user from the DAO after login, which carries the token cloud uses.
		return SmartLightingApplication.mUserDao.getActiveUser();
	}

	/** The module as bound to the account in the cloud. */
	static Module cloud(User owner, String mac) throws Exception {
		// Exact-case MAC match; null when the module is not bound to the account.
		for (Module m : SmartLightingApplication.mRemoteManager.getAllModule(owner.getToken())) {
			if (mac.equals(m.getMac())) {
				return m;
			}
		}
		return null;
	}

	static void confirm(String text) throws InterruptedException {
		// Waits before the dialog is confirmed, so the result toast is not dropped as a repeat of
		// an earlier one.
		Thread.sleep(2100); // the app drops a toast repeated within 2 s of real time (System.currentTimeMillis)
		idle(100);
		// Cleared so toast() can only match the toast this confirmation produces.
		ShadowToast.reset();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null confirms a dialog without text, such as a delete or unbind; a text fills the
		// dialog's EditText first.
		if (text != null) {
			((EditText) shadowOf(dialog).getView()).setText(text);
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void moduleSettings() throws Exception {
		DeviceCenterActivity home = home();
		DeviceControlActivity rgb = control(home, 1, Devices.MAC_RGB);
		rgb.findViewById(R.id.imageView_device_setting).performClick();
		final ModuleSettingActivity settings = open(next(rgb));
		// The type line must match ModuleHelper's text for type code 514.
		assertEquals(ModuleHelper.getModuleTypeString(settings, 514),
				((TextView) settings.findViewById(R.id.textView_type)).getText().toString());
		assertEquals(Devices.MAC_RGB, ((TextView) settings.findViewById(R.id.textView_mac)).getText().toString());
		// The firmware version is read from the lamp after the screen opens, so it is awaited.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "1.0.3".equals(((TextView) settings.findViewById(R.id.textView_firmware)).getText().toString());
			}
		});

		// rename on the LAN; not bound to this user, so no unbind
		assertEquals(View.GONE, settings.findViewById(R.id.button_delete).getVisibility());
		settings.findViewById(R.id.button_edit).performClick();
		confirm("Porch");
		waitFor(toast(R.string.rename_success));
		// The new name is read back from the lamp through the Wi-Fi controller.
		assertEquals("Porch", new BaseWifiController().getName(SmartLightingApplication.mModuleDao.getModule(Devices.MAC_RGB)));

		// background photo, shown again on the next open
		settings.findViewById(R.id.viewGroup_camera_zone).performClick();
		// The photo area starts a capture for a result; a bitmap is returned as its "data" extra.
		Intent capture = shadowOf(settings).getNextStartedActivityForResult().intent;
		shadowOf(settings).receiveResult(capture, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
		// The camera icon hides once a photo is set.
		assertEquals(View.GONE, settings.findViewById(R.id.imageView_camera).getVisibility());
		// Reopening with the same intent must show the saved photo as a bitmap background.
		final Activity again = open(settings.getIntent());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return again.findViewById(R.id.viewGroup_whole_zone).getBackground() instanceof BitmapDrawable;
			}
		});
	}

	@Test
	public void zigbeeSwitchSettings() throws Exception {
		// three more joins bring a Zigbee switch: its own page, then renamed and deleted through the gateway
		for (int i = 0; i < 3; i++) {
			// Three more joins on the gateway; the sixth Zigbee MAC is then a switch.
			Screens.join();
		}
		final String mac = "00124B0000010006";
		DeviceControlActivity control = control(home(), 0, mac);
		assertTrue(control.getSupportFragmentManager().findFragmentById(R.id.frameLayout_fragements) instanceof SwitcherLightFragment);
		switchOn(control, new Callable<Boolean>() {
			public Boolean call() {
				return zigbee(mac)[44] == 1;
			}
		});
		control.findViewById(R.id.imageView_device_setting).performClick();
		ModuleSettingActivity settings = open(next(control));
		settings.findViewById(R.id.button_edit).performClick();
		confirm("Hall");
		waitFor(toast(R.string.rename_success));
		// The name is read as 32 bytes from offset 12 of the Zigbee record, trimmed of padding.
		assertEquals("Hall", new String(zigbee(mac), 12, 32).trim());
		settings.findViewById(R.id.button_delete).performClick();
		confirm(null);
		waitFor(toast(R.string.tips_delete_success));
		// The gateway no longer holds the switch, and the settings screen then returns to the
		// device center.
		assertEquals(null, zigbee(mac));
		assertEquals(DeviceCenterActivity.class.getName(), next(settings).getComponent().getClassName());
	}

	@Test
	public void smartLink() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Saved under "wifi_" plus the network name, so the link screen fills in this password for
		// "Home".
		Preferencer.saveStringPreference(app, "wifi_Home", "secret1");
		final User owner = signIn();
		final DeviceCenterActivity home = home();
		// The third entry of the title menu opens the smart-link screen.
		DeviceCenterTest.titleMenu(home).performItemClick(null, 2, 2);
		final NetworkConnectionActivity link = open(next(home));
		idle(100);
		assertEquals("Home", ((TextView) link.findViewById(R.id.editText_network)).getText().toString());
		assertEquals("secret1", ((TextView) link.findViewById(R.id.editText_password)).getText().toString());
		// Starts the link; the screen finishes when it ends and returns to the device center.
		link.findViewById(R.id.button_1).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return link.isFinishing();
			}
		});
		assertEquals(DeviceCenterActivity.class.getName(), shadowOf(link).getNextStartedActivity().getComponent().getClassName());
		Module added = SmartLightingApplication.mModuleDao.getModule("02AB00000405");
		assertEquals(513, added.getType().intValue());
		assertTrue(lamp("02AB00000405") != null);

		// the new lamp is bound to the account: renamed there too, then unbound
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Each poll idles 2000, giving the app time to bind the new lamp and list it;
				// section 1 of the grid is expected to reach five entries.
				idle(2000);
				return cloud(owner, "02AB00000405") != null && DeviceCenterTest.grid(home, 1).getCount() == 5;
			}
		});
		DeviceControlActivity control = control(home, 1, "02AB00000405");
		control.findViewById(R.id.imageView_device_setting).performClick();
		ModuleSettingActivity settings = open(next(control));
		settings.findViewById(R.id.button_edit).performClick();
		confirm("Desk");
		waitFor(toast(R.string.rename_success));
		// The lamp is bound now, so the rename reaches the cloud copy too.
		assertEquals("Desk", cloud(owner, "02AB00000405").getName());
		Button unbind = (Button) settings.findViewById(R.id.button_delete);
		// For a bound lamp the delete button is labelled unbind.
		assertEquals(settings.getString(R.string.unbind_device), unbind.getText().toString());
		unbind.performClick();
		confirm(null);
		waitFor(toast(R.string.unbind_device_success));
		assertEquals(null, cloud(owner, "02AB00000405"));

		// a link left before it ends tells the closed screen nothing
		DeviceCenterTest.titleMenu(home).performItemClick(null, 2, 2);
		ActivityController<NetworkConnectionActivity> left = Robolectric.buildActivity(NetworkConnectionActivity.class, next(home)).setup();
		idle(100);
		left.get().findViewById(R.id.button_1).performClick();
		// The screen is destroyed while the link still runs; once the linker stops, the closed
		// screen must start nothing.
		left.pause().stop().destroy();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !HFIotSystem.getSmartLinker().isSmartLinking();
			}
		});
		idle(100);
		assertNull(shadowOf(left.get()).getNextStartedActivity());
	}

	@Test
	public void unbindRefusedByTheCloudStartsTheServiceAgain() throws Exception {
		// bound here, then dropped from the account elsewhere: the cloud refuses this unbind
		User owner = StandInSetup.signIn();
		Module lamp = new Module();
		lamp.setMac(Devices.MAC_RGB);
		lamp.setType(514);
		lamp.setFactoryId(Devices.FACTORY_ID);
		Module bound = SmartLightingApplication.mRemoteManager.setModule(owner.getToken(), lamp);
		SmartLightingApplication.mRemoteManager.deleteModule(owner.getToken(), bound.getModuleId());
		// The DAO keeps the module id of a binding already deleted in the cloud, so the unbind
		// below is refused.
		SmartLightingApplication.mModuleDao.saveModule(bound);
		ModuleSettingActivity settings = open(new Intent(RuntimeEnvironment.getApplication(), ModuleSettingActivity.class)
				.putExtra("EXTRA_MODULE_INFO", bound));
		// Cleared so the next started service can only come from the refused unbind.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		settings.findViewById(R.id.button_delete).performClick();
		confirm(null);
		waitFor(toast(R.string.unbind_device_failed));
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// A refused unbind shows the failure toast and starts DemonService again; the ternary
		// makes "none started" a failed equality.
		assertEquals(DemonService.class.getName(), started == null ? null : started.getComponent().getClassName());
	}
}
