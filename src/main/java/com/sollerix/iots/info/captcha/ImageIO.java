/*
 * Declares a static read that takes an image stream; as shown, it returns null for any input.
 */
package com.sollerix.iots.info.captcha;

import java.io.InputStream;

public class ImageIO {

	public static BufferedImage read(InputStream in) {
		
		return null;
	}

}
