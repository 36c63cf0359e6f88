// Stand-in for the WebRTC library's SoftwareVideoEncoderFactory.
package org.webrtc;

/**
 * Creates no encoders, unlike the library class.
 */
public class SoftwareVideoEncoderFactory implements VideoEncoderFactory {
    public SoftwareVideoEncoderFactory() {
    }
}
