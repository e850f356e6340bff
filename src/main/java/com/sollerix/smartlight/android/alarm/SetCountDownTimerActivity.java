/*
 * Lets the user pick hours, minutes and an on/off action on three wheels and sends them to the
 * module as a single count-down timer. retrieveDatas restores the three wheel positions from the
 * saved state or the intent. setupViews builds the wheels and selects those positions, and
 * onChanged keeps the position fields in step as the user scrolls. The submit button runs
 * setCountDownTimer, which turns the positions into a duration and an action payload on a
 * background task and closes the screen only when the alarm manager reports success.
 */
package com.sollerix.smartlight.android.alarm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.Welrerio.smartlight.R;
import com.hf.lib.util.HexBin;
import com.sollerix.iots.HFIotSystem;
import com.sollerix.iots.alarmclock.CountDownTimer;
import com.sollerix.iots.alarmclock.IAlarmManager;
import com.sollerix.iots.exception.HFIotsException;
import com.sollerix.smartlight.adapter.CountDownTimerWheelAdapter;
import com.sollerix.smartlight.android.base.BaseModuleBackActivity;
import com.sollerix.smartlight.async.WebAsyncTask;
import com.sollerix.smartlight.utils.ModuleHelper;
import com.sollerix.smartlight.utils.Notifier;

import java.util.ArrayList;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;

/**
 * 设置倒计时界面
 */
public class SetCountDownTimerActivity extends BaseModuleBackActivity implements OnWheelChangedListener {
    /**
     * Keys shared by the launching intent and the saved state for the three wheel positions.
     */
    private static final String EXTRA_HOUR = "EXTRA_HOUR";
    private static final String EXTRA_MINUTE = "EXTRA_MINUTE";
    private static final String EXTRA_ON_OFF = "EXTRA_ON_OFF";

    private WheelView mHourWheelView;
    private WheelView mMinuteWheelView;
    private WheelView mOnOffWheelView;

    private CountDownTimerWheelAdapter mHourAdapter;
    private CountDownTimerWheelAdapter mMinuteAdapter;
    private CountDownTimerWheelAdapter mOnOffAdapter;

    /**
     * Positions double as values because item i of the hour and minute wheels shows i; on/off
     * position 0 is the enabled entry and 1 the disabled one.
     */
    private int mHourPosition;
    private int mMinutePosition;
    private int mOnOffPosition;

    private View mAddView;
    private IAlarmManager mAlarmManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The alarm manager is built from the module and gateway here, before any submit can reach
        // setCountDownTimer.
        mAlarmManager = HFIotSystem.getAlarmManager(mModule, mGateway);
        setContentView(R.layout.activity_set_countdown_timer);
        setTitle(R.string.set_count_down_timer);

        setupViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable(EXTRA_HOUR, mHourPosition);
        outState.putSerializable(EXTRA_MINUTE, mMinutePosition);
        outState.putSerializable(EXTRA_ON_OFF, mOnOffPosition);
    }

    @Override
    protected void retrieveDatas(Intent intent, Bundle savedInstanceState) {
        super.retrieveDatas(intent, savedInstanceState);

        if (savedInstanceState != null) {
            // The defaults are hour 1, minute 0 and the first on/off entry, so a screen started
            // without extras shows a one-hour timer.
            mHourPosition = savedInstanceState.getInt(EXTRA_HOUR, 1);
            mMinutePosition = savedInstanceState.getInt(EXTRA_MINUTE);
            mOnOffPosition = savedInstanceState.getInt(EXTRA_ON_OFF);
        } else {
            mHourPosition = getIntent().getIntExtra(EXTRA_HOUR, 1);
            mMinutePosition = getIntent().getIntExtra(EXTRA_MINUTE, 0);
            mOnOffPosition = getIntent().getIntExtra(EXTRA_ON_OFF, 0);
        }
    }

    private void setupViews() {
        mAddView = findViewById(R.id.button_submit);
        mAddView.setOnClickListener(this);

        mHourWheelView = (WheelView) findViewById(R.id.wheelView_hour);
        mMinuteWheelView = (WheelView) findViewById(R.id.wheelView_minute);
        mOnOffWheelView = (WheelView) findViewById(R.id.wheelView_on_off);

        setupWheelView(mHourWheelView);
        setupWheelView(mMinuteWheelView);
        setupWheelView(mOnOffWheelView);

        // This must follow setupWheelView, which makes every wheel cyclic, so that the two-entry
        // on/off wheel does not wrap.
        mOnOffWheelView.setCyclic(false);

        ArrayList<String> items = new ArrayList<>();

        // The hour labels are 00-23 and the minute labels 00-59, zero-padded to two digits.
        for (int i = 0; i < 24; i++) {
            items.add(String.format("%02d", i));
        }

        mHourAdapter = new CountDownTimerWheelAdapter(this, items);
        items.clear();

        for (int i = 0; i < 60; i++) {
            items.add(String.format("%02d", i));
        }

        mMinuteAdapter = new CountDownTimerWheelAdapter(this, items);
        items.clear();

        items.add(getString(R.string.enabled));
        items.add(getString(R.string.disabled));

        mOnOffAdapter = new CountDownTimerWheelAdapter(this, items);

        mHourWheelView.setViewAdapter(mHourAdapter);
        mMinuteWheelView.setViewAdapter(mMinuteAdapter);
        mOnOffWheelView.setViewAdapter(mOnOffAdapter);

        // Selects the positions held in the fields, so a restored screen shows the wheels where
        // they were left.
        mHourWheelView.setCurrentItem(mHourPosition);
        mMinuteWheelView.setCurrentItem(mMinutePosition);
        mOnOffWheelView.setCurrentItem(mOnOffPosition);
    }

    private void setupWheelView(WheelView wheelView) {
        wheelView.setCyclic(true);
        wheelView.setWheelBackground(R.drawable.transparent);
        wheelView.setWheelForeground(R.drawable.transparent);
        wheelView.setShadowColor(0, 0, 0);
        wheelView.addChangingListener(this);
    }

    /**
     * Marks the new item as selected in the wheel's adapter and redraws the wheel so the highlight
     * moves. It then stores the position for whichever wheel changed.
     */
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        ((CountDownTimerWheelAdapter) wheel.getViewAdapter()).setSelect(newValue);
        wheel.invalidateWheel(true);

        if (wheel == mHourWheelView) {
            mHourPosition = newValue;
        } else if (wheel == mMinuteWheelView) {
            mMinutePosition = newValue;
        } else if (wheel == mOnOffWheelView) {
            mOnOffPosition = newValue;
        }
    }

    @Override
    public void onClick(View view) {
        // super.onClick runs first for anything the base handles; only the submit button is
        // handled here.
        super.onClick(view);

        if (view == mAddView) {
            setCountDownTimer();
        }
    }

    private void setCountDownTimer() {
        // A virtual module gets the failure toast without any request being sent.
        if (ModuleHelper.isVirtualModule(mModule)) {
            Notifier.showShortToast(R.string.tips_set_failure);
        } else {
            new WebAsyncTask(this) {
                @Override
                protected Boolean onDoInBackground() {

                    // Duration in ms from the two positions: hour 1 and minute 30 give (60 + 30) *
                    // 60 * 1000 = 5,400,000. The largest, 23:59, gives 86,340,000, which still
                    // fits in an int.
                    long timeMillis = (mHourPosition * 60 + mMinutePosition) * 60 * 1000;
                    CountDownTimer countDownTimer = new CountDownTimer(timeMillis);
                    countDownTimer.setEnabled(true);
                    // Position 0 (enabled) sends the content from genAlarmContentOfOpenDevice, and
                    // any other position sends the content from genAlarmContentOfCloseDevice, each
                    // converted from hex to bytes.
                    countDownTimer.setBeginContents(HexBin.stringToBytes(mOnOffPosition == 0
                            ? ModuleHelper.genAlarmContentOfOpenDevice(mModule)
                            : ModuleHelper.genAlarmContentOfCloseDevice(mModule)));

                    // Stays false when the call throws, so an HFIotsException reaches
                    // onPostExecute as a failure.
                    Boolean result = false;

                    try {
                        result = mAlarmManager.setCountDownTimer(mModule, countDownTimer);
                    } catch (HFIotsException e) {
                        e.printStackTrace();
                    }

                    return result;
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    super.onPostExecute(success);

                    // On success the screen closes; on failure it stays open with the wheel
                    // positions unchanged.
                    if (success) {
                        Notifier.showShortToast(R.string.tips_set_success);

                        SetCountDownTimerActivity.this.finish();
                    } else {
                        Notifier.showShortToast(R.string.tips_set_failure);
                    }
                }
            }.execute();
        }
    }
}
