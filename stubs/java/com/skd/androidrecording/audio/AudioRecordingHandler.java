// Stand-in for android-recording (not served by any registry): callbacks of AudioRecordingThread,
// all made on the recording thread.
package com.skd.androidrecording.audio;

public interface AudioRecordingHandler {

    /**
     * The spectrum of the latest buffer, laid out like android.media.audiofx.Visualizer's FFT.
     */
    void onFftDataCapture(byte[] bytes);

    void onRecordSuccess();

    /** The microphone could not be opened or read. */
    void onRecordingError();

    /** The WAV file could not be written. */
    void onRecordSaveError();
}
