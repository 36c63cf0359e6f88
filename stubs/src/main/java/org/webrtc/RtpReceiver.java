// Stand-in for the WebRTC library's RtpReceiver (a type only).
package org.webrtc;

public class RtpReceiver {
    private RtpReceiver() {
    }
}
