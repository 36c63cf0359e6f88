/*
 * Holds the settings for a client session: capture size and frame rate, codecs and start bitrates,
 * audio-processing switches, logging and connection endpoints, and the render views and Android
 * context. Callers can fill it by writing the public fields, calling the setters, loading
 * preferences through setConfig(SharedPreferences), or using the deprecated JSON setConfig
 * overloads. All of these write the same fields, so the last write wins. verifyConfig then
 * reconciles the audio-dump options and simulcast for a given session type. clone gives a shallow
 * copy whose reference fields are shared with the original.
 */
package com.draroria.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.annotation.NonNull;

import com.draroria.sdk.data.AudioType;
import com.draroria.sdk.data.IceServer;
import com.draroria.sdk.util.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.webrtc.CameraEnumerator;
import org.webrtc.PeerConnection;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;

/**
 * Mutable settings holder for a client session. Most fields are public and also have getters and
 * setters, so both paths reach the same state.
 */
public class Config implements Cloneable{

    /**
     * Leaves every field at its initialiser. Nothing is read from preferences or JSON until one of
     * the setConfig overloads runs.
     */
    public Config() {
    }

    /**
     * Session connection state, starting at "FIRST". The class only stores it, through
     * setConnectState and getConnectState.
     */
    private String connectState ="FIRST";
    /**
     * Null until setMeta is called. The map reference is stored as given, so later changes the
     * caller makes to the map show up here.
     */
    private HashMap<String,Object> meta = null;
    /**
     * Together with serviceId, this forms hashCode. It is also written by the "token" key of the
     * JSON setConfig.
     */
    private String token = null;
    private String videoFileAsCamera = null;
    private boolean screenCapturer = false;
    private boolean useFileLog = false;
    /**
     * Private, so it is reached only through isCamera2 and setCamera2.
     * setConfig(SharedPreferences) overwrites it, and forces it false on older API levels.
     */
    private boolean camera2 = true;
    /**
     * toString dereferences this field and getActivity casts it. It must be non-null for the first
     * and an Activity for the second.
     */
    public Context context = null;
    /**
     * 65536 is 2^16.
     */
    public int socketFrameSize = 65536;
    public SurfaceViewRenderer localView;
    public SurfaceViewRenderer remoteView;
    /**
     * setConfig(SharedPreferences) replaces this initial value with the stored preference or its
     * own different default, even when no preference was ever saved.
     */
    public String restHost = "https://signal.draroria.com";
    public String socketUrl = "wss://signal.draroria.com/ws";
    public String logUrl = "https://signal.draroria.com:2001";
    public String logFilePath = "remon.trace.log";
    private int rolling = 7;
    public SelectiveCandidate selectiveCandidate = SelectiveCandidate.Default;
    /**
     * Null until set. While null, toString prints "null" for it.
     */
    public List<PeerConnection.IceServer> iceServers = null;

    /**
     * Printed by toString as it is stored.
     */
    public String key = null;
    /**
     * hashCode calls serviceId.hashCode() without a null check, so this must be set before the
     * object is hashed, for example before it is used as a map key.
     */
    public String serviceId = null;
    public String serviceToken = null;
    /**
     * Defaults to an empty string rather than null, so string operations on it work before a
     * channel is assigned.
     */
    public String channelId = "";
    public boolean debugMode = false;

    public boolean useExternalCapturer = false;
    public VideoCapturer externalVideoCapturer = null;

    /**
     * Shares state with setVideoCapturerCreator and getVideoCaptuerCreator, which read and write
     * this same field.
     */
    @Deprecated
    public CustomVideoCapturerCreator customVideoCapturerCreator = null;

    public int logLevel = 3;
    public boolean middleQualityLogEnabled = true;
    public long statPeriod = 1000;
    public boolean isCaster = false;
    public boolean isViewer = false;
    /**
     * Also written by setConfig(SharedPreferences), whose default is true, so that default matches
     * this initialiser.
     */
    public boolean videoCall = true;
    public boolean isFirstFrontFacing = true;
    public boolean captureToTexture = true;
    public int videoStartBitrate = 700;
    public int audioStartBitrate = 100;
    public String videoCodec = "H264";
    public String speakerPhone = "auto";
    public boolean tracing = false;
    /**
     * Together with videoHeight, this keeps the 640x480 initial size through
     * setConfig(SharedPreferences) unless the resolution preference splits into exactly two
     * tokens.
     */
    public int videoWidth = 640;
    public int videoHeight = 480;
    public int videoFps = 30;
    public boolean videoCodecHwAcceleration = true;
    /**
     * verifyConfig ties this to aecDump. When either one is true, both end up true.
     */
    public boolean saveInputAudioToFile = false;
    public boolean useOpenSLES = false;
    public boolean aecDump = false;
    public boolean isChangeAudioMode = true;
    /**
     * 500,000,000 bytes, about 500 MB.
     */
    public int fileSizeLimitBytes = 500000000;
    /**
     * No initialiser, so it is null until setAecDumpFilePath is called.
     */
    public String aecDumpFilePath;
    /**
     * getStreamType derives its result from this field rather than from streamType.
     */
    public AudioType audioType = AudioType.VOICE;
    public String audioCodec = "OPUS";
    public boolean noAudioProcessing = false;
    public boolean disableBuiltInAEC = false;
    public boolean disableBuiltInAGC = false;
    public boolean disableBuiltInNS = false;
    public boolean enableLevelControl = true;

    /**
     * Written by setStreamType, but getStreamType never reads it and derives its result from
     * audioType instead.
     */
    @Deprecated
    public int streamType = 0; // by default, use STREAM_VOICE_CALL
    /**
     * Can be set freely, but verifyConfig clears it for the call session type.
     */
    public boolean simulcast = false;
    public int iceDisconnectedTimeout = 5;
    /**
     * Shared channels a conference (CLiveConference) receives beside its members' own channels.
     */
    public int audioSharedChannelCnt = 0;
    /**
     * Video counterpart of audioSharedChannelCnt. This class only stores it.
     */
    public int videoSharedChannelCnt = 0;


    /**
     * Hashes serviceId and token only. serviceId must be non-null, or this throws
     * NullPointerException; a null token contributes 0.
     */
    @Override
    public int hashCode() {
        int result = serviceId.hashCode();
        // Example: if serviceId hashes to h and token is null, the result is 31 * h. If token
        // hashes to t, the result is 31 * h + t, with int overflow wrapping silently.
        result = 31 * result + (token != null ? token.hashCode() : 0);
        return result;
    }

    /**
     * Normalises conflicting options before use. aecDump and saveInputAudioToFile always end up
     * equal, and either one being on turns OpenSL ES off. The aecDump branch is tested first, but
     * both branches reach the same state. A RemonCall session always has simulcast forced off,
     * whatever was set.
     */
    void verifyConfig(RemonClientData.RemonType type) {
        // Example: aecDump true, saveInputAudioToFile false and useOpenSLES true become aecDump
        // true, saveInputAudioToFile true and useOpenSLES false. Both false leaves all three
        // untouched.
        if (this.aecDump) {
            this.useOpenSLES = false;
            this.saveInputAudioToFile = true;
        }
        else if(this.saveInputAudioToFile) {
            this.useOpenSLES = false;
            this.aecDump = true;
        }
        // Only this session type changes simulcast. Every other type keeps whatever was set.
        if(type == RemonClientData.RemonType.RemonCall) {
            this.simulcast = false;
        }
    }

    /**
     * Requires context to be non-null, since context.toString() is called directly. Other null
     * fields print as "null".
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Some labels differ from the field names. firstVideoBitrate and firstAudioBitrate report
        // the start bitrates, isVideoCall reports videoCall, and useHwAcc reports
        // videoCodecHwAcceleration. Search logs by these labels.
        sb.append("RemonConfig:{");
        sb.append("localView:").append(localView);
        sb.append(", remoteView:").append(remoteView);
        sb.append(", serviceId:").append(serviceId);
        sb.append(", key:").append(key);
        sb.append(", videoWidth:").append(videoWidth);
        sb.append(", videoHeight:").append(videoHeight);
        sb.append(", videoFps:").append(videoFps);
        sb.append(", iceServers:").append(iceServers);
        sb.append(", logLevel:").append(logLevel);
        sb.append(", videoCodec:").append(videoCodec);
        sb.append(", audioType:").append(audioType);
        sb.append(", firstVideoBitrate:").append(videoStartBitrate);
        sb.append(", firstAudioBitrate:").append(audioStartBitrate);
        sb.append(", aecDumpFilePath:").append(aecDumpFilePath);
        sb.append(", fileSizeLimitBytes:").append(fileSizeLimitBytes);
        sb.append(", isVideoCall:").append(videoCall);
        sb.append(", saveInputAudioToFile:").append(saveInputAudioToFile);
        sb.append(", isChangeAudioMode:").append(isChangeAudioMode);
        sb.append(", debugMode:").append(debugMode);
        sb.append(", useHwAcc:").append(videoCodecHwAcceleration);
        sb.append(", speakerPhone:").append(speakerPhone);
        sb.append(", logFilePath:").append(logFilePath);
        sb.append(", context:").append(context.toString());
        sb.append("}");
        return sb.toString();
    }

    /**
     * Loads settings from preferences. Several preference defaults differ from the field
     * initialisers: restHost, videoCodec VP8 instead of H264, and enableLevelControl false instead
     * of true. Calling this changes those fields even when the preferences are absent.
     */
    public void setConfig(SharedPreferences pref) {
        restHost = pref.getString("room_server_url_preference", "https://draroria.com");
        videoCall = pref.getBoolean("videocall_preference", true);
        camera2 = pref.getBoolean("camera2_preference", true);
        // On API level 21 and below, camera2 is forced off whatever the preference says.
        if (Build.VERSION.SDK_INT <= 21) {
            camera2 = false;
        }
        videoCodec = pref.getString("videocodec_preference", "VP8");
        audioCodec = pref.getString("audiocodec_preference", "OPUS");
        captureToTexture = pref.getBoolean("capturetotexture_preference", true);
        // The preference key and the field name differ, but the boolean is copied without
        // inversion.
        noAudioProcessing = pref.getBoolean("audioprocessing_preference", false);
        // aecDump and useOpenSLES are read independently here, and saveInputAudioToFile is not
        // read at all. They can conflict until verifyConfig runs and reconciles them.
        aecDump = pref.getBoolean("aecdump_preference", false);
        useOpenSLES = pref.getBoolean("opensles_preference", false);
        disableBuiltInAEC = pref.getBoolean("disable_built_in_aec_preference", false);
        disableBuiltInAGC = pref.getBoolean("disable_built_in_agc_preference", false);
        disableBuiltInNS = pref.getBoolean("disable_built_in_ns_preference", false);
        enableLevelControl = pref.getBoolean("enable_level_control_preference", false);

        // Video resolution.
        String resolution = pref.getString("resolution_preference", "Default");
        // Splits on runs of spaces or 'x'. For example, "1280 x 720" becomes ["1280", "720"]. The
        // default "Default" yields one element, so the width and height stay as they were.
        String[] dimensions = resolution.split("[ x]+");
        // Example: "1280x720p" splits into ["1280", "720p"]. That is two tokens, so parsing is
        // tried, the second token fails, and the size resets to 640x480. "1280 x 720 x 30" has
        // three tokens and is ignored.
        if (dimensions.length == 2) {
            try {
                videoWidth = Integer.parseInt(dimensions[0]);
                videoHeight = Integer.parseInt(dimensions[1]);
            } catch (NumberFormatException e) {
                // A resolution that splits into two tokens but fails to parse resets the size to
                // 640x480.
                videoWidth = 640;
                videoHeight = 480;
                Logger.e("Config", "Wrong video resolution setting: " + resolution);
            }
        }

        // Video FPS.
        String fps = pref.getString("fps_preference", "Default");
        // Uses the same split as resolution. For example, "30 fps" gives ["30", "fps"] and
        // videoFps becomes 30. On a parse failure videoFps is left unchanged rather than reset.
        String[] fpsValues = fps.split("[ x]+");
        // A value with no space or 'x', such as "30fps", stays a single token and leaves videoFps
        // unchanged.
        if (fpsValues.length == 2) {
            try {
                videoFps = Integer.parseInt(fpsValues[0]);
            } catch (NumberFormatException e) {
                Logger.e("Config", "Wrong camera fps setting: " + fps);
            }
        }

        // These parses are unguarded. A non-numeric value throws NumberFormatException out of this
        // method, and every field assigned above keeps its new value.
        videoStartBitrate = Integer.parseInt(pref.getString("startvideobitratevalue_preference", "1500"));
        audioStartBitrate = Integer.parseInt(pref.getString("startaudiobitratevalue_preference", "32"));
        // Uses the same default, "auto", as the field initialiser, so a missing preference leaves
        // the value as it started.
        speakerPhone = pref.getString("speakerphone_preference", "auto");
    }

    /**
     * Applies only four keys: token, videoCodec, audioCodec, and disableHwAec, which sets
     * disableBuiltInAEC. Any other key is skipped without error. A value that cannot be read as
     * the expected type throws JSONException out of the loop, and keys already applied keep their
     * new values.
     */
    @Deprecated
    public void setConfig(JSONObject map) throws Exception {
        Iterator<String> i = map.keys();
        while (i.hasNext()) {
            // This local variable shadows the key field, which the loop never reads or writes.
            String key = i.next();
            switch (key) {
                case "token":
                    setToken(map.getString(key));
                    break;
                case "videoCodec":
                    setVideoCodec(map.getString(key));
                    break;
                case "audioCodec":
                    setAudioCodec(map.getString(key));
                    break;
                case "disableHwAec":
                    setDisableBuiltInAEC(map.getBoolean(key));
                    break;
            }
        }
    }

    /**
     * Parses the text and delegates to the JSONObject overload. Malformed JSON or a failure while
     * applying keys is printed and swallowed, so the caller gets no signal. Keys applied before
     * the failure stay set.
     */
    @Deprecated
    public void setConfig(String data) {
        JSONObject cobj = null;
        try {
            cobj = new JSONObject(data);
            this.setConfig(cobj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Object.clone copies each field value, so reference fields such as meta, iceServers, both
     * views and context point to the same objects in the copy. Because the class implements
     * Cloneable, super.clone does not throw here, although the signature still declares it.
     */
    @NonNull
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Returns the stored map itself, not a copy, so a caller's edits reach this object and any
     * clone sharing it.
     */
    public HashMap<String, Object> getMeta() {
        return meta;
    }

    public void setMeta(HashMap<String, Object> meta) {
        this.meta = meta;
    }

    public int getSocketFrameSize() {
        return socketFrameSize;
    }

    public void setSocketFrameSize(int socketFrameSize) {
        this.socketFrameSize = socketFrameSize;
    }

    public SurfaceViewRenderer getLocalView() {
        return localView;
    }

    public void setLocalView(SurfaceViewRenderer localView) {
        this.localView = localView;
    }

    public SurfaceViewRenderer getRemoteView() {
        return remoteView;
    }

    public void setRemoteView(SurfaceViewRenderer remoteView) {
        this.remoteView = remoteView;
    }

    public String getRestHost() {
        return restHost;
    }

    public void setRestHost(String restHost) {
        this.restHost = restHost;
    }

    public String getSocketUrl() {
        return socketUrl;
    }

    public void setSocketUrl(String socketUrl) {
        this.socketUrl = socketUrl;
    }

    public String getLogUrl() {
        return logUrl;
    }

    public void setLogUrl(String logUrl) {
        this.logUrl = logUrl;
    }

    public String getLogFilePath() {
        return logFilePath;
    }

    public void setLogFilePath(String logFilePath) {
        this.logFilePath = logFilePath;
    }

    public int getRolling() {
        return rolling;
    }

    public void setRolling(int rolling) {
        this.rolling = rolling;
    }

    /**
     * Returns the stored list reference, which is null until setIceServers or a direct field
     * write.
     */
    public List<PeerConnection.IceServer> getIceServers() {
        return iceServers;
    }

    public void setIceServers(List<PeerConnection.IceServer> iceServers) {
        this.iceServers = iceServers;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getServiceToken() {
        return serviceToken;
    }

    /**
     * Writes serviceToken. The token field used by hashCode is changed only through setToken or
     * the JSON setConfig.
     */
    public void setServiceToken(String token) {
        this.serviceToken = token;
    }

    public String getToken() {
        return token;
    }

    /**
     * Changes hashCode. An object already used as a hash key will no longer be found under its old
     * hash after this call.
     */
    public void setToken(String token) {
        this.token = token;
    }

    public String getVideoFileAsCamera() {
        return videoFileAsCamera;
    }

    public void setVideoFileAsCamera(String videoFileAsCamera) {
        this.videoFileAsCamera = videoFileAsCamera;
    }

    public boolean isScreenCapturer() {
        return screenCapturer;
    }

    public void setScreenCapturer(boolean screenCapturer) {
        this.screenCapturer = screenCapturer;
    }

    public boolean isDebug() {
        return debugMode;
    }

    /**
     * Backs isDebug. Both methods use the public debugMode field.
     */
    public void setDebug(boolean isDebug) {
        this.debugMode = isDebug;
    }

    public int getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    public boolean isUseFileLog() {
        return useFileLog;
    }

    public void setUseFileLog(boolean useFileLog) {
        this.useFileLog = useFileLog;
    }

    public boolean isMiddleQualityLogEnabled() {
        return middleQualityLogEnabled;
    }

    public void setMiddleQualityLogEnabled(boolean middleQualityLogEnabled) {
        this.middleQualityLogEnabled = middleQualityLogEnabled;
    }

    public long getStatPeriod() {
        return statPeriod;
    }

    public void setStatPeriod(long statPeriod) {
        this.statPeriod = statPeriod;
    }

    public boolean isCaster() {
        return isCaster;
    }

    /**
     * isCaster and isViewer are separate flags. Nothing in this class stops both from being true
     * at once.
     */
    public void setCaster(boolean isCaster) {
        this.isCaster = isCaster;
    }

    public boolean isViewer() {
        return isViewer;
    }

    public void setViewer(boolean isViewer) {
        this.isViewer = isViewer;
    }

    public boolean isVideoCall() {
        return videoCall;
    }

    public void setVideoCall(boolean videoCall) {
        this.videoCall = videoCall;
    }

    public boolean isCamera2() {
        return camera2;
    }

    /**
     * A later setConfig(SharedPreferences) overwrites this. On API level 21 and below that call
     * forces the value false.
     */
    public void setCamera2(boolean camera2) {
        this.camera2 = camera2;
    }

    public boolean isCaptureToTexture() {
        return captureToTexture;
    }

    public void setCaptureToTexture(boolean captureToTexture) {
        this.captureToTexture = captureToTexture;
    }

    public int getVideoStartBitrate() {
        return videoStartBitrate;
    }

    /**
     * Writes the same field as the deprecated setStartVideoBitrate. setConfig(SharedPreferences)
     * replaces it with the preference value or 1500.
     */
    public void setVideoStartBitrate(int videoStartBitrate) {
        this.videoStartBitrate = videoStartBitrate;
    }

    public String getVideoCodec() {
        return videoCodec;
    }

    public void setVideoCodec(String videoCodec) {
        this.videoCodec = videoCodec;
    }

    public String getSpeakerPhone() {
        return speakerPhone;
    }

    public void setSpeakerPhone(String speakerPhone) {
        this.speakerPhone = speakerPhone;
    }

    public boolean isTracing() {
        return tracing;
    }

    public void setTracing(boolean tracing) {
        this.tracing = tracing;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    public int getVideoFps() {
        return videoFps;
    }

    public void setVideoFps(int videoFps) {
        this.videoFps = videoFps;
    }

    public boolean isVideoCodecHwAcceleration() {
        return videoCodecHwAcceleration;
    }

    public void setVideoCodecHwAcceleration(boolean videoCodecHwAcceleration) {
        this.videoCodecHwAcceleration = videoCodecHwAcceleration;
    }

    public int getAudioStartBitrate() {
        return audioStartBitrate;
    }

    public void setAudioStartBitrate(int audioStartBitrate) {
        this.audioStartBitrate = audioStartBitrate;
    }

    public String getAudioCodec() {
        return audioCodec;
    }

    public void setAudioCodec(String audioCodec) {
        this.audioCodec = audioCodec;
    }

    public boolean isNoAudioProcessing() {
        return noAudioProcessing;
    }

    public void setNoAudioProcessing(boolean noAudioProcessing) {
        this.noAudioProcessing = noAudioProcessing;
    }

    public boolean isSaveInputAudioToFile() {
        return saveInputAudioToFile;
    }

    public void setSaveInputAudioToFile(boolean saveInputAudioToFile) {
        this.saveInputAudioToFile = saveInputAudioToFile;
    }

    public boolean isAecDump() {
        return aecDump;
    }

    /**
     * Setting this alone does not change saveInputAudioToFile or useOpenSLES. Only verifyConfig
     * links them.
     */
    public void setAecDump(boolean aecDump) {
        this.aecDump = aecDump;
    }

    public boolean isUseOpenSLES() {
        return useOpenSLES;
    }

    public void setUseOpenSLES(boolean useOpenSLES) {
        this.useOpenSLES = useOpenSLES;
    }

    public boolean isDisableBuiltInAEC() {
        return disableBuiltInAEC;
    }

    public void setDisableBuiltInAEC(boolean disableBuiltInAEC) {
        this.disableBuiltInAEC = disableBuiltInAEC;
    }

    public boolean isDisableBuiltInAGC() {
        return disableBuiltInAGC;
    }

    public boolean isDisableBuiltInNS() {
        return disableBuiltInNS;
    }

    public void setDisableBuiltInNS(boolean disableBuiltInNS) {
        this.disableBuiltInNS = disableBuiltInNS;
    }

    public boolean isEnableLevelControl() {
        return enableLevelControl;
    }

    public void setEnableLevelControl(boolean enabled) { this.enableLevelControl = enabled; }

    public Context getContext() { return this.context; }

    public void setContext(Context context) { this.context = context; }

    /**
     * Example: audioType VOICE gives 0, and any other AudioType gives 3, regardless of what
     * setStreamType stored.
     */
    @Deprecated
    public int getStreamType() { return audioType == AudioType.VOICE ? 0 : 3; }

    @Deprecated
    public void setStreamType(int streamType) { this.streamType = streamType; }

    public AudioType getAudioType() { return this.audioType; }

    public void setAudioType(AudioType audioType) { this.audioType = audioType; }

    /**
     * The limit is an int, so values above Integer.MAX_VALUE cannot be stored.
     */
    public void setFileSizeLimitBytes(int bytes) { this.fileSizeLimitBytes = bytes; }

    public void setAecDumpFilePath(String filepath) { this.aecDumpFilePath = filepath; }

    public int getFileSizeLimitBytes() { return this.fileSizeLimitBytes; }

    public String getAecDumpFilePath() { return this.aecDumpFilePath; }

    public void setConnectState(String state) { this.connectState = state; }

    public String getConnectState() { return connectState; }

    public boolean isChangeAudioMode() { return this.isChangeAudioMode; }

    public void setChangeAudioMode(boolean changeAudioMode) { isChangeAudioMode = changeAudioMode; }

    public boolean isUseExternalCapturer() { return this.useExternalCapturer; }

    public void setUseExternalCapturer(boolean useExternalCapturer) { this.useExternalCapturer = useExternalCapturer; }

    public boolean isFirstFrontFacing() { return isFirstFrontFacing; }

    public void setFirstFrontFacing(boolean firstFrontFacing) { isFirstFrontFacing = firstFrontFacing; }

    public boolean isSimulcast() { return simulcast; }

    /**
     * verifyConfig may clear this again for the call session type, so the value set here is not
     * final until that runs.
     */
    public void setSimulcast(boolean simulcast) { this.simulcast = simulcast; }

    public SelectiveCandidate getSelectiveCandidate() { return selectiveCandidate; }

    public void setSelectiveCandidate(SelectiveCandidate selectiveCandidate) { this.selectiveCandidate = selectiveCandidate; }

    public String getChannelId() { return channelId; }

    /**
     * Returns channelId, the same value getChannelId gives. It is never null unless null is
     * explicitly set.
     */
    public String getRoomId() { return channelId; }

    public void setChannelId(String channelId) { this.channelId = channelId; }

    /**
     * Casts context directly. A null context returns null, and a non-Activity context throws
     * ClassCastException.
     */
    @Deprecated
    public Activity getActivity() { return (Activity)this.context; }

    /**
     * Writes the shared context field, so getContext and toString see the activity too.
     */
    @Deprecated
    public void setActivity(Activity activity) { this.context = activity; }

    /**
     * Only this setter is deprecated. isDisableBuiltInAGC reads the same field and is not.
     */
    @Deprecated
    public void setDisableBuiltInAGC(boolean disableBuiltInAGC) { this.disableBuiltInAGC = disableBuiltInAGC; }

    /**
     * Alias for getVideoStartBitrate. The two differ only in name.
     */
    @Deprecated
    public int getStartVideoBitrate() { return videoStartBitrate;  }

    @Deprecated
    public void setStartVideoBitrate(int vb) { this.videoStartBitrate = vb; }

    /**
     * Its single method returns a CameraEnumerator.
     */
    @Deprecated
    public interface CustomVideoCapturerCreator {
        CameraEnumerator getCustomVideoCapturer();
    }

    @Deprecated
    public void setVideoCapturerCreator(CustomVideoCapturerCreator creator) {
        this.customVideoCapturerCreator = creator;
    }

    /**
     * Reads the field written by setVideoCapturerCreator and by direct writes to
     * customVideoCapturerCreator.
     */
    @Deprecated
    public CustomVideoCapturerCreator getVideoCaptuerCreator() { return this.customVideoCapturerCreator; }

    /**
     * Defines four choices, and selectiveCandidate starts at Default. This class only stores the
     * choice and passes it back through getSelectiveCandidate.
     */
    public enum SelectiveCandidate {
        Default,
        Auto,
        Relay,
        Route
    }
}
