/*
 * Holds the keys, request codes and lookup tables that the activities share, mostly keys into the
 * SETTINGS preferences file.
 */
package belmerio.clapphonefinder;

import android.os.Environment;

public final class Constants {
    public static final String SOUND_LEVEL = "SOUND_LEVEL";
    public static final String DELAY = "DELAY";
    public static final String DELAY_POSITION = "DELAY_POSITION";
    public static final String SCREEN = "SCREEN";
    public static final String FLASHLIGHT = "FLASHLIGHT";
    public static final String LOCK = "LOCK";
    public static final String VIBRATION = "VIBRATION";
    public static final String SOUND = "SOUND";
    public static final String SOUND_STYLE = "SOUND_STYLE";
    public static final String SOUND_STYLE_POSITION = "SOUND_STYLE_POSITION";
    public static final String FIRST_RUN = "FIRST_RUN";
    public static final int REQUESTED_PERMISSIONS = 1;
    public static final int RATE_APP_REQUEST = 2;
    public static final int STATUS_BAR_ICON_ID = 3, PENDING_INTENT_REQUEST = 4;
    /**
     * Denominator for the sound level percentage shown in settings; a stored level of 32762 shows
     * as 100.0%.
     */
    public static final int MAX_SOUND_LEVEL = 32762;
    public static final String SETTINGS = "SETTINGS";
    public static final String CANCEL_NOTIFICATION = "CANCEL_NOTIFICATION";
    /**
     * Delays in milliseconds, from 0 to 120000; the settings spinner position indexes this array,
     * so the spinner must list no more entries than it holds.
     */
    public static final int[] DELAYS = {0, 2000, 5000, 10000, 20000, 30000, 40000, 50000, 60000, 120000};
    /**
     * Raw sound resource ids indexed by the sound style spinner position; the chosen id itself is
     * what gets saved.
     */
    public static final int[] SOUND_STYLES = {R.raw.sound_style01, R.raw.sound_style02, R.raw.sound_style03,
            R.raw.sound_style04, R.raw.sound_style05, R.raw.sound_style06, R.raw.sound_style07,
            R.raw.sound_style08, R.raw.sound_style09, R.raw.sound_style10};
    public static final String TEMP_DIRECTORY_PATH = Environment.getExternalStorageDirectory().getPath() + "/TEMP/";
}
