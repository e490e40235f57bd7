package co.selrivo.suling;

import android.media.MediaRecorder;

import java.io.IOException;

/** How loud the microphone is, in decibels of the recorder's full scale. */
public class SoundMeter {
    private MediaRecorder mRecorder;

    public void start() throws IllegalStateException, IOException {
        MediaRecorder recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        // Audio is discarded; only the level readings are used.
        recorder.setOutputFile("/dev/null");
        recorder.prepare();
        recorder.start();
        // Set only after start returns, so a setup that throws leaves the meter null and
        // getAmplitude returns 0.
        mRecorder = recorder;
    }

    public void stop() {
        if (mRecorder != null) mRecorder.release();
        mRecorder = null;
    }

    /** 20 * log10 of the loudest sample since the last call: full scale (32767) gives about 90. */
    public double getAmplitude() {
        // A zero reading gives negative infinity.
        return mRecorder == null ? 0 : 20 * Math.log10(mRecorder.getMaxAmplitude());
    }
}
