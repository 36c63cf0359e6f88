package com.draroria.sdk;

import android.content.Context;
import android.media.AudioManager;

import com.draroria.sdk.core.MediaManager;
import com.draroria.sdk.core.PeerConnectionClient;
import com.draroria.sdk.core.PeerConnectionManager;
import com.draroria.sdk.network.RestServiceHandler;
import com.draroria.sdk.util.Logger;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.webrtc.EglBase;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SurfaceViewRenderer;

/**
 * <h1>Remon</h1>
 *
 * <p>
 *
 * Remon SDK 에서 제공하는 주요 메소드들을 사용하기 위해 Remon객체를 생성합니다.
 *
 * <p>
 *
 * <H2> 기본 사용법 </H2>
 * Remon remon= new Remon(getApplicationContext(),mConfig); 코드를 통해
 * Remon 을 생성한 후, remon.init(); 함수를 통해 화상통화를 위한 본격적인 준비를 시작합니다.
 * 이 때, localView 와 remoteView는 양쪽 모두 SurfaceviewRenderer 타입의 객체여야 합니다.
 * 각 객체는 소스 또는 xml에서 생성한 이 후 아래와 같이 Init 해야합니다.
 * <PRE>local.init(remon.rootEglBase.getEglBaseContext(), null );</PRE>
 *
 */

public class Remon {
    private static Remon sRemon = null;             // 싱글톤으로 접근하기 위해 사용됨.
    private static Config sConfig = null;

    /**
     * This returns the most recently constructed instance, or null if none was made.
     */
    public static Remon getRemon() {
        return sRemon != null ? sRemon : null;
    }

    /**
     * 현재 정의된 Remon 의 Config 객체를 불러옵니다.
     *
     * @return 현재 상태에 적용된 mConfig
     */
    public static Config getConfig() {
        return sConfig != null ? sConfig : null;
    }

    public final String TAG = "REMON";
    /**
     * 볼륨 값 업다운을 위한 값
     */
    public static int mRemonVolume = 5;
    /**
     * 영상의 시작상태에서 전면캠인지 후면캠인지 지정
     */
    public boolean isFront = true;
    private int mMaxVolume = 15; // 0~15.

    public static EglBase rootEglBase;

    private PeerConnectionFactory.Options options = null;
    private PeerConnectionManager pcMgr = null;
    private RemonContext recon = null;
    private RestServiceHandler initService;
    private MediaManager mediaManager = null;
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    /**
     * 현재 Remon 의 MediaManager 를 가져옵니다.
     */
    public MediaManager getMediaManager() {
        return mediaManager;
    }

    /**
     * Remon 객체를 생성합니다.
     *
     * @param context  remon 을 사용할 컨텍스트가 필요합니다.
     * @param config    remon 사용을 위한 Config 객체입니다.
     * @throws RemonException SDK 초기화시 파라미터 등에 오류가 잇으면 Exception 을 발생합니다.
     */
    public Remon(Context context, Config config) throws RemonException {
        // The statics are set before validation, so getRemon() and getConfig() return this
        // instance and its config even when validation or later setup throws.
        sRemon = this;
        sConfig = config;

        validateInitParameter(context, config, null);
        Logger.initialize(config);

        // rootEglBase is static and created once per process, so every later Remon and every view
        // initialized with its context share one EGL context.
        if (rootEglBase == null) {
            rootEglBase = EglBase.create();
        }

        recon = new RemonContext(context, config);
        recon.setEglBase(rootEglBase);

        mediaManager = new MediaManager(recon);
        mediaManager.setEglBase(rootEglBase);
        recon.setMediaManager(mediaManager);


        this.initService = new RestServiceHandler(recon);
        // remon init remote view
        if (config.isVideoCall() && config.getRemoteView() != null) {
            mediaManager.setRemoteView(config.getRemoteView());
            // An already activated remote view is not initialized twice; any other init failure is
            // only logged and construction goes on.
            if (!config.getRemoteView().isActivated()) {
                try {
                    config.getRemoteView().init(rootEglBase.getEglBaseContext(), null);
                    Logger.v(TAG, "remote view init is completed");
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.e(TAG, "Remote view is already initialized");
                }
            }
        }

        // remon init local view
        if (config.isVideoCall() && config.getLocalView() != null) {
            mediaManager.setLocalView(config.getLocalView());
            try {
                // MediaManager.localMediaStream is static, so a stream left by an earlier instance
                // keeps the local view from being initialized again here.
                if (MediaManager.localMediaStream == null) {
                    config.getLocalView().init(rootEglBase.getEglBaseContext(), null);
                }
            } catch (IllegalStateException ise) {
                ise.printStackTrace();
                Logger.e(TAG, "Local/Remote view is already initialized");
            }
        }

        // create AudioManager
        mediaManager.createAudioManager();
        if (mediaManager.getAudioManager() != null) {
            // Device volume values replace the defaults 15 and 5; if no AudioManager is available,
            // the defaults stay.
            mMaxVolume = mediaManager.getAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC); //15 0-15
            mRemonVolume = mediaManager.getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        Logger.v(TAG, "createAudioManager is completed");
    }

    /**
     * RemonContext 에 설정된 옵저버로 초기화합니다.
     */
    public void init() {
        // This uses whatever observer the RemonContext already holds; this class only stores one
        // in the three-argument constructor or in init(RemonObserver).
        init(this.recon.getObserver());
    }

    /**
     * Initialize remon peer Connection info.
     */
    public void init(RemonObserver observer) {
        // Each call replaces the peer connection manager and REST handler made earlier.
        this.pcMgr = new PeerConnectionManager(this.recon, new PeerConnectionClient());
        observer.setRemon(this);
        observer.setRecon(this.recon);
        observer.setPeerConnectionManager(this.pcMgr);

        recon.setObserver(observer);
        Logger.v(TAG, "observer setting is completed");

        initService = new RestServiceHandler(recon);
        initService.init();
        Logger.v(TAG, "init service init is completed");

        Logger.i(TAG, "peerConnectionManager creating is completed");
        recon.setPeerConnectionManager(this.pcMgr);

        // Factory creation runs on the single-threaded executor, off the caller's thread, and only
        // after the setup above; repeated init calls run their tasks in submission order, each on
        // the manager its own call made.
        final PeerConnectionManager taskPcMgr = this.pcMgr;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                taskPcMgr.createPeerConnectionFactory();
                Logger.i(TAG, "Create PeerConnectionFactory");
            }
        });
    }

    /**
     * Remon API 클래스의 생성자
     * 예외처리에 대한 옵저버를 등록합니다.
     * @param context Local, remote SurfaceViewRenderer 에서 사용하는 context
     * @param config remon 사용을 위한 Config 객체입니다.
     * @param observer observer 예외처리 등에 사용되는 옵저버 객체입니다.
     * @throws RemonException create 할 때 예외가 발생하면 RemonException 을 던져줍니다.
     */
    public Remon(Context context, Config config, RemonObserver observer) throws RemonException {
        sRemon = this;
        sConfig = config;
        // A missing observer is replaced by a default one, so later parameter errors in this
        // constructor go to onError and are not thrown.
        if (observer == null) {
            observer = new RemonObserver();
        }

        validateInitParameter(context, config, observer);
        Logger.initialize(config);

        if (rootEglBase == null) {
            rootEglBase = EglBase.create();
        }

        recon = new RemonContext(context, config);
        recon.setEglBase(rootEglBase);

        mediaManager = new MediaManager(recon);
        mediaManager.setEglBase(rootEglBase);
        recon.setMediaManager(mediaManager);

        this.initService = new RestServiceHandler(recon);
        // remon init remote view
        if (config.isVideoCall() && config.getRemoteView() != null) {
            mediaManager.setRemoteView(config.remoteView);
            if (!config.getRemoteView().isActivated()) {
                config.getRemoteView().init(rootEglBase.getEglBaseContext(), null);
                Logger.v(TAG, "remote view init is completed");
            }
        }

        // remon init local view
        if (config.isVideoCall() && config.getLocalView() != null) {
            mediaManager.setLocalView(config.getLocalView());
            try {
                if (MediaManager.localMediaStream == null) {
                    config.getLocalView().init(rootEglBase.getEglBaseContext(), null);
                }
            } catch (IllegalStateException ise) {
                if (observer == null) throw new RemonException(ise);
                else observer.onError(new RemonException(ise));
            }
        }

        // create AudioManager
        mediaManager.createAudioManager();

        // This constructor already does everything init() does, so calling init() afterwards
        // builds a second PeerConnectionManager and RestServiceHandler.
        this.pcMgr = new PeerConnectionManager(this.recon, new PeerConnectionClient());
        if (mediaManager.getAudioManager() != null) {
            mMaxVolume = mediaManager.getAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC); //15 0-15
            mRemonVolume = mediaManager.getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        Logger.v(TAG, "createAudioManager is completed");

        observer.setRemon(this);
        observer.setRecon(this.recon);
        observer.setPeerConnectionManager(this.pcMgr);

        recon.setObserver(observer);
        Logger.v(TAG, "observer setting is completed");

        RestServiceHandler initService = new RestServiceHandler(recon);
        initService.init();
        Logger.v(TAG, "init service init is completed");

        Logger.i(TAG, "peerConnectionManager creating is completed");
        recon.setPeerConnectionManager(this.pcMgr);

        final PeerConnectionManager taskPcMgr = this.pcMgr;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                taskPcMgr.createPeerConnectionFactory();
                Logger.i(TAG, "Create PeerConnectionFactory");
            }
        });
    }

    /**
     * Null context or config is thrown without an observer; with one it is only reported, and this
     * method returns without checking the key lengths.
     */
    private void validateInitParameter(Context context, Config config, RemonObserver observer) throws RemonException {
        if (context == null || config == null) {
            RemonException e = new RemonException(RemonErrorCode.invalidParameterError, "null parameter");
            if (observer == null) {
                throw e;
            } else {
                observer.onError(e);
            }
            return;
        }

        // Missing or too short credentials fall back to default values
        if (config.getKey() == null || config.getKey().length() < 3 || config.getServiceId() == null || config.getServiceId().length() < 2) {
            // Both values are replaced together, even when only one of them is too short.
            config.setKey("1234567890");
            config.setServiceId("SERVICEID1");
        }

        // Over 100 characters in the key or service id is an error, but with an observer it is
        // only reported and construction goes on with the long values.
        if ((config.getKey() != null && config.getKey().length() > 100) || (config.getServiceId() != null && config.getServiceId().length() > 100)) {
            RemonException e = new RemonException(RemonErrorCode.invalidParameterError, "key length is too long");
            if (observer == null) {
                throw e;
            }
            observer.onError(e);
        }
    }

    /**
     * The remote view is set before the local view.
     */
    private void setMediaView(SurfaceViewRenderer localView, SurfaceViewRenderer remoteView) {
        mediaManager.setRemoteView(remoteView);
        mediaManager.setLocalView(localView);
    }

    /**
     * 소켓을 이용해 id 가 channelId 인 방에 속한 모든 사용자의 정보를 불러오기 위한 메소드를 호출합니다.
     * @param channelId 검색 대상 채널의 id
     */
    public void searchChannels(String channelId) {
        this.recon.getWebSocketClient().searchChannels(channelId);
    }

    /**
     * http를 이용해 해당하는 key와 id 를 가진 캐스트 목록을 불러오기 위한 메소드를 호출합니다.
     */
    public void fetchCasts() {
        this.initService.getRooms();
    }

    /**
     * http를 이용해 해당하는 key와 id 를 가진 call 목록을 불러오기 위한 메소드를 호출합니다.
     */
    public void fetchCalls() {
        this.initService.getCalls();
    }


    /**
     * 사용자가 문자열 형태의 메시지를 전송하기 위한 메소드입니다.
     *
     * @param message 전송할 내용
     *
     */
    public void sendMessage(String message) {
        this.recon.getWebSocketClient().sendMessage(message);
    }

    public void sendMessage(String code, String message) {
        this.recon.getWebSocketClient().sendMessage(code, message);
    }

    /**
     * A null name passes. Only names longer than 100 characters are rejected, and they are
     * reported through the observer, not thrown.
     */
    private boolean checkValidChannelName(String channelName) {
        if (channelName != null && channelName.length() > 100) {
            RemonException e = new RemonException(RemonErrorCode.invalidParameterError, "channelId is invalid :" + channelName);
            this.recon.getObserver().onError(e);
            return false;
        }
        return true;
    }

    public void createRoom(String roomName) {
        this.createRoom(roomName, roomName);
    }

    private void createRoom(String roomName, String description) {
        this.recon.isMaster = true;
        roomName = roomName != null ? roomName : "noname";
        description = description != null ? description : "noname";
        // Only the description reaches the server; through createRoom(String) it equals the room
        // name.
        this.recon.getWebSocketClient().createBroadcastChannel(description, "BROADCAST");
    }

    public void joinRoom(String channelId) {
        if (!checkValidChannelName(channelId)) return;
        this.recon.setRoomid(channelId);
        // Joining as viewer still marks this side as master, while connectChannel clears the flag.
        this.recon.isMaster = true;
        if (this.recon.getWebSocketClient() == null) {
            this.recon.getObserver().onError(new RemonException(RemonErrorCode.wsError, "WebSocketClient is null"));
        } else {
            this.recon.getWebSocketClient().createBroadcastChannelView(channelId, "VIEWER");
        }
    }

    public void simulcastRoom(String bandwithLevel, String id) {
        if (!checkValidChannelName(id)) return;
        if (this.recon.getWebSocketClient() == null) {
            this.recon.getObserver().onError(new RemonException(RemonErrorCode.wsError, "WebSocketClient is null"));
        } else {
            this.recon.getWebSocketClient().simulcastChannelView(bandwithLevel, id, "VIEWER");
        }
    }

    /**
     * 지정된 id 를 가진 채널에 연결하는 메소드입니다.
     *
     * @param channelId 연결할 채널의 id
     */
    public void connectChannel(String channelId) {
        if (!checkValidChannelName(channelId)) return;
        this.recon.isMaster = false;
        if (this.recon.getWebSocketClient() == null) {
            this.recon.getObserver().onError(new RemonException(RemonErrorCode.wsError, "WebSocketClient is null"));
        } else{
            this.recon.getWebSocketClient().connectChannel(channelId);
        }

    }

    /**
     * 음성 전송 여부를 지정하는 함수입니다.
     *
     * @param shouldSendAudio   음성 전송 여부를 결정합니다.
     */
    public void setAudioEnabled(boolean shouldSendAudio) {
        this.recon.getPeerConnectionManager().setAudioEnabled(shouldSendAudio);
    }

    /**
     * 음성 통신의 볼륨을 지정하는 함수
     *
     * @param volume 지정할 볼륨 값
     */
    public void setAudioVolume(int volume) {
        this.recon.getPeerConnectionManager().setAudioVolume(volume);
    }

    /**
     * 비디오 전송을 결정하는 함수입니다.
     *
     * @param shouldSendVideo 비디오 전송 여부를 결정합니다.
     */
    public void setVideoEnabled(boolean shouldSendVideo) {
        this.recon.getPeerConnectionManager().setVideoEnabled(shouldSendVideo);
    }

    /**
     * 로컬 비디오 전송여부를 결정합니다.
     *
     * @param shuouldSendLocalvideo 로컬 비디오 전송 여부를 결정합니다.
     */
    public void setLocalVideoEnabled(boolean shuouldSendLocalvideo) {
        this.recon.getPeerConnectionManager().setLocalVideoEnabled(shuouldSendLocalvideo);
    }

    /**
     * 리모트 비디오 사용 여부를 결정합니다.
     *
     * @param shouldSendRemoteVideo 리모트 비디오 사용 여부를 결정합니다.
     */
    public void setRemoteVideoEnabled(boolean shouldSendRemoteVideo) {
        this.recon.getPeerConnectionManager().setRemoteVideoEnabled(shouldSendRemoteVideo);
    }

    /**
     * 로컬 비디오를 remote 에 전송 하지 않을 때, 호출하는 함수
     */
    public void pauseLocalVideo() {
        if (recon != null) {
            this.recon.getPeerConnectionManager().pauseLocalVideo();
        }
    }

    public void setMicMute(boolean isMute) {
        if (recon != null) {
            recon.getMediaManager().setMicMute(isMute);
        }
    }

    public void setSpeakerphoneOn(boolean isSpeakerOn) {
        if (recon != null) {
            recon.getMediaManager().setSpeakerphoneOn(isSpeakerOn);
        }
    }

    /**
     * only have to use this function after call pauseLocalVideo function
     */
    public void startLocalVideo() {
        if (recon != null) {
            this.recon.getPeerConnectionManager().startLocalVideo();
        }
    }

    /**
     * INIT 상태에서 비디오 캡처러와 로컬 미디어 스트림을 만들어 로컬 비디오를 보여줍니다.
     */
    public boolean showLocalvideo() {
        // This works only in the INIT state; it returns false otherwise or when the media stream
        // cannot be created.
        if(this.getRemonContext().getState() != RemonState.INIT) {
            return false;
        }
        this.getRemonContext().getMediaManager().createVideoCapturer();
        Logger.d(TAG, "capturer is created");
        try {
            this.getRemonContext().getPeerConnectionManager().createMediaStream();
        } catch (RemonException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 카메라를 전환합니다.
     */
    public void switchCamera(){
        this.recon.getPeerConnectionManager().switchCamera();
    }

    /**
     * RemonContext 의 정보를 가져옵니다.
     */
    public RemonContext getRemonContext() {
        return this.recon;
    }

    public void stopVideoSource() {
        mediaManager.stopVideoSource();
    }

    public void startVideoSource() {
        mediaManager.startVideoSource();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Remon remon = (Remon) o;

        String TAG = remon.TAG;
        if (!"REMON".equals(TAG)) return false;

        return this.recon.equals(remon.recon);
    }

    @Override
    public int hashCode() {
        String TAG = "REMON";
        int result = TAG.hashCode();
        result = 31 * result + recon.hashCode();
        return result;
    }

    /**
     * This drops only the context and keeps pcMgr and mediaManager. Without a web socket client it
     * returns without closing anything.
     */
    public void softClose() {
        Logger.d(TAG, "remon soft close is called");

        if (recon == null) {
            return;
        }

        if (recon.getWebSocketClient() == null) {
            return;
        }

        recon.getWebSocketClient().disconnectionChannel();

        if (pcMgr != null) {
            pcMgr.softClose();
        }

        if (recon != null) {
            recon.softClose();
            recon = null;
        }
        options = null;
    }

    /**
     * 회의를 끝낼때 호출하는 함수로 접속된 채널에서 나가게 됩니다.
     */
    public void close() {
        Logger.d(TAG, "remon close is called");

        if (recon == null) {
            return;
        }

        // The flag is set before the disconnect, so it is already visible while the channel is
        // torn down. Without a web socket client there is no channel to leave.
        recon.isClosing = true;
        if (recon.getWebSocketClient() != null) {
            recon.getWebSocketClient().disconnectionChannel();
        }

        // Teardown order is peer connection, then media, then context; each reference is cleared
        // so a repeated close returns early.
        if (pcMgr != null) {
            pcMgr.close();
            pcMgr = null;
        }
        if (mediaManager != null) {
            mediaManager.close();
            mediaManager = null;
        }
        if (recon != null) {
            recon.close();
            recon = null;
        }
        options = null;
        Logger.d(TAG, "remon close is done");
    }

    /**
     * The counter stays within 0..mMaxVolume and changes even when there is no peer connection
     * client, so the next call with a client applies the accumulated level.
     */
    public void setAudioVolumeUp() {
        if (mRemonVolume < mMaxVolume) {
            mRemonVolume++;
        }

        if (this.pcMgr == null || this.pcMgr.getPcClient() == null) {
            return;
        }

        // Dividing by the maximum and multiplying back gives the step count again, e.g. 7 / 15 *
        // 15 = 7; Math.round absorbs float error.
        float tempVolume = ((float) mRemonVolume / (float) mMaxVolume);
        tempVolume = tempVolume * (float) mMaxVolume;
        setAudioVolume(Math.round(tempVolume));
    }

    public void setAudioVolumeDown() {
        if (mRemonVolume > 0) {
            mRemonVolume--;
        }

        if (this.pcMgr == null || this.pcMgr.getPcClient() == null) {
            return;
        }
        float tempVolume = ((float) mRemonVolume / (float) mMaxVolume);
        tempVolume = tempVolume * (float) mMaxVolume;


        setAudioVolume(Math.round(tempVolume));
    }

    public void onCameraSwitchDone(boolean isFront) {
        if (recon != null) {
            recon.getObserver().onCameraSwitchDone(isFront);
        }
    }

}
