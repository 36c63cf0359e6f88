/*
 * Appends timestamped log lines to a per-day file in a folder taken from Config. setLogSetting
 * must run first: it copies the threshold, creates the folder, deletes files older than the
 * rolling period and opens the day's file for appending. Each level method checks the threshold,
 * builds one line with getLoggingMessage and hands it to writeLogging. The writer in fw is shared
 * by writeLogging and release, which both lock on the writer object, and while fw is null,
 * messages are dropped.
 */
package com.draroria.sdk.util.appender;

import android.text.TextUtils;
import android.util.Log;

import com.draroria.sdk.Config;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class FileAppender extends AbAppender {

    /**
     * Null until setLogSetting opens a file, and again after release or a failed open.
     */
    private FileWriter fw = null;
    private Config config = null;
    /**
     * Set only in setLogSetting and used for the file name, so lines keep going to that day's file
     * until settings are applied again.
     */
    private Date toDay = null;


    public void setLogSetting(Config config) {
        // Stored before initLogFolder runs, since that method reads the rolling period from it; a
        // null config fails on the next line.
        this.config = config;
        this.logLevel = config.getLogLevel();
        toDay = new Date();
        String pathName = config.getLogFilePath();
        // If the folder cannot be listed, any writer already open is kept.
        if (!initLogFolder(pathName)) return;
        String fileName = getLogFileName(pathName);
        if (fileName != null) {
            release();
            try {
                // Append mode keeps lines written earlier the same day, such as by a previous run
                // of the app.
                fw = new FileWriter(fileName, true);
            } catch (IOException e) {
                e.printStackTrace();
                fw = null;
            }
        }
    }

    /**
     * Reads fw into a local so the lock and the close act on the same writer; closing under that
     * lock makes a concurrent writeLogging either finish first or then see fw null.
     */
    public void release() {
        FileWriter w = fw;
        if (w != null) {
            try {
                synchronized (w) {
                    w.close();
                    fw = null;
                }
            }catch (IOException ignored){ }
        }
    }

    /**
     * Returns false for a null or empty path, or when the folder cannot be listed, such as after a
     * failed mkdirs.
     */
    private boolean initLogFolder(String pathName) {
        {
            if (pathName == null || pathName.isEmpty()) {
                return false;
            }
        }
        File p = new File(pathName);
        if (!p.exists()) {
            p.mkdirs();
        }

        File[] list = p.listFiles();
        if (list == null) return false;

        // delete log files older than the rolling period
        int cnt = list.length;
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
        GregorianCalendar cal = new GregorianCalendar();
        // With a rolling of 7, the cutoff is the date seven days back as yyyyMMdd; eight-digit
        // date strings compare as text in date order.
        cal.add(Calendar.DATE, config.getRolling() * -1);
        String rollingDay = format.format(cal.getTime());

        for (int i = 0; i < cnt; i++) {
            File f = list[i];
            String name = f.getName().replace(".log", "");
            int cmpVal = name.compareTo(rollingDay);
            // A file named for the cutoff day compares as 0 and is kept; every entry in the folder
            // is tested, not only .log files.
            if (cmpVal < 0) {
                f.delete();
            }
        }
        return true;
    }

    /**
     * Builds folder, separator, toDay as yyyyMMdd, then .log, or returns null when the folder does
     * not exist.
     */
    private String getLogFileName(String pathName) {
        String fileName = null;
        File path = new File(pathName);
        if (pathName != null && path.exists()) {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
            fileName = pathName + File.separator + format.format(toDay) + ".log";
        }
        return fileName;
    }

    @Override
    public void v(String tag, String s) {
        if (Log.VERBOSE >= logLevel) {
            String msg = getLoggingMessage("VERBOSE", tag, new Date(), s);
            writeLogging(msg);
        }
    }

    @Override
    public void v(String tag, String s, Object... args) {
        if (Log.VERBOSE >= logLevel) {
            String msg = getLoggingMessage("VERBOSE", tag, new Date(), String.format(s, args));
            writeLogging(msg);
        }
    }

    @Override
    public void d(String tag, String s) {
        if (Log.DEBUG >= logLevel) {
            String msg = getLoggingMessage("DEBUG", tag, new Date(), s);
            writeLogging(msg);
        }
    }

    @Override
    public void d(String tag, String s, Object... args) {
        if (Log.DEBUG >= logLevel) {
            String msg = getLoggingMessage("DEBUG", tag, new Date(), String.format(s, args));
            writeLogging(msg);
        }
    }

    @Override
    public void i(String tag, String s) {
        if (Log.INFO >= logLevel) {
            String msg = getLoggingMessage("INFO", tag, new Date(), s);
            writeLogging(msg);
        }
    }

    @Override
    public void i(String tag, String s, Object... args) {
        if (Log.INFO >= logLevel) {
            String msg = getLoggingMessage("INFO", tag, new Date(), String.format(s, args));
            writeLogging(msg);
        }
    }

    @Override
    public void w(String tag, String s) {
        if (Log.WARN >= logLevel) {
            String msg = getLoggingMessage("WARN", tag, new Date(), s);
            writeLogging(msg);
        }
    }

    @Override
    public void w(String tag, String s, Object... args) {
        if (Log.WARN >= logLevel) {
            String msg = getLoggingMessage("WARN", tag, new Date(), String.format(s, args));
            writeLogging(msg);
        }
    }

    @Override
    public void e(String tag, String s) {
        if (Log.ERROR >= logLevel) {
            String msg = getLoggingMessage("ERROR", tag, new Date(), s);
            writeLogging(msg);
        }
    }

    @Override
    public void e(String tag, String s, Object... args) {
        if (Log.ERROR >= logLevel) {
            String msg = getLoggingMessage("ERROR", tag, new Date(), String.format(s, args));
            writeLogging(msg);
        }
    }

    /**
     * Only t.toString(), class name and message, is written, with no stack trace.
     */
    public void e(String tag, String msg, Throwable t) {
        if (Log.ERROR >= logLevel) {
            String message = getLoggingMessage("ERROR", tag, new Date(), msg + " " + t.toString());
            writeLogging(message);
        }
    }

    /**
     * The logLevel parameter is a label that hides the numeric field; a line looks like timestamp
     * [DEBUG] [tag] text, ending in a newline.
     */
    private String getLoggingMessage(String logLevel, String tag, Date date, String logMsg) {
        return String.format("%s [%s] [%s] %s\n",
                getDateTime(date, "yyyy-MM-dd HH:mm:ss.SSS"),
                logLevel,
                tag,
                logMsg
        );
    }

    /**
     * Returns false when no file is open or the write fails; the level methods ignore the result.
     */
    private boolean writeLogging(String msg) {
        FileWriter w = fw;
        if (w == null) return false;
        // release() nulls fw under the same lock, so it is checked again once the lock is held.
        // Each line is flushed, so what was logged is in the file even if the app dies.
        synchronized (w) {
            try {
                if (fw == null) return false;
                w.write(msg);
                w.flush();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * A null or empty format falls back to yyyyMMdd; a new SimpleDateFormat per call means no
     * threads share one, as that class is not thread-safe.
     */
    private String getDateTime(Date date, String format) {
        String dateFormat = "yyyyMMdd";
        if (!TextUtils.isEmpty(format))
            dateFormat = format;
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.KOREA);
        return formatter.format(date);
    }
}
