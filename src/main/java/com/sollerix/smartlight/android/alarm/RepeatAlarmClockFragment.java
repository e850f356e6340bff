/*
 * Editor for a weekly repeating alarm. It adds a repeat check box and seven day check boxes,
 * indexed 0 to 6, that write straight into the alarm's weekday set and repeat flag as they change.
 * A new alarm with no days starts out repeating on all seven. On submit the alarm is marked type 4
 * before the base class sends it, so begin and end are ordered by time of day only.
 */
package com.sollerix.smartlight.android.alarm;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.Welrerio.smartlight.R;

import java.util.HashSet;

public class RepeatAlarmClockFragment extends BaseAlarmClockFragment {

	/**
	 * Replaced in setupViews by the seven day boxes in order; a box's position in the array is the
	 * weekday value stored in the alarm.
	 */
	private CheckBox[] DAYS_OF_WEEK = new CheckBox[7];
	private CheckBox mRepeatCheckBox;
	private CheckBox mDay1CheckBox;
	private CheckBox mDay2CheckBox;
	private CheckBox mDay3CheckBox;
	private CheckBox mDay4CheckBox;
	private CheckBox mDay5CheckBox;
	private CheckBox mDay6CheckBox;
	private CheckBox mDay7CheckBox;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// a new alarm clock (no id yet) repeats on every day by default; days or repeat already
		// chosen are kept when the tab is shown again
		if (savedInstanceState == null && mAlarmClock.getId() == Integer.MIN_VALUE
				&& mAlarmClock.getWeekdays().isEmpty() && !mAlarmClock.isRepeat()) {
			HashSet<Integer> weekdays = new HashSet<Integer>();
			for (int i = 0; i < 7; i++) {
				weekdays.add(i);
			}
			mAlarmClock.addWeekdays(weekdays);
			mAlarmClock.setRepeat(true);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// super inflates the layout and builds the shared views first, so the check boxes can be
		// found in mContentView.
		super.onCreateView(inflater, container, savedInstanceState);
		setupViews();
		return mContentView;
	}

	@Override
	public int prepareLayoutResource() {
		return R.layout.fragment_alarm_clock_repeat;
	}
	
	@Override
	public void onClick(View v) {
		// Set before super.onClick, so submitAndFinish compares only the times when ordering begin
		// and end.
		if (v == mSubmitView) {
			mAlarmClock.setType(4);
		}
		
		super.onClick(v);
	}
	
	private void setupViews() {
		mRepeatCheckBox = (CheckBox) mContentView.findViewById(R.id.checkBox_alarm_clock_repeat);
		mDay1CheckBox = (CheckBox) mContentView.findViewById(R.id.checkBox_alarm_clock_day_1);
		mDay2CheckBox = (CheckBox) mContentView.findViewById(R.id.checkBox_alarm_clock_day_2);
		mDay3CheckBox = (CheckBox) mContentView.findViewById(R.id.checkBox_alarm_clock_day_3);
		mDay4CheckBox = (CheckBox) mContentView.findViewById(R.id.checkBox_alarm_clock_day_4);
		mDay5CheckBox = (CheckBox) mContentView.findViewById(R.id.checkBox_alarm_clock_day_5);
		mDay6CheckBox = (CheckBox) mContentView.findViewById(R.id.checkBox_alarm_clock_day_6);
		mDay7CheckBox = (CheckBox) mContentView.findViewById(R.id.checkBox_alarm_clock_day_7);
		DAYS_OF_WEEK = new CheckBox[]{
				mDay1CheckBox,
				mDay2CheckBox,
				mDay3CheckBox,
				mDay4CheckBox,
				mDay5CheckBox,
				mDay6CheckBox,
				mDay7CheckBox
		};
		// The boxes are set from the alarm before any listener is attached, so this initial state
		// does not write back into the alarm.
		mRepeatCheckBox.setChecked(mAlarmClock.isRepeat());
		// Each stored weekday must be 0-6 to index the array; a value outside that range throws.
		for (Integer weekday : mAlarmClock.getWeekdays()) {
			DAYS_OF_WEEK[weekday.intValue()].setChecked(true);
		}
		for (int i=0; i < DAYS_OF_WEEK.length; i++) {
			DAYS_OF_WEEK[i].setOnCheckedChangeListener(createOnCheckedChangeListener(i));
		}
		mRepeatCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				mAlarmClock.setRepeat(isChecked);
			}
		});
		
	}

	/**
	 * The day is fixed per box, so box i adds or removes weekday i; e.g. unchecking the third box
	 * removes weekday 2.
	 */
	private CompoundButton.OnCheckedChangeListener createOnCheckedChangeListener(final int day) {
		return new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					mAlarmClock.addWeekday(day);
				} else {
					mAlarmClock.removeWeekday(day);
				}
			}
		};
	}
	
	

	
	
}
