/*
 * Routes log calls to a console appender and an optional file appender, and keeps recent v, d and
 * i lines in a shared list. Call initialize before logging: until then no appender exists, so
 * messages only reach the list. The appenders are created once and then reused, so later
 * initialize calls adjust only some settings. release closes both appenders but keeps them.
 */
package com.draroria.sdk.util;

import android.util.Log;

import com.draroria.sdk.Config;
import com.draroria.sdk.util.appender.ConsoleAppender;
import com.draroria.sdk.util.appender.FileAppender;

import java.util.ArrayList;

public class Logger {

    /**
     * Re-read on every initialize, so a later config can switch file output off while the file
     * appender stays in place.
     */
    private static boolean useFileLog = false;

    /**
     * These levels equal android.util.Log's priorities, so they can be passed straight through as
     * config log levels.
     */
    public static final int VERBOSE = Log.VERBOSE;
    public static final int DEBUG = Log.DEBUG;
    public static final int INFO = Log.INFO;
    public static final int WARN = Log.WARN;
    public static final int ERROR = Log.ERROR;

    /**
     * Only v, d and i append here; w and e are not recorded. The format overloads store the raw
     * pattern, not the formatted text. Only the newest MAX_LOG_LINES lines are kept.
     */
    public static ArrayList<String> sLogArrList = new ArrayList<>();
    private static final int MAX_LOG_LINES = 5000;

    private static ConsoleAppender consoleAppender = null;
    private static FileAppender fileAppender = null;

    /**
     * Each call updates the console level, but the file appender's level and settings are set only
     * when it is first created.
     */
    public static void initialize(Config config){
        if (consoleAppender == null) consoleAppender = new ConsoleAppender();
        useFileLog = config.isUseFileLog();
        consoleAppender.setLevel( config.getLogLevel());

        if (config.isUseFileLog() && fileAppender == null){
            fileAppender = new FileAppender();
            fileAppender.setLogLevel(config.getLogLevel());
            fileAppender.setLogSetting(config);
        }
    }

    public static void v(String tag, String msg) {
        if (consoleAppender != null) consoleAppender.v(tag, msg);
        if (useFileLog && fileAppender != null) fileAppender.v(tag, msg);

        record(tag + " : " + msg);
    }

    /**
     * The appenders receive the arguments for formatting, while the list records the pattern
     * alone.
     */
    public static void v(String tag, String format, Object... args) {
        if (consoleAppender != null) consoleAppender.v(tag, format, args);
        if (useFileLog && fileAppender != null) fileAppender.v(tag, format, args);

        record(tag + " : " + format);
    }

    public static void d(String tag, String msg) {
        if (consoleAppender != null) consoleAppender.d(tag, msg);
        if (useFileLog && fileAppender != null) fileAppender.d(tag, msg);

        record(tag + " : " + msg);
    }

    public static void d(String tag, String format, Object... args) {
        if (consoleAppender != null) consoleAppender.d(tag, format, args);
        if (useFileLog && fileAppender != null) fileAppender.d(tag, format, args);

        record(tag + " : " + format);
    }

    public static void i(String tag, String msg) {
        if (consoleAppender != null) consoleAppender.i(tag, msg);
        if (useFileLog && fileAppender != null) fileAppender.i(tag, msg);

        record(tag + " : " + msg);
    }

    public static void i(String tag, String format, Object... args) {
        if (consoleAppender != null) consoleAppender.i(tag, format, args);
        if (useFileLog && fileAppender != null) fileAppender.i(tag, format, args);

        record(tag + " : " + format);
    }

    public static void w(String tag, String msg) {
        if (consoleAppender != null) consoleAppender.w(tag, msg);
        if (useFileLog && fileAppender != null) fileAppender.w(tag, msg);
    }

    public static void w(String tag, String format, Object... args) {
        if (consoleAppender != null) consoleAppender.w(tag, format, args);
        if (useFileLog && fileAppender != null) fileAppender.w(tag, format, args);
    }

    public static void e(String tag, String msg) {
        if (consoleAppender != null) consoleAppender.e(tag, msg);
        if (useFileLog && fileAppender != null) fileAppender.e(tag, msg);
    }

    /**
     * The console gets the throwable itself, and the file appender gets its message text with the
     * throwable.
     */
    public static void e(String tag, Throwable e) {
        if (consoleAppender != null) consoleAppender.e(tag, e);
        if (useFileLog && fileAppender != null) fileAppender.e(tag, e.getMessage(), e);
    }

    public static void e(String tag, String format, Object... args) {
        if (consoleAppender != null) consoleAppender.e(tag, format, args);
        if (useFileLog && fileAppender != null) fileAppender.e(tag, format, args);
    }

    // Appends under the list's lock, dropping the oldest line once the list is full.
    private static void record(String line) {
        // Locks the list because logging can come from any thread. Readers of sLogArrList should
        // lock the same object. For example, the 5001st line removes index 0, leaving 5000.
        synchronized (sLogArrList) {
            sLogArrList.add(line);
            if (sLogArrList.size() > MAX_LOG_LINES) sLogArrList.remove(0);
        }
    }

    public static void s(String msg){
    }

    /**
     * The appender references stay set, so a later initialize reuses these released instances
     * instead of creating new ones.
     */
    public static void release(){
        if (fileAppender != null) fileAppender.release();
        if (consoleAppender != null) consoleAppender.release();
    }

}
