/*
 * Connects a PeerConnectionClient, which runs the WebRTC peer connection and local media, to the
 * shared RemonContext, which holds config, the media manager, the channel and the WebSocket
 * signaling client. Remote SDP and ICE candidates arrive as JSON strings; they are parsed,
 * rewritten where needed and passed to the client. The client's PeerConnectionEvents callbacks
 * come back here. Local SDP and candidates go out over the WebSocket client, and disconnects and
 * errors become RemonState changes. createPeerConnectionFactory registers this object as the
 * client's event listener.
 */
package com.draroria.sdk.core;

import com.draroria.sdk.RemonContext;
import com.draroria.sdk.RemonErrorCode;
import com.draroria.sdk.RemonException;
import com.draroria.sdk.RemonState;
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
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.VideoCapturer;

public class PeerConnectionManager implements PeerConnectionClient.PeerConnectionEvents {
    private final String TAG = "PeerConMgr";

    /**
     * Becomes null after softClose or close. Apart from createMediaStream, getStats, softClose and
     * close, the methods use it without a null check, so they need a client to be set.
     */
    private PeerConnectionClient pcClient = null;
    private RemonContext recon;

    public PeerConnectionManager(RemonContext recon, PeerConnectionClient c) {
        Logger.v(TAG, "PeerConnectionManager constructor is called");
        this.recon = recon;
        this.pcClient = c;
    }

    public void switchCamera() {
        this.pcClient.switchCamera();
    }

    public void pauseLocalVideo() {
        this.pcClient.stopVideoSource();
    }

    public void startLocalVideo() {
        this.pcClient.startVideoSource();
    }

    /**
     * The ICE servers reach the client only through the shared config, so they are stored there
     * before creation. The EGL context comes from the media manager.
     */
    public void createPeerConnection2(List<PeerConnection.IceServer> iceServers, VideoCapturer videoCapturer) {
        Logger.v(TAG, "createPeerConnection2 is called");
        MediaManager mediaManager = this.recon.getMediaManager();
        this.recon.getConfig().setIceServers(iceServers);
        this.pcClient.createPeerConnection(mediaManager.getEglBase().getEglBaseContext(), videoCapturer, this.recon.getConfig());
    }

    /**
     * Converts each SDK IceServer one-to-one into a WebRTC IceServer, keeping the list order; an
     * empty input yields an empty server list.
     */
    public void createPeerConnection(List<IceServer> iceServers, VideoCapturer videoCapturer) {
        Logger.v(TAG, "createPeerConnection is called");
        List<PeerConnection.IceServer> configIceServers = new ArrayList<>();
        for (IceServer iceServer : iceServers) {
            PeerConnection.IceServer ice = new PeerConnection.IceServer(iceServer.getUrls(), iceServer.getUsername(), iceServer.getCredential());
            configIceServers.add(ice);
        }
        createPeerConnection2(configIceServers, videoCapturer);
    }

    public MediaStream createMediaStream() throws RemonException {
        Logger.v(TAG, "createMediaStream is called");
        if(this.pcClient == null)
            throw new RemonException(RemonErrorCode.mediaError, "peer connection client is null");
        return this.pcClient.createMediaStream(this.recon.getMediaManager().getEglBase().getEglBaseContext());
    }

    public void createPeerConnectionFactory() {
        Logger.d(TAG, "createPeerConnectionFactory is called");
        this.pcClient.createPeerConnectionFactory(this.recon.getContext(), this.recon, this);
    }

    public void createOffer() {
        Logger.d(TAG, "createOffer is called");
        this.pcClient.createOffer();
    }

    public void createBroadcastOffer() {
        Logger.d(TAG, "createOffer for broadcast is called");
        this.pcClient.createBroadcastOffer();
    }

    /**
     * The input is the whole JSON text holding "type" and "sdp". The bandwidth edits run on that
     * raw text before parsing. If any parse throws JSONException, no remote description is set and
     * the error is reported as iceError.
     */
    public void setRemoteDescription(String sdp) {
        JSONObject json = null;

        Logger.d(TAG, "SDP is come in: " + sdp);
        try {
            sdp = removeAudioBandwidthLine(sdp);
            sdp = this.pcClient.adjustLocalSdpBandwidth(sdp);
            json = new JSONObject(sdp);
            String type = json.optString("type");
            SessionDescription sd = new SessionDescription(SessionDescription.Type.fromCanonicalForm(type), json.getString("sdp"));

            // For "music" audio, in-band FEC is removed and an fmtp line is added after each
            // "opus/48000/2". The payload type comes from the description parsed before this
            // rewrite. Example: an audio start bitrate of 64 gives maxaveragebitrate=64000. The
            // edited text is then parsed again into a new description.
            if(this.pcClient.getConfig().getAudioType().equals("music")) {
                sdp = pcClient.removeUseInbandFEC(sdp);
                sdp = sdp.replace("opus/48000/2", "opus/48000/2\r\na=fmtp:" + this.pcClient.getCodecRtpMap(sd.description) + " maxaveragebitrate=" + this.pcClient.getConfig().getAudioStartBitrate() * 1000 + ";stereo=1;cbr=1;minptime=20");
                json = new JSONObject(sdp);
                type = json.optString("type");
                sd = new SessionDescription(SessionDescription.Type.fromCanonicalForm(type), json.getString("sdp"));
            }

            this.pcClient.setRemoteDescription(sd);
        } catch (JSONException e) {
            e.printStackTrace();
            RemondroidUtils.error(this.recon, e, RemonErrorCode.iceError, "error during parse sdp");
        }

    }

    /**
     * Drops a "b=AS:<digits>" line only where it directly follows "a=mid:audio" and a CRLF,
     * keeping the mid line. Example: "a=mid:audio\r\nb=AS:32\r\n" becomes "a=mid:audio\r\n".
     * replaceAll handles every such occurrence. Input without a match is returned unchanged.
     */
    private String removeAudioBandwidthLine(String sdp) {
        String newSdp = sdp;
        Pattern pattern = Pattern.compile("a=mid:audio\r\nb=AS:(\\d+)");
        Matcher m = pattern.matcher(newSdp);
        if (m.find()) {
            newSdp = m.replaceAll("a=mid:audio");
        }
        return newSdp;
    }

    /**
     * The candidate is added first, and then a log entry with status "ICE" is sent through a new
     * RestServiceHandler. A missing key throws JSONException, so neither the candidate nor the log
     * goes out.
     */
    public void addIceCandidate(String candidate) {
        JSONObject json = null;

        Logger.v(TAG, "Candidate is come in: " + candidate);
        try {
            json = new JSONObject(candidate);
            this.pcClient.addRemoteIceCandidate(toJavaCandidate(json));
            RestServiceHandler restServiceHandler = new RestServiceHandler(recon);
            recon.getKafkaLog().setStatus("ICE");
            recon.getKafkaLog().setLog("iceType:remote " + candidate);
            recon.getKafkaLog().setLogLevel("info");
            restServiceHandler.sendLog("log", this.recon.getKafkaLog().getJsonKafkaLog());
        } catch (JSONException e) {
            e.printStackTrace();
            RemondroidUtils.error(this.recon, e, RemonErrorCode.iceError, "error during parse candidate");
        }
    }

    /**
     * Chooses the boolean passed to sendSdp. "Ms" broadcast or viewer gives false, Janus broadcast
     * gives true and Janus viewer gives false. Any other channel gives true when this side is not
     * master and false when it is.
     */
    @Override
    public void onLocalDescription(SessionDescription sdp) {
        Logger.d(TAG, "Sending SDP " + sdp.type);
        if((recon.getChannel().getType() == ChannelType.BROADCAST || recon.getChannel().getType() == ChannelType.VIEWER) && recon.getChannel().getMsType().equals("Ms"))
            this.recon.getWebSocketClient().sendSdp(sdp, false);
        else {
            if(recon.getChannel().getType() == ChannelType.BROADCAST && recon.getChannel().getMsType().equals("Janus")) {
                this.recon.getWebSocketClient().sendSdp(sdp, true);
            } else if(recon.getChannel().getType() == ChannelType.VIEWER && recon.getChannel().getMsType().equals("Janus")) {
                this.recon.getWebSocketClient().sendSdp(sdp, false);
            } else {
                if (!this.recon.isMaster())
                    this.recon.getWebSocketClient().sendSdp(sdp, true);
                else
                    this.recon.getWebSocketClient().sendSdp(sdp, false);
            }
        }

        Logger.d(TAG, "Sending SDP" + sdp.type + " is completed");
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        Logger.d(TAG, "Sending candidate: " + candidate.sdp);
        this.recon.getWebSocketClient().sendCandidate(candidate);
    }

    /**
     * Removed local candidates are not signaled to the remote side.
     */
    @Override
    public void onIceCandidatesRemoved(IceCandidate[] candidates) {

    }

    @Override
    public void onIceConnected() {
        Logger.d(TAG, "onIceConnected is called");
    }

    /**
     * An ICE disconnect is treated as a close. The state is set and sent over the WebSocket, but
     * the observer's onStateChange is not called here, unlike in onPeerConnectionError.
     */
    @Override
    public void onIceDisconnected() {
        Logger.v(TAG, "onIceDisconnected is called");
        this.recon.setState(RemonState.CLOSE);
        this.recon.getWebSocketClient().sendStateChange(RemonState.CLOSE);
    }

    /**
     * The WebSocket is closed as well, so signaling ends together with the peer connection.
     */
    @Override
    public void onPeerConnectionClosed() {
        Logger.v(TAG, "onPeerConnectionClosed is called");
        this.recon.setState(RemonState.CLOSE);
        this.recon.getWebSocketClient().close();
    }

    @Override
    public void onPeerConnectionStatsReady(StatsReport[] reports) {
        Logger.d(TAG, "onPeerConnectionStatsReady is called");
    }

    /**
     * An error that arrives while the context is closing is reported as CLOSE instead of FAIL. The
     * state is set locally first, then the observer is told, then the WebSocket peer.
     */
    @Override
    public void onPeerConnectionError(String description) {
        Logger.e(TAG, "onPeerConnectionError is called:" + description);
        RemonState state;
        if (this.recon.isClosing())
            state = RemonState.CLOSE;
        else
            state = RemonState.FAIL;
        this.recon.setState(state);
        this.recon.getObserver().onStateChange(state);
        this.recon.getWebSocketClient().sendStateChange(state);
    }

    /**
     * Returns false when there is no client. Otherwise it returns the peer connection's own
     * result, with no track given.
     */
    public boolean getStats(StatsObserver observer) {
        boolean result = false;
        if(this.pcClient != null)
            result = this.pcClient.getPeerConnection().getStats(observer, null);
        return result;
    }

    /**
     * getString and getInt throw JSONException when sdpMid, sdpMLineIndex or candidate is missing.
     * addIceCandidate catches it.
     */
    private IceCandidate toJavaCandidate(JSONObject json) throws JSONException {
        return new IceCandidate(
                json.getString("sdpMid"), json.getInt("sdpMLineIndex"), json.getString("candidate"));
    }

    /**
     * After the first call the reference is null, so a repeated call does nothing. Only the client
     * method called differs from close.
     */
    public void softClose() {
        if (this.pcClient != null) {
            this.pcClient.softClose();
            this.pcClient = null;
        }
    }

    public void close() {
        if (this.pcClient != null) {
            this.pcClient.close();
            this.pcClient = null;
        }
    }

    public void setAudioEnabled(boolean audioEnabled) {
        this.pcClient.setAudioEnabled(audioEnabled);
    }

    public void setAudioVolume(int volume) {
        this.pcClient.setVolume(volume);
    }

    public void setVideoEnabled(boolean videoEnabled) {
        this.pcClient.setVideoEnabled(videoEnabled);
    }

    public void setLocalVideoEnabled(boolean videoEnabled) {
        this.pcClient.setLocalVideoEnabled(videoEnabled);
    }

    public void setRemoteVideoEnabled(boolean videoEnabled) {
        this.pcClient.setRemoteVideoEnabled(videoEnabled);
    }

    public String getTAG() {
        return TAG;
    }

    public PeerConnectionClient getPcClient() {
        return pcClient;
    }

    /**
     * The previous client is replaced without being closed.
     */
    public void setPcClient(PeerConnectionClient pcClient) {
        this.pcClient = pcClient;
    }

    public RemonContext getRecon() {
        return recon;
    }

    public void setRecon(RemonContext recon) {
        this.recon = recon;
    }
}
