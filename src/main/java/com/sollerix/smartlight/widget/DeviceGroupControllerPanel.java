/*
 * Panel with turn-all-on, turn-all-off and adjust-brightness buttons plus a brightness seek bar,
 * forwarding actions to OnDeviceGroupControlledListener. Buttons are sized to split the screen
 * width. The brightness button animates the seek bar's width from 0 to mOperateAllPanelMoveSpace
 * while pushing the button area left by the same amount, or animates the reverse.
 * mSeekBarDisplayStatus tracks gone, animating and visible states and blocks toggling
 * mid-animation. When mGroupOperationDelayed is set, on/off clicks and seek bar releases share one
 * timestamp and are dropped within 1000 ms of the last accepted one.
 */
package com.sollerix.smartlight.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.Welrerio.smartlight.R;
import com.sollerix.commons.log.HFLog;
import com.sollerix.smartlight.utils.Utils;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;

/**
 * 控制设备组的控面板
 */
public class DeviceGroupControllerPanel extends LinearLayout implements
		View.OnClickListener {
	/**
	 * Throttle window in milliseconds.
	 */
	private static final int GROUP_OPERATION_TIME_OFFSET = 1000;
	
	/**
	 * Right margin in pixels given to the seek bar while shown, also subtracted from the move
	 * distance.
	 */
	private static final int SEEKBAR_RIGHT_MARGIN = 20;

	private static final int SEEKBAR_DISPLAY_STATUS_GONE = 0;
	/** 执行着显示或隐藏进度条的动画 **/
	private static final int SEEKBAR_DISPLAY_STATUS_ANIMATING = 1;
	private static final int SEEKBAR_DISPLAY_STATUS_VISIBLE = 2;

	private Context mContext;
	private View mOperateButtonsAreaView;

	private Button mTurnAllOnButton;
	private Button mTurnAllOffButton;
	private Button mAdjustAllBrightnessButton;
	private SeekBar mSeekBar;
	private Button[] mButtons;

	/**
	 * Zero means not yet computed; it is set once in setupButtonWidth and kept afterwards.
	 */
	private int mOperateAllPanelMoveSpace;

	private int mSeekBarDisplayStatus = SEEKBAR_DISPLAY_STATUS_GONE;

	private OnDeviceGroupControlledListener mOnDeviceGroupControlledListener;

	public void setOnDeviceGroupControlledListener(
			OnDeviceGroupControlledListener onDeviceGroupControlledListener) {
		mOnDeviceGroupControlledListener = onDeviceGroupControlledListener;
	}

	/** 是否需要防止快速操作 **/
	private boolean mGroupOperationDelayed;
	/**
	 * Shared by the button and seek bar paths, so an on/off click within a second of an accepted
	 * brightness release is dropped too.
	 */
	private long mLastGroupOperationTime;

	public boolean isGroupOperationDelayed() {
		return mGroupOperationDelayed;
	}

	public void setGroupOperationDelayed(boolean groupOperationDelayed) {
		this.mGroupOperationDelayed = groupOperationDelayed;
	}

	public DeviceGroupControllerPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.widget_control_all_panel,
				this);
		mContext = context;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		setupViews();
	}

	private void setupViews() {
		mOperateButtonsAreaView = findViewById(R.id.linearLayout_1);
		mTurnAllOnButton = (Button) findViewById(R.id.button_turn_on);
		mTurnAllOffButton = (Button) findViewById(R.id.button_turn_off);
		mAdjustAllBrightnessButton = (Button) findViewById(R.id.button_adjust_brightness);

		mButtons = new Button[] { mTurnAllOnButton, mTurnAllOffButton,
				mAdjustAllBrightnessButton };

		mSeekBar = (SeekBar) findViewById(R.id.seekBar_1);
		// Must run after mButtons and mSeekBar are assigned, since it resizes them.
		setupButtonWidth();
		mTurnAllOnButton.setOnClickListener(this);
		mTurnAllOffButton.setOnClickListener(this);
		mAdjustAllBrightnessButton.setOnClickListener(this);

		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// E.g. last accepted at 5000 ms: a release at 5600 is dropped without updating the
				// timestamp, and one at 6100 is accepted.
				if (mGroupOperationDelayed) {
					long currentTime = System.currentTimeMillis();
					if (currentTime - mLastGroupOperationTime < GROUP_OPERATION_TIME_OFFSET) {
						return;
					}
					mLastGroupOperationTime = currentTime;
				}
				HFLog.v(DeviceGroupControllerPanel.this, "onStopTrackingTouch");
				if (mOnDeviceGroupControlledListener != null) {
					mOnDeviceGroupControlledListener
							.onAdjustAllBrightness(seekBar.getProgress());
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}
		});
	}

	private void setupButtonWidth() {
		int space = getResources().getDimensionPixelSize(R.dimen.space_10);
		DisplayMetrics dm = Utils.getDisplayMetrics(mContext);
		// E.g. a 1080 px screen with 20 px spacing gives (1080 - 80) / 3 = 333 px per button.
		int width = (dm.widthPixels - 4 * space) / 3;
		for (int i = 0; i < mButtons.length; i++) {
			Button button = mButtons[i];
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button
					.getLayoutParams();
			params.width = width;
			// Only the first and last buttons get margins on both sides, making the four gaps the
			// width formula subtracts.
			if (i != 1) {
				params.leftMargin = space;
				params.rightMargin = space;
			}
			button.setLayoutParams(params);
		}
		LinearLayout.LayoutParams seekBarParams = (LinearLayout.LayoutParams) mSeekBar
				.getLayoutParams();
		// Width 0 is the collapsed, hidden state of the seek bar.
		seekBarParams.rightMargin = 0;
		seekBarParams.width = 0;
		mSeekBar.setLayoutParams(seekBarParams);

		if (mOperateAllPanelMoveSpace == 0) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mButtons[0]
					.getLayoutParams();
			// E.g. 1080 - 333 - 20 - 20 = 707: the first button and its left margin stay on screen
			// while the seek bar fills the rest.
			mOperateAllPanelMoveSpace = dm.widthPixels - params.width
					- params.leftMargin - SEEKBAR_RIGHT_MARGIN;
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mTurnAllOnButton || v == mTurnAllOffButton) {
			if (mGroupOperationDelayed) {
				long currentTime = System.currentTimeMillis();
				if (currentTime - mLastGroupOperationTime < GROUP_OPERATION_TIME_OFFSET) {
					return;
				}
				mLastGroupOperationTime = currentTime;
			} else {
				// Without throttling, a false result from Utils.isNormalClicked drops the click.
				if (!Utils.isNormalClicked(v)) {
					return;
				}
			}

			HFLog.v(this, "onTurnAllOn");
			if (mOnDeviceGroupControlledListener != null) {
				// One callback serves both buttons, with true only for the turn-on button.
				mOnDeviceGroupControlledListener.onTurnAllOn(v == mTurnAllOnButton);
			}
		} else if (v == mAdjustAllBrightnessButton) {
			if (mSeekBarDisplayStatus != SEEKBAR_DISPLAY_STATUS_ANIMATING) {
				toogleBrightnessAdjuster();
			}
		}
	}

	public void toogleBrightnessAdjuster() {
		if (mSeekBarDisplayStatus != SEEKBAR_DISPLAY_STATUS_ANIMATING) {
			if (mOnDeviceGroupControlledListener != null) {
				// Told the target visibility before animating: true when the bar is currently
				// gone.
				mOnDeviceGroupControlledListener.onAdjustAllBrightnessToggled(mSeekBarDisplayStatus == SEEKBAR_DISPLAY_STATUS_GONE);
			}
			
			int from = 0;
			int to = mOperateAllPanelMoveSpace;
			// Gone animates 0 to the move space (show); visible animates back to 0 (hide).
			if (mSeekBarDisplayStatus == SEEKBAR_DISPLAY_STATUS_VISIBLE) {
				from = to;
				to = 0;
			}
			// Final status captured here and applied in onAnimationEnd.
			final int status = mSeekBarDisplayStatus == SEEKBAR_DISPLAY_STATUS_GONE ? SEEKBAR_DISPLAY_STATUS_VISIBLE
					: SEEKBAR_DISPLAY_STATUS_GONE;
			ValueAnimator valueAnimator = ValueAnimator.ofInt(from, to);
			valueAnimator
					.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator valueAnimator) {
							int value = (Integer) valueAnimator
									.getAnimatedValue();

							LinearLayout.LayoutParams seekBarParams = (LinearLayout.LayoutParams) mSeekBar
									.getLayoutParams();
							// Each frame widens the seek bar to value and shifts the button area
							// left by value; at 707 the bar is 707 px wide and the buttons are
							// pushed 707 px left.
							seekBarParams.rightMargin = SEEKBAR_RIGHT_MARGIN;
							seekBarParams.width = value;
							mSeekBar.setLayoutParams(seekBarParams);

							LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mOperateButtonsAreaView
									.getLayoutParams();
							params.leftMargin = -value;
							mOperateButtonsAreaView.setLayoutParams(params);
						}
					});
			valueAnimator.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animator) {
					// The bar is disabled while moving, and the animating status blocks further
					// toggles.
					mSeekBar.setEnabled(false);
					mSeekBarDisplayStatus = SEEKBAR_DISPLAY_STATUS_ANIMATING;
				}

				@Override
				public void onAnimationRepeat(Animator animator) {
				}

				@Override
				public void onAnimationEnd(Animator animator) {
					mSeekBarDisplayStatus = status;
					if (mSeekBarDisplayStatus == SEEKBAR_DISPLAY_STATUS_GONE) {
						HFLog.d(this, "mSeekBarDisplayStatus:" + mSeekBarDisplayStatus);
						// After hiding, resets button sizes and collapses the seek bar's width and
						// margin; the move distance is not recomputed because it is already
						// non-zero.
						setupButtonWidth();
					}
					mSeekBar.setEnabled(true);
				}

				@Override
				public void onAnimationCancel(Animator animator) {
				}
			});
			valueAnimator.setInterpolator(new AccelerateInterpolator());
			valueAnimator.setDuration(400);
			valueAnimator.start();
		}
	}

	/**
	 * Returns false while animating.
	 */
	public boolean isAdjustBrightnessSeekBarVisible() {
		return mSeekBarDisplayStatus == SEEKBAR_DISPLAY_STATUS_VISIBLE;
	}

	/**
	 * Does not notify the listener, since onAdjustAllBrightness fires only when a touch on the bar
	 * is released.
	 */
	public void setSeekBarProgress(int progress) {
		mSeekBar.setProgress(progress);
	}

	public interface OnDeviceGroupControlledListener {
		void onTurnAllOn(boolean on);

		void onAdjustAllBrightness(int progress);
		
		void onAdjustAllBrightnessToggled(boolean visible);
	}

}
