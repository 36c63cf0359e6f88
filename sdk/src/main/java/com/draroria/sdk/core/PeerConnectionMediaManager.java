/*
 * Manages the media side of one call: it builds the audio and SDP offer constraints, creates the
 * local stream with an audio track and, for non-viewer video calls, a camera video track fed by
 * the shared RemonCapturerManager capturer, keeps the remote tracks handed over from the peer
 * connection, and releases everything in close. createLocalMediaStream builds the constraints
 * itself when they are still missing. Track toggles, camera switches and audio device error
 * reports are queued on one single-thread executor, so they run one at a time in submission order.
 * Audio device modules are built with error callbacks that feed processAudioDeviceError, which
 * logs remotely and notifies the observer. Speaker, microphone and audio mode calls are forwarded
 * to the AppRTCAudioManager made by createAudioManager.
 */
package com.draroria.sdk.core;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import com.draroria.sdk.Config;
import com.draroria.sdk.RemonContext;
import com.draroria.sdk.RemonError;
import com.draroria.sdk.RemonException;
import com.draroria.sdk.RemonState;
import com.draroria.sdk.core.audio.LegacyAudioDeviceModule;
import com.draroria.sdk.data.AudioType;
import com.draroria.sdk.data.ChannelType;
import com.draroria.sdk.network.RestServiceHandler;
import com.draroria.sdk.util.Logger;
import com.draroria.sdk.util.RemondroidUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;
import org.webrtc.voiceengine.WebRtcAudioManager;
import org.webrtc.voiceengine.WebRtcAudioRecord;
import org.webrtc.voiceengine.WebRtcAudioTrack;
import org.webrtc.voiceengine.WebRtcAudioUtils;

public class PeerConnectionMediaManager {
    private final String TAG = "PCMediaManager";
    /**
     * Fixed IDs given to the local tracks made in createLocalVideoTrack and createLocalAudioTrack.
     */
    private static final String VIDEO_TRACK_ID = "ARDAMSv0";
    private static final String AUDIO_TRACK_ID = "ARDAMSa0";

    /**
     * A single worker thread, so queued tasks never overlap and run in the order they were
     * submitted. close() shuts it down, and an executor from Executors rejects any task submitted
     * after that with RejectedExecutionException.
     */
    private final ScheduledExecutorService mExecutor;

    /**
     * Kept so that close() and closeOnlyAudio() can dispose the source. createLocalAudioTrack
     * replaces it on each call.
     */
    private AudioSource mAudioSource = null;
    /**
     * Set by createLocalVideoTrack and read by changeCaptureFormat, which therefore needs a local
     * video track to exist first.
     */
    private VideoSource mVideoSource = null;

    private int savedAudioMode = AudioManager.MODE_INVALID;
    private boolean savedIsSpeakerPhoneOn = false;
    private boolean savedIsMicrophoneMute = false;
    private final String useSpeakerphone = "auto";

    private RemonContext mRemonContext;
    private AppRTCAudioManager mRtcAudioManager = null;
    /**
     * Null until createMediaConstraintsInternal runs. createLocalMediaStream treats null as the
     * sign that the constraints still have to be built.
     */
    private MediaConstraints audioConstraints;
    /**
     * Offer constraints for a two-way call: audio is always received, and video only when the
     * config is a video call.
     */
    MediaConstraints sdpMediaConstraints;
    /**
     * Offer constraints that ask to receive neither audio nor video, for a send-only offer.
     */
    MediaConstraints sdpBroadcastMediaConstraints;

    /**
     * The local tracks are set only by createLocalMediaStream, and the remote tracks only by
     * setRemoteStreamFromPeerConnection. The toggle methods skip any track that is still null.
     */
    private VideoTrack mLocalVideoTrack = null;
    private VideoTrack mRemoteVideoTrack = null;
    private AudioTrack mLocalAudioTrack = null;
    private AudioTrack mRemoteAudioTrack = null;

    /**
     * Set on the caller's thread and cleared on the executor once a switch finishes, so switch
     * requests made while one is in flight are dropped, not queued.
     */
    private boolean mIsSwitchingCamera = false;

    /**
     * Cached stream: createLocalMediaStream returns it unchanged while it is non-null, and close()
     * disposes it and resets it to null.
     */
    private MediaStream mLocalMediaStream = null;

    /**
     * Keeps the stored facing in step with the camera and re-switches when the camera lands on the
     * facing that was already stored.
     */
    private CameraVideoCapturer.CameraSwitchHandler cameraSwitchHandler = new CameraVideoCapturer.CameraSwitchHandler() {
        @Override
        public void onCameraSwitchDone(boolean isFront) {
            if (mRemonContext == null) return;

            // Switch again when the camera ended up on the previously selected facing
            if (mRemonContext.getConfig().isFirstFrontFacing == isFront) {
                switchCamera();
            } else {
                mRemonContext.getRemon().onCameraSwitchDone(isFront);
            }
            mRemonContext.getConfig().isFirstFrontFacing = isFront;
        }

        @Override
        public void onCameraSwitchError(String s) {
        }
    };

    public MediaStream getLocalMediaStream() {
        return mLocalMediaStream;
    }

    /**
     * Reads the process-wide capturer from the RemonCapturerManager singleton. It is null until a
     * capturer has been created there.
     */
    public static VideoCapturer getCapturer() {
        return RemonCapturerManager.getInstance().getVideoCapturer();
    }

    /**
     * Only the executor is made here. No media exists until createAudioManager or
     * createLocalMediaStream is called.
     */
    public PeerConnectionMediaManager(RemonContext context) {
        mExecutor = Executors.newSingleThreadScheduledExecutor();
        mRemonContext = context;

    }

    /**
     * Creates and starts the audio manager with an empty callback. Until this runs, setAudioMode,
     * setMicMute and setSpeakerphoneOn do nothing, and getAudioManager dereferences a null field.
     */
    public void createAudioManager() {
        this.mRtcAudioManager = AppRTCAudioManager.create(mRemonContext, () -> {

        });

        this.mRtcAudioManager.start((audioDevice, availableAudioDevices) -> {
            // This method will be called each time the number of available audio
            // devices has changed.
            Log.d(TAG, "onAudioManagerDevicesChanged: " + availableAudioDevices + ", " + "selected: " + audioDevice);
        });
    }

    /**
     * Reuses the singleton's capturer when one exists and asks it to create one only when none
     * exists, using the context's EGL base. The return value is whatever the singleton holds after
     * that attempt.
     */
    public VideoCapturer createVideoCapturer() throws RemonException {

        if (RemonCapturerManager.getInstance().getVideoCapturer() == null) {
            RemonCapturerManager.getInstance().createVideoCapturer(mRemonContext.getContext(), mRemonContext.getConfig(), mRemonContext.getEglBase());
        }

        return RemonCapturerManager.getInstance().getVideoCapturer();
    }

    /**
     * Toggles local and remote video together. The track fields are read when the task runs on the
     * executor, not when this is called.
     */
    public void setVideoEnabled(final boolean enable) {
        mExecutor.execute(() -> {
            if (mLocalVideoTrack != null)
                mLocalVideoTrack.setEnabled(enable);
            if (mRemoteVideoTrack != null)
                mRemoteVideoTrack.setEnabled(enable);
        });
    }

    /**
     * Toggles local and remote audio together on the executor, and logs an error when there is no
     * local track yet.
     */
    public void setAudioEnabled(final boolean enabled) {
        mExecutor.execute(() -> {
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
     * Affects only the local microphone track. The remote track is left unchanged.
     */
    public void setLocalAudioEnabled(final boolean enabled) {
        mExecutor.execute(() -> {
            if (mLocalAudioTrack != null) {
                Logger.i(TAG, "setLocalAudioEnabled: Local Audio track to " + enabled);
                mLocalAudioTrack.setEnabled(enabled);
            } else {
                Logger.e(TAG, "setLocalAudioEnabled: Local Audio track is null");
            }
        });
    }

    /**
     * Affects only the received audio track, and logs an error when no remote stream has supplied
     * one yet.
     */
    public void setRemoteAudioEnabled(final boolean enabled) {
        mExecutor.execute(() -> {
            if (mRemoteAudioTrack != null) {
                Logger.i(TAG, "setRemoteAudioEnabled: remote Audio track to " + enabled);
                mRemoteAudioTrack.setEnabled(enabled);
            } else {
                Logger.e(TAG, "setRemoteAudioEnabled: remote Audio track is null");
            }
        });
    }

    public void setRemoteVideoEnabled(final boolean enabled) {
        mExecutor.execute(() -> {
            if (mRemoteVideoTrack != null)
                mRemoteVideoTrack.setEnabled(enabled);
        });
    }

    public void setLocalVideoEnabled(final boolean enabled) {
        mExecutor.execute(() -> {
            if (mLocalVideoTrack != null)
                mLocalVideoTrack.setEnabled(enabled);
        });
    }

    /**
     * Runs directly on the caller's thread, not on the executor, and applies the same value to the
     * remote and the local audio track.
     */
    public void setVolume(int vol) {
        if (mRemoteAudioTrack != null)
            mRemoteAudioTrack.setVolume(vol);
        if (mLocalAudioTrack != null)
            mLocalAudioTrack.setVolume(vol);
    }


    /**
     * The EGL context and view arguments are ignored. It builds the stream on the executor and
     * stores it, and the local view is taken from the config inside the overload.
     */
    @Deprecated
    public void createLocalMediaStream(PeerConnectionFactory factory, EglBase.Context eglContext, SurfaceViewRenderer localView) {
        mExecutor.execute(() -> {
            mLocalMediaStream = createLocalMediaStream(factory);
        });
    }

    /**
     * Synchronized, so two callers, such as this call and the deprecated executor path, cannot
     * both build a stream. The second one gets the cached stream.
     */
    public synchronized MediaStream createLocalMediaStream(PeerConnectionFactory peerConnectionFactory) {
        Logger.d(TAG, "createMediaStream: localStream=" + this.mLocalMediaStream);
        if (this.mLocalMediaStream != null) {
            Logger.d(TAG, "createMediaStream: exist local media stream");
            return this.mLocalMediaStream;
        }

        // The constraints must exist before createLocalAudioTrack passes audioConstraints to the
        // factory. Building them may also turn off videoCall when no capturer exists.
        if (this.audioConstraints == null) createMediaConstraintsInternal();

        MediaStream localStream = peerConnectionFactory.createLocalMediaStream("ARDAMS");
        // The stream is cached before any track is added, so even the early return below leaves it
        // cached, and later calls return it as it stands.
        this.mLocalMediaStream = localStream;

        Logger.d(TAG, "createMediaStream: mediastream is created. id=" + localStream.getId());

        if (mRemonContext.getConfig().isVideoCall()) {
            // Use Camera1 capture on API level 21 and below
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                mRemonContext.getConfig().setCamera2(true);
                mRemonContext.getConfig().setCaptureToTexture(true);
            } else {
                mRemonContext.getConfig().setCamera2(false);
                mRemonContext.getConfig().setCaptureToTexture(false);
            }
            // Without a capturer, error 4161 is reported and the stream is returned before any
            // audio track is added and before onAddLocalStream is called.
            if (RemonCapturerManager.getInstance().getVideoCapturer() == null) {
                // Failed to create video capturer, report the error and return
                RemondroidUtils.error(mRemonContext, null, RemonError.mediaError, 4161, "Failed to create capturer");
                return localStream;
            }

            // A VIEWER channel publishes nothing, so it gets no local tracks. A missing channel is
            // treated as a sender.
            if (mRemonContext.getChannel() == null || mRemonContext.getChannel().getType() != ChannelType.VIEWER) {
                // Add video track if localstream does not have video track before
                if (localStream.videoTracks.size() < 1 && mRemonContext.getConfig().isVideoCall()) {
                    // The track is created enabled, with the config's local view as its sink, and
                    // the shared capturer is started only once a track has been made.
                    VideoTrack videoTrack = createLocalVideoTrack(peerConnectionFactory, RemonCapturerManager.getInstance().getVideoCapturer(), mRemonContext.getConfig().getLocalView(), true);
					if (videoTrack != null) {
                        this.mLocalVideoTrack = videoTrack;
						localStream.addTrack(videoTrack);
						// Start capturer immediately after video track created.
						RemonCapturerManager.getInstance().startCapturer(mRemonContext.getContext(), mRemonContext.getConfig());
					}
                }
            }
            Logger.d(TAG, "createMediaStream: mediaStream.addTrack with created video track");
        }

        // The viewer rule applies to audio too. A video call whose capturer is present gets its
        // audio track here after the video block.
        if (mRemonContext.getChannel() == null || mRemonContext.getChannel().getType() != ChannelType.VIEWER) {
            // Add audio track if localstream does not have audio track before
            if (localStream.audioTracks.size() < 1) {
                AudioTrack audioTrack = createLocalAudioTrack(peerConnectionFactory);
                if (audioTrack != null) {
                    localStream.addTrack(audioTrack);
                    mLocalAudioTrack = audioTrack;
                }
            }
        }

        // The observer receives the same object that is cached and returned.
        mRemonContext.getObserver().onAddLocalStream(localStream);
        return mLocalMediaStream;
    }


    /**
     * Takes the first remote audio track, or clears it when the stream has none.
     */
    void setRemoteStreamFromPeerConnection(MediaStream stream) {
        if (stream.audioTracks.size() == 0) {
            mRemoteAudioTrack = null;
        } else {
            mRemoteAudioTrack = stream.audioTracks.get(0);
        }

        // Video is taken only when there is exactly one video track. With zero or two, the
        // previous mRemoteVideoTrack is kept unchanged.
        if (stream.videoTracks.size() == 1) {
            mRemoteVideoTrack = stream.videoTracks.get(0);
            mRemoteVideoTrack.setEnabled(true);
            // The remote view becomes a sink of the track only when the config has one. A view set
            // later is not attached here.
            if (mRemonContext.getConfig().getRemoteView() != null) {
                Logger.d(TAG, "onAddedRemoteStreamFromPeerConnection: add sink render view to video track");
                mRemoteVideoTrack.addSink(mRemonContext.getConfig().getRemoteView());
            }
        }

        mRemonContext.getObserver().onAddRemoteStream(stream);
        // getChannel() is dereferenced here, so a channel must be set before a remote stream
        // arrives.
        Logger.d(TAG, "onAddedRemoteStreamFromPeerConnection: Remote Stream is added at " + mRemonContext.getChannel().getId());
    }


    /**
     * Builds the audio constraints and both sets of offer constraints. It does nothing once a
     * local stream exists, so the constraints stay the ones the tracks were built with.
     */
    void createMediaConstraintsInternal() {
        Logger.v(TAG, "createMediaConstraintsInternal: is called");
        if (this.mLocalMediaStream != null) return;

        Config config = mRemonContext.getConfig();
        // getChannel() is dereferenced when no capturer exists, so a channel must be set by then.
        // For non-viewers, the config's videoCall flag is cleared, and that changes the offer
        // constraints below.
        if (RemonCapturerManager.getInstance().getVideoCapturer() == null) {
            Logger.w(TAG, "createMediaConstraintsInternal: video capturer is not available, No camera on device or channel type is viewer");

            if (mRemonContext.getChannel().getType() != ChannelType.VIEWER)
                config.videoCall = false;
        }

        this.audioConstraints = new MediaConstraints();

        // This library switch is static and process-wide: useOpenSLES false blacklists OpenSL ES,
        // and true allows it.
        if (!config.isUseOpenSLES()) {
            Logger.d(TAG, "createMediaConstraintsInternal: Disable OpenSL ES audio even if device supports it");
            WebRtcAudioManager.setBlacklistDeviceForOpenSLESUsage(true /* enable */);
        } else {
            Logger.d(TAG, "createMediaConstraintsInternal: Allow OpenSL ES audio if device supports it");
            WebRtcAudioManager.setBlacklistDeviceForOpenSLESUsage(false);
        }

        // MUSIC turns off echo cancellation, auto gain, the high-pass filter and noise suppression
        // so music passes through unprocessed. Every other audio type turns all four on.
        if (config.getAudioType() == AudioType.MUSIC) {
            // When it is Music mode, disable the cancellation, gain filters
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "false"));
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "false"));
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "false"));
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "false"));
        } else {
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "true"));
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "true"));
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
        }

        // levelControl is always added, as true or false, following the config.
        if (config.isEnableLevelControl()) {
            Logger.d(TAG, "createMediaConstraintsInternal: Enabling level control.");
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("levelControl", "true"));
        } else {
            Logger.d(TAG, "createMediaConstraintsInternal: Disabling level control.");
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("levelControl", "false"));
        }

        // Typing noise detection is on for every audio type.
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googTypingNoiseDetection", "true"));

        this.sdpMediaConstraints = new MediaConstraints();
        this.sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        // isVideoCall is read after the possible videoCall reset above, so a device without a
        // capturer does not ask to receive video.
        if (mRemonContext.getConfig().isVideoCall()) {
            this.sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        } else {
            this.sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
        }

        this.sdpBroadcastMediaConstraints = new MediaConstraints();
        this.sdpBroadcastMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "false"));
        this.sdpBroadcastMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));

        Logger.v(TAG, "createMediaConstraintsInternal: finished");
    }


    /**
     * Creates a new enabled local AudioTrack backed by a new audio source.
     */
    private AudioTrack createLocalAudioTrack(PeerConnectionFactory factory) {
        // Each call makes a new source and overwrites mAudioSource, so only the latest source is
        // disposed by close() or closeOnlyAudio().
        Logger.d(TAG, "createLocalAudioTrack");
        // Set audio constraints here
        mAudioSource = factory.createAudioSource(audioConstraints);

        AudioTrack localAudioTrack = factory.createAudioTrack(AUDIO_TRACK_ID, mAudioSource);
        localAudioTrack.setEnabled(true);
        return localAudioTrack;
    }

    /**
     * The source's capturer observer is registered with the shared capturer under the context
     * identity, so its frames reach this source. close() removes the observer by the same
     * identity.
     */
    private VideoTrack createLocalVideoTrack(PeerConnectionFactory factory, VideoCapturer capturer, VideoSink localView, boolean enable) {
        Logger.d(TAG, "createLocalVideoTrack");


        // First we create a VideoSource representing the video source from which the capture is made.
        VideoSource videoSource = factory.createVideoSource(capturer.isScreencast());
        mVideoSource = videoSource;
        RemonCapturerManager.getInstance().addObserver(mRemonContext.getIdentity(), videoSource.getCapturerObserver());

        // Second we create a VideoTrack from the source

        VideoTrack localVideoTrack = factory.createVideoTrack(VIDEO_TRACK_ID, videoSource);
        // Whether the track starts enabled is up to the caller. createLocalMediaStream always
        // passes true.
        localVideoTrack.setEnabled(enable);

        // A null view is allowed: the track is then created without a local preview sink.
        if (localView != null) {
            localVideoTrack.addSink(localView);
        }

        return localVideoTrack;
    }


    /**
     * Starts the shared capturer only when it exists and is not already running, so repeated calls
     * do nothing.
     */
    public void startVideoSource() {
        if (RemonCapturerManager.getInstance().getVideoCapturer() != null) {
            if (RemonCapturerManager.getInstance().isStartedCapturer() == false) {
                Logger.d(TAG, "startVideoSource: Restart video source.");
                RemonCapturerManager.getInstance().startCapturer(mRemonContext.getContext(), mRemonContext.getConfig());
            }
        }

    }


    /**
     * The mirror of startVideoSource: it stops only a capturer that exists and is running.
     */
    public void stopVideoSource() {
        if (RemonCapturerManager.getInstance().getVideoCapturer() != null) {
            if(RemonCapturerManager.getInstance().isStartedCapturer() == true){
                Logger.d(TAG, "stopVideoSource: Stop video source.");
                RemonCapturerManager.getInstance().stopCapturer();
            }
        }
    }


    /**
     * Adapts what the video source outputs without touching the capturer. mVideoSource must be
     * set, which means a local video track was created.
     */
    public void changeCaptureFormat(int width, int height, int framerate) {
        Logger.d(TAG, "changeCaptureFormat: " + width + "x" + height + "@" + framerate);
        this.mVideoSource.adaptOutputFormat(width, height, framerate);
    }

    /**
     * Clears only the remote audio track. The remote video track keeps its reference.
     */
    public void removeStream() {
        this.mRemoteAudioTrack = null;
    }

    public AppRTCAudioManager getRTCAudioManager() {
        return mRtcAudioManager;
    }

    /**
     * Unlike the null-checked forwarders below, this needs createAudioManager to have run, because
     * it dereferences the manager directly.
     */
    public AudioManager getAudioManager(){
        return mRtcAudioManager.getAudioManager();
    }

    public void unregisterReceiver() {
        if (this.mRtcAudioManager != null) this.mRtcAudioManager.unregisterReceiver();
    }

    public void printAudioManagerStatus() {
        if (this.mRtcAudioManager != null) this.mRtcAudioManager.printAudioStatus();
    }

    /**
     * Sets the platform AudioManager mode, and does nothing if the audio manager or its
     * AudioManager is missing.
     */
    public void setAudioMode(int audioMode) {
        if(this.mRtcAudioManager != null && mRtcAudioManager.getAudioManager() != null){
            mRtcAudioManager.getAudioManager().setMode(audioMode);
        }
    }

    public void setMicMute(boolean useMic){
        if(this.mRtcAudioManager != null){
            mRtcAudioManager.setMicMute(useMic);
        }
    }

    public void setSpeakerphoneOn(boolean isSpeakerOn) {
        if(this.mRtcAudioManager != null){
            mRtcAudioManager.setSpeakerphoneOn(isSpeakerOn);
        }
    }

    /**
     * Releases only the audio manager and audio source. The stream, video source and executor
     * stay, and a later close() skips the two fields because they are null.
     */
    public void closeOnlyAudio() {
        if (this.mRtcAudioManager != null) {
            this.mRtcAudioManager.close();
            this.mRtcAudioManager = null;
        }
        if (this.mAudioSource != null) {
            this.mAudioSource.dispose();
            this.mAudioSource = null;
        }
    }


    /**
     * Shutting down the executor lets already-queued tasks finish but rejects new ones. The media
     * objects are then disposed, and the shared capturer itself is neither stopped nor released
     * here.
     */
    public void close() {
        Logger.d(TAG, "close: ");
        // We should terminate this MediaManager Work.
        if (mExecutor != null) {
            mExecutor.shutdown();
        }

        // The capturer observer is removed only when a channel, an identity and a capturer are all
        // present.
        if (mRemonContext.getChannel() != null && mRemonContext.getIdentity() != null) {
            if(RemonCapturerManager.getInstance().getVideoCapturer() != null) {
                RemonCapturerManager.getInstance().removeObserver(mRemonContext.getIdentity());
            }
        }
        if (mLocalMediaStream != null) {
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

        if (this.mRtcAudioManager != null) {
            this.mRtcAudioManager.close();
            this.mRtcAudioManager = null;
        }
        Logger.d(TAG, "close: MediaManager close is done");
    }


    public void switchCamera() {
        switchCameraInternal();
    }

    /**
     * Switches only when the capturer is a CameraVideoCapturer and the config is a video call. A
     * request made while a switch is running is dropped.
     */
    private void switchCameraInternal() {

        if (mRemonContext == null) return;

        if (getCapturer() instanceof CameraVideoCapturer) {
            if (!mRemonContext.getConfig().isVideoCall() || getCapturer() == null) {
                Logger.e(TAG, "Failed to switch camera. Video: " + mRemonContext.getConfig().isVideoCall());
                return; // No video is sent or no capturer is available.
            }
            Logger.d(TAG, "Switch camera");

            if (mIsSwitchingCamera) {
                return;
            }
            mIsSwitchingCamera = true;
            mExecutor.execute(() -> {
                // Switch on the executor thread.
                RemonCapturerManager.getInstance().switchCameraCapturer(mRemonContext.getContext(), mRemonContext.getConfig());
                Thread.yield();
                // The observer receives whatever isFirstFrontFacing the config holds after
                // switchCameraCapturer returns.
                mRemonContext.getObserver().onCameraSwitchDone(mRemonContext.getConfig().isFirstFrontFacing);

                // The flag is cleared last, so another request is accepted only after the observer
                // has been notified.
                mIsSwitchingCamera = false;
            });
        } else {
            Logger.d(TAG, "Will not switch camera, video caputurer is not a camera");
        }
    }


    /**
     * The error is logged right away. Reporting happens on the executor and is skipped while the
     * context is closing or already in the CLOSE state.
     */
    private void processAudioDeviceError(RemonError error, int code, String errorMessage) {
        Logger.e(TAG, "[checkPeerConnectionError] error: " + error.toString());

        mExecutor.execute(() -> {

            if (mRemonContext == null) return;

            if (mRemonContext.isClosing() || mRemonContext.getState() == RemonState.CLOSE) return;

            // The context's Kafka log object is shared and overwritten field by field. Running on
            // the single executor keeps one error's set-and-send from interleaving with another
            // error from this manager.
            RestServiceHandler restServiceHandler = new RestServiceHandler(mRemonContext);
            mRemonContext.getKafkaLog().setStatus(mRemonContext.getState().getState());
            mRemonContext.getKafkaLog().setLog(errorMessage);
            mRemonContext.getKafkaLog().setErrorCode(code + "");
            mRemonContext.getKafkaLog().setLogLevel("error");
            restServiceHandler.sendLog("log", mRemonContext.getKafkaLog().getJsonKafkaLog());

            Logger.e(TAG, "reportError:" + errorMessage);

            if (mRemonContext.getObserver() == null)   {
                Logger.e(TAG,"[checkPeerConnectionError] not available observer");
                return;
            }
            // The observer hears the same code and message that were sent to the log service.
            RemonException remonException = new RemonException(error, code, errorMessage);
            mRemonContext.getObserver().onError(remonException);
        });
    }


    /**
     * Builds a Java audio device module whose record errors are reported as 4162 and playback
     * errors as 4163. Here useOpenSLES false only logs a warning. It records 16-bit PCM from the
     * VOICE_COMMUNICATION source.
     */
    AudioDeviceModule createJavaAudioDevice(Context context, Config config, JavaAudioDeviceModule.SamplesReadyCallback samplesReadyCallback) {

        if (!config.useOpenSLES) {
            Logger.w(TAG, "External OpenSLES ADM not implemented yet.");
        }

        // Set audio record error callbacks.
        JavaAudioDeviceModule.AudioRecordErrorCallback audioRecordErrorCallback = new JavaAudioDeviceModule.AudioRecordErrorCallback() {
            @Override
            public void onWebRtcAudioRecordInitError(String errorMessage) {
                Logger.e(TAG, "onWebRtcAudioRecordInitError: " + errorMessage);
                processAudioDeviceError(RemonError.mediaError, 4162, errorMessage);
            }

            @Override
            public void onWebRtcAudioRecordStartError(
                    JavaAudioDeviceModule.AudioRecordStartErrorCode errorCode, String errorMessage) {
                Logger.e(TAG, "onWebRtcAudioRecordStartError: " + errorCode + ". " + errorMessage);
                processAudioDeviceError(RemonError.mediaError, 4162, errorMessage);

            }

            @Override
            public void onWebRtcAudioRecordError(String errorMessage) {
                Logger.e(TAG, "onWebRtcAudioRecordError: " + errorMessage);
                processAudioDeviceError(RemonError.mediaError, 4162, errorMessage);

            }
        };

        JavaAudioDeviceModule.AudioTrackErrorCallback audioTrackErrorCallback = new JavaAudioDeviceModule.AudioTrackErrorCallback() {
            @Override
            public void onWebRtcAudioTrackInitError(String errorMessage) {
                Logger.e(TAG, "onWebRtcAudioTrackInitError: " + errorMessage);
                processAudioDeviceError(RemonError.mediaError, 4163, errorMessage);
            }

            @Override
            public void onWebRtcAudioTrackStartError(
                    JavaAudioDeviceModule.AudioTrackStartErrorCode errorCode, String errorMessage) {
                Logger.e(TAG, "onWebRtcAudioTrackStartError: " + errorCode + ". " + errorMessage);
                processAudioDeviceError(RemonError.mediaError, 4163, errorMessage);
            }

            @Override
            public void onWebRtcAudioTrackError(String errorMessage) {
                Logger.e(TAG, "onWebRtcAudioTrackError: " + errorMessage);
                processAudioDeviceError(RemonError.mediaError, 4163, errorMessage);
            }
        };

        // Create the audio device module.
        return JavaAudioDeviceModule.builder(context)
                .setSamplesReadyCallback(samplesReadyCallback)
                .setUseHardwareAcousticEchoCanceler(!config.disableBuiltInAEC)
                .setUseHardwareNoiseSuppressor(!config.disableBuiltInNS)
                .setAudioRecordErrorCallback(audioRecordErrorCallback)
                .setAudioTrackErrorCallback(audioTrackErrorCallback)
                .setAudioFormat(AudioFormat.ENCODING_PCM_16BIT)
                .setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
                .createAudioDeviceModule();
    }

    /**
     * Configures static, process-wide settings of the legacy voice engine classes before returning
     * the module. Each call replaces the error callbacks and samples callback set by any earlier
     * call.
     */
    AudioDeviceModule createLegacyAudioDevice(Config config, WebRtcAudioRecord.WebRtcAudioRecordSamplesReadyCallback samplesReadyCallback) {
        if (!config.useOpenSLES) {
            Logger.d(TAG, "createLegacyAudioDevice: Disable OpenSL ES audio even if device supports it");
            WebRtcAudioManager.setBlacklistDeviceForOpenSLESUsage(true /* enable */);
        } else {
            Logger.d(TAG, "createLegacyAudioDevice: Allow OpenSL ES audio if device supports it");
            WebRtcAudioManager.setBlacklistDeviceForOpenSLESUsage(false);
        }

        // Passing true makes the legacy engine use WebRTC's software echo canceller in place of
        // the device's built-in one.
        if (config.disableBuiltInAEC) {
            Logger.d(TAG, "createLegacyAudioDevice: Disable built-in AEC even if device supports it");
            WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(true);
        } else {
            Logger.d(TAG, "createLegacyAudioDevice: Enable built-in AEC if device supports it");
            WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(false);
        }

        // Passing true makes the legacy engine use WebRTC's software noise suppressor in place of
        // the device's built-in one.
        if (config.disableBuiltInNS) {
            Logger.d(TAG, "createLegacyAudioDevice: Disable built-in NS even if device supports it");
            WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(true);
        } else {
            Logger.d(TAG, "createLegacyAudioDevice: Enable built-in NS if device supports it");
            WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(false);
        }

        WebRtcAudioRecord.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
        WebRtcAudioRecord.setOnAudioSamplesReady(samplesReadyCallback);
        // The legacy callbacks use the same codes as the Java module: 4162 for recording errors
        // and 4163 for playback errors.
        WebRtcAudioRecord.setErrorCallback(new WebRtcAudioRecord.WebRtcAudioRecordErrorCallback() {
            @Override
            public void onWebRtcAudioRecordInitError(String errorMessage) {
                Logger.e(TAG, "onWebRtcAudioRecordInitError: " + errorMessage);
                processAudioDeviceError(RemonError.mediaError, 4162, errorMessage);
            }

            @Override
            public void onWebRtcAudioRecordStartError(
                    WebRtcAudioRecord.AudioRecordStartErrorCode errorCode, String errorMessage) {
                Logger.e(TAG, "onWebRtcAudioRecordStartError: " + errorCode + ". " + errorMessage);
                processAudioDeviceError(RemonError.mediaError, 4162, errorMessage);

            }

            @Override
            public void onWebRtcAudioRecordError(String errorMessage) {
                Logger.e(TAG, "onWebRtcAudioRecordError: " + errorMessage);
                processAudioDeviceError(RemonError.mediaError, 4162, errorMessage);

            }
        });

        WebRtcAudioTrack.setErrorCallback(new WebRtcAudioTrack.ErrorCallback() {
            @Override
            public void onWebRtcAudioTrackInitError(String errorMessage) {
                Logger.e(TAG, "onWebRtcAudioTrackInitError: " + errorMessage);
                processAudioDeviceError(RemonError.mediaError, 4163, errorMessage);
            }

            @Override
            public void onWebRtcAudioTrackStartError(
                    WebRtcAudioTrack.AudioTrackStartErrorCode errorCode, String errorMessage) {
                Logger.e(TAG, "onWebRtcAudioTrackStartError: " + errorCode + ". " + errorMessage);
                processAudioDeviceError(RemonError.mediaError, 4163, errorMessage);
            }

            @Override
            public void onWebRtcAudioTrackError(String errorMessage) {
                Logger.e(TAG, "onWebRtcAudioTrackError: " + errorMessage);
                processAudioDeviceError(RemonError.mediaError, 4163, errorMessage);
            }
        });


        return new LegacyAudioDeviceModule();
    }


}
