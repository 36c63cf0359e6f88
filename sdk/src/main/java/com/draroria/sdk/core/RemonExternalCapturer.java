/*
 * Lets the app act as the camera: WebRTC calls initialize with its observer and then startCapture
 * and stopCapture, and frames the app pushes are forwarded to that observer only between those two
 * calls. Size and rate come only from the pushed frames.
 */
package com.draroria.sdk.core;

import android.content.Context;

import org.webrtc.CapturerObserver;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;

/**
 * A capturer fed by the app instead of a camera (Config.useExternalCapturer; the older name was
 * RemonSampleCapturer). The app gets it from RemonClient.getCapturer() and pushes frames with
 * pushFrame; while capturing, each one goes to the observer given at initialize.
 */
public class RemonExternalCapturer implements VideoCapturer {
    private CapturerObserver capturerObserver;
    /**
     * Volatile so a start or stop made on one thread takes effect for pushFrame on another.
     */
    private volatile boolean isCapturing = false;

    public RemonExternalCapturer() {
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
        // Must run before startCapture, stopCapture or pushFrame, which all use this observer.
        this.capturerObserver = capturerObserver;
    }

    // The size and rate are whatever the app pushes.
    @Override
    public void startCapture(int width, int height, int framerate) {
        isCapturing = true;
        capturerObserver.onCapturerStarted(true);
    }

    @Override
    public void stopCapture() throws InterruptedException {
        isCapturing = false;
        capturerObserver.onCapturerStopped();
    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
    }

    @Override
    public void dispose() {
        // Only stops forwarding; unlike stopCapture, the observer is not told.
        isCapturing = false;
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    /**
     * Hands one frame to the observer. Frames pushed before startCapture or after stopCapture are
     * dropped.
     */
    public void pushFrame(VideoFrame frame) {
        if (isCapturing) {
            capturerObserver.onFrameCaptured(frame);
        }
    }
}
