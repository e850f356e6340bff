/*
 * Plain holder for captcha data: a token, an integer aging time and a stub image string, with
 * getters, setters and a toString that prints all three.
 */
package com.sollerix.iots.cloud.message.security.payload;

public class CaptchaPayload {

    private String captchaToken;

    /**
     * Stored as given with no range check, so zero or negative values pass through unchanged.
     */
    private int agingTime;

    private String captchaStubImage;

    public String getCaptchaToken() {
        return captchaToken;
    }

    public void setCaptchaToken(String captchaToken) {
        this.captchaToken = captchaToken;
    }

    public int getAgingTime() {
        return agingTime;
    }

    public void setAgingTime(int agingTime) {
        this.agingTime = agingTime;
    }

    public String getCaptchaStubImage() {
        return captchaStubImage;
    }

    public void setCaptchaStubImage(String captchaStubImage) {
        this.captchaStubImage = captchaStubImage;
    }

    @Override
    public String toString() {
        return "CaptchaPayload [captchaToken=" + captchaToken + ", agingTime="
                + agingTime + ", captchaStubImage=" + captchaStubImage + "]";
    }


}
