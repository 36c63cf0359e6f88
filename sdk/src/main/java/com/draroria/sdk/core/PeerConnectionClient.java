/*
 * Runs WebRTC's peer connection for one session at a time: the factory is built on the caller's
 * thread, and every later step (creating the connection, offers, remote descriptions, candidates,
 * stats and close) is queued on one static single-thread executor, so steps run in call order and
 * the fields need no locks. Created SDP goes through SDPObserver, which reorders codecs, sets it
 * locally, and in onSetSuccess decides whether to send, answer or add queued candidates.
 * PCObserver turns ICE states into PeerConnectionEvents. The first failure sets isError, after
 * which guarded steps do nothing.
 */
package com.draroria.sdk.core;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import com.draroria.sdk.Config;
import com.draroria.sdk.RemonContext;
import com.draroria.sdk.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStatsReport;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SoftwareVideoDecoderFactory;
import org.webrtc.SoftwareVideoEncoderFactory;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.audio.AudioDeviceModule;

/**
 * Owns the peer connection factory and one peer connection: offer, broadcast offer or answer,
 * remote description and candidates, and the events PeerConnectionManager turns into signaling
 * and session state. The local stream comes from the context's PeerConnectionMediaManager.
 * Every peer-connection step runs in order on one shared single-thread executor; callbacks from
 * WebRTC's own threads are moved onto it before they touch the connection.
 */
public class PeerConnectionClient {
    private static final String TAG = "PCClient";
    private static final String AUDIO_CODEC_OPUS = "opus";
    private static final String VIDEO_MID_LINE = "a=mid:video";

    // Shared by every client, so a client that is being closed never rejects late callbacks.
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * One observer of each kind serves every connection and SDP step; SDPObserver tells the steps
     * apart by isInitiator and by which descriptions are already set.
     */
    private final PCObserver pcObserver = new PCObserver();
    private final SDPObserver sdpObserver = new SDPObserver();

    private RemonContext mRemonContext;
    private PeerConnectionMediaManager mMediaManager;
    private Config config;
    private PeerConnectionEvents events;

    private PeerConnectionFactory factory;
    /**
     * Volatile because getPeerConnection may read it off the executor thread.
     */
    private volatile PeerConnection peerConnection;
    private MediaStream localStream;
    private ParcelFileDescriptor aecDumpFileDescriptor;

    /**
     * Set by createOffer, cleared by createAnswer and createPeerConnection; onSetSuccess uses it
     * to choose the offerer or answerer path.
     */
    private boolean isInitiator;
    /**
     * Once true it stays true for this client: guarded steps return early and reportError reports
     * nothing more.
     */
    private boolean isError;
    /**
     * Kept from the set step so onSetSuccess hands onLocalDescription exactly the description that
     * was set, with codec and simulcast changes.
     */
    private SessionDescription localSdp;
    // Remote candidates wait here until both descriptions are set; null once drained.
    private List<IceCandidate> queuedRemoteCandidates;

    /**
     * Events of the peer connection, called on the client's executor thread.
     */
    public interface PeerConnectionEvents {
        /** The local SDP was created and set. */
        void onLocalDescription(final SessionDescription sdp);

        /** A local ICE candidate was gathered. */
        void onIceCandidate(final IceCandidate candidate);

        /** Local ICE candidates were removed. */
        void onIceCandidatesRemoved(final IceCandidate[] candidates);

        /** The ICE connection is established. */
        void onIceConnected();

        /** The ICE connection was lost. */
        void onIceDisconnected();

        /** The peer connection was closed by close(). */
        void onPeerConnectionClosed();

        /** Result of getStats(). */
        void onPeerConnectionStatsReady(final RTCStatsReport report);

        /** A peer connection step failed; reported once per connection. */
        void onPeerConnectionError(final String description);
    }

    public PeerConnectionClient() {
    }

    /**
     * Builds the factory on the calling thread, so it is ready when this returns. The audio device
     * comes from the media manager: the legacy module when OpenSL ES is asked for (only it can use
     * OpenSL ES), the Java module otherwise. Video codecs are the hardware-backed defaults unless
     * config turns hardware acceleration off. WebRTC itself is initialized once per process.
     */
    public void createPeerConnectionFactory(Context context, RemonContext remonContext, PeerConnectionEvents events) {
        // Must be called before any other method; the events, config and media manager stored here
        // are used by every later step.
        this.mRemonContext = remonContext;
        this.mMediaManager = remonContext.getMediaManager();
        this.config = remonContext.getConfig();
        this.events = events;

        // The static flag makes initialize run once per process even with several clients, so the
        // internal tracer setting is fixed by whichever config comes first.
        if (!RemonContext.isIsFactoryInit()) {
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context)
                    .setEnableInternalTracer(config.isTracing())
                    .createInitializationOptions());
            RemonContext.setIsFactoryInit(true);
        }

        // Capture starts for each client whose config asks for it; closeInternal stops it.
        if (config.isTracing()) {
            PeerConnectionFactory.startInternalTracingCapture(
                    new File(context.getFilesDir(), "webrtc-trace.txt").getAbsolutePath());
        }

        AudioDeviceModule adm = config.isUseOpenSLES()
                ? mMediaManager.createLegacyAudioDevice(config, null)
                : mMediaManager.createJavaAudioDevice(context, config, null);

        VideoEncoderFactory encoderFactory;
        VideoDecoderFactory decoderFactory;
        if (config.isVideoCodecHwAcceleration()) {
            EglBase.Context eglContext = remonContext.getEglBase().getEglBaseContext();
            // The two true flags turn on the Intel VP8 encoder and H.264 High Profile in the
            // default hardware encoder factory.
            encoderFactory = new DefaultVideoEncoderFactory(eglContext, true, true);
            decoderFactory = new DefaultVideoDecoderFactory(eglContext);
        } else {
            encoderFactory = new SoftwareVideoEncoderFactory();
            decoderFactory = new SoftwareVideoDecoderFactory();
        }
        factory = PeerConnectionFactory.builder()
                .setOptions(new PeerConnectionFactory.Options())
                .setAudioDeviceModule(adm)
                .setVideoEncoderFactory(encoderFactory)
                .setVideoDecoderFactory(decoderFactory)
                .createPeerConnectionFactory();
        Logger.d(TAG, "createPeerConnectionFactory: factory is created");

        // Runs after the factory exists because startAecDump calls into it.
        if (config.isAecDump()) {
            startAecDump(context);
        }
    }

    /**
     * Writes the audio-processing dump to config's aecDumpFilePath, or to audio.aecdump in the
     * app's files directory when no path is set.
     */
    private void startAecDump(Context context) {
        File file = config.getAecDumpFilePath() != null
                ? new File(config.getAecDumpFilePath())
                : new File(context.getFilesDir(), "audio.aecdump");
        try {
            aecDumpFileDescriptor = ParcelFileDescriptor.open(file,
                    ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE
                            | ParcelFileDescriptor.MODE_TRUNCATE);
            // detachFd hands the raw descriptor to the native dump, so the field afterwards only
            // marks that a dump is running for closeInternal.
            factory.startAecDump(aecDumpFileDescriptor.detachFd(), config.getFileSizeLimitBytes());
        } catch (IOException e) {
            // On failure the field stays null, so close skips stopAecDump and the call goes on
            // without a dump.
            Logger.e(TAG, "Can not open aecdump file: " + e.getMessage());
        }
    }

    /**
     * Builds the connection from config's ICE servers and adds the media manager's local stream.
     * The local stream is created here if showLocalVideo has not made it already.
     */
    public void createPeerConnection(EglBase.Context eglContext, Config config) {
        // Stored on the caller's thread so steps queued after this call read the new config; the
        // queued task itself uses the parameter.
        this.config = config;
        executor.execute(() -> {
            // Returns without reporting, so nothing reaches onPeerConnectionError from this check.
            if (factory == null || isError) {
                Logger.e(TAG, "createPeerConnection: peerconnection factory is not created");
                return;
            }
            // Reset for each connection: an empty list turns candidate queuing back on, and
            // clearing isInitiator and localSdp keeps an earlier connection's state from steering
            // onSetSuccess.
            queuedRemoteCandidates = new ArrayList<>();
            isInitiator = false;
            localSdp = null;

            PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(config.getIceServers());
            // addStream and onAddStream belong to Plan B.
            rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.PLAN_B;
            peerConnection = factory.createPeerConnection(rtcConfig, pcObserver);
            if (peerConnection == null) {
                // Sets isError, so every later step for this connection is skipped.
                reportError("Failed to create peer connection");
                return;
            }

            localStream = mMediaManager.createLocalMediaStream(factory);
            peerConnection.addStream(localStream);
            Logger.d(TAG, "createPeerConnection: peer connection is created");
        });
    }

    /** Offer for a two-way session: receives audio, and video in a video call. */
    public void createOffer() {
        createOffer(true);
    }

    /** Offer of a broadcasting side, which receives nothing. */
    public void createBroadcastOffer() {
        createOffer(false);
    }

    /**
     * isInitiator is set before the create call so onSetSuccess, which runs after the offer is
     * set, takes the offerer path.
     */
    private void createOffer(boolean receive) {
        executor.execute(() -> {
            if (peerConnection != null && !isError) {
                Logger.d(TAG, "createOffer: receive=" + receive);
                isInitiator = true;
                peerConnection.createOffer(sdpObserver, receive
                        ? mMediaManager.sdpMediaConstraints : mMediaManager.sdpBroadcastMediaConstraints);
            }
        });
    }

    /**
     * Runs only from onSetSuccess on the executor after a remote offer is set, where
     * peerConnection was already checked. The answer always uses the two-way constraints.
     */
    private void createAnswer() {
        Logger.d(TAG, "createAnswer");
        isInitiator = false;
        peerConnection.createAnswer(sdpObserver, mMediaManager.sdpMediaConstraints);
    }

    /**
     * Sets the remote description with the configured codecs first in their m= lines. A remote
     * offer is answered once it is set.
     */
    public void setRemoteDescription(final SessionDescription sdp) {
        executor.execute(() -> {
            if (peerConnection == null || isError) {
                return;
            }
            // The audio codec is always moved first, the video codec only in video calls; a null
            // codec leaves the text as it is.
            String sdpDescription = preferCodec(sdp.description, config.getAudioCodec(), true);
            if (config.isVideoCall()) {
                sdpDescription = preferCodec(sdpDescription, config.getVideoCodec(), false);
            }
            Logger.d(TAG, "setRemoteDescription: " + sdp.type);
            peerConnection.setRemoteDescription(sdpObserver, new SessionDescription(sdp.type, sdpDescription));
        });
    }

    /** Added at once when both descriptions are set, queued until then. */
    public void addRemoteIceCandidate(final IceCandidate candidate) {
        // A candidate that arrives before both descriptions are set goes into the queue; once
        // drainCandidates has set the list to null, candidates are added directly.
        executor.execute(() -> {
            if (peerConnection != null && !isError) {
                if (queuedRemoteCandidates != null) {
                    queuedRemoteCandidates.add(candidate);
                } else {
                    peerConnection.addIceCandidate(candidate);
                }
            }
        });
    }

    /**
     * Called only on the executor once both descriptions are set; nulling the list makes a second
     * call a no-op and switches addRemoteIceCandidate to direct adds.
     */
    private void drainCandidates() {
        if (queuedRemoteCandidates != null) {
            Logger.d(TAG, "Add " + queuedRemoteCandidates.size() + " remote candidates");
            for (IceCandidate candidate : queuedRemoteCandidates) {
                peerConnection.addIceCandidate(candidate);
            }
            queuedRemoteCandidates = null;
        }
    }

    /** Asks for the standard stats report, delivered through onPeerConnectionStatsReady. */
    public void getStats() {
        executor.execute(() -> {
            if (peerConnection != null && !isError) {
                // When there is no connection or an error happened, no report is delivered at all.
                peerConnection.getStats(report -> events.onPeerConnectionStatsReady(report));
            }
        });
    }

    public void switchCamera() {
        // Goes straight to the media manager rather than through the executor, so it does not wait
        // behind queued peer-connection steps.
        mMediaManager.switchCamera();
    }

    /**
     * Waits until the connection is gone, so the media manager can dispose the local stream right
     * after. The stream is taken out of the connection first because disposing a connection also
     * disposes the streams it holds. The shared factory stays for later sessions.
     */
    public void close() {
        // Blocks until closeInternal has run on the single executor thread, so it has to be called
        // from another thread, not from an event handler running on the executor.
        Future<?> closing = executor.submit(this::closeInternal);
        try {
            closing.get();
        } catch (InterruptedException | ExecutionException e) {
            // An interrupt or a failure inside closeInternal is only logged, and close returns
            // either way.
            Logger.e(TAG, "close: " + e);
        }
    }

    private void closeInternal() {
        Logger.d(TAG, "Closing peer connection.");
        // The dump is stopped before the connection is disposed, on the same thread that started
        // using the factory.
        if (aecDumpFileDescriptor != null) {
            factory.stopAecDump();
            aecDumpFileDescriptor = null;
        }
        if (peerConnection != null) {
            if (localStream != null) {
                peerConnection.removeStream(localStream);
                localStream = null;
            }
            peerConnection.dispose();
            peerConnection = null;
        }
        // Stops the capture createPeerConnectionFactory started when tracing is on.
        if (config != null && config.isTracing()) {
            PeerConnectionFactory.stopInternalTracingCapture();
        }
        Logger.d(TAG, "Closing peer connection done.");
        // Sent on every close, even when no connection was ever created.
        events.onPeerConnectionClosed();
    }

    private void reportError(final String errorMessage) {
        Logger.e(TAG, "Peerconnection error: " + errorMessage);
        // Queued rather than run inline so isError is only read and written on the executor; the
        // first error is reported, later ones are only logged.
        executor.execute(() -> {
            if (!isError) {
                isError = true;
                events.onPeerConnectionError(errorMessage);
            }
        });
    }

    /**
     * Caps the video the remote side may be sent at config's video start bitrate: a b=AS line
     * (kbps) right under the video section's a=mid line, replacing one already there. It works on
     * SDP text and on the JSON text that carries it, where the line breaks are written "\r\n".
     * Audio calls are returned unchanged.
     */
    public String adjustLocalSdpBandwidth(String sdp) {
        // With video start bitrate 1000, "a=mid:video\r\nb=AS:500\r\n" becomes
        // "a=mid:video\r\nb=AS:1000\r\n", and "a=mid:video\r\n" alone gains the line "b=AS:1000".
        if (!config.isVideoCall() || config.getVideoStartBitrate() <= 0) {
            return sdp;
        }
        // Group 1 is the break after a=mid:video, either a real CRLF or the escaped four
        // characters; an existing b=AS line with its own break is swallowed so it is replaced
        // rather than duplicated.
        Matcher m = Pattern.compile(VIDEO_MID_LINE + "(\r\n|\\\\r\\\\n)(b=AS:\\d+(\r\n|\\\\r\\\\n))?").matcher(sdp);
        // $1 reuses the matched break style for both breaks, so escaped JSON text stays escaped.
        return m.replaceAll(VIDEO_MID_LINE + "$1b=AS:" + config.getVideoStartBitrate() + "$1");
    }

    /** Drops the useinbandfec=1 parameter from fmtp lines, with its ';' separator. */
    public String removeUseInbandFEC(String sdp) {
        // The leading-separator form is removed first: "minptime=10;useinbandfec=1" becomes
        // "minptime=10", "useinbandfec=1;stereo=1" becomes "stereo=1", and a lone parameter is
        // dropped by the last replace.
        return sdp.replace(";useinbandfec=1", "").replace("useinbandfec=1;", "").replace("useinbandfec=1", "");
    }

    /** The opus payload type of the SDP, or null when it has no opus rtpmap. */
    public String getCodecRtpMap(String sdp) {
        // Splits on CRLF, so plain SDP text is expected, not the escaped JSON form.
        return findRtpMap(sdp.split("\r\n"), AUDIO_CODEC_OPUS);
    }

    private static String findRtpMap(String[] lines, String codec) {
        // The first matching line wins: "a=rtpmap:111 opus/48000/2" gives "111". Case is ignored,
        // and a stray trailing CR is tolerated.
        Pattern codecPattern = Pattern.compile("^a=rtpmap:(\\d+) " + Pattern.quote(codec) + "(/\\d+)+[\r]?$",
                Pattern.CASE_INSENSITIVE);
        for (String line : lines) {
            Matcher m = codecPattern.matcher(line);
            if (m.matches()) {
                return m.group(1);
            }
        }
        return null;
    }

    /**
     * Moves the codec's payload types to the front of the audio or video m= line. The SDP is
     * returned unchanged when it has no such section or codec.
     */
    private static String preferCodec(String sdpDescription, String codec, boolean isAudio) {
        // A codec left unset in config means no reordering.
        if (codec == null) {
            return sdpDescription;
        }
        String[] lines = sdpDescription.split("\r\n");
        String mediaDescription = isAudio ? "m=audio " : "m=video ";
        int mLineIndex = -1;
        // Only the first m= line of the wanted kind is rewritten.
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith(mediaDescription)) {
                mLineIndex = i;
                break;
            }
        }
        if (mLineIndex == -1) {
            return sdpDescription;
        }

        List<String> preferred = new ArrayList<>();
        Pattern codecPattern = Pattern.compile("^a=rtpmap:(\\d+) " + Pattern.quote(codec) + "(/\\d+)+[\r]?$",
                Pattern.CASE_INSENSITIVE);
        // Payload types are collected from every rtpmap line of the codec anywhere in the SDP, in
        // order, so a codec mapped to several payload types moves all of them forward.
        for (String line : lines) {
            Matcher m = codecPattern.matcher(line);
            if (m.matches()) {
                preferred.add(m.group(1));
            }
        }
        // m=<media> <port> <proto> <payload types...>
        List<String> parts = Arrays.asList(lines[mLineIndex].split(" "));
        // Three or fewer parts means the m= line lists no payload types to reorder.
        if (preferred.isEmpty() || parts.size() <= 3) {
            return sdpDescription;
        }
        // With opus at 111, "m=audio 9 UDP/TLS/RTP/SAVPF 103 111 9" becomes "m=audio 9
        // UDP/TLS/RTP/SAVPF 111 103 9": the first three parts stay, then the preferred types, then
        // the rest in their old order.
        List<String> newParts = new ArrayList<>(parts.subList(0, 3));
        newParts.addAll(preferred);
        for (String payloadType : parts.subList(3, parts.size())) {
            if (!preferred.contains(payloadType)) {
                newParts.add(payloadType);
            }
        }
        lines[mLineIndex] = String.join(" ", newParts);
        // split drops trailing empty strings, so the final CRLF is put back; every other line
        // keeps its place.
        return String.join("\r\n", lines) + "\r\n";
    }

    public Config getConfig() {
        return config;
    }

    public PeerConnection getPeerConnection() {
        return peerConnection;
    }

    public PeerConnectionFactory getPeerConnectionFactory() {
        return factory;
    }

    // Callbacks come on WebRTC's threads and are moved onto the executor.
    private class PCObserver implements PeerConnection.Observer {
        @Override
        public void onIceCandidate(final IceCandidate candidate) {
            // Queued so candidates reach the events in order with the other steps and never race
            // the connection's fields.
            executor.execute(() -> events.onIceCandidate(candidate));
        }

        @Override
        public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
            executor.execute(() -> events.onIceCandidatesRemoved(candidates));
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState newState) {
            Logger.d(TAG, "SignalingState: " + newState);
        }

        @Override
        public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
            executor.execute(() -> {
                Logger.d(TAG, "IceConnectionState: " + newState);
                // Only CONNECTED, DISCONNECTED and FAILED are passed on; other states are only
                // logged. FAILED goes through reportError, so it ends later steps like any other
                // failure.
                if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                    events.onIceConnected();
                } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                    events.onIceDisconnected();
                } else if (newState == PeerConnection.IceConnectionState.FAILED) {
                    reportError("ICE connection failed.");
                }
            });
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
            Logger.d(TAG, "IceGatheringState: " + newState);
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
            Logger.d(TAG, "IceConnectionReceiving changed to " + receiving);
        }

        /** The remote stream goes to the media manager, which hands it to the observer. */
        @Override
        public void onAddStream(final MediaStream stream) {
            executor.execute(() -> {
                // Dropped once the connection is closed or failed, so a late stream does not reach
                // the media manager.
                if (peerConnection != null && !isError) {
                    mMediaManager.setRemoteStreamFromPeerConnection(stream);
                }
            });
        }

        @Override
        public void onRemoveStream(final MediaStream stream) {
            // Not guarded: the media manager hears of every removal, even after close or an error.
            executor.execute(() -> mMediaManager.removeStream());
        }

        @Override
        public void onDataChannel(final DataChannel dc) {
        }

        @Override
        public void onRenegotiationNeeded() {
        }
    }

    /**
     * A created SDP gets the configured codecs first (and the simulcast layers in a simulcast
     * offer) and is set as local description. After a set: the initiator sends its offer, then
     * on the answer adds the waiting candidates; the answering side answers the offer just set,
     * then sends the answer and adds the waiting candidates.
     */
    private class SDPObserver implements SdpObserver {
        @Override
        public void onCreateSuccess(final SessionDescription origSdp) {
            // Codec reordering and simulcast munging run on the thread WebRTC delivers this
            // callback on; only setting the description is moved onto the executor.
            String sdpDescription = preferCodec(origSdp.description, config.getAudioCodec(), true);
            if (config.isVideoCall()) {
                sdpDescription = preferCodec(sdpDescription, config.getVideoCodec(), false);
            }
            // Only offers are munged for simulcast; an answer is set as created apart from codec
            // order.
            if (config.isSimulcast() && origSdp.type == SessionDescription.Type.OFFER) {
                sdpDescription = new MungeSdpForSimulcasting().MungeSdpForSimulcasting(sdpDescription);
            }
            final SessionDescription sdp = new SessionDescription(origSdp.type, sdpDescription);
            executor.execute(() -> {
                if (peerConnection != null && !isError) {
                    Logger.d(TAG, "Set local SDP from " + sdp.type);
                    localSdp = sdp;
                    peerConnection.setLocalDescription(sdpObserver, sdp);
                }
            });
        }

        @Override
        public void onSetSuccess() {
            executor.execute(() -> {
                if (peerConnection == null || isError) {
                    return;
                }
                if (isInitiator) {
                    // No remote description yet means this set was the local offer, which is sent;
                    // otherwise it was the remote answer, and queued candidates can go in.
                    if (peerConnection.getRemoteDescription() == null) {
                        Logger.d(TAG, "Local SDP set succesfully");
                        events.onLocalDescription(localSdp);
                    } else {
                        Logger.d(TAG, "Remote SDP set succesfully");
                        drainCandidates();
                    }
                } else {
                    // A local description already set means our answer is in place, so it is sent
                    // and queued candidates go in; otherwise the remote offer was just set and
                    // needs an answer.
                    if (peerConnection.getLocalDescription() != null) {
                        Logger.d(TAG, "Local SDP set succesfully");
                        events.onLocalDescription(localSdp);
                        drainCandidates();
                    } else {
                        Logger.d(TAG, "Remote SDP set succesfully");
                        createAnswer();
                    }
                }
            });
        }

        @Override
        public void onCreateFailure(final String error) {
            // Create and set failures both go through reportError, which also stops the remaining
            // queued steps for this connection.
            reportError("createSDP error: " + error);
        }

        @Override
        public void onSetFailure(final String error) {
            reportError("setSDP error: " + error);
        }
    }
}
