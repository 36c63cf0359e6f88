/*
 * Static helpers that keep no state. Both error overloads wrap their arguments in a RemonException
 * and pass it to report, which always logs it and then hands it to the context's observer if one
 * is set. getCountry tries the SIM, then the network, then the locale, and upper-cases the first
 * non-empty code. The rest format the calling thread and the build fields for log lines, or throw
 * on a false check.
 */
package com.draroria.sdk.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.draroria.sdk.RemonContext;
import com.draroria.sdk.RemonError;
import com.draroria.sdk.RemonErrorCode;
import com.draroria.sdk.RemonException;

import java.util.Locale;

/**
 * Static helpers: error reporting to the session's observer, the device's country, and the
 * audio manager's thread and device logging.
 */
public final class RemondroidUtils {
    private static final String TAG = "RemondroidUtils";

    /**
     * No instances: every member is static.
     */
    private RemondroidUtils() {
    }

    /** Logs the error and hands it to the context's observer, when there is one. */
    public static void error(RemonContext ctx, Throwable t, RemonErrorCode code, String msg) {
        report(ctx, new RemonException(t, code, msg));
    }

    public static void error(RemonContext ctx, Throwable t, RemonError error, int code, String msg) {
        report(ctx, new RemonException(t, error, code, msg));
    }

    private static void report(RemonContext ctx, RemonException e) {
        Logger.e(TAG, e.getRemonErrorLog());
        // With a null context or no observer set, the error is only logged and never thrown, so
        // the caller carries on.
        if (ctx != null && ctx.getObserver() != null) {
            ctx.getObserver().onError(e);
        }
    }

    /** The SIM's country, else the network's, else the locale's (ISO code, upper case). */
    public static String getCountry(Context context) {
        // tm may be null, in which case only the locale is consulted.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = null;
        if (tm != null) {
            country = tm.getSimCountryIso();
            // An empty code counts as missing, just like null, so a device whose SIM reports no
            // country falls through to the network's code.
            if (country == null || country.isEmpty()) {
                country = tm.getNetworkCountryIso();
            }
        }
        // The locale is the last resort. If it also has no country, the result is an empty string.
        if (country == null || country.isEmpty()) {
            country = Locale.getDefault().getCountry();
        }
        // TelephonyManager gives lower-case ISO codes, so "us" becomes "US". Locale.US stops the
        // device language from changing the letters, as the Turkish dotted i would.
        return country.toUpperCase(Locale.US);
    }

    public static String getThreadInfo() {
        // Formatted as @[name=<thread name>, id=<thread id>] for whichever thread calls it.
        return "@[name=" + Thread.currentThread().getName() + ", id=" + Thread.currentThread().getId() + "]";
    }

    public static void logDeviceInfo(String tag) {
        // Logged under the caller's tag rather than TAG, so the line appears alongside that
        // caller's other output.
        Logger.d(tag, "Android SDK: " + Build.VERSION.SDK_INT + ", Release: " + Build.VERSION.RELEASE
                + ", Brand: " + Build.BRAND + ", Device: " + Build.DEVICE + ", Id: " + Build.ID
                + ", Hardware: " + Build.HARDWARE + ", Manufacturer: " + Build.MANUFACTURER
                + ", Model: " + Build.MODEL + ", Product: " + Build.PRODUCT);
    }

    public static void assertIsTrue(boolean condition) {
        if (!condition) {
            // Unlike the assert keyword, this check throws whether or not the JVM runs with
            // assertions enabled.
            throw new AssertionError("Expected condition to be true");
        }
    }
}
