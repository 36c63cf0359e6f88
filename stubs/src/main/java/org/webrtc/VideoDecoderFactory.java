// Stand-in for the WebRTC library's VideoDecoderFactory (a type only: the stand-in codes no video).
package org.webrtc;

public interface VideoDecoderFactory {
}
