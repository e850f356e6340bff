package com.sollerix.commons.utils;

/**
 * Number and colour conversions of the lamp controls. Colours are 0xAARRGGBB ints; CIE x/y go to
 * Zigbee lamps as 16-bit values (x * 65536), through sRGB (D65).
 */
public class Transformer {

	public static int edgeInt(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	/** [0] the colour at full brightness, [1] its brightness 0-100 (the largest component). */
	public static int[] getColorBrightness(int rgb) {
		int max = Math.max((rgb >> 16) & 0xFF, Math.max((rgb >> 8) & 0xFF, rgb & 0xFF));
		return new int[] { scaleColorWithBrightness(rgb, 100), Math.round(max * 100f / 0xFF) };
	}

	/** The same hue with its largest component at percent of 0xFF; black stays black. */
	public static int scaleColorWithBrightness(int color, int percent) {
		int r = (color >> 16) & 0xFF, g = (color >> 8) & 0xFF, b = color & 0xFF;
		int max = Math.max(r, Math.max(g, b));
		if (max == 0) {
			return color;
		}
		float factor = 0xFF * edgeInt(percent, 0, 100) / 100f / max;
		return (color & 0xFF000000) | (Math.round(r * factor) << 16) | (Math.round(g * factor) << 8)
				| Math.round(b * factor);
	}

	public static short[] rgb2Yxy(int rgb) {
		double r = toLinear(((rgb >> 16) & 0xFF) / 255.0);
		double g = toLinear(((rgb >> 8) & 0xFF) / 255.0);
		double b = toLinear((rgb & 0xFF) / 255.0);
		double x = 0.4124 * r + 0.3576 * g + 0.1805 * b;
		double y = 0.2126 * r + 0.7152 * g + 0.0722 * b;
		double z = 0.0193 * r + 0.1192 * g + 0.9505 * b;
		double sum = x + y + z;
		if (sum == 0) {
			// black has no chromaticity: the white point
			return new short[] { (short) 0x5020, (short) 0x5443 };
		}
		return new short[] { (short) Math.round(x / sum * 65536), (short) Math.round(y / sum * 65536) };
	}

	/** r, g, b in 0..1 at full brightness. */
	public static double[] Yxy2Rgb(short cx, short cy) {
		double x = (cx & 0xFFFF) / 65536.0;
		double y = (cy & 0xFFFF) / 65536.0;
		if (y == 0) {
			return new double[] { 0, 0, 0 };
		}
		double bigX = x / y, bigZ = (1 - x - y) / y;
		double[] rgb = {
				3.2406 * bigX - 1.5372 - 0.4986 * bigZ,
				-0.9689 * bigX + 1.8758 + 0.0415 * bigZ,
				0.0557 * bigX - 0.2040 + 1.0570 * bigZ };
		double max = 0;
		for (int i = 0; i < 3; i++) {
			rgb[i] = Math.max(0, rgb[i]);
			max = Math.max(max, rgb[i]);
		}
		for (int i = 0; i < 3; i++) {
			rgb[i] = fromLinear(rgb[i] / max);
		}
		return rgb;
	}

	public static int scale100to0xFEFF(int value) {
		return Math.round(edgeInt(value, 0, 100) * 0xFEFF / 100f);
	}

	public static int scale0xFEFFto100(int value) {
		return Math.round(edgeInt(value, 0, 0xFEFF) * 100f / 0xFEFF);
	}

	public static int scale100to0xFF(int value) {
		return Math.round(edgeInt(value, 0, 100) * 0xFF / 100f);
	}

	private static double toLinear(double c) {
		return c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
	}

	private static double fromLinear(double c) {
		return c <= 0.0031308 ? c * 12.92 : 1.055 * Math.pow(c, 1 / 2.4) - 0.055;
	}
}
