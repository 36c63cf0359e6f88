// Stand-in for the WebRTC library's PeerConnection: negotiates a plain SDP on its own thread and
// reports ICE connected once both descriptions and a remote candidate are in. No media is carried.
package org.webrtc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Supplier;

public class PeerConnection {
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    public enum IceTransportsType { NONE, RELAY, NOHOST, ALL }

    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

    public enum TcpCandidatePolicy { ENABLED, DISABLED }

    public enum KeyType { RSA, ECDSA }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        default void onConnectionChange(PeerConnectionState newState) {
        }

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }
    }

    public static class IceServer {
        @Deprecated
        public final String uri;
        public final List<String> urls;
        public final String username;
        public final String password;

        @Deprecated
        public IceServer(String uri, String username, String password) {
            this(uri, Collections.singletonList(uri), username, password);
        }

        private IceServer(String uri, List<String> urls, String username, String password) {
            this.uri = uri;
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String uri) {
            return new Builder(Collections.singletonList(uri));
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                if (urls == null || urls.isEmpty()) {
                    throw new IllegalArgumentException("urls == null || urls.isEmpty(): " + urls);
                }
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls.get(0), urls, username, password);
            }
        }

        @Override
        public String toString() {
            return urls + " [" + username + ":" + password + "]";
        }
    }

    /**
     * Of these settings this class reads only iceTransportsType; the library also applies the
     * servers, bundle, mux, TCP, gathering, key type and semantics settings.
     */
    public static class RTCConfiguration {
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;
        public List<IceServer> iceServers;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public KeyType keyType = KeyType.ECDSA;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public Boolean enableDtlsSrtp;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    /** One m= section, as written by this side or as read from a description. */
    private static final class Section {
        final String kind;
        String mid;
        String direction = "sendrecv";
        boolean hasRtx;
        final List<String> payloads = new ArrayList<>();
        final List<String> lines = new ArrayList<>();

        Section(String kind) {
            this.kind = kind;
            this.mid = kind;
        }

        boolean sends() {
            return direction.equals("sendrecv") || direction.equals("sendonly");
        }

        boolean receives() {
            return direction.equals("sendrecv") || direction.equals("recvonly");
        }

        String line(String prefix) {
            for (String line : lines) {
                if (line.startsWith(prefix)) {
                    return line;
                }
            }
            return null;
        }

        /** Stream and track id from an a=msid or a=ssrc msid line. */
        String[] msid() {
            for (String line : lines) {
                String ids = line.startsWith("a=msid:") ? line.substring(7)
                        : line.startsWith("a=ssrc:") && line.contains(" msid:") ? line.substring(line.indexOf(" msid:") + 6) : null;
                if (ids != null && ids.contains(" ")) {
                    return ids.split(" ", 2);
                }
            }
            return new String[] {"default", "default" + kind.charAt(0) + "0"};
        }

        String firstSsrc() {
            String line = line("a=ssrc:");
            return line == null ? mid : line.substring(7, line.indexOf(' '));
        }
    }

    private static final String AUDIO = MediaStreamTrack.AUDIO_TRACK_KIND;
    private static final String VIDEO = MediaStreamTrack.VIDEO_TRACK_KIND;
    private static final List<String> DIRECTIONS = Arrays.asList("a=sendrecv", "a=sendonly", "a=recvonly", "a=inactive");
    private static final List<String> NOT_CODECS = Arrays.asList("rtx", "red", "ulpfec", "flexfec-03");
    /** Opus sends one packet per 20 ms. */
    private static final long AUDIO_PACKET_MS = 20;
    private static final long AUDIO_PACKET_BYTES = 80;

    private final RTCConfiguration config;
    private final Observer observer;
    private final Random random = new Random();
    private final ExecutorService signalingThread;
    private volatile Thread signalingThreadThread;
    private final List<MediaStream> localStreams = new CopyOnWriteArrayList<>();
    private final Map<String, Long> ssrcs = new ConcurrentHashMap<>();
    private final long sessionId;
    private final String iceUfrag;
    private final String icePwd;
    private final String fingerprint;
    private final String cname;
    private final int candidatePort;
    private int sessionVersion = 1;

    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private List<Section> localSections = new ArrayList<>();
    private List<Section> remoteSections = new ArrayList<>();
    private MediaStream remoteStream;
    private volatile SignalingState signalingState = SignalingState.STABLE;
    private volatile IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private boolean gathered;
    private boolean connecting;
    private volatile boolean remoteCandidateAdded;
    private volatile long connectedAtMs;
    private volatile boolean closed;
    private volatile boolean audioPlayout = true;
    private volatile boolean audioRecording = true;

    PeerConnection(RTCConfiguration config, Observer observer) {
        this.config = config;
        this.observer = observer;
        signalingThread = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "PeerConnection signaling");
            thread.setDaemon(true);
            signalingThreadThread = thread;
            return thread;
        });
        sessionId = random.nextLong() & Long.MAX_VALUE;
        iceUfrag = randomString(4);
        icePwd = randomString(24);
        cname = randomString(16);
        StringBuilder digest = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            digest.append(i == 0 ? "" : ":").append(String.format("%02X", random.nextInt(256)));
        }
        // Random bytes here, while the library's fingerprint is the SHA-256 digest of its DTLS
        // certificate.
        fingerprint = digest.toString();
        candidatePort = 50000 + random.nextInt(10000);
    }

    public boolean addStream(MediaStream stream) {
        // Always succeeds whatever sdpSemantics says, and onRenegotiationNeeded is never fired; in
        // the library addStream belongs to Plan B, and adding media asks for renegotiation.
        localStreams.add(stream);
        return true;
    }

    public void removeStream(MediaStream stream) {
        localStreams.remove(stream);
    }

    /**
     * One section per kind that has a local track or that OfferToReceiveAudio/Video asks for.
     * Without that constraint a kind is received only when it is also sent.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            if (closed) {
                sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed.");
                return;
            }
            List<Section> sections = new ArrayList<>();
            for (String kind : Arrays.asList(AUDIO, VIDEO)) {
                boolean send = streamWith(kind) != null;
                String offerToReceive = constraint(constraints, kind.equals(AUDIO) ? "OfferToReceiveAudio" : "OfferToReceiveVideo");
                boolean receive = offerToReceive == null ? send : Boolean.parseBoolean(offerToReceive);
                if (!send && !receive) {
                    continue;
                }
                Section section = new Section(kind);
                section.direction = direction(send, receive);
                // Only Opus (111) and VP8 with its rtx (96, 97) are offered here, with no header
                // extensions or feedback lines; the library offers every codec it supports.
                if (kind.equals(AUDIO)) {
                    section.payloads.add("111");
                    section.lines.add("a=rtpmap:111 opus/48000/2");
                    section.lines.add("a=fmtp:111 minptime=10;useinbandfec=1");
                } else {
                    section.payloads.addAll(Arrays.asList("96", "97"));
                    section.lines.add("a=rtpmap:96 VP8/90000");
                    section.lines.add("a=rtpmap:97 rtx/90000");
                    section.lines.add("a=fmtp:97 apt=96");
                    section.hasRtx = true;
                }
                sections.add(section);
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, write(sections, "actpass")));
        });
    }

    /** Mirrors the remote offer's sections with the direction flipped, taking its first codec. */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            if (closed) {
                sdpObserver.onCreateFailure("CreateAnswer called when PeerConnection is closed.");
                return;
            }
            if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                sdpObserver.onCreateFailure("PeerConnection cannot create an answer in a state other than have-remote-offer.");
                return;
            }
            List<Section> sections = new ArrayList<>();
            for (Section offered : remoteSections) {
                Section section = new Section(offered.kind);
                section.mid = offered.mid;
                section.direction = direction(offered.receives() && streamWith(offered.kind) != null, offered.sends());
                // The answer keeps one codec plus its rtx, where the library answers with every
                // codec both sides support.
                copyFirstCodec(offered, section);
                sections.add(section);
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, write(sections, "active")));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            if (closed) {
                sdpObserver.onSetFailure("Failed to set local " + sdp.type.canonicalForm() + " sdp: Called in wrong state: closed");
                return;
            }
            // Any description is taken here without checking its type against the signaling state
            // or the SDP's content; the library fails, for example, an answer set while stable.
            localSections = parse(sdp.description);
            localDescription = sdp;
            setSignalingState(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_LOCAL_OFFER
                    : sdp.type == SessionDescription.Type.PRANSWER ? SignalingState.HAVE_LOCAL_PRANSWER : SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            gatherCandidates();
            connectIfReady();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            if (closed) {
                sdpObserver.onSetFailure("Failed to set remote " + sdp.type.canonicalForm() + " sdp: Called in wrong state: closed");
                return;
            }
            remoteSections = parse(sdp.description);
            remoteDescription = sdp;
            setSignalingState(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_REMOTE_OFFER
                    : sdp.type == SessionDescription.Type.PRANSWER ? SignalingState.HAVE_REMOTE_PRANSWER : SignalingState.STABLE);
            addRemoteStream();
            sdpObserver.onSetSuccess();
            connectIfReady();
        });
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    /** False while there is no remote description (the candidate is then dropped) or after close. */
    public boolean addIceCandidate(IceCandidate candidate) {
        return invoke(() -> {
            if (closed || remoteDescription == null) {
                return false;
            }
            // The candidate itself is never read, so any string counts; the library parses it and
            // rejects one it cannot match to a section.
            remoteCandidateAdded = true;
            connectIfReady();
            return true;
        });
    }

    public boolean removeIceCandidates(IceCandidate[] candidates) {
        return !closed;
    }

    public void setAudioPlayout(boolean playout) {
        // This flag and audioRecording are only stored and never read; the library starts or stops
        // audio playout and recording.
        audioPlayout = playout;
    }

    public void setAudioRecording(boolean recording) {
        audioRecording = recording;
    }

    public IceConnectionState iceConnectionState() {
        return iceConnectionState;
    }

    /** Legacy stats, delivered on the signaling thread; only the given track's when one is given. */
    public boolean getStats(StatsObserver statsObserver, MediaStreamTrack track) {
        if (closed) {
            return false;
        }
        post(() -> statsObserver.onComplete(legacyStats(track)));
        return true;
    }

    public void getStats(RTCStatsCollectorCallback callback) {
        post(() -> {
            long timestampUs = System.currentTimeMillis() * 1000;
            Map<String, RTCStats> stats = new HashMap<>();
            for (StatsReport report : legacyStats(null)) {
                Map<String, Object> members = new HashMap<>();
                for (StatsReport.Value value : report.values) {
                    members.put(value.name, value.value);
                }
                // Standard stats are rebuilt from the legacy reports, so members keep their goog
                // names and string values, unlike the library's standard report with its own ids,
                // names and typed values.
                String type = report.type.equals("googCandidatePair") ? "candidate-pair"
                        : !report.type.equals("ssrc") ? report.type
                        : report.id.endsWith("send") ? "outbound-rtp" : "inbound-rtp";
                stats.put(report.id, new RTCStats(timestampUs, type, report.id, members));
            }
            callback.onStatsDelivered(new RTCStatsReport(timestampUs, stats));
        });
    }

    public void close() {
        invoke(() -> {
            if (!closed) {
                closed = true;
                setIceConnectionState(IceConnectionState.CLOSED);
                observer.onConnectionChange(PeerConnectionState.CLOSED);
                setSignalingState(SignalingState.CLOSED);
            }
            return null;
        });
    }

    /** Closes, and disposes the streams still added. */
    public void dispose() {
        close();
        signalingThread.shutdown();
        for (MediaStream stream : localStreams) {
            stream.dispose();
        }
        localStreams.clear();
    }

    // ---- on the signaling thread ----

    private void gatherCandidates() {
        if (gathered) {
            return;
        }
        gathered = true;
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        // Only host candidates exist here, and only ALL allows them.
        if (config.iceTransportsType == IceTransportsType.ALL) {
            for (int i = 0; i < localSections.size(); i++) {
                observer.onIceCandidate(new IceCandidate(localSections.get(i).mid, i,
                        "candidate:" + (1000000 + i) + " 1 udp 2122260223 127.0.0.1 " + candidatePort
                                + " typ host generation 0 ufrag " + iceUfrag + " network-id 1"));
            }
        }
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    private void connectIfReady() {
        if (closed || connecting || localDescription == null || remoteDescription == null || !remoteCandidateAdded) {
            return;
        }
        // No connectivity checks run, so FAILED and DISCONNECTED never come; the library reaches
        // CONNECTED only after its ICE checks succeed.
        connecting = true;
        setIceConnectionState(IceConnectionState.CHECKING);
        observer.onConnectionChange(PeerConnectionState.CONNECTING);
        post(() -> {
            if (closed) {
                return;
            }
            connectedAtMs = System.currentTimeMillis();
            setIceConnectionState(IceConnectionState.CONNECTED);
            observer.onConnectionChange(PeerConnectionState.CONNECTED);
        });
    }

    /** One remote stream with a track per section the remote side sends, reported once. */
    private void addRemoteStream() {
        if (remoteStream != null) {
            return;
        }
        MediaStream stream = null;
        for (Section section : remoteSections) {
            if (!section.sends() || !(section.kind.equals(AUDIO) || section.kind.equals(VIDEO))) {
                continue;
            }
            String[] ids = section.msid();
            if (stream == null) {
                stream = new MediaStream(ids[0]);
            }
            if (section.kind.equals(AUDIO)) {
                stream.addTrack(new AudioTrack(ids[1]));
            } else {
                stream.addTrack(new VideoTrack(ids[1], null));
            }
        }
        if (stream != null) {
            remoteStream = stream;
            // Only onAddStream is fired, once, whatever sdpSemantics is; the library fires
            // onAddTrack per track and onAddStream only with Plan B.
            observer.onAddStream(stream);
        }
    }

    private void setSignalingState(SignalingState state) {
        if (signalingState != state) {
            signalingState = state;
            observer.onSignalingChange(state);
        }
    }

    private void setIceConnectionState(IceConnectionState state) {
        iceConnectionState = state;
        observer.onIceConnectionChange(state);
    }

    /**
     * Counters grow with the time since ICE connected: audio by packet time, sent video by the
     * frames its source received. Frame sizes are the source's output format; nothing tells the
     * stand-in the size of received video, so those stay 0.
     */
    private StatsReport[] legacyStats(MediaStreamTrack selector) {
        long now = System.currentTimeMillis();
        long ms = connectedAtMs == 0 ? 0 : now - connectedAtMs;
        List<StatsReport> reports = new ArrayList<>();
        if (selector == null && connecting) {
            reports.add(report("Conn-" + iceUfrag + "-1-0", "googCandidatePair", now,
                    "googActiveConnection", iceConnectionState == IceConnectionState.CONNECTED,
                    "googLocalCandidateType", "local", "googRemoteCandidateType", "local"));
        }
        for (Section section : localSections) {
            MediaStream stream = streamWith(section.kind);
            if (!section.sends() || stream == null) {
                continue;
            }
            MediaStreamTrack track = section.kind.equals(AUDIO) ? stream.audioTracks.get(0) : stream.videoTracks.get(0);
            if (selector != null && selector != track) {
                continue;
            }
            long ssrc = ssrc(track.id());
            if (section.kind.equals(AUDIO)) {
                long packets = ms / AUDIO_PACKET_MS;
                // packetsLost and googRtt are fixed at 0 here; the library reports measured
                // values.
                reports.add(report("ssrc_" + ssrc + "_send", "ssrc", now, "ssrc", ssrc, "mediaType", AUDIO,
                        "googTrackId", track.id(), "packetsSent", packets, "bytesSent", packets * AUDIO_PACKET_BYTES,
                        "packetsLost", 0, "googRtt", 0));
            } else {
                VideoSource source = ((VideoTrack) track).source;
                long frames = ms == 0 || source == null ? 0 : source.framesCaptured;
                reports.add(report("ssrc_" + ssrc + "_send", "ssrc", now, "ssrc", ssrc, "mediaType", VIDEO,
                        "googTrackId", track.id(),
                        "googFrameWidthSent", source == null ? 0 : source.outputWidth,
                        "googFrameHeightSent", source == null ? 0 : source.outputHeight,
                        "googFrameRateSent", source == null ? 0 : source.outputFps,
                        "framesEncoded", frames, "packetsSent", frames, "packetsLost", 0, "googRtt", 0));
            }
        }
        for (Section section : remoteSections) {
            String trackId = section.msid()[1];
            if (!section.sends() || (selector != null && !selector.id().equals(trackId))) {
                continue;
            }
            String id = "ssrc_" + section.firstSsrc() + "_recv";
            if (section.kind.equals(AUDIO)) {
                long packets = ms / AUDIO_PACKET_MS;
                reports.add(report(id, "ssrc", now, "mediaType", AUDIO, "googTrackId", trackId,
                        "packetsReceived", packets, "bytesReceived", packets * AUDIO_PACKET_BYTES, "packetsLost", 0));
            } else if (section.kind.equals(VIDEO)) {
                reports.add(report(id, "ssrc", now, "mediaType", VIDEO, "googTrackId", trackId,
                        "googFrameWidthReceived", 0, "googFrameHeightReceived", 0, "googFrameRateReceived", 0,
                        "packetsReceived", 0, "packetsLost", 0, "bytesReceived", 0,
                        "googFrameRateOutput", 0, "framesDecoded", 0, "googFrameRateDecoded", 0));
            }
        }
        if (selector == null && connecting) {
            // The bandwidth figures are the peers' b=AS limits rather than estimates as in the
            // library: the remote video section's limit as send bandwidth, the local one's as
            // receive.
            reports.add(report("bweforvideo", "VideoBwe", now,
                    "googAvailableSendBandwidth", ms == 0 ? 0 : videoBandwidthBps(remoteSections),
                    "googAvailableReceiveBandwidth", ms == 0 ? 0 : videoBandwidthBps(localSections)));
        }
        return reports.toArray(new StatsReport[0]);
    }

    // ---- helpers ----

    private static StatsReport report(String id, String type, long timestamp, Object... namesAndValues) {
        StatsReport.Value[] values = new StatsReport.Value[namesAndValues.length / 2];
        for (int i = 0; i < values.length; i++) {
            values[i] = new StatsReport.Value((String) namesAndValues[2 * i], String.valueOf(namesAndValues[2 * i + 1]));
        }
        return new StatsReport(id, type, timestamp, values);
    }

    /** The video section's b=AS limit in bits per second, 0 without one. */
    private static int videoBandwidthBps(List<Section> sections) {
        for (Section section : sections) {
            String line = section.line("b=AS:");
            if (section.kind.equals(VIDEO) && line != null) {
                return Integer.parseInt(line.substring(5).trim()) * 1000;
            }
        }
        return 0;
    }

    private String write(List<Section> sections, String setup) {
        List<String> lines = new ArrayList<>(Arrays.asList(
                "v=0", "o=- " + sessionId + " " + sessionVersion++ + " IN IP4 127.0.0.1", "s=-", "t=0 0"));
        if (!sections.isEmpty()) {
            StringBuilder bundle = new StringBuilder("a=group:BUNDLE");
            for (Section section : sections) {
                bundle.append(' ').append(section.mid);
            }
            lines.add(bundle.toString());
        }
        StringBuilder wms = new StringBuilder("a=msid-semantic: WMS");
        for (MediaStream stream : localStreams) {
            wms.append(' ').append(stream.getId());
        }
        lines.add(wms.toString());
        for (Section section : sections) {
            lines.add("m=" + section.kind + " 9 UDP/TLS/RTP/SAVPF " + String.join(" ", section.payloads));
            lines.addAll(Arrays.asList("c=IN IP4 0.0.0.0", "a=rtcp:9 IN IP4 0.0.0.0",
                    "a=ice-ufrag:" + iceUfrag, "a=ice-pwd:" + icePwd, "a=ice-options:trickle",
                    "a=fingerprint:sha-256 " + fingerprint, "a=setup:" + setup,
                    "a=mid:" + section.mid, "a=" + section.direction, "a=rtcp-mux"));
            lines.addAll(section.lines);
            MediaStream stream = streamWith(section.kind);
            if (section.sends() && stream != null) {
                MediaStreamTrack track = section.kind.equals(AUDIO) ? stream.audioTracks.get(0) : stream.videoTracks.get(0);
                long ssrc = ssrc(track.id());
                long rtxSsrc = ssrc(track.id() + " rtx");
                if (section.hasRtx) {
                    lines.add("a=ssrc-group:FID " + ssrc + " " + rtxSsrc);
                }
                for (long s : section.hasRtx ? new long[] {ssrc, rtxSsrc} : new long[] {ssrc}) {
                    lines.add("a=ssrc:" + s + " cname:" + cname);
                    lines.add("a=ssrc:" + s + " msid:" + stream.getId() + " " + track.id());
                    lines.add("a=ssrc:" + s + " mslabel:" + stream.getId());
                    lines.add("a=ssrc:" + s + " label:" + track.id());
                }
            }
        }
        return String.join("\r\n", lines) + "\r\n";
    }

    private static List<Section> parse(String sdp) {
        List<Section> sections = new ArrayList<>();
        Section section = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                String[] fields = line.substring(2).split(" ");
                section = new Section(fields[0]);
                for (int i = 3; i < fields.length; i++) {
                    section.payloads.add(fields[i]);
                }
                sections.add(section);
            } else if (section != null) {
                if (line.startsWith("a=mid:")) {
                    section.mid = line.substring(6);
                } else if (DIRECTIONS.contains(line)) {
                    section.direction = line.substring(2);
                } else {
                    section.lines.add(line);
                }
            }
        }
        return sections;
    }

    /** The first real codec of the offered section, with its fmtp and its rtx payload if any. */
    private static void copyFirstCodec(Section offered, Section answer) {
        for (String payload : offered.payloads) {
            String rtpmap = offered.line("a=rtpmap:" + payload + " ");
            if (rtpmap == null) {
                continue;
            }
            String name = rtpmap.substring(rtpmap.indexOf(' ') + 1).split("/")[0];
            if (NOT_CODECS.contains(name.toLowerCase())) {
                continue;
            }
            answer.payloads.add(payload);
            answer.lines.add(rtpmap);
            String fmtp = offered.line("a=fmtp:" + payload + " ");
            if (fmtp != null) {
                answer.lines.add(fmtp);
            }
            for (String line : offered.lines) {
                if (line.startsWith("a=fmtp:") && line.endsWith(" apt=" + payload)) {
                    String rtx = line.substring(7, line.indexOf(' '));
                    answer.payloads.add(rtx);
                    answer.lines.add(offered.line("a=rtpmap:" + rtx + " "));
                    answer.lines.add(line);
                    answer.hasRtx = true;
                    break;
                }
            }
            return;
        }
    }

    private static String direction(boolean send, boolean receive) {
        return send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive");
    }

    private static String constraint(MediaConstraints constraints, String key) {
        if (constraints != null) {
            for (List<MediaConstraints.KeyValuePair> pairs : Arrays.asList(constraints.mandatory, constraints.optional)) {
                for (MediaConstraints.KeyValuePair pair : pairs) {
                    if (pair.getKey().equals(key)) {
                        return pair.getValue();
                    }
                }
            }
        }
        return null;
    }

    private MediaStream streamWith(String kind) {
        for (MediaStream stream : localStreams) {
            if (kind.equals(AUDIO) ? !stream.audioTracks.isEmpty() : kind.equals(VIDEO) && !stream.videoTracks.isEmpty()) {
                return stream;
            }
        }
        return null;
    }

    private long ssrc(String key) {
        return ssrcs.computeIfAbsent(key, k -> 1L + random.nextInt(Integer.MAX_VALUE - 1));
    }

    private String randomString(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(chars.charAt(random.nextInt(chars.length())));
        }
        return text.toString();
    }

    private void post(Runnable task) {
        try {
            signalingThread.execute(task);
        } catch (RejectedExecutionException disposed) {
            // Disposed: nothing is delivered any more.
        }
    }

    /** Runs the task on the signaling thread after what is queued there, and waits for it. */
    private <T> T invoke(Supplier<T> task) {
        if (Thread.currentThread() == signalingThreadThread || signalingThread.isShutdown()) {
            return task.get();
        }
        try {
            return signalingThread.submit(task::get).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (RejectedExecutionException disposed) {
            return task.get();
        }
    }
}
