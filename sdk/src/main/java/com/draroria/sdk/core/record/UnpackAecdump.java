/*
 * Converts a dump of length-prefixed audio-processing Debug.Event records into WAV audio. run
 * reads each 4-byte little-endian length and the protobuf record after it. INIT records set the
 * sample rates and channel counts. STREAM output data and REVERSE_STREAM data are buffered apart,
 * and each buffer is appended to its own WAV file at resultPath plus a suffix whenever it reaches
 * 1 MiB. After the last record both files are mixed sample by sample, resampled to 16000 Hz and
 * written to resultPath itself; the two per-stream files are then deleted and the listener gets
 * WRITE_DONE, or ERROR if mixing fails. Buffers, totals and the error flag are fields shared by
 * these steps, and run resets the totals and the flag, so an instance handles one conversion at a
 * time.
 */
package com.draroria.sdk.core.record;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.jetbrains.annotations.NotNull;

import webrtc.audioproc.Debug;

public class UnpackAecdump {
    private static String TAG = "UnpackAecdump";

    /**
     * Suffixes added to resultPath for the two per-stream files; the mixed result goes to
     * resultPath with no suffix.
     */
    public static final String REVERSE = "_reverse.wav";
    public static final String STREAM = "_stream.wav";
    /**
     * Flush threshold for each per-stream buffer and the chunk size read from each file while
     * mixing.
     */
    public static final int BUFFER_SIZE = 1024 * 1024;
    /**
     * UNPACK_DONE follows writing both per-stream files, WRITE_DONE follows a successful mix and
     * deletion, and ERROR reports a failed mix.
     */
    public static final String UNPACK_DONE = "UNPACK_DONE";
    public static final String WRITE_DONE = "WRITE_DONE";
    public static final String ERROR = "ERROR";

    private InputStream in;
    /**
     * Reused for the 4-byte length prefix of every record.
     */
    private byte[] lengthPrefix = new byte[4];

    private int STREAM_numChannels;
    private int REVERSE_numChannels;
    private ByteArrayOutputStream STREAM_inputStreamBytes = new ByteArrayOutputStream();
    private ByteArrayOutputStream REVERSE_inputStreamBytes = new ByteArrayOutputStream();
    /**
     * Bytes of samples written so far to a file; it goes into the header's data-size field, and it
     * equals the buffer size only on a file's first write, which is how writeWav knows to
     * truncate.
     */
    private long STREAM_totalLength = 0;
    private int STREAM_samplingrate;
    private long REVERSE_totalLength = 0;
    private int REVERSE_samplingrate;
    /**
     * Header bits per sample; mixing also reads samples as 2-byte little-endian values.
     */
    private static int WAV_BIT_WIDTH = 16;
    private static int DOWN_SAMPLINGRATE = 16000;
    private String resultPath = "";
    private String sourcePath = "";

    private Context context;
    /**
     * Set only by mixAndResample; when set, the per-stream files are kept and WRITE_DONE is not
     * sent.
     */
    private boolean isError = false;
    private OnRecordAudioStatusListener onRecordAudioStatusListener; //녹음파서에 필요한 콜백 등록

    /**
     * Receives one of the three state strings above.
     */
    public interface OnRecordAudioStatusListener {
        void onStateChange(String state);
    }

    // Reads a little-endian 32-bit integer
    private int byteToInteger(byte[] bytes) {
        final int MASK = 0xFF;
        // Example: {0x10, 0x02, 0x00, 0x00} gives 0x0210 = 528; masking stops negative bytes from
        // sign-extending into the higher bits.
        int result = bytes[0] & MASK;
        result += (bytes[1] & MASK) << 8;
        result += (bytes[2] & MASK) << 16;
        result += (bytes[3] & MASK) << 24;

        return result;
    }

    /**
     * Reads a little-endian 16-bit sample: {0x34, 0x12} gives 0x1234 = 4660, and {0x00, 0x80}
     * gives -32768 because the compound |= narrows to short.
     */
    private static short byteToShort(byte[] bytes) {
        short newValue = 0;
        newValue |= (((int) bytes[0]) & 0xff);
        newValue |= ((((int) bytes[1]) << 8) & 0xff00);
        return newValue;
    }
    /**
     * Writes the low byte and then the high byte into the first two slots, so 0x1234 gives {0x34,
     * 0x12}.
     */
    private static void shortToByte(short value, byte[] shortToByte) {
        shortToByte[0] = (byte)(value & 0xff);
        shortToByte[1] = (byte)((value >> 8) & 0xff);
    }


    /**
     * The listener must be non-null because the finally block calls it every time; a source file
     * that cannot be opened throws before the try, so no callback runs at all.
     */
    public void run(@NotNull Context context, @NotNull String sourcePath, @NotNull String resultPath, OnRecordAudioStatusListener onRecordAudioStatusListener) throws IOException {
        this.context = context;
        this.onRecordAudioStatusListener = onRecordAudioStatusListener;
        this.sourcePath = sourcePath;
        this.resultPath = resultPath;
        this.isError = false;
        STREAM_totalLength = 0;
        REVERSE_totalLength = 0;

        in = new FileInputStream(sourcePath);

        try {
            // Each pass consumes one record; read returns -1 at end of file, which ends the loop.
            while (in.read(lengthPrefix) > 0) {
                int nBytes = byteToInteger(lengthPrefix);
                // The record buffer is sized exactly to the prefixed length before it is handed to
                // the protobuf parser.
                byte[] buffer = new byte[nBytes];
                in.read(buffer);
                Debug.Event event = Debug.Event.parseFrom(buffer);
                if (event.getType() == Debug.Event.Type.CONFIG) {
                    // config is read but not used
                    event.getConfig();
                }
                else if (event.getType() == Debug.Event.Type.INIT) {
                    Debug.Init init = event.getInit();
                    // Audio buffered under the previous INIT is flushed with its own rates first,
                    // which leaves both buffers empty. The totals keep running, so data written
                    // before a later INIT stays in the file.
                    writeBuffered();
                    STREAM_samplingrate = init.getSampleRate();
                    STREAM_numChannels = init.getNumInputChannels();
                    REVERSE_samplingrate = init.getReverseSampleRate();
                    REVERSE_numChannels = init.getNumReverseOutputChannels();
                }
                else if (event.getType() == Debug.Event.Type.STREAM) {
                    Debug.Stream stream = event.getStream();

                    if (stream.hasOutputData()) {
                        STREAM_inputStreamBytes.write(stream.getOutputData().toByteArray());
                        if (STREAM_inputStreamBytes.size() >= BUFFER_SIZE) {
                            // The total is raised before writing so the header counts this chunk,
                            // and on a file's first write the total equals the chunk size, which
                            // is what tells writeWav to truncate.
                            STREAM_totalLength += STREAM_inputStreamBytes.size();
                            writeWav(STREAM_inputStreamBytes, STREAM_samplingrate, STREAM_numChannels, STREAM_totalLength, STREAM);
                            STREAM_inputStreamBytes.reset();
                        }
                    }
                }
                else if (event.getType() == Debug.Event.Type.REVERSE_STREAM) {
                    Debug.ReverseStream stream = event.getReverseStream();

                    if (stream.hasData()) {
                        // Reverse records carry their samples in data rather than output data, but
                        // they are buffered and flushed the same way.
                        REVERSE_inputStreamBytes.write(stream.getData().toByteArray());
                        if (REVERSE_inputStreamBytes.size() >= BUFFER_SIZE) {
                            REVERSE_totalLength += REVERSE_inputStreamBytes.size();
                            writeWav(REVERSE_inputStreamBytes, REVERSE_samplingrate, REVERSE_numChannels, REVERSE_totalLength, REVERSE);
                            REVERSE_inputStreamBytes.reset();
                        }
                    }
                } else {
                    Log.d(TAG, "unknown type");
                }
            }
        } finally {
            // finally also runs when parsing throws, so buffered data is still written and mixing
            // still runs. The source is closed first, whatever the writing below does.
            in.close();
            writeBuffered();
            this.onRecordAudioStatusListener.onStateChange(UNPACK_DONE);
            mixAndResample();
            if (!isError) {
                deleteSource();
                this.onRecordAudioStatusListener.onStateChange(WRITE_DONE);
            }
        }
    }

    /** Appends what both buffers hold to their files; writeWav empties each buffer. */
    private void writeBuffered() throws IOException {
        STREAM_totalLength += STREAM_inputStreamBytes.size();
        writeWav(STREAM_inputStreamBytes, STREAM_samplingrate, STREAM_numChannels, STREAM_totalLength, STREAM);
        REVERSE_totalLength += REVERSE_inputStreamBytes.size();
        writeWav(REVERSE_inputStreamBytes, REVERSE_samplingrate, REVERSE_numChannels, REVERSE_totalLength, REVERSE);
    }

    /**
     * Removes the two per-stream files by trying a plain delete, then the canonical path, then
     * Context.deleteFile with the bare name; delete results are ignored and only an IOException
     * from resolving the canonical path is caught.
     */
    private void deleteSource() {
        File STREAM_file = new File(resultPath + STREAM);
        File REVERSE_file = new File(resultPath + REVERSE);

        try {
            //STREAM 파일 삭제
            STREAM_file.delete();
            if(STREAM_file.exists()) {
                STREAM_file.getCanonicalFile().delete();
                if(STREAM_file.exists()) {
                    context.deleteFile(STREAM_file.getName());
                }
            }
            //REVERSE 파일 삭제
            REVERSE_file.delete();
            if(REVERSE_file.exists()) {
                REVERSE_file.getCanonicalFile().delete();
                if(REVERSE_file.exists()) {
                    context.deleteFile(REVERSE_file.getName());
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void mixAndResample() throws IOException {
        // STREAM_totalLength is reused as the running length of the mixed output, so resetting it
        // makes the first output chunk truncate the result file.
        STREAM_totalLength = 0;
        REVERSE_totalLength = 0;
        Resampler resampler = new Resampler();
        //STREAM
        String wavFilename_1 = resultPath + STREAM;
        File file_1 = new File(wavFilename_1);
        // "rw" creates an empty file if none exists; then the seek goes past its end, the first
        // read returns -1 and the loop ends at once without error.
        RandomAccessFile in_1 = new RandomAccessFile(file_1, "rw");
        in_1.seek(44); // past the WAV header: only the samples are mixed
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        byte[] buff_1 = new byte[BUFFER_SIZE];

        //REVERSE
        String wavFilename_2 = resultPath + REVERSE;
        File file_2 = new File(wavFilename_2);
        RandomAccessFile in_2 = new RandomAccessFile(file_2, "rw");
        in_2.seek(44);

        byte[] buff_2 = new byte[BUFFER_SIZE];
        byte[] pcm = new byte[BUFFER_SIZE];

        try {
            while (true) {
                // Each read takes up to BUFFER_SIZE bytes from the same position in both files.
                int i_1 = in_1.read(buff_1);
                int i_2 = in_2.read(buff_2);
                int len;

                // The loop ends as soon as either file is exhausted, so the output is as long as
                // the shorter file and the rest of the longer one is dropped.
                if ((i_1 > 0) && (i_2 > 0)) {
                    len = (i_1 >= i_2) ? i_2 : i_1;

                    //Mix
                    for (int i = 0; i < len; i = i + 2) {
                        float first = (float)byteToShort(new byte[] { buff_1[i], buff_1[i + 1] }) / 32768.0f;
                        float second = (float)byteToShort(new byte[] { buff_2[i], buff_2[i + 1] }) / 32768.0f;

                        // This equals 0.8 × (s1 + s2): samples 10000 and 5000 give 12000, while
                        // 30000 and 30000 give 48000, which is clipped to 32767.
                        float mixed = (first + second) * 32768.0f * 0.8f;
                        if (mixed > 32767.0f) {
                            mixed = 32767.0f;
                        }
                        if (mixed < -32767.0f) {
                            mixed = -32767.0f;
                        }
                        // The float is cast to short, dropping its fraction, and stored low byte
                        // first.
                        pcm[i] = (byte) ((short) mixed & 0xff);
                        pcm[i + 1] = (byte) (((short) mixed >> 8) & 0xff);
                    }

                    baos.write(pcm, 0, len);

                    // A rate of 0 means no INIT record set it; the check runs after the first
                    // chunk is mixed but before anything is written, and the finally block still
                    // closes both files.
                    if (STREAM_samplingrate <= 0) {
                        isError = true;
                        onRecordAudioStatusListener.onStateChange(ERROR);
                        return;
                    }

                    //Resampling
                    byte[] resampled = resampler.reSample(baos.toByteArray(), WAV_BIT_WIDTH, STREAM_samplingrate, DOWN_SAMPLINGRATE);
                    baos.reset();
                    baos.write(resampled, 0, resampled.length);
                    STREAM_totalLength += baos.size();
                    // The empty suffix makes the target resultPath itself, and the header takes
                    // its channel count from the stream side.
                    writeWav(baos, DOWN_SAMPLINGRATE, STREAM_numChannels, STREAM_totalLength, "");
                    baos.reset();
                }
                else {
                    baos.close();
                    break;
                }
            }
        }
        catch (Exception e) {
            // Any exception in mixing, including one from the resampler, is reported as ERROR.
            e.printStackTrace();
            isError = true;
            onRecordAudioStatusListener.onStateChange(ERROR);
        } finally {
            in_1.close();
            in_2.close();
        }
    }

    /**
     * An empty buffer writes nothing, so no file is created. The first chunk of a run (audioLen
     * equal to its size) empties the file; later ones overwrite the header at the start and append
     * the data at the end.
     */
    private void writeWav(ByteArrayOutputStream byteArrayOutputStream, long sampleingrate, int channel, long audioLen, String property) throws IOException {
        if (byteArrayOutputStream.size() == 0) {
            return;
        }

        String wavFilename = resultPath + property;
        File file = new File(wavFilename);
        RandomAccessFile out = new RandomAccessFile(file, "rw");
        // Example: a first flush of 1,048,576 bytes gives a total of 1,048,576, which equals the
        // size, so the file is truncated; a second flush of 300,000 gives a total of 1,348,576, so
        // the header is updated and the data appended, making the file 44 + 1,348,576 bytes long.
        if (audioLen == byteArrayOutputStream.size()) out.setLength(0);

        // The header is written first; writeWaveFileHeader leaves the pointer at the end, so the
        // following write appends.
        writeWaveFileHeader(out, sampleingrate, channel, audioLen);
        out.write(byteArrayOutputStream.toByteArray());
        out.close();
        // Emptying the buffer here is what leaves both buffers empty after writeBuffered.
        byteArrayOutputStream.reset();
    }

    private void writeWaveFileHeader(RandomAccessFile out, long sampleingrate, int channel, long audioLen) throws IOException {
        // The RIFF size counts everything after its own first 8 bytes: 36 more header bytes plus
        // the data.
        long totalDataLen = audioLen + 36;
        // Example: 16000 Hz mono gives 16 × 16000 × 1 / 8 = 32000 bytes per second, and 48000 Hz
        // stereo gives 192000.
        long byteRate = WAV_BIT_WIDTH * sampleingrate * channel / 8;

        byte[] header = new byte[44];
        header[0] = 'R'; // RIFF
        header[1] = 'I';
        header[2] = 'F';
        header[3] = 'F';
        header[4] = (byte) (totalDataLen & 0xff);              //file-size (equals file-size - 8)
        header[5] = (byte) ((totalDataLen >> 8) & 0xff);
        header[6] = (byte) ((totalDataLen >> 16) & 0xff);
        header[7] = (byte) ((totalDataLen >> 24) & 0xff);
        header[8] = 'W'; // WAVE
        header[9] = 'A';
        header[10] = 'V';
        header[11] = 'E';
        header[12] = 'f'; // 'fmt ' chunk
        header[13] = 'm';
        header[14] = 't';
        header[15] = ' ';
        header[16] = 16; // 4 bytes: size of 'fmt ' chunk
        header[17] = 0;
        header[18] = 0;
        header[19] = 0;
        header[20] = 1; // format = 1
        header[21] = 0;
        // The channel count is stored in one byte, with its high byte fixed at 0.
        header[22] = (byte) channel;
        header[23] = 0;
        header[24] = (byte) (sampleingrate & 0xff);
        header[25] = (byte) ((sampleingrate >> 8) & 0xff);
        header[26] = (byte) ((sampleingrate >> 16) & 0xff);
        header[27] = (byte) ((sampleingrate >> 24) & 0xff);
        header[28] = (byte) (byteRate & 0xff);
        header[29] = (byte) ((byteRate >> 8) & 0xff);
        header[30] = (byte) ((byteRate >> 16) & 0xff);
        header[31] = (byte) ((byteRate >> 24) & 0xff);
        // Bytes per frame: 2 for mono and 4 for stereo at 16 bits.
        header[32] = (byte) (channel * WAV_BIT_WIDTH / 8); // block align
        header[33] = 0;
        header[34] = (byte) WAV_BIT_WIDTH; // bits per sample
        header[35] = 0;
        header[36] = 'd';
        header[37] = 'a';
        header[38] = 't';
        header[39] = 'a';
        // The data-size field holds the low 32 bits of audioLen, little-endian like the other
        // fields.
        header[40] = (byte) (audioLen & 0xff);
        header[41] = (byte) ((audioLen >> 8) & 0xff);
        header[42] = (byte) ((audioLen >> 16) & 0xff);
        header[43] = (byte) ((audioLen >> 24) & 0xff);
        out.seek(0);
        out.write(header, 0, 44);
        // Leaving the pointer at the end is what makes the caller's next write append after the
        // existing samples instead of overwriting them.
        out.seek(out.length()); // Set position
    }
}
