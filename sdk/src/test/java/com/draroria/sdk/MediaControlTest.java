/*
 * Drives the media controls of a RemonCall built against the test server and checks their effects
 * directly. The effects are Remon.gRemonVolume, Robolectric's AudioManager, the enabled flags of
 * the media manager's tracks, the shared capturer's running flag (read by reflection) and a log of
 * callbacks. A session reaches COMPLETE when a second call connects to the same random id. Every
 * call built is kept in opened and closed after each test. The Bluetooth test shows headset
 * receivers and profile proxies tied to a session's lifetime.
 */
package com.draroria.sdk;

import static com.draroria.sdk.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.AudioManager;

import com.draroria.sdk.core.PeerConnectionMediaManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.webrtc.AudioTrack;
import org.webrtc.MediaStream;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** Job 6: the media controls of a session, seen on its tracks, its AudioManager and its callbacks. */
@RunWith(RobolectricTestRunner.class)
public class MediaControlTest {
    /**
     * Every call the helper builds, so closeAll can end them even when a test fails partway.
     */
    private final List<RemonClient> opened = new ArrayList<>();

    @After
    public void closeAll() {
        TestSupport.closeAll(opened);
    }

    @Test
    public void localVideoShownBeforeConnectingIsSentAndTheControlsReachTracksAudioAndCamera() throws Exception {
        // Callbacks arrive on SDK threads while the test thread polls, so a concurrent list is
        // used.
        List<String> log = new CopyOnWriteArrayList<>();
        RemonCall a = call(log, callVolume(7));
        await("init", a::isInitComplete);
        // The session takes the device's call volume (here its maximum): up stays, down steps by one.
        a.volumeUp();
        // gRemonVolume is a static field of Remon, read here after each step.
        assertEquals(7, Remon.gRemonVolume);
        a.volumeDown();
        assertEquals(6, Remon.gRemonVolume);
        // Returns true here because the session has not connected yet; the next test shows it
        // returning false once COMPLETE.
        assertTrue(a.showLocalVideo());
        PeerConnectionMediaManager media = a.getRemon().getRemonContext().getMediaManager();
        MediaStream local = media.getLocalMediaStream();
        assertEquals(1, local.videoTracks.size());
        assertTrue(capturing());
        String id = "media-" + UUID.randomUUID();
        a.connect(id);
        await("connected", () -> log.contains("connect"));
        // The second call on the same id is the other side; its own log is thrown away, since only
        // A's callbacks are checked.
        call(new CopyOnWriteArrayList<>(), TestSupport.activity()).connect(id);
        await("complete", () -> log.contains("complete"));
        // The stream shown before connecting is the same object after COMPLETE, so the preview
        // video is what the call sends.
        assertSame(local, media.getLocalMediaStream());
        // No getter exposes the remote audio track, so reflection reads mRemoteAudioTrack;
        // renaming that field breaks this line.
        AudioTrack remoteAudio = (AudioTrack) field(media, "mRemoteAudioTrack");
        AudioManager audio = media.getAudioManager();

        a.setMicMute(true);
        a.setSpeakerphoneOn(false);
        a.setLocalAudioEnabled(false);
        a.setRemoteAudioEnabled(false);
        a.setLocalVideoEnabled(false);
        a.pauseLocalVideo(true);

        // Mic mute, speakerphone and capture are checked at once, while the track flags below are
        // polled until they change.
        assertTrue(audio.isMicrophoneMute());
        assertFalse(audio.isSpeakerphoneOn());
        assertFalse(capturing());
        await("tracks off", () -> !local.audioTracks.get(0).enabled() && !remoteAudio.enabled()
                && !local.videoTracks.get(0).enabled());
        // Unpausing restarts the shared capturer, and the speakerphone comes back on.
        a.pauseLocalVideo(false);
        a.setSpeakerphoneOn(true);
        assertTrue(capturing());
        assertTrue(audio.isSpeakerphoneOn());
        a.switchCamera();
        // The switch result arrives through onSwitchCameraDone; front=false means the camera in
        // use after the switch is not the front one.
        await("camera switched", () -> log.contains("camera front=false"));
    }

    @Test
    public void audioOnOffActsOnlyOnceCompleteAndShowLocalVideoOnlyBeforeConnecting() throws Exception {
        List<String> log = new CopyOnWriteArrayList<>();
        RemonCall a = call(log, TestSupport.activity());
        await("init", a::isInitComplete);
        assertTrue(a.showLocalVideo());
        MediaStream local = a.getRemon().getRemonContext().getMediaManager().getLocalMediaStream();

        // Dropped before COMPLETE; the media manager runs its work in order, so once the later video
        // change is seen the audio call would have acted too.
        a.setAudioEnabled(false);
        a.setLocalVideoEnabled(false);
        await("video off", () -> !local.videoTracks.get(0).enabled());
        assertTrue(local.audioTracks.get(0).enabled());

        String id = "media-" + UUID.randomUUID();
        a.connect(id);
        await("connected", () -> log.contains("connect"));
        call(new CopyOnWriteArrayList<>(), TestSupport.activity()).connect(id);
        await("complete", () -> log.contains("complete"));
        // Once the session is COMPLETE, showLocalVideo refuses and returns false.
        assertFalse(a.showLocalVideo());
        a.setAudioEnabled(false);
        // The same call that was dropped before now acts, since the session is COMPLETE.
        await("audio off", () -> !local.audioTracks.get(0).enabled());
    }

    @Test
    public void volumeDownStopsAtZero() {
        // The device volume starts at 1: the first step down reaches 0, and the second must leave
        // it at 0 rather than go below.
        RemonCall a = call(new CopyOnWriteArrayList<>(), callVolume(1));
        await("init", a::isInitComplete);

        a.volumeDown();
        a.volumeDown();

        assertEquals(0, Remon.gRemonVolume);
    }

    @Test
    public void aDeviceWithoutBluetoothStartsASessionAndHeadsetListenersEndWithIt() {
        // With Bluetooth reported unsupported, the first session's init must still complete.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        RemonCall plain = call(new CopyOnWriteArrayList<>(), TestSupport.activity());
        await("init without Bluetooth", plain::isInitComplete);

        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The shadow adapter hands out headset and A2DP proxies, and SCO is marked available off
        // call, so the second session takes the Bluetooth path.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, Shadow.newInstanceOf(BluetoothHeadset.class));
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, Shadow.newInstanceOf(BluetoothA2dp.class));
        Activity activity = TestSupport.activity();
        shadowOf(activity.getSystemService(AudioManager.class)).setIsBluetoothScoAvailableOffCall(true);
        RemonCall a = call(new CopyOnWriteArrayList<>(), activity);
        await("init", a::isInitComplete);
        Intent headset = new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        // The session registered a receiver for headset connection changes.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(headset));

        a.close();
        await("closed", () -> a.getRemon().getRemonContext() == null);
        // Closing the session unregisters that receiver and releases the A2DP proxy.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(headset));
        assertFalse(shadowOf(adapter).hasActiveProfileProxy(BluetoothProfile.A2DP));
    }

    private RemonCall call(List<String> log, Activity activity) {
        // Builds a call against the test server whose connect and complete callbacks append fixed
        // words to log, so tests can wait on the log's contents.
        RemonCall call = TestSupport.atServer(RemonCall.builder()).context(activity)
                .onConnect(id -> log.add("connect"))
                .onComplete(() -> log.add("complete"))
                .build();
        // The camera-switch callback is set on the built call, not on the builder.
        call.onSwitchCameraDone(front -> log.add("camera front=" + front));
        opened.add(call);
        return call;
    }

    /** An Activity whose device call volume is the given one. */
    private static Activity callVolume(int volume) {
        Activity activity = TestSupport.activity();
        // Sets the voice-call stream volume before the session is built, so the session's init
        // reads this value.
        activity.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_VOICE_CALL, volume, 0);
        return activity;
    }

    /** Whether the capturer shared by all sessions is running. */
    private static boolean capturing() throws Exception {
        // Reflection reaches the capturer manager's static getInstance, hence invoke with a null
        // receiver.
        Method instance = Class.forName("com.draroria.sdk.core.RemonCapturerManager").getDeclaredMethod("getInstance");
        instance.setAccessible(true);
        Object manager = instance.invoke(null);
        return (Boolean) manager.getClass().getMethod("isStartedCapturer").invoke(manager);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so a field declared in a
        // superclass would not be found.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
