// Stand-in for the WebRTC library's CameraCapturer: a camera without a device, so it reports its
// state changes but delivers no frames.
package org.webrtc;

import android.content.Context;
import java.util.Arrays;

class CameraCapturer implements CameraVideoCapturer {
    static final String FRONT = "front camera";
    static final String BACK = "back camera";

    private final CameraEnumerator enumerator;
    private final CameraEventsHandler eventsHandler;
    private volatile String cameraName;
    private CapturerObserver capturerObserver;
    private volatile boolean capturing;

    CameraCapturer(String cameraName, CameraEventsHandler eventsHandler, CameraEnumerator enumerator) {
        this.cameraName = cameraName;
        this.eventsHandler = eventsHandler;
        this.enumerator = enumerator;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
        this.capturerObserver = capturerObserver;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        if (eventsHandler != null) {
            eventsHandler.onCameraOpening(cameraName);
        }
        capturing = true;
        // Reports success at once, and onFrameCaptured and onFirstFrameAvailable are never called;
        // the library opens the camera first and then delivers frames.
        capturerObserver.onCapturerStarted(true);
    }

    @Override
    public void stopCapture() {
        if (capturing) {
            capturing = false;
            capturerObserver.onCapturerStopped();
            if (eventsHandler != null) {
                eventsHandler.onCameraClosed();
            }
        }
    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
        stopCapture();
        startCapture(width, height, framerate);
    }

    @Override
    public void dispose() {
        stopCapture();
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    /** Moves to the next camera of the enumerator and reports it on another thread. */
    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler) {
        new Thread(() -> {
            String[] names = enumerator.getDeviceNames();
            if (names.length < 2) {
                switchEventsHandler.onCameraSwitchError("No camera to switch to.");
            } else if (!capturing) {
                switchEventsHandler.onCameraSwitchError("switchCamera: camera is not running.");
            } else {
                int index = Arrays.asList(names).indexOf(cameraName);
                cameraName = names[(index + 1) % names.length];
                switchEventsHandler.onCameraSwitchDone(enumerator.isFrontFacing(cameraName));
            }
        }, "CameraSwitch").start();
    }
}
