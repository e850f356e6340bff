package standin;

import com.hf.lib.util.AES;
import com.hf.lib.util.HexBin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in of the devices on the LAN, all on 127.0.0.0/8 (UDP): Wi-Fi lamps of types 513, 514,
 * 517 and 518 and a Zigbee gateway (769) with child lamps, each on its own 127.0.0.x address, state
 * in memory. The frames are the app's: Head1 (flag, cmd, MAC) in clear, then Head2 (version,
 * reserved, serial, factory id, type) and the T2 payload, AES-encrypted with the key given
 * (com.hf.lib.util.AES, as the app).
 * <ul>
 * <li>Discovery: a probe (01 01 01 "~@@Hello,Thing!**#") to 127.255.255.255:udpPort gets cmd 1 from
 * each online device; a device that sees a phone for the first time then asks it the time (cmd 7).
 * <li>cmd 0x11 (flag 0x49, reply 0x4B): T2 passthrough, answered from the device's state; cmds 3, 4
 * and 11 (0x41, reply 0x43): set name, get name, firmware version; cmd 7 (0x43): the time.
 * <li>Smart link: the length-coded packets to 127.255.255.255:smartlinkPort are decoded; on a whole
 * password a new lamp (type 513, not registered) joins and sends "smart_config" + its MAC to the
 * sender, and answers discovery from then on. On loopback the phone's own socket holds the port it
 * binds, so this port must be the one the phone sends to (SmartLinkerV3 keeps it from class
 * initialisation) while HFConfigration.smartlinkPort, which it binds, is another. Port 0: no
 * smart-link listener.
 * </ul>
 * Use: {@code Devices d = new Devices(key, udpPort, smartlinkPort); d.start(); ... d.stop();}, or
 * {@code java standin.Devices <udpPort> <smartlinkPort> <key>}. {@link #relay} and
 * {@link #setOnline} serve the cloud stand-in and tests.
 */
public class Devices {

	public static final String BROADCAST = "127.255.255.255";
	public static final int FACTORY_ID = 0x0101;

	public static final String MAC_CT = "02AB00000201";
	public static final String MAC_RGB = "02AB00000202";
	public static final String MAC_RGBW = "02AB00000205";
	public static final String MAC_RGB_CT = "02AB00000206";
	public static final String MAC_GATEWAY = "02AB00000301";
	/** network address of the gateway's first Zigbee lamp (RGB); the next ones are 1A02 (CT), 1A03 (RGB+CT) */
	public static final String NWK_FIRST_ZIGBEE = "1A01";

	private static final byte[] PROBE = "\u0001\u0001\u0001~@@Hello,Thing!**#".getBytes();

	private final String key;
	private final int udpPort;
	private final int smartlinkPort;
	private final List<DeviceWifi> devices = new ArrayList<DeviceWifi>();
	private final Map<DeviceWifi, DatagramSocket> sockets = new ConcurrentHashMap<DeviceWifi, DatagramSocket>();
	private final Set<String> phonesSeen = new HashSet<String>();
	private final List<DatagramSocket> open = new ArrayList<DatagramSocket>();
	private volatile boolean running;

	public Devices(String key, int udpPort, int smartlinkPort) {
		this.key = key;
		this.udpPort = udpPort;
		this.smartlinkPort = smartlinkPort;
		devices.add(new DeviceLamp(MAC_CT, 513, "127.0.0.2", "CT lamp", true));
		devices.add(new DeviceLamp(MAC_RGB, 514, "127.0.0.3", "RGB lamp", true));
		devices.add(new DeviceLamp(MAC_RGBW, 517, "127.0.0.4", "RGBW lamp", true));
		devices.add(new DeviceLamp(MAC_RGB_CT, 518, "127.0.0.5", "RGB+CT lamp", true));
		DeviceGateway gateway = new DeviceGateway(MAC_GATEWAY, "127.0.0.6", "Gateway", true);
		for (int i = 0; i < 3; i++) {
			gateway.join();
		}
		devices.add(gateway);
	}

	public static void main(String[] args) throws Exception {
		new Devices(args[2], Integer.parseInt(args[0]), Integer.parseInt(args[1])).start();
		Thread.sleep(Long.MAX_VALUE);
	}

	/** Binds every device, the probe listener and the smart-link listener. */
	public synchronized void start() throws IOException {
		running = true;
		for (DeviceWifi d : new ArrayList<DeviceWifi>(devices)) {
			bind(d);
		}
		final DatagramSocket probe = open(new InetSocketAddress(BROADCAST, udpPort));
		loop(probe, new Handler() {
			public void on(DatagramPacket p, byte[] data) throws IOException {
				if (Arrays.equals(data, PROBE)) {
					announce(p.getSocketAddress());
				}
			}
		});
		if (smartlinkPort > 0) {
			loop(open(new InetSocketAddress(BROADCAST, smartlinkPort)), new SmartLinkDecoder());
		}
	}

	public synchronized void stop() {
		running = false;
		for (DatagramSocket s : open) {
			s.close();
		}
		open.clear();
	}

	/**
	 * The T2 reply of the device with this MAC (a lamp or a gateway; a Zigbee lamp is reached
	 * through its gateway's MAC), built from its state; null when the MAC is unknown, the device is
	 * offline or does not know the command.
	 */
	public byte[] relay(String mac, byte[] t2) {
		DeviceWifi d = device(mac);
		return d == null || !d.online ? null : d.handle(t2);
	}

	/** An offline device answers nothing; a Zigbee lamp's MAC sets the online flag its gateway reports. */
	public synchronized void setOnline(String mac, boolean online) {
		DeviceWifi d = device(mac);
		if (d != null) {
			d.online = online;
		}
		for (DeviceWifi w : devices) {
			if (w instanceof DeviceGateway && ((DeviceGateway) w).child(mac) != null) {
				((DeviceGateway) w).child(mac).online = online;
			}
		}
	}

	private synchronized DeviceWifi device(String mac) {
		for (DeviceWifi d : devices) {
			if (d.mac.equalsIgnoreCase(mac)) {
				return d;
			}
		}
		return null;
	}

	private interface Handler {
		void on(DatagramPacket p, byte[] data) throws IOException;
	}

	private DatagramSocket open(SocketAddress address) throws IOException {
		DatagramSocket s = new DatagramSocket(address);
		open.add(s);
		return s;
	}

	private void loop(final DatagramSocket s, final Handler h) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				byte[] buffer = new byte[2048];
				while (running && !s.isClosed()) {
					try {
						DatagramPacket p = new DatagramPacket(buffer, buffer.length);
						s.receive(p);
						h.on(p, Arrays.copyOf(buffer, p.getLength()));
					} catch (Exception e) {
						// a closed socket ends the loop; a bad frame is dropped
					}
				}
			}
		}, "standin-devices-" + s.getLocalSocketAddress());
		t.setDaemon(true);
		t.start();
	}

	private void bind(final DeviceWifi d) throws IOException {
		DatagramSocket s = open(new InetSocketAddress(InetAddress.getByName(d.ip), udpPort));
		sockets.put(d, s);
		loop(s, new Handler() {
			public void on(DatagramPacket p, byte[] data) throws IOException {
				if (d.online) {
					answer(d, p.getSocketAddress(), data);
				}
			}
		});
	}

	private synchronized void announce(SocketAddress phone) throws IOException {
		for (DeviceWifi d : devices) {
			if (d.online) {
				send(d, phone, d.registered ? 0x45 : 0x41, 0x01, new byte[2], new byte[0]);
				if (phonesSeen.add(d.mac + phone)) {
					send(d, phone, 0x41, 0x07, new byte[2], new byte[0]);
				}
			}
		}
	}

	private void answer(DeviceWifi d, SocketAddress from, byte[] data) throws IOException {
		int flag = data[0] & 0xFF, cmd = data[1];
		byte[] head2;
		try {
			head2 = AES.decrypt(Arrays.copyOfRange(data, 8, data.length), key.getBytes());
		} catch (Exception e) {
			return;
		}
		byte[] serial = Arrays.copyOfRange(head2, 2, 4);
		byte[] t2 = Arrays.copyOfRange(head2, 8, head2.length);
		byte[] reply = null;
		synchronized (d) {
			if (cmd == 0x11 && flag == 0x49) {
				reply = d.handle(t2);
			} else if (cmd == 0x03 && flag == 0x41) {
				int len = ((t2[0] & 0xFF) << 8) | (t2[1] & 0xFF);
				d.name = new String(t2, 2, len);
				reply = t2;
			} else if (cmd == 0x04 && flag == 0x41) {
				byte[] name = d.name.getBytes();
				reply = DeviceWifi.concat(new byte[] { (byte) (name.length >> 8), (byte) name.length }, name);
			} else if (cmd == 0x0B && flag == 0x41) {
				byte[] version = d.firmware.getBytes();
				reply = DeviceWifi.concat(new byte[] { 0, (byte) version.length }, version);
			} else if (cmd == 0x07 && flag == 0x43) {
				d.time = t2;
				reply = t2;
			}
		}
		if (reply != null) {
			send(d, from, cmd == 0x11 ? 0x4B : 0x43, cmd, serial, reply);
		}
	}

	/** Sends a T1 frame from the device's own address. */
	private void send(DeviceWifi d, SocketAddress to, int flag, int cmd, byte[] serial, byte[] t2) throws IOException {
		byte[] head1 = DeviceWifi.concat(new byte[] { (byte) flag, (byte) cmd }, HexBin.stringToBytes(d.mac));
		byte[] head2 = DeviceWifi.concat(new byte[] { 0x01, 0x00 }, serial,
				new byte[] { (byte) (d.factoryId >> 8), (byte) d.factoryId, (byte) (d.type >> 8), (byte) d.type }, t2);
		try {
			byte[] frame = DeviceWifi.concat(head1, AES.encrypt(head2, key.getBytes()));
			sockets.get(d).send(new DatagramPacket(frame, frame.length, to));
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/**
	 * Reads the packet lengths: 'Y' (89) opens, each character comes as c + 76, 'V' (86) closes,
	 * then the checksum length + 256 + 76. Headers (76) between two whole passwords mark a new run,
	 * so one run lets one new lamp join and later copies of the password get the same MAC.
	 */
	private class SmartLinkDecoder implements Handler {
		private final StringBuilder password = new StringBuilder();
		private boolean opened, closed, newRun = true;
		private String lastMac;

		public void on(DatagramPacket p, byte[] data) throws IOException {
			int len = data.length;
			for (byte b : data) {
				if (b != 5) {
					return;
				}
			}
			if (len == 76) {
				newRun = true;
			} else if (len == 'Y') {
				if (!opened || closed) {
					password.setLength(0);
				}
				opened = true;
				closed = false;
			} else if (len == 'V' && opened) {
				closed = true;
			} else if (len > 'L' + 31 && len < 0x100 + 'L' && opened && !closed) {
				password.append((char) (len - 'L'));
			} else if (len >= 0x100 + 'L' && closed) {
				opened = closed = false;
				if (len - 0x100 - 'L' == password.length()) {
					joined(p.getSocketAddress());
				}
			}
		}

		private void joined(SocketAddress phone) throws IOException {
			if (newRun) {
				newRun = false;
				lastMac = String.format("02AB0000%04X", 0x0400 + devices.size());
				DeviceLamp lamp = new DeviceLamp(lastMac, 513, "127.0.0." + (2 + devices.size()), "New lamp", false);
				synchronized (Devices.this) {
					devices.add(lamp);
					bind(lamp);
				}
			}
			byte[] reply = ("smart_config" + lastMac).getBytes();
			sockets.get(device(lastMac)).send(new DatagramPacket(reply, reply.length, phone));
		}
	}
}
