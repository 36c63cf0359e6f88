package com.draroria.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.List;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

/** Starts the stand-in server once per test JVM and waits on the main looper. */
final class TestSupport {
    static final String SERVICE_ID = "test-service";
    static final String KEY = "test-key";

    // One server for the whole run: the SDK's log client keeps the first log URL it is given.
    private static StandInServer server;

    private TestSupport() {
    }

    static synchronized StandInServer server() {
        if (server == null) {
            server = StandInServer.start();
        }
        return server;
    }

    /** An Activity whose app was granted what the SDK asks for, as a user would grant it. */
    static Activity activity() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Reports reach the app only on a validated network, as a device on Wi-Fi has. */
    static void onWifi() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** A builder pointed at the stand-in server, as an app points it at its own. */
    static <T extends RemonClientBuilder<T>> T atServer(T builder) {
        return builder.context(activity())
                .serviceId(SERVICE_ID)
                .key(KEY)
                .restUrl(server().restUrl())
                .wssUrl(server().wsUrl())
                .logUrl(server().logUrl());
    }

    /** A Config pointed at the stand-in server. */
    static Config config() {
        Config config = new Config();
        config.setContext(activity());
        config.setServiceId(SERVICE_ID);
        config.setKey(KEY);
        config.setRestHost(server().restUrl());
        config.setSocketUrl(server().wsUrl());
        config.setLogUrl(server().logUrl());
        return config;
    }

    /** Closes every client a test opened and waits until each has let go of its session. */
    static void closeAll(List<? extends RemonClient> opened) {
        for (RemonClient client : opened) {
            client.close();
        }
        for (RemonClient client : opened) {
            await("closed", () -> client.getRemon() == null || client.getRemon().getRemonContext() == null);
        }
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                fail("interrupted waiting for " + what);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
