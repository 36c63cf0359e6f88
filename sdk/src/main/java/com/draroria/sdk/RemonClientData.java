/*
 * Holds the shared settings and callbacks for the Remon client types, along with defaults used
 * when nothing is set. The constructor takes the client type, and for RemonCast it replaces the
 * audio defaults and the stream type after the field initializers have run. RemonClientBuilder
 * extends this class to collect values, while a client reads them through the getters. The nested
 * interfaces define the callbacks that are stored in these fields.
 */
package com.draroria.sdk;

import android.content.Context;
import android.widget.TextView;

import com.draroria.sdk.data.AudioType;
import com.draroria.sdk.data.Room;
import com.draroria.sdk.stat.RemonStatReport;

import java.util.List;

import org.webrtc.SurfaceViewRenderer;

public class RemonClientData {

    /**
     * RemonCast is the only type that changes defaults in the constructor; RemonCall and RemonRoom
     * keep the field initializers as they are.
     */
    protected enum RemonType {RemonCall, RemonCast, RemonRoom}

    /**
     * Set only by the constructor; the builder neither sets it nor copies it.
     */
    RemonType clientType;

    protected Remon mRemon;
    protected Context context;
    /**
     * Starts as a new Config, so getConfig returns non-null until config(null) is called on the
     * builder.
     */
    protected Config config = new Config();

    // Grouped Parameters
    SurfaceViewRenderer localView = null;
    SurfaceViewRenderer remoteView = null;
    protected String serviceId;
    protected String key;

    /**
     * These service addresses are only defaults; the builder can replace each of them.
     */
    String restUrl = "https://signal.example";
    String wssUrl = "wss://signal.example/ws";
    String logUrl = "https://signal.example:2001";

    /**
     * Kept as a single text entry in object-literal form, not as a parsed list.
     */
    protected String iceServers = "{ urls: \"stun:stun.l.google.com:19302\" }";
    protected String videoCodec = "H264";
    String aecDumpFilePath = "";
    String speakerPhone = "AUTO";
    String logFilePath = "remon.trace.log";

    /**
     * The defaults describe a portrait frame, with a width of 480 smaller than a height of 640.
     */
    int videoWidth = 480;
    int videoHeight = 640;
    int videoFps = 30;
    int logLevel = 4;
    int firstVideoBitrate = 700;
    int firstAudioBitrate = 48;
    int statInterval = 2000;
    int fileSizeLimitBytes = 500000000;     // 500M
    /**
     * RemonCall and RemonRoom keep 3, while RemonCast gets -2 from the constructor.
     */
    int streamType = 3;

    boolean isVideoCall = true;
    boolean saveInputAudioToFile = false;
    boolean isChangeAudioMode = false;
    boolean debugMode = false;
    boolean useHwAcc = true;
    boolean useExternalCapturer = false;
    /**
     * Starts false, and RemonClientBuilder neither sets nor copies it.
     */
    boolean isInitComplete = false;

    AudioType audioType = AudioType.VOICE;

    TextView tvStatView = null;

    // others
    RemonState remonState;

    OnInitCallback onInit = null;
    OnCompleteCallback onComplete = null;
    OnStatCallback onStat = null;
    OnFetchCallback onFetch = null;
    protected OnErrorCallback onError = null;
    /**
     * RemonClientBuilder has no setter for this field, so it can only be read here through
     * getOnSwitchCameraDone.
     */
    OnSwitchCameraCallback onSwitchCameraDone = null;
    OnRemonStateInitCallback stateInitCallback = null;


    Config.CustomVideoCapturerCreator customVideoCapturerCreator = null;

    /**
     * Field initializers run before this body, so the RemonCast assignments take precedence. For
     * example, firstAudioBitrate starts at 48 and becomes 100 for RemonCast, but stays 48 for
     * RemonCall and RemonRoom. audioType goes from VOICE to MUSIC, isChangeAudioMode from false to
     * true, and streamType from 3 to -2.
     */
    public RemonClientData(RemonType type) {
        this.clientType = type;

        if (clientType == RemonType.RemonCast) {
            audioType = AudioType.MUSIC;
            firstAudioBitrate = 100;
            isChangeAudioMode = true;
            streamType = -2;
        }
    }

    /**
     * These getters hand back the stored references and values directly, with no copying or null
     * check.
     */
    public Remon getRemon() {
        return mRemon;
    }
    public Context getContext() {
        return context;
    }
    public Config getConfig() {
        return config;
    }
    public SurfaceViewRenderer getLocalView() {
        return this.localView;
    }
    public SurfaceViewRenderer getRemoteView() {
        return this.remoteView;
    }
    public String getServiceId() {
        return this.serviceId;
    }
    public String getKey() {
        return this.key;
    }
    public String getRestUrl() {
        return this.restUrl;
    }
    public String getWssUrl() {
        return this.wssUrl;
    }
    public String getLogUrl() {
        return this.logUrl;
    }
    public String getIceServers() {
        return this.iceServers;
    }
    public String getVideoCodec() {
        return this.videoCodec;
    }
    public String getAecDumpFilePath() {
        return this.aecDumpFilePath;
    }
    public String getSpeakerPhone() {
        return this.speakerPhone;
    }
    public String getLogFilePath() {
        return this.logFilePath;
    }
    public int getVideoWidth() {
        return this.videoWidth;
    }
    public int getVideoHeight() {
        return this.videoHeight;
    }
    public int getVideoFps() {
        return this.videoFps;
    }
    public int getLogLevel() {
        return this.logLevel;
    }
    public int getFirstVideoBitrate() {
        return this.firstVideoBitrate;
    }
    public int getFirstAudioBitrate() {
        return this.firstAudioBitrate;
    }
    public int getStatInterval() {
        return this.statInterval;
    }
    public int getFileSizeLimitBytes() {
        return this.fileSizeLimitBytes;
    }
    public int getStreamType() {
        return this.streamType;
    }
    public AudioType getAudioType() {
        return this.audioType;
    }
    public TextView getTvStatView() {
        return this.tvStatView;
    }
    public RemonState getRemonState() {
        return this.remonState;
    }
    public boolean isVideoCall() {
        return this.isVideoCall;
    }
    public boolean isSaveInputAudioToFile() {
        return this.saveInputAudioToFile;
    }
    public boolean isChangeAudioMode() {
        return this.isChangeAudioMode;
    }
    public boolean isDebugMode() {
        return this.debugMode;
    }
    public boolean isUseHwAcc() {
        return this.useHwAcc;
    }
    public boolean isUseExternalCapturer() {
        return this.useExternalCapturer;
    }
    public boolean isInitComplete() {
        return this.isInitComplete;
    }
    public OnInitCallback getOnInit() {
        return this.onInit;
    }
    public OnCompleteCallback getOnComplete() {
        return this.onComplete;
    }
    public OnStatCallback getOnStat() {
        return this.onStat;
    }
    public OnFetchCallback getOnFetch() {
        return this.onFetch;
    }
    public OnErrorCallback getOnError() {
        return this.onError;
    }
    public OnRemonStateInitCallback getStateInitCallback() {
        return this.stateInitCallback;
    }
    public OnSwitchCameraCallback getOnSwitchCameraDone() {
        return this.onSwitchCameraDone;
    }
    public Config.CustomVideoCapturerCreator getCustomVideoCapturerCreator() {
        return this.customVideoCapturerCreator;
    }



    // SDK Callbacks
    public interface OnInitCallback {
        void onInit();
    }
    public interface OnCompleteCallback {
        void onComplete();
    }
    public interface OnStateInitCallback {
        void onStateIniit();
    }
    public interface OnRemonStateInitCallback {
        /**
         * This is the callback type held in stateInitCallback and passed through the builder's
         * stateInitCallback setter.
         */
        void onStateInit();
    }
    public interface OnStatCallback {
        /**
         * Receives each statistics report produced for the client.
         */
        void onStat(RemonStatReport statReport);
    }
    public interface OnErrorCallback {
        void onError(RemonException e);
    }
    public interface OnFetchCallback {
        /**
         * Receives the list of rooms delivered by a fetch.
         */
        void onFetch(List<Room> rooms);
    }
    public interface OnFetchFailedCallback {
        void onFetchFailed(String msg);
    }
    public interface OnSwitchCameraCallback {
        /**
         * The argument tells whether the front camera is active after a camera switch.
         */
        void onSwitchCameraDone(boolean isFrontCam);
    }
}
