/*
 * Chooses between voice-processed call audio and music-stream playback.
 */
package com.draroria.sdk.data;

/**
 * VOICE for calls; MUSIC (the cast default) plays on the music stream without voice processing.
 */
public enum AudioType {
    VOICE,
    MUSIC
}
