/*
 * Adapts the process-wide legacy audio statics to the AudioDeviceModule interface, so the factory
 * can take it like any other module while mute calls go to the record and track classes and reach
 * every session.
 */
package com.draroria.sdk.core.audio;

import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.voiceengine.WebRtcAudioRecord;
import org.webrtc.voiceengine.WebRtcAudioTrack;

/**
 * The legacy audio device as an AudioDeviceModule. It has no native module of its own (pointer
 * 0), so WebRTC builds its internal legacy device, which the static voiceengine settings drive.
 * Mutes are handed on to those same statics, so they apply process-wide.
 */
public class LegacyAudioDeviceModule implements AudioDeviceModule {
    @Override
    public long getNativeAudioDeviceModulePointer() {
        return 0;
    }

    // Nothing is owned here, so there is nothing to release.
    @Override
    public void release() {
    }

    @Override
    public void setSpeakerMute(boolean mute) {
        WebRtcAudioTrack.setSpeakerMute(mute);
    }

    @Override
    public void setMicrophoneMute(boolean mute) {
        WebRtcAudioRecord.setMicrophoneMute(mute);
    }
}
