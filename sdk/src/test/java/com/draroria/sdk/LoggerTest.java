/*
 * Checks the SDK's Logger through its outputs. One test runs a real session with file logging on
 * and finds its INIT state change both in Robolectric's console log and in a single file in a
 * temporary folder. The other sets Logger up directly and checks two things: the console filters
 * by the configured level, and sLogArrList keeps lower-level lines up to a size bound. Logger is
 * static, so each test first gives it a Config, either through a session or through initialize.
 */
package com.draroria.sdk;

import static com.draroria.sdk.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.draroria.sdk.util.Logger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

/** Job 13: the SDK's log goes to the console and, when its Config asks, to a dated file. */
@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    /**
     * A fresh folder for each test, so the one-file assertion counts only what this session wrote.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aSessionWhoseConfigAsksForAFileLogsToTheConsoleAndTheFile() throws Exception {
        Config config = TestSupport.config();
        config.setUseFileLog(true);
        config.setLogFilePath(folder.getRoot().getPath());
        config.setLogLevel(Log.DEBUG);
        RemonCall call = new RemonCall();

        // A random name keeps this session apart from any other on the same test server.
        call.connect("log-" + UUID.randomUUID(), config);
        // Waiting for init ensures the INIT state change has been logged before the session is
        // closed.
        await("init", call::isInitComplete);
        call.close();
        // Close finishes asynchronously; the context turning null marks its end, and only then is
        // the Logger released.
        await("closed", () -> call.getRemon().getRemonContext() == null);
        // Release comes before the file is read, so the checks see the file after the Logger is
        // done with it.
        Logger.release();

        assertTrue(ShadowLog.getLogsForTag("RemonClient").stream().anyMatch(l -> l.msg.equals("onStateChange=INIT")));
        File[] files = folder.getRoot().listFiles();
        assertEquals(1, files.length);
        // Exactly one file, named by eight digits and ".log".
        assertTrue(files[0].getName().matches("\\d{8}\\.log"));
        String text = new String(Files.readAllBytes(files[0].toPath()));
        // The (?s) flag lets .* cross line breaks, so the line may sit anywhere in the file. It
        // must have a millisecond timestamp, the bracketed level and tag, and a closing newline.
        assertTrue(text, text.matches("(?s).*\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} \\[DEBUG\\] \\[RemonClient\\] onStateChange=INIT\n.*"));
    }

    @Test
    public void theConsoleKeepsTheLevelOfTheLastConfigAndTheListKeepsOnlyLowLevels() {
        Config config = new Config();
        // With WARN as the console threshold, INFO falls below it and WARN sits at it.
        config.setLogLevel(Log.WARN);
        Logger.initialize(config);
        String info = "info " + UUID.randomUUID();
        String warn = "warn " + UUID.randomUUID();

        Logger.i("LoggerTest", info);
        Logger.w("LoggerTest", warn);

        assertFalse(ShadowLog.getLogsForTag("LoggerTest").stream().anyMatch(l -> l.msg.equals(info)));
        assertTrue(ShadowLog.getLogsForTag("LoggerTest").stream().anyMatch(l -> l.msg.equals(warn) && l.type == Log.WARN));
        // List entries are stored as "tag : message".
        assertTrue(Logger.sLogArrList.contains("LoggerTest : " + info));
        assertFalse(Logger.sLogArrList.contains("LoggerTest : " + warn));
        // The list keeps a bounded number of the newest lines.
        for (int i = 0; i <= 5000; i++) {
            Logger.v("LoggerTest", "line " + i);
        }
        assertTrue(Logger.sLogArrList.size() <= 5000);
        assertTrue(Logger.sLogArrList.contains("LoggerTest : line 5000"));
    }
}
