// Stand-in for the WebRTC library's DataChannel (a type only; the stand-in opens no data channels).
package org.webrtc;

public class DataChannel {
    private DataChannel() {
    }
}
