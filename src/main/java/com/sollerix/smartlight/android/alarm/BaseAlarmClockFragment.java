/*
 * Shared editor for one alarm clock on a module. The alarm arrives through arguments or saved
 * state and is normalized so its begin side holds the switch-on action. It is then shown as two
 * times and two switches, and each change writes straight into mAlarmClock. On submit, a subclass
 * first sets the alarm type; then disabled sides get the virtual content, and a background task
 * orders a clone by time, picks a free slot for a new alarm and writes it to the module.
 * Subclasses supply the layout and add their own views after this class has built its own.
 */
package com.sollerix.smartlight.android.alarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.Welrerio.smartlight.R;
import com.hf.lib.util.HexBin;
import com.sollerix.commons.log.HFLog;
import com.sollerix.iots.HFIotSystem;
import com.sollerix.iots.alarmclock.AlarmClock;
import com.sollerix.iots.alarmclock.IAlarmManager;
import com.sollerix.iots.exception.HFIotsException;
import com.sollerix.smartlight.android.base.BaseModuleFragment;
import com.sollerix.smartlight.async.WebAsyncTask;
import com.sollerix.smartlight.utils.ModuleHelper;
import com.sollerix.smartlight.utils.Notifier;
import com.sollerix.smartlight.utils.Utils;
import com.sollerix.smartlight.widget.ShadowButton;
import com.sollerix.smartlight.widget.SlideSwitcher;
import com.sollerix.smartlight.widget.TimePickerFragment;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseAlarmClockFragment extends BaseModuleFragment implements SlideSwitcher.OnSwitchChangedListener {
	
	/**
	 * Request codes passed to the pickers and read back in their callbacks to tell which field a
	 * picked value belongs to; the date codes are used only by OneTimeClockFragment.
	 */
	protected static final int REQUEST_CODE_SET_BEGIN_TIME = 1;
	protected static final int REQUEST_CODE_SET_END_TIME = 2;
	protected static final int REQUEST_CODE_SET_BEGIN_DATE = 3;
	protected static final int REQUEST_CODE_SET_END_DATE = 4;
	
	protected AlarmClock mAlarmClock;
	protected IAlarmManager mAlarmManager;
	protected TextView mEndTimeTextView;
	protected TextView mBeginTimeTextView;
	protected ShadowButton mDeleteButton;
	protected View mSubmitView;
	protected View mContentView;
	protected SlideSwitcher mEnableBeginSwitcher;
	protected SlideSwitcher mEnableEndSwitcher;
	
	/**
	 * 1 marks a new alarm: the delete button stays hidden and a free slot id is chosen on submit;
	 * any other value keeps the alarm's own id and shows delete. Defaults to 1 when the key is
	 * absent.
	 */
	protected int mAction = 1;
	
	/**
	 * Hex strings built once per module and turned into bytes with HexBin whenever a side is set:
	 * open device for begin, close device for end, and the virtual content for a side that is
	 * switched off.
	 */
	private String mAlarmContentOpenDevice;
	private String mAlarmContentCloseDevice;
	private String mVirtualAlarmContent;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mAlarmManager = HFIotSystem.getAlarmManager(mModule, mGateway);
		mVirtualAlarmContent = ModuleHelper.genVirtualAlarmContent(mModule);
		mAlarmContentOpenDevice = ModuleHelper.genAlarmContentOfOpenDevice(mModule);
		mAlarmContentCloseDevice = ModuleHelper.genAlarmContentOfCloseDevice(mModule);
		
		Serializable alarmClock;
		// Saved state wins over arguments, so edits survive recreation; onSaveInstanceState writes
		// these same two keys.
		if (savedInstanceState != null) {
			alarmClock = savedInstanceState.getSerializable("EXTRA_ALARM_CLOCK");
			mAction = savedInstanceState.getInt("EXTRA_ACTION", 1);
		} else {
			alarmClock = this.getArguments().getSerializable("EXTRA_ALARM_CLOCK");
			mAction = this.getArguments().getInt("EXTRA_ACTION", 1);
		}
		mAlarmClock = (AlarmClock) alarmClock;
		
		// Normalizes the alarm so the begin side is the switch-on action: if the end contents turn
		// the device on, or the begin contents turn it off, begin and end swap dates, times and
		// contents. The equals checks treat a null answer from isSwitchOn as neither case, so
		// contents it cannot classify are left in place.
		if (Boolean.TRUE.equals(ModuleHelper.isSwitchOn(mModule, mAlarmClock.getEndContents()))
				|| Boolean.FALSE.equals(ModuleHelper.isSwitchOn(mModule, mAlarmClock.getBeginContents()))) {
			swapAlarmContents(mAlarmClock);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent; subclasses call super here first, so mContentView exists
		// before they look up their own views.
		mContentView = inflater.inflate(prepareLayoutResource(), null);
		setupViews();
		return mContentView;
	}
	
	public abstract int prepareLayoutResource();
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("EXTRA_ALARM_CLOCK", mAlarmClock);
		outState.putInt("EXTRA_ACTION", mAction);
	}
	
	/**
	 * Private, so a subclass's own setupViews is a separate method and both run, this one first.
	 */
	private void setupViews() {
		
		mDeleteButton = (ShadowButton) mContentView.findViewById(R.id.button_delete);
		if (mAction == 1) {
			mDeleteButton.setVisibility(View.INVISIBLE);
		} else {
			mDeleteButton.setVisibility(View.VISIBLE);
			mDeleteButton.setOnClickListener(this);
		}
		
		mBeginTimeTextView = (TextView) mContentView.findViewById(R.id.textView_alarm_clock_begin_time);
		mEndTimeTextView = (TextView) mContentView.findViewById(R.id.textView_alarm_clock_end_time);
		
		mBeginTimeTextView.setText(mAlarmClock.getBeginTime());
		mEndTimeTextView.setText(mAlarmClock.getEndTime());
		
		mBeginTimeTextView.setOnClickListener(this);
		mEndTimeTextView.setOnClickListener(this);
		
		mEnableBeginSwitcher = (SlideSwitcher) mContentView.findViewById(R.id.slide_switcher_alarm_clock_begin);
		mEnableEndSwitcher = (SlideSwitcher) mContentView.findViewById(R.id.slide_switcher_alarm_clock_end);
		
		// The begin switch reads on only when the begin contents switch the device on, and the end
		// switch only when the end contents switch it off. switchOnWithoutCallback sets this
		// without firing onSwitchChanged, and the listeners are attached only afterwards.
		mEnableBeginSwitcher.switchOnWithoutCallback(Boolean.TRUE.equals(ModuleHelper.isSwitchOn(mModule, mAlarmClock.getBeginContents())));
		mEnableEndSwitcher.switchOnWithoutCallback(Boolean.FALSE.equals(ModuleHelper.isSwitchOn(mModule, mAlarmClock.getEndContents())));
		
		mEnableBeginSwitcher.setOnSwitchChangedListener(this);
		mEnableEndSwitcher.setOnSwitchChangedListener(this);
		
		mSubmitView = mContentView.findViewById(R.id.button_submit);
		mSubmitView.setOnClickListener(this);
		
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == mDeleteButton) {
			promptDeleteDialog();
		} else if (v == mBeginTimeTextView || v == mEndTimeTextView) {
			// Expects 'HH:mm' text, as written by onTimeSet; e.g. '07:05' gives hour 7 and minute
			// 5. Text without a colon or with non-digits makes the split or Integer.valueOf throw.
			String timeText = ((TextView)v).getText().toString();
			String[] hourAndminute = timeText.split(":");
			showTimePicker(Integer.valueOf(hourAndminute[0]), 
					Integer.valueOf(hourAndminute[1]), 
					(v == mBeginTimeTextView ? REQUEST_CODE_SET_BEGIN_TIME : REQUEST_CODE_SET_END_TIME));
		} else if (v == mSubmitView) {
			HFLog.d(BaseAlarmClockFragment.this , "mAlarmClock:" + mAlarmClock);
			if (validateBeforeSubmit()) {
				submitAndFinish();
			}
		}
	}
	
	@Override
	public void onSwitchChanged(SlideSwitcher slideSwitcher, boolean on) {
		if (slideSwitcher == mEnableBeginSwitcher) {
			// Switching a side off stores the virtual content rather than clearing the bytes, so
			// each side always holds some contents.
			mAlarmClock.setBeginContents(on ? HexBin.stringToBytes(mAlarmContentOpenDevice) : HexBin.stringToBytes(mVirtualAlarmContent));
		} else if (slideSwitcher == mEnableEndSwitcher) {
			mAlarmClock.setEndContents(on ? HexBin.stringToBytes(mAlarmContentCloseDevice) : HexBin.stringToBytes(mVirtualAlarmContent));
		} 
	}
	
	/**
	 * Hook run before submitting; it returns true here, and an override returning false stops the
	 * submit.
	 */
	protected boolean validateBeforeSubmit() {
		return true;
	}
	
	protected void submitAndFinish() {
		
		// A virtual module is never written to: the failure toast is shown and the screen stays
		// open.
		if (ModuleHelper.isVirtualModule(mModule)) {
			Notifier.showShortToast(R.string.tips_set_alarm_clock_failure);
			return;
		} 
		
		// These use the same tests as the switches in setupViews, so a side counts as enabled only
		// if begin opens or end closes the device. The alarm as a whole is enabled if either side
		// is.
		boolean beginEnabled = Boolean.TRUE.equals(ModuleHelper.isSwitchOn(mModule, mAlarmClock.getBeginContents()));
		boolean endEnabled = Boolean.FALSE.equals(ModuleHelper.isSwitchOn(mModule, mAlarmClock.getEndContents()));
		
		mAlarmClock.setEnabled(beginEnabled || endEnabled);
		
		// Any side that is not enabled, including contents isSwitchOn cannot classify, is
		// overwritten with the virtual content before sending.
		if (!beginEnabled) {
			mAlarmClock.setBeginContents(HexBin.stringToBytes(mVirtualAlarmContent));
		}
		
		if (!endEnabled) {
			mAlarmClock.setEndContents(HexBin.stringToBytes(mVirtualAlarmContent));
		}
		
		new WebAsyncTask(mSmartLightActivity) {
			
			// errorCode stays 0 unless no free slot is found, which lets onPostExecute choose
			// between the two failure toasts.
			private static final int ERROR_ALARM_CLOCKS_NO_SPACE = 1;
			private int errorCode;
			
			@Override
			protected Boolean onDoInBackground() {
				try {
					boolean swap = false;
					// The swap and the new id below are applied to this clone, so mAlarmClock
					// keeps the order and id the user sees.
					AlarmClock clone = mAlarmClock.clone();
					
					// type 3: one-time alarm with dates, type 4: repeating alarm
					if (clone.getType() == 3) {
						// Joins each date and time and compares them as milliseconds, so a begin
						// date-time later than the end is swapped.
						String begin = clone.getBeginDate() + " " + clone.getBeginTime();
						String end = clone.getEndDate() + " " + clone.getEndTime();
						long nBegin = Utils.convertMMddHHmm2Millisecond(begin);
						long nEnd = Utils.convertMMddHHmm2Millisecond(end);
						swap = nBegin > nEnd;
					} else if (clone.getType() == 4) {
						// The colon is stripped and the rest compared as a number: '22:30' gives
						// 2230 and '07:00' gives 700, so that begin and end are swapped.
						int nBegin = Integer.valueOf(clone.getBeginTime().replaceAll(":", ""));
						int nEnd = Integer.valueOf(clone.getEndTime().replaceAll(":", ""));
						swap = nBegin > nEnd;
					}
					
					// The contents move together with their times, so each action still fires at
					// the time chosen for it.
					if (swap) {
						swapAlarmContents(clone);
					}

					// A new alarm takes the lowest slot id in 0-5 not used on the module; e.g.
					// with ids 0, 1 and 3 in use, the clone gets 2. A null list counts as no
					// alarms, and all six slots in use ends the task with the no-space error.
					if (mAction == 1) {
						// pick the first alarm slot (0-5) not used on the module yet
						ArrayList<Integer> ids = new ArrayList<>();
						for (int i = 0; i < 6; i++) {
							ids.add(Integer.valueOf(i));
						}
						List<AlarmClock> allAlarmClocks = mAlarmManager.getAllAlarmClocks(mModule);
						if (allAlarmClocks != null) {
							for (AlarmClock existedAlarmClock : allAlarmClocks) {
								// Integer.valueOf makes remove drop that value instead of the
								// element at that index.
								ids.remove(Integer.valueOf(existedAlarmClock.getId()));
							}
						}
						if (ids.isEmpty()) {
							errorCode = ERROR_ALARM_CLOCKS_NO_SPACE;
							return false;
						}
						clone.setId(ids.get(0).intValue());
					}
					// setAlarmClock's answer becomes the task result. An HFIotsException is logged
					// and yields false with errorCode still 0, which shows the generic failure
					// toast.
					return mAlarmManager.setAlarmClock(mModule, clone);
				} catch (HFIotsException e) {
					e.printStackTrace();
				}
				return false;
			}

			@Override
			protected void onPostExecute(Boolean success) {
				super.onPostExecute(success);
				if (Boolean.TRUE.equals(success)) {
					Notifier.showShortToast(R.string.tips_set_alarm_clock_success);
					Intent data = new Intent();
					// The extra is mAlarmClock rather than the written clone, so a slot id or swap
					// applied in the background is not part of it.
					data.putExtra("EXTRA_ALARM_CLOCK", mAlarmClock);
					mSmartLightActivity.setResult(Activity.RESULT_OK, data);
					mSmartLightActivity.finish();
				} else {
					if (errorCode == ERROR_ALARM_CLOCKS_NO_SPACE) {
						Notifier.showShortToast(R.string.tips_set_alarm_clock_failure_no_space);
					} else {
						Notifier.showShortToast(R.string.tips_set_alarm_clock_failure);
					}
				}
			}
			
		}.execute();
	}
	
	/**
	 * Swaps dates, times and contents between begin and end in place. It is used both to normalize
	 * mAlarmClock in onCreate and to order the clone before writing.
	 */
	private void swapAlarmContents(AlarmClock clone) {
		String tempDate;
		tempDate = clone.getBeginDate();
		clone.setBeginDate(clone.getEndDate());
		clone.setEndDate(tempDate);
		
		tempDate = clone.getBeginTime();
		clone.setBeginTime(clone.getEndTime());
		clone.setEndTime(tempDate);
		
		byte[] temp;
		temp = clone.getBeginContents();
		clone.setBeginContents(clone.getEndContents());
		clone.setEndContents(temp);
		
	}

	/**
	 * The picker gets the current hour and minute plus the request code in its arguments; the
	 * callback reads the code back from those arguments to decide which field to update.
	 */
	private void showTimePicker(int hour, int minute, int requestCode) {
		TimePickerFragment timePicker = new TimePickerFragment() {
			
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				int requestCode = this.getArguments().getInt("EXTRA_REQUEST_CODE");
				// Pads to two digits, e.g. 7 and 5 give '07:05', keeping the 'HH:mm' shape that
				// onClick splits and submitAndFinish compares.
				DecimalFormat format = new DecimalFormat("00");
				String timeText = new StringBuilder()
						.append(format.format(hourOfDay)).append(":")
						.append(format.format(minute)).toString();
				HFLog.d(BaseAlarmClockFragment.this, "onTimeSet: requestCode is " + requestCode);
				HFLog.d(BaseAlarmClockFragment.this, "onTimeSet: time is " + timeText);
				
				if (requestCode == REQUEST_CODE_SET_BEGIN_TIME) {
					mAlarmClock.setBeginTime(timeText);
					mBeginTimeTextView.setText(timeText);
				} else if (requestCode == REQUEST_CODE_SET_END_TIME) {
					mAlarmClock.setEndTime(timeText);
					mEndTimeTextView.setText(timeText);
				}
				
			}
		};
		
		Bundle args = new Bundle();
		args.putInt("EXTRA_HOUR", hour);
		args.putInt("EXTRA_MINUTE", minute);
		args.putInt("EXTRA_REQUEST_CODE", requestCode);
		timePicker.setArguments(args);
		timePicker.show(this.getFragmentManager(), "pick time");
	}
	
	/**
	 * Deletion runs only after the user confirms; cancel just closes the dialog.
	 */
	private void promptDeleteDialog() {
		new AlertDialog.Builder(mSmartLightActivity)
		.setTitle(R.string.tips)
		.setMessage(R.string.alarm_clock_confirm_info_delete_alarm)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				delete();
			}
		})
		.setNegativeButton(android.R.string.cancel, null)
		.show();
	}
	
	private void delete() {
		new WebAsyncTask(mSmartLightActivity) {
			Boolean delete = null;
			
			@Override
			protected Boolean onDoInBackground() {
				try {
					// Deletes by the alarm's id on the module; an HFIotsException counts as a
					// failure.
					delete = mAlarmManager.deleteAlarmClock(mModule, mAlarmClock.getId());
				} catch (HFIotsException e) {
					e.printStackTrace();
					delete = false;
				}
				return delete;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				if (result) {
					Notifier.showShortToast(R.string.tips_delete_success);
					Intent data = new Intent();
					data.putExtra("EXTRA_ALARM_CLOCK", mAlarmClock);
					// Action 3 tells the caller this alarm was removed, along with which alarm it
					// was.
					data.putExtra("EXTRA_ACTION", 3);
					mSmartLightActivity.setResult(Activity.RESULT_OK, data);
					mSmartLightActivity.finish();
				} else {
					Notifier.showShortToast(R.string.tips_delete_failure);
				}
			}
			
		}.execute();
	}


}
