/*
 * Activity that receives a Throwable through the EXTRA_THROWABLE intent extra, logs its stack
 * trace, and shows a dialog whose OK button calls reportError and then finishes. The dialog title,
 * message and reporting step are overridable hooks, and reportError does nothing here.
 * genErrorMessage is not called in this class; it builds an HTML-style report of the app version,
 * device fields and the stack trace.
 */
package com.obdavio.commons.exception;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;

import com.obdavio.commons.log.GLog;
import com.obdavio.commons.util.AppHelper;

import java.io.PrintWriter;
import java.io.StringWriter;

public class UncaughtExceptionActivity extends Activity {
    public static final String EXTRA_THROWABLE = "EXTRA_THROWABLE";

    private Throwable mThrowable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra leaves this null; the resulting exception inside getStackTrace is
        // caught, so the logged text is empty.
        mThrowable = (Throwable) getIntent().getSerializableExtra(EXTRA_THROWABLE);
        GLog.e(this, getStackTrace(mThrowable));
        // With setCancelable(false), back presses and outside touches cannot dismiss the dialog,
        // so OK is the only way out and reportError always runs before finish.
        new AlertDialog.Builder(this)
                .setTitle(prepareErrorDialogTitle())
                .setMessage(prepareErrorDialogMessage())
                .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        reportError(mThrowable);
                        finish();
                    }
                })
                .setCancelable(false).show();
    }

    public void reportError(Throwable throwable) {
    }

    private String getStackTrace(Throwable throwable) {
        String stackTrace = "";
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        try {
            throwable.printStackTrace(pw);
            stackTrace = sw.toString();
        } catch (Exception e) {
            // a missing throwable yields an empty trace
        } finally {
            pw.close();
        }
        return stackTrace;
    }

    public String genErrorMessage(Throwable throwable) {
        StringBuffer sb = new StringBuffer();
        sb.append(bold("App Version Name:")).append(AppHelper.getAppVersionName(this)).append(enter());
        sb.append(bold("App Version Code:")).append(AppHelper.getAppVersionCode(this)).append(enter());

        sb.append(bold("Manufacturer:")).append(Build.MANUFACTURER).append(enter());
        sb.append(bold("Brand:")).append(Build.BRAND).append(enter());

        sb.append(bold("Model:")).append(Build.MODEL).append(enter());
        sb.append(bold("Android Version:")).append(Build.VERSION.RELEASE).append(enter());
        sb.append(bold("SDK INT:")).append(Build.VERSION.SDK_INT).append(enter());

        // Each newline in the trace becomes a newline plus a br tag, so the trace keeps its line
        // breaks both as plain text and as HTML.
        sb.append(bold("Error Message:")).append("<br/>").append(getStackTrace(throwable).replaceAll("\n", enter()));

        return sb.toString();
    }

    private String bold(String string) {
        return String.format("<b>%s</b>  ", string);
    }

    private String enter() {
        return "\n<br/>";
    }

    public String prepareErrorDialogTitle() {
        return AppHelper.getAppName(this);
    }

    public String prepareErrorDialogMessage() {
        return "Internal Error!";
    }
}
