// Stand-in for the WebRTC library's FileVideoCapturer: opens the file but decodes no frames.
package org.webrtc;

import android.content.Context;
import java.io.FileInputStream;
import java.io.IOException;

public class FileVideoCapturer implements VideoCapturer {
    private final FileInputStream input;
    private CapturerObserver capturerObserver;

    public FileVideoCapturer(String inputFile) throws IOException {
        // Only opens the file here; the library's constructor also reads its Y4M header.
        input = new FileInputStream(inputFile);
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
        this.capturerObserver = capturerObserver;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        capturerObserver.onCapturerStarted(true);
    }

    @Override
    public void stopCapture() throws InterruptedException {
        capturerObserver.onCapturerStopped();
    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
    }

    @Override
    public void dispose() {
        try {
            input.close();
        } catch (IOException e) {
            Logging.e("FileVideoCapturer", "Problem closing file: " + e);
        }
    }

    @Override
    public boolean isScreencast() {
        return false;
    }
}
