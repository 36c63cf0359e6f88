package com.draroria.sdk.core.record;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.ByteString;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import webrtc.audioproc.Debug;

@RunWith(RobolectricTestRunner.class)
public class UnpackAecdumpTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // Each value twice, so halving 32 kHz to 16 kHz keeps one of each pair.
    private static final short[] NEAR = {10000, 10000, 30000, 30000, -30000, -30000, 0, 0};
    private static final short[] FAR = {5000, 5000, 30000, 30000, -30000, -30000, 1000, 1000};

    @Test
    public void splitsTheDumpThenMixesAndResamplesTo16k() throws IOException {
        File dump = folder.newFile("audio.aecdump");
        String result = new File(folder.getRoot(), "mixed.wav").getPath();
        writeDump(dump,
                Debug.Event.newBuilder().setType(Debug.Event.Type.CONFIG)
                        .setConfig(Debug.Config.getDefaultInstance()).build(),
                Debug.Event.newBuilder().setType(Debug.Event.Type.INIT)
                        .setInit(Debug.Init.newBuilder().setSampleRate(32000).setNumInputChannels(1)
                                .setReverseSampleRate(32000).setNumReverseOutputChannels(1)).build(),
                stream(copy(NEAR, 0, 4)), reverse(copy(FAR, 0, 4)),
                stream(copy(NEAR, 4, 8)), reverse(copy(FAR, 4, 8)));

        List<String> states = new ArrayList<>();
        List<byte[]> intermediates = new ArrayList<>();
        new UnpackAecdump().run(RuntimeEnvironment.getApplication(), dump.getPath(), result, state -> {
            states.add(state);
            if (UnpackAecdump.UNPACK_DONE.equals(state)) {
                try {
                    intermediates.add(Files.readAllBytes(new File(result + UnpackAecdump.STREAM).toPath()));
                    intermediates.add(Files.readAllBytes(new File(result + UnpackAecdump.REVERSE).toPath()));
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        });

        assertEquals(List.of(UnpackAecdump.UNPACK_DONE, UnpackAecdump.WRITE_DONE), states);
        // Both halves were whole WAV files when unpacking was done, and are deleted after mixing.
        assertWavHeader(intermediates.get(0), 32000, 1, 16);
        assertArrayEquals(NEAR, samples(intermediates.get(0)));
        assertWavHeader(intermediates.get(1), 32000, 1, 16);
        assertArrayEquals(FAR, samples(intermediates.get(1)));
        assertFalse(new File(result + UnpackAecdump.STREAM).exists());
        assertFalse(new File(result + UnpackAecdump.REVERSE).exists());

        byte[] mixed = Files.readAllBytes(new File(result).toPath());
        assertWavHeader(mixed, 16000, 1, 8);
        // (near + far) * 0.8, clamped to +-32767, one sample of each pair kept.
        short[] out = samples(mixed);
        assertEquals(12000, out[0], 1);
        assertEquals(32767, out[1]);
        assertEquals(-32767, out[2]);
        assertEquals(800, out[3], 1);
    }

    @Test
    public void dumpWithoutInitReportsErrorAndKeepsTheHalves() throws IOException {
        File dump = folder.newFile("noinit.aecdump");
        String result = new File(folder.getRoot(), "mixed.wav").getPath();
        writeDump(dump, stream(NEAR), reverse(FAR));

        List<String> states = new ArrayList<>();
        new UnpackAecdump().run(RuntimeEnvironment.getApplication(), dump.getPath(), result, states::add);

        assertEquals(List.of(UnpackAecdump.UNPACK_DONE, UnpackAecdump.ERROR), states);
        assertFalse(new File(result).exists());
        byte[] near = Files.readAllBytes(new File(result + UnpackAecdump.STREAM).toPath());
        byte[] far = Files.readAllBytes(new File(result + UnpackAecdump.REVERSE).toPath());
        // With no INIT the rate and channel count stay 0, but the samples are all there.
        assertWavHeader(near, 0, 0, NEAR.length * 2);
        assertArrayEquals(NEAR, samples(near));
        assertWavHeader(far, 0, 0, FAR.length * 2);
        assertArrayEquals(FAR, samples(far));

        // A mixed file that can't be written (its path is a folder) is an error too.
        File full = folder.newFile("full.aecdump");
        String folderResult = folder.newFolder("out").getPath();
        writeDump(full, init(), stream(NEAR), reverse(FAR));
        states.clear();
        new UnpackAecdump().run(RuntimeEnvironment.getApplication(), full.getPath(), folderResult, states::add);
        assertEquals(List.of(UnpackAecdump.UNPACK_DONE, UnpackAecdump.ERROR), states);
        assertTrue(new File(folderResult + UnpackAecdump.STREAM).exists());
    }

    @Test
    public void aSecondInitKeepsTheAudioBeforeItAndARunAgainReplacesTheOutput() throws IOException {
        File dump = folder.newFile("reinit.aecdump");
        String result = new File(folder.getRoot(), "mixed.wav").getPath();
        writeDump(dump, init(), stream(copy(NEAR, 0, 4)), reverse(copy(FAR, 0, 4)),
                init(), stream(copy(NEAR, 4, 8)), reverse(copy(FAR, 4, 8)));

        for (int run = 0; run < 2; run++) {
            List<byte[]> near = new ArrayList<>();
            new UnpackAecdump().run(RuntimeEnvironment.getApplication(), dump.getPath(), result, state -> {
                try {
                    if (UnpackAecdump.UNPACK_DONE.equals(state)) {
                        near.add(Files.readAllBytes(new File(result + UnpackAecdump.STREAM).toPath()));
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
            assertArrayEquals(NEAR, samples(near.get(0)));
            assertWavHeader(Files.readAllBytes(new File(result).toPath()), 16000, 1, 8);
        }
    }

    private static Debug.Event init() {
        return Debug.Event.newBuilder().setType(Debug.Event.Type.INIT)
                .setInit(Debug.Init.newBuilder().setSampleRate(32000).setNumInputChannels(1)
                        .setReverseSampleRate(32000).setNumReverseOutputChannels(1)).build();
    }

    private static Debug.Event stream(short[] pcm) {
        return Debug.Event.newBuilder().setType(Debug.Event.Type.STREAM)
                .setStream(Debug.Stream.newBuilder().setOutputData(pcm(pcm))).build();
    }

    private static Debug.Event reverse(short[] pcm) {
        return Debug.Event.newBuilder().setType(Debug.Event.Type.REVERSE_STREAM)
                .setReverseStream(Debug.ReverseStream.newBuilder().setData(pcm(pcm))).build();
    }

    private static short[] copy(short[] pcm, int from, int to) {
        return java.util.Arrays.copyOfRange(pcm, from, to);
    }

    private static ByteString pcm(short[] samples) {
        ByteBuffer buffer = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (short s : samples) {
            buffer.putShort(s);
        }
        return ByteString.copyFrom(buffer.array());
    }

    /** Each event as a 4-byte little-endian length followed by the serialized event. */
    private static void writeDump(File file, Debug.Event... events) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (Debug.Event event : events) {
            byte[] body = event.toByteArray();
            bytes.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(body.length).array());
            bytes.write(body);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes.toByteArray());
        }
    }

    private static void assertWavHeader(byte[] wav, int sampleRate, int channels, int dataLength) {
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4));
        assertEquals(36 + dataLength, header.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8));
        assertEquals(1, header.getShort(20)); // PCM
        assertEquals(channels, header.getShort(22));
        assertEquals(sampleRate, header.getInt(24));
        assertEquals(sampleRate * channels * 2, header.getInt(28));
        assertEquals(16, header.getShort(34));
        assertEquals("data", new String(wav, 36, 4));
        assertEquals(dataLength, header.getInt(40));
        assertEquals(44 + dataLength, wav.length);
    }

    private static short[] samples(byte[] wav) {
        ByteBuffer data = ByteBuffer.wrap(wav, 44, wav.length - 44).order(ByteOrder.LITTLE_ENDIAN);
        short[] samples = new short[(wav.length - 44) / 2];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = data.getShort();
        }
        return samples;
    }
}
