package standin;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * Part of the stand-in devices (see Devices): a Wi-Fi module on 127.0.0.x with its name, firmware
 * version, the time the app gave it, its alarms (FD02/FE02 records kept as sent) and its countdown.
 * Subclasses answer their own T2 commands.
 */
abstract class DeviceWifi {

	final String mac;
	final int type;
	final int factoryId;
	final String ip;
	String name;
	String firmware = "1.0.3";
	boolean online = true;
	/** bound to a user: announced with flag bit 0x04 */
	boolean registered;
	/** the last time the app sent (cmd 7), as sent */
	byte[] time;
	/** alarm records by id: id, type, times, contents */
	final TreeMap<Integer, byte[]> alarms = new TreeMap<Integer, byte[]>();
	/** enable, trigger seconds (4), contents; null until the app sets one */
	byte[] countdown;

	DeviceWifi(String mac, int type, int factoryId, String ip, String name, boolean registered) {
		this.mac = mac;
		this.type = type;
		this.factoryId = factoryId;
		this.ip = ip;
		this.name = name;
		this.registered = registered;
	}

	/** The T2 reply built from the state, or null for a command this device does not know. */
	synchronized byte[] handle(byte[] t2) {
		if (t2.length < 5) {
			return null;
		}
		int group = t2[0] & 0xFF, sub = t2[1] & 0xFF, cmd = t2[4] & 0xFF;
		if (group == 0xFD && sub == 0x02) {
			if (cmd == 0x05) {
				return alarms.isEmpty() ? t2(0xFD, 0x02, 0x05, 0xFF) : t2(0xFD, 0x02, concat(new byte[] { 0x05 }, records(alarms)));
			} else if (cmd == 0x04) {
				byte[] record = alarms.get(t2[5] & 0xFF);
				return record == null ? t2(0xFD, 0x02, 0x04, t2[5], 0xFF) : t2(0xFD, 0x02, concat(new byte[] { 0x04 }, record));
			} else if (cmd == 0x08) {
				return countdown == null ? t2(0xFD, 0x02, 0x08, 0xFF) : t2(0xFD, 0x02, concat(new byte[] { 0x08 }, countdown));
			}
		} else if (group == 0xFE && sub == 0x02) {
			if (cmd == 0x03) {
				byte[] record = Arrays.copyOfRange(t2, 5, t2.length);
				alarms.put(record[0] & 0xFF, record);
				return t2(0xFE, 0x02, 0x03, record[0], record[1]);
			} else if (cmd == 0x06) {
				return t2(0xFE, 0x02, 0x06, t2[5], alarms.remove(t2[5] & 0xFF) != null ? 1 : 0);
			} else if (cmd == 0x07) {
				countdown = Arrays.copyOfRange(t2, 5, t2.length);
				return t2(0xFE, 0x02, 0x07, 0x01);
			}
		}
		return handleOwn(t2);
	}

	abstract byte[] handleOwn(byte[] t2);

	/** count, then the records back to back */
	static byte[] records(Map<Integer, byte[]> alarms) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(alarms.size());
		for (byte[] r : alarms.values()) {
			out.write(r, 0, r.length);
		}
		return out.toByteArray();
	}

	/** T2 frame: group, sub, body length (2, big-endian), body */
	static byte[] t2(int group, int sub, int... body) {
		byte[] b = new byte[body.length];
		for (int i = 0; i < body.length; i++) {
			b[i] = (byte) body[i];
		}
		return t2(group, sub, b);
	}

	static byte[] t2(int group, int sub, byte[] body) {
		return concat(new byte[] { (byte) group, (byte) sub, (byte) (body.length >> 8), (byte) body.length }, body);
	}

	static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			out.write(p, 0, p.length);
		}
		return out.toByteArray();
	}
}
