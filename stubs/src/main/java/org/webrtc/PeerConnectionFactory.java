// Stand-in for the WebRTC library's PeerConnectionFactory: makes the stand-in streams, tracks,
// sources and peer connections.
package org.webrtc;

import android.content.Context;
import java.io.FileOutputStream;
import java.io.IOException;
import org.webrtc.audio.AudioDeviceModule;

public class PeerConnectionFactory {
    private static volatile boolean initialized;

    public static class InitializationOptions {
        final Context applicationContext;
        final String fieldTrials;
        final boolean enableInternalTracer;

        private InitializationOptions(Context applicationContext, String fieldTrials, boolean enableInternalTracer) {
            this.applicationContext = applicationContext;
            this.fieldTrials = fieldTrials;
            this.enableInternalTracer = enableInternalTracer;
        }

        public static Builder builder(Context applicationContext) {
            return new Builder(applicationContext);
        }

        public static class Builder {
            private final Context applicationContext;
            private String fieldTrials = "";
            private boolean enableInternalTracer;

            Builder(Context applicationContext) {
                this.applicationContext = applicationContext;
            }

            public Builder setFieldTrials(String fieldTrials) {
                this.fieldTrials = fieldTrials;
                return this;
            }

            public Builder setEnableInternalTracer(boolean enableInternalTracer) {
                this.enableInternalTracer = enableInternalTracer;
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(applicationContext, fieldTrials, enableInternalTracer);
            }
        }
    }

    public static class Options {
        public int networkIgnoreMask;
        public boolean disableEncryption;
        public boolean disableNetworkMonitor;
    }

    public static class Builder {
        private Options options;
        private AudioDeviceModule audioDeviceModule;
        private VideoEncoderFactory videoEncoderFactory;
        private VideoDecoderFactory videoDecoderFactory;

        private Builder() {
        }

        public Builder setOptions(Options options) {
            this.options = options;
            return this;
        }

        public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
            this.audioDeviceModule = audioDeviceModule;
            return this;
        }

        public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) {
            this.videoEncoderFactory = videoEncoderFactory;
            return this;
        }

        public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) {
            this.videoDecoderFactory = videoDecoderFactory;
            return this;
        }

        /**
         * The options, audio module and codec factories set above are all ignored here, unlike in
         * the library.
         */
        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) {
                throw new IllegalStateException(
                        "PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
            }
            return new PeerConnectionFactory();
        }
    }

    private PeerConnectionFactory() {
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Only sets the flag and ignores the options, whereas the library loads its native code and
     * applies the field trials here.
     */
    public static void initialize(InitializationOptions options) {
        initialized = true;
    }

    /** Starts a trace file; the stand-in has no trace events to write into it. */
    public static boolean startInternalTracingCapture(String tracingFilename) {
        try (FileOutputStream out = new FileOutputStream(tracingFilename)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static void stopInternalTracingCapture() {
    }

    public static void shutdownInternalTracer() {
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        return new PeerConnection(rtcConfig, observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    /**
     * The source is ignored, so the track stays unbound to it, unlike in the library.
     */
    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        return new VideoSource(isScreencast);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        VideoTrack track = new VideoTrack(id, source);
        source.tracks.add(track);
        return track;
    }

    /** The stand-in processes no audio, so the dump stays empty. */
    public boolean startAecDump(int fileDescriptor, int fileSizeLimitBytes) {
        return true;
    }

    public void stopAecDump() {
    }

    /**
     * Frees nothing, whereas the library releases its native factory here.
     */
    public void dispose() {
    }
}
