// Stand-in for the WebRTC library's AudioSource.
package org.webrtc;

public class AudioSource {
    AudioSource() {
    }

    /**
     * Empty here; the library's dispose releases the native audio source.
     */
    public void dispose() {
    }
}
