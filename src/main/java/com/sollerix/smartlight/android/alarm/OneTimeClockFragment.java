/*
 * Editor for a one-time alarm that also carries a begin date and an end date. On top of the base
 * screen it shows two date fields, each opening a date picker whose result goes back into the
 * alarm and the field as month-day text. On submit it marks the alarm as non-repeating type 3 with
 * no weekdays before the base class validates and sends it. The base class then orders the two
 * full date-times before writing.
 */
package com.sollerix.smartlight.android.alarm;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import com.Welrerio.smartlight.R;
import com.sollerix.commons.log.HFLog;
import com.sollerix.smartlight.utils.Utils;
import com.sollerix.smartlight.widget.DatePickerFragment;

import java.text.DecimalFormat;
import java.util.Calendar;

public class OneTimeClockFragment extends BaseAlarmClockFragment {

	private TextView mBeginDateTextView;
	private TextView mEndDateTextView;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A weekable alarm gets today's date on both sides, so the date fields start with a value.
		if (mAlarmClock.isWeekable()) {
			String date = Utils.formatDate(Calendar.getInstance());
			mAlarmClock.setBeginDate(date);
			mAlarmClock.setEndDate(date);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// super inflates the layout and sets up the shared views; only after that can the date
		// fields be found in mContentView.
		super.onCreateView(inflater, container, savedInstanceState);
		setupViews();
		return mContentView;
	}
	
	private void setupViews() {
		mBeginDateTextView = (TextView) mContentView.findViewById(R.id.textView_alarm_clock_begin_date);
		mEndDateTextView = (TextView) mContentView.findViewById(R.id.textView_alarm_clock_end_date);
		
		mBeginDateTextView.setText(mAlarmClock.getBeginDate());
		mEndDateTextView.setText(mAlarmClock.getEndDate());
		
		mBeginDateTextView.setOnClickListener(this);
		mEndDateTextView.setOnClickListener(this);
	}

	@Override
	public int prepareLayoutResource() {
		return R.layout.fragment_alarm_clock_one_time;
	}

	@Override
	public void onClick(View v) {
		if (v == mBeginDateTextView || v == mEndDateTextView) {
			String dateText = ((TextView)v).getText().toString();
			// Expects month before day, split on '-'; e.g. '03-14' passes 3 and 14 to the picker.
			String[] mouthAndDay = dateText.split("-");
			showDatePicker(Integer.valueOf(mouthAndDay[0]), 
					Integer.valueOf(mouthAndDay[1]), 
					(v == mBeginDateTextView ? REQUEST_CODE_SET_BEGIN_DATE : REQUEST_CODE_SET_END_DATE));
		} else if (v == mSubmitView) {
			// These are set before super.onClick, so submitAndFinish sees type 3 and orders begin
			// and end by full date and time.
			mAlarmClock.setRepeat(false);
			mAlarmClock.setType(3);
			mAlarmClock.clearWeekdays();
		}
		// Runs for every click, so the base class still handles the time fields, delete and
		// submit.
		super.onClick(v);
	}
	
	private void showDatePicker(int mouth, int day, int requestCode) {
		DatePickerFragment datePicker = new DatePickerFragment() {
			
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				
				int requestCode = this.getArguments().getInt("EXTRA_REQUEST_CODE");
				DecimalFormat format = new DecimalFormat("00");
				// DatePicker months are zero-based, so one is added; e.g. monthOfYear 0 and day 9
				// give '01-09'.
				String dateText = new StringBuilder()
										.append(format.format(monthOfYear+1)).append("-")
										.append(format.format(dayOfMonth)).toString();
				HFLog.d(OneTimeClockFragment.this , "onDateSet: requestCode is " + requestCode);
				HFLog.d(OneTimeClockFragment.this , "onDateSet: date is " + dateText);
				
				if (requestCode == REQUEST_CODE_SET_BEGIN_DATE) {
					mAlarmClock.setBeginDate(dateText);
					mBeginDateTextView.setText(dateText);
				} else if (requestCode == REQUEST_CODE_SET_END_DATE) {
					mAlarmClock.setEndDate(dateText);
					mEndDateTextView.setText(dateText);
				}
			}
		};
		Bundle args = new Bundle();
		// Values are stored as boxed Integers; getInt in onDateSet still reads the request code,
		// because the stored object is an Integer.
		args.putSerializable("EXTRA_REQUEST_CODE", requestCode);
		args.putSerializable("EXTRA_MONTH", mouth);
		args.putSerializable("EXTRA_DAY", day);
		datePicker.setArguments(args);
		datePicker.show(getFragmentManager(), "pick date");
	}


	
}
