/*
 * Empty type that ImageIO.read and Captcha's image getter return.
 */
package com.sollerix.iots.info.captcha;

public class BufferedImage {
}
