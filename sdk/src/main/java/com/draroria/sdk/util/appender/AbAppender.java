/*
 * Holds the level threshold shared by appenders and declares the verbose, debug, info, warn and
 * error methods, each in a plain and a format form, that subclasses filter against logLevel.
 */
package com.draroria.sdk.util.appender;

import android.util.Log;

abstract class AbAppender {
    protected int logLevel = Log.DEBUG;	//default log level

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
        Log.i("Logger", "Changing log level to " + logLevel);
    }

    /**
     * With the default DEBUG threshold, INFO passes and VERBOSE does not, because Android log
     * levels rise in that order.
     */
    public boolean isLoggable(int level) {
        return level >= this.logLevel;
    }

    abstract void v(String tag, String msg);
    abstract void v(String tag, String format, Object... args);

    abstract void d(String tag, String msg);
    abstract void d(String tag, String format, Object... args);

    abstract void i(String tag, String msg);
    abstract void i(String tag, String format, Object... args);

    abstract void w(String tag, String msg);
    abstract void w(String tag, String format, Object... args);

    abstract void e(String tag, String msg);
    abstract void e(String tag, String format, Object... args);
}
