/*
 * Keeps one musicg resampler per instance; reSample passes the bit depth and both rates straight
 * through, for example 16 bits from 48000 to 16000 Hz.
 */
package com.draroria.sdk.core.record;

/**
 * Resamples 16-bit PCM for UnpackAecdump. It hands the work on to musicg's
 * com.musicg.dsp.Resampler.
 */
public class Resampler {
    private final com.musicg.dsp.Resampler resampler = new com.musicg.dsp.Resampler();

    public byte[] reSample(byte[] sourceData, int bitsPerSample, int sourceRate, int targetRate) {
        return resampler.reSample(sourceData, bitsPerSample, sourceRate, targetRate);
    }
}
