/*
 * Opens SettingsActivity through the menu's intent and checks the defaults it shows. It then
 * changes the lock, delay, sound level, sound style and sound. Pausing must finish the screen,
 * show the save toast and write the values to Constants.SETTINGS, and a freshly built screen must
 * show the saved values. A second test removes the camera-flash feature and checks that the
 * flashlight option cannot be turned on.
 */
package belmerio.clapphonefinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The settings screen shows, changes and saves the seven settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void settingsAreShownChangedAndSaved() {
        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        menu.findViewById(R.id.settings_B).performClick();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup();
        SettingsActivity screen = controller.get();
        // Defaults: lock off, screen and flashlight on, first delay entry, 30.52% level, vibration
        // and sound on, first sound style.
        assertShown(screen, false, true, true, 0, "30.52%", true, true, 0);

        screen.findViewById(R.id.lock_RL).performClick();
        ((Spinner) screen.findViewById(R.id.delay_S)).setSelection(2);
        ((SeekBar) screen.findViewById(R.id.sound_level_SB)).setProgress(16380);
        assertEquals("50.0%", ((TextView) screen.findViewById(R.id.sound_level_TV)).getText().toString());

        final List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // Same player capture as in the alert test, installed here so that only players from the
        // style picks are collected.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Spinner style = screen.findViewById(R.id.sound_style_S);
        // Idling after each pick lets the selection listener run, so picking style 3 and then
        // style 4 creates players whose earlier ones must end up released.
        style.setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        style.setSelection(4);
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric reports each pick twice (ShadowAbsSpinner and the framework): the last player plays.
        MediaPlayer last = players.remove(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(last).getState());
        for (MediaPlayer earlier : players) {
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(earlier).getState());
        }
        // Spinner position 4 maps to the sound_style05 resource.
        assertEquals(R.raw.sound_style05, shadowOf(last).getSourceResId());

        // Unchecking sound disables the style row and its spinner and paints the row gray.
        screen.findViewById(R.id.sound_RL).performClick();
        assertFalse(screen.findViewById(R.id.sound_style_RL).isEnabled());
        assertFalse(style.isEnabled());
        assertEquals(screen.getColor(R.color.gray),
                ((ColorDrawable) screen.findViewById(R.id.sound_style_RL).getBackground()).getColor());

        // Pausing alone triggers the save, the toast and finish().
        controller.pause();
        assertTrue(screen.isFinishing());
        assertEquals(screen.getString(R.string.save_success_s), ShadowToast.getTextOfLatestToast());
        SharedPreferences saved = screen.getSharedPreferences(Constants.SETTINGS, Context.MODE_PRIVATE);
        assertTrue(saved.getBoolean(Constants.LOCK, false));
        assertEquals(5000, saved.getInt(Constants.DELAY, 0));
        assertEquals(16381, saved.getInt(Constants.SOUND_LEVEL, 0));
        assertFalse(saved.getBoolean(Constants.SOUND, true));
        assertEquals(R.raw.sound_style05, saved.getInt(Constants.SOUND_STYLE, 0));

        // Built without an intent, so everything shown comes from the saved preferences; the style
        // row stays disabled because sound was saved off.
        SettingsActivity reopened = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertShown(reopened, true, true, true, 2, "50.0%", true, false, 4);
        assertFalse(reopened.findViewById(R.id.sound_style_RL).isEnabled());
    }

    @Test
    public void flashlightUnchecksWithoutACameraFlash() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CheckBox flashlight = screen.findViewById(R.id.flashlight_CB);
        // Starts from unchecked so that the click below is an attempt to turn the flashlight on.
        flashlight.setChecked(false);
        screen.findViewById(R.id.flashlight_RL).performClick();
        assertFalse(flashlight.isChecked());
        assertEquals(screen.getString(R.string.flashlight_error_s), ShadowToast.getTextOfLatestToast());
    }

    private static void assertShown(SettingsActivity screen, boolean lock, boolean screenOn, boolean flashlight,
                                    int delayPosition, String level, boolean vibration, boolean sound, int style) {
        assertEquals(lock, ((CheckBox) screen.findViewById(R.id.lock_CB)).isChecked());
        assertEquals(screenOn, ((CheckBox) screen.findViewById(R.id.screen_CB)).isChecked());
        assertEquals(flashlight, ((CheckBox) screen.findViewById(R.id.flashlight_CB)).isChecked());
        assertEquals(delayPosition, ((Spinner) screen.findViewById(R.id.delay_S)).getSelectedItemPosition());
        assertEquals(level, ((TextView) screen.findViewById(R.id.sound_level_TV)).getText().toString());
        assertEquals(vibration, ((CheckBox) screen.findViewById(R.id.vibration_CB)).isChecked());
        assertEquals(sound, ((CheckBox) screen.findViewById(R.id.sound_CB)).isChecked());
        assertEquals(style, ((Spinner) screen.findViewById(R.id.sound_style_S)).getSelectedItemPosition());
    }
}
