/*
 * Builds the pages of a device-centre pager: one Zigbee page per gateway and one page holding all
 * Wi-Fi modules, chosen by the configured radio type. reload fills the gateway and Wi-Fi lists
 * from the stored top-level node paths and drops the cached fragments. getCount, getItem and
 * getPageTitle then map each position to a gateway or to the Wi-Fi page by the same rules, so the
 * three must stay in step. Because getItemPosition answers POSITION_NONE, calling
 * notifyDataSetChanged after reload makes the pager rebuild every page.
 */
package com.sollerix.smartlight.adapter;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;

import com.Welrerio.ModelCompat;
import com.Welrerio.smartlight.R;
import com.sollerix.iots.dao.IModuleDao;
import com.sollerix.iots.info.Module;
import com.sollerix.smartlight.android.SmartLightingApplication;
import com.sollerix.smartlight.android.device.AbstractDeviceGridFragment;
import com.sollerix.smartlight.android.device.WifiDeviceCenterFragment;
import com.sollerix.smartlight.android.device.ZigbeeDeviceCenterFragment;
import com.sollerix.smartlight.controler.ModuleGroup;
import com.sollerix.smartlight.dao.INodePathDao;
import com.sollerix.smartlight.dao.impl.NodePathDao;
import com.sollerix.smartlight.dto.NodePath;
import com.sollerix.smartlight.utils.Configuration;
import com.sollerix.smartlight.utils.ModuleHelper;

import java.util.ArrayList;
import java.util.List;

public class DeviceCenterFragmentAdapter extends FragmentStatePagerAdapter {

    private IModuleDao moduleDao = SmartLightingApplication.mModuleDao;

    private INodePathDao nodePathDao = new NodePathDao(SmartLightingApplication.mContext);

    private ArrayList<Module> gateways = new ArrayList<Module>();

    private List<Module> wifiModules = new ArrayList<Module>();

    /**
     * Fragments created by getItem, keyed by position; emptied on reload and filled again only as
     * the pager asks for pages.
     */
    private SparseArray<AbstractDeviceGridFragment> fragments = new SparseArray<AbstractDeviceGridFragment>();

    public DeviceCenterFragmentAdapter(FragmentManager fm) {
        super(fm);
        reload();
    }

    /**
     * support-v4 r7 keeps PagerAdapter's observer list to its own package, so this adapter keeps
     * one for outside observers and tells it in notifyDataSetChanged.
     */
    private DataSetObservable dataSetObservable = new DataSetObservable();

    public void registerDataSetObserver(DataSetObserver observer) {
        dataSetObservable.registerObserver(observer);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        dataSetObservable.notifyChanged();
    }

    /**
     * Returns the live list, which reload clears and refills in place.
     */
    public ArrayList<Module> getGateways() {
        return gateways;
    }

    public List<Module> getWifiModules() {
        return wifiModules;
    }

    /**
     * Returns null for a position whose page has not been created since the last reload.
     */
    public AbstractDeviceGridFragment getGatewayFragment(int position) {
        return fragments.get(position);
    }

    /**
     * Does not notify the pager; callers follow it with notifyDataSetChanged so that the page
     * count and pages are read again.
     */
    public void reload() {
        gateways.clear();
        wifiModules.clear();
        fragments.clear();
        loadModules(gateways, wifiModules);
    }

    /**
     * Appends to the given lists without clearing them, so a second call on the same lists adds
     * duplicates. Paths with no stored module are skipped, and a module that is a gateway never
     * goes into the Wi-Fi list.
     */
    public void loadModules(List<Module> gateways, List<Module> wifiModules) {
        List<NodePath> allNodePaths = nodePathDao.getNodePaths(null);
        for (NodePath nodePath : allNodePaths) {
            // Only top-level node paths refer to modules directly
            if (!nodePath.getPath().contains("/")) {
                Module module = moduleDao.getModule(nodePath.getPath());
                if (module != null) {
                    if (module.isGateway()) {
                        gateways.add(module);
                    } else if (ModelCompat.isWifiModule(module)) {
                        wifiModules.add(module);
                    }
                }
            }
        }
    }

    @Override
    public Fragment getItem(int position) {
        AbstractDeviceGridFragment fragment = null;
        String radioType = Configuration.getInstance().getRadioType();

        // Wifi mode has one page, and zigbee mode has one page per gateway. Any other radio type
        // puts the gateways first and the Wi-Fi page last: with 2 gateways and some Wi-Fi modules,
        // positions 0 and 1 are gateway pages and position 2 is the Wi-Fi page.
        if ("wifi".equals(radioType)) {
            fragment = createWifiFragment();
        } else if ("zigbee".equals(radioType)) {
            fragment = createZigbeeFragment(gateways.get(position));
        } else {
            // With no gateways, the only page is the Wi-Fi page; with no Wi-Fi modules, every
            // position is a gateway.
            if (gateways.isEmpty()) {
                fragment = createWifiFragment();
            } else if (wifiModules.isEmpty()) {
                fragment = createZigbeeFragment(gateways.get(position));
            } else {
                if (position < gateways.size()) {
                    fragment = createZigbeeFragment(gateways.get(position));
                } else {
                    fragment = createWifiFragment();
                }
            }
        }

        // Overwrites any fragment cached at this position, since the pager may ask for the same
        // position again after destroying its page.
        fragments.put(position, fragment);

        return fragment;
    }

    @Override
    public int getItemPosition(Object object) {
        // Marks every page as gone on each data change, so the pager recreates all of them instead
        // of keeping fragments built from the old lists.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        String radioType = Configuration.getInstance().getRadioType();
        if ("wifi".equals(radioType)) {
            // In wifi mode there is no page at all when no Wi-Fi modules were found.
            return wifiModules.isEmpty() ? 0 : 1;
        } else if ("zigbee".equals(radioType)) {
            return gateways.size();
        } else {
            return gateways.size() + (wifiModules.isEmpty() ? 0 : 1);
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String radioType = Configuration.getInstance().getRadioType();

        if ("wifi".equals(radioType)) {
            return getWifiFragmentTitle();
        } else if ("zigbee".equals(radioType)) {
            return getZigbeeFragmentTitle(gateways.get(position));
        } else {
            if (gateways.isEmpty()) {
                return getWifiFragmentTitle();
            } else if (wifiModules.isEmpty()) {
                return getZigbeeFragmentTitle(gateways.get(position));
            } else {
                if (position < gateways.size()) {
                    return getZigbeeFragmentTitle(gateways.get(position));
                } else {
                    return getWifiFragmentTitle();
                }
            }
        }
    }

    private String getWifiFragmentTitle() {
        Context context = SmartLightingApplication.mContext;
        return context.getString(R.string.wifi_device);
    }

    private String getZigbeeFragmentTitle(Module gateway) {
        Context context = SmartLightingApplication.mContext;
        return ModuleHelper.getModuleDisplayName(context, gateway);
    }

    private AbstractDeviceGridFragment createWifiFragment() {
        WifiDeviceCenterFragment fragment = new WifiDeviceCenterFragment();

        // The group carries every Wi-Fi module and is passed as a serialised argument, so the
        // fragment can read it back when it is recreated.
        ModuleGroup moduleGroup = new ModuleGroup();
        moduleGroup.setId("VIRTUAL_MODULE_GROUP_WIFI");
        moduleGroup.addModules(wifiModules);

        Bundle bundle = new Bundle();
        bundle.putSerializable("EXTRA_MODULE_GROUP", moduleGroup);
        fragment.setArguments(bundle);

        return fragment;
    }

    private AbstractDeviceGridFragment createZigbeeFragment(Module gateway) {
        ZigbeeDeviceCenterFragment fragment = new ZigbeeDeviceCenterFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("EXTRA_GATEWAY_INFO", gateway);

        // A Zigbee page gets its gateway plus a group that has only a fixed id set, with no
        // modules added here.
        ModuleGroup moduleGroup = new ModuleGroup();
        moduleGroup.setId("0001");
        bundle.putSerializable("EXTRA_MODULE_GROUP", moduleGroup);

        fragment.setArguments(bundle);

        return fragment;
    }
}
