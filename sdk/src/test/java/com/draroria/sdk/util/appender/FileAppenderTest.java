/*
 * Checks the file appender against a temporary folder set as the log path in Config. setLogSetting
 * deletes dated .log files older than the rolling days and creates today's file. The logging calls
 * append to that file only the lines at or above the configured level. File names are built with
 * the yyyyMMdd pattern of daysAgo.
 */
package com.draroria.sdk.util.appender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.draroria.sdk.Config;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/** Where and what the file appender writes: one file per day in the folder, older days rolled off. */
@RunWith(RobolectricTestRunner.class)
public class FileAppenderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void filesDatedBeforeTheRollingPeriodAreDeletedAndOthersKept() throws Exception {
        // A name is the date plus .log; with rolling 3, the file from 4 days ago falls outside the
        // period and the one from 3 days ago stays.
        File old = folder.newFile(daysAgo(4) + ".log");
        File kept = folder.newFile(daysAgo(3) + ".log");
        // A file whose name is not a dated log is left in place.
        File notes = folder.newFile("notes.txt");
        Config config = config(Log.DEBUG);
        config.setRolling(3);

        new FileAppender().setLogSetting(config);

        assertFalse(old.exists());
        assertTrue(kept.exists());
        assertTrue(notes.exists());
        // setLogSetting also creates today's file.
        assertTrue(new File(folder.getRoot(), daysAgo(0) + ".log").exists());
    }

    @Test
    public void onlyLinesAtOrAboveTheConfiguredLevelAreAppendedToTodaysFile() throws Exception {
        File today = new File(folder.getRoot(), daysAgo(0) + ".log");
        // Today's file already holds a line, so the appender must add after it rather than
        // overwrite it.
        Files.write(today.toPath(), "earlier\n".getBytes());
        FileAppender appender = new FileAppender();
        appender.setLogSetting(config(Log.WARN));

        appender.i("Tag", "dropped");
        appender.w("Tag", "kept %d", 1);
        appender.e("Tag", "failed", new IllegalStateException("boom"));
        // Each line is in the file as soon as it is logged.
        assertTrue(new String(Files.readAllBytes(today.toPath())).contains("failed"));
        appender.release();

        String[] lines = new String(Files.readAllBytes(today.toPath())).split("\n");
        // Three lines: the INFO line was dropped below WARN, and the exception adds its toString
        // on the same line rather than a stack trace.
        assertEquals(3, lines.length);
        assertEquals("earlier", lines[0]);
        assertTrue(lines[1], lines[1].endsWith(" [WARN] [Tag] kept 1"));
        assertTrue(lines[2], lines[2].endsWith(" [ERROR] [Tag] failed java.lang.IllegalStateException: boom"));
    }

    private Config config(int level) {
        Config config = new Config();
        config.setLogFilePath(folder.getRoot().getPath());
        config.setLogLevel(level);
        return config;
    }

    private static String daysAgo(int days) {
        GregorianCalendar cal = new GregorianCalendar();
        // The calendar counts back whole days in the default time zone.
        cal.add(Calendar.DATE, -days);
        return new SimpleDateFormat("yyyyMMdd", Locale.KOREA).format(cal.getTime());
    }
}
