/*
 * Shows the contents of one Zigbee gateway as a grid and starts the flow that lets new devices
 * join it. The grid is built from the gateway's stored node paths, listing its direct children as
 * group or module nodes. Adding a device first asks the gateway to permit joining in a background
 * task. On success it starts a service and listens for that service's broadcasts, counting newly
 * joined devices and reporting the total when it finishes. Tapping a group node opens that group;
 * other taps go to the parent class.
 */
package com.sollerix.smartlight.android.device;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.Welrerio.smartlight.R;
import com.sollerix.commons.log.HFLog;
import com.sollerix.iots.exception.HFIotsException;
import com.sollerix.smartlight.adapter.TreeNodeAdapter;
import com.sollerix.smartlight.android.SmartLightingApplication;
import com.sollerix.smartlight.android.service.DemonService;
import com.sollerix.smartlight.async.WebAsyncTask;
import com.sollerix.smartlight.controler.IGatewayController;
import com.sollerix.smartlight.controler.ModuleGroup;
import com.sollerix.smartlight.controler.impl.ZigbeeGatewayController;
import com.sollerix.smartlight.dto.ModuleSetting;
import com.sollerix.smartlight.dto.NodePath;
import com.sollerix.smartlight.utils.ModuleHelper;
import com.sollerix.smartlight.utils.Notifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ZigbeeDeviceCenterFragment extends BaseZigbeeDeviceGridFragment {
    /**
     * Pending add-device tasks keyed by gateway MAC; static so the one-flow-per-gateway rule holds
     * across fragment instances. An entry is removed on failure, on cancel, or when the finished
     * broadcast arrives, so after a successful permit it stays until the service reports
     * completion.
     */
    private static final HashMap<String, WebAsyncTask> ADD_ZIGBEE_DEVICE_TASKS = new HashMap<String, WebAsyncTask>();
    /**
     * Add tasks run on this shared cached pool, which creates threads as they are needed.
     */
    private static final ExecutorService EXECUTORS = Executors.newCachedThreadPool();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mEmptyLayout.setEmptyMessage(getString(R.string.no_device_in_gateway));
        mEmptyLayout.showEmpty();
    }

    @Override
    protected List<TreeNodeAdapter.TreeNode> setupDeviceTreeNodes() {
        List<NodePath> nodePaths = mNodePathDao.getNodePaths(mGateway.getMac());
        if (nodePaths == null) {
            return Collections.emptyList();
        }
        // Sorting first makes grid order follow NodePath's natural ordering rather than the order
        // the DAO returns.
        Collections.sort(nodePaths);
        List<TreeNodeAdapter.TreeNode> treeNodes = new ArrayList<TreeNodeAdapter.TreeNode>();
        for (NodePath nodePath : nodePaths) {
            String path = nodePath.getPath();
            String[] ids = path.split("/");
            // Only paths with exactly two segments are listed: a path like "A/B" qualifies, while
            // "A/B/C" splits into three parts and is skipped.
            if (ids.length == 2) {
                TreeNodeAdapter.TreeNode treeNode = new TreeNodeAdapter.TreeNode();
                if (path.contains("group_")) {
                    ModuleSetting moduleSetting = mModuleSettingDao.getModuleSetting(mGateway.getMac(), ids[1]);
                    // A stored setting for the group id supplies the display name; without one the
                    // id minus its prefix is used, so "group_5" shows as "5".
                    treeNode.name = (moduleSetting != null) ? moduleSetting.getValue() : ids[1].replace("group_", "");
                    treeNode.icon = R.drawable.icon_device_group;
                    // Group nodes carry the raw prefixed id as data, which onItemClick later
                    // strips to read the group.
                    treeNode.data = ids[1];
                    treeNodes.add(treeNode);
                } else {
                    com.sollerix.iots.info.Module module = mModuleDao.getModule(ids[1]);
                    // Paths whose module is no longer stored are dropped from the grid.
                    if (module != null) {
                        treeNode.name = ModuleHelper.getModuleDisplayName(mSmartLightActivity, module);
                        treeNode.icon = ModuleHelper.getGridIconResId(module);
                        treeNode.state = ModuleHelper.getModuleState(module);
                        treeNode.data = module;
                        treeNodes.add(treeNode);
                    }
                }
            }
        }
        return treeNodes;
    }


    public void addDevice() {
        // Only one add flow per gateway MAC at a time; a second call while an entry exists just
        // reports that adding is still going on.
        if (ADD_ZIGBEE_DEVICE_TASKS.containsKey(mGateway.getMac())) {
            Notifier.showLongToast(R.string.adding_device_going);
            return;
        }

        HFLog.d(this, "addDevice for gateway:" + mGateway.getMac());

        // Online state comes from the stored module record when there is one, falling back to the
        // in-memory gateway object.
        com.sollerix.iots.info.Module gatewayModule = mModuleDao.getModule(mGateway.getMac());
        if (gatewayModule == null) {
            gatewayModule = mGateway;
        }
        if (!gatewayModule.getOnline()) {
            Notifier.showShortToast(R.string.tips_offline_device);
            return;
        }


        WebAsyncTask task = new WebAsyncTask(mSmartLightActivity) {
            @Override
            protected Boolean onDoInBackground() {
                IGatewayController gatewayController = new ZigbeeGatewayController(mGateway);
                // Up to three attempts: the first permitJoin call that does not throw ends the
                // loop with its own result, even false, and a failed attempt is followed by a 100
                // ms sleep.
                for (int i = 0; i < 3; i++) {
                    try {
                        return gatewayController.permitJoin();
                    } catch (HFIotsException e) {
                        e.printStackTrace();
                    }
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // null means all three attempts threw; onPostExecute treats it the same as false.
                return null;
            }

            @Override
            protected void onPostExecute(final Boolean result) {
                super.onPostExecute(result);

                if (result == null || Boolean.FALSE.equals(result)) {
                    Notifier.showShortToast(R.string.tips_add_failed);
                    // Clearing the entry on failure lets the user retry at once.
                    ADD_ZIGBEE_DEVICE_TASKS.remove(mGateway.getMac());
                } else {
                    final String title = ModuleHelper.getModuleDisplayName(mSmartLightActivity, mGateway);
                    final AlertDialog dialog = Notifier.showSimpleDialog(mSmartLightActivity,
                            title, getString(R.string.wait_device_join));

                    showLoadingView();

                    // The service is told to run the add-devices action; its progress comes back
                    // only through the two broadcasts registered below.
                    Intent intent = newStartModuleActivityIntent(mSmartLightActivity, DemonService.class);
                    intent.putExtra("EXTRA_ACTION_TYPE", "com.sollerix.smartlight.action.ADD_ZIGBEE_DEVICES");
                    mSmartLightActivity.startService(intent);

                    IntentFilter intentFilter = new IntentFilter("com.sollerix.smartlight.action.NEW_ZIGBEE_DEVICES_ADDED");
                    intentFilter.addAction("com.sollerix.smartlight.action.ADD_ZIGBEE_DEVICES_FINISHED");
                    // The receiver is registered on the application context, so it keeps counting
                    // after this fragment goes away; it unregisters itself on the finished
                    // broadcast.
                    SmartLightingApplication.mContext.registerReceiver(new BroadcastReceiver() {
                        // Running total of MACs reported across every added-devices broadcast in
                        // this add flow.
                        private int count;
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            String action = intent.getAction();
                            HFLog.d(ZigbeeDeviceCenterFragment.this, "onReceive: action-" + action);
                            if ("com.sollerix.smartlight.action.ADD_ZIGBEE_DEVICES_FINISHED".equals(action)) {
                                try {
                                    // Unregistering and clearing the pending entry happen before
                                    // the detached check below, so the next add is allowed even if
                                    // the fragment is gone.
                                    SmartLightingApplication.mContext.unregisterReceiver(this);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                ADD_ZIGBEE_DEVICE_TASKS.remove(mGateway.getMac());
                            }

                            // Everything past this point touches the UI, so nothing more is done
                            // once the fragment is detached.
                            if (getActivity() == null) {
                                return;
                            }

                            showLoadingView();
                            refreshDeviceGrid();

                            if ("com.sollerix.smartlight.action.NEW_ZIGBEE_DEVICES_ADDED".equals(action)) {
                                String[] macs = intent.getStringArrayExtra("EXTRA_DEVICE_MAC_ARRAY");
                                if (macs != null) {
                                    // Example: broadcasts carrying 2 and then 1 MACs leave count
                                    // at 3.
                                    count += macs.length;
                                }
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.setMessage(getString(R.string.new_device_added, count));
                                }
                            } else if ("com.sollerix.smartlight.action.ADD_ZIGBEE_DEVICES_FINISHED".equals(action)) {
                                // A zero count picks the no-new-device message instead of the
                                // total.
                                String strCount = count > 0 ? context.getString(R.string.totally_new_device_added, count) : context.getString(R.string.no_new_device_added);
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.setTitle(title);
                                    dialog.setMessage(getString(R.string.tips_add_finished) + ", " + strCount);
                                } else {
                                    // If the waiting dialog was closed, the summary is shown in a
                                    // new dialog instead.
                                    Notifier.showSimpleDialog(mSmartLightActivity, title, context.getString(R.string.tips_add_finished) + ", " + strCount);
                                }

                                dismissLoadingView();
                            }
                        }
                    }, intentFilter);
                }
            }

            @Override
            protected void onCancelled(Boolean result) {
                super.onCancelled(result);
                ADD_ZIGBEE_DEVICE_TASKS.remove(mGateway.getMac());
            }
        };

        // The entry is stored before execution so a repeated tap sees it immediately.
        ADD_ZIGBEE_DEVICE_TASKS.put(mGateway.getMac(), task);
        task.executeOnExecutor(EXECUTORS);
    }

    /**
     * Both addGroup and setGateway only hand the gateway to another activity and do not wait for a
     * result here.
     */
    public void addGroup() {
        HFLog.d(this, "addGroup for gateway:" + mGateway.getMac());

        Intent intent = new Intent(mSmartLightActivity, SetModuleGroupActivity.class);
        intent.putExtra("EXTRA_GATEWAY_INFO", mGateway);
        intent.putExtra("EXTRA_ACTION_TYPE", 1);
        startActivity(intent);
    }

    public void setGateway() {
        HFLog.d(this, "setGateway for gateway:" + mGateway.getMac());

        Intent intent = new Intent(mSmartLightActivity, ModuleSettingActivity.class);
        intent.putExtra("EXTRA_MODULE_INFO", mGateway);
        startActivity(intent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // data type 1 marks a group node
        if (parent == mGridView && getTreeNodeDataType(mAdapter.getItem(position)) == 1) {
            // Node data holds the prefixed id, but the DB lookup uses the bare id, so "group_5"
            // becomes "5".
            ModuleGroup moduleGroup = ModuleHelper.readModuleGroupInDB(
                    mGateway.getMac(), mAdapter.getItem(position).data.toString().replace("group_", ""));
            // A group read without a name takes the grid label, which may itself be the bare id.
            if (TextUtils.isEmpty(moduleGroup.getName())) {
                moduleGroup.setName(mAdapter.getItem(position).name);
            }

            Intent intent = newStartModuleActivityIntent(mSmartLightActivity, ViewDeviceGroupActivity.class);
            intent.putExtra("EXTRA_MODULE_GROUP", moduleGroup);
            startActivity(intent);
        } else {
            // Module nodes and taps from other views fall through to the base handling.
            super.onItemClick(parent, view, position, id);
        }

    }
}
