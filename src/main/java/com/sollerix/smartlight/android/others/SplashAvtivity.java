/*
 * Shows an animated splash screen, then opens the device center or the login screen. onCreate also
 * starts the background service and a worker thread that deletes from the cloud the current user's
 * modules whose MAC is not 12 characters long. After the first layout pass gives real sizes,
 * calculatePositions fixes the start and end points. startAnimotations then flies two images in
 * from opposite corners while the lamp image fades in, and the end of the fade calls launch.
 */
package com.sollerix.smartlight.android.others;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.Welrerio.smartlight.R;
import com.sollerix.commons.log.HFLog;
import com.sollerix.commons.utils.Preferencer;
import com.sollerix.iots.exception.HFIotsException;
import com.sollerix.iots.info.Module;
import com.sollerix.iots.info.User;
import com.sollerix.smartlight.android.base.BaseActivity;
import com.sollerix.smartlight.android.device.DeviceCenterActivity;
import com.sollerix.smartlight.android.service.DemonService;
import com.sollerix.smartlight.android.user.LoginActivity;
import com.sollerix.smartlight.utils.UserHelper;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.List;

/**
 * 闪屏界面
 */
public class SplashAvtivity extends BaseActivity {
	
	/**
	 * Both animations start together, so the splash lasts about the 2000 ms of the fade.
	 */
	private static final int TIME_FLY_IN = 600;
	private static final int TIME_FADE_IN = 2000;
	private ImageView mSmartImageView;
	private ImageView mLightImageView;
	private ImageView mLampImageView;
	
	private int mPanelWidth, mPanelHeight;
	private int mSmartStartX, mSmartStartY, mSmartEndX, mSmartEndY;
	private int mLightStartX, mLightStartY, mLightEndX, mLightEndY;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		// 初始化View
		setupViews();
		
		// An intent without an action makes the service start its periodic refresh timers.
		startService(new Intent(this, DemonService.class));
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Runs at most ten passes, one second apart; the user is looked up again on each
				// pass, and the loop stops once none is logged in.
				for (int i=0; i<10; i++) {
					User user = UserHelper.getCurrentUser(getApplicationContext());
					if (user != null) {
						String userId = user.getUserId();
						List<Module> modules = mModuleDao.getModulesByUserId(userId);
						for (Module module : modules) {
							// A module is deleted remotely only if it has a cloud id and the token
							// is valid; a failed delete is printed and the next module is tried.
							if (module.getMac().length() != 12 && !TextUtils.isEmpty(module.getModuleId()) && UserHelper.isUserTokenValid(getApplicationContext())) {
								try {
									mRemoteManager.deleteModule(UserHelper.getCurrentUserToken(getApplicationContext()), module.getModuleId());
									HFLog.d(this, "delete cloud module success");
								} catch (HFIotsException e) {
									e.printStackTrace();
								}
							}
						}
					} else {
						break;
					}
					
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();

	}

	/**
	 * 初始化UI控件
	 */
	private void setupViews() {
		mSmartImageView = (ImageView) findViewById(R.id.imageView_splash_smart);
		mLightImageView = (ImageView) findViewById(R.id.imageView_splash_light);
		mLampImageView = (ImageView) findViewById(R.id.imageView_splash_lamp);
		// View sizes are zero until the first layout pass, so the positions are computed in this
		// callback.
		mSmartImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@SuppressLint("NewApi")
			@Override
			public void onGlobalLayout() {
				
				// Removed first so that later layout passes, such as those the moving views cause,
				// do not run it again; the method name changed in API 16.
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
					mSmartImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				else  
					mSmartImageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				
				calculatePositions();
				startAnimotations();
			}
		});
	}
	
	/**
	 * 计算移动动画的初始位置和终点位置
	 */
    private void calculatePositions() {
		// Example: a 1080x1920 panel and a 400x200 smart image give a smart start of (-400, 1920)
		// and a light start of (1080, -200), just off opposite corners, and both end centred at
		// (340, 860).
		mPanelWidth = ((View)mSmartImageView.getParent()).getWidth();
		mPanelHeight = ((View)mSmartImageView.getParent()).getHeight();
		mSmartStartX = -mSmartImageView.getWidth();
		mSmartStartY = mPanelHeight;
		mSmartEndX = (mPanelWidth - mSmartImageView.getWidth())/2;
		mSmartEndY = (mPanelHeight - mSmartImageView.getHeight())/2;
		mLightStartX = mPanelWidth;
		mLightStartY = -mSmartImageView.getHeight();
		mLightEndX = mSmartEndX;
		mLightEndY = mSmartEndY;
	}
	
	/**
	 * 开始动画
	 */
	@SuppressWarnings("deprecation")
	private void startAnimotations() {
		ValueAnimator flyInAnimator = ValueAnimator.ofInt(mSmartStartX, mSmartEndX);
		flyInAnimator.setDuration(TIME_FLY_IN);
		flyInAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// Only x is animated, and its fraction drives the other coordinates: with the
				// example, x = -30 gives (-30 + 400) / 740 = 0.5, putting smart at y 1390 and
				// light at (710, 330).
				float percentX = (((Integer)animation.getAnimatedValue()).intValue() - mSmartStartX*1.0f)/(mSmartEndX-mSmartStartX);
				// The casts require the images to sit in an AbsoluteLayout.
				AbsoluteLayout.LayoutParams smartLayoutParams = (AbsoluteLayout.LayoutParams) mSmartImageView.getLayoutParams();
				smartLayoutParams.x = (Integer)animation.getAnimatedValue();
				smartLayoutParams.y = (int) (mSmartStartY + (mSmartEndY - mSmartStartY)*percentX);
				mSmartImageView.setLayoutParams(smartLayoutParams);
				
				AbsoluteLayout.LayoutParams lightLayoutParams = (AbsoluteLayout.LayoutParams) mLightImageView.getLayoutParams();
				lightLayoutParams.x = (int) (mLightStartX + (mLightEndX - mLightStartX)*percentX);
				lightLayoutParams.y = (int) (mLightStartY + (mLightEndY - mLightStartY)*percentX);
				mLightImageView.setLayoutParams(lightLayoutParams);
				
			}
		});
		
		flyInAnimator.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				// After 600 ms both moving images are hidden, leaving the fading lamp.
				mSmartImageView.setVisibility(View.INVISIBLE);
				mLightImageView.setVisibility(View.INVISIBLE);
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		
		ObjectAnimator fadeInAnimator = ObjectAnimator.ofFloat(mLampImageView, "alpha", 0, 1);
		fadeInAnimator.setDuration(TIME_FADE_IN);
		fadeInAnimator.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
				mLampImageView.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				launch();
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		
		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.play(fadeInAnimator).with(flyInAnimator);
		animatorSet.start();

	}

	/**
	 * Back is ignored, so the splash stays until launch runs.
	 */
	@Override
	public void onBackPressed() {
		//屏蔽back键
	}
	
	private void launch() {
		Intent intent = new Intent();
		// The device center opens for a logged-in user or when the key_use_locally preference is
		// set; finish() drops the splash from the back stack.
		if (UserHelper.isUserLogined(this) || Preferencer.readBooleanPreference(this, "key_use_locally")) {
			intent.setClass(this, DeviceCenterActivity.class);
		} else {
			intent.setClass(this, LoginActivity.class);
		}
		startActivity(intent);
		this.finish();
	}
	
}
