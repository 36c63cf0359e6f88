// Stand-in for the WebRTC library's VideoFrame (only passed through here).
package org.webrtc;

public class VideoFrame {
}
