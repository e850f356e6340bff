/*
 * Reads facts about the calling app's own package through PackageManager: its label, icon
 * resource, version code and name, last update time, and whether the system download provider is
 * enabled. The first five methods query getPackageInfo for ctx.getPackageName(). On a failed
 * lookup they print the stack trace and return a sentinel (null, 0 or -1), so callers must test
 * for that sentinel rather than catch an exception.
 */
package com.obdavio.commons.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppHelper {

    /**
     * Return the application name
     *
     * @param ctx
     * @return
     */
    public static String getAppName(Context ctx) {
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(
                    ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
            // labelRes is 0 when the manifest label is absent or is not a string resource; then no
            // lookup is made and the method falls through to return null.
            int labelRes = pi.applicationInfo.labelRes;
            if (labelRes != 0)
                return ctx.getString(labelRes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Return the application icon
     *
     * @param ctx
     * @return
     */
    public static int getAppIcon(Context ctx) {
        // 0 comes back unchanged when the lookup fails, so 0 also means "no icon"; a non-zero
        // result is the icon's resource ID.
        int iconRes = 0;
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(
                    ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
            iconRes = pi.applicationInfo.icon;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return iconRes;
    }

    /**
     * Return the application version code
     *
     * @param ctx
     * @return
     */
    public static final int getAppVersionCode(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        // -1 marks a failed lookup; only NameNotFoundException is caught here, while getAppName
        // catches any Exception.
        int versionCode = -1;
        try {
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(),
                    PackageManager.GET_ACTIVITIES);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Return the application version name
     *
     * @param ctx
     * @return
     */
    public static String getAppVersionName(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        String versionName = null;
        try {
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(),
                    PackageManager.GET_ACTIVITIES);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Return the last update time of application
     * 如果返回-1，就是未安装
     *
     * @param ctx
     * @return
     */
    @TargetApi(9)
    public static long getAppLastUpdateTime(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        long lastUpdateTime = -1;
        try {
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
            lastUpdateTime = pi.lastUpdateTime;
            // A found package whose lastUpdateTime is not positive reports its firstInstallTime
            // instead.
            if (lastUpdateTime <= 0) {
                lastUpdateTime = pi.firstInstallTime;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return lastUpdateTime;
    }

    /**
     * Return whether the download manager enabled
     *
     * @param ctx
     * @return
     */
    public static boolean isDownloadManagerEnabled(Context ctx) {
        int state;
        try {
            state = ctx.getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");
        } catch (IllegalArgumentException e) {
            // the download provider is not installed
            return false;
        }

        // DEFAULT means the state declared in the provider's manifest applies, so it counts as
        // enabled alongside ENABLED; any other state, such as DISABLED or DISABLED_USER, gives
        // false.
        return state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                || state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }
}
