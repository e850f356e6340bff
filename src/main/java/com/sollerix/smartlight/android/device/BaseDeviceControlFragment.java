/*
 * Drives the control panel for a single device. It inflates a shared layout with an online
 * indicator, an on/off switcher, an alarm icon and entry buttons, and subclasses fill its content
 * frame. Two timers run only between onStart and onStop: one recomputes the online status from the
 * local database and cached state, and the other polls the device through the IModuleController in
 * a background task and shows the result. Switching the device cancels polling, runs at most one
 * open/close task, then resumes polling after a delay. mModuleState holds the last shown state,
 * and an offline mOnlineStatus overrides it.
 */
package com.sollerix.smartlight.android.device;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.Welrerio.smartlight.R;
import com.sollerix.commons.async.HandlerTimer;
import com.sollerix.commons.log.HFLog;
import com.sollerix.commons.utils.Transformer;
import com.sollerix.iots.HFIotSystem;
import com.sollerix.iots.alarmclock.AlarmClock;
import com.sollerix.iots.alarmclock.IAlarmManager;
import com.sollerix.iots.exception.HFIotsException;
import com.sollerix.iots.info.Module;
import com.sollerix.iots.info.User;
import com.sollerix.smartlight.android.SmartLightingApplication;
import com.sollerix.smartlight.android.alarm.AlarmClockManagementActivity;
import com.sollerix.smartlight.android.base.BaseModuleFragment;
import com.sollerix.smartlight.android.base.BaseSmartLightActivity;
import com.sollerix.smartlight.controler.IModuleController;
import com.sollerix.smartlight.controler.ModuleState;
import com.sollerix.smartlight.controler.SmartControllerFactory;
import com.sollerix.smartlight.dto.ModuleStatePlus;
import com.sollerix.smartlight.utils.ModuleHelper;
import com.sollerix.smartlight.utils.UserHelper;
import com.sollerix.smartlight.utils.Utils;
import com.sollerix.smartlight.widget.AbsSwitcher;

import java.util.List;

/**
 * Provides a common and basic implementation for the modules which
 * need device control.
 */
public abstract class BaseDeviceControlFragment extends BaseModuleFragment
	implements AbsSwitcher.OnSwitchedListener
{
	/**
	 * Set in onAttach by casting the host, so attaching to an activity that is not a
	 * BaseSmartLightActivity throws ClassCastException.
	 */
	protected BaseSmartLightActivity mActivity;

	/**
	 * 设备在线状态(网络状态)
	 */
	protected ImageView mDeviceOnlineStatusImageView;
	/**
	 * Visible only while the shown state reports alarm clocks or count-down timers; see
	 * showModuleState.
	 */
	protected ImageView mAlarmClockIconImageView;
	protected AbsSwitcher mOnOffSwitcher;
	/**
	 * 设备列表入口
	 */
	protected ImageView mDeviceListImageView;
	/**
	 * 设备设置入口
	 */
	protected ImageView mDeviceSettingImageView;
	/**
	 * 设备定时器入口
	 */
	protected ImageView mAlarmClockListImageView;
    /**
     * 子类定制内容View，直接向其中加view即可。一般放一图标，进入子设备操作界面。
     */
    protected FrameLayout mDeviceControlContentLayout;
    /**
     * 承载mDeviceControlContentLayout的布局，可以更换背景等
     */
	protected LinearLayout mPanelView;

	/**
	 * data source
	 */
	protected IModuleController mLedContoller;
    protected ModuleStatePlus mModuleState;
    /**
	 * Skippable time in <strong>milliseconds</strong>, longer for zigbee modules.
	 */
	protected int mSkipableTime;

	/**
	 * Last online level, 0 to 2, as shown by the indicator. While it is 0, showModuleState forces
	 * an offline, closed state, and a click on the indicator passes it to
	 * DeviceOnlineStatusActivity.
	 */
	private int mOnlineStatus;
	/**
	 * True between onStart and onStop; a switch task that finishes checks it so it does not
	 * restart polling for a stopped fragment.
	 */
	private boolean mStarted;
	/* task */
    protected RetrieveModuleStateTimer mRetrieveModuleStateTimer;
	private OnlineStateTimer mOnlineStateTimer;
	/**
	 * Non-null while a poll task runs; RetrieveModuleStateTimer skips its tick instead of starting
	 * a second task.
	 */
	private BaseSmartLightActivity.RightBtnRotatingWebAsyncTask mLoadModuleStateTask;
	/**
	 * Non-null while an open/close task runs; switchOn drops any switch made until it is cleared.
	 */
	private BaseSmartLightActivity.RightBtnRotatingWebAsyncTask mTurnOnOffTask;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.mActivity = (BaseSmartLightActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts from the stored latest state, so isModuleOpened and the switch task have a value
		// before the first poll.
		mModuleState = ModuleHelper.getLatestModuleStatePlus(mModule);
		// Zigbee modules get 750 ms and all others get 250 ms.
		mSkipableTime = mModule.isZigbee() ? 750 : 250;
		mLedContoller = prepareLedController();
        // Both timers are created only here; onStart starts them and onStop cancels them. The poll
        // timer is given 10*1000 = 10000 ms.
        mOnlineStateTimer = new OnlineStateTimer(3000);
        mRetrieveModuleStateTimer = new RetrieveModuleStateTimer(10*1000);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent; onViewCreated then looks up and wires the views.
		return inflater.inflate(R.layout.fragment_base_device_control, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initViews((ViewGroup) view);
	}

	@Override
	public void onStart() {
		super.onStart();
		mStarted = true;
		if (isModuleValid()) {
			// The online status is refreshed first because showModuleState reads mOnlineStatus,
			// and with 0 it shows the module as off with no alarm icon. Timers start only for a
			// non-null, non-virtual module.
			refreshOnlineState();
			showModuleState(ModuleHelper.getLatestModuleStatePlus(mModule));
			mRetrieveModuleStateTimer.start();
			mOnlineStateTimer.start();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cleared so that a switch task finishing after the stop does not restart polling.
		mStarted = false;
		mOnlineStateTimer.cancel();
		mRetrieveModuleStateTimer.cancel();
	}

	@Override
	public void onClick(View v) {
        if (Utils.isNormalClicked(v)) {
            super.onClick(v);
            // Views are matched by identity against the fields set in initViews; clicks on any
            // other view only reach super.onClick.
            if (v == mDeviceOnlineStatusImageView) {
                handleDeviceOnlineState(mOnlineStatus);
            } else if (v == mDeviceListImageView) {
                onDeviceListButtonClicked(v);
            } else if (v == mDeviceSettingImageView) {
                onDeviceSettingButtonClicked(v);
            } else if (v == mAlarmClockListImageView) {
                onAlarmClockListButtonClicked(v);
            }
        }
	}

	@Override
	public void onSwitched(boolean on) {
		// The switcher's new position goes straight to the device; when the switch task ends,
		// showModuleState sets the switcher to mModuleState, which is the old state if the switch
		// failed.
		switchOn(on);
	}

	/**
	 * Inflates into the content frame, so it works only after onViewCreated has run initViews.
	 */
	protected void addContentView(int layoutResID) {
        LayoutInflater.from(mActivity)
                .inflate(layoutResID, mDeviceControlContentLayout);
    }

    protected void addContentView(View view, ViewGroup.LayoutParams params) {
        mDeviceControlContentLayout.addView(view, params);
    }

    protected void addContentView(View view) {
        mDeviceControlContentLayout.addView(view);
    }

    protected void clearContentViews() {
        mDeviceControlContentLayout.removeAllViews();
    }

    protected void setContentBackgroundResource(int resId) {
        mPanelView.setBackgroundResource(resId);
    }

    protected void setContentBackgroundColor(int color) {
        mPanelView.setBackgroundColor(color);
    }

	/* Creates the controller used to operate the module. */
	protected IModuleController prepareLedController() {
		// Subclasses may override this to supply another controller. It is called in onCreate
		// right after mModule.isZigbee(), so mModule is non-null there.
		return SmartControllerFactory.getLedController(mModule, mGateway);
	}

	private void initViews(ViewGroup v) {
		mDeviceOnlineStatusImageView = (ImageView) v.findViewById(R.id.imageView_device_online_status);
		mAlarmClockIconImageView = (ImageView) v.findViewById(R.id.imageView_alarm_clock);
		mOnOffSwitcher = (AbsSwitcher) v.findViewById(R.id.switcher_1);
		mDeviceListImageView = (ImageView) v.findViewById(R.id.imageView_device_list);
		mDeviceSettingImageView = (ImageView) v.findViewById(R.id.imageView_device_setting);
		mAlarmClockListImageView = (ImageView) v.findViewById(R.id.imageView_alarm_clock_list);
		mDeviceControlContentLayout = (FrameLayout) v.findViewById(R.id.frameLayout_device_control_content);
		mPanelView = (LinearLayout) v.findViewById(R.id.linearLayout_1);

		/* Set listeners */
		mDeviceOnlineStatusImageView.setOnClickListener(this);
		mDeviceListImageView.setOnClickListener(this);
		mDeviceSettingImageView.setOnClickListener(this);
		mAlarmClockListImageView.setOnClickListener(this);
		mOnOffSwitcher.setOnSwitchedListener(this);

		/* Update network status (not real) */
		updateDeviceOnlineStatus(0);
	}

	/**
	 * Update device online status a.k.a. wifi strength indicator.
	 *
	 * @param onlineStatus 0, 1 or 2
	 */
	protected void updateDeviceOnlineStatus(int onlineStatus) {
		// The stored status comes from Transformer.edgeInt with bounds 0 and 2, and the same value
		// becomes the drawable level, so the indicator's level-list picks the icon.
		mOnlineStatus = Transformer.edgeInt(onlineStatus, 0, 2);
		mDeviceOnlineStatusImageView.setImageLevel(mOnlineStatus);
	}

	/**
	 * Calculates the online status of the current module.
	 *
	 * @see #getDeviceOnlineStatus(Module)
	 */
	protected int getDeviceOnlineStatus() {
		return getDeviceOnlineStatus(mModule);
	}

	/**
	 * Calculate device online state.
	 * <ul>
	 * <li>
	 *     0: offline
	 * </li>
	 * <li>
	 *     1: online && owned by the current user
	 * </li>
	 * <li>
	 *     2: online && not owned by the current user
	 * </li>
	 * </ul>
	 * <p>
	 * Attention: if given device is a zigbee device, the ownership
	 * of its gateway is checked instead.
	 *
	 * @param targetModule the module to be tested.
	 * @return calculated device online status.
	 */
	protected int getDeviceOnlineStatus(Module targetModule) {
		// Stays 0 when the module is not in the database or is offline.
		int status = 0;
		Module dbModule;
		if ((dbModule = mModuleDao.getModule(targetModule.getMac())) != null) {
			boolean isOnline;
			// If a cached state record is found for the MAC, its online flag overrides the
			// database's online flag.
			ModuleStatePlus statePlus = SmartLightingApplication.mModuleStatePlusDao.getModuleStatePlus(dbModule.getMac(), 37500);
            if (statePlus != null) {
                isOnline = statePlus.isOnline();
            } else {
                isOnline = dbModule.getOnline();
            }
			if (!isOnline) {
				HFLog.w(BaseDeviceControlFragment.this, "getDeviceOnlineStatus: offline");
			}

			if (isOnline) {
				// An online device starts at 2 and is lowered to 1 only when ownership matches.
				status = 2;
				// For a Zigbee module, the gateway's record decides ownership; if the gateway is
				// not in the database, the module's own record is used.
				if (dbModule.isZigbee()) {
					Module gateway = mModuleDao.getModule(dbModule.getGateway());
					if (gateway != null) {
						dbModule = gateway;
					}
				}

				// Ownership needs a non-empty module id and a logged-in user whose id equals the
				// record's user id, ignoring case. For example, an online record with user id
				// "ab12" and current user "AB12" gives 1, and any other user gives 2.
				if (!TextUtils.isEmpty(dbModule.getModuleId())) {
					User user = UserHelper.getCurrentUser(mActivity);
                    if (user != null && user.getUserId().equalsIgnoreCase(dbModule.getUserId())) {
                        status = 1;
                    }
				}
			}
		}
		return status;
    }

    /* Template */
	protected void onDeviceListButtonClicked(View view) {
		// Opens regardless of module validity, unlike the settings and alarm clock buttons.
		Intent intent = new Intent(mActivity, DeviceCenterActivity.class);
		startActivity(intent);
	}

	/* Template */
	protected void onDeviceSettingButtonClicked(View view) {
		if (isModuleValid()) {
            startActivity(newStartModuleActivityIntent(mActivity, ModuleSettingActivity.class));
        }
	}

	/* Template */
	protected void onAlarmClockListButtonClicked(View view) {
		if (isModuleValid()) {
            startActivity(newStartModuleActivityIntent(mActivity, AlarmClockManagementActivity.class));
        }
	}

	/**
	 * Power on/off designated device
	 *
	 * @param on true power on, or otherwise false.
	 */
	protected void switchOn(boolean on) {
		// Only one switch task runs at a time, and a null or virtual module is never switched.
		if (isModuleValid() && mTurnOnOffTask == null) {
			mTurnOnOffTask = mActivity.new RightBtnRotatingWebAsyncTask() {
				@Override
				protected Boolean onDoInBackground() {
					// There are two attempts, but only a thrown HFIotsException leads to the
					// second one; a call that returns false ends the loop at once.
					int tryTimes = 2;
					boolean openSuccess = false;
					if (mModuleState.isOpen()) {
						mModuleState = ModuleHelper.getLatestModuleStatePlus(mModule);
					}
					for (int i = 0; i < tryTimes; i++) {
						try {
							if (on) {
								openSuccess = mLedContoller.open(mModule);
								HFLog.d(BaseDeviceControlFragment.this, "Open led success: " + openSuccess);
							} else {
								openSuccess = mLedContoller.close(mModule);
								HFLog.d(BaseDeviceControlFragment.this, "Close led success: " + openSuccess);
							}
							break;
						} catch (HFIotsException e) {
							e.printStackTrace();
						}
					}
					// Only a confirmed open/close updates mModuleState and the stored latest
					// state. On failure the old open flag stays, so onPostExecute shows the
					// switcher back in its previous position.
					if (openSuccess) {
						mModuleState.setOpen(on);
						ModuleStatePlus statePlus = ModuleHelper.getLatestModuleStatePlus(mModule);
						statePlus.setOpen(mModuleState.isOpen());
						ModuleHelper.saveModuleStatePlus(statePlus);
					}
					return openSuccess;
				}

				@Override
				protected void onPostExecute(Boolean success) {
					super.onPostExecute(success);
					showModuleState(mModuleState);
					// Both completion paths must restart polling and clear the task field.
					// Otherwise polling stays stopped and later switches are ignored. A stopped
					// fragment is left stopped: onStart restarts polling.
					if (mStarted) {
						// start(long) uses fresh default params, which turn on animation, the
						// alarm clock query and write back.
						mRetrieveModuleStateTimer.start(5000);
					}
					mTurnOnOffTask = null;
				}

				@Override
				protected void onCancelled() {
					super.onCancelled();
					if (mStarted) {
						mRetrieveModuleStateTimer.start(5000);
					}
					mTurnOnOffTask = null;
				}
			};
			/* cancel the refresh task, remember to let it run later,
			 * if you don't want it retrieve the module state immediately. */
			mRetrieveModuleStateTimer.cancel();
			mTurnOnOffTask.execute();
		}
	}

	private void handleDeviceOnlineState(int onlineStatus) {
		Intent intent = new Intent(mActivity, DeviceOnlineStatusActivity.class);
		intent.putExtra("EXTRA_ONLINE_STATUS", onlineStatus);
		startActivity(intent);
	}

	/** 显示开关状态以及定时器提醒，倒计时 */
	protected void showModuleState(ModuleStatePlus statePlus) {
        // The online status has its priority
		if (mOnlineStatus == 0) {
			// Mutates the caller's object, so while offline, the stored and shown state is closed
			// with no alarms, whatever the poll said.
			statePlus.setOnline(false);
			statePlus.setOpen(false);
			statePlus.setAlarmClocks(0);
            statePlus.setCountDownTimers(0);
		}
		mOnOffSwitcher.setOn(statePlus.isOpen());
        // The icon shows when either count is above zero; INVISIBLE keeps its layout space.
        mAlarmClockIconImageView.setVisibility(statePlus.getAlarmClocks() > 0
                || statePlus.getCountDownTimers() > 0 ? View.VISIBLE : View.INVISIBLE);
		// The same object is kept, not a copy, so later setters on it change mModuleState.
		mModuleState = statePlus;
	}

	/**
	 * Called with the retrieved state when the device is online and open
	 * and write back is requested. Only logs the state by default.
	 *
	 * @param statePlus the states retrieved.
	 */
	protected void writeBackRetrievedModuleState(ModuleStatePlus statePlus) {
        HFLog.v(this, "writeBackRetrievedModuleState:" + statePlus);
	}

	/**
	 * Try to retrieve device states from remote.<br>
	 * <strong>ATTENTION</strong>: This method blocks your current thread!
	 * <ul>
	 * <li>Try to obtain raw module state.
	 * <li>Update the network address of a zigbee module in the database.
	 * <li>Optionally query alarm clocks and count down timers.
	 * </ul>
	 *
	 * @return retrieved state, or null if retrieval failed.
	 */
	private ModuleStatePlus retrieveModuleState(boolean isQueryAlarmClocks) {
		ModuleStatePlus statePlus;
		try {
			// An HFIotsException anywhere in this block returns null, and the poll task then falls
			// back to the stored state.
			ModuleState rawModuleState = mLedContoller.getState(mModule);
			// mModule's network address is written to the database record only when it is non-null
			// and differs from the stored one.
			if (mModule.isZigbee()) {
				Module dbModule = mModuleDao.getModule(mModule.getMac());
                if (dbModule != null && mModule.getNetworkAddress() != null
						&& !mModule.getNetworkAddress().equals(dbModule.getNetworkAddress())) {
					dbModule.setNetworkAddress(mModule.getNetworkAddress());
					mModuleDao.saveModule(dbModule);
				}
			}
			statePlus = ModuleStatePlus.copyFrom(rawModuleState);
		} catch (HFIotsException e) {
			e.printStackTrace();
			return null;
		}

		// Alarm clocks and timers are queried only for an online device when asked. Otherwise the
		// counts and timestamp stay as copyFrom produced them.
		if (statePlus.isOnline() && isQueryAlarmClocks) {
			// Query alarm clocks to update its label
			IAlarmManager alarmManager = HFIotSystem.getAlarmManager(mModule, mGateway);
			try {
				List<AlarmClock> alarmClocks = alarmManager.getAllAlarmClocks(mModule);
                if (alarmClocks != null) {
                    // A failed or null alarm clock query leaves the count taken from the raw
                    // state.
                    statePlus.setAlarmClocks(alarmClocks.size());
                }
			} catch (HFIotsException e) {
				e.printStackTrace();
			}
			try {
				// A count-down timer is counted as 1 only when no alarm clocks were found; the
				// icon needs only one non-zero count.
				if (statePlus.getAlarmClocks() == 0 && alarmManager.getCountDownTimer(mModule) != null) {
                    statePlus.setCountDownTimers(1);
				}
			} catch (HFIotsException e) {
				e.printStackTrace();
			}
			statePlus.setTimestamp(System.currentTimeMillis());
        }

		return statePlus;
    }

	private void refreshOnlineState() {
		int onlineStatus = getDeviceOnlineStatus();
		mOnlineStatus = Transformer.edgeInt(onlineStatus, 0, 2);
		updateDeviceOnlineStatus(mOnlineStatus);
    }

	private void onDeviceOnlineStatusUpdate(boolean online) {
		// The state is shown again and polling restarts only when the online flag changes, so an
		// unchanged tick does nothing more.
		if (mModuleState.isOnline() != online) {
			mModuleState.setOnline(online);
			showModuleState(mModuleState);
			mRetrieveModuleStateTimer.start();
		}
	}

	public void refresh() {
		mRetrieveModuleStateTimer.start();
	}

	public boolean isModuleOpened() {
		return mModuleState.isOpen();
	}

    private boolean isModuleValid() {
        return mModule != null && !ModuleHelper.isVirtualModule(mModule);
    }

	private class OnlineStateTimer extends HandlerTimer {
		private OnlineStateTimer(long delayMillis) {
			super(delayMillis);
		}
		@Override
		public void onTask() {
			refreshOnlineState();
			// Levels 1 and 2 both count as online.
			onDeviceOnlineStatusUpdate(mOnlineStatus>0);
        }
    }

    /**
     * Params used by RetrieveModuleStateTimer.
     */
    protected class RetrieveModuleStateParams implements Cloneable {
        /**
         * All defaults are true and are used by start() and start(long); ticks after the first use
         * DEFAULE_PARAMS instead.
         */
        public boolean enableAnimation = true;
        public boolean needAlarmClocks = true;
        public boolean needWriteBack   = true;

        public RetrieveModuleStateParams() {
            /* construct default naively */
        }

        public RetrieveModuleStateParams(boolean enableAnimation, boolean needAlarmClocks, boolean needWriteBack) {
            this.enableAnimation = enableAnimation;
            this.needAlarmClocks = needAlarmClocks;
            this.needWriteBack = needWriteBack;
        }

        @Override
        protected RetrieveModuleStateParams clone() {
            RetrieveModuleStateParams clone;
            try {
                // Since Cloneable is implemented, Object.clone copies the three booleans and does
                // not throw; the catch path rebuilds the same values.
                clone = (RetrieveModuleStateParams) super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
                clone = new RetrieveModuleStateParams(enableAnimation, needAlarmClocks, needWriteBack);
            }
            return clone;
        }
    }

    /**
     * A {@link HandlerTimer} retrieving the module state asynchronously
     * on each tick and showing it.
     */
    protected final class RetrieveModuleStateTimer extends HandlerTimer {
        // 保证 Timer 进入前 params 不为空！！
        private RetrieveModuleStateParams params;
        /**
         * No animation, alarm clock query on, no write back.
         */
        private final RetrieveModuleStateParams DEFAULE_PARAMS = new RetrieveModuleStateParams(false, true, false);

        public RetrieveModuleStateTimer(long delayMillis) {
            super(delayMillis);
        }

        @Override
        public void onTask() {
            // A tick that comes while a poll is still running is skipped, but params is still
            // reset below.
            if (isModuleValid() && mLoadModuleStateTask == null) {
                // Cloned so that a start call made during the background work cannot change the
                // options of the running task.
                final RetrieveModuleStateParams requestParams = params.clone();
                mLoadModuleStateTask = mActivity.new RightBtnRotatingWebAsyncTask(requestParams.enableAnimation) {
                    private ModuleStatePlus statePlus;

                    @Override
                    protected Boolean onDoInBackground() {
                        HFLog.v(mActivity, "RetrieveModuleStateTimer ticking");
                        statePlus = retrieveModuleState(requestParams.needAlarmClocks);
                        Boolean success;
                        if (statePlus == null) {
                            success = false;
                            // On failure the stored state is shown instead, and success stays
                            // false so that state is not saved again.
                            statePlus = ModuleHelper.getLatestModuleStatePlus(mModule, 37500);
                        } else {
                            success = true;
                            Module dbModule = mModuleDao.getModule(mModule.getMac());
                            // A successful poll also syncs the module's online flag in the
                            // database.
                            if (dbModule != null && statePlus.isOnline() != dbModule.getOnline()) {
                                dbModule.setOnline(statePlus.isOnline());
                                mModuleDao.saveModule(dbModule);
                            }
                        }
                        return success;
                    }

                    @Override
                    protected void onPostExecute(Boolean success) {
                        super.onPostExecute(success);
                        // Without the alarm query the counts would be the raw ones, so the
                        // previously shown counts are carried over.
                        if (!requestParams.needAlarmClocks) {
                            statePlus.setAlarmClocks(mModuleState.getAlarmClocks());
                            statePlus.setCountDownTimers(mModuleState.getCountDownTimers());
                        }
                        if (success) {
                            ModuleHelper.saveModuleStatePlus(statePlus);
                        }
                        // The online status is recomputed before showing, since showModuleState
                        // reads mOnlineStatus and blanks the state when it is 0.
                        refreshOnlineState();
                        showModuleState(statePlus);
                        // After showModuleState, mModuleState is this same statePlus, and an
                        // offline status has already cleared isOnline and isOpen, so write back
                        // happens only when the online status also sees the device as online.
                        if (statePlus.isOnline() && statePlus.isOpen() && requestParams.needWriteBack) {
                            writeBackRetrievedModuleState(mModuleState);
                        }
                        mLoadModuleStateTask = null;
                    }

                    @Override
                    protected void onCancelled() {
                        super.onCancelled();
                        mLoadModuleStateTask = null;
                    }
                };
                mLoadModuleStateTask.execute();
            }

            /* Following ticks use the default params, so params is never null. */
            params = DEFAULE_PARAMS;
        }

        /**
         * Start timer with designated parameters.
         */
        synchronized public void start(RetrieveModuleStateParams params) {
            // Params is set before super.start so that onTask never sees null on the first tick.
            this.params = params;
            super.start();
        }

        /**
         * Start timer with designated parameters. Compared
         * to {@link #start(RetrieveModuleStateParams)}, this method
         * has configurable fire delay time.
         */
        synchronized public void start(long delayMillis, RetrieveModuleStateParams params) {
            this.params = params;
            super.start(delayMillis);
        }


        /**
         * Start timer with <strong>default</strong> parameters.
         * <ul>
         * <li>Start with animating.
         * <li>Need query alarm.
         * <li>Need write back.
         * </ul>
         */
        @Override
        synchronized public void start() {
            start(new RetrieveModuleStateParams());
        }


        /**
         * Start timer with <strong>default</strong> parameters after the given delay.
         */
        @Override
        synchronized public void start(long delayMillis) {
            start(delayMillis, new RetrieveModuleStateParams());
        }
    }

}
