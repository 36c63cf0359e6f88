/*
 * Wraps one Remon session behind create/join room calls, with builder defaults and user callbacks.
 * A Builder gathers settings, fills unset ones from the default methods, and its build() calls
 * init(), which turns the fields into a Config through getBuildedConfig and constructs a Remon
 * with one anonymous RemonObserver. That observer is the single entry for session events: it
 * records remonState, maps errors to numeric codes, drives simulcast steps and stat text for
 * viewers, trims the channel id into chid, and forwards each event to whichever callback field is
 * set at that moment. create and join record the role in isCreate and config.isCaster, then either
 * run the room request at once or park it in initCallback until the INIT state arrives. Control
 * methods such as volume, camera, mute and close delegate to remon after isNull confirms that a
 * session and its context exist.
 */
package com.draroria.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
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

import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.webrtc.SurfaceViewRenderer;

public class RemonCast {
    private static final String SIMULCAST_HIGH = "HIGH";
    private static final String SIMULCAST_MEDIUM = "MEDIUM";
    private static final String SIMULCAST_LOW = "LOW";
    /**
     * Simulcast tier last requested for the viewer side. It starts at HIGH and is set by
     * simulcast(). The stat handler sets it to "BAD" after LOW has also seen a zero remote frame
     * rate, and "BAD" matches no case of that handler's switch, so no further step follows.
     */
    private String currentSimulcastLevel = SIMULCAST_HIGH;
    private @Nullable
    SurfaceViewRenderer localView;
    private @Nullable
    SurfaceViewRenderer remoteView;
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
    private int fileSizeLimitBytes;
    private String aecDumpFilePath;
    private boolean isVideoCall;
    private boolean saveInputAudioToFile;
    private boolean isChangeAudioMode;
    private boolean debugMode;
    private boolean useHwAcc;
    private String speakerPhone;
    private String logFilePath;
    private onInitCallback onInit;
    private onCreateCallback onCreate;
    private onJoinCallback onJoin;
    private onCompleteCallback onComplete;
    private onCloseCallback onClose;
    private onStatCallback onStat;
    private onMessageCallback onMessage;
    private onFetchCallback onFetch;
    private onErrorCallback onError;
    /**
     * Android audio stream type. getBuildedConfig passes it to the Config only when it differs
     * from defaultStreamType() and the context is an Activity.
     */
    private int streamType;
    /**
     * Config last built or supplied. create(String) and join(String) write isCaster on it, so it
     * must already be set, as Builder.build() or the two-argument create and join do.
     */
    private Config config;
    /**
     * Active session, replaced on each initRemon call. It is read by every control method, most of
     * them through isNull first.
     */
    private Remon remon;
    private Context context;
    /**
     * Single pending room action, run by the observer on INIT after onInit. onInitCallback()
     * overwrites it, so only the newest create or join request waits.
     */
    private onInitCallback initCallback = null;
    /**
     * Channel id with any ':' suffix removed, set in onCreateChannel and returned by getId(). When
     * built through the builder without chid(...), it starts as null, because the constructor
     * overwrites this initializer with the builder's value.
     */
    private String chid = "";
    private TextView tvStatView = null;
    /**
     * Role of the last create or join call, true for create. It chooses between onCreate and
     * onJoin in onCreateChannel, and only false lets the stat handler step simulcast down.
     */
    private boolean isCreate;
    /**
     * Set true on the first INIT state, and this class never sets it back to false. From then on
     * create(String) and join(String) send their request immediately instead of waiting.
     */
    private boolean isInitComplete = false;
    private RemonState remonState;
    /**
     * Dialog shown to a viewer while the remote frame rate reads zero. The stat handler creates it
     * only when this field is null and dismisses it on a nonzero rate.
     */
    private RemonProgressDialog progressbar;
    private int priorReceiveBytes = 0;

    /**
     * Leaves every field at its Java default or initializer. No Remon exists until a two-argument
     * create or join builds one.
     */
    public RemonCast() {
    }

    /**
     * Used by RemonCastInternalBuilder.build(). It only stores values and starts nothing; Remon
     * creation happens later, in init() or in the two-argument create and join.
     */
    public RemonCast(
            @Nullable SurfaceViewRenderer localView,
            @Nullable SurfaceViewRenderer remoteView,
            String serviceId,
            String key,
            String restUrl,
            String wssUrl,
            int videoWidth,
            int videoHeight,
            int videoFps,
            String iceServers,
            int logLevel,
            String videoCodec,
            AudioType audioType,
            int firstVideoBitrate,
            int firstAudioBitrate,
            int statInterval,
            int fileSizeLimitBytes,
            String aecDumpFilePath,
            boolean isVideoCall,
            boolean saveInputAudioToFile,
            boolean isChangeAudioMode,
            boolean debugMode,
            boolean useHwAcc,
            String speakerPhone,
            String logFilePath,
            RemonCast.onInitCallback onInit,
            RemonCast.onCreateCallback onCreate,
            RemonCast.onJoinCallback onJoin,
            RemonCast.onCompleteCallback onComplete,
            RemonCast.onCloseCallback onClose,
            RemonCast.onStatCallback onStat,
            RemonCast.onMessageCallback onMessage,
            RemonCast.onFetchCallback onFetch,
            RemonCast.onErrorCallback onError,
            int streamType,
            Config config,
            Remon remon,
            Context context,
            RemonCast.onInitCallback initCallback,
            String chid,
            TextView tvStatView) {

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

    /***
     * Streamtype 설정
     *
     * @param streamType
     */
    public void setVolumeControlStream(int streamType) {
        // Only stores the value. It reaches audio routing when getBuildedConfig copies it into a
        // Config, and it is ignored unless the context is an Activity.
        if (context != null && context instanceof Activity) {
            this.streamType = streamType;
        }
    }

    /***
     * 빌드된 Config 로 Remon 초기화
     */
    private void create() {
        // Forcing STREAM_MUSIC before the build means that, with an Activity context,
        // getBuildedConfig finds a value other than -2 and sets the volume stream. Example: a
        // builder left at the default -2 becomes STREAM_MUSIC here, and that value goes to
        // config.setVolumeControlStream.
        if (context instanceof Activity) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
        initRemon(getBuildedConfig());
    }

    /**
     * 전달된 Config 로 Remon 초기화
     *
     * @param config 연결을 위한 Config 값
     */
    private void create(Config config) {
        // Stores STREAM_MUSIC as create() does, but the supplied Config is used as given; the
        // stored stream type is not copied into it here.
        if (context instanceof Activity) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
        // Keeping the supplied Config lets later create(String), join(String) and toBuilder() see
        // it.
        this.config = config;
        initRemon(this.config);
    }

    /**
     * Remon 초기화
     *
     * @param config 연결을 위한 Config 값
     */
    private void initRemon(Config config) {
        try {
            // Each call builds a new Remon and a new observer. If the constructor throws
            // RemonException, the exception is printed and passed to onError, and remon keeps its
            // previous value.
            remon = new Remon(context, config, new RemonObserver() {
                @Override
                public void onStateChange(RemonState state) {
                    remonState = state;
                    // On INIT, the user's onInit hook runs first, then initCallback runs the room
                    // request that create or join parked.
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

                        if (onComplete != null) {
                            onComplete.onComplete();
                        }
                    } else if (state == RemonState.FAIL) {
                    } else if (state == RemonState.CLOSE) {
                    }
                }

                @Override
                public void onError(RemonException e) {
                    // 1099 is the code for any remon code not matched in the chain below. Each
                    // matched code replaces it; for example wsError becomes 1102 and mediaError
                    // becomes 4307.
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
                    // The exception handed on carries the mapped code, and its message is the
                    // original remon code's string form in parentheses followed by the
                    // description. Example: an iceError arrives at onError with code 1101.
                    exception = new RemonException(errorCode, "(" + e.getRemonCode() + ")" + e.getDescription());
                    if (onError != null) {
                        onError.onError(exception);
                    }
                    // After the user callback, the error is also sent through RestServiceHandler.
                    // It carries the state last recorded by onStateChange, the rebuilt exception's
                    // log, the mapped code as a string and level "error". This requires remon to
                    // be set; before any state change the state is sent as null.
                    RestServiceHandler restServiceHandler = new RestServiceHandler(remon.getRemonContext());
                    remon.getRemonContext().getKafkaLog().setStatus(remonState == null ? null : remonState.state);
                    remon.getRemonContext().getKafkaLog().setLog(exception.getRemonErrorLog());
                    remon.getRemonContext().getKafkaLog().setErrorCode(errorCode + "");
                    remon.getRemonContext().getKafkaLog().setLogLevel("error");

                    restServiceHandler.sendLog("log",remon.getRemonContext().getKafkaLog().getJsonKafkaLog());
                }

                @Override
                public void onClose() {
                    // This handler and onDisconnectChannel both clear the field after calling it.
                    // The user's close callback therefore fires once per registration even if both
                    // events arrive, and onClose(...) must be called again to hear a later close.
                    if (onClose != null) {
                        onClose.onClose();
                        onClose = null;
                    }
                }

                @Override
                public void onMessage(String code, String msg) {
                    // Forwards the peer message code and text unchanged; it is dropped when no
                    // callback is registered.
                    if (onMessage != null) {
                        onMessage.onMessage(code, msg);
                    }
                }

                @Override
                public void onStatReport(RemonStatReport report) {
                    // All stat handling sits inside this check, so without an onStat callback
                    // neither the simulcast steps nor the stat text run.
                    if (onStat != null) {
                        onStat.onStat(report);

                        // Only a viewer (the last call was join, not create) steps simulcast
                        // quality down; a caster only gets the stat callback and stat text. The
                        // lambda is posted through the Activity, so, like the stat text below,
                        // other contexts skip this path.
                        if (!isCreate && context instanceof Activity) {
                            ((Activity) context).runOnUiThread(() -> {
                                // Simulcast
                                if (isVideoCall) {
                                    // Each report with zero remote frames moves down one tier.
                                    // Example starting at HIGH: the first zero report requests
                                    // MEDIUM for getId(), the next requests LOW, and the third
                                    // sets "BAD" and shows a toast. A nonzero report in between
                                    // only dismisses the dialog; this handler never raises the
                                    // tier.
                                    if (report.getRemoteFrameRate() == 0) {
                                        if (progressbar == null) {
                                            progressbar = new RemonProgressDialog(context);
                                            progressbar.execute();
                                        }

                                        // The switch matches the three string constants; any other
                                        // value, including "BAD", falls through with no action.
                                        switch (currentSimulcastLevel) {
                                            case SIMULCAST_HIGH:
                                                simulcast(SIMULCAST_MEDIUM, getId());
                                                break;
                                            case SIMULCAST_MEDIUM:
                                                simulcast(SIMULCAST_LOW, getId());
                                                break;
                                            case SIMULCAST_LOW:
                                                currentSimulcastLevel = "BAD";
                                                Toast.makeText(context, "The network condition is too bad. Please reconnect to another network.", Toast.LENGTH_SHORT).show();
                                                break;
                                        }
                                    } else {
                                        if (progressbar != null) {
                                            progressbar.dismissProgress();
                                        }
                                    }
                                }
                            });
                        }

                        // apply delivered reportData information
                        if (context instanceof Activity && tvStatView != null) {
                            // The text is assembled where the report arrives, and only setText is
                            // posted to the UI thread, since Android views must be changed on that
                            // thread.
                            String statText = "Remon State        : " + report.getCtx().getState() +
                                    "\nLocal_FrameHeight  : " + report.getLocalFrameHeight() +
                                    "\nLocal_FrameWidth   : " + report.getLocalFrameWidth() +
                                    "\nLocal_FrameRate    : " + report.getLocalFrameRate() +
                                    "\n--------------------------------------" +
                                    "\nRemote_FrameHeight : " + report.getRemoteFrameHeight() +
                                    "\nRemote_FrameWidth  : " + report.getRemoteFrameWidth() +
                                    "\nRemote_FrameRate   : " + report.getRemoteFrameRate() +
                                    "\n--------------------------------------" +
                                    "\nAvailableReceiveBandwidth : " + report.getAvailableReceiveBandwidth() +
                                    "\nAvailableSendBandwidth    : " + report.getAvailableSendBandwidth() +
                                    "\nLocalVideoFractionLost    : " + report.getLocalVideoFractionLost().getValue() +
                                    "\nRTT                       : " + report.getRtt() +
                                    "\nRemoteVideoFractionLost   : " + report.getRemoteVideoFractionLost().getValue();
                            ((Activity) context).runOnUiThread(() -> {
                                tvStatView.setText(statText);
                            });
                        }
                    }
                }

                @Override
                public void onSearchRooms(List<Room> rooms) {
                    // Room list results from fetchCasts() come back here and go to onFetch.
                    if (onFetch != null) {
                        onFetch.onFetch(rooms);
                    }
                }

                @Override
                public void onCreateChannel(Channel channel) {
                    // Example: channel id "ab12:cd" stores "ab12", while an id without ':' is
                    // stored whole. onCreate still receives the full, untrimmed id.
                    if (channel.getId().contains(":")) {
                        chid = channel.getId().substring(0, channel.getId().indexOf(":"));
                    } else {
                        chid = channel.getId();
                    }

                    // The role from the last create or join picks which user callback announces
                    // the channel.
                    if (isCreate) {
                        if (onCreate != null) {
                            onCreate.onCreate(channel.getId());
                        }
                    } else {
                        if (onJoin != null) {
                            onJoin.onJoin();
                        }
                    }
                }

                @Override
                public void onDisconnectChannel(String body) {
                    if (onClose != null) {
                        onClose.onClose();
                        onClose = null;
                    }
                }
            });
        } catch (RemonException e) {
            // This onError receives the constructor's exception with its own code, not the mapping
            // that the observer's onError applies.
            e.printStackTrace();
            if (onError != null) {
                onError.onError(e);
            }
        }
    }

    public Config getBuildedConfig() {
        // Each call builds a fresh Config from the fields and also stores it in config, replacing
        // any Config supplied earlier.
        config = new Config();

        // StreamType 설정
        if(this.streamType != defaultStreamType() && context instanceof Activity){
            config.setVolumeControlStream((Activity) context, this.streamType);
        }

        // Activity 설정
        if (context != null && context instanceof Activity) {
            config.setActivity((Activity) context);
        }

        // ViewRenderer 설정
        config.setLocalView(this.localView);
        config.setRemoteView(this.remoteView);
        config.setRestHost(this.restUrl);
        config.setSocketUrl(this.wssUrl);
        config.setVideoCodec(this.videoCodec);
        config.setAudioType(this.audioType);
        config.setAudioStartBitrate(this.firstAudioBitrate);
        config.setVideoWidth(this.videoWidth);
        config.setVideoHeight(this.videoHeight);
        config.setStatInterval(this.statInterval);
        config.setVideoCall(this.isVideoCall);
        config.setVideoFps(videoFps);
        config.setKey(this.key);
        config.setServiceId(this.serviceId);
        config.setSaveInputAudioToFile(this.saveInputAudioToFile);
        config.setChangeAudioMode(this.isChangeAudioMode);
        config.setFileSizeLimitBytes(fileSizeLimitBytes);
        config.setAecDumpFilePath(aecDumpFilePath);

        // Saving input audio turns OpenSL ES off and AEC dump on. Otherwise only AEC dump is set
        // off, and OpenSL ES keeps whatever the new Config holds by default.
        if (this.saveInputAudioToFile) {
            config.setUseOpenSLES(false);            // OpenSL ES off
            config.setAecDump(true);
        } else {
            config.setAecDump(false);
        }

        return config;
    }

    /**
     * Remon 방송 생성
     */
    public void create(String roomName) {
        // Role flags are set before the request so the channel callback and stat handling see
        // them. If INIT has already been seen, the room is created now; otherwise the request is
        // parked, and a later create or join before INIT replaces it.
        isCreate = true;
        config.isCaster = true;

        if (isInitComplete) {
            remon.createRoom(roomName);
        } else {
            onInitCallback( ()-> remon.createRoom(roomName));
        }
    }

    /**
     * Remon 방송 입장
     *
     * @param roomId
     */
    public void join(String roomId) {
        isCreate = false;
        config.isCaster = false;

        if (isInitComplete) {
            remon.joinRoom(roomId);
        } else {
            onInitCallback( () -> remon.joinRoom(roomId));
        }
    }

    /**
     * Remon 방송 생성
     *
     * @param config 연결을 위한 Config 값
     */
    public void create(String roomName, Config config) {
        // The supplied Config's Activity, when present, becomes this instance's context; otherwise
        // the current Activity context is put into the Config. create(config) then builds a new
        // Remon, and the room request waits for that Remon's INIT state whatever isInitComplete
        // says.
        isCreate = true;
        config.isCaster = true;

        if(config.getActivity() != null) {
            setContext(config.getActivity());
        } else {
            if (context != null && context instanceof Activity) {
                config.setActivity((Activity) context);
            }
        }
        create(config);

        onInitCallback( () -> remon.createRoom(roomName));
    }

    /**
     * Remon 방송 입장
     *
     * @param roomId
     * @param config 연결을 위한 Config 값
     */
    public void join(String roomId, Config config) {
        // Mirrors create(String, Config) with the viewer role. isCreate false makes
        // onCreateChannel call onJoin and enables the stat-driven simulcast steps.
        isCreate = false;
        config.isCaster = false;

        if(config.getActivity() != null) {
            setContext(config.getActivity());
        } else {
            if (context != null && context instanceof Activity) {
                config.setActivity((Activity) context);
            }
        }
        create(config);

        onInitCallback( () -> remon.joinRoom(roomId));
    }

    /**
     * Simulcast Quality 변경
     *
     * @param bandwithLevel Simulcast Quality Level
     * @param chId          Simulcast Quality 변경을 원하는 채널의 ID
     */
    public void simulcast(String bandwithLevel, String chId) {
        // The tier is recorded before the request, so the stat handler's next step starts from
        // this value. The stat handler calls this with getId() as chId.
        currentSimulcastLevel = bandwithLevel;
        remon.simulcastRoom(bandwithLevel,chId);
    }

    /**
     * 방송 중 카메라를 교체한다.
     */
    public void switchCamera() {
        // isNull prints the problem and returns true when remon or its context is missing, so this
        // and the other guarded controls do nothing before a session exists.
        if (!isNull(remon)) {
            remon.switchCamera();
        }
    }

    /**
     * 방송 중 영사의 볼륨을 제어한다.
     *
     * @param volume 영상의 볼륨 값
     */
    public void setAudioVolume(int volume) {
        if (!isNull(remon)) {
            remon.setAudioVolume(volume);
        }
    }

    /**
     * 방송의 볼륨을 올린다.
     */
    public void volumeUp() {
        if (!isNull(remon)) {
            remon.setAudioVolumeUp();
        }
    }

    /**
     * 방송의 볼륨을 내린다.
     */
    public void volumeDown() {
        if (!isNull(remon)) {
            remon.setAudioVolumeDown();
        }
    }

    /***
     * 송신 중인 영상을 일시중지/중지해제 한다.
     */
    public void pauseLocalVideo(boolean isPause) {
        // true pauses the outgoing video; false calls startLocalVideo to resume it.
        if (!isNull(remon)) {
            if (isPause) {
                remon.pauseLocalVideo();
            } else {
                remon.startLocalVideo();
            }
        }
    }

    /***
     * 송신 중인 음성을 Mute/Mute해제 한다.
     *
     * @param isMute true : Mute, false : Mute 해제
     */
    public void setMicMute(boolean isMute) {
        if (!isNull(remon)) {
            remon.setMicMute(isMute);
        }
    }

    /***
     * 송신중인 영상을 표시한다.
     *
     */
    public void showLocalVideo() {
        if (!isNull(remon)) {
            remon.showLocalvideo();
        }
    }

    /***
     * 네트워크 상태 정보를 Rating하여 반환 한다.
     *
     * @return health level, Remon 이 없으면 -1
     */
    public int getHealth() {
        // Follows the remon context to its stat observer, then to the latest report data and its
        // health rating level.
        return (!(isNull(remon))) ? remon.getRemonContext().getStatObserver().getReportData().getHealthRating().getLevel() : -1;
    }

    /***
     * 방송 채널 Id 값을 반환한다.
     *
     * @return chid : RemonCast Channel Id
     */
    public String getId() {
        return chid;
    }

    /***
     * 스피커폰을 On/Off 시킨다.
     *
     * @param isSpeakerOn
     */
    public void setSpeakerphoneOn(boolean isSpeakerOn) {
        if (!isNull(remon)) {
            remon.setSpeakerphoneOn(isSpeakerOn);
        }
    }

    /***
     * 연결된 피어에게 Message를 전송한다.
     *
     * @param code message code
     * @param msg  message contents
     */
    public void sendMessage(String code, String msg) {
        // Calls remon directly, so it needs a Remon already built by init() or a two-argument
        // create or join.
        remon.sendMessage(code, msg);
    }

    /***
     * 방송을 종료한다.
     */
    public void close() {
        if (!isNull(remon)) {
            // close() maps to remon.softClose(), while hardClose() maps to remon.close().
            remon.softClose();
        }
    }

    /***
     * 방송을 하드하게 종료한다.
     */
    public void hardClose() {
        if (!isNull(remon)) {
            remon.close();
        }
    }

    /***
     * Config 의 토큰 값을 반환한다.
     *
     * @return Remon Json Web Token
     */
    public String getToken() {
        // Reads the token from the Config held by the remon context; null when isNull reports a
        // missing session.
        return (!isNull(remon)) ? remon.getRemonContext().getConfig().getToken() : null;
    }

    /***
     * 방송 Context 정보를 설정한다.
     *
     * @param context RemonCast Context
     */
    public void setContext(Context context) {
        // The context is read when the next Config or Remon is built and by the stat handler's
        // Activity checks.
        this.context = context;
    }

    /***
     * 현재 방송된 채널 리스트를 모두 불러온다.
     */
    public void fetchCasts() {
        // Results arrive asynchronously through the observer's onSearchRooms and then onFetch.
        remon.fetchCasts();
    }

    /**
     * Showing creates a new TextView and adds it to the given layout, and the stat handler then
     * writes to tvStatView when the context is an Activity. Calling with true twice adds a second
     * view, and the field keeps only the newest one.
     */
    public void enableStatView(boolean isShow, RelativeLayout rlRemoteView) {
        if (isShow) {
            tvStatView = new TextView(this.context);
            LinearLayout.LayoutParams textviewParams = new LinearLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            tvStatView.setLayoutParams(textviewParams);
            // #00FFFFFF has alpha 0, so the background is fully transparent and only the text
            // shows.
            tvStatView.setBackgroundColor(Color.parseColor("#00FFFFFF"));
            tvStatView.setPadding(20, 10, 10, 10);
            tvStatView.setTextColor(Color.parseColor("#FF7200"));
            tvStatView.setTextSize(13);
            rlRemoteView.addView(tvStatView);
        } else {
            if (tvStatView != null) {
                rlRemoteView.removeView(tvStatView);
            }
        }
    }

    /**************************
     ****** 콜백함수 시작 *******
     **************************/

    /**
     * Sdk 초기화시, 콜백
     */

    public interface onInitCallback {
        /**
         * Serves both as the user's init hook and, through onInitCallback(), as the type of the
         * parked room request.
         */
        void onInit();
    }

    /**
     * 방송, 채팅등의 입장한 경우 콜백
     */

    public interface onJoinCallback {
        /**
         * Fired when a channel is created while the last call was join.
         */
        void onJoin();
    }

    /**
     * 방송 생성시, 콜백
     */

    public interface onCreateCallback {
        /**
         * Receives the full channel id, including any ':' part that chid drops.
         */
        void onCreate(String channelId);
    }

    /**
     * 연결이 완료된 경우 콜백
     */

    public interface onCompleteCallback {

        /**
         * Fired when the observer reports the COMPLETE state.
         */
        void onComplete();
    }

    /**
     * 방송, 채팅등이 종료된 경우 콜백
     */
    public interface onCloseCallback {
        /**
         * Fired at most once per registration, because the observer clears the field after calling
         * it.
         */
        void onClose();
    }

    /**
     * stat
     */

    public interface onStatCallback {
        /**
         * For viewers with an Activity context, each report also drives simulcast steps and the
         * optional stat text.
         */
        void onStat(RemonStatReport remonStatReport);
    }

    /**
     * message 수신한 경우 콜백
     */
    public interface onMessageCallback {
        void onMessage(String code, String msg);
    }

    /**
     * fetch 콜백
     */

    public interface onFetchCallback {
        /**
         * Receives the rooms requested through fetchCasts().
         */
        void onFetch(List<Room> rooms);
    }

    /**
     * 에러시 콜백
     */

    public interface onErrorCallback {

        /**
         * Errors arrive either with a mapped code from the observer or with the constructor's own
         * code when Remon creation fails.
         */
        void onError(RemonException e);
    }

    /**
     * Sdk 초기화시, 콜백
     */
    public void onInit(RemonCast.onInitCallback onInit) {
        // Setters replace the field, and the observer reads fields at event time, so a change
        // applies to the next event, even on a running session.
        this.onInit = onInit;
    }


    /**
     * Private slot used by create and join to park their room request until INIT; each call
     * replaces the previous one.
     */
    private void onInitCallback(RemonCast.onInitCallback initCallback) {
        this.initCallback = initCallback;
    }

    /**
     * 방송 생성시, 콜백
     */
    public void onCreate(RemonCast.onCreateCallback onCreate) {
        this.onCreate = onCreate;
    }

    /**
     * 방송, 채팅등의 입장한 경우 콜백
     */
    public void onJoin(RemonCast.onJoinCallback onJoin) {
        this.onJoin = onJoin;
    }

    /**
     * 연결이 완료된 경우 콜백
     */
    public void onComplete(RemonCast.onCompleteCallback onComplete) {
        this.onComplete = onComplete;
    }

    /**
     * stat정보 콜백
     */
    public void onStat(RemonCast.onStatCallback onStat) {
        this.onStat = onStat;
    }

    /**
     * 방송등의 종료한 경우 콜백
     */
    public void onClose(RemonCast.onCloseCallback onClose) {
        // Setting this again re-arms close notification after a previous close cleared the field.
        this.onClose = onClose;
    }

    /**
     * message 수신한 경우 콜백
     */
    public void onMessage(RemonCast.onMessageCallback onMessage) {
        this.onMessage = onMessage;
    }

    /**
     * fetch 콜백
     */
    public void onFetch(RemonCast.onFetchCallback onFetch) {
        this.onFetch = onFetch;
    }

    /**
     * 에러시 콜백
     */
    public void onError(RemonCast.onErrorCallback onError) {
        this.onError = onError;
    }

    /**
     * Returns the initialising Builder, whose build() also constructs the Remon from the builder's
     * settings.
     */
    public static RemonCast.Builder builder() {
        return new RemonCast.Builder();
    }

    /**
     * Runs create(), which sets the stream type and calls initRemon(getBuildedConfig()).
     */
    private void init() {
        create();
    }

    /**
     * Throwing and catching RemonException with code 4100 sends both missing cases through
     * printRemonStackTrace, while callers see only true or false.
     */
    private boolean isNull(Remon remon) {
        try {
            if (remon == null) {
                throw new RemonException(4100, "Remon is null");

            }
            if (remon.getRemonContext() == null) {
                throw new RemonException(4100, "Remon context is null");
            }
        } catch (RemonException e) {
            e.printRemonStackTrace();
            return true;
        }
        return false;
    }

    /*****************
     ***** 기본값 *******
     *****************/

    private static String defaultRestUrl() {
        return "https://signal.draroria.com/rest/";
    }

    private static String defaultWSSUrl() {
        return "wss://signal.draroria.com/ws";
    }

    /**
     * Together with defaultVideoHeight this gives 480 wide by 640 high when neither size is set.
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
        return 2000;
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

    private static int defaultFileSizeLimitBytes() {
        // 500000000 fits in an int, which this field and its setter use.
        return 500000000;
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

    /**
     * getBuildedConfig compares streamType against this value to decide whether to set a volume
     * stream; create() replaces it with STREAM_MUSIC for Activity contexts.
     */
    private static int defaultStreamType() {
        return -2;
    }

    /**
     * Copies every field, including the live remon, config and callbacks, into a
     * RemonCastInternalBuilder. Its build() gives a second instance that holds the same Remon
     * reference and does not call init().
     */
    public RemonCast.RemonCastInternalBuilder toBuilder() {
        return new RemonCast.RemonCastInternalBuilder().localView(this.localView).remoteView(this.remoteView).serviceId(this.serviceId).key(this.key).restUrl(this.restUrl).wssUrl(this.wssUrl).videoWidth(this.videoWidth).videoHeight(this.videoHeight).videoFps(this.videoFps).iceServers(this.iceServers).logLevel(this.logLevel).videoCodec(this.videoCodec).audioType(this.audioType).firstVideoBitrate(this.firstVideoBitrate).firstAudioBitrate(this.firstAudioBitrate).statInterval(this.statInterval).fileSizeLimitBytes(this.fileSizeLimitBytes).aecDumpFilePath(this.aecDumpFilePath).fileSizeLimitBytes(this.fileSizeLimitBytes).isVideoCall(this.isVideoCall).saveInputAudioToFile(this.saveInputAudioToFile).isChangeAudioMode(this.isChangeAudioMode).debugMode(this.debugMode).useHwAcc(this.useHwAcc).speakerPhone(this.speakerPhone).logFilePath(this.logFilePath).onInit(this.onInit).onCreate(this.onCreate).onJoin(this.onJoin).onComplete(this.onComplete).onClose(this.onClose).onStat(this.onStat).onMessage(this.onMessage).onFetch(this.onFetch).onError(this.onError).streamType(this.streamType).config(this.config).remon(this.remon).context(this.context).initCallback(this.initCallback).chid(this.chid).tvStatView(this.tvStatView);
    }

    /**
     * Returns the builder whose build() only stores settings and creates no Remon.
     */
    public static RemonCast.RemonCastInternalBuilder remonBuilder() {
        return new RemonCast.RemonCastInternalBuilder();
    }

    /**
     * Each defaultable setting has a flag, so build() can tell a setter never called from a
     * deliberate zero, false or null. Example: without videoWidth(...) the width becomes 480,
     * while videoWidth(0) keeps 0.
     */
    public static class RemonCastInternalBuilder {
        private @Nullable SurfaceViewRenderer localView;
        private @Nullable
        SurfaceViewRenderer remoteView;
        private String serviceId;
        private String key;
        private String restUrl;
        private boolean restUrlset;
        private String wssUrl;
        private boolean wssUrlset;
        private int videoWidth;
        private boolean videoWidthset;
        private int videoHeight;
        private boolean videoHeightset;
        private int videoFps;
        private boolean videoFpsset;
        private String iceServers;
        private boolean iceServersset;
        private int logLevel;
        private boolean logLevelset;
        private String videoCodec;
        private boolean videoCodecset;
        private AudioType audioType;
        private boolean audioTypeset;
        private int firstVideoBitrate;
        private boolean firstVideoBitrateset;
        private int firstAudioBitrate;
        private boolean firstAudioBitrateset;
        private int statInterval;
        private boolean statIntervalset;
        private int fileSizeLimitBytes;
        private boolean fileSizeLimitBytesSet;
        private String aecDumpFilePath;
        private boolean aecDumpFilePathSet;
        private boolean isVideoCall;
        private boolean isVideoCallset;
        private boolean saveInputAudioToFile;
        private boolean saveInputAudioToFileset;
        private boolean isChangeAudioMode;
        private boolean isChangeAudioModeset;
        private boolean debugMode;
        private boolean debugModeset;
        private boolean useHwAcc;
        private boolean useHwAccset;
        private String speakerPhone;
        private boolean speakerPhoneset;
        private String logFilePath;
        private boolean logFilePathset;
        private RemonCast.onInitCallback onInit;
        private RemonCast.onCreateCallback onCreate;
        private RemonCast.onJoinCallback onJoin;
        private RemonCast.onCompleteCallback onComplete;
        private RemonCast.onCloseCallback onClose;
        private RemonCast.onStatCallback onStat;
        private RemonCast.onMessageCallback onMessage;
        private RemonCast.onFetchCallback onFetch;
        private RemonCast.onErrorCallback onError;
        private int streamType;
        private boolean streamTypeset;
        private Config config;
        private Remon remon;
        private Context context;
        private RemonCast.onInitCallback initCallback;
        private String chid;
        private TextView tvStatView;

        RemonCastInternalBuilder() {
        }

        public RemonCast.RemonCastInternalBuilder localView(SurfaceViewRenderer localView) {
            this.localView = localView;
            return this;
        }

        public RemonCast.RemonCastInternalBuilder remoteView(SurfaceViewRenderer remoteView) {
            this.remoteView = remoteView;
            return this;
        }

        public RemonCast.RemonCastInternalBuilder serviceId(String serviceId) {
            this.serviceId = serviceId;
            return this;
        }

        public RemonCast.RemonCastInternalBuilder key(String key) {
            this.key = key;
            return this;
        }

        /**
         * Flagged setters mark the value as explicit. Setters without a flag, such as views, ids,
         * callbacks, config, remon, context, chid and tvStatView, pass their value or null
         * straight through.
         */
        public RemonCast.RemonCastInternalBuilder restUrl(String restUrl) {
            this.restUrl = restUrl;
            this.restUrlset = true;
            return this;
        }

        public RemonCast.RemonCastInternalBuilder wssUrl(String wssUrl) {
            this.wssUrl = wssUrl;
            this.wssUrlset = true;
            return this;
        }

        public RemonCast.RemonCastInternalBuilder videoWidth(int videoWidth) {
            this.videoWidth = videoWidth;
            this.videoWidthset = true;
            return this;
        }

        public RemonCast.RemonCastInternalBuilder videoHeight(int videoHeight) {
            this.videoHeight = videoHeight;
            this.videoHeightset = true;
            return this;
        }

        public RemonCast.RemonCastInternalBuilder videoFps(int videoFps) {
            this.videoFps = videoFps;
            this.videoFpsset = true;
            return this;
        }

        public RemonCast.RemonCastInternalBuilder iceServers(String iceServers) {
            this.iceServers = iceServers;
            this.iceServersset = true;
            return this;
        }

        public RemonCast.RemonCastInternalBuilder logLevel(int logLevel) {
            this.logLevel = logLevel;
            this.logLevelset = true;
            return this;
        }

        public RemonCast.RemonCastInternalBuilder videoCodec(String videoCodec) {
            this.videoCodec = videoCodec;
            this.videoCodecset = true;
            return this;
        }

        public RemonCast.RemonCastInternalBuilder audioType(AudioType audioType) {
            this.audioType = audioType;
            this.audioTypeset = true;
            return this;
        }

        public RemonCast.RemonCastInternalBuilder firstVideoBitrate(int firstVideoBitrate) {
            this.firstVideoBitrate = firstVideoBitrate;
            this.firstVideoBitrateset = true;
            return this;
        }

        public RemonCast.RemonCastInternalBuilder firstAudioBitrate(int firstAudioBitrate) {
            this.firstAudioBitrate = firstAudioBitrate;
            this.firstAudioBitrateset = true;
            return this;
        }

        public RemonCast.RemonCastInternalBuilder statInterval(int statInterval) {
            this.statInterval = statInterval;
            this.statIntervalset = true;
            return this;
        }

        public RemonCast.RemonCastInternalBuilder fileSizeLimitBytes(int fileSizeLimitBytes) {
            this.fileSizeLimitBytes = fileSizeLimitBytes;
            this.fileSizeLimitBytesSet = true;
            return this;
        }

        public RemonCast.RemonCastInternalBuilder aecDumpFilePath(String aecDumpFilePath) {
            this.aecDumpFilePath = aecDumpFilePath;
            this.aecDumpFilePathSet = true;
            return this;
        }

        public RemonCast.RemonCastInternalBuilder isVideoCall(boolean isVideoCall) {
            this.isVideoCall = isVideoCall;
            this.isVideoCallset = true;
            return this;
        }

        public RemonCast.RemonCastInternalBuilder saveInputAudioToFile(boolean saveInputAudioToFile) {
            this.saveInputAudioToFile = saveInputAudioToFile;
            this.saveInputAudioToFileset = true;
            return this;
        }

        public RemonCast.RemonCastInternalBuilder isChangeAudioMode(boolean isChangeAudioMode) {
            this.isChangeAudioMode = isChangeAudioMode;
            this.isChangeAudioModeset = true;
            return this;
        }

        public RemonCast.RemonCastInternalBuilder debugMode(boolean debugMode) {
            this.debugMode = debugMode;
            this.debugModeset = true;
            return this;
        }

        public RemonCast.RemonCastInternalBuilder useHwAcc(boolean useHwAcc) {
            this.useHwAcc = useHwAcc;
            this.useHwAccset = true;
            return this;
        }

        public RemonCast.RemonCastInternalBuilder speakerPhone(String speakerPhone) {
            this.speakerPhone = speakerPhone;
            this.speakerPhoneset = true;
            return this;
        }

        public RemonCast.RemonCastInternalBuilder logFilePath(String logFilePath) {
            this.logFilePath = logFilePath;
            this.logFilePathset = true;
            return this;
        }

        /**
         * Callbacks must be set here before Builder.build() to see events raised while init()
         * constructs the Remon, including constructor errors.
         */
        public RemonCast.RemonCastInternalBuilder onInit(RemonCast.onInitCallback onInit) {
            this.onInit = onInit;
            return this;
        }

        public RemonCast.RemonCastInternalBuilder onCreate(RemonCast.onCreateCallback onCreate) {
            this.onCreate = onCreate;
            return this;
        }

        public RemonCast.RemonCastInternalBuilder onJoin(RemonCast.onJoinCallback onJoin) {
            this.onJoin = onJoin;
            return this;
        }

        public RemonCast.RemonCastInternalBuilder onComplete(RemonCast.onCompleteCallback onComplete) {
            this.onComplete = onComplete;
            return this;
        }

        public RemonCast.RemonCastInternalBuilder onClose(RemonCast.onCloseCallback onClose) {
            this.onClose = onClose;
            return this;
        }

        public RemonCast.RemonCastInternalBuilder onStat(RemonCast.onStatCallback onStat) {
            this.onStat = onStat;
            return this;
        }

        public RemonCast.RemonCastInternalBuilder onMessage(RemonCast.onMessageCallback onMessage) {
            this.onMessage = onMessage;
            return this;
        }

        public RemonCast.RemonCastInternalBuilder onFetch(RemonCast.onFetchCallback onFetch) {
            this.onFetch = onFetch;
            return this;
        }

        public RemonCast.RemonCastInternalBuilder onError(RemonCast.onErrorCallback onError) {
            this.onError = onError;
            return this;
        }

        public RemonCast.RemonCastInternalBuilder streamType(int streamType) {
            this.streamType = streamType;
            this.streamTypeset = true;
            return this;
        }

        public RemonCast.RemonCastInternalBuilder config(Config config) {
            this.config = config;
            return this;
        }

        public RemonCast.RemonCastInternalBuilder remon(Remon remon) {
            this.remon = remon;
            return this;
        }

        public RemonCast.RemonCastInternalBuilder context(Context context) {
            this.context = context;
            return this;
        }

        public RemonCast.RemonCastInternalBuilder initCallback(RemonCast.onInitCallback initCallback) {
            this.initCallback = initCallback;
            return this;
        }

        public RemonCast.RemonCastInternalBuilder chid(String chid) {
            this.chid = chid;
            return this;
        }

        public RemonCast.RemonCastInternalBuilder tvStatView(TextView tvStatView) {
            this.tvStatView = tvStatView;
            return this;
        }

        /**
         * Fills each unset flagged setting from its matching default method and passes the rest
         * through unchanged; no Remon is created here.
         */
        public RemonCast build() {
            return new RemonCast(this.localView, this.remoteView, this.serviceId, this.key,
                    this.restUrlset ? this.restUrl : RemonCast.defaultRestUrl(),
                    this.wssUrlset ? this.wssUrl : RemonCast.defaultWSSUrl(),
                    this.videoWidthset ? this.videoWidth : RemonCast.defaultVideoWidth(),
                    this.videoHeightset ? this.videoHeight : RemonCast.defaultVideoHeight(),
                    this.videoFpsset ? this.videoFps : RemonCast.defaultVideoFps(),
                    this.iceServersset ? this.iceServers : RemonCast.defaultICEServers(),
                    this.logLevelset ? this.logLevel : RemonCast.defaultLogLevel(),
                    this.videoCodecset ? this.videoCodec : RemonCast.defaultVideoCodec(),
                    this.audioTypeset ? this.audioType : RemonCast.defaultAudioType(),
                    this.firstVideoBitrateset ? this.firstVideoBitrate : RemonCast.defaultFirstVideoBitrate(),
                    this.firstAudioBitrateset ? this.firstAudioBitrate : RemonCast.defaultFirstAudioBitrate(),
                    this.statIntervalset ? this.statInterval : RemonCast.defaultStatInterval(),
                    this.fileSizeLimitBytesSet ? this.fileSizeLimitBytes : RemonCast.defaultFileSizeLimitBytes(),
                    this.aecDumpFilePathSet ? this.aecDumpFilePath : RemonCast.defaultAecDumpFilePath(),
                    this.isVideoCallset ? this.isVideoCall : RemonCast.defaultIsVideoCall(),
                    this.saveInputAudioToFileset ? this.saveInputAudioToFile : RemonCast.defaultSaveInputAudioToFile(),
                    this.isChangeAudioModeset ? this.isChangeAudioMode : RemonCast.defaultIsChangeAudioMode(),
                    this.debugModeset ? this.debugMode : RemonCast.defaultDebugMode(),
                    this.useHwAccset ? this.useHwAcc : RemonCast.defaultUseHwAcc(),
                    this.speakerPhoneset ? this.speakerPhone : RemonCast.defaultSpeakerPhone(),
                    this.logFilePathset ? this.logFilePath : RemonCast.defaultLogFilePath(),
                    this.onInit, this.onCreate, this.onJoin, this.onComplete, this.onClose,
                    this.onStat, this.onMessage, this.onFetch, this.onError,
                    this.streamTypeset ? this.streamType : RemonCast.defaultStreamType(),
                    this.config, this.remon, this.context, this.initCallback, this.chid, this.tvStatView);
        }

        /**
         * Concatenates every field, the key and callbacks included, through their string forms.
         */
        public String toString() {
            return "RemonCast.RemonCastInternalBuilder(localView=" + this.localView + ", remoteView=" + this.remoteView + ", serviceId=" + this.serviceId + ", key=" + this.key + ", restUrl=" + this.restUrl + ", wssUrl=" + this.wssUrl + ", videoWidth=" + this.videoWidth + ", videoHeight=" + this.videoHeight + ", videoFps=" + this.videoFps + ", iceServers=" + this.iceServers + ", logLevel=" + this.logLevel + ", videoCodec=" + this.videoCodec + ", audioType=" + this.audioType + ", firstVideoBitrate=" + this.firstVideoBitrate + ", firstAudioBitrate=" + this.firstAudioBitrate + ", statInterval=" + this.statInterval + ", aecDumpFilePath=" + this.aecDumpFilePath + ", fileSizeLimitBytes=" + this.fileSizeLimitBytes + ", isVideoCall=" + this.isVideoCall + ", saveInputAudioToFile=" + this.saveInputAudioToFile + ", isChangeAudioMode=" + this.isChangeAudioMode + ", debugMode=" + this.debugMode + ", useHwAcc=" + this.useHwAcc + ", speakerPhone=" + this.speakerPhone + ", logFilePath=" + this.logFilePath + ", onInit=" + this.onInit + ", onCreate=" + this.onCreate + ", onJoin=" + this.onJoin + ", onComplete=" + this.onComplete + ", onClose=" + this.onClose + ", onStat=" + this.onStat + ", onMessage=" + this.onMessage + ", onFetch=" + this.onFetch + ", onError=" + this.onError + ", streamType=" + this.streamType + ", config=" + this.config + ", remon=" + this.remon + ", context=" + this.context + ", initCallback=" + this.initCallback + ", chid=" + this.chid + ", tvStatView=" + this.tvStatView + ")";
        }
    }

    /**
     * Differs from the internal builder only in that build() initialises the session.
     */
    public static class Builder extends RemonCast.RemonCastInternalBuilder {

        Builder() {
        }

        /**
         * super.build() stores the values, then init() builds the Config and Remon. A
         * RemonException there is reported through onError rather than thrown, so build() still
         * returns the instance.
         */
        public RemonCast build() {
            RemonCast remonCast = super.build();
            remonCast.init();
            return remonCast;
        }
    }
}
