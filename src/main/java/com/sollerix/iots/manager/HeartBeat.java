/*
 * Runs the local-network heartbeat as a singleton: start opens one UDP socket with broadcast
 * enabled and runs a sender thread and a receiver thread over it until stop is called. The sender
 * broadcasts a fixed beacon to HFConfigration.localUDPPort every pulseInterval, then ages the
 * stored modules. The receiver reads each datagram on the same socket and unpacks it with the
 * default local key. It then either records an announcing module and broadcasts a found-module
 * Intent, or handles a device event such as a time request or a GPIO report. The threads share
 * state only through the last timestamp and local IP that ModuleDao stores.
 */
package com.sollerix.iots.manager;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.sollerix.commons.log.HFLog;
import com.sollerix.commons.utils.ByteTool;
import com.sollerix.commons.utils.Connectivity;
import com.sollerix.commons.utils.Utils;
import com.sollerix.iots.HFConfigration;
import com.sollerix.iots.HFIotSystem;
import com.sollerix.iots.cmd.T1Message;
import com.sollerix.iots.cmd.T2Massage;
import com.sollerix.iots.cmd.T2MessageSender;
import com.sollerix.iots.dao.impl.ModuleDao;
import com.sollerix.iots.exception.HFIotsException;
import com.sollerix.iots.helper.UserHelper;
import com.sollerix.iots.info.GPIO;
import com.sollerix.iots.info.Module;
import com.sollerix.iots.info.User;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class HeartBeat {

    /**
     * Used by both threads, so datagrams sent back to the beacon's source port reach the receiver.
     */
    private DatagramSocket localBeatSocket;
    private SendingRunnable sendingRunnable;
    private ReceivingRunnable receivingRunnable;

    private HeartBeat() {
    }

    /**
     * Holder idiom: HEART_BEAT is built when HeartBeatInner is first loaded, which the JVM does
     * once and thread-safely.
     */
    public static HeartBeat getInstance() {
        return HeartBeatInner.HEART_BEAT;
    }

    public void start() throws HFIotsException {
        try {
            // No port is given, so the socket binds to an ephemeral port.
            localBeatSocket = new DatagramSocket();

            // Without SO_BROADCAST, sending to a broadcast address fails with an IOException.
            localBeatSocket.setBroadcast(true);

            sendingRunnable = new SendingRunnable(HFConfigration.appContex);
            receivingRunnable = new ReceivingRunnable(HFConfigration.appContex);
			
            new Thread(sendingRunnable).start();
            new Thread(receivingRunnable).start();
        } catch (SocketException e) {
            e.printStackTrace();
            throw new HFIotsException(HFIotsException.ERR_HEART_BEAT,
                    e.getMessage());
        }
    }

    /**
     * Requires a prior successful start, because the fields are null before that. Closing the
     * socket makes a blocked receive throw, so the receiver loop reaches its flag check and exits;
     * the sender exits after its current sleep.
     */
    public void stop() {
        sendingRunnable.stop();
        receivingRunnable.stop();
        localBeatSocket.close();
    }

    private class SendingRunnable implements Runnable {

        private Context context;
        private ModuleDao moduleDao;
        /**
         * volatile so the loop sees the false that stop writes from another thread.
         */
        private volatile boolean isAppRunning = true;

        public SendingRunnable(Context context) {
            this.context = context;
            moduleDao = new ModuleDao(context);
        }

        @Override
        public void run() {

            // The beacon is three 0x01 bytes followed by the 18 ASCII bytes of the text, 21 bytes
            // in all. It is built once and resent unchanged every round.
            byte[] data = "~@@Hello,Thing!**#".getBytes();
            ByteBuffer bf = ByteBuffer.allocate(data.length + 3);
            bf.put((byte) 1);
            bf.put((byte) (1));
            bf.put((byte) 1);
            bf.put(data);

            while (isAppRunning) {
				// The broadcast address is recomputed every round so that a network change between
				// beats is picked up; if the lookup fails, the previous HFConfigration.broudcastIp
				// is kept.
				initBroadCast();
                DatagramPacket beatPacket = new DatagramPacket(bf.array(),
                        bf.array().length, HFConfigration.broudcastIp,
                        HFConfigration.localUDPPort);
                // Send failures are ignored so that a lost network does not end the loop.
                try {
                    localBeatSocket.send(beatPacket);
                } catch (IOException e) {
                }

                try {
                    Thread.sleep(HFConfigration.pulseInterval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Aging runs after each sleep, so the modules are checked about once per pulse.
                checkAgingTime();
            }
        }

		private void initBroadCast() {
			try {
				HFConfigration.broudcastIp = InetAddress.getByName(Utils
						.getBroadcastAddress(this.context));
			} catch (UnknownHostException e1) {
				e1.printStackTrace();
			}
		}

        /**
         * With a network, a module that has a local IP and has sent nothing for four pulses loses
         * that IP and its online flag. For example, with pulseInterval 1000 ms and a last
         * timestamp of 10000, the module is cleared once now exceeds 14000. Without a network,
         * every module still marked online is set offline. Only modules that change are saved.
         */
        public void checkAgingTime() {
            boolean networkValid = Connectivity.isNetworkValid(context);

            List<Module> modules = moduleDao
                    .getAllModules();
            if (modules != null) {
                for (Module module : modules) {
                    if (networkValid) {
                        if (!TextUtils.isEmpty(module.getLocalIp())) {
                            long lastTimestamp = module.getLastTimestamp();

                            long agingTime = HFConfigration.pulseInterval * 4;

                            long nowTimestamp = System.currentTimeMillis();

                            if (nowTimestamp > lastTimestamp + agingTime) {
                                module.setLocalIp(null);
                                module.setOnline(false);
                                moduleDao.saveModule(module);
                            }
                        }
                    } else {
                        if (networkValid != module.getOnline()) {
                            module.setOnline(false);
                            moduleDao.saveModule(module);
                        }
                    }
                }
            }
        }

        public void stop() {
            isAppRunning = false;
        }

    }

    private static final class HeartBeatInner {

        private static final HeartBeat HEART_BEAT = new HeartBeat();

    }

    private class ReceivingRunnable implements Runnable {

        private Context context;
        private ModuleDao moduleDao;
        /**
         * Milliseconds of the last cloud sync; it starts at 0, so the first registered
         * announcement triggers a sync.
         */
        private long lastSyncCloudModulesTime;
        private volatile boolean isAppRunning = true;

        public ReceivingRunnable(Context context) {
            this.context = context;
            moduleDao = new ModuleDao(context);
        }

        @Override
        public void run() {
            // One buffer is reused for every packet, and only the first getLength bytes are copied
            // out, so leftover bytes from a longer earlier packet are never decoded. Datagrams
            // longer than macTMsgPacketSize are truncated by the socket.
            byte data[] = new byte[HFConfigration.macTMsgPacketSize];
            while (isAppRunning) {
                try {
                    DatagramPacket receivePacket = new DatagramPacket(data,
                            data.length);
                    localBeatSocket.receive(receivePacket);
                    byte[] datamsg = ByteTool.copyOfRange(data, 0,
                            receivePacket.getLength());
                    // The source address becomes the module's localIp, and checkAgingTime only
                    // ages modules that have one.
                    String ip = receivePacket.getAddress().getHostAddress();

                    // Any receive or decode failure is dropped and the loop moves on to the next
                    // packet.
                    decode(datamsg, ip);
                } catch (IOException e) {
                } catch (Exception e) {
                }
            }
        }

        public void stop() {
            isAppRunning = false;
        }

        private synchronized void decode(byte[] data, String ip)
                throws HFIotsException {
            // Command 1 in the first header is a module announcement; every other command is
            // handled as a device event. Each handler unpacks the packet again.
            int tag = T1Message.unpack(data, HFConfigration.defLocalKey)
                    .getHead1().getCmd();
            if (tag == 1) {
                handleModule(data, ip);
            } else {
                handleEvent(data, ip);
            }
        }

        /**
         * Inserts or updates the module by MAC and saves it before any notification. A registered
         * flag on a MAC not yet stored sends ACTION_FIND_LOCAL_MODULE. An unregistered module
         * sends ACTION_FIND_NEW_MODULE on every packet it sends.
         */
        private void handleModule(byte[] data, String ip)
                throws HFIotsException {
            T1Message t1Msg = T1Message.unpack(data, HFConfigration.defLocalKey);
            String mac = t1Msg.getHead1().getMac();
            Module module = moduleDao.getModule(mac);
            boolean newModule = (module == null);
            if (newModule) {
                module = new Module();
            }
            saveModule(module, t1Msg, ip);

            if (t1Msg.getHead1().getFlag().isRegisted()) {
                if (newModule) {
                    HFLog.d(HeartBeat.this, "Find local module: " + module);
                    notifyLocalModuleFound(module);
                }
                long time = System.currentTimeMillis();
                // Limits cloud syncs to one per 15 s: with the last sync at 100000, a packet at
                // 112000 gives 12000 and no sync, while a packet at 116000 gives 16000, syncs, and
                // moves the stamp to 116000.
                if (time - lastSyncCloudModulesTime > 15 * 1000) {
                    lastSyncCloudModulesTime = time;
                    syncCloudModules();
                }
            } else {
                HFLog.d(HeartBeat.this, "Find new module: " + module);
                notifyNewModuleFound(module);
            }
        }

        /**
         * 处理设备报文
         */

        private void handleEvent(byte[] data, String ip)
                throws HFIotsException {
            byte[] t1 = ByteTool.copyOfRange(data, 0, data.length);
            T1Message t1Msg = T1Message.unpack(t1, HFConfigration.defLocalKey);

            String mac = t1Msg.getHead1().getMac();
            Module module = moduleDao.getModule(mac);
            // This path only fills a Module object; the refreshed timestamp and online flag are
            // not written to moduleDao here.
            if (module == null) {
                module = new Module();
            }
            decodeModule(module, t1Msg, ip);

            switch (t1Msg.getHead1().getCmd()) {
                case 0x07:
                    sendTimeCommand(module);
                    break;
                // For a 0x10 message, a flag2 of 1 is unpacked as a GPIO list and broadcast. A
                // flag2 of 0x02, any value whose low nibble is 3 (for example 0x13), and all other
                // values are only logged.
                case 0x10:
                    T2Massage t2 = new T2Massage();
                    t2.unpack(t1Msg.getHead2().getT2Message());
                    if (t2.getFlag2() == 1) {
                        GPIO g = new GPIO();
                        ArrayList<GPIO> gpios = g.unpack(t2.getData());
                        notifyGpioEvent(module, gpios);
                    } else if (t2.getFlag2() == 0x02) {
                        Log.e("UNReadyInterface", ByteTool.Byte2StringWithSpace(t1Msg.getHead2().getT2Message()));
                    } else if ((t2.getFlag2() & 0x0f) == 0x03) {
                        Log.e("UNReadyInterface", ByteTool.Byte2StringWithSpace(t1Msg.getHead2().getT2Message()));
                    } else {
                        System.out.println("TAG1_EVENT3");
                        Log.e("UNReadyInterface", ByteTool.Byte2StringWithSpace(t1Msg.getHead2().getT2Message()));
                    }
                    break;
                default:
                    break;
            }

        }

        /**
         * Overwrites the MAC, key, type and factory id from the packet headers and marks the
         * module online with the current time, which is the stamp checkAgingTime later measures
         * against. Changes and returns the same instance.
         */
        private Module decodeModule(Module module,
                                    T1Message t1Msg, String ip) {
            module.setMac(t1Msg.getHead1().getMac());
            module.setLocalKey(HFConfigration.defLocalKey);
            module.setType(ByteTool.Byte2Int(t1Msg.getHead2().getDeviceType()));
            module.setFactoryId(ByteTool.Byte2Int(t1Msg.getHead2()
                    .getFactoryId()));
            module.setLocalIp(ip);

            module.setOnline(true);
            module.setLastTimestamp(new Date().getTime());
            module.setAccessKey(HFConfigration.accessKey);

            return module;
        }

        private void saveModule(Module mi,
                                T1Message t1Msg, String ip) {
            mi = decodeModule(mi, t1Msg, ip);

            moduleDao.saveModule(mi);
        }

        /**
         * Asks RemoteManager to sync only when a current user with a valid token has modules not
         * yet bound to them and the network is up.
         */
        private void syncCloudModules() {

            User currentUser = UserHelper.getCurrentUser(context);
            if (currentUser == null || !currentUser.isTokenValid()) {
                return;
            }

            List<Module> unbindedModules = moduleDao
                    .getUnbindedModulesByUserId(currentUser.getUserId());
            if (unbindedModules == null || unbindedModules.isEmpty()) {
                return;
            }

            if (!Connectivity.isNetworkValid(context)) {
                return;
            }

            RemoteManager remoteManager = new RemoteManager(context);
            remoteManager.syncCloudModules(null);
        }

        private void sendTimeCommand(Module module) {
            HFLog.d(HeartBeat.this, "sendTimeCommand:" + module.getMac());
            // The 8-byte buffer holds six single bytes, which leaves two bytes for the year that
            // ByteTool.Int2Byte produces.
            ByteBuffer bf = ByteBuffer.allocate(8);

            Calendar calendar = Calendar.getInstance();

            bf.put(ByteTool.Int2Byte(calendar.get(Calendar.YEAR)));
            // Calendar months start at 0, hence the +1; DAY_OF_WEEK runs from 1 for Sunday to 7.
            bf.put((byte) (calendar.get(Calendar.MONTH) + 1));
            bf.put((byte) calendar.get(Calendar.DAY_OF_MONTH));
            bf.put((byte) calendar.get(Calendar.HOUR_OF_DAY));
            bf.put((byte) calendar.get(Calendar.MINUTE));
            bf.put((byte) calendar.get(Calendar.SECOND));
            bf.put((byte) (calendar.get(Calendar.DAY_OF_WEEK)));

            try {
                T2MessageSender t2Sender = new T2MessageSender(context);
                t2Sender.sendLocalMessageAsync(module, (byte) 7, (byte) 67,
                        (byte) 67, bf.array(), null);
            } catch (HFIotsException e) {
                // Failures are only printed; the caller gets no signal.
                e.printStackTrace();
            }
        }

        /**
         * Each notify method sends a broadcast Intent with the module as EXTRA_MODULE, for
         * receivers registered on the matching HFIotSystem action.
         */
        private void notifyLocalModuleFound(Module module) {
            Intent intent = new Intent(HFIotSystem.ACTION_FIND_LOCAL_MODULE);
            intent.putExtra(HFIotSystem.EXTRA_MODULE, module);
            context.sendBroadcast(intent);
        }

        private void notifyNewModuleFound(Module module) {
            Intent intent = new Intent(HFIotSystem.ACTION_FIND_NEW_MODULE);
            intent.putExtra(HFIotSystem.EXTRA_MODULE, module);
            context.sendBroadcast(intent);
        }

        private void notifyGpioEvent(Module module, ArrayList<GPIO> gpios) {
            Intent intent = new Intent(HFIotSystem.ACTION_MODULE_GPIO_EVENT);
            intent.putExtra(HFIotSystem.EXTRA_MODULE, module);
            intent.putExtra(HFIotSystem.EXTRA_GPIOS, gpios);
            context.sendBroadcast(intent);
        }
    }


}
