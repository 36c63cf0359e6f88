// Stand-in for the legacy WebRTC library's voiceengine WebRtcAudioTrack (its static settings).
package org.webrtc.voiceengine;

public class WebRtcAudioTrack {
    public enum AudioTrackStartErrorCode { AUDIO_TRACK_START_EXCEPTION, AUDIO_TRACK_START_STATE_MISMATCH }

    public interface ErrorCallback {
        void onWebRtcAudioTrackInitError(String errorMessage);

        void onWebRtcAudioTrackStartError(AudioTrackStartErrorCode errorCode, String errorMessage);

        void onWebRtcAudioTrackError(String errorMessage);
    }

    private static int usageAttribute;
    private static ErrorCallback errorCallback;
    private static volatile boolean speakerMute;

    public static synchronized void setAudioTrackUsageAttribute(int usage) {
        usageAttribute = usage;
    }

    public static void setErrorCallback(ErrorCallback callback) {
        errorCallback = callback;
    }

    /**
     * This is only stored; the library's playout thread then writes silence in place of the audio.
     */
    public static void setSpeakerMute(boolean mute) {
        speakerMute = mute;
    }
}
