/*
 * Shows a list of alarm clocks for one module. Each row gives the clock's dates, times, begin and
 * end actions, a repeat label and an on/off switch. The adapter keeps its own copy of the clocks,
 * and add, addAll, remove, update and clear change only that copy. None of them calls
 * notifyDataSetChanged, so the caller must do so after each change. getView recycles rows through
 * a ViewHolder whose setup rebinds every view from the clock at that position, and switch changes
 * are passed on with that position through OnItemSwitchChangedListener.
 */
package com.sollerix.smartlight.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.Welrerio.smartlight.R;
import com.hf.lib.util.HexBin;
import com.sollerix.iots.alarmclock.AlarmClock;
import com.sollerix.iots.alarmclock.CountDownTimer;
import com.sollerix.iots.info.Module;
import com.sollerix.smartlight.utils.ModuleHelper;
import com.sollerix.smartlight.utils.Utils;
import com.sollerix.smartlight.widget.SlideSwitcher;
import com.sollerix.smartlight.widget.SlideSwitcher.OnSwitchChangedListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class AlarmClockAdapter extends BaseAdapter {

    private Context mContext;

    private LayoutInflater mInflater;

    private Module mModule;

    /**
     * Day labels from R.array.week, indexed directly by the weekday numbers stored in a clock, so
     * every stored weekday must be a valid index into this array.
     */
    private String[] mWeek;

    private List<AlarmClock> mAlarmClocks;

    private OnItemSwitchChangedListener mOnItemSwitchChangedListener;

    public interface OnItemSwitchChangedListener {
        public void onItemSwitchChanged(SlideSwitcher switcher, int position, boolean on);
    }

    public void setOnItemSwitchChangedListener(OnItemSwitchChangedListener onItemSwitchChangedListener) {
        mOnItemSwitchChangedListener = onItemSwitchChangedListener;
    }

    public AlarmClockAdapter(Context context, Module module, List<AlarmClock> alarmClocks) {
        mContext = context;
        mModule = module;

        // Copies the list, so later changes to the caller's list do not reach the adapter and the
        // adapter's edits do not reach the caller.
        mAlarmClocks = new ArrayList<AlarmClock>(alarmClocks);

        mWeek = mContext.getResources().getStringArray(R.array.week);

        mInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return mAlarmClocks.size();
    }

    @Override
    public AlarmClock getItem(int position) {
        return mAlarmClocks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes for later rows whenever a clock is removed.
        return position;
    }

    /**
     * Appends without checking for a clock with the same id, so duplicates are possible; returns
     * its argument.
     */
    public AlarmClock add(AlarmClock alarmClock) {
        mAlarmClocks.add(alarmClock);
        return alarmClock;
    }

    public void addAll(List<AlarmClock> alarmClocks) {
        mAlarmClocks.addAll(alarmClocks);
    }

    /**
     * Removes the first clock with a matching id; a clock not in the list is ignored.
     */
    public void remove(AlarmClock alarmClock) {
        int index = indexOf(alarmClock);

        if (index != -1) {
            mAlarmClocks.remove(index);
        }
    }

    /**
     * Puts the given object in place of the stored clock with the same id, keeping its place in
     * the list; does nothing when no id matches.
     */
    public void update(AlarmClock alarmClock) {
        int index = indexOf(alarmClock);

        if (index != -1) {
            mAlarmClocks.set(index, alarmClock);
        }
    }

    public void clear() {
        mAlarmClocks.clear();
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        // A row is inflated only when there is no view to recycle; the looked-up views are kept in
        // the tag so later binds skip the lookups.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.layout_alarm_clock_list_item, null);

            viewHolder = new ViewHolder();

            viewHolder.beginDateTextView = (TextView) convertView
                    .findViewById(R.id.textView_alarm_clock_begin_date);

            viewHolder.endDateTextView = (TextView) convertView
                    .findViewById(R.id.textView_alarm_clock_end_date);

            viewHolder.beginTimeTextView = (TextView) convertView
                    .findViewById(R.id.textView_alarm_clock_begin_time);

            viewHolder.endTimeTextView = (TextView) convertView
                    .findViewById(R.id.textView_alarm_clock_end_time);

            viewHolder.beginEnabledTextView = (TextView) convertView
                    .findViewById(R.id.textView_alarm_clock_begin_enabled);

            viewHolder.endEnabledTextView = (TextView) convertView
                    .findViewById(R.id.textView_alarm_clock_end_enabled);

            viewHolder.repeatTextView = (TextView) convertView
                    .findViewById(R.id.textView_alarm_clock_repeat);

            viewHolder.repeatDaysTextView = (TextView) convertView
                    .findViewById(R.id.textView_alarm_clock_repeat_days);

            viewHolder.enabledSlideSwitcher = (SlideSwitcher) convertView
                    .findViewById(R.id.slide_switcher_alarm_clock_enabled);

            viewHolder.dividerView = convertView.findViewById(R.id.view_divider);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Text, visibility, gravity and enabled state are all set again here, because a recycled
        // row still carries the previous clock's values.
        viewHolder.setup(position);

        return convertView;
    }

    private class ViewHolder {
        private TextView beginDateTextView;
        private TextView endDateTextView;
        private TextView beginTimeTextView;
        private TextView endTimeTextView;
        private TextView beginEnabledTextView;
        private TextView endEnabledTextView;
        private TextView repeatTextView;
        private TextView repeatDaysTextView;
        private SlideSwitcher enabledSlideSwitcher;
        private View dividerView;

        private AlarmClock alarmClock;

        private void setup(int position) {
            alarmClock = mAlarmClocks.get(position);

            beginDateTextView.setText(alarmClock.getBeginDate());
            endDateTextView.setText(alarmClock.getEndDate());

            beginTimeTextView.setText(alarmClock.getBeginTime());
            endTimeTextView.setText(alarmClock.getEndTime());

            // A clock without repeat days fires only once
            boolean oneTime = alarmClock.isRepeat() && !alarmClock.getWeekdays().isEmpty() ? false : true;
            // hasDates is true only for type 1 or 3 and is used only for one-time clocks. oneTime
            // above is also true for a repeat clock whose weekday set is empty.
            boolean hasDates = alarmClock.getType() == 1
                    || alarmClock.getType() == 3;

            // Element 0 describes the begin action and element 1 the end action; a count-down
            // timer uses only element 0.
            String[] contentDescriptions = ModuleHelper.genAlarmDescriptions(mContext, mModule,
                    alarmClock);

            // A count-down row shows only its remaining time, action and label and hides the other
            // views; the else branch makes the end views visible again for recycled rows.
            if (alarmClock instanceof CountDownTimer) {
                beginTimeTextView.setVisibility(View.VISIBLE);
                beginTimeTextView.setGravity(Gravity.CENTER);

                long currentMillis = System.currentTimeMillis();
                // With more than 60 000 ms left, the text is built from elements 1 and 2 of the
                // gap between now and the trigger time. At 60 s or less, or once the trigger has
                // passed, the fixed in-one-minute text is used instead; for example, a trigger 30
                // s away shows that fixed text.
                if (((CountDownTimer) alarmClock).getTriggerTime() - currentMillis > 60 * 1000) {
                    int[] values = Utils.getDateGapValues(currentMillis,
                            ((CountDownTimer) alarmClock).getTriggerTime());

                    beginTimeTextView.setText(mContext.getString(R.string.count_down_time_text,
                            values[1], values[2]));
                } else {
                    beginTimeTextView.setText(mContext.getString(R.string.in_one_minute));
                }

                beginEnabledTextView.setText(contentDescriptions[0]);
                repeatTextView.setText(R.string.count_down_timer);

                beginDateTextView.setVisibility(View.GONE);
                endDateTextView.setVisibility(View.GONE);
                endTimeTextView.setVisibility(View.GONE);
                endEnabledTextView.setVisibility(View.GONE);
                repeatDaysTextView.setVisibility(View.GONE);
            } else {
                endTimeTextView.setVisibility(View.VISIBLE);
                endEnabledTextView.setVisibility(View.VISIBLE);
                repeatDaysTextView.setVisibility(View.VISIBLE);
                if (oneTime) {
                    // With dates, the row shows the dates left-aligned and the times
                    // right-aligned, and has no weekday text. Without dates, it hides the dates,
                    // centres the times and lists any weekdays the clock holds.
                    if (hasDates) {
                        beginDateTextView.setVisibility(View.VISIBLE);
                        endDateTextView.setVisibility(View.VISIBLE);

                        beginDateTextView.setGravity(Gravity.LEFT);
                        endDateTextView.setGravity(Gravity.LEFT);

                        beginTimeTextView.setGravity(Gravity.RIGHT);
                        endTimeTextView.setGravity(Gravity.RIGHT);

                        repeatDaysTextView.setText(null);
                    } else {
                        beginDateTextView.setVisibility(View.GONE);
                        endDateTextView.setVisibility(View.GONE);

                        beginTimeTextView.setGravity(Gravity.CENTER);
                        endTimeTextView.setGravity(Gravity.CENTER);

                        repeatDaysTextView.setText(genRepeatDayTexts(alarmClock.getWeekdays()));
                    }

                    repeatTextView.setText(R.string.one_time);
                } else {
                    beginDateTextView.setVisibility(View.GONE);
                    endDateTextView.setVisibility(View.GONE);

                    beginTimeTextView.setGravity(Gravity.CENTER);
                    endTimeTextView.setGravity(Gravity.CENTER);

                    repeatDaysTextView.setText(genRepeatDayTexts(alarmClock.getWeekdays()));

                    repeatTextView.setText(R.string.repeat);
                }

                beginEnabledTextView.setText(contentDescriptions[0]);
                endEnabledTextView.setText(contentDescriptions[1]);
            }

            // The stored state is applied before the new listener is set. Each bind installs a
            // listener tied to this position, so a recycled row reports changes for the clock it
            // now shows.
            enabledSlideSwitcher.switchOnWithoutCallback(alarmClock.isEnabled());
            showEnableTexts(alarmClock.isEnabled());

            enabledSlideSwitcher.setOnSwitchChangedListener(new OnSwitchChangedListener() {
                @Override
                public void onSwitchChanged(SlideSwitcher switcher, boolean on) {
                    // Only greys the row out; the clock object is not changed here, so the outer
                    // listener must store the new state.
                    showEnableTexts(on);

                    if (mOnItemSwitchChangedListener != null) {
                        mOnItemSwitchChangedListener.onItemSwitchChanged(switcher, position, on);
                    }
                }
            });
        }

        /**
         * Every label follows the flag, except that when enabled, each action label stays disabled
         * while its contents match the module's virtual alarm content.
         */
        private void showEnableTexts(boolean enable) {
            beginDateTextView.setEnabled(enable);
            beginTimeTextView.setEnabled(enable);
            endDateTextView.setEnabled(enable);
            endTimeTextView.setEnabled(enable);
            repeatTextView.setEnabled(enable);
            repeatDaysTextView.setEnabled(enable);
            dividerView.setEnabled(enable);
            if (enable) {
                // Contents equal to the virtual alarm content are shown as disabled
                String virtualAlarmContent = ModuleHelper.genVirtualAlarmContent(mModule);

                // Begin and end are compared separately, so one action can look active while the
                // other looks disabled.
                beginEnabledTextView.setEnabled(!virtualAlarmContent.equals(HexBin
                        .bytesToString(alarmClock.getBeginContents())));
                endEnabledTextView.setEnabled(!virtualAlarmContent.equals(HexBin
                        .bytesToString(alarmClock.getEndContents())));
            } else {
                beginEnabledTextView.setEnabled(enable);
                endEnabledTextView.setEnabled(enable);
            }
        }
    }

    /**
     * Linear search by id that returns the first match, or -1 when none matches; remove and update
     * rely on ids being unique in the list.
     */
    private int indexOf(AlarmClock alarmClock) {
        for (int i = 0; i < mAlarmClocks.size(); i++) {
            if (alarmClock.getId() == mAlarmClocks.get(i).getId()) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Sorts the weekday numbers ascending and joins their labels, each followed by two spaces. For
     * example, {3, 1} gives mWeek[1] + "  " + mWeek[3] + "  ", and an empty set gives "".
     */
    private String genRepeatDayTexts(Set<Integer> repeatDays) {
        List<Integer> days = new ArrayList<Integer>(repeatDays);

        Collections.sort(days);

        StringBuffer sBuffer = new StringBuffer();

        for (Integer day : days) {
            sBuffer.append(mWeek[day]).append("  ");
        }

        return sBuffer.toString();
    }
}
