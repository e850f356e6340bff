/*
 * Reads an hour and minute once in onCreate, from saved state when the fragment is re-created and
 * otherwise from its arguments, and writes them back in onSaveInstanceState so they survive
 * re-creation. onCreateDialog then opens a TimePickerDialog seeded with them and with this
 * fragment as its listener.
 */
package com.sollerix.smartlight.widget;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;

/**
 * Subclasses implement onTimeSet. Without saved state, the arguments bundle must be set; absent
 * keys fall back to the current time. The picker shows 24-hour time.
 */
public abstract class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
	private int mHour;
	private int mMinute;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// One Calendar read supplies both fallbacks, so a missing hour and a missing minute come
		// from the same instant.
		final Calendar c = Calendar.getInstance();
		if (savedInstanceState != null) {
			mHour = savedInstanceState.getInt("EXTRA_HOUR",
					c.get(Calendar.HOUR_OF_DAY));
			mMinute = savedInstanceState.getInt("EXTRA_MINUTE",
					c.get(Calendar.MINUTE));
		} else {
			mHour = getArguments().getInt("EXTRA_HOUR", c.get(Calendar.HOUR_OF_DAY));
			mMinute = getArguments().getInt("EXTRA_MINUTE", c.get(Calendar.MINUTE));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outInstanceState) {
		super.onSaveInstanceState(outInstanceState);
		// Uses the same keys that onCreate reads back, so a re-created fragment reopens at the
		// same time.
		outInstanceState.putInt("EXTRA_HOUR", mHour);
		outInstanceState.putInt("EXTRA_MINUTE", mMinute);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The bundle parameter is not used here; the fields were already filled by onCreate, which
		// runs before this method.
		return new TimePickerDialog(getActivity(), this, mHour, mMinute, true);
	}

}
