/*
 * Builds sessions by hand rather than through the server: a RemonContext, a media manager, a
 * PeerConnectionManager and a recording socket. With these it checks SDP rewrites, the simulcast
 * munger, capturer creation and error reporting. When two sessions are linked, RecordingSocket
 * passes every outgoing SDP and candidate as JSON into the peer's setRemoteDescription or
 * addIceCandidate. So a single createOffer drives offer, answer and ICE with no further calls. The
 * lists in RecordingObserver and RecordingSocket collect callbacks from other threads, which tests
 * poll with await.
 */
package com.draroria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.draroria.sdk.core.MungeSdpForSimulcasting;
import com.draroria.sdk.core.PeerConnectionManager;
import com.draroria.sdk.core.PeerConnectionMediaManager;
import com.draroria.sdk.data.AudioType;
import com.draroria.sdk.data.Channel;
import com.draroria.sdk.data.ChannelType;
import com.draroria.sdk.data.CloseType;
import com.draroria.sdk.data.Room;
import com.draroria.sdk.network.WebSocketClient;
import com.draroria.sdk.stat.RemonStatReport;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.SessionDescription;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The peer-connection layer of a session, with two sessions' signaling joined directly (what the
 * server would relay): the SDP rewrites on the way in and out, malformed signaling, and the
 * session completing on ICE connected.
 */
@RunWith(RobolectricTestRunner.class)
public class PeerConnectionManagerTest {
    /**
     * Every session built here; each one's context is closed after the test.
     */
    private final List<Session> sessions = new ArrayList<>();

    @After
    public void closeSessions() {
        for (Session session : sessions) {
            session.ctx.close();
        }
    }

    @Test
    public void iceConnectedCompletesBothSidesAndHandsOverTheRemoteStream() throws Exception {
        Session caller = session(audioConfig());
        Session callee = session(audioConfig());
        link(caller, callee);

        // Only the caller offers; the answer and the candidates travel back through the linked
        // sockets.
        caller.pcm.createOffer();

        TestSupport.await("both sides COMPLETE", () ->
                caller.ctx.getState() == RemonState.COMPLETE && callee.ctx.getState() == RemonState.COMPLETE);
        for (Session session : new Session[] {caller, callee}) {
            // Polled rather than asserted at once, so a COMPLETE sent to the socket after the
            // context shows it still counts.
            TestSupport.await("COMPLETE told", () -> session.socket.states.contains(RemonState.COMPLETE));
            assertTrue(session.observer.states.contains(RemonState.COMPLETE));
            // Exactly one remote stream with one audio track, since both configs are audio only.
            assertEquals(1, session.observer.remoteStreams.size());
            assertEquals(1, session.observer.remoteStreams.get(0).audioTracks.size());
        }
    }

    @Test
    public void musicModeGivesTheRemoteOpusAStereoConstantBitrateLine() throws Exception {
        Session caller = session(audioConfig());
        Config music = audioConfig();
        music.setAudioType(AudioType.MUSIC);
        // The 64 set here appears below as maxaveragebitrate=64000.
        music.setAudioStartBitrate(64);
        Session callee = session(music);
        link(caller, callee);

        caller.pcm.createOffer();

        // Only the callee has the music config, so the check is made on the SDP the callee
        // received as its remote description.
        TestSupport.await("remote offer set", () -> callee.remoteDescription() != null);
        String remote = callee.remoteDescription().description;
        // For payload 111 (opus, 48000 Hz, two channels), the fmtp line carries 64000 as the
        // maximum average bitrate, stereo, constant bitrate and minptime 20.
        assertTrue(remote, remote.contains("a=rtpmap:111 opus/48000/2\r\n"
                + "a=fmtp:111 maxaveragebitrate=64000;stereo=1;cbr=1;minptime=20\r\n"));
        // The music line replaces the offered one, so the voice default's useinbandfec is gone.
        assertFalse(remote, remote.contains("useinbandfec"));
    }

    @Test
    public void remoteAudioBandwidthRightUnderTheAudioMidIsDropped() throws Exception {
        Session caller = session(audioConfig());
        Session callee = session(audioConfig());
        // No link here: the callee is fed by hand below.
        caller.pcm.createOffer();
        TestSupport.await("offer sent", () -> !caller.socket.sdps.isEmpty());
        String offer = caller.socket.sdps.get(0).description;
        // Inserts b=AS:32 directly under a=mid:audio, and b=AS:48 after every a=rtcp-mux line,
        // since String.replace changes all occurrences.
        String limited = offer.replace("a=mid:audio\r\n", "a=mid:audio\r\nb=AS:32\r\n")
                .replace("a=rtcp-mux\r\n", "a=rtcp-mux\r\nb=AS:48\r\n");

        // JSON text as the signaling carries it, the SDP's line breaks escaped.
        JsonObject json = new JsonObject();
        json.addProperty("type", "offer");
        json.addProperty("sdp", limited);
        callee.pcm.setRemoteDescription(json.toString());

        // The remote description is applied on another thread, so the result is polled.
        TestSupport.await("remote offer set", () -> callee.remoteDescription() != null);
        String remote = callee.remoteDescription().description;
        assertFalse(remote, remote.contains("b=AS:32"));
        // Only the bandwidth line right under the audio mid is dropped; those after rtcp-mux stay.
        assertTrue("a b=AS elsewhere stays", remote.contains("b=AS:48"));
        assertTrue("voice keeps the opus line as offered", remote.contains("a=fmtp:111 minptime=10;useinbandfec=1"));
    }

    @Test
    public void videoCallLimitsTheRemoteVideoToTheStartBitrateAndOffersOneLayer() throws Exception {
        Config callerConfig = TestSupport.config();
        Config calleeConfig = TestSupport.config();
        // This 900 is expected as b=AS:900 right under a=mid:video in the callee's remote
        // description.
        calleeConfig.setVideoStartBitrate(900);
        Session caller = session(callerConfig);
        Session callee = session(calleeConfig);
        link(caller, callee);

        caller.pcm.createOffer();

        TestSupport.await("remote offer set", () -> callee.remoteDescription() != null);
        assertTrue(callee.remoteDescription().description.contains("a=mid:video\r\nb=AS:900\r\n"));
        // Without setSimulcast, the caller's offer has no SIM group.
        assertFalse(caller.socket.sdps.get(0).description.contains("a=ssrc-group:SIM"));
        // The capture format of the local video can change once it exists.
        callee.ctx.getMediaManager().changeCaptureFormat(320, 240, 15);
    }

    @Test
    public void simulcastOfferCarriesThreeVideoLayers() throws Exception {
        Config config = TestSupport.config();
        config.setSimulcast(true);
        Session caster = session(config);

        caster.pcm.createOffer();

        TestSupport.await("offer sent", () -> !caster.socket.sdps.isEmpty());
        String offer = caster.socket.sdps.get(0).description;
        // The SIM group lists three ssrcs.
        assertTrue(offer, offer.matches("(?s).*a=ssrc-group:SIM \\d+ \\d+ \\d+\r\n.*"));
        // split with limit -1 keeps trailing empty pieces, so the piece count minus one counts
        // every FID group: three, one per layer.
        assertEquals(3, offer.split("a=ssrc-group:FID ", -1).length - 1);
        // The offer sent equals the local description, so the munged SDP is also what the peer
        // connection holds as its own.
        assertEquals(offer, caster.localDescription().description);

        // A video section with no FID group: every layer keeps the cname of its first a=ssrc line.
        String plain = "v=0\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:video\r\n"
                + "a=ssrc:11 cname:cn\r\na=ssrc:11 msid:s v\r\n";
        // The method has the same name as its class and is called on a new instance.
        String munged = new MungeSdpForSimulcasting().MungeSdpForSimulcasting(plain);
        // The same split count shows the input's single cname line becoming six in the output.
        assertEquals(munged, 6, munged.split(" cname:cn\r\n", -1).length - 1);
    }

    @Test
    public void aCameraSourceWithNoDevicesGivesNoCapturer() throws Exception {
        Config config = TestSupport.config();
        config.setFirstFrontFacing(false);
        // An enumerator with no device names, whose createCapturer would return null anyway.
        config.setVideoCapturerCreator(() -> new CameraEnumerator() {
            @Override public String[] getDeviceNames() { return new String[0]; }
            @Override public boolean isFrontFacing(String deviceName) { return false; }
            @Override public boolean isBackFacing(String deviceName) { return true; }
            @Override public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler handler) { return null; }
        });

        Session session = session(config);

        // With no devices to choose from, createVideoCapturer returns null rather than throwing.
        assertNull(session.ctx.getMediaManager().createVideoCapturer());
    }

    @Test
    public void malformedRemoteSdpIsAnIceErrorAndSetsNothing() throws Exception {
        Session session = session(audioConfig());

        // The JSON has a type but no sdp field.
        session.pcm.setRemoteDescription("{\"type\":\"offer\"}");

        // Asserted right after the call, so the error is reported synchronously inside
        // setRemoteDescription.
        assertEquals(1, session.observer.errors.size());
        assertEquals(RemonErrorCode.iceError, session.observer.errors.get(0).getRemonCode());
        // The pause lets any queued peer-connection work run before the check that no remote
        // description was set.
        Thread.sleep(200);
        assertNull(session.remoteDescription());
    }

    @Test
    public void candidateWithoutLineIndexIsAnIceError() throws Exception {
        Session session = session(audioConfig());

        // The candidate JSON has no sdpMLineIndex.
        session.pcm.addIceCandidate("{\"sdpMid\":\"audio\",\"candidate\":\"candidate:1 1 udp 1 127.0.0.1 9 typ host\"}");

        assertEquals(1, session.observer.errors.size());
        assertEquals(RemonErrorCode.iceError, session.observer.errors.get(0).getRemonCode());
    }

    // ---- harness ----

    private static Config audioConfig() {
        Config config = TestSupport.config();
        // Audio only, so Session passes null as the capturer.
        config.setVideoCall(false);
        return config;
    }

    /** A session as Remon and the signaling handler set it up, on a call channel. */
    private Session session(Config config) throws RemonException {
        // The ICE servers are cleared before the Session is built, because createPeerConnection2
        // receives this list.
        config.setIceServers(new ArrayList<>());
        Session session = new Session(config);
        sessions.add(session);
        return session;
    }

    /** What one side sends reaches the other's PeerConnectionManager as the server relays it. */
    private static void link(Session a, Session b) {
        // Both directions are set, so the offer goes one way and the answer and candidates come
        // back.
        a.socket.peer = b;
        b.socket.peer = a;
    }

    private static final class Session {
        final RemonContext ctx;
        final PeerConnectionManager pcm;
        final RecordingObserver observer = new RecordingObserver();
        final RecordingSocket socket;

        Session(Config config) throws RemonException {
            // The context gets EGL, the observer and the channel before the media manager and the
            // PeerConnectionManager are built. The socket is set before createPeerConnection2, so
            // whatever the peer connection sends from the start goes through the recording socket.
            ctx = new RemonContext(config.getContext(), config);
            ctx.setEglBase(EglBase.create());
            ctx.setObserver(observer);
            // A P2P channel with msType "Janus", named from the context's identity.
            ctx.setChannel(new Channel.Builder("call-" + ctx.getIdentity(), TestSupport.SERVICE_ID)
                    .type(ChannelType.P2P).msType("Janus").build());
            PeerConnectionMediaManager mediaManager = new PeerConnectionMediaManager(ctx);
            ctx.setMediaManager(mediaManager);
            pcm = new PeerConnectionManager(ctx);
            pcm.createPeerConnectionFactory();
            ctx.setPeerConnectionManager(pcm);
            socket = new RecordingSocket(ctx);
            ctx.setWebSocketClient(socket);
            // A video call gets a capturer from the media manager; an audio-only call gets null.
            pcm.createPeerConnection2(config.getIceServers(),
                    config.isVideoCall() ? mediaManager.createVideoCapturer() : null);
        }

        SessionDescription remoteDescription() {
            // Returns null until the peer connection exists, so polling it does not fail early.
            return pcm.getPcClient().getPeerConnection() == null ? null
                    : pcm.getPcClient().getPeerConnection().getRemoteDescription();
        }

        SessionDescription localDescription() {
            return pcm.getPcClient().getPeerConnection().getLocalDescription();
        }
    }

    /** The signaling client, recording what is sent and handing SDP and candidates to the peer. */
    private static final class RecordingSocket extends WebSocketClient {
        final List<SessionDescription> sdps = new CopyOnWriteArrayList<>();
        final List<RemonState> states = new CopyOnWriteArrayList<>();
        /**
         * Set by the test thread and read by SDK threads when they send.
         */
        volatile Session peer;

        RecordingSocket(RemonContext ctx) {
            // Only the send methods are overridden; everything else stays as WebSocketClient
            // defines it.
            super(ctx, WebSocketClient.FIRST, null);
        }

        @Override
        public void sendSdp(SessionDescription description, boolean onIceCandidate) {
            // Every SDP is recorded, linked or not, so unlinked tests read the offer from here.
            sdps.add(description);
            if (peer != null) {
                JsonObject sdp = new JsonObject();
                // canonicalForm gives the lowercase type name, such as "offer" or "answer".
                sdp.addProperty("type", description.type.canonicalForm());
                sdp.addProperty("sdp", description.description);
                peer.pcm.setRemoteDescription(sdp.toString());
            }
        }

        @Override
        public void sendCandidate(IceCandidate candidate) {
            if (peer != null) {
                JsonObject json = new JsonObject();
                json.addProperty("sdpMid", candidate.sdpMid);
                // The line index is included here; the error test leaves it out on purpose.
                json.addProperty("sdpMLineIndex", candidate.sdpMLineIndex);
                json.addProperty("candidate", candidate.sdp);
                peer.pcm.addIceCandidate(json.toString());
            }
        }

        @Override
        public void sendStateChange(RemonState state) {
            // Only records the state; nothing is relayed to the peer.
            states.add(state);
        }
    }

    private static final class RecordingObserver implements RemonObserver {
        final List<RemonState> states = new CopyOnWriteArrayList<>();
        final List<MediaStream> remoteStreams = new CopyOnWriteArrayList<>();
        final List<RemonException> errors = new CopyOnWriteArrayList<>();

        /**
         * Only state changes, remote streams and errors are recorded; the other callbacks do
         * nothing.
         */
        @Override public void onStateChange(RemonState state) { states.add(state); }
        @Override public void onAddRemoteStream(MediaStream stream) { remoteStreams.add(stream); }
        @Override public void onError(RemonException error) { errors.add(error); }
        @Override public void onInit(String client) { }
        @Override public void onConnectChannel(Channel channel) { }
        @Override public void onCreateChannel(Channel channel) { }
        @Override public void onAddLocalStream(MediaStream stream) { }
        @Override public void onMessage(String chid, String msg) { }
        @Override public void onSearchChannels(List<Channel> channels) { }
        @Override public void onSearchRooms(List<Room> rooms) { }
        @Override public void onDisconnectChannel(String clientId) { }
        @Override public void onClose(CloseType closeType) { }
        @Override public void onStatReport(RemonStatReport report) { }
        @Override public void onMessage(String msg) { }
        @Override public void onCameraSwitchDone(boolean isFrontCamera) { }
        @Override public void onRoomEvent(String eventType, String channelId) { }
        @Override public void onChannelEvent(String eventType, String sharedChannelId, String linkedChannelId) { }
    }
}
