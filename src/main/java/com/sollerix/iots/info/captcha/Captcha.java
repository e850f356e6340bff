/*
 * Wraps a captcha payload and turns its Base64-encoded stub image into a picture. The copy
 * constructor takes the aging time, token and image from any CaptchaPayload. getBitmap decodes
 * through Android's Base64 and BitmapFactory; both image getters return null when no image string
 * is set.
 */
package com.sollerix.iots.info.captcha;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.hf.lib.util.Base64;
import com.sollerix.iots.cloud.message.security.payload.CaptchaPayload;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Captcha extends CaptchaPayload {

    /** 截取验证码 BufferedImage */
    public BufferedImage getCaptchaStubBufferedImage() throws IOException {
        BufferedImage bi = null;
        if (getCaptchaStubImage() != null) {
            // Decodes with the library Base64, applied to the string's bytes in the platform's
            // default charset.
            byte[] imageByte = Base64.decode(getCaptchaStubImage().getBytes());
            InputStream in = new ByteArrayInputStream(imageByte);
            bi = ImageIO.read(in);
        }
        return bi;
    }

    /** 截取验证码 Bitmap */
    public Bitmap getBitmap() {
        if (getCaptchaStubImage() == null) {
            return null;
        }
        byte[] img = android.util.Base64.decode(getCaptchaStubImage(), android.util.Base64.DEFAULT);
        // BitmapFactory.decodeByteArray returns null if the bytes are not an image it can decode.
        return BitmapFactory.decodeByteArray(img, 0, img.length);
    }

    public Captcha() {

    }

    public Captcha(CaptchaPayload oldPayload) {
        // A null payload leaves every field unset instead of failing.
        if (oldPayload != null) {
            setAgingTime(oldPayload.getAgingTime());
            setCaptchaToken(oldPayload.getCaptchaToken());
            setCaptchaStubImage(oldPayload.getCaptchaStubImage());
        }
    }

}
