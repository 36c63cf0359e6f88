/*
 * Wraps a Remon instance as one call object that apps configure, connect, control and close. A
 * builder collects options, fills unset ones from the static defaults and passes them all to the
 * all-argument constructor. builder().build() then runs init(), which turns the fields into a
 * Config and creates the Remon with an observer, while remonBuilder().build() skips that step. The
 * observer turns Remon state changes, errors, stats, messages and room lists into the app's
 * optional callbacks, and it keeps remonState, closeType and isInitComplete current. connect
 * either joins at once or queues the join in initCallback until the INIT state arrives, and the
 * guarded control methods do nothing when the Remon or its context is null.
 */
package com.draroria.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draroria.sdk.data.AudioType;
import com.draroria.sdk.data.Channel;
import com.draroria.sdk.data.CloseType;
import com.draroria.sdk.data.Room;
import com.draroria.sdk.network.RestServiceHandler;
import com.draroria.sdk.stat.RemonStatReport;

import java.util.List;

import org.webrtc.SurfaceViewRenderer;

/**
 * The type Remon call.
 */
public class RemonCall {

    /**
     * Options set by the builder's build(), which substitutes the static defaults for any option
     * the app did not set.
     */
    private SurfaceViewRenderer localView;
    private SurfaceViewRenderer remoteView;
    private String serviceId;
    private String key;
    private String restUrl;
    private String wssUrl;
    private int videoWidth;
    private int videoHeight;
    private int videoFps;
    private String iceServers;
    private int logLevel;
    private String videoCodec;
    private AudioType audioType;
    private int firstVideoBitrate;
    private int firstAudioBitrate;
    private int statInterval;
    private boolean isVideoCall;
    private boolean saveInputAudioToFile;
    private boolean isChangeAudioMode;
    private int fileSizeLimitBytes;
    private String aecDumpFilePath;
    private boolean debugMode;
    private boolean useHwAcc;
    private String speakerPhone;
    private String logFilePath;

    /**
     * Optional app callbacks. The observer checks each one for null before calling it, so any of
     * them can be left unset.
     */
    private onInitCallback onInit;
    private onConnectCallback onConnect;
    private onCompleteCallback onComplete;
    private onCloseCallback onClose;
    private onStatCallback onStat;
    private onMessageCallback onMessage;
    private onFetchCallback onFetch;
    private onErrorCallback onError;

    /**
     * Volume stream that getBuildedConfig hands to Config for an Activity context. A value of -2
     * skips that step there.
     */
    private int streamType;


    /**
     * Config last built by getBuildedConfig or passed to connect(roomId, config). It is replaced
     * each time either of them runs.
     */
    private Config config;
    /**
     * Current engine. It is null until init() or create(config) succeeds, which is the case isNull
     * guards against.
     */
    private Remon remon;

    private Context context;
    /**
     * Last state reported to onStateChange. It is null until the first report and is written into
     * the error log that onError sends.
     */
    private RemonState remonState;
    /**
     * Reason passed to onClose. It is MINE after close or hardClose, OTHER after a channel
     * disconnect, and UNKNOWN after iceError or wsError. Otherwise it is the context's value, read
     * when the CLOSE state arrives.
     */
    private CloseType closeType;

    /**
     * Internal action run on the INIT state after the app's onInit. connect stores its deferred
     * connectChannel call here, and a newer connect replaces an older one.
     */
    private onInitCallback initCallback = null;
    private TextView tvStatView = null;
    /**
     * Set once INIT has been seen. connect(roomId) uses it to choose between connecting now and
     * deferring.
     */
    private boolean isInitComplete = false;

    /**
     * Instantiates a new Remon call.
     */
    public RemonCall() {
    }

    /**
     * interface for callback
     */
    public interface onInitCallback { void onInit(); }
    /**
     * Receives the id of the channel reported to the observer's onCreateChannel.
     */
    public interface onConnectCallback { void onConnect(String channelId); }
    public interface onCompleteCallback { void onComplete(); }
    /**
     * Receives the stored closeType when the observer's onClose fires.
     */
    public interface onCloseCallback { void onClose(CloseType closeType); }
    public interface onStatCallback { void onStat(RemonStatReport report); }
    public interface onMessageCallback { void onMessage(String msg); }
    /**
     * Receives the room list from the observer's onSearchRooms, which is the answer to fetchCalls.
     */
    public interface onFetchCallback { void onFetch(List<Room> rooms); }
    public interface onErrorCallback { void onError(RemonException exception); }


    /**
     * builder that initializes the call on build
     * @return
     */
    public static RemonCall.Builder builder() {
        // Returns the Builder subclass, whose build() also initializes the engine. Use
        // remonBuilder() to get a call without an engine.
        return new RemonCall.Builder();
    }

    /**
     * The type Remon Call builder.
     */
    public static class Builder extends RemonCall.RemonCallInternalBuilder {
        /**
         * Instantiates a new RemonCall builder.
         */
        Builder() {
        }

        @Override
        public RemonCall build() {
            RemonCall remonCall = super.build();
            // init() reads fields that super.build() has just set, such as context and streamType,
            // so it must come after that call. Calls built this way have a Remon before build()
            // returns, unless Remon construction throws.
            remonCall.init();
            return remonCall;
        }
    }

    /**
     * Init remon.
     */
    private void init() {
        // Delegates to the no-argument create(), which derives the Config from this object's
        // fields.
        create();
    }

    /**
     * Set volume control stream.
     *
     * @param streamType      the stream type
     */

    public void setVolumeControlStream(int streamType) {
        // Only stores the stream type, and only for an Activity context. A null or non-Activity
        // context leaves streamType unchanged. The value takes effect the next time
        // getBuildedConfig builds a Config.
        if(context != null){
            if(context instanceof Activity){
                this.streamType = streamType;
            }
        }
    }

    /**
     * default setting.
     */
    private void create() {

        // With an Activity context this resets streamType to STREAM_MUSIC before getBuildedConfig
        // reads it. A call built through builder() with an Activity therefore gets STREAM_MUSIC
        // whatever streamType the builder held, -2 included.
        if(context instanceof  Activity) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
        // getBuildedConfig also stores the new Config in the config field before initRemon uses
        // it.
        initRemon(getBuildedConfig());
    }

    /**
     * create
     * @param config
     */
    private void create(Config config) {
        // Reconciles the Activity between config and this object. An Activity in config replaces
        // the context; otherwise an Activity context is copied into config. A context that is not
        // an Activity is left out of config.
        if(config.getActivity() != null) {
            setContext(config.getActivity());
        } else if(context != null){
            if(context instanceof Activity){
                config.setActivity((Activity) context);
            }
        }
        // The caller's Config is used as given, so options held in this object's fields, such as
        // streamType, are not applied on this path.
        this.config = config;
        initRemon(this.config);
    }

    /**
     * remon sdk initialize.
     */
    private void initRemon(Config config) {
        try {
            // The Remon constructor may throw RemonException. The observer passed here is where
            // this class receives state, error and data events from Remon.
            remon = new Remon(context, config, new RemonObserver() {
                @Override
                public void onStateChange(RemonState state) {
                    // Stored before the branches so that onError can log the last state seen,
                    // whatever that state was.
                    remonState = state;
                    // INIT marks the engine ready. The flag lets later connect calls proceed at
                    // once; then the app's onInit runs before the queued initCallback, so a
                    // deferred connect starts only after the app's handler returns.
                    if (state == RemonState.INIT) {
                        isInitComplete = true;
                        if(onInit != null) onInit.onInit();
                        if(initCallback != null) initCallback.onInit();
                    }else if(state == RemonState.WAIT){
                    }else if(state == RemonState.CONNECT){
                    }else if(state == RemonState.COMPLETE){
                        if(onComplete != null) onComplete.onComplete();
                    }else if(state == RemonState.FAIL){
                    }else if(state == RemonState.CLOSE){
                        // CLOSE keeps the close type recorded in the context, then soft-closes.
                        // onClose reports this value when the observer's onClose fires.
                        closeType = remon.getRemonContext().getCloseType();
                        remon.softClose();
                    }
                }

                @Override
                public void onError(RemonException e) {
                    // 1099 Unknown
                    // 1101 ice error
                    // 1102 ws error
                    int code = 1099;
                    RemonException ex = new RemonException(code, e.getDescription());
                    ex.setRemonCode(e.getRemonCode());

                    // Maps the Remon error code to the public code; for example, iceError gives
                    // 1101 and connectError gives 4205. A code that matches no branch keeps 1099.
                    // Only iceError and wsError also mark the close as UNKNOWN and soft-close the
                    // call.
                    if (e.getRemonCode() == RemonErrorCode.iceError) {
                        code = 1101;
                        // The type is set on both the context and closeType before softClose, so
                        // the close is reported as UNKNOWN.
                        remon.getRemonContext().setCloseType(CloseType.UNKNOWN);
                        closeType = CloseType.UNKNOWN;
                        remon.softClose();
                    } else if (e.getRemonCode() == RemonErrorCode.wsError) {
                        code = 1102;
                        remon.getRemonContext().setCloseType(CloseType.UNKNOWN);
                        closeType = CloseType.UNKNOWN;
                        remon.softClose();
                    } else if (e.getRemonCode() == RemonErrorCode.invalidParameterError) {
                        code = 4103;
                    } else if (e.getRemonCode() == RemonErrorCode.initError) {
                        code = 4204;
                    } else if (e.getRemonCode() == RemonErrorCode.connectError) {
                        code = 4205;
                    } else if (e.getRemonCode() == RemonErrorCode.networkChange) {
                        code = 4006;
                    } else if (e.getRemonCode() == RemonErrorCode.mediaError) {
                        code = 4307;
                    } else if (e.getRemonCode() == RemonErrorCode.unknown) {

                        code = 4099;
                    }

                    // The message puts the Remon code in parentheses before the original
                    // description, so the app sees both the source code and the mapped number.
                    ex = new RemonException(code, "(" + e.getRemonCode() + ")" + e.getDescription());
                    if(onError != null) onError.onError(ex);

                    //이슈코드 전송
                    RestServiceHandler handler = new RestServiceHandler(remon.getRemonContext());
                    // The log carries the state last seen by onStateChange (null before any) and
                    // is sent after the user's onError has returned.
                    remon.getRemonContext().getKafkaLog().setStatus(remonState == null ? null : remonState.state);
                    // Message, error code and level are filled into the context's shared log
                    // object. That object is then serialized and sent with the "log" type through
                    // a handler bound to the same context.
                    remon.getRemonContext().getKafkaLog().setLog(ex.getRemonErrorLog());
                    remon.getRemonContext().getKafkaLog().setErrorCode(code +"");
                    remon.getRemonContext().getKafkaLog().setLogLevel("error");
                    handler.sendLog("log",remon.getRemonContext().getKafkaLog().getJsonKafkaLog());
                }

                @Override
                public void onClose() {
                    // Passes closeType as the last close path stored it. It stays null until one
                    // of those paths runs.
                    if(onClose != null) onClose.onClose(closeType);
                }

                @Override
                public void onMessage(String msg) {
                    if(onMessage != null) onMessage.onMessage(msg);
                }

                @Override
                public void onCreateChannel(Channel channel) {
                    super.onCreateChannel(channel);
                    // Reports the channel id once a channel exists, after the base observer's own
                    // handling.
                    if(onConnect != null) onConnect.onConnect(channel.getId());
                }

               @Override
                public void onStatReport(RemonStatReport report) {

                    // Nothing here runs unless the network is available and onStat is set, so the
                    // on-screen stat view only updates for apps that also registered onStat.
                    if(remon.getRemonContext().isNetworkAvailable() && onStat != null) {

                        onStat.onStat(report);

                        report.getHealthRating();
                        // The overlay is refreshed only when enableStatView(true, ...) created
                        // tvStatView and the context is an Activity, which runOnUiThread needs.
                        if (context instanceof Activity && tvStatView != null) {

                            // One line per metric, with dashed separators between the local video,
                            // remote video and network figures.
                            String statText =
                                    "Remon State        : " + report.getCtx().getState() + "\n" +
                                            "Local_FrameHeight  : " + report.getLocalFrameHeight() + "\n" +
                                            "Local_FrameWidth   : " + report.getLocalFrameWidth() + "\n" +
                                            "Local_FrameRate    : " + report.getLocalFrameRate() + "\n" +
                                            "--------------------------------------" + "\n" +
                                            "Remote_FrameHeight : " + report.getRemoteFrameHeight() + "\n" +
                                            "Remote_FrameWidth  : " + report.getRemoteFrameWidth() + "\n" +
                                            "Remote_FrameRate   : " + report.getRemoteFrameRate() + "\n" +
                                            "--------------------------------------" + "\n" +
                                            "AvailableReceiveBandwidth : " + report.getAvailableReceiveBandwidth() + "\n" +
                                            "AvailableSendBandwidth    : " + report.getAvailableSendBandwidth() + "\n" +
                                            "LocalVideoFractionLost    : " + report.getLocalVideoFractionLost().getValue() + "\n" +
                                            "RTT                       : " + report.getRtt() + "\n" +
                                            "RemoteVideoFractionLost   : " + report.getRemoteVideoFractionLost().getValue();

                            ((Activity) context).runOnUiThread(() -> {
                                // Posted through runOnUiThread because Android allows view changes
                                // only on the UI thread.
                                tvStatView.setText(statText);
                            });


                        }

                    }
                }

                @Override
                public void onSearchRooms(List<Room> rooms) {
                    if(onFetch != null) onFetch.onFetch(rooms);
                }

                @Override
                public void onInit(String token) {
                    super.onInit(token);
                }

                @Override
                public void onDisconnectChannel(String body) {
                    // A channel disconnect is recorded as OTHER on the context and locally before
                    // soft-closing, so onClose reports OTHER.
                    remon.getRemonContext().setCloseType(CloseType.OTHER);
                    closeType = CloseType.OTHER;
                    remon.softClose();
                }
            });
        } catch (RemonException e) {
            // Construction failures go to the app's onError as thrown, without the code mapping
            // the observer's onError applies. Because the assignment never completed, remon keeps
            // its previous value.
            e.printStackTrace();
            if(onError != null) onError.onError(e);
        }
    }

    /**
     * Return config config.
     */
    public Config getBuildedConfig(){

        // Each call replaces the config field with a fresh Config, so any changes made to the old
        // object are dropped.
        config = new Config();
        // The volume stream is applied only for an Activity context and a value other than -2.
        // The builder default is STREAM_MUSIC, so with an Activity -2 must be set explicitly to
        // skip this step.
        if(streamType != -2 && context instanceof Activity) {
            config.setVolumeControlStream((Activity) context, streamType);
        }
        // Views, server addresses, media sizes, stat interval, dump settings and credentials are
        // copied from the fields as they stand now, defaults included.
        config.setLocalView(localView);
        config.setRemoteView(remoteView);
        config.setRestHost(restUrl);
        config.setSocketUrl(wssUrl);
        config.setVideoCall(isVideoCall);
        config.setVideoCodec(videoCodec);
        config.setAudioType(audioType);
        config.setAudioStartBitrate(firstAudioBitrate);
        config.setVideoWidth(videoWidth);
        config.setVideoHeight(videoHeight);
        config.setStatInterval(statInterval);
        config.setFileSizeLimitBytes(fileSizeLimitBytes);
        config.setAecDumpFilePath(aecDumpFilePath);
        config.setVideoFps(videoFps);
        config.setKey(key);
        config.setServiceId(serviceId);
        config.setSaveInputAudioToFile(saveInputAudioToFile);
        config.setChangeAudioMode(isChangeAudioMode);

        // Saving input audio turns on AEC dump and turns off OpenSL ES. Otherwise AEC dump is off
        // and the OpenSL ES setting is left to Config.
        if(saveInputAudioToFile){
            config.setUseOpenSLES(false);
            config.setAecDump(true);
        } else {
            config.setAecDump(false);
        }

        return config;
    }


    /**
     * connect
     * @param roomId
     */
    public void connect(String roomId) {
        // After INIT the join runs at once. Before INIT it is queued in initCallback, and only the
        // latest queued join is kept. The lambda reads the remon field when it runs, so on a
        // remonBuilder() call the join waits until a Remon is created and reaches INIT.
        if(isInitComplete){
            remon.connectChannel(roomId);
        } else {
            onInitCallback(() -> remon.connectChannel(roomId));
        }
    }

    /**
     * connect
     * @param roomId
     * @param config
     */
    public void connect(String roomId, Config config) {
        if(context instanceof Activity){
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
        // create(config) builds a new Remon each time. The join is then queued for that engine's
        // INIT rather than run at once, even if an earlier engine had already reached INIT.
        create(config);
        onInitCallback(() -> remon.connectChannel(roomId));
    } // End of connect

    /**
     * close
     */
    public void close() {
        // Marks the close as MINE on the context and locally before soft-closing, so onClose
        // reports MINE. Does nothing without an engine.
        if(!isNull(remon)) {
            remon.getRemonContext().setCloseType(CloseType.MINE);
            closeType = CloseType.MINE;
            remon.softClose();
        }
    }

    /**
     * hard close
     */
    public void hardClose() {
        // Same as close, except that it calls Remon.close instead of softClose.
        if(!isNull(remon)) {
            remon.getRemonContext().setCloseType(CloseType.MINE);
            closeType = CloseType.MINE;
            remon.close();
        }
    }

    /**
     * switch camera
     */
    public void switchCamera() {
        // Like the other control methods below, this forwards to the engine and silently does
        // nothing when isNull reports no engine or context.
        if(!isNull(remon)) remon.switchCamera();
    }

    /**
     * send message
     * @param message
     */
    public void sendMessage(String message) {
        if(!isNull(remon)) remon.sendMessage(message);
    }

    /**
     * set sound
     * @param level
     */
    public void setAudioVolume(int level) {
        if(!isNull(remon)) remon.setAudioVolume(level);
    }

    /**
     * volume up
     */
    public void volumeUp() {
        if(!isNull(remon)) remon.setAudioVolumeUp();
    }

    /**
     * volume down
     */
    public void volumeDown() {
        if(!isNull(remon)) remon.setAudioVolumeDown();
    }

    /**
     * pause
     */
    public void pauseLocalVideo(boolean pause) {
        // The if-else is the single statement under the null check, so neither branch runs without
        // an engine. Passing false restarts local video through startLocalVideo.
        if(!isNull(remon))
            if(pause) {
                 remon.pauseLocalVideo();
            } else {
                remon.startLocalVideo();
            }
    }

    /**
     * mic mute
     */
    public void setMicMute(boolean mute) {
        if(!isNull(remon)) remon.setMicMute(mute);
    }

    /**
     * show
     */
    public void showLocalVideo() {
        if(!isNull(remon)) remon.showLocalvideo();
    }

    /**
     * get connection rating
     */
    public int getHealth(){
        // Returns -1 when there is no engine. Otherwise it returns the level of the health rating
        // in the report data held by the context's stat observer.
        return !isNull(remon) ? remon.getRemonContext().getStatObserver().getReportData().getHealthRating().getLevel() : -1;
    }

    /**
     * get room id
     */
    public String getId(){
        // Channel id from the engine's context, or null when there is no engine.
        return !isNull(remon) ? remon.getRemonContext().getChannel().getId() : null;
    }

    /**
     * set speakerphone on
     */
    public void setSpeakerphoneOn(boolean speakerOn){
        if(!isNull(remon)) remon.setSpeakerphoneOn(speakerOn);
    }

    /**
     * get my id
     */
    public String getToken(){
        // Token held by the engine's Config, or null when there is no engine.
        return !isNull(remon) ? remon.getRemonContext().getConfig().getToken() : null;
    }

    /**
     * get Remon instance
     */
    private Remon getRemon() { return this.remon;}

    /**
     * set context
     */
    public void setContext(Context context) {
        // Replaces the context used by later calls; enableStatView, setVolumeControlStream and
        // connect(roomId, config) read it.
        this.context = context;
    }

    /**
     * setStatView
     * {@link Boolean } isShow : true / false
     * {@link RelativeLayout } rlRemoteView : remoteView
     */
    public void enableStatView(boolean isShow, RelativeLayout rlRemoteView){
        // Each call with true adds a new TextView to rlRemoteView, and tvStatView then points to
        // the newest one. A context must be set, because the view is created from it.
        if(isShow) {
            tvStatView = new TextView(context);
            tvStatView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // #00FFFFFF has zero alpha, so the overlay's background is transparent.
            tvStatView.setBackgroundColor(Color.parseColor("#00FFFFFF"));
            tvStatView.setPadding(20,10,10,10);
            tvStatView.setTextColor(Color.parseColor("#FF7200"));
            tvStatView.setTextSize(13);
            rlRemoteView.addView(tvStatView);
        } else {
            // Removes the view that tvStatView currently refers to, if any.
            if(tvStatView != null) rlRemoteView.removeView(tvStatView);
        }
    }

    public void fetchCalls() {
        // The rooms come back through the observer's onSearchRooms, which forwards them to
        // onFetch.
        remon.fetchCalls();
    }

    /**
     * callback for init
     * @param callback
     */
    public void onInit(onInitCallback callback){
        // Registers the app's INIT handler, which runs before any queued connect.
        onInit = callback;
    }
    private void onInitCallback(onInitCallback callback){
        // Private slot for the deferred connect. It is kept apart from onInit so that the app's
        // handler is not overwritten.
        initCallback = callback;
    }


    /**
     * callback for connect
     * @param callback
     */
    public void onConnect(onConnectCallback callback) {
        onConnect = callback;
    }

    /**
     * callback for complete
     * @param callback
     */
    public void onComplete(onCompleteCallback callback){
        onComplete = callback;
    }

    /**
     * callback for stat
     * @param callback
     */
    public void onStat(onStatCallback callback){
        // Must be set for the stat overlay to update, since onStatReport checks it first.
        onStat = callback;
    }

    /**
     * callback for close
     * @param callback
     */
    public void onClose(onCloseCallback callback){
        onClose = callback;
    }

    /**
     * callback for recv message
     * @param callback
     */
    public void onMessage(onMessageCallback callback){
        onMessage = callback;
    }

    /**
     * callback for call list
     * @param callback
     */
    public void onFetch(onFetchCallback callback){
        onFetch = callback;
    }

    /**
     * callback for error
     * @param callback
     */
    public void onError(onErrorCallback callback){
        onError = callback;
    }

    /**
     * Returns true when there is no engine or its context is null. The RemonException with code
     * 4100 is built only to print its trace and never leaves this method, so callers simply skip
     * their work.
     */
    private boolean isNull(Remon remon) {
        try {
            if(remon == null) throw new RemonException(
                    4100,
                    "Remon is null"
            );
            if(remon.getRemonContext() == null) throw new RemonException(
                    4100,
                    "Remon context is null"
            );
        } catch (RemonException e) {
            e.printRemonStackTrace();
            return true;
        }
        return false;
    }

    /**
     * Server defaults that build() uses when restUrl or wssUrl was not set.
     */
    private static String defaultRestUrl() {
        return "https://signal.draroria.com/rest/";
    }

    private static String defaultWSSUrl() {
        return "wss://signal.draroria.com/ws";
    }

    /**
     * The default capture size is 480 wide by 640 high.
     */
    private static int defaultVideoWidth() { return 480; }

    private static int defaultVideoHeight() { return 640; }

    private static int defaultVideoFps() { return 30; }

    private static String defaultICEServers() { return "{ urls: \"stun:stun.l.google.com:19302\" }"; }

    private static int defaultLogLevel() { return 4; }

    private static String defaultVideoCodec() { return "H264"; }

    /**
     * Calls default to video, the VOICE audio type, hardware acceleration and the H264 codec.
     */
    private static AudioType defaultAudioType() { return AudioType.VOICE; }

    private static int defaultFirstVideoBitrate() { return 700; }

    private static int defaultFirstAudioBitrate() { return 50; }

    /**
     * 2 * 1000 = 2000 for statInterval.
     */
    private static int defaultStatInterval() { return 2 * 1000; }

    /**
     * 500 * 1000 * 1000 = 500,000,000, which fits in an int, whose maximum is 2,147,483,647.
     */
    private static int defaultFileSizeLimitBytes() { return 500 * 1000 * 1000; }

    private static String defaultAecDumpFilePath() { return ""; }

    private static boolean defaultIsVideoCall() { return true; }

    private static boolean defaultSaveInputAudioToFile() { return false; }

    private static boolean defaultIsChangeAudioMode() { return false; }

    private static boolean defaultDebugMode() { return false; }

    private static boolean defaultUseHwAcc() { return true; }

    private static String defaultSpeakerPhone() { return "AUTO"; }

    private static String defaultLogFilePath() { return "remon.trace.log"; }

    /**
     * Because this default is not -2, getBuildedConfig applies a volume stream for an Activity
     * context unless streamType(-2) is set.
     */
    private static int defaultStreamType(){ return AudioManager.STREAM_MUSIC; }

    /**
     * builder that does not initialize the call on build
     */
    public static RemonCallInternalBuilder remonBuilder() {
        // Builds without calling init(), so the call has no Remon until connect(roomId, config)
        // creates one. Methods guarded by isNull do nothing in the meantime.
        return new RemonCallInternalBuilder();
    }

    public RemonCallInternalBuilder toBuilder() {
        // Every setter used here marks its option as set, so build() keeps these current values,
        // zero or null included, instead of the defaults. The remon, config, context and view
        // references are shared with this call, while isInitComplete, remonState and closeType are
        // not carried over. Calling build() on the result does not call init().
        return new RemonCallInternalBuilder().localView(localView).remoteView(remoteView).serviceId(serviceId).key(key)
                .restUrl(restUrl).wssUrl(wssUrl).videoWidth(videoWidth).videoHeight(videoHeight).videoFps(videoFps)
                .iceServers(iceServers).logLevel(logLevel).videoCodec(videoCodec).audioType(audioType)
                .firstVideoBitrate(firstVideoBitrate).firstAudioBitrate(firstAudioBitrate).statInterval(statInterval)
                .fileSizeLimitBytes(fileSizeLimitBytes).aecDumpFilePath(aecDumpFilePath)
                .isVideoCall(isVideoCall).saveInputAudioToFile(saveInputAudioToFile)
                .isChangeAudioMode(isChangeAudioMode).debugMode(debugMode).useHwAcc(useHwAcc)
                .speakerPhone(speakerPhone).logFilePath(logFilePath).onInit(onInit).onConnect(onConnect)
                .onComplete(onComplete).onClose(onClose).onStat(onStat).onMessage(onMessage).onFetch(onFetch)
                .onError(onError).streamType(streamType).config(config).remon(remon).context(context)
                .initCallback(initCallback).tvStatView(tvStatView);
    }

    /**
     * Stores every argument as given and runs no initialization; builder().build() adds that
     * through init().
     */
    public RemonCall(SurfaceViewRenderer localView, SurfaceViewRenderer remoteView, String serviceId, String key,
                     String restUrl, String wssUrl, int videoWidth, int videoHeight, int videoFps, String iceServers,
                     int logLevel, String videoCodec, AudioType audioType, int firstVideoBitrate, int firstAudioBitrate,
                     int statInterval, int fileSizeLimitBytes, String aecDumpFilePath, boolean isVideoCall,
                     boolean saveInputAudioToFile, boolean isChangeAudioMode, boolean debugMode, boolean useHwAcc,
                     String speakerPhone, String logFilePath, onInitCallback onInit, onConnectCallback onConnect,
                     onCompleteCallback onComplete, onCloseCallback onClose, onStatCallback onStat,
                     onMessageCallback onMessage, onFetchCallback onFetch, onErrorCallback onError, int streamType,
                     Config config, Remon remon, Context context, onInitCallback initCallback, TextView tvStatView) {
        this.localView = localView;
        this.remoteView = remoteView;
        this.serviceId = serviceId;
        this.key = key;
        this.restUrl = restUrl;
        this.wssUrl = wssUrl;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.videoFps = videoFps;
        this.iceServers = iceServers;
        this.logLevel = logLevel;
        this.videoCodec = videoCodec;
        this.audioType = audioType;
        this.firstVideoBitrate = firstVideoBitrate;
        this.firstAudioBitrate = firstAudioBitrate;
        this.statInterval = statInterval;
        this.fileSizeLimitBytes = fileSizeLimitBytes;
        this.aecDumpFilePath = aecDumpFilePath;
        this.isVideoCall = isVideoCall;
        this.saveInputAudioToFile = saveInputAudioToFile;
        this.isChangeAudioMode = isChangeAudioMode;
        this.debugMode = debugMode;
        this.useHwAcc = useHwAcc;
        this.speakerPhone = speakerPhone;
        this.logFilePath = logFilePath;
        this.onInit = onInit;
        this.onConnect = onConnect;
        this.onComplete = onComplete;
        this.onClose = onClose;
        this.onStat = onStat;
        this.onMessage = onMessage;
        this.onFetch = onFetch;
        this.onError = onError;
        this.streamType = streamType;
        this.config = config;
        this.remon = remon;
        this.context = context;
        this.initCallback = initCallback;
        this.tvStatView = tvStatView;
    }

    /**
     * Builder that falls back to the default values for options that were not set.
     */
    public static class RemonCallInternalBuilder {
        /**
         * Options mirror the call's fields. Each option that has a default also has a companion
         * ...set flag recording that its setter ran.
         */
        private SurfaceViewRenderer localView;
        private SurfaceViewRenderer remoteView;
        private String serviceId;
        private String key;
        private boolean restUrlset;
        private String restUrl;
        private boolean wssUrlset;
        private String wssUrl;
        private boolean videoWidthset;
        private int videoWidth;
        private boolean videoHeightset;
        private int videoHeight;
        private boolean videoFpsset;
        private int videoFps;
        private boolean iceServersset;
        private String iceServers;
        private boolean logLevelset;
        private int logLevel;
        private boolean videoCodecset;
        private String videoCodec;
        private boolean audioTypeset;
        private AudioType audioType;
        private boolean firstVideoBitrateset;
        private int firstVideoBitrate;
        private boolean firstAudioBitrateset;
        private int firstAudioBitrate;
        private boolean statIntervalset;
        private int statInterval;
        private boolean fileSizeLimitBytesSet;
        private int fileSizeLimitBytes;
        private boolean aecDumpFilePathSet;
        private String aecDumpFilePath;
        private boolean isVideoCallset;
        private boolean isVideoCall;
        private boolean saveInputAudioToFileset;
        private boolean saveInputAudioToFile;
        private boolean isChangeAudioModeset;
        private boolean isChangeAudioMode;
        private boolean debugModeset;
        private boolean debugMode;
        private boolean useHwAccset;
        private boolean useHwAcc;
        private boolean speakerPhoneset;
        private String speakerPhone;
        private boolean logFilePathset;
        private String logFilePath;
        private onInitCallback onInit;
        private onConnectCallback onConnect;
        private onCompleteCallback onComplete;
        private onCloseCallback onClose;
        private onStatCallback onStat;
        private onMessageCallback onMessage;
        private onFetchCallback onFetch;
        private onErrorCallback onError;
        private boolean streamTypeset;
        private int streamType;
        private Config config;
        private Remon remon;
        private Context context;
        private onInitCallback initCallback;
        private TextView tvStatView;

        /**
         * Package-private, so outside code obtains builders through builder(), remonBuilder() or
         * toBuilder().
         */
        RemonCallInternalBuilder() {
        }

        public RemonCallInternalBuilder localView(SurfaceViewRenderer localView) {
            this.localView = localView;
            return this;
        }

        public RemonCallInternalBuilder remoteView(SurfaceViewRenderer remoteView) {
            this.remoteView = remoteView;
            return this;
        }

        public RemonCallInternalBuilder serviceId(String serviceId) {
            this.serviceId = serviceId;
            return this;
        }

        public RemonCallInternalBuilder key(String key) {
            this.key = key;
            return this;
        }

        /**
         * Setting the flag lets build() keep even a null URL instead of the default.
         */
        public RemonCallInternalBuilder restUrl(String restUrl) {
            this.restUrl = restUrl;
            restUrlset = true;
            return this;
        }

        public RemonCallInternalBuilder wssUrl(String wssUrl) {
            this.wssUrl = wssUrl;
            wssUrlset = true;
            return this;
        }

        /**
         * videoWidth(0) yields width 0 in build(), not the default 480, because the flag is set.
         */
        public RemonCallInternalBuilder videoWidth(int videoWidth) {
            this.videoWidth = videoWidth;
            videoWidthset = true;
            return this;
        }

        public RemonCallInternalBuilder videoHeight(int videoHeight) {
            this.videoHeight = videoHeight;
            videoHeightset = true;
            return this;
        }

        public RemonCallInternalBuilder videoFps(int videoFps) {
            this.videoFps = videoFps;
            videoFpsset = true;
            return this;
        }

        public RemonCallInternalBuilder iceServers(String iceServers) {
            this.iceServers = iceServers;
            iceServersset = true;
            return this;
        }

        public RemonCallInternalBuilder logLevel(int logLevel) {
            this.logLevel = logLevel;
            logLevelset = true;
            return this;
        }

        public RemonCallInternalBuilder videoCodec(String videoCodec) {
            this.videoCodec = videoCodec;
            videoCodecset = true;
            return this;
        }

        public RemonCallInternalBuilder audioType(AudioType audioType) {
            this.audioType = audioType;
            audioTypeset = true;
            return this;
        }

        public RemonCallInternalBuilder firstVideoBitrate(int firstVideoBitrate) {
            this.firstVideoBitrate = firstVideoBitrate;
            firstVideoBitrateset = true;
            return this;
        }

        public RemonCallInternalBuilder firstAudioBitrate(int firstAudioBitrate) {
            this.firstAudioBitrate = firstAudioBitrate;
            firstAudioBitrateset = true;
            return this;
        }

        public RemonCallInternalBuilder statInterval(int statInterval) {
            this.statInterval = statInterval;
            statIntervalset = true;
            return this;
        }

        public RemonCallInternalBuilder fileSizeLimitBytes(int fileSizeLimitBytes) {
            this.fileSizeLimitBytes = fileSizeLimitBytes;
            fileSizeLimitBytesSet = true;
            return this;
        }

        public RemonCallInternalBuilder aecDumpFilePath(String aecDumpFilePath) {
            this.aecDumpFilePath = aecDumpFilePath;
            aecDumpFilePathSet = true;
            return this;
        }

        public RemonCallInternalBuilder isVideoCall(boolean isVideoCall) {
            this.isVideoCall = isVideoCall;
            isVideoCallset = true;
            return this;
        }

        public RemonCallInternalBuilder saveInputAudioToFile(boolean saveInputAudioToFile) {
            this.saveInputAudioToFile = saveInputAudioToFile;
            saveInputAudioToFileset = true;
            return this;
        }

        public RemonCallInternalBuilder isChangeAudioMode(boolean isChangeAudioMode) {
            this.isChangeAudioMode = isChangeAudioMode;
            isChangeAudioModeset = true;
            return this;
        }

        public RemonCallInternalBuilder debugMode(boolean debugMode) {
            this.debugMode = debugMode;
            debugModeset = true;
            return this;
        }

        public RemonCallInternalBuilder useHwAcc(boolean useHwAcc) {
            this.useHwAcc = useHwAcc;
            useHwAccset = true;
            return this;
        }

        public RemonCallInternalBuilder speakerPhone(String speakerPhone) {
            this.speakerPhone = speakerPhone;
            speakerPhoneset = true;
            return this;
        }

        public RemonCallInternalBuilder logFilePath(String logFilePath) {
            this.logFilePath = logFilePath;
            logFilePathset = true;
            return this;
        }

        /**
         * Callbacks, views, context and credentials have no default, so unset ones reach the call
         * as null.
         */
        public RemonCallInternalBuilder onInit(onInitCallback onInit) {
            this.onInit = onInit;
            return this;
        }

        public RemonCallInternalBuilder onConnect(onConnectCallback onConnect) {
            this.onConnect = onConnect;
            return this;
        }

        public RemonCallInternalBuilder onComplete(onCompleteCallback onComplete) {
            this.onComplete = onComplete;
            return this;
        }

        public RemonCallInternalBuilder onClose(onCloseCallback onClose) {
            this.onClose = onClose;
            return this;
        }

        public RemonCallInternalBuilder onStat(onStatCallback onStat) {
            this.onStat = onStat;
            return this;
        }

        public RemonCallInternalBuilder onMessage(onMessageCallback onMessage) {
            this.onMessage = onMessage;
            return this;
        }

        public RemonCallInternalBuilder onFetch(onFetchCallback onFetch) {
            this.onFetch = onFetch;
            return this;
        }

        public RemonCallInternalBuilder onError(onErrorCallback onError) {
            this.onError = onError;
            return this;
        }

        /**
         * The flag makes build() keep the given value, such as -2. Without it, build() uses
         * STREAM_MUSIC.
         */
        public RemonCallInternalBuilder streamType(int streamType) {
            this.streamType = streamType;
            streamTypeset = true;
            return this;
        }

        /**
         * config and remon are passed straight to the call. builder().build() then replaces config
         * during init(), and replaces remon too when Remon construction succeeds.
         */
        public RemonCallInternalBuilder config(Config config) {
            this.config = config;
            return this;
        }

        public RemonCallInternalBuilder remon(Remon remon) {
            this.remon = remon;
            return this;
        }

        public RemonCallInternalBuilder context(Context context) {
            this.context = context;
            return this;
        }

        public RemonCallInternalBuilder initCallback(onInitCallback initCallback) {
            this.initCallback = initCallback;
            return this;
        }

        public RemonCallInternalBuilder tvStatView(TextView tvStatView) {
            this.tvStatView = tvStatView;
            return this;
        }

        public RemonCall build() {
            // Each option that has a default takes its builder value when its flag is set, and the
            // RemonCall default otherwise. For example, an untouched builder gives width 480,
            // height 640 and fps 30.
            return new RemonCall(localView, remoteView, serviceId, key,
                    restUrlset ? restUrl : RemonCall.defaultRestUrl(),
                    wssUrlset ? wssUrl : RemonCall.defaultWSSUrl(),
                    videoWidthset ? videoWidth : RemonCall.defaultVideoWidth(),
                    videoHeightset ? videoHeight : RemonCall.defaultVideoHeight(),
                    videoFpsset ? videoFps : RemonCall.defaultVideoFps(),
                    iceServersset ? iceServers : RemonCall.defaultICEServers(),
                    logLevelset ? logLevel : RemonCall.defaultLogLevel(),
                    videoCodecset ? videoCodec : RemonCall.defaultVideoCodec(),
                    audioTypeset ? audioType : RemonCall.defaultAudioType(),
                    firstVideoBitrateset ? firstVideoBitrate : RemonCall.defaultFirstVideoBitrate(),
                    firstAudioBitrateset ? firstAudioBitrate : RemonCall.defaultFirstAudioBitrate(),
                    statIntervalset ? statInterval : RemonCall.defaultStatInterval(),
                    fileSizeLimitBytesSet ? fileSizeLimitBytes : RemonCall.defaultFileSizeLimitBytes(),
                    aecDumpFilePathSet ? aecDumpFilePath : RemonCall.defaultAecDumpFilePath(),
                    isVideoCallset ? isVideoCall : RemonCall.defaultIsVideoCall(),
                    saveInputAudioToFileset ? saveInputAudioToFile : RemonCall.defaultSaveInputAudioToFile(),
                    isChangeAudioModeset ? isChangeAudioMode : RemonCall.defaultIsChangeAudioMode(),
                    debugModeset ? debugMode : RemonCall.defaultDebugMode(),
                    useHwAccset ? useHwAcc : RemonCall.defaultUseHwAcc(),
                    speakerPhoneset ? speakerPhone : RemonCall.defaultSpeakerPhone(),
                    logFilePathset ? logFilePath : RemonCall.defaultLogFilePath(),
                    onInit, onConnect, onComplete, onClose, onStat, onMessage, onFetch, onError,
                    streamTypeset ? streamType : RemonCall.defaultStreamType(),
                    config, remon, context, initCallback, tvStatView);
        }

        @Override
        public String toString() {
            // Prints the raw builder fields, so options never set show 0, false or null rather
            // than the defaults build() would apply.
            return "RemonCall.RemonCallInternalBuilder(localView=" + localView + ", remoteView=" + remoteView
                    + ", serviceId=" + serviceId + ", key=" + key + ", restUrl=" + restUrl + ", wssUrl=" + wssUrl
                    + ", videoWidth=" + videoWidth + ", videoHeight=" + videoHeight + ", videoFps=" + videoFps
                    + ", iceServers=" + iceServers + ", logLevel=" + logLevel + ", videoCodec=" + videoCodec
                    + ", audioType=" + audioType + ", firstVideoBitrate=" + firstVideoBitrate + ", firstAudioBitrate="
                    + firstAudioBitrate + ", statInterval=" + statInterval + ", aecDumpFilePath=" + aecDumpFilePath
                    + ", fileSizeLimitBytes=" + fileSizeLimitBytes + ", isVideoCall=" + isVideoCall
                    + ", saveInputAudioToFile=" + saveInputAudioToFile + ", isChangeAudioMode=" + isChangeAudioMode
                    + ", debugMode=" + debugMode + ", useHwAcc=" + useHwAcc + ", speakerPhone=" + speakerPhone
                    + ", logFilePath=" + logFilePath + ", onInit=" + onInit + ", onCreate=" + onConnect
                    + ", onComplete=" + onComplete + ", onClose=" + onClose + ", onStat=" + onStat + ", onMessage="
                    + onMessage + ", onFetch=" + onFetch + ", onError=" + onError + ", streamType=" + streamType
                    + ", config=" + config + ", remon=" + remon + ", context=" + context + ", initCallback="
                    + initCallback + ", tvStatView=" + tvStatView + ")";
        }
    }

}
