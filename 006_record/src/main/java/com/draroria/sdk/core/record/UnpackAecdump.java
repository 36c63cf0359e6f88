/*
 * Unpacks an audioproc debug dump into two 16-bit PCM WAV files, one for the processed capture
 * stream and one for the reverse stream, and then mixes them into a single 16 kHz WAV. run reads
 * length-prefixed Debug.Event records and buffers the audio of each stream. writeWav flushes a
 * buffer to its file when it reaches BUFFER_SIZE, when a new INIT arrives, and at the end.
 * mixAndResample then reads both files back chunk by chunk, sums the samples, resamples them and
 * appends the result to the output file, after which deleteSource removes the two intermediates.
 * Progress reaches the listener as string states, and every path is relative to external storage.
 */
package com.draroria.sdk.core.record;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import webrtc.audioproc.Debug;

public class UnpackAecdump {

    private  static String TAG = "UnpackAecdump";

    /**
     * Sample width in bits for every header and for the resampler; byteRate and block align are
     * derived from it.
     */
    private static int WAV_BIT_WIDTH = 16;
    /**
     * Target rate of the mixed file; each mixed chunk is resampled from the stream rate to this.
     */
    private static int DOWN_SAMPLINGRATE = 16000;
    /**
     * Suffixes appended to resultPath to name the two intermediate files; the mixed file uses
     * resultPath with no suffix.
     */
    public static final String STREAM = "_stream.wav";
    public static final String REVERSE = "_reverse.wav";
    /**
     * Flush threshold for each stream's buffered audio, and the chunk size mixAndResample reads
     * from each file.
     */
    public static final int BUFFER_SIZE = 1048576; //1M
    /**
     * Reused for every record's 4-byte length prefix.
     */
    private byte[] lengthBuffer = new byte[4];
    private ByteArrayOutputStream STREAM_inputStreamBytes = new ByteArrayOutputStream();
    private ByteArrayOutputStream REVERSE_inputStreamBytes = new ByteArrayOutputStream();
    private InputStream in;
    /**
     * Data bytes already written to each file. writeWav puts this into the header and treats a
     * value equal to the current buffer size as the first chunk, so it must be incremented before
     * each write.
     */
    private long STREAM_totalLength = 0;
    private long REVERSE_totalLength = 0;
    /**
     * Format of the audio being buffered, taken from the latest INIT; zero until the first INIT.
     */
    private int STREAM_samplingrate;
    private int REVERSE_samplingrate;
    private int STREAM_numChannels;
    private int REVERSE_numChannels;
    /**
     * Paths relative to the external storage directory; run overwrites both.
     */
    private String resultPath = "Download/record_audio.wav";
    private String sourcePath = "Download/audio_aecdump";
    private Context context;

    private OnRecordAudioStatusListener onRecordAudioStatusListener;
    private String filename;
    /**
     * Set when mixing fails; run then skips deletion and WRITE_DONE. Cleared at the start of each
     * run.
     */
    private boolean isError = false;

    public static final String UNPACK_DONE = "UNPACK_DONE";
    public static final String WRITE_DONE = "WRITE_DONE";
    public static final String ERROR = "ERROR";

    /**
     * Reads four bytes as a little-endian int: {0x10, 0x01, 0x00, 0x00} gives 0x110 = 272.
     */
    private int byteToInteger(byte[] bytes) {
        int MASK = 0xff;
        int result = bytes[0] & MASK;
        result = result + ((bytes[1] & MASK) << 8);
        result = result + ((bytes[2] & MASK) << 16);
        result = result + ((bytes[3] & MASK) << 24);
        return result;
    }

    /**
     * Builds a signed 16-bit sample from two little-endian bytes; {0x00, 0x80} gives 0x8000 =
     * -32768.
     */
    private static short byteToShort(byte[] b) {
        short s = 0;
        s |= (b[0] & 0xff);
        s |= (b[1] << 8 & 0xff00);
        return s;
    }

    /**
     * Inverse of byteToShort: writes s as the low byte and then the high byte into b[0] and b[1].
     */
    private static void shortToByte(short s, byte[] b) {
        b[0] = (byte) (s & 0xff);
        b[1] = (byte) ((s >> 8) & 0xff);
    }

    /**
     * Processes the whole dump synchronously on the calling thread and calls the listener from
     * that thread. If the source file cannot be opened it throws before any listener call.
     */
    public void run(Context context, String sourcePath , String resultPath, OnRecordAudioStatusListener onRecordAudioStatusListener) throws IOException {

        this.context = context;
        this.onRecordAudioStatusListener = onRecordAudioStatusListener;
        this.resultPath = resultPath;
        this.sourcePath = sourcePath;
        this.isError = false;

        // The source path is resolved against external storage, like every other path here.
        filename = Environment.getExternalStorageDirectory().getPath() + File.separator + this.sourcePath;

        in = new FileInputStream(filename);

        try{
            // Each record is a 4-byte little-endian length followed by that many bytes of a
            // serialized Debug.Event; the loop ends when no more length bytes can be read.
            while (in.read(lengthBuffer) > 0) {
                int nBytes = byteToInteger(lengthBuffer);
                byte[] buffer = new byte[nBytes];
                in.read(buffer);
                Debug.Event event = Debug.Event.parseFrom(buffer);

                // Only INIT, STREAM and REVERSE_STREAM affect the output; CONFIG is read and
                // ignored, and other types are logged.
                if (event.getType() == Debug.Event.Type.CONFIG) {
                    // 설정 관련
                    event.getConfig();

                } else if (event.getType() == Debug.Event.Type.INIT) {
                    // 입력 샘플 스트림에 대한 정보
                    Debug.Init init = event.getInit();

                    // Audio buffered under the previous INIT is flushed with its own rates first.
                    STREAM_totalLength += STREAM_inputStreamBytes.size();
                    writeWav(STREAM_inputStreamBytes, STREAM_samplingrate, STREAM_numChannels, STREAM_totalLength, STREAM);
                    REVERSE_totalLength += REVERSE_inputStreamBytes.size();
                    writeWav(REVERSE_inputStreamBytes, REVERSE_samplingrate, REVERSE_numChannels, REVERSE_totalLength, REVERSE);

                    // Every later flush uses these values, and each write rewrites the header, so
                    // a file that spans several INITs ends with the format of the last one.
                    STREAM_samplingrate = init.getSampleRate();
                    STREAM_numChannels = init.getNumInputChannels();

                    REVERSE_samplingrate = init.getReverseSampleRate();
                    REVERSE_numChannels = init.getNumReverseOutputChannels();

                    // A new INIT starts a new stream; its buffers start empty, as the audio of
                    // the previous one was flushed above.
                    STREAM_inputStreamBytes.reset();
                    REVERSE_inputStreamBytes.reset();

                } else if (event.getType() == Debug.Event.Type.STREAM) {
                    //저주파 노이즈 필터가 적용된 음원 데이터
                    Debug.Stream stream = event.getStream();
                    //01. 파일 생성
                    if (stream.hasOutputData()){
                        // Only the output data of each STREAM record is kept.
                        STREAM_inputStreamBytes.write(stream.getOutputData().toByteArray());

                        // The total is raised before writing so writeWav sees the cumulative
                        // length. For the first flush the total equals the buffer size, and that
                        // equality truncates the file.
                        if(STREAM_inputStreamBytes.size() >= BUFFER_SIZE){
                            STREAM_totalLength += STREAM_inputStreamBytes.size();

                            //파일 쓰기
                            writeWav(STREAM_inputStreamBytes,
                                    STREAM_samplingrate,
                                    STREAM_numChannels,
                                    STREAM_totalLength,
                                    STREAM);
                            //사용한 메모리 초기화
                            STREAM_inputStreamBytes.reset();
                        }
                    }

                } else if (event.getType() == Debug.Event.Type.REVERSE_STREAM) {
                    //재생되는 음원 데이터
                    Debug.ReverseStream stream = event.getReverseStream();

                    if (stream.hasData()){
                        // Reverse records contribute their data field, which is buffered and
                        // flushed the same way as the stream side.
                        REVERSE_inputStreamBytes.write(stream.getData().toByteArray());
                        if(REVERSE_inputStreamBytes.size() >= BUFFER_SIZE){
                            REVERSE_totalLength += REVERSE_inputStreamBytes.size();

                            //파일 쓰기
                            writeWav(REVERSE_inputStreamBytes,
                                    REVERSE_samplingrate,
                                    REVERSE_numChannels,
                                    REVERSE_totalLength,
                                    REVERSE);
                            //사용한 메모리 초기화
                            REVERSE_inputStreamBytes.reset();
                        }
                    }
                } else {
                    Log.d(TAG, "unknown type");
                }
            }

        } finally {
            // This runs even if parsing throws, so whatever was decoded is still written out. The
            // listener then hears UNPACK_DONE and WRITE_DONE in that order, or UNPACK_DONE and
            // ERROR when mixing fails, which keeps the intermediate files.
            STREAM_totalLength += STREAM_inputStreamBytes.size();
            writeWav(STREAM_inputStreamBytes,
                    STREAM_samplingrate,
                    STREAM_numChannels,
                    STREAM_totalLength,
                    STREAM);

            STREAM_inputStreamBytes.reset();


            REVERSE_totalLength += REVERSE_inputStreamBytes.size();
            writeWav(REVERSE_inputStreamBytes,
                    REVERSE_samplingrate,
                    REVERSE_numChannels,
                    REVERSE_totalLength,
                    REVERSE);

            REVERSE_inputStreamBytes.reset();
            onRecordAudioStatusListener.onStateChange(UnpackAecdump.UNPACK_DONE);

            //음원 합치기
            mixAndResample();
            if (!isError) {
                //일부 파일 삭제
                deleteSource();
                onRecordAudioStatusListener.onStateChange(UnpackAecdump.WRITE_DONE);
            }

            in.close();
        }
    }
    
    /**
     * Tries a plain delete, then the canonical path, then Context.deleteFile by bare file name,
     * which looks only in the app's private files directory. Failures are not reported beyond the
     * IOException that getCanonicalFile may print.
     */
    private void deleteSource(){
        File STREAM_file = new File(Environment.getExternalStorageDirectory().toString() + File.separator + resultPath + STREAM);
        File REVERSE_file = new File(Environment.getExternalStorageDirectory().toString() + File.separator + resultPath + REVERSE);

        try {
            STREAM_file.delete();
            if (STREAM_file.exists()) {
                STREAM_file.getCanonicalFile().delete();
                if (STREAM_file.exists()) {
                    context.deleteFile(STREAM_file.getName());
                }
            }

            REVERSE_file.delete();
            if (REVERSE_file.exists()) {
                REVERSE_file.getCanonicalFile().delete();
                if (REVERSE_file.exists()) {
                    context.deleteFile(REVERSE_file.getName());
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Mixes the _stream and _reverse files sample by sample, resamples to 16 kHz and writes the
     * result to the file at resultPath with no suffix. The totals are cleared because that file's
     * header counts only mixed bytes. A failure marks the run as errored.
     */
    private void mixAndResample() throws IOException {
        // With the total at zero, the first mixed chunk's size equals it, so writeWav truncates
        // any earlier result file.
        STREAM_totalLength = 0;
        REVERSE_totalLength = 0;

        //sampling
        Resampler resampler = new Resampler();

        //스트림 파일 경로 미 스트림 선언
        String wavFilename_1 = Environment.getExternalStorageDirectory().getPath() + File.separator +resultPath+STREAM;
        File file_1 = new File(wavFilename_1);
        // Opened in rw mode, so a missing intermediate is created empty, the first read ends the
        // loop, and no result file is written.
        RandomAccessFile in_1 = new RandomAccessFile(file_1, "rw");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buff_1 = new byte[BUFFER_SIZE];

        //리버스 파일 경로 및 스트림 선언
        String wavFilename_2 = Environment.getExternalStorageDirectory().getPath() + File.separator +resultPath+REVERSE;
        File file_2 = new File(wavFilename_2);
        RandomAccessFile in_2 = new RandomAccessFile(file_2, "rw");
        byte[] buff_2 = new byte[BUFFER_SIZE];

        byte[] pcm = new byte[BUFFER_SIZE];
        float m, s;

        try {
            while(true){
                //파일에서 byte배열 읽어오기
                int i_1 = in_1.read(buff_1);
                int i_2 = in_2.read(buff_2);

                //데이터가 없을경우 중단
                if(i_1 <= 0 || i_2 <= 0) break;

                // Only the overlap of the two reads is mixed, and the loop ends when either file
                // runs out, so the output is no longer than the shorter file.
                int len = i_1>=i_2?i_2:i_1;

                // Per sample the mix works out to (stream + reverse) * 0.8 in 16-bit units: 20000
                // and 10000 give 24000, while 30000 and 30000 give 48000, which is clamped to
                // 32767.
                for (int i = 0; i < len; i += 2) {
                   s = byteToShort(new byte[] { buff_1[i], buff_1[i+1] }) / 32768.0f;
                   m = byteToShort(new byte[] { buff_2[i], buff_2[i+1] }) / 32768.0f;
                   s = (s+m)*32768.0f * 0.80f;

                    // 최대값이상의 값이 들어오는 경우 값을 보정시켜준다.
                    if(32767.0f < s) s = 32767.0f;
                    if(s < -32767.0f) s = - 32767.0f;

                    // Written back little-endian, in the same layout as shortToByte.
                    pcm[i] = (byte) ((short) s & 0xff);
                    pcm[i+1] = (byte) ((short) s >> 8 & 0xff);
                }

                // 병합된 음원 정보 기록
                baos.write(pcm, 0 , len);
                // Each mixed chunk is resampled separately from the stream rate to
                // DOWN_SAMPLINGRATE, and its resampled size, not the mixed size, goes into the
                // header total.
                byte[] resampled = resampler.reSample(baos.toByteArray(), WAV_BIT_WIDTH, STREAM_samplingrate, DOWN_SAMPLINGRATE);
                baos.reset();
                baos.write(resampled, 0 , resampled.length);
                STREAM_totalLength += baos.size();
                // The empty suffix writes to resultPath itself, using the stream's channel count.
                writeWav(baos, DOWN_SAMPLINGRATE, STREAM_numChannels, STREAM_totalLength,"");
                baos.reset();
                }
            baos.close();
            } catch (Exception e) {
                e.printStackTrace();
                isError = true;
                onRecordAudioStatusListener.onStateChange(UnpackAecdump.ERROR);
            } finally {
                in_1.close();
                in_2.close();
            }
    }

    /**
     * Appends one chunk to the file and rewrites the 44-byte header so that it always reflects
     * audioLen, the cumulative data size. An empty buffer writes nothing, so no file is created.
     * The first chunk of a run (audioLen equal to its size) empties the file before writing.
     */
    private void writeWav(ByteArrayOutputStream byteArrayOutputStream, long sampleingrate, int channel, long audioLen, String property) throws IOException {
        if(byteArrayOutputStream.size() == 0 )return;

        String wavFilename = Environment.getExternalStorageDirectory().getPath() + File.separator +resultPath+property;
        File file = new File(wavFilename);
        // rw mode keeps existing content, which is why the first chunk truncates the file
        // explicitly.
        RandomAccessFile out = new RandomAccessFile(file, "rw");
        if (audioLen == byteArrayOutputStream.size()) out.setLength(0);
        writeWaveFileHeader(out, sampleingrate, channel, audioLen);

        out.write(byteArrayOutputStream.toByteArray());
        out.close();
        // Clears the caller's buffer as part of the write.
        byteArrayOutputStream.reset();

    }

    /**
     * Fills a 44-byte PCM RIFF header. Sizes and rates are stored little-endian and cut to 32
     * bits; the channel count and the bit width each take a single byte.
     */
    private void writeWaveFileHeader(RandomAccessFile out, long sampleingrate, int channel, long audioLen) throws IOException {
        long longSampleRate = sampleingrate;
        // The RIFF size excludes the 8-byte tag and size field: 44 - 8 = 36 header bytes plus the
        // data.
        long totalDataLen = audioLen + 36;
        int channels = channel;
        // For example, 16000 Hz mono gives 16000 * 16 * 1 / 8 = 32000 bytes per second.
        long byteRate = sampleingrate * WAV_BIT_WIDTH * channel / 8; //초당 오디오 바이트 비율

        //일반 wav file 헤더 기록
        byte[] header = new byte[44];
        header[0] = 'R';  // RIFF
        header[1] = 'I';
        header[2] = 'F';
        header[3] = 'F';

        // 전체 파일 크기 - 8 byte 위치에 획득한 length 정보 기록하기
        header[4] = (byte) (totalDataLen & 0xff);
        header[5] = (byte) ((totalDataLen >> 8) & 0xff);
        header[6] = (byte) ((totalDataLen >> 16) & 0xff);
        header[7] = (byte) ((totalDataLen >> 24) & 0xff); //totalDataLen

        header[8] = 'W';  // WAVE
        header[9] = 'A';
        header[10] = 'V';
        header[11] = 'E';
        header[12] = 'f';  // 'fmt ' chunk
        header[13] = 'm';
        header[14] = 't';
        header[15] = ' ';
        header[16] = 16;  // 4 bytes: size of 'fmt ' chunk
        header[17] = 0;
        header[18] = 0;
        header[19] = 0;
        header[20] = 1;  // format = 1
        header[21] = 0;

        header[22] = (byte) channels; //NumChannels
        header[23] = 0;

        header[24] = (byte) (longSampleRate & 0xff);
        header[25] = (byte) ((longSampleRate >> 8) & 0xff);
        header[26] = (byte) ((longSampleRate >> 16) & 0xff);
        header[27] = (byte) ((longSampleRate >> 24) & 0xff); // sampleRate

        header[28] = (byte) (byteRate & 0xff);
        header[29] = (byte) ((byteRate >> 8) & 0xff);
        header[30] = (byte) ((byteRate >> 16) & 0xff);
        header[31] = (byte) ((byteRate >> 24) & 0xff); // byteRate

        // Bytes per sample frame: 2 for mono, 4 for stereo.
        header[32] = (byte) (channels * WAV_BIT_WIDTH / 8);  // block align
        header[33] = 0;

        header[34] = (byte) WAV_BIT_WIDTH;  // bitsPerSample
        header[35] = 0;

        header[36] = 'd';
        header[37] = 'a';
        header[38] = 't';
        header[39] = 'a';

        header[40] = (byte) (audioLen & 0xff);
        header[41] = (byte) ((audioLen >> 8) & 0xff);
        header[42] = (byte) ((audioLen >> 16) & 0xff);
        header[43] = (byte) ((audioLen >> 24) & 0xff); // audioLen

        out.seek(0); // 헤더 정보 기록을 위해 위치 이동
        out.write(header, 0, 44); // 44 byte 헤더 기록

        // Leaving the pointer at the end lets writeWav append the next chunk after the existing
        // data.
        out.seek(out.length());

    }

    /**
     * Receives UNPACK_DONE, WRITE_DONE or ERROR from run, on the thread that called run.
     */
    public interface OnRecordAudioStatusListener{
         void onStateChange(String state);
    }
}
