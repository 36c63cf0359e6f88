// Stand-in for the WebRTC library's VideoEncoderFactory (a type only: the stand-in codes no video).
package org.webrtc;

public interface VideoEncoderFactory {
}
