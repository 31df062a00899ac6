// Stand-in for android-recording (not served by any registry): records the microphone into a
// WAV file and reports the spectrum as it goes.
package com.skd.androidrecording.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 44.1 kHz mono 16-bit PCM from the microphone, written to fileName as WAV. The header is written
 * with zero lengths first and fixed up when recording stops.
 */
public class AudioRecordingThread extends Thread {
    private static final String TAG = "AudioRecordingThread";
    private static final int SAMPLE_RATE = 44100;
    private static final int HEADER_SIZE = 44;
    private static final int FFT_SIZE = 256;

    private static final double[] COS = new double[FFT_SIZE];
    private static final double[] SIN = new double[FFT_SIZE];

    static {
        for (int i = 0; i < FFT_SIZE; i++) {
            COS[i] = Math.cos(2 * Math.PI * i / FFT_SIZE);
            SIN[i] = Math.sin(2 * Math.PI * i / FFT_SIZE);
        }
    }

    private final String mFileName;
    private final AudioRecordingHandler mHandler;
    private volatile boolean mRecording = true;

    public AudioRecordingThread(String fileName, AudioRecordingHandler handler) {
        mFileName = fileName;
        mHandler = handler;
    }

    @Override
    public void run() {
        int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord record = null;
        try {
            if (minBuffer > 0) {
                record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                        Math.max(minBuffer, 2 * FFT_SIZE * 4));
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "Cannot open the microphone", e);
        }
        if (record == null || record.getState() != AudioRecord.STATE_INITIALIZED) {
            if (record != null) {
                record.release();
            }
            mHandler.onRecordingError();
            return;
        }

        RandomAccessFile out = null;
        boolean readFailed = false;
        try {
            out = new RandomAccessFile(mFileName, "rw");
            out.setLength(0);
            out.write(wavHeader(0));
            try {
                record.startRecording();
            } catch (RuntimeException e) {
                Log.w(TAG, "Cannot start recording", e);
            }
            readFailed = record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING;
            byte[] buffer = new byte[Math.max(minBuffer, 2 * FFT_SIZE)];
            long dataLength = 0;
            while (mRecording && !readFailed) {
                int read = record.read(buffer, 0, buffer.length);
                if (read < 0) {
                    readFailed = true;
                } else if (read > 0) {
                    out.write(buffer, 0, read);
                    dataLength += read;
                    mHandler.onFftDataCapture(fft(buffer, read));
                }
            }
            if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                record.stop();
            }
            out.seek(0);
            out.write(wavHeader(dataLength));
            out.close();
            out = null;
            if (readFailed) {
                mHandler.onRecordingError();
            } else {
                mHandler.onRecordSuccess();
            }
        } catch (IOException e) {
            Log.w(TAG, "Cannot write " + mFileName, e);
            mHandler.onRecordSaveError();
        } finally {
            record.release();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Ends the recording and waits until the file is complete.
     */
    public void stopRecording() {
        mRecording = false;
        if (Thread.currentThread() != this) {
            try {
                join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * A plain DFT of the last FFT_SIZE samples in pcm, in Visualizer's layout: bytes 0 and 1 are
     * the real parts at 0 Hz and at half the sample rate, then the real and imaginary parts of
     * each bin k from 1 to FFT_SIZE/2 - 1. A full-scale sine gives a magnitude of about 127.
     */
    static byte[] fft(byte[] pcm, int length) {
        int samples = length / 2;
        int start = Math.max(0, samples - FFT_SIZE);
        double[] x = new double[FFT_SIZE];
        for (int i = 0; i < FFT_SIZE && start + i < samples; i++) {
            int j = 2 * (start + i);
            x[i] = (short) ((pcm[j] & 0xff) | (pcm[j + 1] << 8)) / 32768.0;
        }
        byte[] out = new byte[FFT_SIZE];
        double scale = 127.0 * 2 / FFT_SIZE;
        for (int k = 0; k <= FFT_SIZE / 2; k++) {
            double re = 0;
            double im = 0;
            for (int n = 0; n < FFT_SIZE; n++) {
                int t = (k * n) % FFT_SIZE;
                re += x[n] * COS[t];
                im -= x[n] * SIN[t];
            }
            if (k == 0) {
                out[0] = toByte(re * scale / 2);
            } else if (k == FFT_SIZE / 2) {
                out[1] = toByte(re * scale / 2);
            } else {
                out[2 * k] = toByte(re * scale);
                out[2 * k + 1] = toByte(im * scale);
            }
        }
        return out;
    }

    private static byte toByte(double value) {
        return (byte) Math.max(-128, Math.min(127, Math.round(value)));
    }

    private static byte[] wavHeader(long dataLength) {
        int channels = 1;
        int bits = 16;
        int byteRate = SAMPLE_RATE * channels * bits / 8;
        byte[] header = new byte[HEADER_SIZE];
        putAscii(header, 0, "RIFF");
        putInt(header, 4, (int) (36 + dataLength));
        putAscii(header, 8, "WAVE");
        putAscii(header, 12, "fmt ");
        putInt(header, 16, 16);
        putShort(header, 20, 1);
        putShort(header, 22, channels);
        putInt(header, 24, SAMPLE_RATE);
        putInt(header, 28, byteRate);
        putShort(header, 32, channels * bits / 8);
        putShort(header, 34, bits);
        putAscii(header, 36, "data");
        putInt(header, 40, (int) dataLength);
        return header;
    }

    private static void putAscii(byte[] b, int offset, String s) {
        for (int i = 0; i < s.length(); i++) {
            b[offset + i] = (byte) s.charAt(i);
        }
    }

    private static void putInt(byte[] b, int offset, int value) {
        putShort(b, offset, value);
        putShort(b, offset + 2, value >>> 16);
    }

    private static void putShort(byte[] b, int offset, int value) {
        b[offset] = (byte) value;
        b[offset + 1] = (byte) (value >>> 8);
    }
}
