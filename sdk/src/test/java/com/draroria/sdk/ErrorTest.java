/*
 * Checks how errors reach an app and a caller. Invalid builder settings arrive at onError with a
 * code. A Remon session refuses new channel and room calls with 4111 while it is closing and with
 * 4102 once its context is gone, whereas the client wrapper only logs the refusal. Clients passed
 * through open are closed after each test.
 */
package com.draroria.sdk;

import static com.draroria.sdk.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Job 14: what an app hears of bad credentials, a dead server and calls on a closed session. */
@RunWith(RobolectricTestRunner.class)
public class ErrorTest {
    private final List<RemonClient> opened = new ArrayList<>();

    @After
    public void closeAll() {
        TestSupport.closeAll(opened);
    }

    @Test
    public void aTooShortKeyOrATooLongServiceIdGivesOnErrorWithItsCode() {
        List<RemonException> errors = new CopyOnWriteArrayList<>();
        // A key of "ab" is expected to give 4101 with RemonError.initError, and a 101-character
        // service id to give 4100.
        open(TestSupport.atServer(RemonCall.builder()).key("ab").onError(errors::add).build());
        open(TestSupport.atServer(RemonCast.builder()).serviceId("s".repeat(101)).onError(errors::add).build());

        await("two errors", () -> errors.size() == 2);
        assertEquals(4101, errors.get(0).getErrorCode());
        assertEquals(RemonError.initError, errors.get(0).getRemonError());
        assertEquals(4100, errors.get(1).getErrorCode());
    }

    @Test
    public void aClosingThenClosedSessionRefusesNewChannels() {
        RemonCall call = TestSupport.atServer(RemonCall.builder()).build();
        await("init", call::isInitComplete);
        Remon remon = call.getRemon();

        call.close();
        // Runs only the next queued main-looper task, leaving the session closing but not yet
        // closed, which is the state the next checks need.
        shadowOf(Looper.getMainLooper()).runOneTask();

        assertTrue(remon.getRemonContext().isClosing());
        assertEquals(4111, assertThrows(RemonException.class, () -> remon.connectChannel("x")).getErrorCode());
        assertEquals(4111, assertThrows(RemonException.class, () -> remon.createRoom("x")).getErrorCode());
        // Once the context is null the refusal code changes from 4111 to 4102.
        await("closed", () -> remon.getRemonContext() == null);
        assertEquals(4102, assertThrows(RemonException.class, () -> remon.connectChannel("x")).getErrorCode());
        assertEquals(4102, assertThrows(RemonException.class, () -> remon.joinRoom("x")).getErrorCode());
        // Through the client the refusal is only logged.
        call.connect("x");
    }

    private <T extends RemonClient> T open(T client) {
        // Registers the client for closing and returns it unchanged, so construction and
        // registration fit on one line.
        opened.add(client);
        return client;
    }
}
