/*
 * Base activity that attaches a left sliding menu to its window and turns back presses into either
 * closing the menu or a press-twice-to-exit gesture. The menu object is created only inside
 * setContentView(int), so that call must come before setSlidingMenuContentView, getSlidingMenu use
 * or any back press. Subclasses tune the menu widths and the exit hint through the init* hooks.
 */
package com.obdavio.commons.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingMenuActionBarActivity extends ActionBarActivity {
    private SlidingMenu mSlidingMenu;
    private long mLastBackPress;

    public SlidingMenu getSlidingMenu() {
        return mSlidingMenu;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        setupSlidingMenu();
    }

    private void setupSlidingMenu() {
        mSlidingMenu = new SlidingMenu(this);
        mSlidingMenu.setMode(SlidingMenu.LEFT);
        mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        mSlidingMenu.setShadowWidth(initMenuShadowWidth());
        mSlidingMenu.setBehindWidth(initMenuBehindWidth());
        mSlidingMenu.setFadeEnabled(true);
        mSlidingMenu.setFadeDegree(0.35f);
        mSlidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
    }

    public void setSlidingMenuContentView(int res) {
        mSlidingMenu.setMenu(res);
    }

    public void setSlidingMenuContentView(View v) {
        mSlidingMenu.setMenu(v);
    }

    protected int initMenuShadowWidth() {
        return 250;
    }

    protected int initMenuBehindWidth() {
        return 250;
    }

    protected String initPressBackAgain2ExitMessage() {
        return "Press back again to exit";
    }

    @Override
    public void onBackPressed() {
        // An open menu takes the back press and is closed without touching the exit timer.
        if (mSlidingMenu.isMenuShowing()) {
            mSlidingMenu.toggle();
        } else {
            long mCurrentBackPress = System.currentTimeMillis();
            // Exits only if the previous press was under 1500 ms earlier: presses at 10000 and
            // 11200 exit, while presses at 10000 and 12000 show the toast. The timestamp is
            // updated in both cases.
            if (mCurrentBackPress - mLastBackPress < 1500) {
                super.onBackPressed();
            } else {
                Toast.makeText(this, initPressBackAgain2ExitMessage(), Toast.LENGTH_SHORT).show();
            }
            mLastBackPress = mCurrentBackPress;
        }
    }
}
