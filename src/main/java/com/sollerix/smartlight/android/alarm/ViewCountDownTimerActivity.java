/*
 * Shows the time left on a module's count-down timer with a blinking colon, and lets the user
 * cancel the timer. retrieveDatas takes the timer from the saved state or the intent, and onCreate
 * refuses to run without it. A HandlerTimer from initFlashTimer calls showTimeLeft every 500 ms
 * from onCreate until onDestroy cancels it. In the last minute showTimeLeft switches to an
 * in-one-minute message, and in the last 20 seconds it polls the module so the screen closes once
 * the timer is gone. The delete button asks for confirmation and then sends a disabled clone of
 * the timer to the alarm manager.
 */
package com.sollerix.smartlight.android.alarm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.Welrerio.smartlight.R;
import com.sollerix.commons.async.HandlerTimer;
import com.sollerix.iots.HFIotSystem;
import com.sollerix.iots.alarmclock.CountDownTimer;
import com.sollerix.iots.alarmclock.IAlarmManager;
import com.sollerix.iots.exception.HFIotsException;
import com.sollerix.smartlight.android.base.BaseModuleBackActivity;
import com.sollerix.smartlight.async.WebAsyncTask;
import com.sollerix.smartlight.utils.ModuleHelper;
import com.sollerix.smartlight.utils.Notifier;
import com.sollerix.smartlight.utils.Utils;
import com.sollerix.smartlight.widget.ShadowButton;

import java.util.Locale;

/**
 * 查看倒计时界面
 */
public class ViewCountDownTimerActivity extends BaseModuleBackActivity {

    private TextView mHourTextView;
    private TextView mMinuteTextView;
    private TextView mColonTextView;
    private TextView mOnOffTextView;

    /**
     * Pixel size for the colon view's text while it shows the in-one-minute message; it is
     * computed once in setupViews.
     */
    private float mTextSizeInOneMinute;

    private ShadowButton mCancelView;
    private CountDownTimer mCountDownTimer;

    private HandlerTimer mFlashTimer;
    /**
     * Ticks spent within the last 20 seconds since the last poll; showTimeLeft polls when this
     * reaches 6.
     */
    private int mCount;

    private IAlarmManager mAlarmManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Throws unless a CountDownTimer is already held here; the only assignments to it are in
        // retrieveDatas, from the "EXTRA_ALARM_CLOCK" key.
        if (mCountDownTimer == null) {
            throw new RuntimeException(
                    "Lack of Module, it must pass a CountDownTimer associated with \"EXTRA_ALARM_CLOCK\" to this componet.");
        }

        setContentView(R.layout.activity_view_count_down_timer);
        setTitle(R.string.count_down_timer);
        setupViews();

        mAlarmManager = HFIotSystem.getAlarmManager(mModule, mGateway);
        // The timer starts after setupViews, so its first tick finds the views and
        // mTextSizeInOneMinute already set.
        mFlashTimer = initFlashTimer();
        mFlashTimer.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the 500 ms ticks so that showTimeLeft no longer runs against this screen.
        mFlashTimer.cancel();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable("EXTRA_ALARM_CLOCK", mCountDownTimer);
    }

    @Override
    protected void retrieveDatas(Intent intent, Bundle savedInstanceState) {
        super.retrieveDatas(intent, savedInstanceState);

        // The saved state takes precedence over the intent, and a null value under the key leaves
        // the field unset, which onCreate then rejects.
        if (savedInstanceState != null) {
            if (savedInstanceState.getSerializable("EXTRA_ALARM_CLOCK") != null) {
                mCountDownTimer = (CountDownTimer) savedInstanceState.getSerializable("EXTRA_ALARM_CLOCK");
            }
        } else {
            if (intent.getSerializableExtra("EXTRA_ALARM_CLOCK") != null) {
                mCountDownTimer = (CountDownTimer) intent.getSerializableExtra("EXTRA_ALARM_CLOCK");
            }
        }
    }

    private void setupViews() {
        mHourTextView = (TextView) findViewById(R.id.textView_1);
        mMinuteTextView = (TextView) findViewById(R.id.textView_3);
        mColonTextView = (TextView) findViewById(R.id.textView_2);
        mOnOffTextView = (TextView) findViewById(R.id.textView_4);

        mCancelView = (ShadowButton) findViewById(R.id.button_delete);

        // The colon starts hidden, and each tick of showTimeLeft flips its visibility, giving a
        // one-second blink at the 500 ms period.
        mColonTextView.setVisibility(View.INVISIBLE);
        // Describes the timer's action with the first string returned by genAlarmDescriptions.
        mOnOffTextView.setText(ModuleHelper.genAlarmDescriptions(this, mModule, mCountDownTimer)[0]);

        mCancelView.setOnClickListener(this);

        // For Chinese locales the in-one-minute text size is 0.625 of the colon's size read here,
        // before showTimeLeft changes it; for example, 64 px becomes 40 px. Other locales use a
        // dimension resource.
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh")) {
            mTextSizeInOneMinute = mColonTextView.getTextSize() * 0.625f;
        } else {
            mTextSizeInOneMinute = getResources().getDimensionPixelSize(R.dimen.countdown_in_one_minute);
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        if (view == mCancelView) {
            promptCancelCountDownTimerDialog();
        }
    }

    private HandlerTimer initFlashTimer() {
        return new HandlerTimer(500) {
            @Override
            public void onTask() {
                showTimeLeft();
            }
        };
    }

    /**
     * Remaining ms from now to the trigger time. Above one minute it shows hours and minutes from
     * indices 1 and 2 of Utils.getDateGapValues. At one minute or less it hides them and puts the
     * resized in-one-minute text into the colon view.
     */
    private void showTimeLeft() {
        long currentTime = System.currentTimeMillis();
        long left = mCountDownTimer.getTriggerTime() - currentTime;

        if (left > 60000) {
            setVisibility(mHourTextView, View.VISIBLE);
            setVisibility(mMinuteTextView, View.VISIBLE);

            int values[] = Utils.getDateGapValues(currentTime, mCountDownTimer.getTriggerTime());
            setText(mHourTextView, String.format("%02d", values[1]));
            setText(mMinuteTextView, String.format("%02d", values[2]));

            setText(mColonTextView, ":");
        } else {
            setVisibility(mHourTextView, View.GONE);
            setVisibility(mMinuteTextView, View.GONE);

            setText(mColonTextView, getString(R.string.in_one_minute));
            mColonTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSizeInOneMinute);

            // In the last 20 seconds it polls the module every 6 ticks. mCount reaches 6 over the
            // first six ticks, the seventh tick (3.5 s in) polls and resets it, and later polls
            // follow every 6 ticks, that is every 3 seconds.
            if (left < 20000) {
                if (mCount == 6) {
                    getCountDownTimer();
                    mCount = 0;
                }

                mCount++;
            }
        }

        // Runs on every tick in both branches, so either the colon or the in-one-minute text
        // blinks.
        setVisibility(mColonTextView, mColonTextView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Touches the view only when the visibility differs, so repeated ticks with the same state
     * make no setVisibility call.
     */
    private void setVisibility(View v, int visibility) {
        if (v.getVisibility() != visibility) {
            v.setVisibility(visibility);
        }
    }

    /**
     * Same guard for text: setText is called only when the shown string differs.
     */
    private void setText(TextView v, String text) {
        if (!v.getText().toString().equals(text)) {
            v.setText(text);
        }
    }

    /**
     * Queries the module on a new thread. A null result is taken as the timer having finished, so
     * the completion toast shows and the screen closes. A failed query is only logged, and the
     * next poll tries again.
     */
    private void getCountDownTimer() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    CountDownTimer timer = mAlarmManager.getCountDownTimer(mModule);

                    if (timer == null) {
                        Notifier.showShortToast(R.string.tips_count_down_timer_completed);

                        finish();
                    }
                } catch (HFIotsException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Only the positive button goes on to cancelCountDownTimer; the negative button just dismisses
     * the dialog.
     */
    private void promptCancelCountDownTimerDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.tips)
                .setMessage(R.string.confirm_cancel_count_down_timer)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelCountDownTimer();
                    }
                }).setNegativeButton(R.string.no, null).show();
    }

    private void cancelCountDownTimer() {
        new WebAsyncTask(this) {
            @Override
            protected Boolean onDoInBackground() {
                // Cancelling means sending the same timer with enabled set to false, built on a
                // clone rather than on mCountDownTimer itself.
                CountDownTimer countDownTimer = mCountDownTimer.clone();
                countDownTimer.setEnabled(false);

                // Stays false if the call throws, which onPostExecute reports as a cancel failure.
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

                // The screen closes only after a confirmed cancel; on failure it stays open and
                // keeps counting down.
                if (success) {
                    Notifier.showShortToast(R.string.tips_cancel_success);

                    ViewCountDownTimerActivity.this.finish();
                } else {
                    Notifier.showShortToast(R.string.tips_cancel_failure);
                }
            }
        }.execute();
    }
}
