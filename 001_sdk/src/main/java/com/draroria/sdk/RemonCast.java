/*
 * Wraps a Remon streaming session for an Android app, acting either as a broadcaster that creates
 * a room or as a viewer that joins one. Settings come from one of two places: the builders, where
 * Builder.build() turns the option fields into a Config and constructs the Remon at once, or a
 * caller-supplied Config passed to create or join. An anonymous RemonObserver turns Remon's state
 * changes, errors, stat reports and channel events into the registered callbacks. create and join
 * act directly once INIT has been seen; otherwise they park one action in initCallback for the
 * INIT handler. For viewers, stat reports with no remote frames show a progress dialog and step
 * the simulcast level down. Most control methods forward to Remon after an isNull guard.
 */
package com.draroria.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draroria.sdk.data.AudioType;
import com.draroria.sdk.data.Channel;
import com.draroria.sdk.data.Room;
import com.draroria.sdk.network.RestServiceHandler;
import com.draroria.sdk.stat.RemonStatReport;
import com.draroria.sdk.util.RemonProgressDialog;

import java.util.HashMap;
import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.webrtc.SurfaceViewRenderer;

/**
 * Instances carry two groups of state. The option fields are what getBuildedConfig copies into a
 * Config. The session fields (remon, chid, isBroadCaster, isInitComplete, remonState, progressbar,
 * currentSimulcastLevel) are updated by the observer and the control methods. Field initializers
 * run before any constructor body, so a builder-made instance also starts at simulcast level HIGH,
 * as a non-broadcaster, and not yet initialized.
 */
public class RemonCast {

    /**
     * May be null; getBuildedConfig hands it to Config as it is, together with remoteView.
     */
    @Nullable
    private SurfaceViewRenderer localView;
    @Nullable
    private SurfaceViewRenderer remoteView;
    private String key;
    private String serviceId;
    /**
     * Passed straight to Config.setMeta; the builder leaves it null unless meta(...) is called.
     */
    private HashMap<String,Object> meta;

    private String restUrl;
    private String wssUrl;
    private int videoWidth;
    private int videoHeight;
    private int videoFps;
    private String iceServers;
    private int logLevel;
    private String videoCodec;
    private AudioType audioType;
    /**
     * Start bitrates that getBuildedConfig copies into Config; the builder defaults are 700 for
     * video and 100 for audio.
     */
    private int firstVideoBitrate;
    private int firstAudioBitrate;
    private int statInterval;  // stat interval in milliseconds
    private int fileSizeLimitBytes;
    private String aecDumpFilePath;
    /**
     * Besides going into Config, this gates the stall handling in onStatReport: when it is false,
     * a zero remote frame rate neither shows the dialog nor lowers the simulcast level.
     */
    private boolean isVideoCall;
    /**
     * When true, getBuildedConfig also turns OpenSL ES off and AEC dump on; when false, it only
     * turns AEC dump off.
     */
    private boolean saveInputAudioToFile;
    private boolean isChangeAudioMode;
    private boolean debugMode;
    private boolean useHwAcc;
    private String speakerPhone; // AUTO, ON, OFF
    private String logFilePath;
    /**
     * Initialized to true here, then overwritten by the boolean constructor and by the
     * all-arguments constructor. When false, onStatReport skips both the progress dialog and the
     * automatic simulcast stepping.
     */
    private boolean isUseAutoProgressbar = true;

    /**
     * Holds the last level requested through simulcast(...), or the extra value BAD once the stall
     * handling has gone past LOW.
     */
    private String currentSimulcastLevel = "HIGH";
    private static final String SIMULCAST_HIGH = "HIGH";
    private static final String SIMULCAST_MEDIUM = "MEDIUM";
    private static final String SIMULCAST_LOW = "LOW";

    /**
     * Listener slots. Each can be set through the builder or replaced at any time with the public
     * method of the same name. A slot that is null is skipped when its event arrives.
     */
    private onInitCallback onInit;
    private onCreateCallback onCreate;
    private onJoinCallback onJoin;
    private onCompleteCallback onComplete;
    private onCloseCallback onClose;
    private onStatCallback onStat;
    private onMessageCallback onMessage;
    private onFetchCallback onFetch;
    private onErrorCallback onError;
    private onSwitchCameraCallback onSwitchCameraDone;

    /**
     * Stored by setVolumeControlStream only when the context is an Activity, and read only by
     * getBuildedConfig.
     */
    private int streamType;
    /**
     * The Config in use, either rebuilt by getBuildedConfig or supplied to create(String, Config)
     * or join(String, Config). The single-argument create and join set its isCaster flag, so they
     * need this to be non-null.
     */
    private Config config = null;

    /**
     * Null until initRemon constructs a Remon successfully; every guarded method checks it with
     * isNull first.
     */
    private Remon remon = null;
    private Context context = null;
    /**
     * A single pending action, run on INIT right after onInit. Registering another one through
     * onInitCallback replaces it, so only the latest create or join request waits.
     */
    private onInitCallback initCallback = null;

    /**
     * The channel id cut at its first colon, set in onCreateChannel and returned by getId. The
     * stall handling passes it as the id for simulcast requests.
     */
    private String chid = "";
    private TextView tvStatView = null;
    /**
     * Set to true by create and false by join before the room request is made; onCreateChannel
     * uses it to choose between onCreate and onJoin.
     */
    private boolean isBroadCaster = false;
    /**
     * Becomes true on the first INIT state and is never reset in this class. After that,
     * create(String) and join(String) call Remon at once instead of waiting.
     */
    private boolean isInitComplete = false;
    /**
     * The most recent state seen by the observer. The error handler logs its state string, or null
     * if no state has arrived yet.
     */
    private RemonState remonState;
    /**
     * Non-null only while a stall dialog is showing, which keeps at most one dialog open across
     * repeated zero-frame reports.
     */
    private RemonProgressDialog progressbar;

    /**
     * Neither this constructor nor the boolean one builds a Remon; the Config overloads of create
     * and join do that. No builder defaults are applied here, so the fields keep their Java
     * defaults, for example streamType 0 and null URLs.
     */
    public RemonCast() {

    }

    /**
     * Lets the caller turn off the stall dialog and the automatic simulcast stepping from the
     * start.
     */
    public RemonCast(boolean isUseAutoProgressbar) {
        this.isUseAutoProgressbar = isUseAutoProgressbar;
    }

    // AudioManager.STREAM_MUSIC = 3;
    // AudioManager.STREAM_RING = 2;
    public void setVolumeControlStream(int streamType) {
        // The value is stored only for an Activity context. It takes effect only the next time
        // getBuildedConfig runs, so calling this after the Remon is built does not reach that
        // Remon.
        if(context != null && context instanceof Activity) {
            this.streamType = streamType;
        }
    }

    /**
     * Builder path, called once from init() after build(). Setting STREAM_MUSIC first makes
     * getBuildedConfig register that stream with the Activity, in place of any streamType given to
     * the builder.
     */
    private void create() {
        if(context instanceof Activity) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
        initRemon(getBuildedConfig());
    }

    /**
     * Used by the Config overloads of create and join. The caller's Config is kept as it is, so
     * the option fields of this object are not copied into it, and setVolumeControlStream here
     * only changes the field.
     */
    private void create(Config config) {
        if(context instanceof Activity) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }

        this.config = config;
        initRemon(this.config);
    }

    /**
     * A RemonException from the constructor is printed, passed to onError and leaves remon as it
     * was. If remon is still null, the guarded methods return early through isNull().
     */
    private void initRemon(Config config) {
        try {
            // The observer is created once per Remon. Each callback below reads the listener
            // fields at the moment the event arrives, so listeners replaced after construction
            // still receive events.
            this.remon = new Remon(context, config, new RemonObserver() {

                @Override
                public void onStateChange(RemonState state) {
                    remonState = state;
                    // INIT runs the user's onInit before the pending initCallback, so a create or
                    // join that was deferred before init is sent after the app has seen the ready
                    // signal.
                    if (state == RemonState.INIT) {
                        isInitComplete = true;
                        if (onInit != null) {
                            onInit.onInit();
                        }

                        if (initCallback != null) {
                            initCallback.onInit();
                        }
                    } else if (state == RemonState.WAIT) {
                    } else if (state == RemonState.CONNECT) {
                    } else if (state == RemonState.COMPLETE) {
                        // Only COMPLETE is forwarded to a listener; WAIT, CONNECT, FAIL and CLOSE
                        // just update remonState above.
                        if (onComplete != null) {
                            onComplete.onComplete();
                        }
                    } else if (state == RemonState.FAIL) {
                    } else if (state == RemonState.CLOSE) {
                    }
                }

                @Override
                public void onError(RemonException e) {
                    // Remon codes map to public numbers: iceError to 1101, wsError to 1102,
                    // invalidParameterError to 4103, initError to 4204, connectError to 4205,
                    // networkChange to 4006, mediaError to 4307 and unknown to 4099. Any other
                    // code stays at 1099. For example, an iceError reaches onError as code 1101.
                    int errorCode = 1099;
                    RemonException exception = new RemonException(errorCode, e.getDescription());
                    exception.setRemonCode(e.getRemonCode());
                    if (e.getRemonCode() == RemonErrorCode.iceError) {
                        errorCode = 1101;
                    } else if (e.getRemonCode() == RemonErrorCode.wsError) {
                        errorCode = 1102;
                    } else if (e.getRemonCode() == RemonErrorCode.invalidParameterError) {
                        errorCode = 4103;
                    } else if (e.getRemonCode() == RemonErrorCode.initError) {
                        errorCode = 4204;
                    } else if (e.getRemonCode() == RemonErrorCode.connectError) {
                        errorCode = 4205;
                    } else if (e.getRemonCode() == RemonErrorCode.networkChange) {
                        errorCode = 4006;
                    } else if (e.getRemonCode() == RemonErrorCode.mediaError) {
                        errorCode = 4307;
                    } else if (e.getRemonCode() == RemonErrorCode.unknown) {
                        errorCode = 4099;
                    }
                    // The listener and the server log both get this object: the mapped code, plus
                    // the description prefixed with the Remon code in parentheses.
                    exception = new RemonException(errorCode, "(" + e.getRemonCode() + ")" + e.getDescription());

                    if(onError != null) {
                        onError.onError(exception);
                    }

                    // After the listener runs, the error also goes to the server. The Remon
                    // context's log record is filled with the current state (null before any
                    // state), the error log text, the code as a string and the level error. It is
                    // then sent as JSON with log as the first argument.
                    RestServiceHandler restServiceHandler = new RestServiceHandler(remon.getRemonContext());
                    remon.getRemonContext().getKafkaLog().setStatus(remonState == null ? null : remonState.state);
                    remon.getRemonContext().getKafkaLog().setLog(exception.getRemonErrorLog());
                    remon.getRemonContext().getKafkaLog().setErrorCode(errorCode + "");
                    remon.getRemonContext().getKafkaLog().setLogLevel("error");
                    restServiceHandler.sendLog("log", remon.getRemonContext().getKafkaLog().getJsonKafkaLog());
                }

                @Override
                public void onClose() {
                    // The listener is cleared after it runs, so onClose and onDisconnectChannel
                    // together deliver at most one close per registration. Call onClose(...) again
                    // to hear a later close.
                    if (onClose != null) {
                        onClose.onClose();
                        onClose = null;
                    }
                }

                @Override
                public void onMessage(String code, String data) {
                    if (onMessage != null) {
                        onMessage.onMessage(code, data);
                    }
                }

                @Override
                public void onStatReport(RemonStatReport statReport) {
                    // Everything below, including the stall handling and the stat overlay, runs
                    // only when an onStat listener is registered.
                    if (onStat != null) {
                        onStat.onStat(statReport);

                        // Only viewers get stall handling, and only in video calls, so a
                        // broadcaster's stream is never stepped down here. Dialogs and toasts must
                        // be created on the UI thread, hence the main-looper post, which serves
                        // any context.
                        if(!isBroadCaster && isUseAutoProgressbar == true) {
                            new Handler(Looper.getMainLooper()).post(() -> {
                                if(isVideoCall == true) {
                                    // A remote frame rate of 0 counts as a stall, and each stalled
                                    // report lowers the level by one step. Three stalled reports
                                    // take the level from HIGH to MEDIUM, to LOW, then to BAD;
                                    // they need not come in a row, because recovery does not raise
                                    // the level. At the default 2000 ms interval, three reports
                                    // span about six seconds.
                                    if (statReport.getRemoteFrameRate() == 0) {
                                        if (progressbar == null) {
                                            // A finishing Activity gets no dialog because its
                                            // window is going away; any other context always gets
                                            // one.
                                            if(context instanceof Activity) {
                                                if(((Activity) context).isFinishing() == false) {
                                                    progressbar = new RemonProgressDialog(context);
                                                    progressbar.execute();
                                                }
                                            }else {
                                                progressbar = new RemonProgressDialog(context);
                                                progressbar.execute();
                                            }
                                        }

                                        // step the simulcast level down while no remote frames arrive
                                        switch (currentSimulcastLevel) {
                                            case SIMULCAST_HIGH:
                                                // simulcast records the new level before asking
                                                // Remon, so the next stalled report continues from
                                                // that level.
                                                simulcast(SIMULCAST_MEDIUM, getId());
                                                break;
                                            case SIMULCAST_MEDIUM:
                                                simulcast(SIMULCAST_LOW, getId());
                                                break;
                                            case SIMULCAST_LOW:
                                                // On later reports BAD matches no case, so the toast
                                                // is shown once and no further simulcast request is
                                                // made.
                                                currentSimulcastLevel = "BAD";
                                                Toast.makeText(context, "The network condition is too bad. Please reconnect to another network.", Toast.LENGTH_SHORT).show();
                                                break;
                                        }
                                    } else {
                                        // When frames arrive again, the dialog is closed and the
                                        // field is cleared so that a later stall can open a new
                                        // one. The simulcast level stays where it was lowered to.
                                        if(progressbar != null) {
                                            progressbar.dismissProgress();
                                            progressbar = null;
                                        }
                                    }
                                }
                            });
                        }

                        // The text is posted through the Activity, so other contexts skip the
                        // overlay.
                        if (context instanceof Activity && tvStatView != null) {
                            // The text is built where the report arrives, and only the setText is
                            // posted, so the TextView is touched only on the UI thread.
                            String statText = "Remon State        : " + statReport.getCtx().getState() +
                                    "\nLocal_FrameHeight  : " + statReport.getLocalFrameHeight() +
                                    "\nLocal_FrameWidth   : " + statReport.getLocalFrameWidth() +
                                    "\nLocal_FrameRate    : " + statReport.getLocalFrameRate() +
                                    "\n--------------------------------------" +
                                    "\nRemote_FrameHeight : " + statReport.getRemoteFrameHeight() +
                                    "\nRemote_FrameWidth  : " + statReport.getRemoteFrameWidth() +
                                    "\nRemote_FrameRate   : " + statReport.getRemoteFrameRate() +
                                    "\n--------------------------------------" +
                                    "\nAvailableReceiveBandwidth : " + statReport.getAvailableReceiveBandwidth() +
                                    "\nAvailableSendBandwidth    : " + statReport.getAvailableSendBandwidth() +
                                    "\nLocalVideoFractionLost    : " + statReport.getLocalVideoFractionLost().getValue() +
                                    "\nRTT                       : " + statReport.getRtt() +
                                    "\nRemoteVideoFractionLost   : " + statReport.getRemoteVideoFractionLost().getValue();

                            ((Activity) context).runOnUiThread(() -> tvStatView.setText(statText));
                        }
                    }
                }

                @Override
                public void onSearchRooms(List<Room> rooms) {
                    if (onFetch != null) {
                        onFetch.onFetch(rooms);
                    }
                }

                @Override
                public void onCreateChannel(Channel channel) {
                    // The id is cut at its first colon: "abc:def:1" gives chid "abc", while "abc"
                    // stays "abc". onCreate still receives the full id.
                    if(channel.getId().contains(":") == true) {
                        chid = channel.getId().substring(0, channel.getId().indexOf(":"));
                    }else {
                        chid = channel.getId();
                    }
                    // Broadcasters hear onCreate with the channel id and viewers hear onJoin; the
                    // flag comes from the last create or join call.
                    if(isBroadCaster == true) {
                        if (onCreate != null) {
                            onCreate.onCreate(channel.getId());
                        }
                    }else {
                        if (onJoin != null) {
                            onJoin.onJoin();
                        }
                    }
                }

                @Override
                public void onDisconnectChannel(String chid) {
                    // A channel disconnect uses the same one-shot close listener as onClose.
                    if (onClose != null) {
                        onClose.onClose();
                        onClose = null;
                    }
                }

                @Override
                public void onCameraSwitchDone(boolean isFrontCamera) {
                    if (onSwitchCameraDone != null) {
                        onSwitchCameraDone.onSwitchCameraDone(isFrontCamera);
                    }
                }
            });
        } catch (RemonException e) {
            e.printStackTrace();
            if(onError != null) {
                onError.onError(e);
            }
        }
    }

    /**
     * Builds a fresh Config from the option fields on each call and stores it in config, replacing
     * whatever Config was there. An Activity context, when present, is given to Config. Views,
     * URLs, codec, audio type, bitrates, sizes, stat interval, key, service id and meta are copied
     * one to one.
     */
    public Config getBuildedConfig() {
        this.config = new Config();

        // -2 is the builder's "not set" value. With an Activity context, create() has already
        // replaced it with STREAM_MUSIC; other contexts take no volume control stream.
        if(this.streamType != -2 && context instanceof Activity) {
            this.config.setVolumeControlStream((Activity)context, this.streamType);
        }

        if(context != null && context instanceof Activity) {
            this.config.setActivity((Activity)context);
        }
        this.config.setLocalView(this.localView);
        this.config.setRemoteView(this.remoteView);
        this.config.setRestHost(this.restUrl);
        this.config.setSocketUrl(this.wssUrl);
        this.config.setVideoCodec(this.videoCodec);
        this.config.setAudioType(this.audioType);
        this.config.setStartVideoBitrate(this.firstVideoBitrate);
        this.config.setAudioStartBitrate(this.firstAudioBitrate);
        this.config.setLogLevel(this.logLevel);
        this.config.setSpeakerPhone(this.speakerPhone);
        this.config.setVideoWidth(this.videoWidth);
        this.config.setVideoHeight(this.videoHeight);
        this.config.setStatInterval(this.statInterval);
        this.config.setVideoCall(this.isVideoCall);
        this.config.setVideoFps(this.videoFps);
        this.config.setKey(this.key);
        this.config.setServiceId(this.serviceId);
        this.config.setMeta(this.meta);
        this.config.setSaveInputAudioToFile(this.saveInputAudioToFile);
        this.config.setChangeAudioMode(this.isChangeAudioMode);
        this.config.setFileSizeLimitBytes(this.fileSizeLimitBytes);
        this.config.setAecDumpFilePath(this.aecDumpFilePath);
        // Saving input audio switches OpenSL ES off and AEC dump on. When it is off, only AEC dump
        // is set, so OpenSL ES keeps whatever Config itself holds.
        if (this.saveInputAudioToFile) {
            this.config.setUseOpenSLES(false);
            this.config.setAecDump(true);
        } else {
            this.config.setAecDump(false);
        }
        return this.config;
    }

    /**
     * Marks this instance as the broadcaster and sets isCaster on the Config built at init; it
     * needs that Config to exist, as it does after Builder.build(). Before INIT, the room request
     * is parked in initCallback and sent from the INIT handler. After INIT, it goes out at once.
     */
    public void create(String roomId) {
        this.isBroadCaster = true;
        this.config.isCaster = true;
        if(isInitComplete == true){
            remon.createRoom(roomId);
        }else {
            onInitCallback(() -> remon.createRoom(roomId));
        }
    }

    /**
     * Viewer counterpart of create(String). It uses the same deferral, calls joinRoom instead of
     * createRoom, and leads to onJoin instead of onCreate when the channel arrives.
     */
    public void join(String roomId) {
        this.isBroadCaster = false;
        this.config.isCaster = false;
        if(isInitComplete == true) {
            remon.joinRoom(roomId);
        }else {
            onInitCallback(() -> remon.joinRoom(roomId));
        }
    }

    /**
     * Builds a new Remon from the given Config. The Activity is shared in one direction or the
     * other: an Activity already set on the Config becomes this object's context, otherwise an
     * Activity context of this object is put into the Config. The room request is always parked
     * for the INIT handler rather than sent at once.
     */
    public void create(String roomId, Config config) {
        this.isBroadCaster = true;
        config.isCaster = true;
        if(config.getActivity() != null) {
            setContext(config.getActivity());
        }else {
            if(this.context != null && this.context instanceof Activity) {
                config.setActivity((Activity) this.context);
            }
        }
        // create(config) constructs the Remon first; only then is the room request registered as
        // initCallback for its INIT.
        create(config);
        onInitCallback(() -> remon.createRoom(roomId));
    }

    /**
     * Viewer counterpart of create(String, Config); it ends in joinRoom when INIT arrives.
     */
    public void join(String roomId, Config config) {
        this.isBroadCaster = false;
        config.isCaster = false;
        if(config.getActivity() != null) {
            setContext(config.getActivity());
        }else {
            if(this.context != null && this.context instanceof Activity) {
                config.setActivity((Activity) this.context);
            }
        }
        create(config);
        onInitCallback(() -> remon.joinRoom(roomId));
    }

    /**
     * Returns null before a Remon is built, or if its construction failed.
     */
    public Remon getRemon() {
        return this.remon;
    }

    /**
     * Ignored when there is no Remon. It is also ignored unless the Remon context reports
     * COMPLETE, so calls made while still connecting have no effect.
     */
    public void setAudioEnabled(boolean isEnable) {
        if(isNull(this.remon) == true) return;
        if(this.remon.getRemonContext().getState() != RemonState.COMPLETE) return;

        this.remon.setAudioEnabled(isEnable);
    }

    // simulcast 레벨 설정
    public void simulcast(String quality, String id) {
        // Unlike most control methods, this has no isNull guard, so it needs a Remon. The stall
        // handling in onStatReport calls it with getId().
        this.currentSimulcastLevel = quality;
        remon.simulcastRoom(quality, id);
    }

    // 카메라를 변경한다. front/back 전환
    public void switchCamera() {
        if(isNull(this.remon) == true) return;
        this.remon.switchCamera();
    }

    // 볼륨값 지정
    public void setAudioVolume(int value) {
        if(isNull(this.remon) == true) return;
        this.remon.setAudioVolume(value);
    }

    // 볼륨값 올리기
    public void volumeUp() {
        if(isNull(this.remon) == true) return;
        this.remon.setAudioVolumeUp();
    }

    // 볼륨값 내리기
    public void volumeDown() {
        if(isNull(this.remon) == true) return;
        this.remon.setAudioVolumeDown();
    }

    // 자신의 비디오를 멈추거나 다시 시작한다
    public void pauseLocalVideo(boolean isPause) {
        if(isNull(this.remon) == true) return;
        // Passing false does more than clear a pause: it calls startLocalVideo.
        if(isPause == true) {
            this.remon.pauseLocalVideo();
        }else {
            this.remon.startLocalVideo();
        }
    }

    // 마이크를 음소거 한다.
    public void setMicMute(boolean value) {
        if(isNull(this.remon) == true) return;
        this.remon.setMicMute(value);
    }

    // 자신의 비디오 보이기
    public void showLocalVideo() {
        if(isNull(this.remon) == true) return;
        this.remon.showLocalvideo();
    }

    /**
     * Returns -1 when isNull fails; otherwise returns the level of the health rating in the latest
     * stat report data.
     */
    public int getHealth() {
        if(isNull(this.remon) == true) return -1;
        return this.remon.getRemonContext().getStatObserver().getReportData().getHealthRating().getLevel();
    }

    /**
     * The colon-stripped channel id from onCreateChannel. Until a channel arrives, it is whatever
     * the constructor set: "" for the plain constructors, or the builder's chid (null unless set)
     * for built instances.
     */
    public String getId() {
        return this.chid;
    }

    public void setSpeakerphoneOn(boolean value) {
        if(isNull(this.remon) == true) return;
        this.remon.setSpeakerphoneOn(value);
    }

    /**
     * No isNull guard, so a Remon must exist.
     */
    public void sendMessage(String code, String data) {
        this.remon.sendMessage(code, data);
    }

    /**
     * close() asks Remon for softClose, while hardClose() calls its close; both return early
     * through isNull when there is no Remon.
     */
    public void close() {
        if(isNull(this.remon) == true) return;
        remon.softClose();
    }

    public void hardClose() {
        if(isNull(this.remon) == true) return;
        remon.close();
    }

    /**
     * Returns null when isNull fails; otherwise returns the token held in the Config of the Remon
     * context.
     */
    public String getToken() {
        if(isNull(this.remon) == true) return null;
        return remon.getRemonContext().getConfig().getToken();
    }

    /**
     * Unlike getId, this returns the full channel id from the Remon context, or "" when isNull
     * fails.
     */
    public String getChannelId() {
        if(isNull(this.remon) == true) return "";
        return remon.getRemonContext().getChannel().getId();
    }

    /**
     * Affects only code that runs afterwards: getBuildedConfig, setVolumeControlStream, the stat
     * handling and enableStatView read context when they run. create(String, Config) and
     * join(String, Config) call this with the Config's Activity.
     */
    public void setContext(Context appContext) {
        this.context = appContext;
    }

    /**
     * No isNull guard. The rooms arrive later through onSearchRooms and the onFetch listener.
     */
    public void fetchCasts() {
        remon.fetchCasts();
    }

    /**
     * Adds a new TextView to the given layout, with a transparent background and orange text at
     * size 13, padded 20 on the left and 10 on the other sides. onStatReport then writes each
     * report into it for an Activity context. Passing false removes the current view from the
     * layout, while the tvStatView field keeps the reference.
     */
    public void enableStatView(boolean value, RelativeLayout rlRemoteView) {
        if(value == true) {
            tvStatView = new TextView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tvStatView.setLayoutParams(params);
            tvStatView.setBackgroundColor(Color.parseColor("#00FFFFFF"));
            tvStatView.setPadding(20, 10, 10, 10);
            tvStatView.setTextColor(Color.parseColor("#FF7200"));
            tvStatView.setTextSize(13);
            rlRemoteView.addView(tvStatView);
        }else {
            if(tvStatView != null) {
                rlRemoteView.removeView(tvStatView);
            }
        }
    }

    /**
     * Each public listener setter replaces one slot and can be called before or after the Remon
     * exists.
     */
    public void onInit(onInitCallback listener) {
        this.onInit = listener;
    }

    /**
     * Private: only create and join fill this slot, with their deferred room request.
     */
    private void onInitCallback(onInitCallback listener) {
        this.initCallback = listener;
    }

    public void onCreate(onCreateCallback listener) {
        this.onCreate = listener;
    }

    public void onJoin(onJoinCallback listener) {
        this.onJoin = listener;
    }

    public void onComplete(onCompleteCallback listener) {
        this.onComplete = listener;
    }

    public void onStat(onStatCallback listener) {
        this.onStat = listener;
    }

    public void onClose(onCloseCallback listener) {
        this.onClose = listener;
    }

    public void onMessage(onMessageCallback listener) {
        this.onMessage = listener;
    }

    public void onFetch(onFetchCallback listener) {
        this.onFetch = listener;
    }

    public void onError(onErrorCallback listener) {
        this.onError = listener;
    }

    public void onSwitchCameraDone(onSwitchCameraCallback listener) {
        this.onSwitchCameraDone = listener;
    }

    /**
     * Builder.build() creates the Remon at once; remonBuilder() below returns a builder that only
     * assembles the object.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Entry point used by Builder.build() to build the Config and the Remon.
     */
    private void init() {
        create();
    }

    /**
     * Type of the onInit listener and also of the pending initCallback action.
     */
    public interface onInitCallback {
        void onInit();
    }

    /**
     * Receives the full channel id, including the part after any colon.
     */
    public interface onCreateCallback {
        void onCreate(String chid);
    }

    public interface onJoinCallback {
        void onJoin();
    }

    public interface onCompleteCallback {
        void onComplete();
    }

    public interface onCloseCallback {
        void onClose();
    }

    public interface onStatCallback {
        void onStat(RemonStatReport statReport);
    }

    public interface onMessageCallback {
        void onMessage(String code, String data);
    }

    public interface onFetchCallback {
        void onFetch(List<Room> rooms);
    }

    // Remon 인스턴스나 컨텍스트가 null 이면 스택을 출력하고 true 를 돌려준다
    private boolean isNull(Remon r) {
        // The nulls are raised as RemonException code 4100 and caught right here, only to print
        // their stack trace; callers see just the boolean.
        try {
            if(r == null) {
                throw new RemonException(4100, "Remon is null");
            }
            if(r.getRemonContext() == null) {
                throw new RemonException(4100, "Remon context is null");
            }
            return false;
        } catch (RemonException e) {
            e.printRemonStackTrace();
            return true;
        }
    }

    public interface onErrorCallback {
        void onError(RemonException ex);
    }

    public interface onSwitchCameraCallback {
        void onSwitchCameraDone(boolean isFrontCamera);
    }

    /**
     * Defaults that RemonCastInternalBuilder.build() applies to each option whose setter was never
     * called.
     */
    private static String defaultRestUrl() {
        return "https://signal.service.example/rest/";
    }
    private static String defaultWSSUrl() {
        return "wss://signal.service.example/ws";
    }
    /**
     * The default capture size is 480 wide by 640 high, a portrait 3:4 frame, at 30 fps.
     */
    private static int defaultVideoWidth() {
        return 480;
    }
    private static int defaultVideoHeight() {
        return 640;
    }
    private static int defaultVideoFps() {
        return 30;
    }
    private static String defaultICEServers() {
        return "{ urls: \"stun:stun.l.google.com:19302\" }";
    }
    private static int defaultLogLevel() {
        return 4;
    }
    private static String defaultVideoCodec() {
        return "H264";
    }
    private static AudioType defaultAudioType() {
        return AudioType.MUSIC;
    }
    private static int defaultFirstVideoBitrate() {
        return 700;
    }
    private static int defaultFirstAudioBitrate() {
        return 100;
    }
    private static int defaultStatInterval() {
        return 2000;  // milliseconds
    }
    private static boolean defaultIsVideoCall() {
        return true;
    }
    private static boolean defaultSaveInputAudioToFile() {
        return false;
    }
    private static boolean defaultIsChangeAudioMode() {
        return true;
    }
    /**
     * 500,000,000 is below Integer.MAX_VALUE (2,147,483,647), so the int field holds it without
     * overflow.
     */
    private static int defaultFileSizeLimitBytes() {
        return 500_000_000;
    }
    private static String defaultAecDumpFilePath() {
        return "";
    }
    private static boolean defaultDebugMode() {
        return false;
    }
    private static boolean defaultUseHwAcc() {
        return true;
    }
    private static String defaultSpeakerPhone() {
        return "AUTO";
    }
    private static String defaultLogFilePath() {
        return "remon.trace.log";
    }
    private static boolean defaultIsUseAutoProgressbar() {
        return true;
    }
    private static int defaultStreamType() {
        return -2;
    }

    /**
     * Returns a builder whose build() does not call init, so no Remon is created during build().
     */
    public static RemonCastInternalBuilder remonBuilder() {
        return new RemonCastInternalBuilder();
    }

    /**
     * Copies the option fields, listeners and session objects into a new builder. Every option
     * goes through its setter, which marks it as set, so a rebuilt object keeps these values
     * instead of falling back to defaults. The simulcast level, isBroadCaster, isInitComplete,
     * remonState and the progress dialog are not carried over.
     */
    public RemonCastInternalBuilder toBuilder() {
        return new RemonCastInternalBuilder().localView(this.localView).remoteView(this.remoteView).serviceId(this.serviceId).meta(this.meta).key(this.key).restUrl(this.restUrl).wssUrl(this.wssUrl).videoWidth(this.videoWidth).videoHeight(this.videoHeight).videoFps(this.videoFps).iceServers(this.iceServers).logLevel(this.logLevel).videoCodec(this.videoCodec).audioType(this.audioType).firstVideoBitrate(this.firstVideoBitrate).firstAudioBitrate(this.firstAudioBitrate).statInterval(this.statInterval).fileSizeLimitBytes(this.fileSizeLimitBytes).aecDumpFilePath(this.aecDumpFilePath).isVideoCall(this.isVideoCall).saveInputAudioToFile(this.saveInputAudioToFile).isChangeAudioMode(this.isChangeAudioMode).debugMode(this.debugMode).useHwAcc(this.useHwAcc).speakerPhone(this.speakerPhone).logFilePath(this.logFilePath).isUseAutoProgressbar(this.isUseAutoProgressbar).onInit(this.onInit).onCreate(this.onCreate).onJoin(this.onJoin).onComplete(this.onComplete).onClose(this.onClose).onStat(this.onStat).onMessage(this.onMessage).onFetch(this.onFetch).onError(this.onError).streamType(this.streamType).config(this.config).remon(this.remon).context(this.context).initCallback(this.initCallback).chid(this.chid).tvStatView(this.tvStatView);
    }

    /**
     * All-arguments constructor used by RemonCastInternalBuilder.build(); it only assigns fields
     * and starts nothing.
     */
    public RemonCast(@Nullable SurfaceViewRenderer localView, @Nullable SurfaceViewRenderer remoteView, String serviceId, HashMap<String,Object> meta, String key, String restUrl, String wssUrl, int videoWidth, int videoHeight, int videoFps, String iceServers, int logLevel, String videoCodec, AudioType audioType, int firstVideoBitrate, int firstAudioBitrate, int statInterval, int fileSizeLimitBytes, String aecDumpFilePath, boolean isVideoCall, boolean saveInputAudioToFile, boolean isChangeAudioMode, boolean debugMode, boolean useHwAcc, String speakerPhone, String logFilePath, boolean isUseAutoProgressbar, onInitCallback onInit, onCreateCallback onCreate, onJoinCallback onJoin, onCompleteCallback onComplete, onCloseCallback onClose, onStatCallback onStat, onMessageCallback onMessage, onFetchCallback onFetch, onErrorCallback onError, int streamType, Config config, Remon remon, Context context, onInitCallback initCallback, String chid, TextView tvStatView) {
        this.localView = localView;
        this.remoteView = remoteView;
        this.serviceId = serviceId;
        this.meta = meta;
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
        this.streamType = streamType;
        this.config = config;
        this.remon = remon;
        this.context = context;
        this.initCallback = initCallback;
        this.chid = chid;
        this.tvStatView = tvStatView;
    }

    /**
     * Public builder returned by RemonCast.builder(). Its build() assembles the object and then
     * runs init(), which builds a Config from the fields and constructs the Remon.
     */
    public static class Builder extends RemonCastInternalBuilder {
        Builder() {}

        @Override
        public RemonCast build() {
            RemonCast remonCast = super.build();
            remonCast.init();
            return remonCast;
        }
    }

    /**
     * Each defaulted option has a companion flag that its setter sets. build() uses the stored
     * value when the flag is set and the matching default otherwise, so an explicit value is kept:
     * videoWidth(0) builds width 0, while no call builds 480. Options without a flag, such as key,
     * serviceId, meta, the listeners, config, remon, context and chid, stay null unless they are
     * set.
     */
    public static class RemonCastInternalBuilder {
        private SurfaceViewRenderer localView;
        private SurfaceViewRenderer remoteView;
        private String serviceId;
        private HashMap<String,Object> meta = null;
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
        private boolean isUseAutoProgressbarset;
        private boolean isUseAutoProgressbar;

        private onInitCallback onInit;
        private onCreateCallback onCreate;
        private onJoinCallback onJoin;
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
        private String chid;
        private TextView tvStatView;

        RemonCastInternalBuilder() {
        }

        public RemonCastInternalBuilder localView(SurfaceViewRenderer localView) {
            this.localView = localView;
            return this;
        }

        public RemonCastInternalBuilder remoteView(SurfaceViewRenderer remoteView) {
            this.remoteView = remoteView;
            return this;
        }

        public RemonCastInternalBuilder serviceId(String serviceId) {
            this.serviceId = serviceId;
            return this;
        }

        public RemonCastInternalBuilder meta(HashMap<String,Object> meta) {
            this.meta = meta;
            return this;
        }

        public RemonCastInternalBuilder key(String key) {
            this.key = key;
            return this;
        }

        public RemonCastInternalBuilder restUrl(String restUrl) {
            this.restUrl = restUrl;
            this.restUrlset = true;
            return this;
        }

        public RemonCastInternalBuilder wssUrl(String wssUrl) {
            this.wssUrl = wssUrl;
            this.wssUrlset = true;
            return this;
        }

        public RemonCastInternalBuilder videoWidth(int videoWidth) {
            this.videoWidth = videoWidth;
            this.videoWidthset = true;
            return this;
        }

        public RemonCastInternalBuilder videoHeight(int videoHeight) {
            this.videoHeight = videoHeight;
            this.videoHeightset = true;
            return this;
        }

        public RemonCastInternalBuilder videoFps(int videoFps) {
            this.videoFps = videoFps;
            this.videoFpsset = true;
            return this;
        }

        public RemonCastInternalBuilder iceServers(String iceServers) {
            this.iceServers = iceServers;
            this.iceServersset = true;
            return this;
        }

        public RemonCastInternalBuilder logLevel(int logLevel) {
            this.logLevel = logLevel;
            this.logLevelset = true;
            return this;
        }

        public RemonCastInternalBuilder videoCodec(String videoCodec) {
            this.videoCodec = videoCodec;
            this.videoCodecset = true;
            return this;
        }

        public RemonCastInternalBuilder audioType(AudioType audioType) {
            this.audioType = audioType;
            this.audioTypeset = true;
            return this;
        }

        public RemonCastInternalBuilder firstVideoBitrate(int firstVideoBitrate) {
            this.firstVideoBitrate = firstVideoBitrate;
            this.firstVideoBitrateset = true;
            return this;
        }

        public RemonCastInternalBuilder firstAudioBitrate(int firstAudioBitrate) {
            this.firstAudioBitrate = firstAudioBitrate;
            this.firstAudioBitrateset = true;
            return this;
        }

        public RemonCastInternalBuilder statInterval(int statInterval) {
            this.statInterval = statInterval;
            this.statIntervalset = true;
            return this;
        }

        public RemonCastInternalBuilder fileSizeLimitBytes(int fileSizeLimitBytes) {
            this.fileSizeLimitBytes = fileSizeLimitBytes;
            this.fileSizeLimitBytesSet = true;
            return this;
        }

        public RemonCastInternalBuilder aecDumpFilePath(String aecDumpFilePath) {
            this.aecDumpFilePath = aecDumpFilePath;
            this.aecDumpFilePathSet = true;
            return this;
        }

        public RemonCastInternalBuilder isVideoCall(boolean isVideoCall) {
            this.isVideoCall = isVideoCall;
            this.isVideoCallset = true;
            return this;
        }

        public RemonCastInternalBuilder saveInputAudioToFile(boolean saveInputAudioToFile) {
            this.saveInputAudioToFile = saveInputAudioToFile;
            this.saveInputAudioToFileset = true;
            return this;
        }

        public RemonCastInternalBuilder isChangeAudioMode(boolean isChangeAudioMode) {
            this.isChangeAudioMode = isChangeAudioMode;
            this.isChangeAudioModeset = true;
            return this;
        }

        public RemonCastInternalBuilder debugMode(boolean debugMode) {
            this.debugMode = debugMode;
            this.debugModeset = true;
            return this;
        }

        public RemonCastInternalBuilder useHwAcc(boolean useHwAcc) {
            this.useHwAcc = useHwAcc;
            this.useHwAccset = true;
            return this;
        }

        public RemonCastInternalBuilder speakerPhone(String speakerPhone) {
            this.speakerPhone = speakerPhone;
            this.speakerPhoneset = true;
            return this;
        }

        public RemonCastInternalBuilder logFilePath(String logFilePath) {
            this.logFilePath = logFilePath;
            this.logFilePathset = true;
            return this;
        }

        public RemonCastInternalBuilder isUseAutoProgressbar(boolean isUseAutoProgressbar) {
            this.isUseAutoProgressbar = isUseAutoProgressbar;
            this.isUseAutoProgressbarset = true;
            return this;
        }

        public RemonCastInternalBuilder onInit(onInitCallback onInit) {
            this.onInit = onInit;
            return this;
        }

        public RemonCastInternalBuilder onCreate(onCreateCallback onCreate) {
            this.onCreate = onCreate;
            return this;
        }

        public RemonCastInternalBuilder onJoin(onJoinCallback onJoin) {
            this.onJoin = onJoin;
            return this;
        }

        public RemonCastInternalBuilder onComplete(onCompleteCallback onComplete) {
            this.onComplete = onComplete;
            return this;
        }

        public RemonCastInternalBuilder onClose(onCloseCallback onClose) {
            this.onClose = onClose;
            return this;
        }

        public RemonCastInternalBuilder onStat(onStatCallback onStat) {
            this.onStat = onStat;
            return this;
        }

        public RemonCastInternalBuilder onMessage(onMessageCallback onMessage) {
            this.onMessage = onMessage;
            return this;
        }

        public RemonCastInternalBuilder onFetch(onFetchCallback onFetch) {
            this.onFetch = onFetch;
            return this;
        }

        public RemonCastInternalBuilder onError(onErrorCallback onError) {
            this.onError = onError;
            return this;
        }

        /**
         * The stream type has a flag like the options, so an unset stream type becomes -2.
         */
        public RemonCastInternalBuilder streamType(int streamType) {
            this.streamType = streamType;
            this.streamTypeset = true;
            return this;
        }

        public RemonCastInternalBuilder config(Config config) {
            this.config = config;
            return this;
        }

        public RemonCastInternalBuilder remon(Remon remon) {
            this.remon = remon;
            return this;
        }

        /**
         * Needed for anything Activity-specific. Without it, context stays null, so the Activity
         * steps in create() and getBuildedConfig are skipped and Remon is constructed with a null
         * context.
         */
        public RemonCastInternalBuilder context(Context context) {
            this.context = context;
            return this;
        }

        public RemonCastInternalBuilder initCallback(onInitCallback initCallback) {
            this.initCallback = initCallback;
            return this;
        }

        public RemonCastInternalBuilder chid(String chid) {
            this.chid = chid;
            return this;
        }

        public RemonCastInternalBuilder tvStatView(TextView tvStatView) {
            this.tvStatView = tvStatView;
            return this;
        }

        /**
         * The argument order must match the all-arguments constructor one to one. A swapped pair
         * of same-typed values, such as videoWidth and videoHeight, would still compile.
         */
        public RemonCast build() {
            return new RemonCast(this.localView, this.remoteView, this.serviceId, this.meta, this.key, restUrlset ? this.restUrl : RemonCast.defaultRestUrl(), wssUrlset ? this.wssUrl : RemonCast.defaultWSSUrl(), videoWidthset ? this.videoWidth : RemonCast.defaultVideoWidth(), videoHeightset ? this.videoHeight : RemonCast.defaultVideoHeight(), videoFpsset ? this.videoFps : RemonCast.defaultVideoFps(), iceServersset ? this.iceServers : RemonCast.defaultICEServers(), logLevelset ? this.logLevel : RemonCast.defaultLogLevel(), videoCodecset ? this.videoCodec : RemonCast.defaultVideoCodec(), audioTypeset ? this.audioType : RemonCast.defaultAudioType(), firstVideoBitrateset ? this.firstVideoBitrate : RemonCast.defaultFirstVideoBitrate(), firstAudioBitrateset ? this.firstAudioBitrate : RemonCast.defaultFirstAudioBitrate(), statIntervalset ? this.statInterval : RemonCast.defaultStatInterval(), fileSizeLimitBytesSet ? this.fileSizeLimitBytes : RemonCast.defaultFileSizeLimitBytes(), aecDumpFilePathSet ? this.aecDumpFilePath : RemonCast.defaultAecDumpFilePath(), isVideoCallset ? this.isVideoCall : RemonCast.defaultIsVideoCall(), saveInputAudioToFileset ? this.saveInputAudioToFile : RemonCast.defaultSaveInputAudioToFile(), isChangeAudioModeset ? this.isChangeAudioMode : RemonCast.defaultIsChangeAudioMode(), debugModeset ? this.debugMode : RemonCast.defaultDebugMode(), useHwAccset ? this.useHwAcc : RemonCast.defaultUseHwAcc(), speakerPhoneset ? this.speakerPhone : RemonCast.defaultSpeakerPhone(), logFilePathset ? this.logFilePath : RemonCast.defaultLogFilePath(), isUseAutoProgressbarset ? this.isUseAutoProgressbar : RemonCast.defaultIsUseAutoProgressbar(), this.onInit, this.onCreate, this.onJoin, this.onComplete, this.onClose, this.onStat, this.onMessage, this.onFetch, this.onError, streamTypeset ? this.streamType : RemonCast.defaultStreamType(), this.config, this.remon, this.context, this.initCallback, this.chid, this.tvStatView);
        }

        @Override
        public String toString() {
            // Lists every builder value, listeners and objects included, using their own toString.
            // The set flags are not shown, so an unset option prints its Java default rather than
            // the default build() would use.
            return "RemonCast.RemonCastInternalBuilder(localView=" + this.localView + ", remoteView=" + this.remoteView + ", serviceId=" + this.serviceId + ", meta=" + this.meta + ", key=" + this.key + ", restUrl=" + this.restUrl + ", wssUrl=" + this.wssUrl + ", videoWidth=" + this.videoWidth + ", videoHeight=" + this.videoHeight + ", videoFps=" + this.videoFps + ", iceServers=" + this.iceServers + ", logLevel=" + this.logLevel + ", videoCodec=" + this.videoCodec + ", audioType=" + this.audioType + ", firstVideoBitrate=" + this.firstVideoBitrate + ", firstAudioBitrate=" + this.firstAudioBitrate + ", statInterval=" + this.statInterval + ", aecDumpFilePath=" + this.aecDumpFilePath + ", fileSizeLimitBytes=" + this.fileSizeLimitBytes + ", isVideoCall=" + this.isVideoCall + ", saveInputAudioToFile=" + this.saveInputAudioToFile + ", isChangeAudioMode=" + this.isChangeAudioMode + ", debugMode=" + this.debugMode + ", useHwAcc=" + this.useHwAcc + ", speakerPhone=" + this.speakerPhone + ", logFilePath=" + this.logFilePath + ", isUseAutoProgressbar=" + this.isUseAutoProgressbar + ", onInit=" + this.onInit + ", onCreate=" + this.onCreate + ", onJoin=" + this.onJoin + ", onComplete=" + this.onComplete + ", onClose=" + this.onClose + ", onStat=" + this.onStat + ", onMessage=" + this.onMessage + ", onFetch=" + this.onFetch + ", onError=" + this.onError + ", streamType=" + this.streamType + ", config=" + this.config + ", remon=" + this.remon + ", context=" + this.context + ", initCallback=" + this.initCallback + ", chid=" + this.chid + ", tvStatView=" + this.tvStatView + ")";
        }
    }
}
