/*
 * Wraps a Remon session behind simple calls: builder settings held in RemonClientData become a
 * Config, a Remon is built with this object as its observer, and most public controls forward to
 * it only when a Remon and its context exist. Remon reports back through the RemonObserver
 * methods, and those that reach app callbacks post them to a Handler on the main looper, so app
 * code runs on the UI thread. State changes drive the flow: INIT marks init as complete, COMPLETE
 * starts stat reporting, and CLOSE closes the Remon on the main thread. Stat reports also fill an
 * optional overlay TextView and, for viewers of video calls, step the simulcast layer down while
 * no remote frames arrive.
 */
package com.draroria.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draroria.sdk.core.PeerConnectionMediaManager;
import com.draroria.sdk.data.AudioType;
import com.draroria.sdk.data.Channel;
import com.draroria.sdk.data.ChannelType;
import com.draroria.sdk.data.CloseType;
import com.draroria.sdk.data.Room;
import com.draroria.sdk.network.RestServiceHandler;
import com.draroria.sdk.stat.RemonStatReport;
import com.draroria.sdk.util.Logger;

import java.util.List;

import org.webrtc.MediaStream;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;

/**
 * This class is intended to use Remon easily.<br>
 * If you really want to use Remon advanced, you need to use the "Remon" class.
 */
@SuppressWarnings({"unused", "UnusedReturnValue"})
public abstract class RemonClient extends RemonClientData implements RemonObserver {
    private static final String TAG = "RemonClient";
    // Starts at HIGH. onStatReport steps it down through MEDIUM and LOW to "BAD", and
    // switchSimulcastLayer can set it to any string. A value that is not one of the three
    // constants matches no case there, so automatic stepping stops.
    private String currentSimulcastLevel = SIMULCAST_HIGH;
    public static final String SIMULCAST_HIGH = "HIGH";
    public static final String SIMULCAST_MEDIUM = "MEDIUM";
    public static final String SIMULCAST_LOW = "LOW";

    Remon mRemon;
    // Last state passed to onStateChange. It stays null until the first state change.
    private RemonState remonState;
    // Set to true by the INIT branch of onStateChange or by setInitComplete.
    boolean isInitComplete = false;
    Handler mCallbackHandler;

    RemonClient(RemonType remonType) {
        super(remonType);
        // Bound to the main looper, so every posted callback runs on the UI thread whatever thread
        // the observer method was called on.
        mCallbackHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Returns a new {@link Config}.<br>
     * @return new Config {@link Config}
     */
    public Config getBuildedConfig() {
        // Builds a fresh Config on each call from the builder fields in RemonClientData. The
        // setters further down write into the held config instead of these fields, so they are not
        // read here.
        Config config = new Config();
        config.setContext(context);
        config.setLocalView(localView);
        config.setRemoteView(remoteView);
        config.setServiceId(serviceId);
        config.setKey(key);
        config.setRestHost(restUrl);
        config.setSocketUrl(wssUrl);
        config.setLogUrl(logUrl);
        config.setVideoWidth(videoWidth);
        config.setVideoHeight(videoHeight);
        config.setVideoFps(videoFps);
        config.setLogLevel(logLevel);
        config.setVideoCodec(videoCodec);
        config.setAudioType(audioType);
        config.setStartVideoBitrate(firstVideoBitrate);
        config.setAudioStartBitrate(firstAudioBitrate);
        config.setStatPeriod(statInterval);
        config.setFileSizeLimitBytes(fileSizeLimitBytes);
        config.setAecDumpFilePath(aecDumpFilePath);
        config.setVideoCall(isVideoCall);
        config.setSaveInputAudioToFile(saveInputAudioToFile);
        config.setChangeAudioMode(isChangeAudioMode);
        config.setDebug(debugMode);
        config.setVideoCodecHwAcceleration(useHwAcc);
        config.setSpeakerPhone(speakerPhone);
        config.setLogFilePath(logFilePath);
        config.setStreamType(streamType);
        config.setUseExternalCapturer(useExternalCapturer);
        config.setVideoCapturerCreator(customVideoCapturerCreator);

        return config;
    }

    // Called by the builders' build(): the Remon is made from what the builder set.
    void init() {
        // The built Config is never null, so initRemon replaces the held config with it.
        initRemon(getBuildedConfig());
    }

    void create(Config config) {
        // Uses the caller's Config as given and skips the builder fields. With null, the config
        // already held is kept.
        initRemon(config);
    }

    void initRemon(Config config) {
        // The client type comes from RemonClientData.
        initRemon(clientType, config);
    }

    // Needs mRemon set by an earlier initRemon.
    void createRoom(String roomName) throws RemonException {
        mRemon.createRoom(roomName);
    }

    void joinCast(String channelId) throws RemonException {
        mRemon.joinCast(channelId);
    }

    // The callbacks given here go straight to Remon. The onFetch field is used only by
    // onSearchRooms.
    void fetchChannelList(String roomId, OnFetchCallback onFetch, OnFetchFailedCallback onFetchFailed) {
        mRemon.fetchChannels(roomId, onFetch, onFetchFailed);
    }

    // A null config keeps the one already held. The config is verified before Remon is built. If
    // construction throws and no earlier Remon exists, onError only tells the app, because mRemon
    // is still null.
    void initRemon(RemonType type, Config config) {
        if (config != null)
            this.config = config;

        this.config.verifyConfig(type);

        try {
            mRemon = new Remon(this.config.context, this.config, this);
        } catch (RemonException e) {
            onError(e);
            // onClose has an empty body here, so what a failed start does next is left to
            // subclasses.
            onClose(CloseType.UNKNOWN);
        }
    }


    public void close() {
        // If the session is not yet closed, it is closed as MINE, meaning this side ended it. If
        // it is already CLOSE, the request is repeated as UNKNOWN.
        if (!isNull(mRemon)) {
            if(mRemon.getRemonContext().getState() != RemonState.CLOSE) {
                mRemon.getRemonContext().requestClose(CloseType.MINE);
            } else {
                mRemon.getRemonContext().requestClose(CloseType.UNKNOWN);
            }

        }
    }

    @Deprecated
    public void hardClose() {
        // Takes the same two branches as close().
        if (!isNull(mRemon)) {
            if( mRemon.getRemonContext().getState() != RemonState.CLOSE) {
                mRemon.getRemonContext().requestClose(CloseType.MINE);
            } else {
                mRemon.getRemonContext().requestClose(CloseType.UNKNOWN);
            }

        }
    }

    public void sendMessage(String msg) {
        if (!isNull(mRemon)) {
            mRemon.sendMessage(msg);
        }
    }

    public void sendMessage(String code, String msg) {
        if (!isNull(mRemon)) {
            mRemon.sendMessage(code, msg);
        }
    }

    /**
     * @deprecated You don't need to manage audio stream controller from developer.
     * @param streamType The audio stream type to use.
     */
    @Deprecated
    public void setVolumeControlStream(int streamType) {
        // The stream type is stored only when the context is an Activity. Otherwise the call
        // changes nothing.
        if (config.context != null && config.context instanceof Activity) {
            config.streamType = streamType;
        }
    }

    public void setAudioEnabled(boolean isEnabled) {
        if (!isNull(mRemon)) {
            // Applied only in the COMPLETE state, and calls in any other state are dropped. The
            // two setters below go straight to the media manager whatever the state.
            if (mRemon.getRemonContext().getState() == RemonState.COMPLETE) {
                mRemon.setAudioEnabled(isEnabled);
            }
        }
    }

    public void setLocalAudioEnabled(boolean isEnabled) {
        if (!isNull(mRemon)) {
            mRemon.getMediaManager().setLocalAudioEnabled(isEnabled);
        }
    }

    public void setRemoteAudioEnabled(boolean isEnabled) {
        if (!isNull(mRemon)) {
            mRemon.getMediaManager().setRemoteAudioEnabled(isEnabled);
        }
    }

    public void setLocalVideoEnabled(boolean isEnabled) {
        if (!isNull(mRemon)) {
            mRemon.setLocalVideoEnabled(isEnabled);
        }
    }

    public void setRemoteVideoEnabled(boolean isEnabled) {
        if (!isNull(mRemon)) {
            mRemon.setRemoteVideoEnabled(isEnabled);
        }
    }

    public void switchCamera() {
        if (!isNull(mRemon)) {
            mRemon.switchCamera();
        }
    }

    public void setAudioVolume(int value) {
        if (!isNull(mRemon)) {
            mRemon.setAudioVolume(value);
        }
    }

    public void volumeUp() {
        if (!isNull(mRemon)) {
            mRemon.setAudioVolumeUp();
        }
    }

    public void volumeDown() {
        if (!isNull(mRemon)) {
            mRemon.setAudioVolumeDown();
        }
    }

    public void pauseLocalVideo(boolean isUsedPause) {
        if (!isNull(mRemon)) {
            // true pauses local video. false restarts it through startLocalVideo.
            if (isUsedPause) {
                mRemon.pauseLocalVideo();
            } else {
                mRemon.startLocalVideo();
            }
        }
    }

    public void setMicMute(boolean isMuted) {
        if (!isNull(mRemon)) {
            mRemon.setMicMute(isMuted);
        }
    }

    public boolean showLocalVideo() {
        // Returns false when there is no Remon.
        if (!isNull(mRemon)) {
            return mRemon.showLocalvideo();
        }

        return false;
    }

    public int getHealth() {
        // Returns -1 without a Remon. Otherwise it returns the level of the health rating in the
        // stat observer's latest report data.
        return !isNull(mRemon)? mRemon.getRemonContext().getStatObserver().getReportData().getHealthRating().getLevel() : -1;
    }

    public String getId() {
        // Returns null without a Remon, whereas getChannelId returns "" in that case.
        return !isNull(mRemon) ? mRemon.getRemonContext().getChannel().getId() : null;
    }


    public void setSpeakerphoneOn(boolean useSpeakerPhone) {
        if (!isNull(mRemon)) {
            mRemon.setSpeakerphoneOn(useSpeakerPhone);
        }
    }

    public String getToken() {
        // The token is read from the config held by the Remon context, not from this.config.
        return !isNull(mRemon) ? mRemon.getRemonContext().getConfig().getToken() : null;
    }

    /**
     * Gets the channel id.
     * @return channel id string
     */
    public String getChannelId() {
        // Returns "" rather than null when there is no Remon or no channel yet; switchSimulcastLayer
        // relies on the empty length to skip the request.
        if (!isNull(mRemon) && mRemon.getRemonContext().getChannel() != null) {
            return mRemon.getRemonContext().getChannel().getId();
        }
        return "";
    }

    /**
     * Gets the video capturer.
     * @return the VideoCapturer if exists
     */
    public VideoCapturer getCapturer() {
        // Returns null until a Remon and its media manager exist. After that the capturer comes
        // from a static call, so it is not tied to this client.
        if (mRemon == null || mRemon.getMediaManager() == null) {
            return null;
        }

        // getVideoCapturer returns the same static capturer without these checks.
        return PeerConnectionMediaManager.getCapturer();
    }

    /**
     * show statistics information on the top left of the remote view
     * @param isVisible true to show / false to hide
     * @param rlRemoteView The remote layout
     */
    public void enableStatView(boolean isVisible, RelativeLayout rlRemoteView) {
        if (isVisible) {
            // The overlay needs an Activity context. Each call with true creates and adds a new
            // TextView and points tvStatView at the newest one.
            if (config.context instanceof Activity) {
                tvStatView = new TextView(config.context);

                ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                tvStatView.setLayoutParams(params);
                // Alpha 00 makes the background fully transparent. The text itself is written by
                // onStatReport.
                tvStatView.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                tvStatView.setPadding(20, 10, 10, 10);
                tvStatView.setTextColor(Color.parseColor("#FF7200"));
                tvStatView.setTextSize(13);

                rlRemoteView.addView(tvStatView);
            } else {
                Logger.w(TAG, "setted context is not Activity, it's not possible to enable stat view.");
            }

        } else {
            // Hiding removes only the view currently held in tvStatView from the layout that is
            // passed in.
            if ( tvStatView != null ) {
                rlRemoteView.removeView(tvStatView);
            }
        }
    }

    public void switchSimulcastLayer(String bandwithLevel) {
        // Only viewers switch layers, so caster sessions return at once.
        if (config.isCaster) {
            Logger.d(TAG, "switchSimulcastLayer: ignore switching layer, not viewer");
            return;
        }

        Logger.d(TAG, "switchSimulcastLayer:" + bandwithLevel);

        // The level is stored before the channel check, so onStatReport continues stepping down
        // from it even when no request is sent.
        currentSimulcastLevel = bandwithLevel;

        String channelId = getChannelId();

        if (channelId.length() > 0) {
            mRemon.simulcastRoom(bandwithLevel, channelId);
        }
    }

    /**
     * Checks if Remon is null.
     * @param remon The Remon object
     * @return if Remon is null, return true. Otherwise, return false.
     */
    private boolean isNull(Remon remon) {
        // Null checks are routed through RemonException only to log a warning: 4100 for a missing
        // Remon, 4102 for a missing context. Both return true, so each public control call made
        // before init logs one warning and does nothing.
        try {
            if (remon == null) {
                throw new RemonException(RemonError.unknown, 4100, "Remon is null");
            }

            if (remon.getRemonContext() == null) {
                throw new RemonException(RemonError.unknown, 4102, "Remon context is null");
            }
        } catch (RemonException e) {
            Logger.w(TAG, e.getDescription());
            return true;
        }

        return false;
    }

    /**
     * Gets the video capturer.
     * @return the VideoCapturer if exists
     */
    public static VideoCapturer getVideoCapturer() {
        return PeerConnectionMediaManager.getCapturer();
    }


    public Remon getRemon() {
        return mRemon;
    }

    public void setRemon(Remon remon) {
        // Replaces the reference only and calls nothing on the previous Remon.
        this.mRemon = remon;
    }

    public RemonState getRemonState() {
        // Returns null before the first state change.
        return remonState;
    }

    public void setConfig(Config config) {
        this.config = config;
    }

    public void onInit(OnInitCallback onInit) {
        // Overloads the observer onInit(String). This one only registers the app callback, which
        // the observer method reads when it runs.
        this.onInit = onInit;
    }

    public void onComplete(OnCompleteCallback onComplete) {
        // Every callback setter stores into a RemonClientData field that is read only when the
        // matching event fires, so a callback set after an event does not receive that event.
        this.onComplete = onComplete;
    }

    public void onStat(OnStatCallback onStat) {
        this.onStat = onStat;
    }

    public void onFetch(OnFetchCallback onFetch) {
        this.onFetch = onFetch;
    }

    public void onError(OnErrorCallback onError) {
        this.onError = onError;
    }

    public void onSwitchCameraDone(OnSwitchCameraCallback onSwitchCameraCallback) {
        onSwitchCameraDone = onSwitchCameraCallback;
    }

    void onRemonStateInitCallback(OnRemonStateInitCallback initCallback) {
        stateInitCallback = initCallback;
    }

    public boolean isInitComplete() {
        return isInitComplete;
    }

    public void setInitComplete(boolean initComplete) {
        isInitComplete = initComplete;
    }

    public void setTvStatView(TextView tvStatView) {
        this.tvStatView = tvStatView;
    }

    public void setContext(Context context) {
        // These setters write into the held config and not into the builder fields, so a later
        // init() replaces whatever they set with a fresh Config from getBuildedConfig. They reach
        // Remon when initRemon keeps the held config, as create(null) does.
        config.context = context;
    }

    public void setLocalView(SurfaceViewRenderer localView) {
        config.localView = localView;
    }

    public void setRemoteView(SurfaceViewRenderer remoteView) {
        config.remoteView = remoteView;
    }

    public void setServiceId(String serviceId) {
        config.serviceId = serviceId;
    }

    public void setKey(String key) {
        config.key = key;
    }

    public void setVideoCodec(String videoCodec) {
        config.videoCodec = videoCodec;
    }

    public void setAecDumpFilePath(String aecDumpFilePath) {
        config.aecDumpFilePath = aecDumpFilePath;
    }

    public void setSpeakerPhone(String speakerPhone) {
        config.speakerPhone = speakerPhone;
    }

    public void setLogFilePath(String logFilePath) {
        config.logFilePath = logFilePath;
    }

    public void setVideoWidth(int videoWidth) {
        config.videoWidth = videoWidth;
    }

    public void setVideoHeight(int videoHeight) {
        config.videoHeight = videoHeight;
    }

    public void setVideoFps(int videoFps) {
        config.videoFps = videoFps;
    }

    public void setLogLevel(int logLevel) {
        config.logLevel = logLevel;
    }

    public void setFirstVideoBitrate(int firstVideoBitrate) {
        config.videoStartBitrate = firstVideoBitrate;
    }

    public void setFirstAudioBitrate(int firstAudioBitrate) {
        config.audioStartBitrate = firstAudioBitrate;
    }

    public void setFileSizeLimitBytes(int fileSizeLimitBytes) {
        config.fileSizeLimitBytes = fileSizeLimitBytes;
    }

    /**
     * @param streamType The audio stream type to use.
     * @deprecated You don't need to manage audio stream controller from developer.
     */
    @Deprecated
    public void setStreamType(int streamType) {
        config.streamType = streamType;
    }

    public void setVideoCall(boolean isVideoCall) {
        config.videoCall = isVideoCall;
    }

    public void setSaveInputAudioToFile(boolean isSaveInputAudioToFile) {
        config.saveInputAudioToFile = isSaveInputAudioToFile;
    }

    public void setChangeAudioMode(boolean isChangeAudioMode) {
        config.isChangeAudioMode = isChangeAudioMode;
    }

    public void setDebugMode(boolean isDebugMode) {
        config.debugMode = isDebugMode;
    }

    public void setUseHwAcc(boolean useHwAcc) {
        config.videoCodecHwAcceleration = useHwAcc;
    }

    public void setFirstFrontFacing(boolean isFirstFrontFacing) {
        config.isFirstFrontFacing = isFirstFrontFacing;
    }

    public void setUseExternalCapturer(boolean useExternalCapturer) {
        config.useExternalCapturer = useExternalCapturer;
    }

    public void setAudioType(AudioType audioType) {
        config.audioType = audioType;
    }

    /**
     * @deprecated Use the ExternalCapturers.
     */
    @Deprecated
    public void setCustomVideoCapturerCreator(Config.CustomVideoCapturerCreator customVideoCapturerCreator) {
        // Unlike the config setters, this writes the RemonClientData field, so getBuildedConfig
        // passes it into the next Config.
        this.customVideoCapturerCreator = customVideoCapturerCreator;
    }

    @Override
    public final void onInit(String token) {
        // The token argument is not used. The app's onInit is looked up when the posted task runs,
        // so the callback registered by then is the one called.
        if (mCallbackHandler != null) {
            mCallbackHandler.post(() -> {
                if (onInit != null) {
                    onInit.onInit();
                }
            });
        }
    }

    @Override
    public void onCreateChannel(Channel channel) {}

    // The joining end of a call takes the same steps as the end that created the channel.
    @Override
    public void onConnectChannel(Channel channel) {
        onCreateChannel(channel);
    }

    @Override
    public void onAddLocalStream(MediaStream stream) {}
    @Override
    public final void onAddRemoteStream(MediaStream stream) {
        // Only logs here, including the audio manager status when a media manager exists. The
        // method is final, so subclasses cannot hook it.
        Logger.d(TAG, "onAddRemoteStream");

        if (mRemon != null && mRemon.getMediaManager() != null) {
            mRemon.getMediaManager().printAudioManagerStatus();
        }
    }

    @Override
    public final void onStateChange(RemonState state) {
        Logger.d(TAG, "onStateChange=" + state);
        // Stored before the switch, so getRemonState already shows the new state while the posted
        // callbacks are still queued.
        remonState = state;

        switch (state) {
            case INIT:
                // The flag is set at once on the calling thread, while the internal state-init
                // callback is posted to the main thread.
                isInitComplete = true;

                if (mCallbackHandler != null) {
                    mCallbackHandler.post(() -> {
                        if ( stateInitCallback != null) {
                            stateInitCallback.onStateInit();
                        }
                    });
                }
                break;
            case COMPLETE:
                if (mCallbackHandler != null) {
                    mCallbackHandler.post(() -> {
                        if (onComplete != null) {
                            onComplete.onComplete();
                        }
                    });
                }

                // Reporting starts on the calling thread, while onComplete is only posted, so stat
                // reports can begin before the app sees onComplete.
                mRemon.getRemonContext().getStatObserver().startReport();
                break;
            case CLOSE:
                // Remon.close runs on the main thread, and mRemon is read only when that task
                // runs.
                mCallbackHandler.post(() -> {
                    if (mRemon != null) {
                        mRemon.close();
                    }
                });
                break;
        }
    }

    @Override
    public void onSearchChannels(List<Channel> channels) {
    }

    @Override
    public void onClose(CloseType closeType) {
    }

    @Override
    public void onChannelEvent(String eventType, String sharedChannelId, String linkedChannelId) {
    }

    @Override
    public final void onSearchRooms(List<Room> rooms) {
        if (mCallbackHandler != null) {
            // Room search results reach the app through the onFetch callback on the main thread.
            mCallbackHandler.post(() -> {
                if (onFetch != null) {
                    onFetch.onFetch(rooms);
                }
            });
        }
    }

    @Override
    public final void onDisconnectChannel(String channelId) {
        Logger.d(TAG, "onDisconnectChannel");

        // The other side left, so the local session is closed with CloseType OTHER.
        mRemon.getRemonContext().requestClose(CloseType.OTHER);
    }

    // An error raised while the Remon is being built (a bad key or service id) only reaches the
    // app. Errors are dropped once the session is closed, so a late error cannot reopen or reclose
    // a finished call.
    @Override
    public final void onError(RemonException e) {
        Logger.d(TAG, "onError=" + e.getDescription());
        int errorCode = e.getErrorCode();

        if ( mRemon == null ) {
            if (onError != null) mCallbackHandler.post(() -> onError.onError(e));
            return ;
        }

        if ( mRemon.getRemonContext() != null ) {
            RemonState state = mRemon.getRemonContext().getState();

            if ( state == RemonState.CLOSE ) {
                // 이미 close 된 상태에서는 에러 콜백이 오더라도 무시한다.
                return ;
            }
        }

        // The app hears of the error before the error log is sent or the session is closed.
        if (onError != null) {
            mCallbackHandler.post(() -> {
                onError.onError(e);
            });
        }

        if ( mRemon != null && mRemon.getRemonContext() != null) {
            if (mRemon.getRemonContext().getRemonState() == null) {
                Logger.e(TAG, "onError: can not know the current remon state");
            } else {
                // The error log is sent only when the context's state object is known, through a
                // RestServiceHandler built on the same context.
                RestServiceHandler restServiceHandler = new RestServiceHandler(mRemon.getRemonContext());

                // errorLog
                mRemon.getRemonContext().getKafkaLog().setStatus(mRemon.getRemonContext().getRemonState().getState());
                mRemon.getRemonContext().getKafkaLog().setLog(e.getRemonErrorLog());
                // The numeric code is sent as text, so 4100 becomes "4100".
                mRemon.getRemonContext().getKafkaLog().setErrorCode(errorCode+"");
                mRemon.getRemonContext().getKafkaLog().setLogLevel("error");
                restServiceHandler.sendLog("log", mRemon.getRemonContext().getKafkaLog().getJsonKafkaLog());
            }

        }

        // Only these five error kinds close the session, with CloseType UNKNOWN. Any other error
        // is reported and logged, but the session stays open.
        switch (e.getRemonError()) {
            case initError:
            case iceError:
            case wsError:
            case restInitError:
            case mediaError:
                mRemon.getRemonContext().requestClose(CloseType.UNKNOWN);
                break;
        }
    }

    @Override
    public void onStatReport(RemonStatReport report) {
        // isNull also returns true when the context is missing.
        if (isNull(mRemon)) {
            return;
        }

        if (mRemon.getRemonContext() == null) {
            return ;
        }

        // Both the app's onStat and the overlay text update need an available network and a
        // registered onStat. Without onStat, the overlay is not refreshed.
        if ( mRemon.getRemonContext().isNetworkAvailable()) {
            if (onStat != null) {
                mCallbackHandler.post(() -> onStat.onStat(report));

                report.getHealthRating();

                if ( config.context instanceof Activity) {
                    if ( tvStatView != null) {
                        // The text is built on the reporting thread, and only setText is posted to
                        // the main thread.
                        String statText = "Remon State        : " + report.getCtx().getState()
                                + "\nLocal_FrameHeight  : " + report.getLocalFrameHeight() + "\n"
                                + "Local_FrameWidth   : " + report.getLocalFrameWidth() + "\n"
                                + "Local_FrameRate    : " + report.getLocalFrameRate() + "\n"
                                + "--------------------------------------\n"
                                + "Remote_FrameHeight : " + report.getRemoteFrameHeight() + "\n"
                                + "Remote_FrameWidth  : " + report.getRemoteFrameWidth() + "\n"
                                + "Remote_FrameRate   : " + report.getRemoteFrameRate() + "\n"
                                + "--------------------------------------\n"
                                + "AvailableReceiveBandwidth : " + report.getAvailableReceiveBandwidth() + "\n"
                                + "AvailableSendBandwidth    : " + report.getAvailableSendBandwidth() + "\n"
                                + "LocalVideoFractionLost    : " + report.getLocalVideoFractionLost().getValue() + "\n"
                                + "RTT                       : " + report.getRtt() + "\n"
                                + "RemoteVideoFractionLost   : " + report.getRemoteVideoFractionLost().getValue() ;




                        mCallbackHandler.post(() -> tvStatView.setText(statText));
                    }
                }
            }
        }

        // Automatic downgrade applies only to a non-caster in a video call on a VIEWER channel,
        // and it runs even when the network is reported unavailable.
        if (!config.isCaster && config.videoCall && mRemon.getRemonContext().getChannel().getType() == ChannelType.VIEWER) {
            mCallbackHandler.post(() -> {
                // Example: at HIGH, a report with remote frame rate 0 calls
                // switchSimulcastLayer(MEDIUM). The next zero report moves to LOW, and the one
                // after that sets "BAD" and logs a warning. A nonzero rate leaves the level as it
                // is, and nothing here ever steps back up.
                if (report.getRemoteFrameRate() == 0) {
                    switch (currentSimulcastLevel) {
                        case SIMULCAST_HIGH:
                            switchSimulcastLayer(SIMULCAST_MEDIUM);
                            break;
                        case SIMULCAST_MEDIUM:
                            switchSimulcastLayer(SIMULCAST_LOW);
                            break;
                        case SIMULCAST_LOW:
                            currentSimulcastLevel = "BAD";
                            Logger.w(TAG, "The network condition is too bad. Please reconnect to another network.");
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    // The message and room event hooks are empty here for subclasses to override.
    @Override
    public void onMessage(String channelId, String message) {
    }

    @Override
    public void onMessage(String message) {
    }

    @Override
    public void onRoomEvent(String eventType, String eventValue) {

    }

    @Override
    public final void onCameraSwitchDone(boolean isFrontCamera) {
        // The front-camera flag from Remon is passed on to the app on the main thread.
        mCallbackHandler.post(() -> {
            if (onSwitchCameraDone != null) {
                onSwitchCameraDone.onSwitchCameraDone(isFrontCamera);
            }
        });
    }


}
