package com.obdavio.commons.util;

import android.content.Context;

/**
 * Resolves strings by resource name at runtime. A name that is not defined in this package yields
 * the caller's default.
 */
public class StringHelper {

    /**
     * Return a resource string by resource name
     *
     * @param ctx
     * @param resName
     * @param defStr  default string value when resource not found
     * @return
     */
    public static String getString(Context ctx, String resName, String defStr) {
        int resId = ctx.getResources().getIdentifier(resName, "string",
                ctx.getPackageName());
        if (resId != 0)
            return ctx.getString(resId);
        else
            return defStr;
    }

    /**
     * Return a resource string by resource name
     *
     * @param ctx
     * @param resName
     * @param args
     * @param defStr  default string value when resource not found
     * @return
     */
    public static String getString(Context ctx, String resName, Object args,
                                   String defStr) {
        int resId = ctx.getResources().getIdentifier(resName, "string",
                ctx.getPackageName());
        // args has the static type Object, so it is passed as a single format argument. An array
        // passed here is not spread into separate arguments.
        if (resId != 0)
            return ctx.getString(resId, args);
        else
            return defStr;
    }
}
