/*
 * Drives BlinkActivity under Robolectric, launched with the same new-task intent the service uses.
 * Shadows record the keyguard, wake lock, media players, vibrator and camera. The tests check that
 * each enabled effect starts, and that the turn-off button, back, or teardown stops the effects
 * and restores the volume. They also check that a camera that cannot open only shows a toast.
 * setUp collects every created MediaPlayer into players and sets the music volume to 4, a baseline
 * the restore checks compare against.
 */
package belmerio.clapphonefinder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

/** The alert that the service opens, and its turn-off. */
@RunWith(RobolectricTestRunner.class)
public class BlinkActivityTest {

    /** Stands for a phone whose camera is in use elsewhere. */
    @Implements(Camera.class)
    public static class BusyCamera {
        @Implementation
        protected static Camera open() {
            // Makes every Camera.open() fail, but only in the test that names this shadow in its
            // @Config.
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the create listener in setUp; the tests read the last entry as the alert's player.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private AudioManager audio;
    private ShadowVibrator vibrator;

    @Before
    public void setUp() {
        // Gives every data source a 500 ms duration and zero preparation delay, so players built
        // from raw resources can prepare and play under the shadow.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Volume 4 is below the maximum, so the alert raising it and the later restore to 4 can
        // both be observed.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
    }

    @Test
    public void blinksRingsAndVibratesUntilTurnedOff() {
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        // Restricted input mode stands for a locked screen; the alert is expected to disable the
        // keyguard lock below.
        shadowOf(keyguard).setInRestrictedInputMode(true);
        // A non-default style, so the player's source resource proves the saved choice was read.
        settings().putInt(Constants.SOUND_STYLE, R.raw.sound_style03).commit();
        BlinkActivity alert = Robolectric.buildActivity(BlinkActivity.class, fromService()).setup().get();

        assertFalse(shadowOf(keyguard.newKeyguardLock("UNLOCK_KEYGUARD")).isEnabled());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        MediaPlayer player = players.get(players.size() - 1);
        assertEquals(R.raw.sound_style03, shadowOf(player).getSourceResId());
        assertTrue(player.isPlaying() && player.isLooping());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(vibrator.isVibrating());
        // Pattern {0, 500, 500} with repeat index 0 means start at once, vibrate 500 ms, pause 500
        // ms, then loop from the start until cancelled.
        assertArrayEquals(new long[]{0, 500, 500}, vibrator.getPattern());
        assertEquals(0, vibrator.getRepeat());
        // mCamera is private, so it is read by reflection to inspect its flash mode and preview
        // state.
        Camera camera = ReflectionHelpers.getField(alert, "mCamera");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());

        View background = alert.findViewById(R.id.background);
        int[] colors = {Color.WHITE, Color.BLACK, Color.YELLOW, Color.DKGRAY, Color.WHITE};
        // The checks fall at 300, 800, 1300, 1800 and 2300 ms after setup. At each one the
        // background steps through the five colours and the preview is on at even steps, so the
        // torch blinks with the screen.
        idleFor(300);
        for (int i = 0; i < colors.length; i++) {
            assertEquals(colors[i], ((ColorDrawable) background.getBackground()).getColor());
            assertEquals(i % 2 == 0, shadowOf(camera).isPreviewing());
            idleFor(500);
        }

        // Turning off must stop every effect, re-enable the keyguard, release the wake lock and
        // return to the menu.
        alert.findViewById(R.id.turn_off_IB).performClick();
        assertStopped(player, camera);
        assertTrue(shadowOf(keyguard.newKeyguardLock("UNLOCK_KEYGUARD")).isEnabled());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertMenuOpened(alert);
    }

    @Test
    public void leavingTheAlertOtherwiseStopsItToo() {
        ActivityController<BlinkActivity> controller = Robolectric.buildActivity(BlinkActivity.class, fromService()).setup();
        Camera camera = ReflectionHelpers.getField(controller.get(), "mCamera");
        // Tearing the activity down through its lifecycle, without the button, must release the
        // same player, vibration and camera.
        controller.pause().stop().destroy();
        assertStopped(players.get(players.size() - 1), camera);
    }

    @Test
    public void withEveryEffectOffOnlyTheButtonShows() {
        // All four effects are off, so the alert should show nothing but its turn-off button.
        settings().putBoolean(Constants.SCREEN, false).putBoolean(Constants.FLASHLIGHT, false)
                .putBoolean(Constants.SOUND, false).putBoolean(Constants.VIBRATION, false).commit();
        BlinkActivity alert = Robolectric.buildActivity(BlinkActivity.class, fromService()).setup().get();
        // 2000 ms covers several 500 ms steps, so a delayed start of any effect would show up.
        idleFor(2000);
        assertNull(alert.findViewById(R.id.background).getBackground());
        assertNull(ReflectionHelpers.getField(alert, "mCamera"));
        assertTrue(players.isEmpty());
        assertFalse(vibrator.isVibrating());
        assertEquals(View.VISIBLE, alert.findViewById(R.id.turn_off_IB).getVisibility());

        alert.onBackPressed();
        // The volume stays at 4 because sound was never started, and back leads to the menu like
        // the button does.
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertMenuOpened(alert);
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void aCameraThatCantOpenToastsAndTheRestGoesOn() {
        BlinkActivity alert = Robolectric.buildActivity(BlinkActivity.class, fromService()).setup().get();
        // The camera failure is reported as the flashlight error toast, yet the screen, sound and
        // vibration still start.
        assertEquals(app.getString(R.string.flashlight_error_s), ShadowToast.getTextOfLatestToast());
        idleFor(300);
        assertEquals(Color.WHITE, ((ColorDrawable) alert.findViewById(R.id.background).getBackground()).getColor());
        assertTrue(players.get(players.size() - 1).isPlaying());
        assertTrue(vibrator.isVibrating());
        alert.findViewById(R.id.turn_off_IB).performClick();
        assertMenuOpened(alert);
    }

    /** The intent that SystemOverlayService starts the alert with. */
    private Intent fromService() {
        // Activities started from a service need FLAG_ACTIVITY_NEW_TASK, so the test builds the
        // same kind of intent.
        return new Intent(app, BlinkActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    private android.content.SharedPreferences.Editor settings() {
        // The same private preferences file the app reads; callers commit before building the
        // activity so the values are already stored.
        return app.getSharedPreferences(Constants.SETTINGS, Context.MODE_PRIVATE).edit();
    }

    /** The player, vibration, camera and volume that the alert started are stopped and restored. */
    private void assertStopped(MediaPlayer player, Camera camera) {
        // END is the state a player reaches after release(), not just after stop().
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertTrue(vibrator.isCancelled());
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    private void assertMenuOpened(BlinkActivity alert) {
        assertEquals(MainActivity.class.getName(),
                shadowOf(alert).getNextStartedActivity().getComponent().getClassName());
        assertTrue(alert.isFinishing());
    }

    private static void idleFor(long millis) {
        // Advances the paused main looper's clock by millis and runs every task that falls due in
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
