/*
 * Holds the settings for a Remon client in a fluent builder and copies them onto a RemonClient or
 * back from one. Because the builder extends RemonClientData, it starts with the same field
 * defaults, including the RemonCast overrides applied in that constructor. Each setter writes one
 * field and returns this, typed as the concrete subclass T. A subclass implements build() to make
 * the client, and the protected setDefaultValuesTo and setDefaultValuesFrom move every setting,
 * field by field, between a builder and a client.
 */
package com.draroria.sdk;

import android.content.Context;
import android.widget.TextView;

import com.draroria.sdk.data.AudioType;

import org.jetbrains.annotations.NotNull;
import org.webrtc.SurfaceViewRenderer;

/**
 * The suppression covers setters whose returned builder is ignored, which includes every step of
 * the chain inside setDefaultValuesFrom.
 */
@SuppressWarnings("UnusedReturnValue")
public abstract class RemonClientBuilder<T extends RemonClientBuilder<T>> extends RemonClientData{

    /**
     * The type goes to RemonClientData, which applies its RemonCast overrides before any setter
     * can run, so a setter called afterwards replaces an override.
     */
    RemonClientBuilder(RemonType type) {
        super(type);
    }


    /**
     * Replaces the Config that RemonClientData creates by default; passing null stores null rather
     * than keeping that default.
     */
    public T config(Config config) {
        this.config = config;
        // Every setter ends with this cast. Since T is the concrete subclass, a chain keeps access
        // to methods declared only on that subclass after any call made here.
        return (T) this;
    }

    public T remon(Remon remon) {
        this.mRemon = remon;
        return (T) this;
    }

    public T context(Context context) {
        this.context = context;
        return (T) this;
    }

    /**
     * Only the reference is stored; nothing here attaches the renderer or checks it for null, and
     * the default is null.
     */
    public T localView(SurfaceViewRenderer localView) {
        this.localView = localView;
        return (T) this;
    }

    public T remoteView(SurfaceViewRenderer remoteView) {
        this.remoteView = remoteView;
        return (T) this;
    }

    public T serviceId(String serviceId) {
        this.serviceId = serviceId;
        return (T) this;
    }

    public T key(String key) {
        this.key = key;
        return (T) this;
    }

    public T restUrl(String restUrl) {
        this.restUrl = restUrl;
        return (T) this;
    }

    public T wssUrl(String wssUrl) {
        this.wssUrl = wssUrl;
        return (T) this;
    }

    public T logUrl(String logUrl) {
        this.logUrl = logUrl;
        return (T) this;
    }

    public T videoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
        return (T) this;
    }

    public T videoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
        return (T) this;
    }

    public T videoFps(int videoFps) {
        this.videoFps = videoFps;
        return (T) this;
    }

    /**
     * The whole ICE server description is held as one string and passed on unchanged; the default
     * is text naming a single STUN server.
     */
    public T iceServers(String iceServers) {
        this.iceServers = iceServers;
        return (T) this;
    }

    public T logLevel(int logLevel) {
        this.logLevel = logLevel;
        return (T) this;
    }

    public T videoCodec(String videoCodec) {
        this.videoCodec = videoCodec;
        return (T) this;
    }

    public T audioType(AudioType audioType) {
        this.audioType = audioType;
        return (T) this;
    }

    public T firstVideoBitrate(int firstVideoBitrate) {
        this.firstVideoBitrate = firstVideoBitrate;
        return (T) this;
    }

    public T firstAudioBitrate(int firstAudioBitrate) {
        this.firstAudioBitrate = firstAudioBitrate;
        return (T) this;
    }

    public T statInterval(int statInterval) {
        this.statInterval = statInterval;
        return (T) this;
    }

    /**
     * The value is an int, so the limit cannot go above 2147483647; the default of 500000000 fits
     * within that range.
     */
    public T fileSizeLimitBytes(int fileSizeLimitBytes) {
        this.fileSizeLimitBytes = fileSizeLimitBytes;
        return (T) this;
    }

    public T aecDumpFilePath(String aecDumpFilePath) {
        this.aecDumpFilePath = aecDumpFilePath;
        return (T) this;
    }

    public T isVideoCall(boolean isVideoCall) {
        this.isVideoCall = isVideoCall;
        return (T) this;
    }

    public T saveInputAudioToFile(boolean saveInputAudioToFile) {
        this.saveInputAudioToFile = saveInputAudioToFile;
        return (T) this;
    }

    public T isChangeAudioMode(boolean isChangeAudioMode) {
        this.isChangeAudioMode = isChangeAudioMode;
        return (T) this;
    }

    public T debugMode(boolean debugMode) {
        this.debugMode = debugMode;
        return (T) this;
    }

    public T useHwAcc(boolean useHwAcc) {
        this.useHwAcc = useHwAcc;
        return (T) this;
    }

    /**
     * Takes a free-form string with no check here; the default is "AUTO".
     */
    public T speakerPhone(String speakerPhone) {
        this.speakerPhone = speakerPhone;
        return (T) this;
    }

    public T logFilePath(String logFilePath) {
        this.logFilePath = logFilePath;
        return (T) this;
    }


    public T streamType(int streamType) {
        this.streamType = streamType;
        return (T) this;
    }

    /**
     * The parameter is a boxed Boolean while the field is a primitive boolean, so passing null
     * throws NullPointerException during unboxing.
     */
    public T useExternalCapturer(Boolean useExternalCapturer) {
        this.useExternalCapturer = useExternalCapturer;
        return (T) this;
    }

    /**
     * Stored in stateInitCallback, which is typed OnRemonStateInitCallback, not the similarly
     * named OnStateInitCallback.
     */
    public T stateInitCallback(OnRemonStateInitCallback stateInitCallback) {
        this.stateInitCallback = stateInitCallback;
        return (T) this;
    }

    public T tvStatView(TextView tvStatView) {
        this.tvStatView = tvStatView;
        return (T) this;
    }

    public T onInit(OnInitCallback onInit) {
        this.onInit = onInit;
        return (T) this;
    }

    public T onComplete(OnCompleteCallback onComplete) {
        this.onComplete = onComplete;
        return (T) this;
    }

    public T onStat(OnStatCallback onStat) {
        this.onStat = onStat;
        return (T) this;
    }

    public T onFetch(OnFetchCallback onFetch) {
        this.onFetch = onFetch;
        return (T) this;
    }


    public T onError(OnErrorCallback onError) {
        this.onError = onError;
        return (T) this;
    }


    public T customVideoCapturerCreator(Config.CustomVideoCapturerCreator customVideoCapturerCreator) {
        this.customVideoCapturerCreator = customVideoCapturerCreator;
        return (T) this;
    }

    /**
     * Each concrete builder creates the client object; setDefaultValuesTo is the helper that moves
     * the collected settings onto it.
     */
    abstract public RemonClient build();

    /**
     * Assigns each builder setting to the matching field of the given client. Views, context,
     * config and callbacks are shared by reference, not duplicated. clientType, remonState,
     * isInitComplete and onSwitchCameraDone are not copied, so the client keeps its own values for
     * those. A new setting has to be added both here and in setDefaultValuesFrom, or it will not
     * reach the client.
     */
    protected void setDefaultValuesTo(@NotNull RemonClient remonClient) {
        remonClient.localView = this.localView;
        remonClient.remoteView = this.remoteView;
        remonClient.serviceId = this.serviceId;
        remonClient.key = this.key;
        remonClient.restUrl = this.restUrl;
        remonClient.wssUrl = this.wssUrl;
        remonClient.logUrl = this.logUrl;
        remonClient.videoWidth = this.videoWidth;
        remonClient.videoHeight = this.videoHeight;
        remonClient.videoFps = this.videoFps;
        remonClient.iceServers = this.iceServers;
        remonClient.logLevel = this.logLevel;
        remonClient.videoCodec = this.videoCodec;
        remonClient.audioType = this.audioType;
        remonClient.firstVideoBitrate = this.firstVideoBitrate;
        remonClient.firstAudioBitrate = this.firstAudioBitrate;
        remonClient.statInterval = this.statInterval;
        remonClient.fileSizeLimitBytes = this.fileSizeLimitBytes;
        remonClient.aecDumpFilePath = this.aecDumpFilePath;
        remonClient.isVideoCall = this.isVideoCall;
        remonClient.saveInputAudioToFile = this.saveInputAudioToFile;
        remonClient.isChangeAudioMode = this.isChangeAudioMode;
        remonClient.debugMode = this.debugMode;
        remonClient.useHwAcc = this.useHwAcc;
        remonClient.speakerPhone = this.speakerPhone;
        remonClient.logFilePath = this.logFilePath;
        remonClient.streamType = this.streamType;
        remonClient.config = this.config;
        remonClient.mRemon = this.mRemon;
        remonClient.context = this.context;
        remonClient.stateInitCallback = this.stateInitCallback;
        remonClient.tvStatView = this.tvStatView;
        remonClient.onInit = this.onInit;
        remonClient.onComplete = this.onComplete;
        remonClient.onStat = this.onStat;
        remonClient.onFetch = this.onFetch;
        remonClient.onError = this.onError;
        remonClient.useExternalCapturer = this.useExternalCapturer;
        remonClient.customVideoCapturerCreator = this.customVideoCapturerCreator;
    }

    /**
     * Reads a client's settings back into this builder through the public setters, overwriting
     * every value, including defaults from the RemonClientData constructor and nulls held by the
     * client. For example, a RemonCast builder with firstAudioBitrate 100 ends with 48 if the
     * client holds 48. The four fields that setDefaultValuesTo skips are not read here either.
     */
    protected void setDefaultValuesFrom(@NotNull RemonClient remonClient) {
        // Every setter returns this same builder, so the chain keeps writing to this object, and
        // the final result can be dropped. Each call sets its own field, so the order does not
        // matter. Passing the client's primitive useExternalCapturer to the Boolean setter boxes
        // it, so that call never receives null.
        localView(remonClient.localView)
        .remoteView(remonClient.remoteView)
        .serviceId(remonClient.serviceId)
        .key(remonClient.key)
        .restUrl(remonClient.restUrl)
        .wssUrl(remonClient.wssUrl)
        .logUrl(remonClient.logUrl)
        .videoWidth(remonClient.videoWidth)
        .videoHeight(remonClient.videoHeight)
        .videoFps(remonClient.videoFps)
        .iceServers(remonClient.iceServers)
        .logLevel(remonClient.logLevel)
        .videoCodec(remonClient.videoCodec)
        .audioType(remonClient.audioType)
        .firstVideoBitrate(remonClient.firstVideoBitrate)
        .firstAudioBitrate(remonClient.firstAudioBitrate)
        .statInterval(remonClient.statInterval)
        .fileSizeLimitBytes(remonClient.fileSizeLimitBytes)
        .aecDumpFilePath(remonClient.aecDumpFilePath)
        .fileSizeLimitBytes(remonClient.fileSizeLimitBytes)
        .isVideoCall(remonClient.isVideoCall)
        .saveInputAudioToFile(remonClient.saveInputAudioToFile)
        .isChangeAudioMode(remonClient.isChangeAudioMode)
        .debugMode(remonClient.debugMode)
        .useHwAcc(remonClient.useHwAcc)
        .speakerPhone(remonClient.speakerPhone)
        .logFilePath(remonClient.logFilePath)
        .onInit(remonClient.onInit)
        .onComplete(remonClient.onComplete)
        .onStat(remonClient.onStat)
        .onFetch(remonClient.onFetch)
        .onError(remonClient.onError)
        .streamType(remonClient.streamType)
        .config(remonClient.config)
        .remon(remonClient.mRemon)
        .context(remonClient.context)
        .stateInitCallback(remonClient.stateInitCallback)
        .tvStatView(remonClient.tvStatView)
        .useExternalCapturer(remonClient.useExternalCapturer)
        .customVideoCapturerCreator(remonClient.customVideoCapturerCreator)
        ;


    }

}
