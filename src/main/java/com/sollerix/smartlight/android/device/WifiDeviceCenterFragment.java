/*
 * Grid of the standalone Wi-Fi lights, with bulk on/off and bulk brightness commands.
 * setupDeviceTreeNodes builds the grid and fills mWifiModules, and each bulk command later works
 * on a copy of that list. A bulk command runs in a background task that starts one pool thread per
 * module and waits on a CountDownLatch for up to 15 seconds. Turn-all then refreshes module states
 * and the grid. At most one turn-all task per direction is tracked at a time.
 */
package com.sollerix.smartlight.android.device;

import com.Welrerio.ModelCompat;
import com.sollerix.iots.exception.HFIotsException;
import com.sollerix.iots.info.Module;
import com.sollerix.smartlight.adapter.TreeNodeAdapter;
import com.sollerix.smartlight.android.base.BaseSmartLightActivity;
import com.sollerix.smartlight.async.RefreshModuleListRunnable;
import com.sollerix.smartlight.controler.IBrightnessController;
import com.sollerix.smartlight.controler.IModuleController;
import com.sollerix.smartlight.controler.SmartControllerFactory;
import com.sollerix.smartlight.controler.impl.WifiBrightnessController;
import com.sollerix.smartlight.dto.NodePath;
import com.sollerix.smartlight.utils.ModuleHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class WifiDeviceCenterFragment extends AbstractDeviceGridFragment {

    /**
     * Modules shown in the grid, rebuilt by each setupDeviceTreeNodes call and read by the bulk
     * commands.
     */
    private List<Module> mWifiModules = new ArrayList<>();

    /**
     * Pending turn-all task keyed by direction: true for on, false for off. An entry exists only
     * from execute until the task finishes or is cancelled.
     */
    private HashMap<Boolean, BaseSmartLightActivity.ModelessWebAsyncTask> mTurnAllOperations
            = new HashMap<>();

    @Override
    protected List<TreeNodeAdapter.TreeNode> setupDeviceTreeNodes() {
        // Cleared first, so the list always matches the nodes returned. If the DAO returns null,
        // both end up empty.
        mWifiModules.clear();
        List<NodePath> nodePaths = mNodePathDao.getNodePaths(null);
        if (nodePaths == null) {
            return Collections.emptyList();
        }
        // Sorted by NodePath's own ordering, which sets the grid order.
        Collections.sort(nodePaths);
        List<TreeNodeAdapter.TreeNode> treeNodes = new ArrayList<>();
        for (NodePath nodePath : nodePaths) {
            // Only paths without '/' are used. A path is then skipped if it has no stored module,
            // is not a Wi-Fi module, or is a gateway.
            if (!nodePath.getPath().contains("/")) {
                Module module = mModuleDao.getModule(
                        nodePath.getPath());
                if (module == null
                        || !ModelCompat.isWifiModule(module)
                        || module.isGateway()) {
                    continue;
                }
                TreeNodeAdapter.TreeNode treeNode = new TreeNodeAdapter.TreeNode();
                treeNode.name = ModuleHelper.getModuleDisplayName(mSmartLightActivity, module);
                treeNode.icon = ModuleHelper.getGridIconResId(module);
                treeNode.state = ModuleHelper.getModuleState(module);
                treeNode.data = module;
                mWifiModules.add(module);
                treeNodes.add(treeNode);
            }
        }
        return treeNodes;
    }

    /**
     * 打开或关闭所有wifi设备
     *
     * @param isTurningOn true:打开；false：关闭
     */
    @Override
    protected void turnAllOn(final boolean isTurningOn) {
        BaseSmartLightActivity.ModelessWebAsyncTask turnAllOnTask = mTurnAllOperations.get(isTurningOn);
        // A second request in the same direction while one is pending is ignored. An on request
        // and an off request can still run at the same time.
        if (turnAllOnTask == null) {
            BaseSmartLightActivity.ModelessWebAsyncTask modelessWebAsyncTask = Objects.requireNonNull(mSmartLightActivity).new ModelessWebAsyncTask() {
                @Override
                protected Boolean onDoInBackground() {
                    // Works on a copy, so a grid rebuild during the task does not change the list
                    // being iterated.
                    List<Module> modules = new ArrayList<>(mWifiModules);
                    int moduleCount = modules.size();
                    if (moduleCount > 0) {
                        // One thread per module and a latch of the same size; for example 4 lights
                        // give a pool of 4 threads and a latch starting at 4.
                        ExecutorService executorService = Executors.newFixedThreadPool(moduleCount);
                        CountDownLatch latch = new CountDownLatch(moduleCount);
                        for (Module module : modules) {
                            executorService.submit(new TurnOnRunnable(module, isTurningOn, latch));
                        }
                        // let the submitted tasks finish, then release the pool threads
                        executorService.shutdown();
                        try {
                            // Waits until every module has counted down or 15 seconds pass,
                            // whichever is first. States are refreshed either way, even if some
                            // commands are still running.
                            latch.await(15000, TimeUnit.MILLISECONDS);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        retrieveModulesStates();
                    }
                    return true;
                }


                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    refreshDeviceGrid();
                    // Removing the entry lets the next request in this direction start a new task.
                    mTurnAllOperations.remove(isTurningOn);
                }

                @Override
                protected void onCancelled() {
                    super.onCancelled();
                    mTurnAllOperations.remove(isTurningOn);
                }
            };
            modelessWebAsyncTask.execute();
            mTurnAllOperations.put(isTurningOn, modelessWebAsyncTask);
        }
    }

    /**
     * 调节所有wifi设备的亮度
     *
     * @param brightness 亮度
     */
    @Override
    protected void adjustAllBrightness(final int brightness) {
        BaseSmartLightActivity.ModelessWebAsyncTask modelessWebAsyncTask = Objects.requireNonNull(mSmartLightActivity).new ModelessWebAsyncTask() {
            @Override
            protected Boolean onDoInBackground() {
                // Same fan-out as turnAllOn, but brightness requests are not de-duplicated, and no
                // state refresh or grid redraw follows.
                List<Module> modules = new ArrayList<>(mWifiModules);
                int moduleCount = modules.size();
                if (moduleCount > 0) {
                    ExecutorService executorService = Executors.newFixedThreadPool(moduleCount);
                    CountDownLatch latch = new CountDownLatch(moduleCount);
                    for (Module module : modules) {
                        executorService.submit(new AdjustBrightnessRunnable(module, brightness, latch));
                    }
                    // let the submitted tasks finish, then release the pool threads
                    executorService.shutdown();
                    try {
                        latch.await(15000, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

        };
        modelessWebAsyncTask.execute();
    }

    @Override
    protected void retrieveModulesStates() {
        RefreshModuleListRunnable runnable = new RefreshModuleListRunnable(mSmartLightActivity);
        // Called directly, not as a thread, so from turnAllOn it runs on that task's background
        // thread.
        runnable.refreshAllWifiModules();
    }

    private class TurnOnRunnable implements Runnable {

        private Module module;

        private boolean on;
        private CountDownLatch latch;

        private TurnOnRunnable(Module module, boolean on, CountDownLatch latch) {
            this.module = module;
            this.on = on;
            this.latch = latch;
        }

        @Override
        public void run() {
            try {
                if (on) {
                    // The LED controller chosen for the module by the factory opens or closes it.
                    SmartControllerFactory.getLedController(module).open(module);
                } else {
                    SmartControllerFactory.getLedController(module).close(module);
                }
            } catch (HFIotsException e) {
                e.printStackTrace();
            }
            // Reached after an HFIotsException has been caught, so a module that fails that way
            // still releases its latch count.
            latch.countDown();
        }
    }

    private class AdjustBrightnessRunnable implements Runnable {

        private Module module;
        private int brightness;
        private CountDownLatch latch;

        private AdjustBrightnessRunnable(Module module, int brightness, CountDownLatch latch) {
            this.module = module;
            this.brightness = brightness;
            this.latch = latch;
        }

        @Override
        public void run() {
            IModuleController controller = SmartControllerFactory.getLedController(this.module);
            // A controller that is neither of these types gets no brightness call, but the latch
            // is still counted down.
            if (controller instanceof WifiBrightnessController) {
                try {
                    ((WifiBrightnessController) controller).setBrightness(this.module, this.brightness);
                } catch (HFIotsException e) {
                    e.printStackTrace();
                }
            }
            if (controller instanceof IBrightnessController) {
                try {
                    ((IBrightnessController) controller).setBrightness(this.module, this.brightness);
                } catch (HFIotsException e) {
                    e.printStackTrace();
                }
            }
            latch.countDown();
        }
    }
}
