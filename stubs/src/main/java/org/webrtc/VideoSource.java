// Stand-in for the WebRTC library's VideoSource: counts the frames its capturer observer receives
// and hands them to the tracks made from it.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {
    private final boolean isScreencast;
    final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    volatile int outputWidth;
    volatile int outputHeight;
    volatile int outputFps;
    volatile long framesCaptured;

    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
        }

        @Override
        public void onCapturerStopped() {
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            framesCaptured++;
            for (VideoTrack track : tracks) {
                track.onFrame(frame);
            }
        }
    };

    VideoSource(boolean isScreencast) {
        this.isScreencast = isScreencast;
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    /**
     * Only records the values, so frames still reach the tracks unscaled and undropped, whereas
     * the library adapts them to this format.
     */
    public void adaptOutputFormat(int width, int height, int fps) {
        outputWidth = width;
        outputHeight = height;
        outputFps = fps;
    }

    public void dispose() {
        tracks.clear();
    }
}
