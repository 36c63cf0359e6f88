// Stand-in for the WebRTC library's EglRenderer (its frame listener type).
package org.webrtc;

import android.graphics.Bitmap;

public class EglRenderer {
    public interface FrameListener {
        void onFrame(Bitmap frame);
    }
}
