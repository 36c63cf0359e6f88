// Stand-in for the legacy WebRTC library's voiceengine WebRtcAudioRecord (its static settings).
package org.webrtc.voiceengine;

public class WebRtcAudioRecord {
    public enum AudioRecordStartErrorCode { AUDIO_RECORD_START_EXCEPTION, AUDIO_RECORD_START_STATE_MISMATCH }

    public interface WebRtcAudioRecordErrorCallback {
        void onWebRtcAudioRecordInitError(String errorMessage);

        void onWebRtcAudioRecordStartError(AudioRecordStartErrorCode errorCode, String errorMessage);

        void onWebRtcAudioRecordError(String errorMessage);
    }

    /** Named by the samples callback; the stand-in records no audio, so it hands none on. */
    public static class AudioSamples {
    }

    public interface WebRtcAudioRecordSamplesReadyCallback {
        void onWebRtcAudioRecordSamplesReady(AudioSamples samples);
    }

    private static int audioSource;
    private static WebRtcAudioRecordSamplesReadyCallback audioSamplesReadyCallback;
    private static WebRtcAudioRecordErrorCallback errorCallback;
    private static volatile boolean microphoneMute;

    public static synchronized void setAudioSource(int source) {
        audioSource = source;
    }

    /**
     * This stub stores the callback but never calls it, since it records nothing.
     */
    public static void setOnAudioSamplesReady(WebRtcAudioRecordSamplesReadyCallback callback) {
        audioSamplesReadyCallback = callback;
    }

    public static void setErrorCallback(WebRtcAudioRecordErrorCallback callback) {
        errorCallback = callback;
    }

    /**
     * This is only stored; in the library, the recording thread then fills its buffer with
     * silence.
     */
    public static void setMicrophoneMute(boolean mute) {
        microphoneMute = mute;
    }
}
