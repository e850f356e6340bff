/*
 * Abstract dialog fragment that shows the system DatePickerDialog and leaves onDateSet to
 * subclasses. The year, month and day come from saved state, else from the fragment arguments,
 * else from today. The month is held 1-based and converted to 0-based only for the dialog. On
 * resume it tries to hide the dialog's year field through an internal platform id looked up by
 * reflection.
 */
package com.sollerix.smartlight.widget;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import java.lang.reflect.Field;
import java.util.Calendar;

public abstract class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
	private int mYear;
	private int mMonth;
	private int mDay;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Calendar c = Calendar.getInstance();
		// mMonth is kept 1-based
		if (savedInstanceState != null) {
			mYear = savedInstanceState.getInt("EXTRA_YEAR",
					c.get(Calendar.YEAR));
			mMonth = savedInstanceState.getInt("EXTRA_MONTH",
					c.get(Calendar.MONTH) + 1);
			mDay = savedInstanceState.getInt("EXTRA_DAY",
					c.get(Calendar.DAY_OF_MONTH));
		} else {
			// Without saved state, arguments must have been set, or getArguments() returns null
			// here.
			mYear = getArguments().getInt("EXTRA_YEAR", c.get(Calendar.YEAR));
			mMonth = getArguments()
					.getInt("EXTRA_MONTH", c.get(Calendar.MONTH) + 1);
			mDay = getArguments().getInt("EXTRA_DAY",
					c.get(Calendar.DAY_OF_MONTH));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outInstanceState) {
		super.onSaveInstanceState(outInstanceState);
		// Saves the fields as loaded; the dialog's current selection is not read back here.
		outInstanceState.putInt("EXTRA_YEAR", mYear);
		outInstanceState.putInt("EXTRA_MONTH", mMonth);
		outInstanceState.putInt("EXTRA_DAY", mDay);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// DatePickerDialog takes 0-based months, so a stored 3 (March) is passed as 2.
		return new DatePickerDialog(getActivity(), this, mYear, mMonth - 1,
				mDay);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Hide the year spinner of the system date picker
		try {
			// If the id lookup fails, or the view is not found and findViewById yields null, the
			// exception is caught and the year stays visible.
			Class<?> cls = Class.forName("com.android.internal.R$id");
			Field field = cls.getField("year");
			Integer yearId = (Integer) field.get(null);
			getDialog().getWindow().getDecorView().findViewById(yearId)
					.setVisibility(View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
