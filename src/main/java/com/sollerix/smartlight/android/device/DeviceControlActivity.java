/*
 * Shows the control screen for one lighting module and lets the user page through its control
 * fragments with next and previous buttons. The module's type selects a list of fragment classes
 * from a static table. Each page is a new fragment that receives the gateway, group id and module
 * as arguments. onStart re-reads the module from the DAO. A login-change broadcast or the
 * title-bar right button asks the current page to refresh.
 */
package com.sollerix.smartlight.android.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;

import com.Welrerio.ModelCompat;
import com.Welrerio.smartlight.R;
import com.sollerix.commons.utils.Preferencer;
import com.sollerix.commons.utils.Transformer;
import com.sollerix.iots.info.Module;
import com.sollerix.smartlight.android.base.BaseModuleBackActivity;
import com.sollerix.smartlight.utils.ModuleHelper;

public class DeviceControlActivity extends BaseModuleBackActivity {

    // Control fragments to page through, keyed by module type
    private static final SparseArray<Class<? extends BaseDeviceControlFragment>[]> MODULE_FRAGMENT_TABLES = new SparseArray<>();

    /**
     * The page created most recently, which gets refresh calls; it stays null until loadFragment
     * first succeeds.
     */
    private BaseDeviceControlFragment mDeviceControlFragment;
    private BroadcastReceiver mLoginChangedReceiver;

    /**
     * Direction of the last page change: null means no paging yet, so the page is swapped without
     * animation; true slides left and false slides right.
     */
    private Boolean mNext = null;
    private Class<? extends BaseDeviceControlFragment>[] mFragments;
    /**
     * Position in mFragments. setupFragments resets it to 0 only when it is past the end of the
     * new list, so the position survives a module change if the new type has enough pages.
     */
    private int mFragmentIndex;
    private View mNextView;
    private View mPreviousView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRightBtnInTitleBarVisibility(View.VISIBLE);
        setContentView(R.layout.activity_device_control);
        setupViews();
        setupWithModule();
        mLoginChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // mDeviceControlFragment can still be null if no page was ever built, so any
                // exception from refresh is printed instead of escaping the receiver.
                try {
                    mDeviceControlFragment.refresh();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // Registered here and unregistered in onDestroy, so the receiver is active for the whole
        // life of the activity.
        registerReceiver(mLoginChangedReceiver, new IntentFilter("com.sollerix.smartlight.action.USER_LOGIN_CHANGED"));
    }

    @Override
    protected void retrieveDatas(Intent intent, Bundle savedInstanceState) {
        super.retrieveDatas(intent, savedInstanceState);
        if (mModule != null) {
            // Records the opened module under key_last_module. A Wi-Fi module is stored as its MAC
            // alone. Anything else is stored as gatewayMAC/moduleMAC, or
            // gatewayMAC/groupId/moduleMAC when a group id is set, so mGateway must be present for
            // non-Wi-Fi modules.
            String lastModule = mModule.getMac();
            if (!ModelCompat.isWifiModule(mModule)) {
                if (TextUtils.isEmpty(mGroupId)) {
                    lastModule = mGateway.getMac() + "/" + mModule.getMac();
                } else {
                    lastModule = mGateway.getMac() + "/" + mGroupId + "/" + mModule.getMac();
                }
            }
            Preferencer.saveStringPreference(this, "key_last_module",
                    lastModule);
        } else {
            // With no module passed in, a virtual module stands in, so later steps have a module
            // to read.
            mModule = ModuleHelper.newVirtualModule();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Replaces mModule with a clone of the stored module each time the screen starts, so edits
        // made elsewhere show up.
        Module module = mModuleDao.getModule(mModule.getMac());
        if (module != null) {
            mModule = module.clone();
        }
        // A real module that is no longer stored falls back to a virtual module and its pages are
        // rebuilt; otherwise only the title is updated.
        if (!ModuleHelper.isVirtualModule(mModule) && mModuleDao.getModule(mModule.getMac()) == null) {
            mModule = ModuleHelper.newVirtualModule();
            setupWithModule();
        } else {
            setTitle(ModuleHelper.getModuleDisplayName(this, mModule));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only an intent that carries a module replaces the current one; other intents leave the
        // screen as it is.
        if (intent.getSerializableExtra("EXTRA_MODULE_INFO") != null) {
            retrieveDatas(intent, null);
            setupWithModule();
        }
    }

    @Override
    protected void onRightBtnInTitleBarClicked() {
        if (mDeviceControlFragment != null) {
            mDeviceControlFragment.refresh();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mLoginChangedReceiver);
    }

    private void setupViews() {
        mNextView = findViewById(R.id.button_next);
        mPreviousView = findViewById(R.id.button_previous);
        mNextView.setOnClickListener(this);
        mPreviousView.setOnClickListener(this);
    }

    private void setupWithModule() {
        setTitle(mModule.getName());
        setupFragments();
        loadFragment();
        showNextPreviousView();
    }

    private void loadFragment() {
        try {
            // Transformer.edgeInt is given the bounds 0 and mFragments.length - 1 for the index
            // before it picks a class.
            mFragmentIndex = Transformer.edgeInt(mFragmentIndex, 0, mFragments.length - 1);
            // newInstance needs an accessible no-argument constructor; if it fails, the exception
            // is printed and the previous page and mDeviceControlFragment stay in place.
            BaseDeviceControlFragment fragment = mFragments[mFragmentIndex].newInstance();
            Bundle bundle = new Bundle();
            bundle.putSerializable("EXTRA_GATEWAY_INFO", mGateway);
            bundle.putSerializable("EXTRA_GROUP_INFO", mGroupId);
            bundle.putSerializable("EXTRA_MODULE_INFO", mModule);
            fragment.setArguments(bundle);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // The first load, and any rebuild before paging starts, replaces the page without
            // animation.
            if (mNext == null) {
                fragmentTransaction.replace(R.id.frameLayout_fragements, fragment);
            } else {
                if (mNext) {
                    fragmentTransaction.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit).replace(R.id.frameLayout_fragements, fragment);
                } else {
                    fragmentTransaction.setCustomAnimations(R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit).replace(R.id.frameLayout_fragements, fragment);
                }
            }
            fragmentTransaction.commit();
            mDeviceControlFragment = fragment;
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    private void loadNextFragment() {
        mNext = true;
        mFragmentIndex++;
        loadFragment();
        showNextPreviousView();
    }

    private void loadPreviousFragment() {
        mNext = false;
        mFragmentIndex--;
        loadFragment();
        showNextPreviousView();
    }

    private void setupFragments() {
        int moduleType = mModule != null ? mModule.getType() : -1;
        // A type with no table entry, or a missing module (looked up as -1), gets a single
        // WifiCtLightFragment page.
        mFragments = MODULE_FRAGMENT_TABLES.get(moduleType, new Class[]{WifiCtLightFragment.class});
        if (mFragmentIndex >= mFragments.length) {
            mFragmentIndex = 0;
        }
    }

    /**
     * Each entry is the ordered page list for one module type; for example, 517 yields two pages,
     * with the RGB page first and the CT page second.
     */
    private static void initFragmentTables() {
        // Wi-Fi module types
        MODULE_FRAGMENT_TABLES.put(513,
                new Class[]{WifiCtLightFragment.class});
        MODULE_FRAGMENT_TABLES.put(514,
                new Class[]{WifiRgbLightFragment.class});
        MODULE_FRAGMENT_TABLES.put(517,
                new Class[]{WifiRgbLightFragment.class, WifiCtLightFragment.class});
        MODULE_FRAGMENT_TABLES.put(518,
                new Class[]{WifiRgbLightFragment.class, WifiCtLightFragment.class});

        // Zigbee module types
        MODULE_FRAGMENT_TABLES.put(196609,
                new Class[]{SwitcherLightFragment.class});

        MODULE_FRAGMENT_TABLES.put(196612,
                new Class[]{ZigbeeCtLightFragment.class});

        MODULE_FRAGMENT_TABLES.put(196610,
                new Class[]{ZigbeeCtLightFragment.class});

        MODULE_FRAGMENT_TABLES.put(196616,
                new Class[]{ZigbeeRgbLightFragment.class});
        MODULE_FRAGMENT_TABLES.put(196624,
                new Class[]{ZigbeeRgbLightFragment.class, ZigbeeCtLightFragment.class});
        MODULE_FRAGMENT_TABLES.put(196640,
                new Class[]{ZigbeeRgbLightFragment.class, ZigbeeCtLightFragment.class});
    }

    static {
        // Runs once when the class loads, after the table field is created, so the table is filled
        // before any activity reads it.
        initFragmentTables();
    }

    @Override
    public void onClick(View view) {
        if (view == mNextView) {
            loadNextFragment();
        } else if (view == mPreviousView) {
            loadPreviousFragment();
        }
    }

    private void showNextPreviousView() {
        // With two pages, index 0 shows only next and index 1 shows only previous; with one page,
        // both buttons are hidden.
        if (mFragments.length > 1) {
            if (mFragmentIndex == 0) {
                mPreviousView.setVisibility(View.GONE);
                mNextView.setVisibility(View.VISIBLE);
            } else if (mFragmentIndex == mFragments.length - 1) {
                mPreviousView.setVisibility(View.VISIBLE);
                mNextView.setVisibility(View.GONE);
            } else {
                mPreviousView.setVisibility(View.VISIBLE);
                mNextView.setVisibility(View.VISIBLE);
            }
        } else {
            mNextView.setVisibility(View.GONE);
            mPreviousView.setVisibility(View.GONE);
        }
    }
}
