// Stand-in for the WebRTC library's SurfaceTextureHelper (no GL texture behind it).
package org.webrtc;

public class SurfaceTextureHelper {
    private SurfaceTextureHelper() {
    }

    /**
     * Ignores both arguments, whereas the library starts a thread with the given name here.
     */
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    public void dispose() {
    }
}
