package com.draroria.sdk;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import com.draroria.sdk.data.AudioType;
import com.draroria.sdk.data.Channel;
import com.draroria.sdk.data.CloseType;
import com.draroria.sdk.stat.RemonStatReport;
import com.draroria.sdk.util.Logger;
import com.draroria.sdk.util.RemonProgressDialog;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.webrtc.SurfaceViewRenderer;

/**
 * This class handles broadcasting. A caster creates a room with <i>create</i>,
 * and viewers join it with <i>join</i>.
 *
 * This class extends RemonClient and also supports switching the simulcast level
 * of the received stream.
 */
public class RemonCast extends RemonClient {
  private static final String TAG = "RemonCast";

  private static final String SIMULCAST_HIGH = "HIGH";
  private static final String SIMULCAST_MEDIUM = "MEDIUM";
  private static final String SIMULCAST_LOW = "LOW";

  /**
   * The simulcast level last requested through simulcast(); it starts at HIGH. The automatic
   * step-down on zero-frame reports is RemonClient's.
   */
  private String currentSimulcastLevel = SIMULCAST_HIGH;

  private HashMap<String, Object> meta;
  private boolean isUseAutoProgressbar = true;
  /**
   * Defaults to the empty string, but build() overwrites it with the builder's chid, which stays
   * null unless chid() was called.
   */
  private String chid = "";

  /**
   * Created at most once per instance. Dismissing the dialog does not clear this field, so a later
   * frame drop does not create a new dialog.
   */
  private RemonProgressDialog progressbar;

  private OnCreateCallback onCreate;
  private OnJoinCallback onJoin;
  private OnCloseCallback onClose;
  private OnMessageCallback onMessage;

  /**
   * Callback for creating a cast
   */
  public interface OnCreateCallback {

    /**
     * Callback method that returns channel-id
     *
     * @param id channel-id of the casting.
     */

    void onCreate(String id);
  }

  /**
   * Callback for handling viewers' join events
   */
  public interface OnJoinCallback {

    /**
     * Callback method called when the viewer has joined.
     */

    void onJoin();
  }

  /**
   * Callback for handling close event.
   */
  public interface OnCloseCallback {

    /**
     * Callback method for close event.
     */

    void onClose();
  }

  /**
   * Callback to deliver any messages from the server
   */
  public interface OnMessageCallback {

    /**
     * Callback method to receive any messages from the server.
     *
     * @param code message code.
     * @param message received message.
     */

    void onMessage(String code, String message);
  }

  /**
   * RemonCast builder
   */
  public static class Builder extends RemonClientBuilder<Builder> {

    private HashMap<String, Object> meta = null;
    private boolean isUseAutoProgressbar = true;
    private OnCreateCallback onCreate;
    private OnJoinCallback onJoin;
    private OnCloseCallback onClose;
    private OnMessageCallback onMessage;
    /**
     * Stays null unless chid() is called, and build() copies that null into the cast.
     */
    private String chid;

    /**
     * Constructor for Builder
     */
    Builder() {
      super(RemonClientData.RemonType.RemonCast);
    }

    public Builder meta(HashMap<String, Object> meta) {
      this.meta = meta;
      return this;
    }

    public Builder isUseAutoProgressbar(boolean isUseAutoProgressbar) {
      this.isUseAutoProgressbar = isUseAutoProgressbar;
      return this;
    }

    public Builder onCreate(OnCreateCallback onCreate) {
      this.onCreate = onCreate;
      return this;
    }

    public Builder onJoin(OnJoinCallback onJoin) {
      this.onJoin = onJoin;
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

    public Builder chid(String chid) {
      this.chid = chid;
      return this;
    }

    /**
     * Builds a RemonCast object with specified arguments, initializes and returns it.
     */

    @Override
    public RemonCast build() {
      RemonCast remonCast = new RemonCast();
      super.setDefaultValuesTo(remonCast);

      remonCast.meta = meta;
      remonCast.isUseAutoProgressbar = isUseAutoProgressbar;
      remonCast.onCreate = onCreate;
      remonCast.onJoin = onJoin;
      remonCast.onClose = onClose;
      remonCast.onMessage = onMessage;
      remonCast.chid = chid;

      remonCast.init();

      return remonCast;
    }

    @NotNull
    @Override
    public String toString() {
      final StringBuilder sb = new StringBuilder();
      sb.append("RemonCast.RemonCastInternalBuilder(");
      sb.append("localView=").append(localView).append(", ");
      sb.append("remoteView=").append(remoteView).append(", ");
      sb.append("serviceId=").append(serviceId).append(", ");
      sb.append("meta=").append(meta).append(", ");
      sb.append("key=").append(key).append(", ");
      sb.append("restUrl=").append(restUrl + wssUrl).append(", ");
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
      sb.append("isUseAutoProgressbar=").append(isUseAutoProgressbar).append(", ");
      sb.append("onInit=").append(onInit).append(", ");
      sb.append("onCreate=").append(onCreate).append(", ");
      sb.append("onJoin=").append(onJoin).append(", ");
      sb.append("onComplete=").append(onComplete).append(", ");
      sb.append("onClose=").append(onClose).append(", ");
      sb.append("onStat=").append(onStat).append(", ");
      sb.append("onMessage=").append(onMessage).append(", ");
      sb.append("onFetch=").append(onFetch).append(", ");
      sb.append("onError=").append(onError).append(", ");
      sb.append("streamType=").append(streamType).append(", ");
      sb.append("config=").append(config).append(", ");
      sb.append("remon=").append(mRemon).append(", ");
      sb.append("context=").append(context).append(", ");
      sb.append("initCallback=").append(stateInitCallback).append(", ");
      sb.append("chid=").append(chid).append(", ");
      sb.append("tvStatView=").append(tvStatView).append(")");

      return sb.toString();
    }
  }

  public OnCreateCallback getOnCreate() {
    return onCreate;
  }

  public void onCreate(OnCreateCallback onCreate) {
    this.onCreate = onCreate;
  }

  public OnJoinCallback getOnJoin() {
    return onJoin;
  }

  public void onJoin(OnJoinCallback onJoin) {
    this.onJoin = onJoin;
  }

  public OnCloseCallback getOnClose() {
    return onClose;
  }

  public void onClose(OnCloseCallback onClose) {
    this.onClose = onClose;
  }

  public OnMessageCallback getOnMessage() {
    return onMessage;
  }

  public void onMessage(OnMessageCallback onMessage) {
    this.onMessage = onMessage;
  }

  /**
   * Default constructor for RemonCast
   */
  public RemonCast() {
    super(RemonClientData.RemonType.RemonCast);
  }

  /**
   * RemonCast constructor
   *
   * @param isUseAutoProgressbar If true, a progress bar is shown automatically
   *                        while the viewer receives no frames.
   *                        Default value is true.
   */
  public RemonCast(boolean isUseAutoProgressbar) {
    super(RemonClientData.RemonType.RemonCast);
    // Sets only the progress-bar flag. Every other setting keeps its default, and init() is not
    // called.
    this.isUseAutoProgressbar = isUseAutoProgressbar;
  }

  /**
   * Constructor for RemonCast taking every setting directly.
   * This constructor is deprecated; use the builder instead.
   */
  @Deprecated
  public RemonCast(@Nullable SurfaceViewRenderer localView, @Nullable SurfaceViewRenderer remoteView,
                   String serviceId, HashMap<String, Object> meta, String key, String restUrl, String wssUrl,
                   int videoWidth, int videoHeight, int videoFps,
                   String iceServers, int logLevel, String videoCodec, AudioType audioType,
                   int firstVideoBitrate, int firstAudioBitrate, int statInterval, int fileSizeLimitBytes,
                   String aecDumpFilePath, boolean isVideoCall, boolean saveInputAudioToFile,
                   boolean isChangeAudioMode, boolean debugMode, boolean useHwAcc, String speakerPhone,
                   String logFilePath, boolean isUseAutoProgressbar, RemonClientData.OnInitCallback onInit, OnCreateCallback onCreate, OnJoinCallback onJoin,
                   RemonClientData.OnCompleteCallback onComplete, OnCloseCallback onClose, RemonClientData.OnStatCallback onStat, OnMessageCallback onMessage, RemonClientData.OnFetchCallback onFetch,
                   RemonClientData.OnErrorCallback onError, int streamType, Config config, com.draroria.sdk.Remon remon, Context context, RemonClientData.OnRemonStateInitCallback initCallback, String chid, TextView tvStatView) {
    // Copies every argument into its field but, unlike build(), never calls init().
    super(RemonClientData.RemonType.RemonCast);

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
    mRemon = remon;
    this.context = context;
    stateInitCallback = initCallback;
    this.tvStatView = tvStatView;

    this.meta = meta;
    this.isUseAutoProgressbar = isUseAutoProgressbar;
    this.onInit = onInit;
    this.onCreate = onCreate;
    this.onJoin = onJoin;
    this.onComplete = onComplete;
    this.onClose = onClose;
    this.onStat = onStat;
    this.onMessage = onMessage;
    this.onFetch = onFetch;
    this.onError = onError;
    this.chid = chid;
  }

  /**
   * Creates a casting room as the caster.
   * Caster mode is set in Config class.
   *
   * @param roomName room name of the casting.
   */
  public void create(String roomName) {
    // Changes the config already on this instance, so config must not be null. The flags are set
    // before the room is requested, including the deferred path.
    this.config.isCaster = true;
    this.config.isViewer = false;

    if (isInitComplete) {
      try {
        mRemon.createRoom(roomName);
      } catch (RemonException e) {
        Logger.e(TAG, e.getDescription());
      }
    } else {
      onRemonStateInitCallback(() -> {
        try {
          mRemon.createRoom(roomName);
        } catch (RemonException e) {
          Logger.e(TAG, e.getDescription());
        }
      });
    }
  }

  /**
   * Creates the client with the given config and a casting room as the caster.
   * Caster mode is set in the given Config.
   *
   * @param roomName room name of the casting.
   * @param config Config object
   */
  public void create(String roomName, Config config) {
    // The caster flags go on the given config before create(config), so the client is built in
    // caster mode.
    config.isCaster = true;
    config.isViewer = false;

    create(config);

    if (isInitComplete) {
      try {
        mRemon.createRoom(roomName);
      } catch (RemonException e) {
        Logger.e(TAG, e.getDescription());
      }
    } else {
      onRemonStateInitCallback(() -> {
        try {
          mRemon.createRoom(roomName);
        } catch (RemonException e) {
          Logger.e(TAG, e.getDescription());
        }
      });
    }
  }

  /**
   * Joins a casting room as a viewer.
   * Viewer mode is set in Config class.
   *
   * @param roomId room-id of the casting.
   */
  public void join(String roomId) {
    // Changes the config already on this instance, so config must not be null.
    this.config.isCaster = false;
    this.config.isViewer = true;

    if (isInitComplete) {
      try {
        mRemon.joinRoom(roomId);
      } catch (RemonException e) {
        Logger.e(TAG, e.getDescription());
      }
    } else {
      onRemonStateInitCallback(() -> {
        try {
          mRemon.joinRoom(roomId);
        } catch (RemonException e) {
          Logger.e(TAG, e.getDescription());
        }
      });
    }
  }

  /**
   * Creates the client with the given config and joins a casting room as a viewer.
   * Viewer mode is set in the given Config.
   *
   * @param roomId room-id of the casting.
   * @param config Config object
   */
  public void join(String roomId, Config config) {
    config.isCaster = false;
    config.isViewer = true;

    // An Activity on the config takes priority and becomes the context. Otherwise an Activity
    // context is copied onto the config.
    if (config.getActivity() != null) {
      setContext(config.getActivity());
    } else if (context != null && context instanceof Activity) {
      config.setActivity((Activity) context);
    }

    create(config);

    // Unlike create(roomName, config), this never checks isInitComplete. The join always goes
    // through onRemonStateInitCallback.
    onRemonStateInitCallback(() -> {
      try {
        mRemon.joinRoom(roomId);
      } catch (RemonException e) {
        Logger.e(TAG, e.getDescription());
      }
    });
  }


  /*  Interface methods  */

  /**
   * Callback function on createChannel method
   *
   * @param channel {@link Channel}
   */

  @Override
  public void onCreateChannel(Channel channel) {

    // Keeps only the part before the first ':', so an id "abc:1" gives chid "abc". onCreate still
    // receives the full id "abc:1".
    if (channel.getId().contains(":")) {
      this.chid = channel.getId().substring(0, channel.getId().indexOf(":"));
    } else {
      this.chid = channel.getId();
    }

    mCallbackHandler.post(() -> {
      // config.isCaster is read when the posted task runs. True fires onCreate; false fires
      // onJoin.
      if (config.isCaster) {
        if (onCreate != null) {
          onCreate.onCreate(channel.getId());
        }
      } else { // is viewer
        if (onJoin != null) {
          onJoin.onJoin();
        }
      }
    });
  }

  @Override
  public void onClose(CloseType closeType) {
    if (mCallbackHandler != null) {
      mCallbackHandler.post(() -> {
        if (onClose != null) {
          onClose.onClose();
          // Cleared after it fires, so close is delivered at most once.
          onClose = null;
        }
      });
    }
  }

  @Override
  public void onMessage(String code, String msg) {
    if (mCallbackHandler != null) {
      mCallbackHandler.post(() -> {
        if (onMessage != null) {
          onMessage.onMessage(code, msg);
        }
      });
    }
  }

  /**
   * Handles the statistic report. For a viewer of a video cast, shows a progress bar while no
   * remote frames arrive (RemonClient lowers the simulcast level), and hides the progress bar
   * once frames arrive again.
   *
   * @param report {@link RemonStatReport}
   */

  @Override
  public void onStatReport(RemonStatReport report) {
    super.onStatReport(report);

    // This applies only to a viewer of a video cast with the automatic progress bar turned on.
    // Casters and audio-only casts just get the base handling.
    if (!config.isCaster
            && isUseAutoProgressbar
            && isVideoCall) {
      // The config carries the app's context on every path; a cast made without its builder has
      // no builder context.
      Context context = config.context;

      mCallbackHandler.post(() -> {
        if (report.getRemoteFrameRate() == 0) {
          if (progressbar == null) {
            // No dialog is shown over an Activity that is finishing. A context that is not an
            // Activity gets the dialog with no such check.
            if (context instanceof Activity) {
              if (!((Activity) context).isFinishing()) {

                progressbar = new RemonProgressDialog(context);
                progressbar.execute();
              }
            } else {
              progressbar = new RemonProgressDialog(context);
              progressbar.execute();
            }
          }
        } else {
          // Frames arriving again only hide the dialog. The simulcast level is never raised back
          // up here.
          if (progressbar != null) {
            progressbar.dismissProgress();
            progressbar = null;
          }
        }
      });
    }
  }


  @Override
  public Config getBuildedConfig() {
    Config config = super.getBuildedConfig();
    config.setMeta(meta);
    return config;
  }

  /*  callable methods  */

  /**
   * Requests the list of casts from the server.
   */
  public void fetchCasts() {
    mRemon.fetchCasts();
  }

  /**
   * Changes the simulcast level of the cast.
   *
   * @param bandwithLevel target bandwidth level. This parameter can have
   *                  one of the following three levels: HIGH, MEDIUM or LOW.
   * @param chId channel-id of the cast.
   */

  public void simulcast(String bandwithLevel, String chId) {
    // The level is recorded before the request, with no check that it is HIGH, MEDIUM or LOW. Any
    // other string matches no case in onStatReport.
    currentSimulcastLevel = bandwithLevel;
    mRemon.simulcastRoom(bandwithLevel, chId);
  }

  @Override
  public String getId() {
    // Returns the stored chid: the part before any ':', or null or "" if no channel has been
    // created yet.
    return chid;
  }

  /*  Builder methods  */

  public Builder toBuilder() {

    // set SDK initiation parameters
    Builder builder = new Builder();
    // Base settings are copied first, then the cast fields, including chid and meta, which are
    // shared by reference.
    builder.setDefaultValuesFrom(this);

    // deploy additional parameters
    builder.meta(meta)
            .isUseAutoProgressbar(isUseAutoProgressbar)
            .onCreate(onCreate)
            .onJoin(onJoin)
            .onClose(onClose)
            .onMessage(onMessage)
            .chid(chid);

    return builder;
  }

  /**
   * Returns a new builder for RemonCast objects.
   */
  public static Builder builder() {
    return new Builder();
  }

  public static Builder remonBuilder() {
    return new Builder();
  }
}
