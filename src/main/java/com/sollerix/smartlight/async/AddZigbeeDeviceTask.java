/*
 * Polls one Zigbee gateway in the background for about a minute to pick up devices that have just
 * joined, then stores and announces them. onPreExecute posts an ongoing notification.
 * doInBackground repeatedly fetches the gateway's module list and compares it with the modules
 * already known. It saves each new module with its node path and parsed state, then publishes the
 * new MACs. onProgressUpdate keeps a running count, refreshes the notification and broadcasts the
 * MACs. onPostExecute replaces the notification with a summary the user can dismiss and broadcasts
 * that scanning has finished. reset() shares the scan counter and can be called from another
 * thread to restart the countdown.
 */
package com.sollerix.smartlight.async;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;

import com.Welrerio.smartlight.R;
import com.sollerix.iots.dao.IModuleDao;
import com.sollerix.iots.exception.HFIotsException;
import com.sollerix.iots.info.Module;
import com.sollerix.smartlight.android.SmartLightingApplication;
import com.sollerix.smartlight.android.device.DeviceCenterActivity;
import com.sollerix.smartlight.controler.IGatewayController;
import com.sollerix.smartlight.controler.ModuleState;
import com.sollerix.smartlight.controler.impl.ZigbeeGatewayController;
import com.sollerix.smartlight.controler.impl.ZigbeeModuleController;
import com.sollerix.smartlight.dao.IModuleStatePlusDao;
import com.sollerix.smartlight.dao.INodePathDao;
import com.sollerix.smartlight.dao.impl.NodePathDao;
import com.sollerix.smartlight.dto.ModuleStatePlus;
import com.sollerix.smartlight.dto.NodePath;
import com.sollerix.smartlight.utils.ModuleHelper;

import java.util.ArrayList;
import java.util.List;

public class AddZigbeeDeviceTask extends AsyncTask<Void, String[], Void> {
    private Module gateway;
    private NotificationManager notificationManager;
    /**
     * Monitor that guards updates to times and that the scan loop waits on between rounds, so
     * reset() can wake the loop early.
     */
    private Object sync;
    private Context context;
    /**
     * Running total of reported devices; only onProgressUpdate changes it, on the UI thread.
     */
    private int newDevices;
    /**
     * Number of finished scan rounds; volatile so the loop's condition sees a reset() made from
     * another thread.
     */
    private volatile int times;

    public AddZigbeeDeviceTask(Context context, Module gateway) {
        this.gateway = gateway;
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.sync = new Object();
        this.context = context;
    }

    /**
     * Restarts the countdown and wakes a waiting loop. The loop then increments times to 1, so
     * about ten more rounds follow. Once the loop has ended, this has no effect.
     */
    public void reset() {
        synchronized (this.sync) {
            times = 0;
            sync.notifyAll();
        }
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        sendNotification(createNotification(context.getString(R.string.wait_device_join)));
    }


    @Override
    protected Void doInBackground(Void... params) {
        IModuleDao moduleDao = SmartLightingApplication.mModuleDao;
        final List<Module> modulesBefore = new ArrayList<>();

        // Snapshot of the modules already stored for this gateway; a null result is treated as
        // none.
        List<Module> _modules = moduleDao.getModulesByGateway(gateway.getMac());
        if (_modules != null) {
            modulesBefore.addAll(_modules);
        }

        INodePathDao nodePathDao = new NodePathDao(context);
        IModuleStatePlusDao moduleStatePlusDao = SmartLightingApplication.mModuleStatePlusDao;


        IGatewayController gatewayController = new ZigbeeGatewayController(gateway);
        ZigbeeModuleController zigbeeModuleController = new ZigbeeModuleController(gateway);


        // scan every 6 seconds for one minute
        int totalTimes = 11;
        // 11 scans with a 6 s wait between each pair: 10 waits, about 60 s plus scan time.
        while(times < totalTimes) {
            List<Module> modulesAfter;
            try {
                modulesAfter = gatewayController.getAllModules();
                // Only modules that this diff against modulesBefore returns are treated as newly
                // joined.
                List<Module> newModules = ModuleHelper.findNewModules(modulesBefore, modulesAfter);
                if (!newModules.isEmpty()) {
                    for (Module newModule : newModules) {
                        moduleDao.saveModule(newModule);
                        // The node path has the form gatewayMac/moduleMac, which is the prefix the
                        // refresh code queries per gateway.
                        nodePathDao.saveNodePath(new NodePath(gateway.getMac() + "/" + newModule.getMac()));
                        ModuleState moduleState = zigbeeModuleController.parseState(newModule);
                        // parseState can return null; that module then gets no stored state row.
                        if (moduleState != null) {
                            ModuleStatePlus moduleStatePlus = ModuleStatePlus.copyFrom(moduleState);
                            moduleStatePlus.setTimestamp(System.currentTimeMillis());
                            moduleStatePlusDao.saveModuleStatePlus(moduleStatePlus);
                        }
                    }
                    // Adding the new modules to the baseline stops later rounds from reporting the
                    // same device again.
                    modulesBefore.addAll(newModules);
                    String[] macs = new String[newModules.size()];
                    for (int i = 0; i < macs.length; i++) {
                        macs[i] = newModules.get(i).getMac();
                    }
                    // Exactly one MAC array is sent per round, which is why onProgressUpdate reads
                    // only values[0].
                    publishProgress(macs);
                }

            } catch (HFIotsException e) {
                // A failed scan still counts as a round, so an unreachable gateway ends the task
                // after the normal number of rounds.
                e.printStackTrace();
            }

            // There is no wait after the last round (times == 10), so the task finishes right
            // after its final scan.
            if (times < totalTimes -1) {
                synchronized (sync) {
                    try {
                        // The wait lasts up to 6 s. reset() can cut it short through notifyAll,
                        // and times is still incremented afterwards.
                        sync.wait(6000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            synchronized (sync) {
                times++;
            }
        }

        return null;
    }


    @Override
    protected void onProgressUpdate(String[]... values) {
        super.onProgressUpdate(values);
        // The count accumulates across rounds: 2 devices in one round and 1 in a later one show as
        // 3.
        newDevices += values[0].length;
        sendNotification(createNotification(context.getString(R.string.new_device_added, newDevices)));
        Intent intent = new Intent("com.sollerix.smartlight.action.NEW_ZIGBEE_DEVICES_ADDED");
        intent.putExtra("EXTRA_DEVICE_MAC_ARRAY", values[0]);
        context.sendBroadcast(intent);
    }


    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        String newDevicesMessage = newDevices > 0 ?  context.getString(R.string.totally_new_device_added, newDevices)
                : context.getString(R.string.no_new_device_added);
        // No progress bar here, because the scan is over.
        Notification notification = createNotification(context.getString(R.string.tips_add_finished) +
                ", " + newDevicesMessage, false);
        // This assignment replaces all flags, dropping the FLAG_NO_CLEAR that createNotification
        // set. The summary can therefore be swiped away and is cancelled when tapped.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        sendNotification(notification);
        context.sendBroadcast(new Intent("com.sollerix.smartlight.action.ADD_ZIGBEE_DEVICES_FINISHED"));
    }


    private Notification createNotification(String contentText) {
        return createNotification(contentText, true);
    }


    /**
     * Builds the notification shown while scanning: an indeterminate progress bar when canProgress
     * is true, and FLAG_NO_CLEAR so the user cannot clear it. Tapping it opens
     * DeviceCenterActivity.
     */
    private Notification createNotification(String contentText, boolean canProgress) {
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, DeviceCenterActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(ModuleHelper.getModuleDisplayName(context, gateway))
                .setContentText(contentText)
                .setSmallIcon(R.drawable.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                .setContentIntent(contentIntent)
                .setAutoCancel(false)
                .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);

        if(canProgress) {
            builder.setProgress(0, 0, true);
        }

        Notification notification = builder.build();

        notification.flags |= Notification.FLAG_NO_CLEAR;

        return notification;
    }


    private void sendNotification(Notification notification) {
        // The tag is the gateway MAC and the id is fixed, so each call replaces this gateway's
        // previous notification, while different gateways keep separate ones.
        notificationManager.notify(gateway.getMac(), 10001, notification);
    }
}
