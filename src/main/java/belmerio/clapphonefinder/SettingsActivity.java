/*
 * Lets the user edit the alert settings in the SETTINGS preferences file, which BlinkActivity
 * reads. onCreate looks up the views and fills them from the stored values, then attaches
 * listeners, so loading the saved values does not trigger the flashlight check. Each row layout
 * toggles its checkbox. The sound checkbox enables or greys out the sound style row, and picking a
 * style plays it once. onPause stops any preview, writes every setting back and finishes the
 * activity, so leaving the screen in any way saves and closes it.
 */
package belmerio.clapphonefinder;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.math.RoundingMode;

import static belmerio.clapphonefinder.Constants.*;

/**
 * Here user can change settings. Changes will be saved onPause, and for the next to run.
 */
public class SettingsActivity extends Activity {

    private CheckBox mLockCB, mScreenCB, mFlashlightCB, mSoundCB, mVibrationCB;
    private Spinner mDelayS, mSoundStyleS;
    private RelativeLayout mSoundStyleRL;
    private SeekBar mSoundLevelSB;
    private TextView mSoundLevelTV;
    /**
     * Preview player for the sound style spinner; it is released on each new pick and in
     * onPause(), so only one plays at a time.
     */
    private MediaPlayer mMediaPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Must run first, because every later step reads the fields it sets.
        initializeComponents();
        checkPreviousSettings();
        handleLockRL();
        handleScreenRL();
        handleFlashlightCBandRL();
        handleSoundLevelSBandTV();
        handleVibrationRL();
        // Syncs the style row with the loaded sound checkbox before listening, since the listener
        // only fires on later changes.
        handleSoundRLandCB();
        handleSoundStyleS();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private boolean isNetworkConnection() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
    }

    private void initializeComponents() {
        mSoundStyleRL = (RelativeLayout) findViewById(R.id.sound_style_RL);
        mLockCB = (CheckBox) findViewById(R.id.lock_CB);
        mScreenCB = (CheckBox) findViewById(R.id.screen_CB);
        mFlashlightCB = (CheckBox) findViewById(R.id.flashlight_CB);
        mDelayS = (Spinner) findViewById(R.id.delay_S);
        mSoundLevelSB = (SeekBar) findViewById(R.id.sound_level_SB);
        mSoundLevelTV = (TextView) findViewById(R.id.sound_level_TV);
        mVibrationCB = (CheckBox) findViewById(R.id.vibration_CB);
        mSoundCB = (CheckBox) findViewById(R.id.sound_CB);
        mSoundStyleS = (Spinner) findViewById(R.id.sound_style_S);
    }

    private void checkPreviousSettings() {
        SharedPreferences settings = getSharedPreferences(SETTINGS, MODE_PRIVATE);
        boolean lock = settings.getBoolean(LOCK, false);
        // These defaults match BlinkActivity's, so a first visit shows the same choices the alert
        // would use.
        boolean screen = settings.getBoolean(SCREEN, true);
        boolean flashlight = settings.getBoolean(FLASHLIGHT, true);
        int delayPosition = settings.getInt(DELAY_POSITION, 0);
        // The default level 10000 shows as 10000 / 32762 * 100 = 30.52%.
        int soundLevel = settings.getInt(SOUND_LEVEL, 10000);
        boolean vibration = settings.getBoolean(VIBRATION, true);
        boolean sound = settings.getBoolean(SOUND, true);
        int soundStylePosition = settings.getInt(SOUND_STYLE_POSITION, 0);

        mLockCB.setChecked(lock);
        mScreenCB.setChecked(screen);
        mFlashlightCB.setChecked(flashlight);
        mDelayS.setSelection(delayPosition);
        mSoundLevelSB.setProgress(soundLevel - 1);//stored level is progress + 1
        mSoundLevelTV.setText(percentageProgress(soundLevel));
        mVibrationCB.setChecked(vibration);
        mSoundCB.setChecked(sound);
        mSoundStyleS.setSelection(soundStylePosition);
    }

    private void handleLockRL() {
        RelativeLayout lockRL = (RelativeLayout) findViewById(R.id.lock_RL);
        lockRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setChecked fires the checkbox's own change listener where one is attached, so a
                // tap on the row acts like a tap on the box.
                if (mLockCB.isChecked()) mLockCB.setChecked(false);
                else mLockCB.setChecked(true);
            }
        });
    }

    private void handleScreenRL() {
        RelativeLayout screenRL = (RelativeLayout) findViewById(R.id.screen_RL);
        screenRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mScreenCB.isChecked()) mScreenCB.setChecked(false);
                else mScreenCB.setChecked(true);
            }
        });
    }

    private void handleFlashlightCBandRL() {
        RelativeLayout flashlightRL = (RelativeLayout) findViewById(R.id.flashlight_RL);
        mFlashlightCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Unchecking here fires this listener again with false, which does nothing, so
                // there is no loop. A stored true is not checked on load, because this listener is
                // attached after checkPreviousSettings().
                if (b && !isFlashlightAvailable()) {//flashlight button active and cant getFlash
                    mFlashlightCB.setChecked(false);
                    Toast.makeText(SettingsActivity.this, R.string.flashlight_error_s, Toast.LENGTH_SHORT).show();
                }
            }
        });

        flashlightRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mFlashlightCB.isChecked()) mFlashlightCB.setChecked(false);
                else mFlashlightCB.setChecked(true);
            }
        });
    }

    //Check if flashlight is available
    private boolean isFlashlightAvailable() {
        // This only reports whether the device declares a camera flash; BlinkActivity can still
        // fail to open the camera and then shows the same error toast.
        return this.getPackageManager().
                hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    private void handleSoundLevelSBandTV() {
        //Percentage
        mSoundLevelSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                mSoundLevelTV.setText(percentageProgress(i + 1));//without it, Sound: 0%
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    private String percentageProgress(int progress) {
        // (result/maxlevel)*100
        float percent = (float) progress / (float) MAX_SOUND_LEVEL * 100f;
        // new BigDecimal(float) takes the float's exact binary value, and HALF_UP at scale 2
        // rounds it to hundredths.
        BigDecimal progressPercentage = new BigDecimal(percent)
                .setScale(2, RoundingMode.HALF_UP);
        return String.valueOf(progressPercentage.doubleValue()) + "%";
    }

    private void handleVibrationRL() {
        RelativeLayout vibrationRL = (RelativeLayout) findViewById(R.id.vibration_RL);
        vibrationRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mVibrationCB.isChecked()) mVibrationCB.setChecked(false);
                else mVibrationCB.setChecked(true);
            }
        });
    }

    private void handleSoundRLandCB() {
        RelativeLayout soundRL = (RelativeLayout) findViewById(R.id.sound_RL);
        checkIfSoundCBisChecked(mSoundCB.isChecked());
        mSoundCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                checkIfSoundCBisChecked(b);
            }
        });

        soundRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mSoundCB.isChecked()) mSoundCB.setChecked(false);
                else mSoundCB.setChecked(true);
            }
        });
    }

    private void checkIfSoundCBisChecked(boolean b) {
        // When disabled, the style spinner and row ignore taps and the row turns gray; the
        // selected style is still saved.
        if (b) {
            mSoundStyleS.setEnabled(true);
            mSoundStyleRL.setEnabled(true);
            mSoundStyleRL.setBackgroundResource(R.drawable.clicked_layout);
        } else {
            mSoundStyleS.setEnabled(false);
            mSoundStyleRL.setEnabled(false);
            mSoundStyleRL.setBackgroundResource(R.color.gray);
        }
    }

    private void handleSoundStyleS() {
        // A one-element array, because the anonymous listener cannot assign a captured local
        // variable but can change its element.
        final boolean[] firstTime = {true};
        mSoundStyleS.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                if (firstTime[0]) {//initial selection is not made by the user, play nothing
                    firstTime[0] = false;
                } else {
                    // The previous preview is released first, so quick picks do not overlap.
                    releasePlayer();
                    playSound(Constants.SOUND_STYLES[position]);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    private void playSound(int soundStyleID) {
        // Plays once, not looped; the player stays in mMediaPlayer until the next pick or
        // onPause() releases it.
        mMediaPlayer = MediaPlayer.create(this, soundStyleID);
        mMediaPlayer.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The preview stops before saving, so no sound keeps playing after the screen closes.
        releasePlayer();
        saveSettings();
    }

    private void releasePlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    private void saveSettings() {
        SharedPreferences settings = getSharedPreferences(SETTINGS, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(LOCK, mLockCB.isChecked());
        editor.putBoolean(SCREEN, mScreenCB.isChecked());
        editor.putBoolean(FLASHLIGHT, mFlashlightCB.isChecked());
        // Both come from one selection: position 2 stores DELAY 5000 and DELAY_POSITION 2, the
        // index used to restore the spinner.
        editor.putInt(DELAY, DELAYS[mDelayS.getSelectedItemPosition()]);//save value
        editor.putInt(DELAY_POSITION, mDelayS.getSelectedItemPosition());//save position
        // Stored as progress + 1, matching the - 1 in checkPreviousSettings(), so progress 0 saves
        // level 1.
        editor.putInt(SOUND_LEVEL, mSoundLevelSB.getProgress() + 1);
        editor.putBoolean(VIBRATION, mVibrationCB.isChecked());
        editor.putBoolean(SOUND, mSoundCB.isChecked());
        // The resource id itself is stored, and BlinkActivity passes it straight to
        // MediaPlayer.create.
        editor.putInt(SOUND_STYLE, SOUND_STYLES[mSoundStyleS.getSelectedItemPosition()]);
        editor.putInt(SOUND_STYLE_POSITION, mSoundStyleS.getSelectedItemPosition());
        // commit() writes synchronously and returns whether it succeeded, which decides the toast.
        if (editor.commit()) {
            Toast.makeText(this, R.string.save_success_s, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.save_fail_s, Toast.LENGTH_SHORT).show();
        }
        finish();
    }
}
