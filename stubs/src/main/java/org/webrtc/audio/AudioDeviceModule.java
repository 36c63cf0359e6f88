// Stand-in for the WebRTC library's AudioDeviceModule.
package org.webrtc.audio;

public interface AudioDeviceModule {
    long getNativeAudioDeviceModulePointer();

    void release();

    void setSpeakerMute(boolean mute);

    void setMicrophoneMute(boolean mute);
}
