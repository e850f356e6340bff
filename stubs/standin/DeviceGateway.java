package standin;

import com.hf.lib.util.HexBin;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

/**
 * Part of the stand-in devices (see Devices): a Zigbee gateway (769) with its child lamps and
 * groups. Gateway frames are FD09, length, length, command, data; children are reached by network
 * address, and 0x13 frames carry a child's alarms.
 */
class DeviceGateway extends DeviceWifi {

	/** A Zigbee lamp: type bit, MAC (16 hex), network address, name and state bytes. */
	static class Child {
		final int typeBit;
		final String mac;
		final int nwk;
		String name;
		boolean online = true;
		final int[] state;
		final TreeMap<Integer, byte[]> alarms = new TreeMap<Integer, byte[]>();

		Child(int typeBit, String mac, int nwk, String name) {
			this.typeBit = typeBit;
			this.mac = mac;
			this.nwk = nwk;
			this.name = name;
			this.state = new int[stateLength(typeBit)];
		}

		/** state bytes per type: switch 1, CT 4, dimmable 2, RGB 6, RGBW 7, RGB+CT 9 */
		static int stateLength(int typeBit) {
			switch (typeBit) {
			case 0x01: return 1;
			case 0x02: return 4;
			case 0x04: return 2;
			case 0x08: return 6;
			case 0x10: return 7;
			default: return 9;
			}
		}

		/** Applies attribute 00 on/off, 01 level, 02 CT, 03 colour xy, 04 colour level, 05 name. */
		boolean set(int attribute, byte[] v) {
			boolean rgb = typeBit >= 0x08;
			int levelAt = typeBit == 0x02 || typeBit == 0x04 ? 1 : typeBit >= 0x10 ? 6 : -1;
			int ctAt = typeBit == 0x02 ? 2 : typeBit == 0x20 ? 7 : -1;
			if (attribute == 0x00) {
				state[0] = v[0] & 0xFF;
			} else if (attribute == 0x01 && levelAt > 0) {
				state[levelAt] = v[0] & 0xFF;
			} else if (attribute == 0x02 && ctAt > 0 && v.length >= 2) {
				state[ctAt] = v[0] & 0xFF;
				state[ctAt + 1] = v[1] & 0xFF;
			} else if (attribute == 0x03 && rgb && v.length >= 4) {
				for (int i = 0; i < 4; i++) {
					state[2 + i] = v[i] & 0xFF;
				}
			} else if (attribute == 0x04 && rgb) {
				state[1] = v[0] & 0xFF;
			} else if (attribute == 0x05) {
				name = new String(v).trim();
			} else {
				return false;
			}
			return true;
		}
	}

	static class Group {
		byte[] name16 = new byte[16];
		List<Child> members = new ArrayList<Child>();
	}

	private static final int MAX_GROUPS = 16;
	/** the gateway's own group of all its lamps (not listed): the device center switches a page through it */
	private static final int ALL_LAMPS = 0x0001;
	private static final long JOIN_DELAY = 3000;
	private static final Timer JOINS = new Timer("standin-gateway-joins", true);
	private static final int[] JOIN_TYPES = { 0x08, 0x02, 0x20, 0x04, 0x10, 0x01 };

	final List<Child> children = new ArrayList<Child>();
	final TreeMap<Integer, Group> groups = new TreeMap<Integer, Group>();
	private int joined;

	DeviceGateway(String mac, String ip, String name, boolean registered) {
		super(mac, 769, Devices.FACTORY_ID, ip, name, registered);
	}

	/** A new child lamp joins; the types go round the Zigbee lamp types. */
	Child join() {
		int n = ++joined; // never reused, also after a delete
		int typeBit = JOIN_TYPES[(n - 1) % JOIN_TYPES.length];
		Child c = new Child(typeBit, String.format("00124B%010X", 0x10000 + n), 0x1A00 + n, "Zigbee " + n);
		children.add(c);
		return c;
	}

	/** Permit join: as a real lamp, the new child joins a few seconds after the gateway opens. */
	private void joinLater() {
		JOINS.schedule(new TimerTask() {
			public void run() {
				synchronized (DeviceGateway.this) {
					join();
				}
			}
		}, JOIN_DELAY);
	}

	Child child(String mac) {
		for (Child c : children) {
			if (c.mac.equalsIgnoreCase(mac)) {
				return c;
			}
		}
		return null;
	}

	private Child child(byte[] t2, int at) {
		int nwk = ((t2[at] & 0xFF) << 8) | (t2[at + 1] & 0xFF);
		for (Child c : children) {
			if (c.nwk == nwk) {
				return c;
			}
		}
		return null;
	}

	@Override
	byte[] handleOwn(byte[] t2) {
		if ((t2[0] & 0xFF) != 0xFD || t2[1] != 0x09 || t2.length < 7) {
			return null;
		}
		int cmd = t2[6] & 0xFF;
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(cmd);
		if (cmd == 0x10) {
			List<Child> list = children;
			if (t2[7] == 0x01) {
				String mac = HexBin.bytesToString(Arrays.copyOfRange(t2, 8, 16));
				list = new ArrayList<Child>();
				if (child(mac) != null) {
					list.add(child(mac));
				}
			}
			body.write(list.size());
			for (Child c : list) {
				body.write(c.typeBit);
				write(body, HexBin.stringToBytes(c.mac));
				write(body, new byte[] { (byte) (c.nwk >> 8), (byte) c.nwk, (byte) (c.online ? 1 : 0) });
				write(body, Arrays.copyOf(c.name.getBytes(), 32));
				for (int s : c.state) {
					body.write(s);
				}
			}
		} else if (cmd == 0x01) {
			if ((t2[8] & 0xFF) > 0) {
				joinLater();
			}
			write(body, new byte[] { t2[7], 0x00 });
		} else if (cmd == 0x02) {
			Child c = child(t2, 7);
			if (c != null) {
				children.remove(c);
				for (Group g : groups.values()) {
					g.members.remove(c);
				}
			}
			body.write(c != null ? 0x00 : 0x01);
		} else if (cmd == 0x11) {
			boolean isGroup = t2[7] == 0x01;
			int id = ((t2[8] & 0xFF) << 8) | (t2[9] & 0xFF);
			byte[] values = Arrays.copyOfRange(t2, 11, t2.length);
			boolean done;
			if (isGroup) {
				Group g = groups.get(id);
				if (id == ALL_LAMPS) {
					g = new Group();
					g.members = children;
				}
				done = g != null;
				if (g != null && t2[10] == 0x05) {
					g.name16 = Arrays.copyOf(values, 16);
				} else if (g != null) {
					for (Child c : g.members) {
						c.set(t2[10], values);
					}
				}
			} else {
				Child c = child(t2, 8);
				done = c != null && c.online && c.set(t2[10], values);
			}
			write(body, new byte[] { (byte) (done ? 0x00 : 0x01), t2[7], t2[8], t2[9], t2[10] });
		} else if (cmd == 0x21) {
			int id = ((t2[7] & 0xFF) << 8) | (t2[8] & 0xFF);
			int status = 0;
			if (id == 0) {
				if (groups.size() >= MAX_GROUPS) {
					status = 1;
				} else {
					id = groups.isEmpty() ? ALL_LAMPS + 1 : groups.lastKey() + 1;
					groups.put(id, new Group());
				}
			} else if (!groups.containsKey(id)) {
				status = 2;
			}
			if (status == 0) {
				Group g = groups.get(id);
				g.name16 = Arrays.copyOfRange(t2, 10, 26);
				g.members.clear();
				for (int i = 0, n = t2[26] & 0xFF; i < n; i++) {
					Child c = child(t2, 27 + 2 * i);
					if (c != null) {
						g.members.add(c);
					}
				}
			}
			write(body, new byte[] { (byte) (id >> 8), (byte) id, (byte) status });
		} else if (cmd == 0x22) {
			Map<Integer, Group> found = new LinkedHashMap<Integer, Group>();
			int n = t2[7] & 0xFF;
			for (int i = 0; i < n; i++) {
				int id = ((t2[8 + 2 * i] & 0xFF) << 8) | (t2[9 + 2 * i] & 0xFF);
				if (groups.containsKey(id)) {
					found.put(id, groups.get(id));
				}
			}
			if (n == 0) {
				found.putAll(groups);
			}
			body.write(found.size());
			for (Map.Entry<Integer, Group> e : found.entrySet()) {
				write(body, new byte[] { (byte) (e.getKey() >> 8), (byte) (int) e.getKey() });
				write(body, e.getValue().name16);
			}
		} else if (cmd == 0x04) {
			int id = ((t2[7] & 0xFF) << 8) | (t2[8] & 0xFF);
			write(body, new byte[] { t2[7], t2[8], (byte) (groups.remove(id) != null ? 0x00 : 0x01) });
		} else if (cmd == 0x09) {
			groups.clear();
			body.write(0x00);
		} else if (cmd == 0x07) {
			Group g = groups.get(((t2[7] & 0xFF) << 8) | (t2[8] & 0xFF));
			List<Child> members = g != null ? g.members : new ArrayList<Child>();
			write(body, new byte[] { t2[7], t2[8], (byte) members.size() });
			for (Child c : members) {
				write(body, HexBin.stringToBytes(c.mac));
			}
		} else if (cmd == 0x14) {
			Child c = child(t2, 7);
			byte[] version = firmware.getBytes();
			write(body, new byte[] { t2[7], t2[8], (byte) (c != null ? 0x00 : 0x01), (byte) version.length });
			write(body, version);
		} else if (cmd == 0x13) {
			// a child's alarms: 13 00 NNNN cmd ..., answered with status 00 after the address
			Child c = child(t2, 8);
			write(body, new byte[] { t2[7], t2[8], t2[9], (byte) (c != null ? 0x00 : 0x01), t2[10] });
			if (c != null) {
				alarm(c, t2, body);
			}
		} else {
			return null;
		}
		byte[] b = body.toByteArray();
		return DeviceWifi.t2(0xFD, 0x09, concat(new byte[] { (byte) (b.length >> 8), (byte) b.length }, b));
	}

	private void alarm(Child c, byte[] t2, ByteArrayOutputStream body) {
		int cmd = t2[10] & 0xFF;
		if (cmd == 0x05) {
			write(body, records(c.alarms));
		} else if (cmd == 0x04) {
			byte[] record = c.alarms.get(t2[11] & 0xFF);
			write(body, record != null ? record : new byte[] { t2[11], (byte) 0xFF });
		} else if (cmd == 0x06) {
			write(body, new byte[] { t2[11], (byte) (c.alarms.remove(t2[11] & 0xFF) != null ? 0x01 : 0x00) });
		} else if (cmd == 0x03) {
			byte[] record = Arrays.copyOfRange(t2, 11, t2.length);
			c.alarms.put(record[0] & 0xFF, record);
			write(body, new byte[] { record[0], record[1] });
		}
	}

	private static void write(ByteArrayOutputStream out, byte[] b) {
		out.write(b, 0, b.length);
	}
}
