// Stand-in for the WebRTC library's Camera2Enumerator: the same one front and one back camera as
// the Camera1Enumerator stand-in.
package org.webrtc;

import android.content.Context;

public class Camera2Enumerator extends Camera1Enumerator {
    /**
     * The context is ignored here; the library's enumerator reads the cameras through it.
     */
    public Camera2Enumerator(Context context) {
        super(true);
    }
}
