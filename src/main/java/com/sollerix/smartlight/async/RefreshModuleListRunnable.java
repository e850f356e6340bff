/*
 * Brings the local module store, node paths and stored states in line with the devices the app can
 * reach and the user's cloud account. run() chooses which local radios to refresh from the
 * configured radio type, then always reconciles cloud modules and Wi-Fi module names. Wi-Fi states
 * are queried in parallel with a 10 s cap. Each Zigbee gateway is refreshed on its own thread: its
 * module list and group list are pulled, and stored modules and node paths it no longer reports
 * are pruned. Node paths are a bare MAC for top-level devices, and gatewayMac/moduleMac or
 * gatewayMac/group_id under a gateway.
 */
package com.sollerix.smartlight.async;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.Welrerio.ModelCompat;
import com.sollerix.commons.log.HFLog;
import com.sollerix.iots.dao.IModuleDao;
import com.sollerix.iots.dao.impl.ModuleDao;
import com.sollerix.iots.exception.HFIotsException;
import com.sollerix.iots.info.Module;
import com.sollerix.iots.manager.IRemoteManager;
import com.sollerix.smartlight.android.SmartLightingApplication;
import com.sollerix.smartlight.controler.IGatewayController;
import com.sollerix.smartlight.controler.IModuleGroupController;
import com.sollerix.smartlight.controler.ModuleGroup;
import com.sollerix.smartlight.controler.ModuleState;
import com.sollerix.smartlight.controler.SmartControllerFactory;
import com.sollerix.smartlight.controler.impl.BaseWifiController;
import com.sollerix.smartlight.controler.impl.ZigbeeGatewayController;
import com.sollerix.smartlight.controler.impl.ZigbeeModuleController;
import com.sollerix.smartlight.dao.IModuleSettingDao;
import com.sollerix.smartlight.dao.IModuleStatePlusDao;
import com.sollerix.smartlight.dao.INodePathDao;
import com.sollerix.smartlight.dao.impl.ModuleSettingDao;
import com.sollerix.smartlight.dao.impl.ModuleStatePlusDao;
import com.sollerix.smartlight.dao.impl.NodePathDao;
import com.sollerix.smartlight.dto.ModuleSetting;
import com.sollerix.smartlight.dto.ModuleStatePlus;
import com.sollerix.smartlight.dto.NodePath;
import com.sollerix.smartlight.utils.Configuration;
import com.sollerix.smartlight.utils.ModuleHelper;
import com.sollerix.smartlight.utils.UserHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class RefreshModuleListRunnable implements Runnable {

    private Context context;
    private IRemoteManager remoteManager;
    private IModuleDao moduleDao;
    private INodePathDao nodePathDao;
    private IModuleStatePlusDao moduleStatePlusDao;
    private IModuleSettingDao moduleSettingDao;

    public INodePathDao getNodePathDao() {
        return nodePathDao;
    }

    public IModuleDao getModuleDao() {
        return moduleDao;
    }

    public IModuleStatePlusDao getModuleStatePlusDao() {
        return moduleStatePlusDao;
    }

    /**
     * Each instance builds its own DAOs from the context and takes the remote manager from the
     * application's static field.
     */
    public RefreshModuleListRunnable(Context context) {
        this.context = context;
        this.nodePathDao = new NodePathDao(context);
        this.moduleDao = new ModuleDao(context);
        this.moduleStatePlusDao = new ModuleStatePlusDao(context);
        this.moduleSettingDao = new ModuleSettingDao(context);
        this.remoteManager = SmartLightingApplication.mRemoteManager;
    }

    @Override
    public void run() {
        // A radio type other than these three skips local refresh, but the cloud and name passes
        // below still run.
        if ("wifi".equals(Configuration.getInstance().getRadioType())) {
            refreshAllWifiModules();
        } else if ("zigbee".equals(Configuration.getInstance().getRadioType())) {
            refreshAllZigbeeGateways();
        }else if("wifi+zigbee".equals(Configuration.getInstance().getRadioType())){
            refreshAllWifiModules();
            refreshAllZigbeeGateways();
        }


        refreshCloudModules();

        refreshWifiModuleNames();
    }


    /**
     * 刷新所有与远程服务器相关的Module
     */
    public List<Module> refreshCloudModules() {
        // originalModules holds the locally stored bound modules. modules collects the cloud list
        // and is the return value, staying empty when the user token is not valid.
        List<Module> originalModules = new ArrayList<>();
        List<Module> modules = new ArrayList<>();

        if (UserHelper.isUserTokenValid(context)) {
            String userId = UserHelper.getCurrentUser(context).getUserId();
            List<Module> bindedModules = moduleDao.getBindedModulesByUserId(userId);
            if (bindedModules != null) {
                originalModules.addAll(bindedModules);
            }

            // Unbound modules are read before the cloud fetch; any the cloud does not list are
            // uploaded further down.
            List<Module> unBindedModules = moduleDao.getUnbindedModulesByUserId(userId);

            String token = UserHelper.getCurrentUserToken(context);
            // An empty token returns before any store changes or uploads.
            if (TextUtils.isEmpty(token)) {
                return modules;
            }
            try {
                modules.addAll(remoteManager.getAllModule(token));
                // For a bound local module missing from the cloud: with no local IP, it and its
                // node path are deleted; otherwise its cloud properties are cleared and it is kept
                // as a local device with a top-level path.
                for (Module module : originalModules) {
                    if (ModuleHelper.indexOfModule(modules, module.getMac()) < 0) {
                        if (TextUtils.isEmpty(module.getLocalIp())) {
                            moduleDao.deleteModule(module.getMac());
                            nodePathDao.removeNodePath(module.getMac());
                        } else {
                            ModuleHelper.clearModuleCloudPropeities(module);
                            moduleDao.saveModule(module);
                            nodePathDao.saveNodePath(new NodePath(module.getMac()));
                        }
                    }
                }
                for (Module module : modules) {
                    nodePathDao.saveNodePath(new NodePath(module.getMac()));
                }
            } catch (HFIotsException e) {
                // If the fetch fails, modules stays empty, so the unbound pass below uploads every
                // unbound module.
                e.printStackTrace();
            }

            if (unBindedModules != null) {
                for (Module module : unBindedModules) {
                    if (ModuleHelper.indexOfModule(modules, module.getMac()) < 0) {
                        try {
                            // Each upload is tried on its own; one failure does not stop the rest.
                            remoteManager.setModule(token, module);
                        } catch (HFIotsException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        return modules;
    }

    /**
     * 获取所有的WIFI情景指示灯，并刷新状态
     */
    public List<Module> refreshAllWifiModules() {
        List<Module> allModules = moduleDao.getAllModules();
        final List<Module> wifiModules = new ArrayList<>();

        // All node paths are loaded once, with a null filter, and then searched per module.
        final List<NodePath> allNodePaths = nodePathDao.getNodePaths(null);
        List<NodePath> nodePaths = new ArrayList<>();

        for (final Module module : allModules) {
            Log.v("SmartLightApp", "refreshAllWifiModules Module:" + module.getMac() + "   type:" + module.getType());
            if (ModelCompat.isWifiModule(module)) {

                // Gateways are skipped here; refreshAllZigbeeGateways handles them.
                if (module.isGateway()) {
                    continue;
                }

                // A Wi-Fi module with no stored node path gets a top-level one.
                int index = ModuleHelper.indexOfNodePath(allNodePaths, module.getMac());
                if (index == -1) {
                    nodePathDao.saveNodePath(new NodePath(module.getMac()));
                } else {
                    nodePaths.add(allNodePaths.get(index));
                }

                wifiModules.add(module);

            }
        }

        if (!wifiModules.isEmpty()) {
            // The pool gets one thread per module, and the latch counts finished queries.
            final CountDownLatch latch = new CountDownLatch(wifiModules.size());
            ExecutorService executorService = Executors.newFixedThreadPool(wifiModules.size());
            for (int i = 0; i < wifiModules.size(); i++) {
                final Module module = wifiModules.get(i);
                executorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        // The state starts as offline, so a failed query still saves the module as
                        // offline.
                        ModuleState state = ModuleState.newOfflineInstance(module.getMac());
                        try {
                            state = SmartControllerFactory.getLedController(module).getState(module);
                        } catch (HFIotsException e) {
                            e.printStackTrace();
                        }

                        ModuleStatePlus statePlus = ModuleStatePlus.copyFrom(state);

                        moduleStatePlusDao.saveModuleStatePlus(statePlus);
                        latch.countDown();
                    }
                });
            }
            // let the submitted tasks finish, then release the pool threads
            executorService.shutdown();
            try {
                // The wait is capped at 10 s. Slower queries keep running on the pool after
                // shutdown() and save their state after this method returns.
                latch.await(10 * 1000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return wifiModules;
    }


    public List<Module> refreshAllZigbeeGateways() {
        List<Module> zigbeeeGatewaysModules = new ArrayList<>();
        List<Module> allModules = moduleDao.getAllModules();
        if (allModules != null) {
            for (Module module : allModules) {
                // Every module flagged as a gateway is refreshed as a Zigbee gateway, and its
                // top-level node path is ensured.
                if (module.isGateway()) {
                    zigbeeeGatewaysModules.add(module);
                    nodePathDao.saveNodePath(new NodePath(module.getMac()));
                }
            }

            if (!zigbeeeGatewaysModules.isEmpty()) {
                refreshZigbeeGateway(zigbeeeGatewaysModules);
            }
        }

        return zigbeeeGatewaysModules;
    }

    /**
     * Refreshes this gateway's modules first, then its groups, on the calling thread.
     */
    public void refreshZigbeeGateway(Module gatewayModule) {
        refreshZigbeeModules(gatewayModule);
        refreshModuleGroups(gatewayModule);
    }


    public void refreshZigbeeGateway(List<Module> gatewayModules) {
        // One thread per gateway, with submissions 50 ms apart. The untimed await blocks until
        // every gateway refresh counts down; shutdownNow then releases the threads.
        final CountDownLatch latch = new CountDownLatch(gatewayModules.size());
        ExecutorService runableService = Executors.newFixedThreadPool(gatewayModules.size());
        for (final Module _gatewayModule : gatewayModules) {
            runableService.execute(new Runnable() {
                @Override
                public void run() {
                    refreshZigbeeGateway(_gatewayModule);
                    latch.countDown();
                }
            });
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }

        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        runableService.shutdownNow();
    }


    public List<Module> refreshZigbeeModules(Module gatewayModule) {
        // Stored modules and node paths under the gatewayMac/ prefix. If either lookup returns
        // null, nothing is refreshed and an empty list is returned.
        List<Module> originalModules = moduleDao.getModulesByGateway(gatewayModule.getMac());
        List<NodePath> originalNodePaths = nodePathDao.getNodePaths(gatewayModule.getMac() + "/");
        List<Module> zigbeeModules;
        if (originalModules == null || originalNodePaths == null) {
            zigbeeModules = Collections.emptyList();
        } else {
            IGatewayController gatewayController = new ZigbeeGatewayController(gatewayModule);
            ZigbeeModuleController zigbeeModuleController = new ZigbeeModuleController(gatewayModule);
            zigbeeModules = null;
            // Makes up to two attempts. The first success breaks out; two failures leave
            // zigbeeModules null, which selects the offline branch below.
            for(int i=0;i<2;i++) {
                try {
                    zigbeeModules = gatewayController.getAllModules();
                } catch (HFIotsException e) {
                    HFLog.w(this, "retry to refreshZigbeeModules...");
                    continue;
                }
                break;
            }

            if (zigbeeModules != null) {
                for (Module module : zigbeeModules) {
                    int index = ModuleHelper.indexOfModule(originalModules, module.getMac());
                    // Unknown modules are saved as reported. Known ones keep their stored record
                    // but take the state, online flag, name and network address from the gateway.
                    if (index == -1) {
                        moduleDao.saveModule(module);
                    } else {
                        Module _module = originalModules.get(index);

                        _module.setStateArrayString(module.getStateArrayString());
                        _module.setState(module.getState());

                        _module.setOnline(module.getOnline());
                        _module.setName(module.getName());
                        _module.setNetworkAddress(module.getNetworkAddress());

                        moduleDao.saveModule(_module);
                    }
                    nodePathDao.saveNodePath(new NodePath(gatewayModule.getMac() + "/" + module.getMac()));
                    ModuleState moduleState = zigbeeModuleController.parseState(module);
                    if (moduleState != null) {
                        ModuleStatePlus moduleStatePlus = ModuleStatePlus.copyFrom(moduleState);
                        moduleStatePlus.setTimestamp(System.currentTimeMillis());
                        moduleStatePlusDao.saveModuleStatePlus(moduleStatePlus);
                    }

                }

                // Stored modules that the gateway no longer reports are deleted.
                for (Module originalModule : originalModules) {
                    if (ModuleHelper.indexOfModule(zigbeeModules, originalModule.getMac()) == -1) {
                        moduleDao.deleteModule(originalModule.getMac());
                    }
                }

                // Group paths are left to refreshModuleGroups. For a module path, split("/")[1] is
                // the module MAC, so "GW/AB" is kept only if module AB was reported.
                for (NodePath nodePath : originalNodePaths) {
                    if (!nodePath.getPath().contains("group_")) {
                        if (ModuleHelper.indexOfModule(zigbeeModules, nodePath.getPath().split("/")[1]) == -1) {
                            nodePathDao.removeNodePath(nodePath);
                        }
                    }
                }
            } else {
                // gateway unreachable: mark modules without a recent state as offline
                for (Module module : originalModules) {
                    // A module for which the DAO returns no state under the 37500L argument gets
                    // an offline state saved.
                    ModuleStatePlus moduleStatePlus = moduleStatePlusDao.getModuleStatePlus(module.getMac(), 37500L);
                    if (moduleStatePlus == null) {
                        moduleStatePlus = ModuleStatePlus.copyFrom(ModuleState.newOfflineInstance(module.getMac()));
                        moduleStatePlusDao.saveModuleStatePlus(moduleStatePlus);
                    }
                }
            }
        }

        // Returns null when both fetch attempts failed, an empty list when stored data was
        // missing, and otherwise the gateway's list.
        return zigbeeModules;
    }


    public List<ModuleGroup> refreshModuleGroups(Module gatewayModule) {
        IGatewayController gatewayController = new ZigbeeGatewayController(gatewayModule);
        List<ModuleGroup> moduleGroups = null;
        try {
            // A failed fetch leaves moduleGroups null, which changes nothing and is returned as
            // is.
            moduleGroups = ((IModuleGroupController) gatewayController).getAllModuleGroups();
        } catch (HFIotsException e) {
            e.printStackTrace();
        }
        if (moduleGroups != null) {
            List<NodePath> originalGroupPaths = nodePathDao.getNodePaths(gatewayModule.getMac() + "/" + "group_");
            List<NodePath> nodePaths = new ArrayList<>();
            for (ModuleGroup group : moduleGroups) {
                // The group name is stored as a setting keyed by the gateway MAC and "group_" plus
                // the group id.
                moduleSettingDao.saveModuleSetting(new ModuleSetting(gatewayModule.getMac(), "group_" + group.getId(), group.getName()));
                nodePathDao.saveNodePath(new NodePath(gatewayModule.getMac() + "/" + "group_" + group.getId()));
                nodePaths.add(new NodePath(gatewayModule.getMac() + "/" + "group_" + group.getId()));
            }
            // Only two-segment stored paths are checked: "GW/group_3" is removed unless group 3 is
            // still reported.
            for (NodePath nodePath : originalGroupPaths) {
                String path = nodePath.getPath();
                if (path.split("/").length == 2) {
                    if (ModuleHelper.indexOfNodePath(nodePaths, path) == -1) {
                        nodePathDao.removeNodePath(path);
                    }
                }
            }
        }

        return moduleGroups;
    }


    /**
     * A non-empty name read from the device that differs from the stored name overwrites it. A
     * failure for one module only skips that module.
     */
    public void refreshWifiModuleNames() {
        List<Module> modules = moduleDao.getAllModules();
        if (modules != null) {
            BaseWifiController wifiController = new BaseWifiController();
            for (Module module : modules) {
                if (ModelCompat.isWifiModule(module)) {
                    try {
                        String name = wifiController.getName(module);
                        if (!TextUtils.isEmpty(name) && !name.equals(module.getName())) {
                            module.setName(name);
                            moduleDao.saveModule(module);
                        }
                    } catch (HFIotsException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
