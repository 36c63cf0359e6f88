// Stand-in for the legacy WebRTC library's voiceengine WebRtcAudioManager (its static setting).
package org.webrtc.voiceengine;

public class WebRtcAudioManager {
    private static boolean blacklistDeviceForOpenSLESUsage;

    /**
     * The library also records that this setting was overridden; this stub keeps only the value.
     */
    public static synchronized void setBlacklistDeviceForOpenSLESUsage(boolean enable) {
        blacklistDeviceForOpenSLESUsage = enable;
    }
}
