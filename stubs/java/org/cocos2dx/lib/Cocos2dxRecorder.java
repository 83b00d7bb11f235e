/*
 * Stand-in for the Cocos2d-x engine's voice recorder (org.cocos2dx.lib), which is not part of this project.
 * Records AMR-NB with MediaRecorder; only the members the project's code calls.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;

public class Cocos2dxRecorder {
    private static final String TAG = "Cocos2dxRecorder";
    /** AMR-NB bit rates by mode, MR475 (0) to MR122 (7); MRDTX (8) records at the lowest. */
    private static final int[] AMR_BIT_RATES = {4750, 5150, 5900, 6700, 7400, 7950, 10200, 12200, 4750};
    private MediaRecorder mRecorder;
    private long mStartTime;

    public Cocos2dxRecorder(Context context) {
    }

    /**
     * Starts recording into path (its folder is made if absent). AMR-NB is 16-bit by its format, so
     * bytesPerSample does not change the file; amrMode picks the bit rate.
     */
    public void startRecorder(String path, int bytesPerSample, int amrMode) {
        if (mRecorder != null) {
            stopRecorder();
        }
        File parent = new File(path).getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        MediaRecorder recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setAudioEncodingBitRate(AMR_BIT_RATES[amrMode >= 0 && amrMode < AMR_BIT_RATES.length ? amrMode : 0]);
            recorder.setOutputFile(path);
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            Log.e(TAG, "startRecorder: " + e);
            recorder.release();
            return;
        }
        mRecorder = recorder;
        mStartTime = SystemClock.elapsedRealtime();
    }

    /** Stops recording; the length recorded in milliseconds, 0 when nothing was recorded. */
    public long stopRecorder() {
        if (mRecorder == null) {
            return 0;
        }
        long time = SystemClock.elapsedRealtime() - mStartTime;
        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
            Log.e(TAG, "stopRecorder: " + e);
            time = 0;
        }
        mRecorder.release();
        mRecorder = null;
        return time;
    }

    public boolean isRecording() {
        return mRecorder != null;
    }

    /** The loudness since the last call, in dB against the quietest sample (0 when silent or idle). */
    public int getPowerForRecord() {
        int amplitude = mRecorder == null ? 0 : mRecorder.getMaxAmplitude();
        return amplitude > 1 ? (int) (20 * Math.log10(amplitude)) : 0;
    }

    /** The loudness since the last call as a level from 0 to 10. */
    public int getPowerLevelForRecord() {
        int amplitude = mRecorder == null ? 0 : mRecorder.getMaxAmplitude();
        return amplitude * 10 / 32767;
    }
}
