/*
 * Shows a module's alarm clocks and its count-down timer in one list and opens editors for them.
 * onResume starts a background read from the alarm manager, and the adapter's rows are replaced
 * only when that read succeeds. Tapping a row opens the timer viewer or the clock editor. The row
 * switch sends a changed copy of the item to the device and updates the row only on success. Both
 * background tasks use the IAlarmManager fetched once in onCreate for the module and its gateway.
 */
package com.sollerix.smartlight.android.alarm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.Welrerio.smartlight.R;
import com.sollerix.iots.HFIotSystem;
import com.sollerix.iots.alarmclock.AlarmClock;
import com.sollerix.iots.alarmclock.CountDownTimer;
import com.sollerix.iots.alarmclock.IAlarmManager;
import com.sollerix.iots.exception.HFIotsException;
import com.sollerix.smartlight.adapter.AlarmClockAdapter;
import com.sollerix.smartlight.android.base.BaseModuleBackActivity;
import com.sollerix.smartlight.async.WebAsyncTask;
import com.sollerix.smartlight.utils.Notifier;
import com.sollerix.smartlight.widget.SlideSwitcher;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists a module's alarm clocks and its count-down timer as the device holds them. The list is
 * read again from the device whenever this screen shows, so what the editors changed appears.
 */
public class AlarmClockManagementActivity extends BaseModuleBackActivity implements
        AdapterView.OnItemClickListener, AlarmClockAdapter.OnItemSwitchChangedListener {

    private ListView mListView;
    private View mAddAlarmClockButton;
    private View mAddCountDownTimerButton;
    private AlarmClockAdapter mAdapter;
    private IAlarmManager mAlarmManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_clock_management);
        setTitle(R.string.timer_setting);

        // Kept for the whole screen; every read and write below goes through it.
        mAlarmManager = HFIotSystem.getAlarmManager(mModule, mGateway);

        mListView = (ListView) findViewById(R.id.listView_alarm_clock);
        mAddAlarmClockButton = findViewById(R.id.button_add_alarm_clock);
        mAddCountDownTimerButton = findViewById(R.id.button_add_count_down_timer);

        // Starts empty; rows arrive from loadAlarmClocks, which first runs in onResume right after
        // onCreate.
        mAdapter = new AlarmClockAdapter(this, mModule, new ArrayList<AlarmClock>());
        mAdapter.setOnItemSwitchChangedListener(this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        // Both buttons report to onClick, which passes each click to the base class before
        // checking which button it came from.
        mAddAlarmClockButton.setOnClickListener(this);
        mAddCountDownTimerButton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadAlarmClocks();
    }

    private void loadAlarmClocks() {
        new ModelessWebAsyncTask() {
            // Collected per task in the background and handed to the adapter only on the UI
            // thread, so a running load never changes rows while they are being drawn.
            private List<AlarmClock> alarmClocks = new ArrayList<AlarmClock>();

            @Override
            protected Boolean onDoInBackground() {
                try {
                    alarmClocks.addAll(mAlarmManager.getAllAlarmClocks(mModule));
                    CountDownTimer countDownTimer = mAlarmManager.getCountDownTimer(mModule);
                    if (countDownTimer != null) {
                        // Added after the clocks, so the timer, when there is one, is always the
                        // last row.
                        alarmClocks.add(countDownTimer);
                    }
                    return true;
                } catch (HFIotsException e) {
                    e.printStackTrace();
                    // On failure the rows already shown stay as they were.
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (Boolean.TRUE.equals(result)) {
                    mAdapter.clear();
                    mAdapter.addAll(alarmClocks);
                    mAdapter.notifyDataSetChanged();
                }
            }
        }.execute();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == mAddAlarmClockButton) {
            Intent intent = newStartModuleActivityIntent(this, SetAlarmClockActivity.class);
            // Action 1 opens the editor for a new clock, so no clock is passed.
            intent.putExtra("EXTRA_ACTION", 1);
            startActivity(intent);
        } else if (v == mAddCountDownTimerButton) {
            startActivity(newStartModuleActivityIntent(this, SetCountDownTimerActivity.class));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AlarmClock alarmClock = mAdapter.getItem(position);
        Intent intent;
        // Checked before the clock branch because a CountDownTimer is also held in the list as an
        // AlarmClock.
        if (alarmClock instanceof CountDownTimer) {
            intent = newStartModuleActivityIntent(this, ViewCountDownTimerActivity.class);
        } else {
            intent = newStartModuleActivityIntent(this, SetAlarmClockActivity.class);
            // any action but 1 edits the clock
            intent.putExtra("EXTRA_ACTION", 2);
        }
        // Passed to both the viewer and the editor, so each opens on the tapped item.
        intent.putExtra("EXTRA_ALARM_CLOCK", alarmClock);
        startActivity(intent);
    }

    /**
     * Sends the clock with the new enabled state. The rows are bound again afterwards, so a
     * failure puts the switch back.
     */
    @Override
    public void onItemSwitchChanged(SlideSwitcher switcher, int position, final boolean on) {
        // A copy is changed so that the adapter's item keeps its old state until the device
        // accepts the new one.
        final AlarmClock alarmClock = mAdapter.getItem(position).clone();
        alarmClock.setEnabled(on);
        new WebAsyncTask(this) {

            @Override
            protected Boolean onDoInBackground() {
                try {
                    // a count-down timer has its own command
                    if (alarmClock instanceof CountDownTimer) {
                        return mAlarmManager.setCountDownTimer(mModule, (CountDownTimer) alarmClock);
                    }
                    return mAlarmManager.setAlarmClock(mModule, alarmClock);
                } catch (HFIotsException e) {
                    e.printStackTrace();
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (Boolean.TRUE.equals(result)) {
                    // Replaces the row's item with the changed copy.
                    mAdapter.update(alarmClock);
                    Notifier.showShortToast(R.string.tips_set_success);
                } else {
                    Notifier.showShortToast(R.string.tips_set_failure);
                }
                // Called in both branches, so each row binds again to its adapter item.
                mAdapter.notifyDataSetChanged();
            }
        }.execute();
    }
}
