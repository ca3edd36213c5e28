/*
 * Runs the alert after the phone is found. Depending on saved settings, it cycles the screen
 * colours, blinks the rear torch, loops a sound at full media volume and vibrates. If the keyguard
 * is showing, it first lifts it and wakes the screen. onCreate sets up the window and reads the
 * SETTINGS preferences and AudioManager before blink(), which needs both. The screen and torch
 * effects are Handler runnables that repost themselves on the main thread until their callbacks
 * are removed. releaseAll() undoes every effect and restores the saved volume and keyguard; it
 * runs from the turn-off button and Back through adOrMenu(), and again from onDestroy().
 */
package belmerio.clapphonefinder;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.IOException;

import static belmerio.clapphonefinder.Constants.*;

/**
 * The activity with colored screen, flashlight blink, sound blink and vibration.
 */
public class BlinkActivity extends Activity {

    private FrameLayout mBackground;
    private Camera mCamera;
    private MediaPlayer mMediaPlayer;
    /**
     * Index of the next colour in colorScreen()'s cycle; it is only ever set to 0, 1, 2 or 3.
     */
    private int mColor;
    /**
     * Each handler is non-null only after its effect was started; the remove methods null it
     * again, which lets releaseAll() run more than once.
     */
    private Handler mBlinkScreenHandler, mBlinkFlashlightHandler;
    private SharedPreferences mSettings;
    private Vibrator mVibrator;
    private AudioManager mAudioManager;
    private int mCurrentVolumeLevel = -1;//-1: volume was not changed
    /**
     * True while the preview, and so the torch, is on; the flashlight runnable reads it to choose
     * whether the next tick turns the light off or on.
     */
    private boolean mIsBlinkOn;
    private ProgressDialog mAdWaitingDialog;
    /**
     * Both are set together in unlockScreenIfLocked(), only when the keyguard was showing, and are
     * cleared together in lockScreenAgain().
     */
    private KeyguardManager.KeyguardLock mKeyguardLock;
    private PowerManager.WakeLock mWakeLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transparent_and_blink);
        unlockScreenIfLocked();
        setWindowParams();
        // mSettings and mAudioManager must be set before blink(), because the effect methods read
        // preferences and setVolumeMax() uses the audio manager.
        mSettings = getSharedPreferences(SETTINGS, MODE_PRIVATE);
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        blink();
    }

    /**
     * Acts only while the keyguard is showing. It disables the keyguard and wakes the screen with
     * a full wake lock, so the effects can be seen on a locked phone. releaseAll() enables the
     * keyguard again and releases the wake lock.
     */
    private void unlockScreenIfLocked() {
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        if (keyguardManager.inKeyguardRestrictedInputMode()) {
            mKeyguardLock = keyguardManager.newKeyguardLock("UNLOCK_KEYGUARD");
            mKeyguardLock.disableKeyguard();
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            mWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                            PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                    "UNLOCK_WAKELOCK");
            mWakeLock.acquire();
        }
    }

    private void setWindowParams() {
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // A dim amount of 0 leaves whatever is behind this window undimmed.
        layoutParams.dimAmount = 0f;
        // The flags field is replaced, not OR-ed, so any other flags in the attributes are
        // cleared; FLAG_NOT_TOUCH_MODAL lets touches outside this window reach the windows behind
        // it.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        getWindow().setAttributes(layoutParams);
    }

    private void handleTurnOffButton() {
        // The turn-off button appears only once the alert starts; tapping it stops all effects and
        // opens the main menu.
        ImageButton turnOffIB = (ImageButton) findViewById(R.id.turn_off_IB);
        turnOffIB.setVisibility(View.VISIBLE);
        turnOffIB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adOrMenu();
            }
        });
    }

    private void blink() {
        // Each effect method checks its own setting, so any subset may run; releaseAll()
        // null-checks every resource to match.
        handleTurnOffButton();
        blinkEffect();
        soundEffect();
        vibrate();
    }

    /**
     * Colorful screen
     */
    private void blinkScreen() {
        mBackground = (FrameLayout) findViewById(R.id.background);
        // Resetting to 0 makes the first tick paint white.
        mColor = 0;
        //First change after 300 milliseconds, then every 500 milliseconds
        mBlinkScreenHandler = new Handler();
        mBlinkScreenHandler.postDelayed(mBlinkScreenRunnable, 300);
    }

    private Runnable mBlinkScreenRunnable = new Runnable() {
        @Override
        public void run() {
            // Timeline: white at 300 ms, black at 800, yellow at 1300, dark gray at 1800 and white
            // again at 2300, until removeBlinkScreenCallbacks() removes this runnable.
            colorScreen();
            mBlinkScreenHandler.postDelayed(mBlinkScreenRunnable, 500);
        }
    };

    private void colorScreen() {
        //Cycles white, black, yellow, dark gray
        switch (mColor) {
            case 0:
                mBackground.setBackgroundColor(Color.WHITE);
                mColor = 1;
                break;
            case 1:
                mBackground.setBackgroundColor(Color.BLACK);
                mColor = 2;
                break;
            case 2:
                mBackground.setBackgroundColor(Color.YELLOW);
                mColor = 3;
                break;
            case 3:
                mBackground.setBackgroundColor(Color.DKGRAY);
                mColor = 0;
                break;
        }
    }

    /**
     * On the back of the mobile
     */
    private void blinkFlashlight() {
        try {
            mCamera = Camera.open();
            Camera.Parameters p = mCamera.getParameters();
            // Torch mode is set only once; after that the light follows the preview, on with
            // startPreview() and off with stopPreview().
            p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            mCamera.setParameters(p);

            // The preview needs a target surface before it can start, and an off-screen
            // SurfaceTexture gives it one without any view.
            SurfaceTexture previewTexture = new SurfaceTexture(0);
            mCamera.setPreviewTexture(previewTexture);

            // Starting from false makes the first tick at 300 ms turn the torch on.
            mIsBlinkOn = false;
            //First toggle after 300 milliseconds, then every 500 milliseconds
            mBlinkFlashlightHandler = new Handler();
            mBlinkFlashlightHandler.postDelayed(mBlinkFlashlightRunnable, 300);
        } catch (IOException | RuntimeException ex) {
            Toast.makeText(this, R.string.flashlight_error_s, Toast.LENGTH_SHORT).show();
        }
    }

    private void turnOnFlashLight() {
        try {
            // If startPreview fails, mIsBlinkOn stays false, so the next tick 500 ms later tries
            // to turn the torch on again.
            mCamera.startPreview();
            mIsBlinkOn = true;
        } catch (RuntimeException ex) {
            Toast.makeText(this, R.string.flashlight_error_s, Toast.LENGTH_SHORT).show();
        }
    }

    private void turnOffFlashlight() {
        mCamera.stopPreview();
        mIsBlinkOn = false;
    }

    private Runnable mBlinkFlashlightRunnable = new Runnable() {
        @Override
        public void run() {
            // Toggles every 500 ms: on at 300 ms, off at 800, on at 1300, giving a blink period of
            // one second.
            if (mIsBlinkOn) {
                turnOffFlashlight();
            } else {
                turnOnFlashLight();
            }
            mBlinkFlashlightHandler.postDelayed(mBlinkFlashlightRunnable, 500);
        }
    };

    private void blinkEffect() {
        boolean screen = mSettings.getBoolean(SCREEN, true);//Default TRUE: for first activity run
        boolean flashlight = mSettings.getBoolean(FLASHLIGHT, true);//Default TRUE: for first activity run
        if (screen) blinkScreen();
        if (flashlight) blinkFlashlight();
    }

    private void soundEffect() {
        if (mSettings.getBoolean(SOUND, true)) {//Default TRUE (for first run)
            // SOUND_STYLE holds a raw resource id saved by SettingsActivity from SOUND_STYLES, not
            // a spinner position; the default is the first style.
            int soundStyleID = mSettings.getInt(SOUND_STYLE, SOUND_STYLES[0]);
            // The volume is saved and raised before playback, so the first notes already play at
            // maximum.
            setVolumeMax();
            //Loops itself
            mMediaPlayer = MediaPlayer.create(this, soundStyleID);
            mMediaPlayer.start();
            mMediaPlayer.setLooping(true);
        }
    }

    private void vibrate() {
        if (mSettings.getBoolean(VIBRATION, true)) {
            mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // Vibrator patterns alternate off and on durations: 0 ms off, 500 on, 500 off, a
            // one-second cycle.
            long[] pattern = {0, 500, 500}; //beats on half second
            mVibrator.vibrate(pattern, 0); //repeats from index 0
        }
    }

    private void setVolumeMax() {
        // Saves the prior media volume for backToCurrentVolume(); any value of 0 or more marks the
        // volume as changed.
        mCurrentVolumeLevel = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolumeLevel = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Flags 0 sets the level without showing the volume UI or playing a feedback sound.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolumeLevel, 0);
    }

    private void backToCurrentVolume() {
        // -1 means setVolumeMax() never ran or the volume is back already, so it is left as it is.
        if (mCurrentVolumeLevel >= 0) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mCurrentVolumeLevel, 0);
            mCurrentVolumeLevel = -1;
        }
    }

    //Releases everything started by blink()
    private void releaseAll() {
        // Every step null-checks and clears its resource, so the second call from onDestroy(),
        // after adOrMenu() has already finished the activity, does nothing.
        releasePlayer();
        stopVibration();
        // Callbacks are removed before the camera is released, so no pending toggle can run on a
        // released or null camera.
        removeBlinkScreenCallbacks();
        removeBlinkFlashlightCallbacks();
        releaseCamera();
        backToCurrentVolume();
        lockScreenAgain();
    }

    private void releasePlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    private void stopVibration() {
        if (mVibrator != null) { //set only if MUST be used - (if setting allows it)
            mVibrator.cancel();
            mVibrator = null;
        }
    }

    private void releaseCamera() {
        if (mCamera != null) {//set only if MUST be used, (if setting allows it)
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    private void lockScreenAgain() {
        if (mKeyguardLock != null) { //set only if the phone was locked
            mKeyguardLock.reenableKeyguard();
            mKeyguardLock = null;
            // The wake lock is non-null here because it is acquired in the same branch that
            // creates mKeyguardLock.
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    public void removeBlinkScreenCallbacks() {
        if (mBlinkScreenHandler != null) { //set only if MUST be used, (if setting allows it)
            mBlinkScreenHandler.removeCallbacks(mBlinkScreenRunnable);
            mBlinkScreenHandler = null;
        }
    }

    public void removeBlinkFlashlightCallbacks() {
        if (mBlinkFlashlightHandler != null) { //set only if MUST be used, (if setting allows it)
            mBlinkFlashlightHandler.removeCallbacks(mBlinkFlashlightRunnable);
            mBlinkFlashlightHandler = null;
        }
    }

    private void menuActivity() {
        startActivity(new Intent(BlinkActivity.this, MainActivity.class));
        // finish() removes this activity, so Back from the menu does not return to the alert.
        finish();
    }

    private void adOrMenu() {
        // Effects are released before leaving, so sound, vibration and torch stop at once rather
        // than waiting for onDestroy().
        releaseAll();
        menuActivity();
    }

    private boolean isNetworkConnection() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void dismissAdWaitingDialog() {
        if (mAdWaitingDialog != null) {
            mAdWaitingDialog.dismiss();
            mAdWaitingDialog = null;
        }
    }

    /**
     * Also leaving the alert without the turn-off button or Back stops everything.
     */
    @Override
    protected void onDestroy() {
        releaseAll();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back goes through adOrMenu() instead of the default finish, so it also stops everything
        // and opens the menu.
        adOrMenu();
    }
}
