/*
 * Edits an alarm clock for a module, taking it from the saved state or the launching intent, or
 * building a default one when none is passed. onCreate fills in a missing end time first.
 * setupViews then checks a radio button, which through onCheckedChanged and showFragment puts
 * either the one-time or the repeat fragment in the container. Each switch hands the chosen
 * fragment a fresh argument Bundle with the module, gateway, group, current alarm and action code.
 * nextHalfHourCalendar rounds times up to the next half-hour mark, both for the default alarm and
 * for a derived end.
 */
package com.sollerix.smartlight.android.alarm;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.RadioGroup;

import com.Welrerio.smartlight.R;
import com.hf.lib.util.HexBin;
import com.sollerix.iots.alarmclock.AlarmClock;
import com.sollerix.smartlight.android.base.BaseModuleBackActivity;
import com.sollerix.smartlight.utils.ModuleHelper;
import com.sollerix.smartlight.utils.Utils;

import java.util.Calendar;

/**
 * 设置闹钟主界面
 */
public class SetAlarmClockActivity extends BaseModuleBackActivity implements RadioGroup.OnCheckedChangeListener {

    private RadioGroup mRadioGroup;
    private FragmentManager mFragmentManager;

    private OneTimeClockFragment mOneTimeClockFragment;
    private RepeatAlarmClockFragment mRepeatAlarmClockFragment;
    /**
     * Fragment now in the container; showFragment compares against it to skip showing the same one
     * again.
     */
    private Fragment mShownFragment;
    private AlarmClock mAlarmClock;
    /**
     * Action code handed on to the fragments; it is 1 when neither the saved state nor the intent
     * carries one.
     */
    private int mAction = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A saved state takes precedence over the intent, so a recreated screen gets back the
        // alarm and action stored by onSaveInstanceState.
        if (savedInstanceState != null) {
            mAlarmClock = (AlarmClock) savedInstanceState.getSerializable("EXTRA_ALARM_CLOCK");
            mAction = savedInstanceState.getInt("EXTRA_ACTION", 1);
        } else {
            mAlarmClock = (AlarmClock) getIntent().getSerializableExtra("EXTRA_ALARM_CLOCK");
            mAction = getIntent().getIntExtra("EXTRA_ACTION", 1);
        }

        if (mAlarmClock != null) {
            // From here on the activity works on the result of clone(), and it is this object that
            // is saved and passed to the fragments.
            mAlarmClock = mAlarmClock.clone();

            // Type 1 entries without an end time get both an end date and an end time; type 2
            // entries only get an end time.
            if (mAlarmClock.getType() == 1) {
                if (mAlarmClock.getEndTime() == null) {
                    Calendar endCalendar;
                    Calendar calendar = Calendar.getInstance();
                    calendar.clear(Calendar.SECOND);

                    // The begin date is split on '-', with the first field as the 1-based month
                    // (hence minus 1) and the second as the day, and the year is left as the
                    // current one. For begin "08-15" at "07:40" the calendar becomes Aug 15 07:40,
                    // and the derived end becomes Aug 15 08:00.
                    calendar.set(Calendar.MONTH, Integer.valueOf(mAlarmClock.getBeginDate().split("-")[0]) - 1);
                    calendar.set(Calendar.DAY_OF_MONTH, Integer.valueOf(mAlarmClock.getBeginDate().split("-")[1]));

                    calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(mAlarmClock.getBeginTime().split(":")[0]));
                    calendar.set(Calendar.MINUTE, Integer.valueOf(mAlarmClock.getBeginTime().split(":")[1]));

                    endCalendar = nextHalfHourCalendar(calendar.getTimeInMillis());
                    Calendar calendarNow = nextHalfHourCalendar(System.currentTimeMillis());

                    // An end earlier than the next half-hour mark after now is replaced by that
                    // mark, so a past begin still yields a future end: begin 07:40 today, checked
                    // at 10:10, gives an end of 10:30.
                    if (endCalendar.before(calendarNow)) {
                        endCalendar = calendarNow;
                    }

                    mAlarmClock.setEndDate(Utils.formatDate(endCalendar));
                    mAlarmClock.setEndTime(Utils.formatTime(endCalendar));
                }
            } else if (mAlarmClock.getType() == 2) {
                if (mAlarmClock.getEndTime() == null) {

                    String endTime;
                    int hour = Integer.valueOf(mAlarmClock.getBeginTime().split(":")[0]);
                    int minute = Integer.valueOf(mAlarmClock.getBeginTime().split(":")[1]);

                    // Rounds the begin time up the same way as nextHalfHourCalendar, but on the
                    // clock text only: 07:10 gives 07:30 and 07:45 gives 08:00.
                    if (minute < 30) {
                        minute = 30;
                    } else {
                        minute = 0;
                        // wrap past midnight so the end time stays a valid clock time
                        hour = (hour + 1) % 24;
                    }

                    endTime = String.format("%02d:%02d", hour, minute);
                    mAlarmClock.setEndTime(endTime);
                }
            }

        } else {
            mAlarmClock = prepareNewAlarmClock();
        }

        // The fragments must exist before setupViews runs, because its initial check() immediately
        // shows one of them.
        mFragmentManager = getSupportFragmentManager();
        mOneTimeClockFragment = new OneTimeClockFragment();
        mRepeatAlarmClockFragment = new RepeatAlarmClockFragment();

        setContentView(R.layout.activity_set_alarm_clock);
        setTitle(R.string.timer_setting);

        setupViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the edited clone and the action under the same keys that onCreate reads back.
        outState.putSerializable("EXTRA_ALARM_CLOCK", mAlarmClock);
        outState.putSerializable("EXTRA_ACTION", mAction);
    }

    private void handleOneTimeAlarmClock() {
        showFragment(mOneTimeClockFragment);
    }

    private void handleRepeatAlarmClock() {
        showFragment(mRepeatAlarmClockFragment);
    }

    private void setupViews() {
        mRadioGroup = (RadioGroup) findViewById(R.id.radioGroup_1);
        // The listener is attached before check(), so the initial check goes through
        // onCheckedChanged and shows the first fragment.
        mRadioGroup.setOnCheckedChangeListener(this);

        // A weekable alarm opens on the repeat tab, and any other alarm on the one-time tab.
        if (mAlarmClock != null && mAlarmClock.isWeekable()) {
            mRadioGroup.check(R.id.radioButton_2);
        } else {
            mRadioGroup.check(R.id.radioButton_1);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        if (checkedId == R.id.radioButton_1) {
            handleOneTimeAlarmClock();
        } else if (checkedId == R.id.radioButton_2) {
            handleRepeatAlarmClock();
        }
    }

    private void showFragment(Fragment fragment) {
        // RadioGroup.check reports the first tab twice, and replacing a fragment with itself takes
        // it out of its container.
        if (fragment == mShownFragment) {
            return;
        }
        mShownFragment = fragment;
        // The arguments are rebuilt on each switch so the fragment gets the current mAlarmClock;
        // mModule, mGateway and mGroupId are inherited fields.
        Bundle args = new Bundle();
        args.putSerializable("EXTRA_MODULE_INFO", mModule);
        args.putSerializable("EXTRA_GATEWAY_INFO", mGateway);
        args.putSerializable("EXTRA_GROUP_INFO", mGroupId);
        args.putSerializable("EXTRA_ALARM_CLOCK", mAlarmClock);
        args.putInt("EXTRA_ACTION", mAction);
        fragment.setArguments(args);

        mFragmentManager.beginTransaction().replace(R.id.frameLayout_fragements, fragment).commit();
    }

    private AlarmClock prepareNewAlarmClock() {
        AlarmClock alarmClock = new AlarmClock();
        // Begin is the next half-hour mark after now and end is the mark after that, 30 minutes
        // later. At 14:10 this gives 14:30 to 15:00, and at 23:45 it gives 00:00 to 00:30 on the
        // next day.
        Calendar beginCalendar = nextHalfHourCalendar(Calendar.getInstance().getTimeInMillis());
        Calendar endCalendar = nextHalfHourCalendar(beginCalendar.getTimeInMillis());

        alarmClock.setId(Integer.MIN_VALUE);
        alarmClock.setBeginDate(Utils.formatDate(beginCalendar));
        alarmClock.setBeginTime(Utils.formatTime(beginCalendar));

        alarmClock.setEndDate(Utils.formatDate(endCalendar));
        alarmClock.setEndTime(Utils.formatTime(endCalendar));

        // Begin carries the content from genAlarmContentOfOpenDevice and end the content from
        // genAlarmContentOfCloseDevice, each turned from a hex string into bytes.
        alarmClock.setBeginContents(HexBin.stringToBytes(ModuleHelper.genAlarmContentOfOpenDevice(mModule)));
        alarmClock.setEndContents(HexBin.stringToBytes(ModuleHelper.genAlarmContentOfCloseDevice(mModule)));

        alarmClock.setEnabled(true);
        alarmClock.setRepeat(false);

        return alarmClock;
    }

    /**
     * Minutes 0-29 go to :30 of the same hour and minutes 30-59 go to :00 of the next hour, so
     * 09:29 gives 09:30 and 09:30 gives 10:00. An hour of 24 is left to Calendar's lenient
     * default, which rolls it to 00 on the next day.
     */
    private Calendar nextHalfHourCalendar(long timeInMillis) {
        int hour;
        int minute;

        Calendar source = Calendar.getInstance();
        source.setTimeInMillis(timeInMillis);
        source.clear(Calendar.SECOND);

        hour = source.get(Calendar.HOUR_OF_DAY);
        minute = source.get(Calendar.MINUTE);

        if (minute < 30) {
            minute = 30;
        } else {
            minute = 0;
            hour++;
        }

        Calendar result = Calendar.getInstance();
        result.setTimeInMillis(source.getTimeInMillis());
        result.set(Calendar.HOUR_OF_DAY, hour);
        result.set(Calendar.MINUTE, minute);

        return result;
    }
}
