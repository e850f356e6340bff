/*
 * Title-bar activity base that attaches a left sliding menu to the window, builds its entries from
 * two parallel resource arrays and opens the matching screen when an entry is tapped. onResume
 * refreshes the menu header from the current user. A tap on the login-status area either fetches
 * the logged-in user's details in a WebAsyncTask and opens the user screen, or opens the
 * unregistered-user screen. Back closes an open menu before doing anything else.
 */
package com.sollerix.smartlight.android.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.Welrerio.smartlight.R;
import com.sollerix.iots.exception.HFIotsException;
import com.sollerix.iots.info.User;
import com.sollerix.smartlight.adapter.MenuAdapter;
import com.sollerix.smartlight.android.device.DeviceCenterActivity;
import com.sollerix.smartlight.android.settings.AboutActivity;
import com.sollerix.smartlight.android.settings.SettingsActivity;
import com.sollerix.smartlight.android.settings.SuggestionActivity;
import com.sollerix.smartlight.android.user.UnregisteredUserActivity;
import com.sollerix.smartlight.android.user.UserActivity;
import com.sollerix.smartlight.async.WebAsyncTask;
import com.sollerix.smartlight.dto.MenuItem;
import com.sollerix.smartlight.utils.Notifier;
import com.sollerix.smartlight.utils.UserHelper;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.List;

public class BaseMenuActivity extends BaseSmartLightActivity {

    /**
     * Paired by index with textResIds, and the setup loop runs to textResIds.length, so both
     * arrays must keep the same length and order.
     */
    private static final int[] iconResIds = { R.drawable.icon_my_devices,
            R.drawable.icon_settings, R.drawable.icon_about };
    private static final int[] textResIds = { R.string.my_devices,
            R.string.settings, R.string.about };
    protected SlidingMenu mSlidingMenu;
    protected ImageView mMenuUserIconImageView;
    private View mMenuLoginStatusView;
    private TextView mMenuUserNameTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLeftBtnInTitleBarImage(R.drawable.btn_menu);
        // This must run during onCreate, because onResume writes into the header views that it
        // looks up.
        setupSlidingMenu();

    }

    @Override
    protected void onLeftBtnInTitleBarClicked() {
        super.onLeftBtnInTitleBarClicked();
        mSlidingMenu.toggle();
    }

    @Override
    protected void onResume() {
        super.onResume();
        final User user = UserHelper.getCurrentUser(this);
        if (user == null) {
            mMenuUserNameTextView.setText(R.string.unlogined_user);
            // The drawable level picks the icon's look: level 0 with no current user, level 1 with
            // a logged-in user.
            mMenuUserIconImageView.setImageLevel(0);
        } else {
            mMenuUserNameTextView.setText(user.getUserName());
            mMenuUserIconImageView.setImageLevel(1);
        }
    }

    private void setupSlidingMenu() {
        mSlidingMenu = new SlidingMenu(this);
        mSlidingMenu.setMode(SlidingMenu.LEFT);
        mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        mSlidingMenu.setShadowWidthRes(R.dimen.menu_panel_width);
        mSlidingMenu.setBehindWidthRes(R.dimen.menu_panel_width);
        mSlidingMenu.setFadeEnabled(true);
        mSlidingMenu.setFadeDegree(0.35f);
        // The window is attached and the menu layout set before the findViewById calls below,
        // which look up the list and the header views inside that layout.
        mSlidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
        mSlidingMenu.setMenu(R.layout.layout_menu);
        final ListView menuListView = (ListView) findViewById(R.id.listView_menu);
        final List<MenuItem> menuItems = new ArrayList<MenuItem>();

        // One MenuItem per index; for example, index 1 pairs icon_settings with the settings
        // string.
        for (int i = 0; i < textResIds.length; i++)
            menuItems.add(new MenuItem(iconResIds[i], textResIds[i]));

        final MenuAdapter adapter = new MenuAdapter(this, menuItems);
        menuListView.setAdapter(adapter);
        menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                final Intent intent = new Intent();
                // The list position follows the order of the resource arrays: 0 opens the device
                // center, 1 settings and 2 about.
                switch (position) {
                    case 0:
                        intent.setClass(getApplicationContext(),
                                DeviceCenterActivity.class);
                        break;

                    case 1:
                        intent.setClass(getApplicationContext(),
                                SettingsActivity.class);
                        break;

                    case 2:
                        intent.setClass(getApplicationContext(),
                                AboutActivity.class);
                        break;

                    case 3:
                        intent.setClass(getApplicationContext(),
                                SuggestionActivity.class);
                        break;

                    default:
                        break;
                }
                startActivity(intent);
            }
        });

        mMenuLoginStatusView = findViewById(R.id.linearLayout_login_status);
        mMenuUserIconImageView = (ImageView) findViewById(R.id.imageView_menu_user_icon);
        mMenuUserNameTextView = (TextView) findViewById(R.id.textView_menu_user_name);
        // The activity itself is the listener, so taps arrive in onClick below.
        mMenuLoginStatusView.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        if (mSlidingMenu.isMenuShowing()) {
            mSlidingMenu.toggle();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * A later onResume sets the header again from the current user.
     */
    protected void showUserName(String userName) {
        mMenuUserNameTextView.setText(userName);
    }

    @Override
    public void onClick(View v) {
        // super.onClick runs for every click, but only the login-status view starts the user flow.
        super.onClick(v);
        if (v == mMenuLoginStatusView) {
            handleUserRegister();
        }
    }

    private void handleUserRegister() {
        if (UserHelper.isUserLogined(this)) {
            // The user fetch runs in onDoInBackground, off the UI thread.
            new WebAsyncTask(this) {

                @Override
                protected Boolean onDoInBackground() {
                    final User currentUser = UserHelper
                            .getCurrentUser(BaseMenuActivity.this);
                    // Starting from the cached user gives the fallback that is used if the remote
                    // call fails.
                    User user = currentUser;
                    try {
                        user = mRemoteManager.getUser(currentUser.getToken());
                        // The region is copied from the cached user onto the fetched one, so the
                        // locally stored region is kept.
                        user.setRegion(currentUser.getRegion());
                    } catch (HFIotsException e) {
                        e.printStackTrace();
                        // On failure the cached user is passed on, so the user screen still opens,
                        // with stored data, after the toast.
                        user = currentUser;
                        Notifier.showShortToast(R.string.tips_retrieve_user_info_failed);
                    }
                    final Intent intent = new Intent(BaseMenuActivity.this,
                            UserActivity.class);
                    // The User object is passed to UserActivity as an Intent extra under
                    // "EXTRA_USER".
                    intent.putExtra("EXTRA_USER", user);
                    startActivity(intent);
                    return true;
                }

            }.execute();
        } else {
            startActivity(new Intent(this, UnregisteredUserActivity.class));
        }
    }
}
