/*
 * Static helpers layered on a commons Utils base: account checks, a server Region chosen from the
 * device locale through a bundled country table, date slicing and parsing, splitting a time gap
 * into parts, click throttling and a background timeout, grid column sizing, an empty-list
 * placeholder and string decryption. The methods keep no state of their own. The click and timeout
 * checks read static fields of SmartLightingApplication, and the click check also writes one.
 */
package com.sollerix.smartlight.utils;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;

import com.Welrerio.smartlight.R;
import com.hf.lib.util.AES;
import com.hf.lib.util.HexBin;
import com.sollerix.commons.log.HFLog;
import com.sollerix.commons.utils.Formator;
import com.sollerix.commons.utils.Validator;
import com.sollerix.smartlight.android.SmartLightingApplication;
import com.sollerix.smartlight.dto.Region;
import com.kanak.emptylayout.EmptyLayout;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;

public class Utils extends com.sollerix.commons.utils.Utils {

    public static boolean matchAccountFormat(String account) {
        return Validator.isEmail(account) || Validator.isPhone(account);
    }

    /**
     * Looks up the locale's country in the country_codes.dat JSON asset to find its continent. AS
     * gives SHANG_HAI and EU gives EUROPE; NA, any other continent or no match gives AMERICA. Any
     * exception while reading or parsing skips the mapping and returns EUROPE.
     */
    public static Region getRegion(Context context) {
        String current = Locale.getDefault().getCountry();
        BufferedReader bufferedReader = null;
        InputStream is = null;
        try {
            is = context.getAssets().open("country_codes.dat");
            BufferedInputStream bufInput = new BufferedInputStream(is);
            byte[] buf = new byte[1024];
            int len = 0;
            StringBuffer strBuff = new StringBuffer();
            while ((len = bufInput.read(buf)) != -1) {
                strBuff.append(new String(buf, 0, len));
            }
            HFLog.d(Utils.class, "Current country is " + current);
            JSONArray array = new JSONArray(strBuff.toString());
            String cont = null;
            // The scan never stops early, so among duplicate codes the last matching entry wins.
            for (int i = 0; i < array.length(); i++) {
                if (!TextUtils.isEmpty(current)) {
                    if (current.equalsIgnoreCase(array.getJSONObject(i).optString("alpha_2_code"))) {
                        cont = array.getJSONObject(i).optString("continent");
                    }
                }
            }
            HFLog.d(Utils.class, "continent is " + cont);
            if ("AS".equals(cont)) {
                return Region.SHANG_HAI;
            } else if ("NA".equals(cont) || "NA".equals(cont)) {
                return Region.AMERICA;
            } else if ("EU".equals(cont)) {
                return Region.EUROPE;
            } else {
                return Region.AMERICA;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (bufferedReader != null)
                    bufferedReader.close();
                if (is != null)
                    is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return Region.EUROPE;
    }

    /**
     * Depends on fixed character positions in Formator's output: 5 to 9 here and 11 to 15 in
     * formatTime. Changing that format shifts both results.
     */
    public static String formatDate(Calendar calendar) {
        return Formator.getDateString(calendar.getTime()).substring(5, 10);
    }

    public static String formatTime(Calendar calendar) {
        return Formator.getDateString(calendar.getTime()).substring(11, 16);
    }

    /**
     * Parses in the default time zone. Fields the pattern lacks, such as the year, take
     * SimpleDateFormat's defaults. Returns -1 if parsing fails.
     */
    public static long convertMMddHHmm2Millisecond(String time) {
        long Milliseconds = -1;
        SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm", Locale.US);
        try {
            Milliseconds = formatter.parse(time).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return Milliseconds;
    }

    /**
     * Gets the gap between two times.
     *
     * @param fromMilliseconds
     * @param toMilliseconds
     * @return {sign, hours, minutes, seconds, milliseconds}; sign is 1 if toMilliseconds is later,
     * -1 if it is earlier, and all values are 0 if both are equal
     */
    public static int[] getDateGapValues(long fromMilliseconds, long toMilliseconds) {
        // Works on the absolute difference and keeps the direction in compareFlag. Example: from 0
        // to 3,723,456 gives 1 hour with 123,456 left, then 2 minutes, 3 seconds and 456 ms, so
        // the result is {1, 1, 2, 3, 456}.
        long Milliseconds = Math.abs(fromMilliseconds - toMilliseconds);
        long secondMillisecond = 1000;
        long minuteMillisecond = secondMillisecond * 60;
        long hourMillisecond = minuteMillisecond * 60;

        int compareFlag = 0;
        if (toMilliseconds > fromMilliseconds)
            compareFlag = 1;
        else if (toMilliseconds == fromMilliseconds)
            return new int[5];
        else
            compareFlag = -1;

        long hour = Milliseconds / hourMillisecond;
        long minute = Milliseconds % hourMillisecond / minuteMillisecond;
        long se = Milliseconds % minuteMillisecond / secondMillisecond;
        long mi = Milliseconds % secondMillisecond;
        return new int[]{compareFlag, (int) hour, (int) minute, (int) se, (int) mi};
    }

    public static boolean isAppInvisibleTimeOutOf(int span) {
        return System.currentTimeMillis() - SmartLightingApplication.mLastInvisibleTime > span;
    }

    public static Animation rotateAnimation(Context context) {
        return AnimationUtils.loadAnimation(context, R.anim.reverse_clock);
    }

    public static boolean isNormalClicked(View view) {
        return isNormalClicked(view, 600);
    }

    /**
     * Throttles clicks per view id using a timestamp map held by SmartLightingApplication. A view
     * with no entry counts as last clicked at 0, so its first click passes. Only accepted clicks
     * store a new time, so with the 600 ms default, clicks at 1000, 1500 and 1700 ms give true,
     * false, true. Views that share an id share one throttle.
     */
    public static boolean isNormalClicked(View view, long maliciousClickedTimePeriod) {
        Long oldTimestamp = SmartLightingApplication.VIEW_CLICKED_TIMESTAMPS.get(view.getId());
        oldTimestamp = oldTimestamp == null ? 0 : oldTimestamp;
        long newTimestamp = System.currentTimeMillis();
        if (newTimestamp - oldTimestamp > maliciousClickedTimePeriod) {
            SmartLightingApplication.VIEW_CLICKED_TIMESTAMPS.put(view.getId(), newTimestamp);
            return true;
        } else {
            return false;
        }
    }

    public static int calcureDeviceGridViewColumn(Context context) {
        BitmapFactory.Options loadOptions = new BitmapFactory.Options();
        loadOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_device_type_ct_0, loadOptions);
        // Falls back to 3 columns when the decoded width is under 2 pixels. Otherwise the half
        // width is doubled and scaled by density. Example: a 100 px icon at density 2 becomes 200
        // px, and a 1080 px wide screen then gives 5 columns after truncation.
        int bitmapWidth = loadOptions.outWidth / 2;
        if (bitmapWidth < 1)
            return 3;
        bitmapWidth = (int) (getDisplayMetrics(context).density * bitmapWidth * 2);
        return (int) (getDisplayMetrics(context).widthPixels / (bitmapWidth * 1.0f));
    }

    public static EmptyLayout showModuleListEmptyLayout(Context context, AbsListView gvModules) {
        EmptyLayout mEmptyLayout = new EmptyLayout(context, gvModules);
        mEmptyLayout.setEmptyMessage(context.getString(R.string.no_device_in_gateway));
        mEmptyLayout.showEmpty();
        return mEmptyLayout;
    }

    /**
     * Hex text is turned into bytes, Base64-decoded, then AES-decrypted with a 16-byte key taken
     * from the start of a platform class name. The plaintext becomes a string in the default
     * charset and is trimmed. Any exception yields null.
     */
    @SuppressWarnings("deprecation")
    public static String decryptString(Context context, String str) {
        String result = null;
        try {
            byte[] source = AES.decrypt(Base64.decode(HexBin.stringToBytes(str), Base64.DEFAULT), TelephonyManager.class.getName().substring(0, 16).getBytes());
            result = new String(source).trim();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}
