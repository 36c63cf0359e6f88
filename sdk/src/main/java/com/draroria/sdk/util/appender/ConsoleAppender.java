/*
 * Writes messages to Android logcat, dropping each one whose level is below the threshold in
 * logLevel. The format variants call String.format only after the level check passes, so filtered
 * messages are never formatted.
 */
package com.draroria.sdk.util.appender;

import android.util.Log;

public class ConsoleAppender extends AbAppender {

    /**
     * Sets the same threshold as setLogLevel but does not log the change.
     */
    public void setLevel(int level) {
        this.logLevel = level;
    }

    public void release() {
        //Nothing..
    }

    @Override
    public void v(String tag, String s) {
        if (Log.VERBOSE >= logLevel)
            Log.v(tag, s);
    }

    @Override
    public void v(String tag, String s, Object... args) {
        // With the default DEBUG threshold, VERBOSE ranks lower, so both v methods drop their
        // message.
        if (Log.VERBOSE >= logLevel) {
            String msg = String.format(s, args);
            Log.v(tag, msg);
        }
    }

    @Override
    public void d(String tag, String s) {
        if (Log.DEBUG >= logLevel) {
            Log.d(tag, s);
        }
    }

    @Override
    public void d(String tag, String s, Object... args) {
        if (Log.DEBUG >= logLevel) {
            String msg = String.format(s, args);
            Log.d(tag, msg);
        }
    }

    @Override
    public void i(String tag, String s) {
        if (Log.INFO >= logLevel)
            Log.i(tag, s);
    }

    @Override
    public void i(String tag, String s, Object... args) {
        if (Log.INFO >= logLevel) {
            String msg = String.format(s, args);
            Log.i(tag, msg);
        }
    }

    @Override
    public void w(String tag, String s) {
        if (Log.WARN >= logLevel)
            Log.w(tag, s);
    }

    @Override
    public void w(String tag, String s, Object... args) {
        if (Log.WARN >= logLevel) {
            String msg = String.format(s, args);
            Log.w(tag, msg);
        }
    }

    @Override
    public void e(String tag, String s) {
        if (Log.ERROR >= logLevel)
            Log.e(tag, s);
    }

    @Override
    public void e(String tag, String s, Object... args) {
        if (Log.ERROR >= logLevel) {
            String msg = String.format(s, args);
            Log.e(tag, msg);
        }
    }

    public void e(String tag, Throwable e){
        // Java prefers the fixed-arity e(String, String, Throwable) over the varargs overload, so
        // this passes the throwable to logcat, which also prints its stack trace.
        e(tag, e.getMessage(), e);
    }

    public void e(String tag, String msg, Throwable t) {
        if (Log.ERROR >= logLevel) {
            Log.e(tag, msg, t);
        }
    }
}
