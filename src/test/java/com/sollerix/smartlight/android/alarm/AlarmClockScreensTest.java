/*
 * Drives the alarm, countdown and alarm-list screens through Robolectric as a user would, then
 * reads what each lamp stored back through the alarm manager from HFIotSystem. Every test first
 * gets its lamp from lamp(), which waits for the module DAO to show it online. Screens are built
 * by open(), and the worker-thread results are awaited by waitFor(). That helper pumps the main
 * looper until a condition holds, because replies arrive from sockets on other threads. StandIns
 * is started once for the whole class, so the tests share its devices, and each test uses a
 * different lamp MAC so stored alarms stay apart.
 */
package com.sollerix.smartlight.android.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.Welrerio.smartlight.R;
import com.hf.lib.util.HexBin;
import com.sollerix.iots.HFIotSystem;
import com.sollerix.iots.alarmclock.AlarmClock;
import com.sollerix.iots.alarmclock.CountDownTimer;
import com.sollerix.iots.alarmclock.IAlarmManager;
import com.sollerix.iots.info.Module;
import com.sollerix.smartlight.android.SmartLightingApplication;
import com.sollerix.smartlight.widget.SlideSwitcher;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import kankan.wheel.widget.WheelView;
import standin.Devices;
import standin.StandIns;

/**
 * The alarm and countdown screens of a lamp, driven as a user does, against the stand-in lamps
 * (each test its own lamp); what the lamp then holds is read back through its alarm manager.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmClockScreensTest {

	/**
	 * MAC of the child module built by hand in the Zigbee test and placed behind the gateway.
	 */
	private static final String ZIGBEE_MAC = "00124B0000010001";

	@BeforeClass
	public static void startStandIns() throws Exception {
		// Runs once before any test, so all tests talk to the same StandIns.devices; a lamp that
		// one test fills with alarms is not reused by another.
		StandIns.main(new String[0]);
	}

	@Test
	public void editorWritesNewAlarmsIntoFreeSlotsAndDeletesThem() throws Exception {
		Module lamp = lamp(Devices.MAC_CT);
		// The null second argument means no gateway; the Zigbee test passes its gateway here
		// instead.
		IAlarmManager alarms = HFIotSystem.getAlarmManager(lamp, null);

		// one-time tab: begin date and time through the pickers, end switch off
		SetAlarmClockActivity editor = open(SetAlarmClockActivity.class, lamp, null, null);
		// With no clock extra, the editor opens on the one-time fragment and hides delete, since
		// there is nothing to delete.
		assertTrue(fragment(editor) instanceof OneTimeClockFragment);
		assertEquals(View.INVISIBLE, editor.findViewById(R.id.button_delete).getVisibility());
		// A non-zero width proves the text was laid out and not collapsed.
		assertTrue(editor.findViewById(R.id.textView_alarm_clock_begin_time).getWidth() > 0);
		editor.findViewById(R.id.textView_alarm_clock_begin_time).performClick();
		// Idling lets the dialog posted by the click exist before getLatestDialog reads it.
		idle();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(23, 55);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		editor.findViewById(R.id.textView_alarm_clock_begin_date).performClick();
		idle();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months start at 0, so month 11 reads back as "12" in the text below.
		date.updateDate(2024, 11, 31);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("23:55", text(editor, R.id.textView_alarm_clock_begin_time));
		assertEquals("12-31", text(editor, R.id.textView_alarm_clock_begin_date));
		editor.findViewById(R.id.slide_switcher_alarm_clock_end).performClick();
		submit(editor);
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		// The lamp had no alarms, so the new one takes slot 0 and the next one takes slot 1.
		AlarmClock once = alarms.getAlarmClock(lamp, 0);
		// The one-time tab stores type 3, and the repeat tab below stores type 4.
		assertEquals(3, once.getType());
		// begin was set later than any end: the lamp gets them swapped, each with its content
		assertEquals("12-31 23:55", once.getEndDate() + " " + once.getEndTime());
		// Comparing hex strings instead of byte arrays gives readable failure messages.
		assertEquals("FE0600028201", HexBin.bytesToString(once.getEndContents()));
		assertEquals("FD02000105", HexBin.bytesToString(once.getBeginContents()));

		// repeat tab: every day preset, Sunday (day 1) unticked; goes to the next free slot
		editor = open(SetAlarmClockActivity.class, lamp, null, null);
		// Switching tabs commits a fragment transaction, which only lands after idle().
		editor.findViewById(R.id.radioButton_2).performClick();
		idle();
		assertTrue(fragment(editor) instanceof RepeatAlarmClockFragment);
		editor.findViewById(R.id.checkBox_alarm_clock_day_1).performClick();
		submit(editor);
		AlarmClock weekly = alarms.getAlarmClock(lamp, 1);
		assertEquals(4, weekly.getType());
		assertTrue(weekly.isRepeat() && weekly.isEnabled());
		assertEquals("[1, 2, 3, 4, 5, 6]", weekly.getWeekdays().toString());

		// editing a weekly clock opens its tab; delete asks first
		editor = open(SetAlarmClockActivity.class, lamp, weekly, 2);
		assertTrue(fragment(editor) instanceof RepeatAlarmClockFragment);
		editor.findViewById(R.id.button_delete).performClick();
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The delete runs off the main thread, so the test waits for finish() rather than checking
		// at once.
		waitFinishing(editor);
		// The result action 3 tells the caller that the clock was deleted, not saved.
		assertEquals(3, shadowOf(editor).getResultIntent().getIntExtra("EXTRA_ACTION", 0));
		assertNull(alarms.getAlarmClock(lamp, 1));
		assertEquals(1, alarms.getAllAlarmClocks(lamp).size());
		// the list of a lamp that never had a countdown shows the alarm alone
		final ListView list = (ListView) open(AlarmClockManagementActivity.class, lamp, null, null)
				.findViewById(R.id.listView_alarm_clock);
		// Rows appear only after the background load, hence the wait before counting.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getChildCount() > 0;
			}
		});
		// A count of 1 shows that no countdown row is added when the lamp has none.
		assertEquals(1, list.getAdapter().getCount());

		// a full lamp: six alarms
		for (int id = 1; id < 6; id++) {
			AlarmClock clock = once.clone();
			clock.setId(id);
			assertTrue(alarms.setAlarmClock(lamp, clock));
		}
		editor = open(SetAlarmClockActivity.class, lamp, null, null);
		// Clicked directly instead of through submit(), because a full lamp must keep the editor
		// open and submit() would wait forever for finish().
		editor.findViewById(R.id.button_submit).performClick();
		waitFor(toast(R.string.tips_set_alarm_clock_failure_no_space));
		assertFalse(editor.isFinishing());
		assertEquals(6, alarms.getAllAlarmClocks(lamp).size());
	}

	@Test
	public void zigbeeLampTakesARepeatAlarmThroughItsGateway() throws Exception {
		// The gateway is looked up like any Wi-Fi lamp; only the child behind it is built by hand.
		Module gateway = lamp(Devices.MAC_GATEWAY);
		Module child = new Module();
		child.setMac(ZIGBEE_MAC);
		child.setType(0x30008);
		child.setGateway(gateway.getMac());
		// The network address lets the gateway route the alarm to this child.
		child.setNetworkAddress(Devices.NWK_FIRST_ZIGBEE);
		// Built here rather than with open() because the editor also needs the gateway extra.
		Intent intent = new Intent().putExtra("EXTRA_MODULE_INFO", child).putExtra("EXTRA_GATEWAY_INFO", gateway);
		SetAlarmClockActivity editor = Robolectric.buildActivity(SetAlarmClockActivity.class, intent).setup().get();
		editor.findViewById(R.id.radioButton_2).performClick();
		idle();
		editor.findViewById(R.id.slide_switcher_alarm_clock_begin).performClick();
		submit(editor);
		// The manager gets the gateway too, so the read goes through the gateway just as the write
		// did.
		List<AlarmClock> stored = HFIotSystem.getAlarmManager(child, gateway).getAllAlarmClocks(child);
		assertEquals(1, stored.size());
		assertEquals(4, stored.get(0).getType());
		assertEquals("0000000000", HexBin.bytesToString(stored.get(0).getEndContents()));
	}

	@Test
	public void managementListsTogglesAndOpensTheEditors() throws Exception {
		Module lamp = lamp(Devices.MAC_RGB);
		IAlarmManager alarms = HFIotSystem.getAlarmManager(lamp, null);
		// The clock is stored straight through the manager in slot 2, so the list must read it
		// back from the lamp.
		AlarmClock clock = new AlarmClock();
		clock.setId(2);
		clock.setType(4);
		clock.setEnabled(true);
		clock.setRepeat(true);
		clock.addWeekday(3);
		clock.setBeginTime("07:30");
		clock.setEndTime("08:00");
		clock.setBeginContents(HexBin.stringToBytes("FE0600028201"));
		clock.setEndContents(HexBin.stringToBytes("FE0600028200"));
		assertTrue(alarms.setAlarmClock(lamp, clock));
		// Two hours, given in milliseconds: 2 * 3600 * 1000 = 7,200,000.
		CountDownTimer timer = new CountDownTimer(2 * 3600 * 1000L);
		timer.setEnabled(true);
		timer.setBeginContents(HexBin.stringToBytes("FE0600028200"));
		assertTrue(alarms.setCountDownTimer(lamp, timer));

		Intent intent = new Intent().putExtra("EXTRA_MODULE_INFO", lamp);
		ActivityController<AlarmClockManagementActivity> controller = Robolectric
				.buildActivity(AlarmClockManagementActivity.class, intent).setup();
		AlarmClockManagementActivity screen = controller.get();
		final ListView list = (ListView) screen.findViewById(R.id.listView_alarm_clock);
		// Exactly two rows are expected: the alarm first, then the countdown.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getChildCount() == 2;
			}
		});
		assertEquals("07:30", ((TextView) list.getChildAt(0).findViewById(R.id.textView_alarm_clock_begin_time)).getText());
		assertTrue(((TextView) list.getChildAt(1).findViewById(R.id.textView_alarm_clock_begin_time)).getText()
				.toString().endsWith("min left"));
		// an enabled row keeps its switch at its size and its texts; a row reused from the countdown shows its end
		View row = list.getChildAt(0);
		View rowSwitch = row.findViewById(R.id.slide_switcher_alarm_clock_enabled);
		// The row switch is laid out twice as wide as it is high.
		assertEquals(2 * rowSwitch.getHeight(), rowSwitch.getWidth());
		assertTrue(row.findViewById(R.id.textView_alarm_clock_begin_time).getWidth() > 0);
		// The countdown row is passed back as the convertView for position 0, so the adapter must
		// make the end views visible again instead of keeping the countdown's hidden state.
		View reused = list.getAdapter().getView(0, list.getAdapter().getView(1, null, list), list);
		assertEquals(View.VISIBLE, reused.findViewById(R.id.textView_alarm_clock_end_time).getVisibility());
		assertEquals(View.VISIBLE, reused.findViewById(R.id.textView_alarm_clock_end_enabled).getVisibility());

		// the row switch disables the alarm on the lamp
		final SlideSwitcher switcher = (SlideSwitcher) list.getChildAt(0).findViewById(R.id.slide_switcher_alarm_clock_enabled);
		// The click sends the change to the lamp; the success toast marks the reply, and only
		// after it is the stored value checked.
		switcher.performClick();
		waitFor(toast(R.string.tips_set_success));
		assertFalse(alarms.getAlarmClock(lamp, 2).isEnabled());

		// tapping rows and the add buttons opens the editors
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(SetAlarmClockActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(2, ((AlarmClock) next.getSerializableExtra("EXTRA_ALARM_CLOCK")).getId());
		// The default of 1 makes a result of 2 prove that the edit action was set, not the add
		// action.
		assertEquals(2, next.getIntExtra("EXTRA_ACTION", 1));
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals(ViewCountDownTimerActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		screen.findViewById(R.id.button_add_alarm_clock).performClick();
		next = shadowOf(screen).getNextStartedActivity();
		// The default of 0 makes a result of 1 prove that the add action was set.
		assertEquals(1, next.getIntExtra("EXTRA_ACTION", 0));
		assertEquals(Devices.MAC_RGB, ((Module) next.getSerializableExtra("EXTRA_MODULE_INFO")).getMac());
		screen.findViewById(R.id.button_add_count_down_timer).performClick();
		assertEquals(SetCountDownTimerActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		// back from an editor that deleted the alarm: the list is read again
		assertTrue(alarms.deleteAlarmClock(lamp, 2));
		// Pause and resume stand in for coming back from an editor, so the list must reload on
		// resume.
		controller.pause().resume();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getChildCount() == 1;
			}
		});

		// a lamp that does not answer: the switch goes back
		StandIns.devices.setOnline(Devices.MAC_RGB, false);
		try {
			SlideSwitcher countdownSwitch = (SlideSwitcher) list.getChildAt(0)
					.findViewById(R.id.slide_switcher_alarm_clock_enabled);
			countdownSwitch.performClick();
			// The switch flips at once on the click, before the lamp has answered.
			assertFalse(countdownSwitch.isOn());
			waitFor(toast(R.string.tips_set_failure));
			idle();
			// The row is looked up again because the list may rebuild its child views once the
			// failure comes back.
			assertTrue(((SlideSwitcher) list.getChildAt(0).findViewById(R.id.slide_switcher_alarm_clock_enabled)).isOn());
		} finally {
			StandIns.devices.setOnline(Devices.MAC_RGB, true);
		}
		// The failed toggle left the countdown enabled on the lamp.
		assertTrue(alarms.getCountDownTimer(lamp).isEnabled());
	}

	@Test
	public void countdownIsSetShownCancelledAndEnds() throws Exception {
		Module lamp = lamp(Devices.MAC_RGBW);
		IAlarmManager alarms = HFIotSystem.getAlarmManager(lamp, null);

		SetCountDownTimerActivity setter = open(SetCountDownTimerActivity.class, lamp, null, null);
		((WheelView) setter.findViewById(R.id.wheelView_hour)).setCurrentItem(0);
		((WheelView) setter.findViewById(R.id.wheelView_minute)).setCurrentItem(5);
		((WheelView) setter.findViewById(R.id.wheelView_on_off)).setCurrentItem(1);
		submit(setter);
		CountDownTimer timer = alarms.getCountDownTimer(lamp);
		assertTrue(timer.isEnabled());
		// The trigger lies about five minutes ahead; the delta of 2 allows for the seconds between
		// submit and this read.
		assertEquals(5 * 60, (timer.getTriggerTime() - System.currentTimeMillis()) / 1000, 2);
		assertEquals("FE0600028200", HexBin.bytesToString(timer.getBeginContents()));

		// the time left ticks; cancel asks, then disables the countdown on the lamp
		ViewCountDownTimerActivity view = open(ViewCountDownTimerActivity.class, lamp, timer, null);
		// After 600 ms of ticks the screen shows 0 hours and 4 minutes, because 300 s minus the
		// elapsed seconds leaves 4 full minutes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals("00", text(view, R.id.textView_1));
		assertEquals("04", text(view, R.id.textView_3));
		view.findViewById(R.id.button_delete).performClick();
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFinishing(view);
		assertFalse(alarms.getCountDownTimer(lamp).isEnabled());

		// under 20 s left the screen asks the lamp, and closes once the countdown is gone
		CountDownTimer ending = new CountDownTimer(10 * 1000L);
		ending.setEnabled(true);
		StandIns.devices.relay(Devices.MAC_RGBW, HexBin.stringToBytes("FE02000107"));
		// After this relay the lamp has no countdown, so the query the screen makes will find it
		// gone.
		assertNull(alarms.getCountDownTimer(lamp));
		view = open(ViewCountDownTimerActivity.class, lamp, ending, null);
		// 3.6 s of ticks is enough for the screen to show the short-time text and send its query.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3600));
		assertEquals(view.getString(R.string.in_one_minute), text(view, R.id.textView_2));
		waitFinishing(view);
		assertEquals(view.getString(R.string.tips_count_down_timer_completed), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * The clock extra is always set, even to null; the action is set only when given, so each
	 * screen otherwise falls back to its own default.
	 */
	private static <T extends Activity> T open(Class<T> screen, Module lamp, AlarmClock clock, Integer action) {
		Intent intent = new Intent().putExtra("EXTRA_MODULE_INFO", lamp).putExtra("EXTRA_ALARM_CLOCK", clock);
		if (action != null) {
			intent.putExtra("EXTRA_ACTION", action.intValue());
		}
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		idle();
		return activity;
	}

	private static Object fragment(SetAlarmClockActivity editor) {
		// Finds the fragment in the editor's container, which tells which tab is active.
		return editor.getSupportFragmentManager().findFragmentById(R.id.frameLayout_fragements);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void submit(Activity activity) throws Exception {
		activity.findViewById(R.id.button_submit).performClick();
		waitFinishing(activity);
	}

	private static void waitFinishing(final Activity activity) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		});
	}

	/**
	 * Returns a poll for waitFor, not a check, because toasts appear only after the worker
	 * replies.
	 */
	private static Callable<Boolean> toast(final int text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return SmartLightingApplication.mContext.getString(text).equals(ShadowToast.getTextOfLatestToast());
			}
		};
	}

	/** A lamp as the app's heartbeat found it on the LAN. */
	private static Module lamp(final String mac) throws Exception {
		// The heartbeat fills the DAO asynchronously; before it has both a local IP and the online
		// flag, commands to the lamp could not be sent.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Module m = SmartLightingApplication.mModuleDao.getModule(mac);
				return m != null && m.getLocalIp() != null && m.getOnline();
			}
		});
		return SmartLightingApplication.mModuleDao.getModule(mac);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper while worker threads and sockets answer, at most 20 s. */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline is 20 s in nanoseconds, read from nanoTime so that changes to the wall
		// clock cannot shift it.
		long end = System.nanoTime() + 20000000000L;
		while (!condition.call()) {
			assertTrue("timed out", System.nanoTime() < end);
			idle();
			// The sleep hands real time to worker threads; idle() alone only runs tasks already
			// posted.
			Thread.sleep(20);
		}
		// A last idle runs the callbacks that were posted as the condition became true.
		idle();
	}
}
