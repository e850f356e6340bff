/*
 * Builds a full-screen dimming view that swallows touches, and shows or hides it as a layer of a
 * BaseSmartLightActivity, optionally animated. createMaskView makes the view once; showMaskView
 * then adds it with addLayer or removes it with removeLayer.
 */
package com.sollerix.smartlight.android.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.Welrerio.smartlight.R;

public class SmartLightActivityHelper {

    @SuppressLint("ClickableViewAccessibility")
    public static View createMaskView(Context context) {
        View maskView = new View(context);
        android.widget.FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        maskView.setLayoutParams(layoutParams);
        maskView.setBackgroundColor(context.getResources().getColor(R.color.mask_color_black_1));
        maskView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch, so views under the mask get no input while
                // it is shown.
                return true;
            }
        });
        return maskView;
    }

    /**
     * Only the first animation id is used. If none is passed, the mask is added or removed at
     * once.
     */
    public static void showMaskView(final BaseSmartLightActivity activity, final View maskView, boolean show, int... animation) {
        Animation anim = null;
        if (animation.length > 0) {
            anim = AnimationUtils.loadAnimation(activity, animation[0]);
        }
        if (show) {
            activity.addLayer(maskView);
            if (anim != null) {
                maskView.startAnimation(anim);
            }
        } else {
            if (anim != null) {
                // When hiding, removal waits for the animation to end so the exit animation stays
                // visible; removing first would cut it off.
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        activity.removeLayer(maskView);
                    }
                });
                maskView.startAnimation(anim);
            } else {
                activity.removeLayer(maskView);
            }
        }
    }
}
