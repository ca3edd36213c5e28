/*
 * Records microphone audio to a temporary 3GP file and polls its peak amplitude against a
 * threshold from settings, notifying a listener when the threshold is reached. A caller sets the
 * listener and then calls startWaitingForRecording. That call either posts a delay runnable, whose
 * onDelay callback decides what follows, or starts recording at once. startRecording arms the
 * polling runnable, which calls onHighSoundLevel on every poll that reaches mSoundLevel. Teardown
 * is split: the two remove methods stop the runnables, releaseRecorder stops the recorder, and
 * deleteTempDirectory removes the files.
 */
package belmerio.clapphonefinder;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class SoundManager {
    private Context mContext;
    private MediaRecorder mMediaRecorder;
    private Handler mDelayHandler;
    private Handler mHighSoundLevelHandler;
    private OnSoundListener mOnSoundListener;
    /**
     * Threshold compared with getMaxAmplitude(). It is read only once in the constructor, so a
     * changed setting takes effect only in a new instance.
     */
    private int mSoundLevel;
    /**
     * Set only after start() succeeds; releaseRecorder relies on it to decide whether stop() may
     * be called.
     */
    private boolean mIsRecording;
    /**
     * Runs once after the delay posted in startDelayHandler. mOnSoundListener must be set by then,
     * or the call throws NullPointerException.
     */
    private Runnable mDelayRunnable = new Runnable() {
        @Override
        public void run() {
            mOnSoundListener.onDelay();
        }
    };
    private Runnable mHighSoundLevelRunnable = new Runnable() {
        @Override
        public void run() {
            // Re-post itself so the amplitude keeps being polled.
            mHighSoundLevelHandler.post(this);
            // getMaxAmplitude reports the peak since its previous call, so each poll covers only
            // the newest audio. With the default 10000, a poll returning 12000 notifies and 9999
            // does not. The listener is called on every qualifying poll until the callbacks are
            // removed.
            if (mMediaRecorder.getMaxAmplitude() >= mSoundLevel) {
                mOnSoundListener.onHighSoundLevel();
            }
        }
    };

    public SoundManager(Context pContext) {
        mContext = pContext;
        SharedPreferences settingsPreferences = mContext.getSharedPreferences(Constants.SETTINGS,
                Context.MODE_PRIVATE);
        // 10000 is used when no level has been saved.
        mSoundLevel = settingsPreferences.getInt(Constants.SOUND_LEVEL, 10000);
        mIsRecording = false;
    }

    /*
    Show a toast, waiting for recording for amount of time given by startDelayHandler() method.
     */
    public void startWaitingForRecording() {
        SharedPreferences settingsPreferences = mContext.getSharedPreferences(Constants.SETTINGS,
                Context.MODE_PRIVATE);
        // The delay is in milliseconds. With 5000, the toast shows 5 and the runnable fires after
        // 5000 ms; integer division shows 1500 as 1.
        int delay = settingsPreferences.getInt(Constants.DELAY, Constants.DELAYS[0]);
        if (delay > 0) {
            Toast.makeText(mContext, mContext.getString(R.string.wait_s) + String.valueOf(delay /
                    1000) + mContext.getString(R.string.wais_sec_s), Toast.LENGTH_SHORT).show();
            startDelayHandler(delay);
        } else {
            // With no delay, recording and polling start at once and onDelay is never called.
            startRecording(0);
        }
    }

    /*
    Start delay handler.
     */
    public void startDelayHandler(int pDelay) {
        // new Handler() binds to the calling thread's Looper, so the runnable runs on that thread.
        mDelayHandler = new Handler();
        mDelayHandler.postDelayed(mDelayRunnable, pDelay);
    }

    /*
    Start recording.
     */
    public void startRecording(int pDelay) {
        // Any recorder already running is stopped and released first, so a second call does not
        // leave the earlier one holding the microphone.
        releaseRecorder();
        mMediaRecorder = new MediaRecorder();
        try {
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mMediaRecorder.setOutputFile(setOutputFilePath());
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mMediaRecorder.prepare();
            mMediaRecorder.start();
            mIsRecording = true;
            // pDelay postpones only the first amplitude poll; recording has already started.
            startHighSoundLevelHandler(pDelay);
        } catch (IOException e) {
            // Not started, so releaseRecorder() would skip it: it is released here.
            mMediaRecorder.release();
            mMediaRecorder = null;
            Toast.makeText(mContext, R.string.listening_error_s, Toast.LENGTH_SHORT).show();
        }
    }

    /*
    Start high sound level handler, based on pDelay.
     */
    private void startHighSoundLevelHandler(int pDelay) {
        mHighSoundLevelHandler = new Handler();
        mHighSoundLevelHandler.postDelayed(mHighSoundLevelRunnable, pDelay);
    }

    /*
    Set the output audio file path. Path can be null if the temp directory can't be created.
     */
    private String setOutputFilePath() {
        String outputFilePath = null;
        if (Environment.getExternalStorageState() != null) {
            File baseDirectory = new File(Constants.TEMP_DIRECTORY_PATH);
            if (!baseDirectory.exists()) {
                // When mkdirs fails, a toast is shown and null is returned.
                if (!baseDirectory.mkdirs()) {
                    Toast.makeText(mContext, R.string.file_path_error_s, Toast.LENGTH_SHORT).show();
                } else {
                    // The resource string is appended directly to the directory path; no separator
                    // is added here.
                    outputFilePath = baseDirectory.getPath() + mContext.getString(R.string.temp_file_s);
                }
            } else {
                outputFilePath = baseDirectory.getPath() + mContext.getString(R.string.temp_file_s);
            }

        }
        return outputFilePath;
    }

    /*
    Recursively delete the given directory or file.
     */
    public boolean deleteTempDirectory(String pTempDirectoryPath) {
        boolean result = false;
        File baseDirectory = new File(pTempDirectoryPath);
        if (baseDirectory.exists()) {
            // Children are deleted first because File.delete() fails on a non-empty directory.
            if (baseDirectory.isDirectory()) {
                File[] files = baseDirectory.listFiles();
                if (files.length != 0) {
                    for (File file : files) {
                        deleteTempDirectory(file.getPath());
                    }
                }
            }
            if (baseDirectory.delete()) {
                // The result reflects only whether the top-level path was deleted; failures on
                // children are not reported.
                result = true;
            }
        }
        return result;
    }

    /*
    Stop recording and release media recorder.
     */
    public void releaseRecorder() {
        // Recorders that never started are skipped here; startRecording's catch releases those
        // itself.
        if (mMediaRecorder != null && mIsRecording) {
            try {
                mMediaRecorder.stop();
            } catch (RuntimeException e) {
                // stop() throws RuntimeException when no valid audio was captured, for example
                // right after start(), so the temp directory holding that file is removed.
                deleteTempDirectory(Constants.TEMP_DIRECTORY_PATH);
            } finally {
                // Runs even when stop fails, so the microphone is freed and the state reset either
                // way.
                mMediaRecorder.release();
                mMediaRecorder = null;
                mIsRecording = false;
            }
        }
    }

    /*
    Remove high sound level callbacks.
     */
    public void removeHighSoundLevelCallbacks() {
        if (mHighSoundLevelHandler != null) {
            mHighSoundLevelHandler.removeCallbacks(mHighSoundLevelRunnable);
            // Nulling the handler makes repeated calls no-ops.
            mHighSoundLevelHandler = null;
        }
    }

    /*
    Remove delay callbacks.
     */
    public void removeDelayCallbacks() {
        if (mDelayHandler != null) {
            mDelayHandler.removeCallbacks(mDelayRunnable);
            mDelayHandler = null;
        }
    }

    /*
    OnSoundListener methods invoked from delay and high sound level runnables.
     */
    public abstract static class OnSoundListener {
        void onHighSoundLevel() {
        }

        void onDelay() {
        }
    }

    /*
    Set OnSoundListener.
     */
    public void setOnSoundListener(OnSoundListener pOnSoundListener) {
        mOnSoundListener = pOnSoundListener;
    }
}
