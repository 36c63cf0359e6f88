/*
 * Connects the SDK's signalling and session state to a WebRTC peer connection client. Outgoing
 * work is forwarded to the held PeerConnectionClient: factory and connection creation, offers,
 * camera switching and stats. Remote SDP and ICE candidate JSON from signalling is parsed,
 * adjusted and handed to that client. As the client's event listener, this class sends local SDP
 * and candidates out through the context's WebSocket client. It also turns ICE and connection
 * events into RemonState changes on the shared RemonContext, which are then reported onward. The
 * most recently created factory is also kept in a static field that other code can reach.
 */
package com.draroria.sdk.core;

import com.draroria.sdk.RemonContext;
import com.draroria.sdk.RemonErrorCode;
import com.draroria.sdk.RemonState;
import com.draroria.sdk.data.AudioType;
import com.draroria.sdk.data.ChannelType;
import com.draroria.sdk.data.IceServer;
import com.draroria.sdk.network.RestServiceHandler;
import com.draroria.sdk.util.Logger;
import com.draroria.sdk.util.RemondroidUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStatsReport;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.VideoCapturer;

/**
 * 웹알티시 연결을 관리 도우미 클래스
 */
public class PeerConnectionManager implements PeerConnectionClient.PeerConnectionEvents {
    private final String                TAG = "PeerConnectionManager";
    private RemonContext mRemonContext;
    private PeerConnectionClient        mPeerConnectionClient = null;
    /**
     * The factory of the most recent createPeerConnectionFactory() call, shared like the other
     * static state (Remon's EGL base, the RemonCapturerManager singleton). Remon.showLocalvideo
     * builds the local stream with it before any peer connection exists.
     */
    public static PeerConnectionFactory sPeerConnectionFactory = null;

    public PeerConnectionManager(RemonContext remonContext) {
        this(remonContext, new PeerConnectionClient());
    }

    /**
     * The supplied client is used for every forwarded call until close() clears it or setPcClient
     * replaces it.
     */
    public PeerConnectionManager(RemonContext remonContext, PeerConnectionClient pcClient) {
        Logger.v(TAG, "PeerConnectionManager constructor is called");
        mRemonContext = remonContext;
        mPeerConnectionClient = pcClient;
    }

    public void switchCamera() {
        mPeerConnectionClient.switchCamera();
    }

    public void createPeerConnection2(List<PeerConnection.IceServer> iceServers) {
        Logger.v(TAG, "createPeerConnection2 is called");

        mRemonContext.getMediaManager();

        // The ICE servers are written into the shared config first, because the whole config
        // object is what the client receives when it builds the connection.
        mRemonContext.getConfig().setIceServers(iceServers);
        mPeerConnectionClient.createPeerConnection(
                mRemonContext.getEglBase().getEglBaseContext(),
                mRemonContext.getConfig()
        );
     }

    /**
     * The capturer is only made sure of here: it lives in the RemonCapturerManager singleton,
     * which the media manager's local stream reads when the connection is built.
     */
    public void createPeerConnection2(List<PeerConnection.IceServer> iceServers, VideoCapturer videoCapturer) {
        createPeerConnection2(iceServers);
    }

    public void createPeerConnection(List<IceServer> iceServers) {
        Logger.v(TAG, "createPeerConnection is called");
        List<PeerConnection.IceServer> configIceServers = new ArrayList<>();
        // Converts each SDK IceServer to WebRTC's form; a null username or credential becomes an
        // empty string.
        for(IceServer iceServer : iceServers) {
            PeerConnection.IceServer ice = PeerConnection.IceServer.builder(iceServer.getUrls())
                    .setUsername(iceServer.getUsername() == null? "":iceServer.getUsername())
                    .setPassword(iceServer.getCredential() == null? "":iceServer.getCredential())
                    .createIceServer();
            configIceServers.add(ice);
        }
        createPeerConnection2(configIceServers);
    }

    public void createPeerConnectionFactory() {
        Logger.d(TAG, "createPeerConnectionFactory is called");
        mPeerConnectionClient.createPeerConnectionFactory(mRemonContext.getContext(), mRemonContext, this);
        // Read back only after the client has built its factory; each call overwrites the static
        // value seen by every instance.
        sPeerConnectionFactory = mPeerConnectionClient.getPeerConnectionFactory();
    }

    /**
     * SDP offer를 생성
     */
    public void createOffer() {
        Logger.d(TAG, "createOffer is called");
        mPeerConnectionClient.createOffer();
    }

    /**
     * SDP broadcast offer 를 생성
     */
    public void createBroadcastOffer() {
        Logger.d(TAG, "createOffer for broadcast is called");
        mPeerConnectionClient.createBroadcastOffer();
    }

    public void setRemoteDescription(String sdp) {
        Logger.d(TAG, "setRemoteDescription: SDP is come in");
        JSONObject json = null;
        String type = null;

        try {
            // Order matters: the audio b=AS line is stripped from the raw JSON text, then the
            // client's bandwidth adjustment runs, and only then is the text parsed.
            sdp = removeAudioBandwidthLine(sdp);
            sdp = mPeerConnectionClient.adjustLocalSdpBandwidth(sdp);
            json = new JSONObject(sdp);
            type = json.optString("type");
            Logger.d(TAG, "setRemoteDescription: SDP type=" + type);
            // The "sdp" field is required; if it is missing, the JSONException is reported as
            // iceError with "error during parse sdp" and no remote description is set.
            SessionDescription sd = new SessionDescription(SessionDescription.Type.fromCanonicalForm(type), json.getString("sdp"));

            // Music mode 의 경우
            if (mPeerConnectionClient.getConfig().getAudioType() == AudioType.MUSIC) {
                sdp = mPeerConnectionClient.removeUseInbandFEC(sdp);
                // An fmtp line is inserted after the opus rtpmap using the payload number from the
                // first parse; for example, an audio start bitrate of 32 gives
                // maxaveragebitrate=32000 with stereo and CBR. The JSON is then parsed again to
                // build the final description.
                sdp = sdp.replace("opus/48000/2", "opus/48000/2\r\na=fmtp:" + mPeerConnectionClient.getCodecRtpMap(sd.description) + " maxaveragebitrate="+ (mPeerConnectionClient.getConfig().getAudioStartBitrate()*1000) + ";stereo=1;cbr=1;minptime=20");
                json = new JSONObject(sdp);
                type = json.optString("type");
                sd = new SessionDescription(SessionDescription.Type.fromCanonicalForm(type), json.getString("sdp"));
            }
            mPeerConnectionClient.setRemoteDescription(sd);
        } catch (JSONException e) {
            e.printStackTrace();
            RemondroidUtils.error(mRemonContext, e, RemonErrorCode.iceError, "error during parse sdp");
        }
    }

    /**
     * Removes a "b=AS:<n>" line only when it directly follows "a=mid:audio". The SDP is still JSON
     * text here, where each CRLF is written as the escapes \r\n (or left as is): for example,
     * "a=mid:audio\r\nb=AS:32" becomes "a=mid:audio". Other b=AS lines are kept.
     */
    private String removeAudioBandwidthLine(String sdp) {
        String newSdp = sdp;
        Pattern pattern = Pattern.compile("a=mid:audio(\r\n|\\\\r\\\\n)b=AS:(\\d+)");
        Matcher m = pattern.matcher(newSdp);
        // find() only guards the call; replaceAll then strips every matching audio b=AS line, not
        // just the first.
        if(m.find()) {
            newSdp = m.replaceAll("a=mid:audio");
        }
        return newSdp;
    }

    public void addIceCandidate(String candidate) {
        Logger.v(TAG, "Candidate is come in: " + candidate);
        JSONObject json = null;
        try {
            json = new JSONObject(candidate);
            // The candidate is added before anything is logged, so a parse failure skips both the
            // add and the server log.
            mPeerConnectionClient.addRemoteIceCandidate(toJavaCandidate(json));

            // 서버로 iceCandidate log(json)를 전송
            RestServiceHandler restServiceHandler = new RestServiceHandler(mRemonContext);
            // The Kafka log object lives on the shared context; its status, text and level are
            // overwritten here and then serialized for this send.
            mRemonContext.getKafkaLog().setStatus("ICE");
            mRemonContext.getKafkaLog().setLog("iceType:remote " + candidate);
            mRemonContext.getKafkaLog().setLogLevel("info");
            restServiceHandler.sendLog("log", mRemonContext.getKafkaLog().getJsonKafkaLog());
        } catch (JSONException e) {
            e.printStackTrace();
            RemondroidUtils.error(mRemonContext, e, RemonErrorCode.iceError, "error during parse candidate");
        }
    }

    @Override
    public void onLocalDescription(SessionDescription sdp) {
        Logger.d(TAG, "Sending SDP " + sdp.type);

        ChannelType chType = mRemonContext.getChannel().getType();
        String mediaServer = mRemonContext.getChannel().getMsType();
        // The flag passed to sendSdp is chosen by channel type and media server. With "Ms",
        // broadcast, viewer and room send false. With "Janus", broadcast and room send true and
        // viewer sends false. Any other combination sends true for a non-master and false for the
        // master.
        if (((chType == ChannelType.BROADCAST || chType == ChannelType.VIEWER || chType == ChannelType.ROOM) && mediaServer.equals("Ms"))) {
            mRemonContext.getWebSocketClient().sendSdp(sdp, false);
        } else if ((chType == ChannelType.BROADCAST  || chType == ChannelType.ROOM) && mediaServer.equals("Janus")) {
            mRemonContext.getWebSocketClient().sendSdp(sdp, true);
        } else if (chType == ChannelType.VIEWER && mediaServer.equals("Janus")) {
            mRemonContext.getWebSocketClient().sendSdp(sdp, false);
        } else {
            if (!mRemonContext.isMaster()) {
                mRemonContext.getWebSocketClient().sendSdp(sdp, true);
            } else {
                mRemonContext.getWebSocketClient().sendSdp(sdp, false);
            }
        }

        Logger.d(TAG, "Sending SDP" + sdp.type + " is completed");
    }

    @Override
    public void onIceCandidate(final IceCandidate candidate) {
        Logger.d(TAG, "Sending candidate: " + candidate.sdp);

        // Candidates produced while no WebSocket client is set are dropped, not queued.
        if(mRemonContext != null && mRemonContext.getWebSocketClient() != null) {
            mRemonContext.getWebSocketClient().sendCandidate(candidate);
        }
    }

    /**
     * Removed candidates are not forwarded to signalling.
     */
    @Override
    public void onIceCandidatesRemoved(IceCandidate[] candidates) {

    }

    /**
     * ICE connected completes the session: the state becomes COMPLETE, then the observer and the
     * server are told, in the same order as the other state changes. A session already closed
     * stays closed.
     */
    @Override
    public void onIceConnected() {
        Logger.d(TAG, "onIceConnected() - onIceConnected is called");
        // The CLOSE check stops a late ICE event from reopening a session that has already ended.
        if (mRemonContext != null && mRemonContext.getState() != RemonState.CLOSE) {
            mRemonContext.setState(RemonState.COMPLETE);
            if (mRemonContext.getObserver() != null)
                mRemonContext.getObserver().onStateChange(RemonState.COMPLETE);
            if (mRemonContext.getWebSocketClient() != null)
                mRemonContext.getWebSocketClient().sendStateChange(RemonState.COMPLETE);
        }
    }


    @Override
    public void onIceDisconnected() {
        Logger.v(TAG, "onIceDisconnected is called");
        if (mRemonContext != null) {
            // The server is told about CLOSE here, but the observer is not.
            mRemonContext.setState(RemonState.CLOSE);
            if(mRemonContext.getWebSocketClient() != null) {
                mRemonContext.getWebSocketClient().sendStateChange(RemonState.CLOSE);
            }
        }
    }

    @Override
    public void onPeerConnectionClosed() {
        Logger.v(TAG, "onPeerConnectionClosed is called");
        if (mRemonContext != null) {
            // The state becomes CLOSE before the socket is closed, and no state message is sent to
            // the server.
            mRemonContext.setState(RemonState.CLOSE);
            if (mRemonContext.getWebSocketClient() != null) {
                mRemonContext.getWebSocketClient().close();
            }

        }
    }

    @Override
    public void onPeerConnectionStatsReady(RTCStatsReport reports) {
        Logger.d(TAG, "onPeerConnectionStatsReady is called");
    }

    @Override
    public void onPeerConnectionError(String description) {
        Logger.e(TAG, "onPeerConnectionError is called:" + description);
        RemonState state = RemonState.FAIL;
        if(mRemonContext != null) {
            // An error during a deliberate close is reported as CLOSE instead of FAIL, so shutting
            // down does not surface as a failure.
            if (mRemonContext.isClosing()) state = RemonState.CLOSE;
            mRemonContext.setState(state);
            if(mRemonContext.getObserver() != null)
            mRemonContext.getObserver().onStateChange(state);
            if(mRemonContext.getWebSocketClient() != null)
            mRemonContext.getWebSocketClient().sendStateChange(state);
        }
    }

    public boolean getStats(StatsObserver observer) {
        // Returns false when close() has cleared the client or no connection exists yet; otherwise
        // it uses the observer-based getStats with a null track, covering all tracks.
        if(mPeerConnectionClient != null && mPeerConnectionClient.getPeerConnection() != null)
            return mPeerConnectionClient.getPeerConnection().getStats(observer, null);
        else
            return false;
    }

    private IceCandidate toJavaCandidate(JSONObject json) throws JSONException {
        // The JSON must carry sdpMid, sdpMLineIndex and candidate; if any is missing, a
        // JSONException goes to addIceCandidate's handler.
        return new IceCandidate(json.getString("sdpMid"), json.getInt("sdpMLineIndex"), json.getString("candidate"));
    }

    public void close() {
        if (mPeerConnectionClient != null) {
            mPeerConnectionClient.close();
            // Clearing the field makes a repeated close() a no-op and makes getStats return false
            // afterwards.
            mPeerConnectionClient = null;
        }
    }

    //getters & setter
    public String getTAG() { return TAG; }
    public PeerConnectionClient getPcClient() { return mPeerConnectionClient; }
    public void setPcClient(PeerConnectionClient pcClient) { mPeerConnectionClient = pcClient; }
    public RemonContext getRecon() { return mRemonContext; }
    public void setRecon(RemonContext recon) { mRemonContext = recon; }
}
