// Stand-in for the WebRTC library's Logging: writes to android.util.Log from the set severity up.
package org.webrtc;

import android.util.Log;

public class Logging {
    public enum Severity { LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE }

    private static volatile Severity loggableSeverity = Severity.LS_INFO;

    public static void enableLogToDebugOutput(Severity severity) {
        loggableSeverity = severity;
    }

    public static void d(String tag, String message) {
        log(Severity.LS_INFO, Log.DEBUG, tag, message);
    }

    public static void w(String tag, String message) {
        log(Severity.LS_WARNING, Log.WARN, tag, message);
    }

    public static void e(String tag, String message) {
        log(Severity.LS_ERROR, Log.ERROR, tag, message);
    }

    private static void log(Severity severity, int priority, String tag, String message) {
        if (severity.ordinal() >= loggableSeverity.ordinal()) {
            Log.println(priority, tag, message);
        }
    }
}
