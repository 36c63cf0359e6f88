/*
 * Drives two CallExample calls against a StandInServer under Robolectric: alice connects first and
 * waits, bob then joins the same channel, a message goes from bob to alice, and bob's close must
 * show up on alice's side as OTHER. Each callback line is printed and collected, and waitFor polls
 * that list while draining the main looper.
 */
package com.draroria.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.draroria.sdk.RemonCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.server.StandInServer;

/** Runs CallExample for two apps under Robolectric against the stand-in server, printing each side. */
@RunWith(RobolectricTestRunner.class)
public class CallExampleTest {
    /**
     * Copy-on-write so callback threads can add lines while waitFor reads the list.
     */
    private final List<String> seen = new CopyOnWriteArrayList<>();

    @Test
    public void twoAppsCallEachOther() {
        StandInServer server = StandInServer.start();
        try {
            // Granted up front so the permission checks a call makes pass in the test application.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

            RemonCall alice = CallExample.startCall(activity, server.restUrl(), server.wsUrl(), server.logUrl(),
                    "example-call", "alice", this::print);
            // Waiting here makes alice the side that waits on the channel before bob connects to
            // it.
            waitFor("alice: connected to channel example-call");
            RemonCall bob = CallExample.startCall(activity, server.restUrl(), server.wsUrl(), server.logUrl(),
                    "example-call", "bob", this::print);
            waitFor("alice: media flowing");
            waitFor("bob: media flowing");

            bob.sendMessage("hello from bob");
            waitFor("alice: got message \"hello from bob\"");

            bob.close();
            waitFor("alice: call closed (OTHER)");
        } finally {
            // Stopped even when a wait fails, so the server does not outlive the test.
            server.stop();
        }
    }

    private void print(String line) {
        System.out.println("[example] " + line);
        seen.add(line);
    }

    private void waitFor(String line) {
        // Waits up to 10 seconds, polling every 10 ms; each round idles the main looper so work
        // posted to it runs before the list is checked again.
        long end = System.currentTimeMillis() + 10_000;
        while (!seen.contains(line) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the loop still ends at the deadline.
                Thread.currentThread().interrupt();
            }
        }
        // The failure message lists every line seen so far.
        assertTrue("expected: " + line + " in " + seen, seen.contains(line));
    }
}
