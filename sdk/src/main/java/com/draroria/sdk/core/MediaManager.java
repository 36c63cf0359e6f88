/*
 * Builds and controls the local WebRTC media for a session: it picks a video capturer from the
 * config, builds the media and SDP constraints, and assembles a single cached local MediaStream
 * holding one video track and one audio track. createVideoCapturer should run before
 * createMediaStream. On a video call, createMediaStream gives up early when no capturer exists,
 * and createMediaConstraintsInternal switches the call to audio only in that case. Track enable
 * toggles are queued on one background thread, so they apply in the order they were called. The
 * audio routing methods delegate to an AppRTCAudioManager, which exists only after
 * createAudioManager. close releases everything, while closeOnlyAudio releases only the audio
 * parts.
 */
package com.draroria.sdk.core;

import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.Nullable;

import com.draroria.sdk.Config;
import com.draroria.sdk.RemonContext;
import com.draroria.sdk.RemonErrorCode;
import com.draroria.sdk.data.AudioType;
import com.draroria.sdk.data.ChannelType;
import com.draroria.sdk.util.Logger;
import com.draroria.sdk.util.RemondroidUtils;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.EglBase;
import org.webrtc.FileVideoCapturer;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.voiceengine.WebRtcAudioManager;

/**
 * Local Media  (Local video source, Local Audio source) 설정
 * MediaStream 생성 및 캡쳐 관리 해당 클래스 
 */

public class MediaManager {
    /**
     * Log tag used by every Logger and Log call in this class.
     */
    private final String TAG = "MediaManager";
    /**
     * Fixed id given to the local video track, so each video track created here shares the same
     * id.
     */
    private static final String VIDEO_TRACK_ID = "ARDAMSv0";
    /**
     * Fixed id given to the local audio track created in createLocalAudioTrack.
     */
    private static final String AUDIO_TRACK_ID = "ARDAMSa0";
    /**
     * Single-thread executor that runs the enable toggles and the deprecated stream creation in
     * submission order; close shuts it down.
     */
    private final ScheduledExecutorService executor;
    /**
     * Capturer cached by createVideoCapturer; createMediaStream and the start/stop methods reuse
     * it, and close disposes it and sets it to null.
     */
    public VideoCapturer videoCapturer = null;
    /**
     * Kept so closeOnlyAudio and close can dispose the audio source that backs the local audio
     * track.
     */
    AudioSource mAudioSource = null;
    /**
     * Kept so close can dispose the video source that createVideoTrack made.
     */
    VideoSource mVideoSource = null;
    /**
     * Guards stopVideoSource and startVideoSource, so repeated stop or start calls are no-ops; it
     * starts false, so start does nothing until a stop has happened.
     */
    private boolean mIsVideoCapturerStopped = false;

    //AudioManager를 control하기 위해 필요한 변수들.
    private int savedAudioMode = AudioManager.MODE_INVALID;
    private boolean savedIsSpeakerPhoneOn = false;
    private boolean savedIsMicrophoneMute = false;
    private final String useSpeakerphone = "auto";

    /**
     * Shared session context that supplies the config, channel, EGL base, Android context and
     * observer.
     */
    private RemonContext mRemonContext;
    /**
     * Wrapper around the system AudioManager; it is null until createAudioManager and again after
     * close or closeOnlyAudio.
     */
    private AppRTCAudioManager mAudioManager = null;
    /**
     * Filled lazily by createMediaConstraintsInternal together with the three constraint sets
     * below it.
     */
    MediaConstraints pcConstraints;
    MediaConstraints audioConstraints;
    MediaConstraints sdpMediaConstraints;
    MediaConstraints sdpBroadcastMediaConstraints;

    @Nullable
    VideoTrack mLocalVideoTrack = null;
    @Nullable
    VideoTrack mRemoteVideoTrack = null;
    @Nullable
    AudioTrack mLocalAudioTrack = null;
    @Nullable
    AudioTrack mRemoteAudioTrack = null;
    /**
     * Cached local stream: it is built once by createMediaStream and returned as-is on later calls
     * until close disposes it.
     */
    private MediaStream mLocalMediaStream = null;

    public MediaStream getLocalMediaStream() {
        return mLocalMediaStream;
    }

    public MediaManager(RemonContext context) {
        // A single worker thread keeps queued track toggles strictly ordered relative to each
        // other.
        executor = Executors.newSingleThreadScheduledExecutor();
        mRemonContext = context;
    }

    /**
     * 오디오 매니저 생성 및 시작
     */
    public void createAudioManager() {
        // The empty lambda is the third argument to AppRTCAudioManager.create; device changes are
        // reported separately through the start callback.
        mAudioManager = AppRTCAudioManager.create(mRemonContext.getContext(), mRemonContext, () -> {});
        // Device changes are only logged by onAudioManagerDevicesChanged; no routing decision is
        // made here.
        mAudioManager.start(this::onAudioManagerDevicesChanged);
    }

    private void onAudioManagerDevicesChanged(
            final AppRTCAudioManager.AudioDevice device, final Set<AppRTCAudioManager.AudioDevice> availableDevices) {
        Log.d(TAG, "onAudioManagerDevicesChanged: " + availableDevices + ", "
                + "selected: " + device);
    }

    public AppRTCAudioManager getRTCAudioManager(){
        return this.mAudioManager;
    }

    public void printAudioManagerStatus(){
        // Requires createAudioManager to have run first, as do the other methods that use
        // mAudioManager directly.
        this.mAudioManager.printAudioStatus();
    }

    public AudioManager getAudioManager(){
        return mAudioManager.getAudioManager();
    }

    public void setAudioMode(int MODE) {
        // Writes the mode straight to the platform AudioManager, for example
        // AudioManager.MODE_IN_COMMUNICATION.
        mAudioManager.getAudioManager().setMode(MODE);
    }

    /**
     * @param enable 비디오(카메라) 설정 enable / disable
     */
    public void setVideoEnabled(boolean enable) {
        // The toggle runs on the executor, so the call returns before the tracks change state.
        executor.execute(() -> {
            if (mLocalVideoTrack != null) {
                // Disabling a track keeps it in the stream; only its media output is switched off.
                mLocalVideoTrack.setEnabled(enable);
            }

            if (mRemoteVideoTrack != null) {
                mRemoteVideoTrack.setEnabled(enable);
            }
        });
    }

    /**
     * @param enabled 오디오(마이크) 설정 true / false
     */
    public void setAudioEnabled(boolean enabled) {
        // Toggles local and remote audio together; only a missing local track is logged as an
        // error.
        executor.execute(() -> {
            if (mLocalAudioTrack != null) {
                Logger.i(TAG, "setAudioEnabled: Local Audio track to " + enabled);
                mLocalAudioTrack.setEnabled(enabled);
            } else {
                Logger.e(TAG, "setAudioEnabled: Local Audio track is null");
            }

            if (mRemoteAudioTrack != null) {
                mRemoteAudioTrack.setEnabled(enabled);
            }
        });
    }

    /**
     * @param enabled 로컬 오디오(마이크) 설정 true / false
     */
    public void setLocalAudioEnabled(boolean enabled) {
        // Unlike setAudioEnabled, this leaves the remote audio track untouched.
        executor.execute(() -> {
            if (mLocalAudioTrack != null) {
                Logger.i(TAG, "setLocalAudioEnabled: Local Audio track to " + enabled);
                mLocalAudioTrack.setEnabled(enabled);
            } else {
                Logger.e(TAG, "setLocalAudioEnabled: Local Audio track is null");
            }
        });
    }

    /**
     * @param enabled 원격 오디오(스피커) 설정 true / false
     */
    public void setRemoteAudioEnabled(boolean enabled) {
        // Logs an error when no remote audio track is present, instead of skipping silently as the
        // video variant does.
        executor.execute(() -> {
            if (mRemoteAudioTrack != null) {
                Logger.i(TAG, "setRemoteAudioEnabled: remote Audio track to " + enabled);
                mRemoteAudioTrack.setEnabled(enabled);
            } else {
                Logger.e(TAG, "setRemoteAudioEnabled: remote Audio track is null");
            }
        });
    }

    /**
     * @param enabled 원격 비디오(카메라) 설정 true / false
     */
    public void setRemoteVideoEnabled(boolean enabled) {
        // Touches only the remote video track.
        executor.execute(() -> {
            if (mRemoteVideoTrack != null) {
                mRemoteVideoTrack.setEnabled(enabled);
            }
        });
    }

    /**
     * @param enabled 로컬 비디오(카메라) 설정 true / false
     */
    public void setLocalVideoEnabled(boolean enabled) {
        // Touches only the local video track.
        executor.execute(() -> {
            if (mLocalVideoTrack != null) {
                mLocalVideoTrack.setEnabled(enabled);
            }
        });
    }

    /**
     * @param vol 원격 오디오 음량 설정 (로컬 오디오 음량은 0으로 설정)
     */
    public void setVolume(int vol) {
        // Runs on the caller's thread, not the executor, so it can take effect before earlier
        // queued toggles do.
        if (mRemoteAudioTrack != null) {
            mRemoteAudioTrack.setVolume(vol);
        }
        if (mLocalAudioTrack != null) {
            // The local track's volume is forced to 0 on every call, whatever value vol has.
            mLocalAudioTrack.setVolume(0);
        }
    }

    @Deprecated
    public void createLocalMediaStream(PeerConnectionFactory peerConnectionFactory, EglBase.Context eglBaseContext, SurfaceViewRenderer localView) {
        // Builds the stream asynchronously through the single-argument createMediaStream; the
        // eglBaseContext and localView arguments are not used.
        executor.execute(() -> {
            mLocalMediaStream = createMediaStream(peerConnectionFactory);
        });
    }

    /**
     * 환경 설정 setConfig를 이용하여 MediaStream을 생성하는 메서드 (로컬 비디오 트랙, 로컬 오디오 트랙까지 담긴다.
     * mRemonContext.getChannel()의 값이 Viewer 모드가 아닌 경우에는 camera와 audio를 사용할 수 있지만 Viewer모드에서는 둘 다 사용할 수 없음.
     *
     * @return 생성된 MediaStream
     * @see Config
     */
    public MediaStream createMediaStream(PeerConnectionFactory peerConnectionFactory) {
        Logger.v(TAG, "createMediaStream: called");
        // Always uses the context's EGL base, so the EGL base must exist before this is called.
        return createMediaStream(peerConnectionFactory, mRemonContext.getEglBase().getEglBaseContext());
    }

    /**
     * Synchronized so that concurrent callers cannot both find no cached stream and each build
     * one.
     */
    synchronized MediaStream createMediaStream(PeerConnectionFactory peerConnectionFactory, EglBase.Context eglBaseContext) {
        Logger.d(TAG, "createMediaStream: localStream=" + mLocalMediaStream);
        if (mLocalMediaStream != null) {
            //가지고 있으면 기존거 반환
            Logger.d(TAG, "createMediaStream: exist local media stream");
            return mLocalMediaStream;
        }
        if (audioConstraints == null) {
            // Constraints are built on the first call here; this also turns off the video call
            // when no capturer exists.
            createMediaConstraintsInternal();
        }

        // The stream is cached at this point, before any track is added, so a later call returns
        // it even if adding tracks failed.
        mLocalMediaStream = peerConnectionFactory.createLocalMediaStream("ARDAMS");
        Logger.d(TAG, "createMediaStream: mediastream is created. id=" + mLocalMediaStream.getId());


        // Enable capturer
        if (mRemonContext.getConfig().isVideoCall()) {
            // VERSION_CODES.LOLLIPOP is API 21, so Camera2 with texture capture is chosen only on
            // API 22 and above; this overwrites whatever the config held.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                mRemonContext.getConfig().setCamera2(true);
                mRemonContext.getConfig().setCaptureToTexture(true);
            } else {
                mRemonContext.getConfig().setCamera2(false);
                mRemonContext.getConfig().setCaptureToTexture(false);
            }
            // video capturer must already have been created
            if (videoCapturer == null) {
                // Returning here skips the audio track and the onAddLocalStream callback, yet the
                // empty stream stays cached.
                RemondroidUtils.error(mRemonContext, null, RemonErrorCode.mediaError, "Failed to create capturer");
                return mLocalMediaStream;
            }

            // A null channel counts as non-viewer; only a VIEWER channel gets no local tracks.
            if (mRemonContext.getChannel() == null || mRemonContext.getChannel().getType() != ChannelType.VIEWER) {
                if (mLocalMediaStream.videoTracks.size() < 1) {
                    if (mRemonContext.getConfig().isVideoCall()) {
                        // Starts capture at the configured width, height and fps, then attaches
                        // the configured local view as a preview sink.
                        VideoTrack videoTrack = createVideoTrack(peerConnectionFactory, videoCapturer, mRemonContext.getConfig().getLocalView(), true);
                        if (videoTrack != null) {
                            this.mLocalVideoTrack = videoTrack;
                            mLocalMediaStream.addTrack(videoTrack);
                        }
                    }
                }
            }
            Logger.d(TAG, "createMediaStream: mediaStream.addTrack with created video track");
        }
        // The audio track is added on both video and audio-only calls, but never on a VIEWER
        // channel.
        if (mRemonContext.getChannel() == null || mRemonContext.getChannel().getType() != ChannelType.VIEWER) {
            if (mLocalMediaStream.audioTracks.size() < 1) {
                // Uses empty constraints, so the audioConstraints built earlier are not applied to
                // this source.
                AudioTrack audioTrack = createLocalAudioTrack(peerConnectionFactory);
                if (audioTrack != null) {
                    mLocalMediaStream.addTrack(audioTrack);
                    this.mLocalAudioTrack = audioTrack;
                }

            }
        }

        // The observer is notified only when a stream is newly built and reaches this point, not
        // when the cached stream is returned.
        mRemonContext.getObserver().onAddLocalStream(mLocalMediaStream);
        return mLocalMediaStream;
    }

    /**
     * 비디오 콜, 오디오 콜등을 고려해서 미디어 제약 조건들을 설정 PeerConnectionFactory 및 미디어 스트림 처리에 필요한 미디어 처리 및 제약 조건등을 전달한다.
     * video call, audio call유무 및 음향 강화(level control), Opensl ES등을 정의한다.
     */
    void createMediaConstraintsInternal() {
        Logger.v(TAG, "createMediaConstraintsInternal: is called");
        // Skips rebuilding only when both a stream and constraints already exist; otherwise every
        // constraint set is recreated from the current config.
        if (mLocalMediaStream != null && pcConstraints != null) {
            return;
        }
        Config config = mRemonContext.getConfig();

        // Create peer connection constraints.
        pcConstraints = new MediaConstraints();
        // Enable DTLS.
        pcConstraints.optional.add(
                new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));

        if (videoCapturer == null) {
            Logger.w(TAG, "createMediaConstraintsInternal: No camera on device");
            // With no capturer, the call is downgraded to audio only; this also makes
            // OfferToReceiveVideo below false.
            config.videoCall = false;
        }

        // Create audio constraints.
        audioConstraints = new MediaConstraints();
        if (!config.isUseOpenSLES()) {
            Logger.d(TAG, "createMediaConstraintsInternal: Disable OpenSL ES audio even if device supports it");
            // Disables OpenSL ES through WebRtcAudioManager's process-wide blacklist flag, which
            // affects every later audio device, not just this stream.
            WebRtcAudioManager.setBlacklistDeviceForOpenSLESUsage(true /* enable */);
        } else {
            Logger.d(TAG, "createMediaConstraintsInternal: Allow OpenSL ES audio if device supports it");
            WebRtcAudioManager.setBlacklistDeviceForOpenSLESUsage(false);
        }

        // MUSIC turns off echo cancellation, gain control, high-pass filtering and noise
        // suppression; any other audio type turns all four on.
        if (config.getAudioType() == AudioType.MUSIC) {
            audioConstraints.mandatory.add(
                    new MediaConstraints.KeyValuePair("googEchoCancellation", "false"));
            audioConstraints.mandatory.add(
                    new MediaConstraints.KeyValuePair("googAutoGainControl", "false"));
            audioConstraints.mandatory.add(
                    new MediaConstraints.KeyValuePair("googHighpassFilter", "false"));
            audioConstraints.mandatory.add(
                    new MediaConstraints.KeyValuePair("googNoiseSuppression", "false"));
        } else {
            audioConstraints.mandatory.add(
                    new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
            audioConstraints.mandatory.add(
                    new MediaConstraints.KeyValuePair("googAutoGainControl", "true"));
            audioConstraints.mandatory.add(
                    new MediaConstraints.KeyValuePair("googHighpassFilter", "true"));
            audioConstraints.mandatory.add(
                    new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
        }

        // Level control is always written explicitly, as either true or false.
        if (config.isEnableLevelControl()) {
            Logger.d(TAG, "createMediaConstraintsInternal: Enabling level control.");
            audioConstraints.mandatory.add(
                    new MediaConstraints.KeyValuePair("levelControl", "true"));
        } else {
            Logger.d(TAG, "createMediaConstraintsInternal: Disabling level control.");
            audioConstraints.mandatory.add(
                    new MediaConstraints.KeyValuePair("levelControl", "false"));
        }
        // Typing noise detection is requested whatever the audio type.
        audioConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("googTypingNoiseDetection", "true"));

        // Create SDP constraints.
        sdpMediaConstraints = new MediaConstraints();
        sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                "OfferToReceiveAudio", "true"));
        // Audio is always requested from the remote side; video is requested only when the config
        // is still a video call at this point.
        if (mRemonContext.getConfig().isVideoCall()) {
            sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                    "OfferToReceiveVideo", "true"));
        } else {
            sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                    "OfferToReceiveVideo", "false"));
        }

        // Broadcast SDP constraints receive neither audio nor video, so they suit a send-only
        // offer.
        sdpBroadcastMediaConstraints = new MediaConstraints();
        sdpBroadcastMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                "OfferToReceiveAudio", "false"));
        sdpBroadcastMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                "OfferToReceiveVideo", "false"));
        Logger.v(TAG, "createMediaConstraintsInternal: finished");
    }
    /**
     * 빈 제약조건으로 audioSource를 만들고 audioTrack을 생성
     * @param peerConnectionFactory pcFactory
     * @return 만들어진 AudioTrack
     */
    private AudioTrack createLocalAudioTrack(PeerConnectionFactory peerConnectionFactory) {
        // Create audio
        MediaConstraints mAudioConstraints = new MediaConstraints();
        // The source is stored in a field so that closeOnlyAudio or close can dispose it later.
        mAudioSource = peerConnectionFactory.createAudioSource(mAudioConstraints);
        AudioTrack localAudioTrack = peerConnectionFactory.createAudioTrack(AUDIO_TRACK_ID, mAudioSource);
        // The new track starts enabled, so the microphone is live as soon as the track joins the
        // stream.
        localAudioTrack.setEnabled(true);
        return localAudioTrack;
    }

    /**
     * capturer로 캡쳐를 시작하고 로컬 비디오 트랙을 생성
     *
     * @param peerConnectionFactory pcFactory
     * @param capturer 비디오 capturer
     * @param svLocalView 로컬 영상을 그릴 뷰 (null 가능)
     * @param enable 트랙 활성화 여부
     * @return 만들어진 VideoTrack
     */
    private VideoTrack createVideoTrack(PeerConnectionFactory peerConnectionFactory, VideoCapturer capturer, SurfaceViewRenderer svLocalView, boolean enable) {
        // Frames are delivered on a helper thread named CaptureThread that shares the context's
        // EGL base.
        SurfaceTextureHelper surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", mRemonContext.getEglBase().getEglBaseContext());
        // The isScreencast flag is passed to the video source so it can treat screen content
        // differently from camera frames.
        VideoSource localVideoSource = peerConnectionFactory.createVideoSource(capturer.isScreencast());
        mVideoSource = localVideoSource;
        // The capturer must be initialized with the source's observer before startCapture, or
        // captured frames would have nowhere to go.
        capturer.initialize(surfaceTextureHelper, mRemonContext.getContext(), localVideoSource.getCapturerObserver());
        // Capture uses width, height and fps from the config, in that order.
        capturer.startCapture(mRemonContext.getConfig().getVideoWidth(), mRemonContext.getConfig().getVideoHeight(), mRemonContext.getConfig().getVideoFps());

        VideoTrack videoTrack = peerConnectionFactory.createVideoTrack(VIDEO_TRACK_ID, localVideoSource);
        videoTrack.setEnabled(enable);
        if (svLocalView != null) {
            // A null local view simply means there is no on-screen preview; the track still feeds
            // the stream.
            videoTrack.addSink(svLocalView);
        }

        return videoTrack;
    }

    /**
     * 비디오 카메라 설정시 수행
     * 설정에 따라 사용할 비디오 capturer를 생성하여 반환
     *
     * @return 카메라 capturer
     * @see com.draroria.sdk.core.MediaManager
     */
    public VideoCapturer createVideoCapturer() {
        // Returns the cached capturer, so the config is read only on the first successful call.
        if (videoCapturer != null) {
            return videoCapturer;
        }
        // A custom creator supplies only a CameraEnumerator; the front/back selection below still
        // applies to it.
        if (mRemonContext.getConfig().customVideoCapturerCreator != null) {
            Logger.d(TAG, "createVideoCapturer: Using CustomVideoCapturerCreator");
            CameraEnumerator cameraEnumerator = mRemonContext.getConfig().customVideoCapturerCreator.getCustomVideoCapturer();
            videoCapturer = createCameraCapturer(cameraEnumerator);
            return videoCapturer;
        }
        // Check external video capturer
        if (mRemonContext.getConfig().isUseExternalCapturer()) {
            Logger.d(TAG, "createVideoCapturer: Using External Sample Capturer");
            // The external sample capturer is forced to Camera1 and non-texture mode, and the
            // API-level check below is skipped.
            mRemonContext.getConfig().setCamera2(false);
            mRemonContext.getConfig().setCaptureToTexture(false);
            videoCapturer = new RemonSampleCapturer();
            return videoCapturer;
        }

        // Check supported camera type
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            mRemonContext.getConfig().setCamera2(true);
            mRemonContext.getConfig().setCaptureToTexture(true);
        } else {
            mRemonContext.getConfig().setCamera2(false);
            mRemonContext.getConfig().setCaptureToTexture(false);
        }

        // video file used as an emulated camera
        String capturedFileName = mRemonContext.getConfig().getVideoFileAsCamera();
        // A configured video file takes precedence over screen capture and over real cameras.
        if (capturedFileName != null) {
            try {
                videoCapturer = new FileVideoCapturer(capturedFileName);
            } catch (IOException e) {
                Logger.e(TAG, "createVideoCapturer: Failed to open video file for emulated camera");
                // On a file open failure, null is returned and videoCapturer stays null, so a
                // later call will try again.
                return null;
            }
        }
        else if (mRemonContext.getConfig().isScreenCapturer()) {
            // Screen capture is not created here; null is returned, which makes
            // createMediaConstraintsInternal treat the call as audio only.
            return null;
        } else {
            // check Camera2 API available
            if (mRemonContext.getConfig().isCamera2()) {
                // Camera2 is used only together with texture capture; the API-level branch above
                // sets both flags to the same value.
                if (mRemonContext.getConfig().isCaptureToTexture()) {
                    Logger.d(TAG, "createVideoCapturer: Creating capturer using camera2 API.");
                    videoCapturer = createCameraCapturer(new Camera2Enumerator(mRemonContext.getContext()));
                } else {
                    Logger.e(TAG, "createVideoCapturer: camera2 is support only texture mode");
                    return null;
                }
            } else {
                Logger.d(TAG, "createVideoCapturer: Creating capturer using camera1 API.");
                // Camera1Enumerator(false) selects byte-buffer capture rather than texture
                // capture, matching the captureToTexture flag set for older devices.
                videoCapturer = createCameraCapturer(new Camera1Enumerator(false));
            }
        }
        if (videoCapturer == null) {
            Logger.e(TAG, "createVideoCapturer: Failed to open camera");
            return null;
        }

        return videoCapturer;
    }

    /**
     * 전방 또는 후방 카메라를 선택하여 capturer를 생성하는 부분
     *
     * @param enumerator 장치에서 사용가능한 카메라들의 정보를 반환하고, 카메라 이름으로 카메라를 생성한다.
     * @return 선택된 카메라의 capturer, 없으면 그외 다른 카메라의 capturer (모두 실패하면 null)
     */
    private VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        // An empty name list makes every branch below fall through, so the method returns null.
        final String[] deviceNames = enumerator.getDeviceNames();

        Logger.d(TAG, "createCameraCapturer: Looking for Front/Back cameras.");

        // With front-first enabled, the first front camera whose capturer can be created wins; if
        // none works, the non-front loop below is used.
        if (mRemonContext.getConfig().isFirstFrontFacing()) {
            for (final String deviceName : deviceNames) {
                if (enumerator.isFrontFacing(deviceName)) {
                    Logger.d(TAG, "createCameraCapturer: Creating front facing camera capturer.");
                    VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                    if (videoCapturer != null) {
                        return videoCapturer;
                    }
                }
            }
        } else if (deviceNames.length > 0) {
            // use the camera right after the last front facing one seen
            int lastFrontCam = 0, useBackCam = 0;
            // Picks the camera right after the last front one; for example, [front, back] gives
            // useBackCam 1, and [front, front, back] gives 2.
            for (int i = 0; i < deviceNames.length; i++) {
                if (enumerator.isFrontFacing(deviceNames[i])) {
                    lastFrontCam = i;
                } else if (lastFrontCam + 1 == i) {
                    useBackCam = i;
                }
            }

            // back camera first, front camera last
            if (enumerator.isFrontFacing(deviceNames[deviceNames.length - 1]) && enumerator.isBackFacing(deviceNames[0])) {
                useBackCam = 0;
            }

            // Only one chosen camera is tried here; if it fails, the loop below tries each
            // non-front camera in turn.
            VideoCapturer videoCapturer = enumerator.createCapturer(deviceNames[useBackCam], null);
            if (videoCapturer != null) {
                return videoCapturer;
            }
        }

        Logger.d(TAG, "createCameraCapturer: Looking for other cameras.");
        // Fallback for both modes: the first non-front camera that can be opened is used, and
        // front cameras are never tried here.
        for (final String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                Logging.d(TAG, "createCameraCapturer: Creating other camera capturer.");

                VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        return null;
    }
    /**
     * 현재 사용하는 Video source(카메라) stop
     */
    public void stopVideoSource() {
        // Only a started capturer is stopped, and the flag makes a second stop a no-op.
        if (videoCapturer != null && !mIsVideoCapturerStopped) {
            Logger.d(TAG, "stopVideoSource: Stop video source.");
            try {
                // stopCapture can throw InterruptedException; the flag is still set afterwards.
                videoCapturer.stopCapture();
            } catch (InterruptedException e) {}
            mIsVideoCapturerStopped = true;
        }
    }

    /**
     * 현재 사용하는 Video source(카메라) start
     */
    public void startVideoSource() {
        if (videoCapturer != null && mIsVideoCapturerStopped) {
            Logger.d(TAG, "startVideoSource: Restart video source.");
            // Restarts the same cached capturer with the configured height, width and fps, as
            // passed here.
            videoCapturer.startCapture(mRemonContext.getConfig().getVideoHeight(), mRemonContext.getConfig().getVideoWidth(), mRemonContext.getConfig().getVideoFps());
            mIsVideoCapturerStopped = false;
        }
    }

    public void setMicMute(boolean state) {
        // Muting goes through the audio manager, not the track, so the local audio track stays
        // enabled.
        mAudioManager.setMicMute(state);
    }
    public void setSpeakerphoneOn(boolean state) {
        mAudioManager.setSpeakerphoneOn(state);
    }

    //AudioManager
    public void closeOnlyAudio(){
        // Releases only the audio manager and audio source; the stream, capturer and video source
        // stay alive.
        if(mAudioManager!=null){
            mAudioManager.close();
            mAudioManager = null;
        }
        if(mAudioSource!=null){
            mAudioSource.dispose();
            mAudioSource = null;
        }
    }


    /**
     * 미디어매니저 닫기
     */
    public void close() {
        Logger.d(TAG, "close: ");
        if (executor != null) {
            // The executor is shut down first, so it accepts no new toggles while the media
            // objects are released.
            executor.shutdown();
        }
        if (videoCapturer != null) {
            // The capturer is disposed and set to null, so the next createVideoCapturer builds a
            // fresh one.
            videoCapturer.dispose();
            videoCapturer = null;
        }
        if (mLocalMediaStream != null) {
            // Clearing the cached stream lets a later createMediaStream build a new stream and
            // rebuild its constraints.
            mLocalMediaStream.dispose();
            mLocalMediaStream = null;
        }
        if (mAudioSource != null) {
            mAudioSource.dispose();
            mAudioSource = null;
        }
        if (mVideoSource != null) {
            mVideoSource.dispose();
            mVideoSource = null;
        }
        if (mAudioManager != null) {
            // The audio manager is released last, after the media sources it served.
            mAudioManager.close();
            mAudioManager = null;
        }
        Logger.d(TAG, "close: MediaManager close is done");
    }

    public void unregisterReceiver() {
        // Requires createAudioManager to have run, and close or closeOnlyAudio not yet.
        mAudioManager.unregisterReceiver();
    }
}
