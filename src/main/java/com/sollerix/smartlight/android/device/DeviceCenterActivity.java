/*
 * Hosts a swipeable device center with one page per gateway fragment, a group control panel acting
 * on the current page, a gateway context menu and a title-bar menu for refresh or adding hardware.
 * Module data reaches the pager in three ways: a 10-second RefreshViewPagerTimer that reloads when
 * modules change or a force flag is set, a broadcast receiver that refreshes the module list and
 * then forces the timer, and a manual refresh that clears stored modules and waits for the
 * service. The timer is cancelled while the activity is stopped, a refresh runs or the context
 * menu is open, and restarted afterwards. refreshViewPager keeps the selected page across reloads
 * by remembering a key, the gateway MAC or the wifi group constant.
 */
package com.sollerix.smartlight.android.device;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.Welrerio.smartlight.R;
import com.sollerix.commons.async.HandlerTimer;
import com.sollerix.commons.utils.Preferencer;
import com.sollerix.commons.utils.Transformer;
import com.sollerix.iots.info.Module;
import com.sollerix.smartlight.adapter.DeviceCenterFragmentAdapter;
import com.sollerix.smartlight.adapter.MenuAdapter;
import com.sollerix.smartlight.android.SmartLightingApplication;
import com.sollerix.smartlight.android.base.BaseMenuActivity;
import com.sollerix.smartlight.android.base.BaseSmartLightActivity;
import com.sollerix.smartlight.android.base.SmartLightActivityHelper;
import com.sollerix.smartlight.android.service.DemonService;
import com.sollerix.smartlight.async.RefreshModuleListRunnable;
import com.sollerix.smartlight.async.WebAsyncTask;
import com.sollerix.smartlight.controler.ModuleGroup;
import com.sollerix.smartlight.dao.impl.NodePathDao;
import com.sollerix.smartlight.dto.MenuItem;
import com.sollerix.smartlight.utils.Configuration;
import com.sollerix.smartlight.widget.DeviceGroupControllerPanel;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * 设备中心
 */
public class DeviceCenterActivity extends BaseMenuActivity implements
        DeviceGroupControllerPanel.OnDeviceGroupControlledListener {

    private DeviceCenterFragmentAdapter mAdapter;
    private ViewPager mViewPager;
    private TabPageIndicator mTabPageIndicator;
    /**
     * Key of the selected page as built by getDeviceGridFragmentKey; refreshViewPager uses it to
     * find that page again after the adapter reloads, and it stays null until a page change is
     * reported.
     */
    private String mFragmentKey;
    /**
     * Last brightness sent per page key, so the seek bar can show it again when the adjuster is
     * reopened on that page.
     */
    private HashMap<String, Integer> mProgressTable;
    /**
     * Time of the previous back press outside the menus, in milliseconds; it starts at 0, so the
     * first press only shows the exit hint.
     */
    private long mLastBackPressedTime;
    private DeviceGroupControllerPanel mDeviceGroupControllerPanel;
    private View mMaskView;
    private View mGatewayMenuIconView;
    private CheckBox mGatewayMenuCheckBox;
    private View mGatewayContextMenuView;
    private RefreshViewPagerTimer mRefreshViewPagerTimer;
    private BroadcastReceiver mRefreshViewPagerReceiver;
    /**
     * Reused for the title-bar menu; each open dismisses the previous window before building a new
     * one.
     */
    private PopupWindow mPopupWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_center);
        setTitle(R.string.my_devices);
        mAdapter = new DeviceCenterFragmentAdapter(getSupportFragmentManager());
        // Registered before setupViews, whose final notifyDataSetChanged fires this observer, so
        // setupViews must assign the panel and the checkbox before that call.
        mAdapter.registerDataSetObserver(new DataSetObserver() {

            @Override
            public void onChanged() {
                super.onChanged();
                // With no pages the group panel is hidden, and the gateway menu checkbox shows
                // only if at least one page is a Zigbee fragment.
                mDeviceGroupControllerPanel.setVisibility(mAdapter.getCount() == 0 ? View.GONE
                        : View.VISIBLE);
                int visibility = View.GONE;
                for (int i = 0; i < mAdapter.getCount(); i++) {
                    if (mAdapter.getGatewayFragment(i) instanceof ZigbeeDeviceCenterFragment) {
                        visibility = View.VISIBLE;
                        break;
                    }
                }
                mGatewayMenuCheckBox.setVisibility(visibility);
            }
        });
        mProgressTable = new HashMap<String, Integer>();
        setupViews();
        setupUserGuideLayer();

        mRefreshViewPagerTimer = new RefreshViewPagerTimer();
        // Any of the three actions below makes the module list reload off the main thread and then
        // forces the pager timer to refresh once.
        mRefreshViewPagerReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                new BaseSmartLightActivity.ModelessWebAsyncTask() {

                    @Override
                    protected Boolean onDoInBackground() {
                        new RefreshModuleListRunnable(DeviceCenterActivity.this).run();
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        super.onPostExecute(result);
                        // Set on the main thread after the background reload, so the timer's next
                        // tick rebuilds the pager even if the module sets look unchanged.
                        mRefreshViewPagerTimer.forceStart();
                    }
                }.execute();
            }
        };
        IntentFilter intentFilter = new IntentFilter("com.sollerix.smartlight.action.SMART_LINK_FINISHED");
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        intentFilter.addAction("com.sollerix.smartlight.action.USER_LOGIN_CHANGED");
        // Registered in onCreate and removed in onDestroy, so the receiver lives for the whole
        // activity, stopped or not.
        registerReceiver(mRefreshViewPagerReceiver, intentFilter);
    }

    @SuppressLint("InflateParams")
    @Override
    protected void onRightBtnInTitleBarClicked() {
        super.onRightBtnInTitleBarClicked();
        // Closes any menu still open from an earlier tap so two popups never stack.
        dismissPopwindow(mPopupWindow);
        ListView contentView = (ListView) LayoutInflater.from(this).inflate(
                R.layout.window_choose_device_type, null);

        ArrayList<MenuItem> list = new ArrayList<MenuItem>();
        list.add(new MenuItem(R.drawable.btn_refresh_0, R.string.refresh));
        // Refresh is always the first item. An add-gateway item follows unless the radio type is
        // "wifi", and "wifi+zigbee" adds an add-device item after it.
        String radioType = Configuration.getInstance().getRadioType();
        if (!"wifi".equals(radioType)) {
            if ("zigbee".equals(radioType)) {
                list.add(new MenuItem(R.drawable.icon_plus, R.string.add_gateway));
            } else {
                list.add(new MenuItem(R.drawable.icon_plus, R.string.add_gateway));
                list.add(new MenuItem(R.drawable.icon_plus, R.string.add_device));
            }
        }
        contentView.setAdapter(new MenuAdapter(this, list, R.layout.list_item_icon_name));
        contentView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow the list built above: 0 is refresh, 1 is add gateway, and 2 is
                // add device, which is only listed when the type is neither "wifi" nor "zigbee".
                if (position == 0) {
                    refresh();
                } else if (position == 2) {
                    if ("zigbee".equals(radioType)) {
                        startAddZigbeeGatewayActivity();
                    } else {
                        startAddWifiDeviceActivity();
                    }
                } else {
                    // Position 1 is always the add-gateway item when it exists.
                    startAddZigbeeGatewayActivity();
                }
                dismissPopwindow(mPopupWindow);
            }
        });
        contentView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                dismissPopwindow(mPopupWindow);
                return true;
            }
        });
        mPopupWindow = createPopupWindow(contentView);
        // One row per item, 45 dp space each: three rows for "wifi+zigbee", two otherwise, the
        // same count the list gets for every type except "wifi", which lists only refresh.
        if ("wifi+zigbee".equals(radioType)) {
            mPopupWindow.setHeight(getResources().getDimensionPixelSize(R.dimen.space_45) * 3);
        } else {
            mPopupWindow.setHeight(getResources().getDimensionPixelSize(R.dimen.space_45) * 2);
        }
        mPopupWindow.showAsDropDown(mRightBtnInTitleBarImageView, 0, 0);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Page titles may have changed while the activity was stopped, so the tabs are rebuilt
        // before the current page is shown again.
        mTabPageIndicator.notifyDataSetChanged();
        onFragmentSelected(mViewPager.getCurrentItem());
        // The first scheduled reload comes one interval, 10 seconds, after the screen is visible.
        mRefreshViewPagerTimer.startDelayOneInterval();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // No page equals -1, so every fragment is told it is hidden while the activity is not
        // visible.
        onFragmentSelected(-1);
        mRefreshViewPagerTimer.cancel();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (mSlidingMenu.isMenuShowing()) {
            mSlidingMenu.toggle();
        }
        // A new launch of this activity always refreshes the pager on the next timer tick.
        mRefreshViewPagerTimer.forceStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mRefreshViewPagerReceiver);
    }

    private void setupViews() {
        // Swiping would clash with paging through gateways, so the sliding menu opens only through
        // its button.
        mSlidingMenu.setSlidingEnabled(false);
        setRightBtnInTitleBarImage(R.drawable.btn_menu_3points);
        setRightBtnInTitleBarVisibility(View.VISIBLE);

        mViewPager = (ViewPager) findViewById(R.id.viewPager_1);
        mViewPager.setAdapter(mAdapter);

        mDeviceGroupControllerPanel = (DeviceGroupControllerPanel) findViewById(R.id.deviceGroupControllerPanel_1);
        mDeviceGroupControllerPanel.setOnDeviceGroupControlledListener(this);

        mTabPageIndicator = (TabPageIndicator) findViewById(R.id.viewPagerIndicator_1);
        mTabPageIndicator.setViewPager(mViewPager);
        // With radio type "wifi" there is one page and no gateway tabs to show.
        mTabPageIndicator.setVisibility("wifi".equals(Configuration.getInstance().getRadioType()) ? View.GONE
                : View.VISIBLE);
        // The listener goes on the indicator, which is bound to the pager and passes page events
        // on.
        mTabPageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The key is stored before onFragmentSelected so later reloads return to this
                // page.
                mFragmentKey = getDeviceGridFragmentKey(mAdapter.getGatewayFragment(position));
                onFragmentSelected(position);
            }
        });
        // Posted so the first page is shown only after the pager has laid out and created its
        // fragments.
        mViewPager.post(new Runnable() {

            @Override
            public void run() {
                onFragmentSelected(0);
            }
        });

        // 图标
        mGatewayMenuIconView = findViewById(R.id.frameLayout_gateway_menu_icon);
        mGatewayMenuCheckBox = (CheckBox) findViewById(R.id.checkBox_gateway_menu_icon);
        // The checkbox holds the open state of the gateway context menu: checked pulls the icon to
        // the edge and opens the menu, unchecked restores the margin and closes it.
        mGatewayMenuCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mGatewayMenuIconView
                            .getLayoutParams();
                    layoutParams.rightMargin = 0;
                    mGatewayMenuIconView.setLayoutParams(layoutParams);
                    showGatewayContextMenu(null);
                } else {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mGatewayMenuIconView
                            .getLayoutParams();
                    layoutParams.rightMargin = getResources().getDimensionPixelSize(
                            R.dimen.gateway_menu_icon_margin_right);
                    mGatewayMenuIconView.setLayoutParams(layoutParams);
                    dismissGatewayContextMenu();
                }
            }
        });
        // Touches on the checkbox itself are ignored; it changes only through onClick and
        // onBackPressed.
        mGatewayMenuCheckBox.setClickable(false);
        mGatewayMenuIconView.setOnClickListener(this);
        mGatewayContextMenuView = prepareGatewayContextMenu();
        mGatewayContextMenuView.setOnClickListener(this);

        // Fires the observer from onCreate once, setting panel and checkbox visibility for the
        // initial pages.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Both the icon and the menu's own background toggle the checkbox, so a tap outside the
        // menu list closes it.
        if (v == mGatewayMenuIconView) {
            mGatewayMenuCheckBox.toggle();
        } else if (v == mGatewayContextMenuView) {
            mGatewayMenuCheckBox.toggle();
        }
    }

    @Override
    public void onTurnAllOn(boolean on) {
        // Pushes the next automatic reload 10 seconds out so the pager is not rebuilt just after
        // the command.
        mRefreshViewPagerTimer.startDelayOneInterval();
        AbstractDeviceGridFragment fragment = mAdapter.getGatewayFragment(mViewPager
                .getCurrentItem());
        if (fragment != null) {
            fragment.turnAllOn(on);
        }
    }

    @Override
    public void onAdjustAllBrightness(int progress) {
        AbstractDeviceGridFragment fragment = mAdapter.getGatewayFragment(mViewPager
                .getCurrentItem());
        if (fragment != null) {
            fragment.adjustAllBrightness(progress);
            // Only recorded when a page exists; the key is the gateway MAC or the wifi group
            // constant.
            mProgressTable.put(getDeviceGridFragmentKey(fragment), progress);
        }
    }

    @Override
    public void onAdjustAllBrightnessToggled(boolean visible) {
        mRefreshViewPagerTimer.startDelayOneInterval();
        // The mask is built once and reused; its bottom margin equals the panel height so the
        // panel stays uncovered and usable.
        if (mMaskView == null) {
            mMaskView = SmartLightActivityHelper.createMaskView(this);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mMaskView
                    .getLayoutParams();
            layoutParams.bottomMargin = mDeviceGroupControllerPanel.getHeight();
            mMaskView.setLayoutParams(layoutParams);
        }
        if (visible) {
            AbstractDeviceGridFragment fragment = mAdapter.getGatewayFragment(mViewPager
                    .getCurrentItem());
            if (fragment != null) {
                // A page never adjusted has no entry and its seek bar starts at 0.
                Integer result = mProgressTable.get(getDeviceGridFragmentKey(fragment));
                if (result == null) {
                    result = 0;
                }
                mDeviceGroupControllerPanel.setSeekBarProgress(result);
            }
            SmartLightActivityHelper.showMaskView(this, mMaskView, true, R.anim.fade_in);
        } else {
            SmartLightActivityHelper.showMaskView(this, mMaskView, false, R.anim.fade_out);
        }
    }

    @SuppressLint("InflateParams")
    private View prepareGatewayContextMenu() {
        View layout = mLayoutInflater.inflate(R.layout.layout_gateway_context_menu, null);
        ListView listView = (ListView) layout.findViewById(R.id.listView_menu);
        ArrayList<MenuItem> items = new ArrayList<MenuItem>();
        // Every entry of the string array becomes a row with the same arrow icon.
        String[] arrayStrings = getResources().getStringArray(R.array.context_menu_zigbee_gateway_1);
        for (String str : arrayStrings) {
            items.add(new MenuItem(getResources().getDrawable(R.drawable.btn_next), str));
        }
        listView.setAdapter(new MenuAdapter(DeviceCenterActivity.this, items,
                R.layout.list_item_gateway_context_menu));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Menu actions apply only while the current page is a Zigbee fragment; on other
                // pages a tap does nothing.
                if (!(mAdapter.getGatewayFragment(mViewPager.getCurrentItem()) instanceof ZigbeeDeviceCenterFragment)) {
                    return;
                }
                ZigbeeDeviceCenterFragment fragment = (ZigbeeDeviceCenterFragment) mAdapter
                        .getGatewayFragment(mViewPager.getCurrentItem());
                String text = ((MenuAdapter) parent.getAdapter()).getItem(position).getText();

                // The row is matched by its text against string resources, so array entries that
                // match none of the three strings do nothing.
                if (getString(R.string.add_device).equals(text)) {
                     fragment.addDevice();
                } else if (getString(R.string.add_group).equals(text)) {
                     fragment.addGroup();
                } else if (getString(R.string.gateway_settings).equals(text)) {
                      fragment.setGateway();
                }
            }
        });
        return layout;
    }

    private void startAddWifiDeviceActivity() {
        Intent intent = new Intent(this, NetworkConnectionActivity.class);
        intent.putExtra(NetworkConnectionActivity.EXTRA_TITLE, getString(R.string.add_device));
        startActivity(intent);
    }

    private void startAddZigbeeGatewayActivity() {
        Intent intent = new Intent(this, NetworkConnectionActivity.class);
        intent.putExtra(NetworkConnectionActivity.EXTRA_TITLE, getString(R.string.add_gateway));
        startActivity(intent);
    }

    private void refresh() {
        // Stops the periodic reload so it cannot rebuild the pager while stored modules are
        // cleared and refetched.
        mRefreshViewPagerTimer.cancel();
        new WebAsyncTask(this) {

            private Object sync = new Object();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Stored modules and node paths are cleared first, and the pager is rebuilt at
                // once, so stale devices disappear before new data arrives.
                SmartLightingApplication.mModuleDao.clearAllModules();
                new NodePathDao(getApplicationContext()).removeAllNodePaths();
                refreshViewPager();
            }

            @Override
            protected Boolean onDoInBackground() {
                // The receiver wakes the waiting background thread. It is held by the application
                // and unregistered after the wait, so each refresh leaves no receiver behind even if
                // the broadcast never comes or the screen is gone by then.
                BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context context, Intent intent) {
                        synchronized (sync) {
                            sync.notifyAll();
                        }
                    }
                };
                // Registered before the service is started, so the finish broadcast is listened
                // for from the moment the request goes out.
                getApplicationContext().registerReceiver(broadcastReceiver, new IntentFilter(
                        "com.sollerix.smartlight.action.REFRESH_ZIGBEE_MODULES_FINISHED"));

                // The refresh request is passed as an action string extra to DemonService, which
                // is expected to answer with the broadcast above.
                Intent intent = new Intent(DeviceCenterActivity.this, DemonService.class);
                intent.putExtra("EXTRA_ACTION_TYPE", "com.sollerix.smartlight.action.REFRESH_ZIGBEE_MODULES");
                startService(intent);
                synchronized (sync) {
                    try {
                        // Waits at most 30 * 1000 = 30000 ms; on timeout the task carries on with
                        // whatever the service has stored by then.
                        sync.wait(30 * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                getApplicationContext().unregisterReceiver(broadcastReceiver);
                return null;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // The pager is rebuilt from the newly stored modules, then the periodic timer
                // resumes after one interval.
                refreshViewPager();
                mRefreshViewPagerTimer.startDelayOneInterval();
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                // The timer is restarted here too, since it was cancelled before the task started.
                mRefreshViewPagerTimer.startDelayOneInterval();
            }
        }.execute();
    }

    private void showGatewayContextMenu(Module module) {
        addLayer(mGatewayContextMenuView);
        ListView menuListView = (ListView) mGatewayContextMenuView.findViewById(R.id.listView_menu);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_left);
        menuListView.setLayoutAnimation(new LayoutAnimationController(animation));
        // Periodic reloads are held off while the menu is open, so the pages under it stay as they
        // are.
        mRefreshViewPagerTimer.cancel();
    }

    private void dismissGatewayContextMenu() {
        removeLayer(mGatewayContextMenuView);
        // Reloads resume one interval after the menu is closed.
        mRefreshViewPagerTimer.startDelayOneInterval();
    }

    @Override
    public void onBackPressed() {
        // Back closes, in order, the sliding menu, the gateway context menu and the brightness
        // adjuster; only when none is open does it count towards exit.
        if (mSlidingMenu.isMenuShowing()) {
            mSlidingMenu.toggle();
        } else if (mGatewayMenuCheckBox.isChecked()) {
            mGatewayMenuCheckBox.toggle();
        } else {
            if (mDeviceGroupControllerPanel.isAdjustBrightnessSeekBarVisible()) {
                mDeviceGroupControllerPanel.toogleBrightnessAdjuster();
            } else {
                long currentTime = System.currentTimeMillis();
                // Example: a press at 10000 ms shows the hint and a press at 11200 ms is 1200 ms
                // later, under 1500, so every activity is finished.
                if (currentTime - mLastBackPressedTime < 1500) {
                    SmartLightingApplication.finishAllActivities();
                    finish();
                } else {
                    showToast(R.string.tips_press_again_2_exit);
                }
                // Updated on each press, so a press more than 1.5 seconds after the last one only
                // shows the hint again.
                mLastBackPressedTime = currentTime;
            }
        }
    }

    /**
     * 当某个导航页面被选中时
     *
     * @param position 下标；若没有导航被选中，则为{@code -1}
     */
    private void onFragmentSelected(int position) {
        AbstractDeviceGridFragment fragment;
        int count = mAdapter.getCount();
        // Every page except the chosen one is hidden, so at most one fragment is told it is shown.
        for (int i = 0; i < count; i++) {
            fragment = mAdapter.getGatewayFragment(i);
            if (fragment != null) {
                if (i != position) {
                    fragment.onPageHidden();
                }
            }
        }

        fragment = mAdapter.getGatewayFragment(position);
        if (fragment != null) {
            fragment.onPageShown();
            mGatewayMenuCheckBox.setVisibility(fragment instanceof ZigbeeDeviceCenterFragment ? View.VISIBLE
                    : View.GONE);
            // Group commands are flagged as delayed for every page except the Wifi fragment, and
            // the gateway menu icon shows only for Zigbee pages.
            mDeviceGroupControllerPanel.setGroupOperationDelayed(!(fragment instanceof WifiDeviceCenterFragment));
        } else {
            mGatewayMenuCheckBox.setVisibility(View.GONE);
        }
    }

    private void setupUserGuideLayer() {
        // The guide layer shows until its mask is tapped once; the saved flag keeps it from
        // showing on later launches.
        if (!Preferencer.readBooleanPreference(this, "key_user_guide_finished_2")) {
            addLayer(R.layout.layout_device_control_guide_2);
            final View maskLayout = findViewById(R.id.layout_mask);
            maskLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    removeLayer(maskLayout);
                    Preferencer.saveBooleanPreference(DeviceCenterActivity.this,
                            "key_user_guide_finished_2", true);
                    // A broadcast with the same string as the preference key tells other listeners
                    // the guide was finished.
                    sendBroadcast(new Intent("key_user_guide_finished_2"));
                }
            });
        }
    }

    private String getDeviceGridFragmentKey(AbstractDeviceGridFragment fragment) {
        // Null fragments map to the empty string, which matches no gateway MAC and not the wifi
        // constant.
        String result = "";
        if (fragment == null) {
            return result;
        }

        Bundle bundle = fragment.getArguments();
        ModuleGroup moduleGroup = (ModuleGroup) bundle.getSerializable("EXTRA_MODULE_GROUP");
        // The wifi group gets a fixed key; each gateway page is keyed by the gateway module's MAC
        // from its arguments.
        if ("VIRTUAL_MODULE_GROUP_WIFI".equals(moduleGroup.getId())) {
            result = "VIRTUAL_MODULE_GROUP_WIFI";
        } else {
            Module module = (Module) bundle.getSerializable("EXTRA_GATEWAY_INFO");
            result = module.getMac();
        }

        return result;
    }

    private void refreshViewPager() {
        int index = mViewPager.getCurrentItem();
        mAdapter.reload();
        // For a gateway key the page is found by MAC in the reloaded gateway list; if no MAC
        // matches, the page index from before the reload is kept.
        if (!"VIRTUAL_MODULE_GROUP_WIFI".equals(mFragmentKey)) {
            List<Module> gateways = mAdapter.getGateways();
            for (int i = 0; i < gateways.size(); i++) {
                Module module = gateways.get(i);
                if (module.getMac().equals(mFragmentKey)) {
                    index = i;
                    break;
                }
            }
        } else {
            // The wifi group page is taken to be the last page of the adapter.
            index = mAdapter.getCount() - 1;
        }

        // index is passed through edgeInt with bounds 0 and count - 1; with an empty adapter the
        // upper bound is -1.
        index = Transformer.edgeInt(index, 0, mAdapter.getCount() - 1);
        try {
            // Adapter, indicator and selected fragment are updated in this order; failures in
            // these view updates are printed and the reload still stands.
            mAdapter.notifyDataSetChanged();
            mTabPageIndicator.setCurrentItem(index);
            mTabPageIndicator.notifyDataSetChanged();
            onFragmentSelected(index);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isModulesUpdate(List<Module> oldModules, List<Module> newModules) {
        boolean result = false;
        // An empty or null old list counts as changed only when the new list has modules; two
        // empty lists count as unchanged.
        if (oldModules == null || oldModules.isEmpty()) {
            result = newModules != null && !newModules.isEmpty();
        } else {
            HashSet<String> oldModuleMacs = new HashSet<String>();
            HashSet<String> newModuleMacs = new HashSet<String>();
            HashSet<String> oldModuleNames = new HashSet<String>();
            HashSet<String> newModuleNames = new HashSet<String>();

            for (Module module : oldModules) {
                oldModuleMacs.add(module.getMac());
                oldModuleNames.add(module.getName());
            }
            for (Module module : newModules) {
                newModuleMacs.add(module.getMac());
                newModuleNames.add(module.getName());
            }
            // MACs and names are compared as separate sets, so order and duplicates are ignored:
            // old [A "Lamp"] against new [A "Lamp", B "Lamp"] differs in MACs and returns true.
            if (!(oldModuleMacs.equals(newModuleMacs) && oldModuleNames.equals(newModuleNames))) {
                result = true;
            }
        }

        return result;
    }

    private class RefreshViewPagerTimer extends HandlerTimer {

        /**
         * Set by forceStart; makes the next tick rebuild the pager without comparing modules, then
         * is cleared.
         */
        private boolean force;

        private RefreshViewPagerTimer() {
            // The value 10 * 1000 is the tick interval in milliseconds, 10 seconds.
            super(10 * 1000);
        }

        @Override
        public void onTask() {
            ArrayList<Module> newGateways = new ArrayList<Module>();
            ArrayList<Module> newWifiModules = new ArrayList<Module>();

            // Modules are loaded into fresh lists so they can be compared with the adapter's
            // current lists before any reload.
            mAdapter.loadModules(newGateways, newWifiModules);
            // Both the wifi module list and the gateway list are checked; a change in either
            // rebuilds the pager.
            if (force || isModulesUpdate(mAdapter.getWifiModules(), newWifiModules)
                    || isModulesUpdate(mAdapter.getGateways(), newGateways)) {
                refreshViewPager();
                // Cleared only after a rebuild, so a forced refresh is never lost.
                force = false;
            }
        }

        /**
         * A cancelled timer (activity stopped, refresh or menu open) only keeps the flag, and its
         * next start refreshes the pager.
         */
        private void forceStart() {
            force = true;
            // start() is called only while message 0 is pending, that is while the timer is
            // running, so a running timer ticks again soon with force set.
            if (hasMessages(0)) {
                start();
            }
        }
    }
}
