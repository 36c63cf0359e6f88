// Stand-in for the WebRTC library's AudioTrack.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    private volatile double volume = 1.0;

    AudioTrack(String id) {
        super(id, AUDIO_TRACK_KIND);
    }

    public void setVolume(double volume) {
        // Only stored here; the library's setVolume passes the gain to the native track.
        this.volume = volume;
    }
}
