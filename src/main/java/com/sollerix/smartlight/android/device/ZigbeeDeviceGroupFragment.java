/*
 * Shows the modules that belong to one group of a Zigbee gateway. When the view is created it
 * fetches the group from the controller in the background and saves or deletes the local copy. It
 * then rebuilds the grid from the stored node paths under the group path. The page-shown and
 * page-hidden hooks follow the fragment's start and stop.
 */
package com.sollerix.smartlight.android.device;

import android.os.Bundle;
import android.view.View;

import com.sollerix.iots.exception.HFIotsException;
import com.sollerix.smartlight.adapter.TreeNodeAdapter;
import com.sollerix.smartlight.async.WebAsyncTask;
import com.sollerix.smartlight.controler.ModuleGroup;
import com.sollerix.smartlight.dto.NodePath;
import com.sollerix.smartlight.utils.ModuleHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ZigbeeDeviceGroupFragment extends BaseZigbeeDeviceGridFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The grid is first filled only when this fetch ends, in onPostExecute.
        getModuleGroup();
    }

    @Override
    public void onStart() {
        super.onStart();
        onPageShown();
    }

    @Override
    public void onStop() {
        super.onStop();
        onPageHidden();
    }

    @Override
    protected List<TreeNodeAdapter.TreeNode> setupDeviceTreeNodes() {
        List<NodePath> nodePaths = mNodePathDao.getNodePaths(ModuleHelper.getGroupPath(mGateway, mModuleGroup) + "/");

        if (nodePaths == null) {
            return Collections.emptyList();
        }
        Collections.sort(nodePaths);
        List<TreeNodeAdapter.TreeNode> treeNodes = new ArrayList<TreeNodeAdapter.TreeNode>();
        for (NodePath nodePath : nodePaths) {
            String path = nodePath.getPath();
            String[] ids = path.split("/");
            // Three segments means a module directly inside the group, as in "A/B/C"; its id is
            // the last segment.
            if (ids.length == 3) {
                TreeNodeAdapter.TreeNode treeNode = new TreeNodeAdapter.TreeNode();
                com.sollerix.iots.info.Module module = mModuleDao.getModule(ids[ids.length - 1]);
                if (module != null) {
                    treeNode.name = ModuleHelper.getModuleDisplayName(mSmartLightActivity, module);
                    treeNode.icon = ModuleHelper.getGridIconResId(module);
                    treeNode.state = ModuleHelper.getModuleState(module);
                    treeNode.data = module;
                    treeNodes.add(treeNode);
                }
            }
        }
        return treeNodes;
    }

    private void getModuleGroup() {
        new WebAsyncTask(mSmartLightActivity, false) {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                mEmptyLayout.showLoading();
            }

            @Override
            protected Boolean onDoInBackground() {

                try {
                    ModuleGroup moduleGroup = mModuleGroupController.getModuleGroup(mModuleGroup.getId());
                    // A group the controller no longer returns is removed from the local database.
                    if (moduleGroup == null) {
                        ModuleHelper.removeModuleGroupInDB(mGateway.getMac(), mModuleGroup);
                    } else {
                        // 保存数据
                        mModuleGroup = moduleGroup;
                        ModuleHelper.saveModuleGroupInDB(mGateway.getMac(), mModuleGroup);
                    }
                    // true covers both the removed and the saved case; false only when the
                    // controller throws, and the grid is rebuilt from local data either way.
                    return true;
                } catch (HFIotsException e) {
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                refreshDeviceGrid();
                // The empty view is shown only when the rebuilt grid has no nodes.
                if (mAdapter.getCount() == 0) {
                    mEmptyLayout.showEmpty();
                }
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();

                // On cancel the grid is not rebuilt; the empty view is shown only if the grid has
                // nothing.
                if (mAdapter.getCount() == 0) {
                    mEmptyLayout.showEmpty();
                }
            }
        }.execute();
    }

}
