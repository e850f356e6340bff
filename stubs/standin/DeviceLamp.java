package standin;

import java.util.Arrays;

/**
 * Part of the stand-in devices (see Devices): a Wi-Fi lamp (513 CT, 514 RGB, 517 RGBW, 518 RGB+CT).
 * FE06 commands set the state and are echoed; FD06 queries answer from it.
 */
class DeviceLamp extends DeviceWifi {

	int on;
	int brightness = 100;
	int ct = 50;
	int r = 255, g = 255, b = 255;
	int mode;

	DeviceLamp(String mac, int type, String ip, String name, boolean registered) {
		super(mac, type, Devices.FACTORY_ID, ip, name, registered);
	}

	@Override
	byte[] handleOwn(byte[] t2) {
		int group = t2[0] & 0xFF, sub = t2[1] & 0xFF, cmd = t2[4] & 0xFF;
		if (group == 0xFE && sub == 0x06 && t2.length > 5) {
			int v = t2[5] & 0xFF;
			if (cmd == 0x82) {
				on = v;
			} else if (cmd == 0x81) {
				brightness = v;
			} else if (cmd == 0x80) {
				ct = v;
			} else if (cmd == 0x11) {
				mode = v;
			} else if (cmd == 0x90 && t2.length > 7) {
				r = v;
				g = t2[6] & 0xFF;
				b = t2[7] & 0xFF;
			} else {
				return null;
			}
			return Arrays.copyOf(t2, t2.length);
		} else if (group == 0xFD && sub == 0x06) {
			if (cmd == 0x83) {
				return t2(0xFD, 0x06, 0x83, on, brightness, ct);
			} else if (cmd == 0x91) {
				return t2(0xFD, 0x06, 0x91, on, r, g, b, brightness);
			} else if (cmd == 0x1F) {
				return t2(0xFD, 0x06, 0x1F, on, r, g, b, brightness, ct);
			}
		}
		return null;
	}
}
