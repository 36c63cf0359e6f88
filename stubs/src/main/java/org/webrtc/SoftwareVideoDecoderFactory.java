// Stand-in for the WebRTC library's SoftwareVideoDecoderFactory.
package org.webrtc;

/**
 * Creates no decoders, unlike the library class.
 */
public class SoftwareVideoDecoderFactory implements VideoDecoderFactory {
    public SoftwareVideoDecoderFactory() {
    }
}
