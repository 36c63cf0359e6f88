/*
 * RemonCall specializes RemonClient for a call between two peers. Its Builder gathers the shared
 * client settings plus three app callbacks, and build() copies them into a new RemonCall before
 * calling init(). Events raised by RemonClient (channel created, close, message) are posted to
 * mCallbackHandler and forwarded to whichever callback is set when the posted task runs. connect()
 * calls mRemon.connectChannel at once when isInitComplete is set, and otherwise queues it through
 * onRemonStateInitCallback. toBuilder() reverses build() by copying the settings and callbacks
 * back into a fresh Builder.
 */
package com.draroria.sdk;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.widget.TextView;

import com.draroria.sdk.data.AudioType;
import com.draroria.sdk.data.Channel;
import com.draroria.sdk.data.CloseType;
import com.draroria.sdk.util.Logger;

import org.jetbrains.annotations.NotNull;
import org.webrtc.SurfaceViewRenderer;

/**
 * This class handles a video call between two peers.
 * RemonCall extends the RemonClient class and adds the call-specific callbacks.
 */
public class RemonCall extends RemonClient {
  private static final String TAG = "RemonCall";

  /**
   * A null callback means the matching event is dropped. The lambdas read these fields when the
   * posted task runs, not when it is posted, so a setter call still affects events that are queued
   * but not yet delivered.
   */
  private OnConnectCallback onConnect = null;
  private OnMessageCallback onMessage = null;
  private OnCloseCallback onClose = null;

  /**
   * Callback for initiating a call
   */
  public interface OnConnectCallback {

    /**
     * Callback method to receive channel-id, being generated with connect() request.
     *
     * @param id channel-id.
     */

    void onConnect(String id);
  }

  /**
   * Callback to deliver any messages in each call.
   */
  public interface OnMessageCallback {

    /**
     * Callback method to receive any messages from the server.
     *
     * @param message received message.
     */

    void onMessage(String message);
  }

  /**
   * Callback to handle close event of the call.
   */
  public interface OnCloseCallback {

    /**
     * Callback method to receive close event information, when the call has closed.
     *
     * @param closeType RemonCall close type.
     */

    void onClose(CloseType closeType);
  }

  /**
   * RemonCall builder
   */
  public static class Builder extends RemonClientBuilder<Builder> {

    /**
     * Additional member variables being used by RemonCall
     */
    private OnConnectCallback onConnect = null;
    private OnMessageCallback onMessage = null;
    private OnCloseCallback onClose = null;

    /**
     * Constructor for Builder
     */
    Builder() {
      // Tags the builder with the RemonCall type, so the shared RemonClientBuilder code knows
      // which client kind it configures.
      super(RemonClientData.RemonType.RemonCall);
    }

    /**
     * Each setter stores its callback and returns this for chaining. Passing null clears a
     * callback that was set earlier.
     */
    public Builder onConnect(OnConnectCallback onConnect) {
      this.onConnect = onConnect;
      return this;
    }

    public Builder onClose(OnCloseCallback onClose) {
      this.onClose = onClose;
      return this;
    }

    public Builder onMessage(OnMessageCallback onMessage) {
      this.onMessage = onMessage;
      return this;
    }

    /**
     * Builds a RemonCall object with specified arguments and initializes the object.
     *
     * @return {@link RemonCall}
     */
    @Override
    public RemonCall build() {
      RemonCall remonCall = new RemonCall();
      // Base settings are copied before the call-specific callbacks are assigned.
      super.setDefaultValuesTo(remonCall);

      remonCall.onConnect = onConnect;
      remonCall.onClose = onClose;
      remonCall.onMessage = onMessage;
      // init() runs last, after every setting and callback has been assigned to the new object.
      remonCall.init();

      return remonCall;
    }

    @NotNull
    @Override
    public String toString() {
      // Lists every builder field, inherited ones included, for logging and debugging.
      final StringBuilder sb = new StringBuilder();
      sb.append("RemonCall.RemonCallInternalBuilder(");
      sb.append("localView=").append(localView).append(", ");
      sb.append("remoteView=").append(remoteView).append(", ");
      sb.append("serviceId=").append(serviceId).append(", ");
      sb.append("key=").append(key).append(", ");
      sb.append("restUrl=").append(restUrl).append(", ");
      sb.append("wssUrl=").append(wssUrl).append(", ");
      sb.append("videoWidth=").append(videoWidth).append(", ");
      sb.append("videoHeight=").append(videoHeight).append(", ");
      sb.append("videoFps=").append(videoFps).append(", ");
      sb.append("iceServers=").append(iceServers).append(", ");
      sb.append("logLevel=").append(logLevel).append(", ");
      sb.append("videoCodec=").append(videoCodec).append(", ");
      sb.append("audioType=").append(audioType).append(", ");
      sb.append("firstVideoBitrate=").append(firstVideoBitrate).append(", ");
      sb.append("firstAudioBitrate=").append(firstAudioBitrate).append(", ");
      sb.append("statInterval=").append(statInterval).append(", ");
      sb.append("aecDumpFilePath=").append(aecDumpFilePath).append(", ");
      sb.append("fileSizeLimitBytes=").append(fileSizeLimitBytes).append(", ");
      sb.append("isVideoCall=").append(isVideoCall).append(", ");
      sb.append("saveInputAudioToFile=").append(saveInputAudioToFile).append(", ");
      sb.append("isChangeAudioMode=").append(isChangeAudioMode).append(", ");
      sb.append("debugMode=").append(debugMode).append(", ");
      sb.append("useHwAcc=").append(useHwAcc).append(", ");
      sb.append("speakerPhone=").append(speakerPhone).append(", ");
      sb.append("logFilePath=").append(logFilePath).append(", ");
      sb.append("onInit=").append(onInit).append(", ");
      // The onConnect callback is printed under the label onCreate.
      sb.append("onCreate=").append(this.onConnect).append(", ");
      sb.append("onComplete=").append(onComplete).append(", ");
      sb.append("onClose=").append(this.onClose).append(", ");
      sb.append("onStat=").append(onStat).append(", ");
      sb.append("onMessage=").append(onMessage).append(", ");
      sb.append("onFetch=").append(onFetch).append(", ");
      sb.append("onError=").append(onError).append(", ");
      sb.append("streamType=").append(streamType).append(", ");
      sb.append("config=").append(config).append(", ");
      sb.append("remon=").append(mRemon).append(", ");
      sb.append("context=").append(context).append(", ");
      sb.append("initCallback=").append(stateInitCallback).append(", ");
      sb.append("tvStatView=").append(tvStatView).append(")");

      return sb.toString();
    }
  }

  public OnConnectCallback getOnConnect() {
    return onConnect;
  }

  /**
   * These setters can replace a callback at any time, including after build().
   */
  public void onConnect(OnConnectCallback onConnect) {
    this.onConnect = onConnect;
  }

  public OnMessageCallback getOnMessage() {
    return onMessage;
  }

  public void onMessage(OnMessageCallback onMessage) {
    this.onMessage = onMessage;
  }

  public OnCloseCallback getOnClose() {
    return onClose;
  }

  public void onClose(OnCloseCallback onClose) {
    this.onClose = onClose;
  }


  /**
   * Default constructor for RemonCall
   */
  public RemonCall() {
    // Unlike Builder.build(), this constructor does not call init(), so the object stays at
    // RemonClient's defaults until configured.
    super(RemonClientData.RemonType.RemonCall);
  }

  /**
   * Constructor for RemonCall taking every setting directly.
   * This constructor is deprecated; use the builder instead.
   */
  @Deprecated
  public RemonCall(SurfaceViewRenderer localView, SurfaceViewRenderer remoteView,
                   String serviceId, String key, String restUrl, String wssUrl, int videoWidth, int videoHeight, int videoFps,
                   String iceServers, int logLevel, String videoCodec, AudioType audioType, int firstVideoBitrate, int firstAudioBitrate, int statInterval, int fileSizeLimitBytes,
                   String aecDumpFilePath, boolean isVideoCall, boolean saveInputAudioToFile, boolean isChangeAudioMode, boolean debugMode, boolean useHwAcc, String speakerPhone, String logFilePath,
                   RemonClientData.OnInitCallback onInit, OnConnectCallback onConnect, RemonClientData.OnCompleteCallback onComplete, OnCloseCallback onClose, RemonClientData.OnStatCallback onStat, OnMessageCallback onMessage, RemonClientData.OnFetchCallback onFetch,
                   RemonClientData.OnErrorCallback onError, int streamType, Config config, com.draroria.sdk.Remon remon, Context context, RemonClientData.OnRemonStateInitCallback initCallback, TextView tvStatView) {
    // Copies each argument into the inherited fields and this class's callbacks. Like the default
    // constructor, it does not call init().
    super(RemonClientData.RemonType.RemonCall);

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

    this.streamType = streamType;
    this.config = config;
    // The passed Remon instance becomes mRemon, which fetchCalls() and connect() delegate to.
    mRemon = remon;
    this.context = context;
    stateInitCallback = initCallback;
    this.tvStatView = tvStatView;
    this.onInit = onInit;
    this.onConnect = onConnect;
    this.onComplete = onComplete;
    this.onClose = onClose;
    this.onStat = onStat;
    this.onMessage = onMessage;
    this.onFetch = onFetch;
    this.onError = onError;
  }


  /*  Interface methods  */

  /**
   * Callback function on createChannel method
   *
   * @param channel {@link Channel}
   */
  @Override
  public void onCreateChannel(Channel channel) {
    // The base class handles the channel first. Only the channel id is handed to the app, and it
    // is delivered on mCallbackHandler rather than on the calling thread. Unlike onClose and
    // onMessage, this does not check mCallbackHandler for null.
    super.onCreateChannel(channel);
    mCallbackHandler.post(() -> {
      if (onConnect != null) {
        onConnect.onConnect(channel.getId());
      }
    });
  }

  @Override
  public void onClose(CloseType closeType) {
    Logger.d(TAG, "onClose");
    // If mCallbackHandler is null, the close event is dropped without reaching the app.
    if (mCallbackHandler != null) {
      mCallbackHandler.post(() -> {
        if (onClose != null) {
          // closeType is the context's, as the session closed with it.
          onClose.onClose(closeType);
          // Clearing the callback after its first delivery means repeated close events reach the
          // app once. Example: two closes posted back to back call the callback once, and the
          // second task finds null. Calling onClose(callback) again re-arms it.
          onClose = null;
        }
      });
    }
  }

  @Override
  public void onMessage(String msg) {
    Logger.d(TAG, "onMessage");
    // Messages are not cleared after delivery, so every message reaches the callback while it
    // stays set.
    if (mCallbackHandler != null) {
      mCallbackHandler.post(() -> {
        if (onMessage != null) {
          onMessage.onMessage(msg);
        }
      });
    }
  }

  /*  callable methods  */

  /**
   * Requests the list of calls from the server.
   */
  public void fetchCalls() {
    // Delegates the request to mRemon.
    mRemon.fetchCalls();
  }

  /**
   * Connect to a call channel, waiting for initialization to finish if needed.
   *
   * @param channelId channel-id
   */
  public void connect(String channelId) {
    // When initialization is already done, the channel is joined right away. A RemonException is
    // logged with its description and not rethrown, so the caller gets no sign of failure from
    // connect() itself.
    if (isInitComplete) {
      try {
        mRemon.connectChannel(channelId);
      } catch (RemonException e) {
        Logger.e(TAG, e.getDescription());
      }
    } else {
      // Before init completes, the connect request is handed to onRemonStateInitCallback to run
      // later. The lambda captures channelId, so the id given now is the one used.
      onRemonStateInitCallback(() -> {
        try {
          mRemon.connectChannel(channelId);
        } catch (RemonException e) {
          Logger.e(TAG, e.getDescription());
        }
      });
    }
  }

  /**
   * Creates the client with the given config and connects to a call channel.
   *
   * @param channelId channel-id
   * @param config {@link Config}
   */

  public void connect(String channelId, Config config) {
    // Volume control is switched to AudioManager.STREAM_MUSIC only when the context is an
    // Activity. Other contexts skip this step.
    if (context instanceof Activity) {
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    // create(config) runs before the isInitComplete check, so the check below sees the state left
    // by create rather than the state on entry.
    create(config);

    if (isInitComplete) {
      try {
        mRemon.connectChannel(channelId);
      } catch (RemonException e) {
        Logger.e(TAG, e.getDescription());
      }
    } else {
      onRemonStateInitCallback(() -> {
        try {
          mRemon.connectChannel(channelId);
        } catch (RemonException e) {
          Logger.e(TAG, e.getDescription());
        }
      });
    }
  }

  /*  Builder methods  */

  public Builder toBuilder() {

    // set SDK initiation parameters
    Builder builder = new Builder();
    // setDefaultValuesFrom copies the base RemonClient settings; the three callbacks are added
    // after. Because onClose is cleared after the first close, toBuilder() called after a close
    // yields a builder whose onClose is null.
    builder.setDefaultValuesFrom(this);

    // deploy additional parameters
    builder.onConnect(onConnect)
            .onClose(onClose)
            .onMessage(onMessage);

    return builder;
  }

  /**
   * Builder's constructor is package-private, so builder() and remonBuilder() are how code outside
   * the package gets one.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Same result as builder(): a new, empty Builder.
   */
  public static Builder remonBuilder() {
    return new Builder();
  }
}
