/*
 * Receives rendered frames from an EglRenderer, hands each bitmap to the RemonContext, and wakes a
 * thread blocked in waitForBitmap. Both methods lock this object, so the notify in onFrame pairs
 * with the wait.
 */
package com.draroria.sdk.util;

import android.graphics.Bitmap;

import com.draroria.sdk.RemonContext;

import java.util.ArrayList;

import org.webrtc.EglRenderer;

public class FrameCaptureListener implements EglRenderer.FrameListener { //Bitmap 받으려면 추가해줘야함.

    RemonContext rctx = null;
    public FrameCaptureListener(RemonContext remonctx)
    {
        this.rctx = remonctx;
    }


    private final ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();

    /**
     * Nothing here clears the flag, so after the first frame waitForBitmap returns true at once
     * and later frames print the message.
     */
    boolean bitmapReceived;

    @Override
    public synchronized void onFrame(Bitmap bitmap) {
        if (bitmapReceived) {
            System.out.println("Unexpected bitmap was received.");
        }
        bitmapReceived = true;
        if(rctx != null)
            rctx.setLocalCapture(bitmap);
        notify();
    }

    /**
     * Recomputes the time left on each wakeup; with a 500 ms timeout and an early wakeup at 200 ms
     * it waits 300 ms more, then returns false.
     */
    public synchronized boolean waitForBitmap(int timeoutMs) throws InterruptedException {
        final long endTimeMs = System.currentTimeMillis() + timeoutMs;
        while (!bitmapReceived) {
            final long waitTimeMs = endTimeMs - System.currentTimeMillis();
            if (waitTimeMs <= 0)
                return false;
            wait(waitTimeMs);
        }
        return true;
    }
}
