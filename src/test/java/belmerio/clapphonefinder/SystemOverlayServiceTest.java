/*
 * Starts SystemOverlayService the way the menu does, with a MediaRecorder shadow whose peak
 * amplitude the test sets. The looper is stepped one task at a time to follow the service through
 * its steps. These are an ongoing notification with id 3, a delay toast, recording to a temp file,
 * an alert launch at amplitude 10000 but not 9999, and cleanup of the notification, temp folder
 * and service. Other tests cover listening only while locked, the notification tap opening the
 * menu, and a blocked temp folder. setUp clears the shadow's statics so no test sees another's
 * recorder.
 */
package belmerio.clapphonefinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/** Listening, now or while locked, and its errors, each from the menu's start of the service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SystemOverlayServiceTest.Microphone.class)
public class SystemOverlayServiceTest {

    /** Stands for the phone's microphone: the peak amplitude is what the test sets. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /**
         * Static, so every recorder the service creates reports the amplitude the test last set.
         */
        static int level;
        static Microphone last;

        public Microphone() {
            // Each new recorder replaces last, so a recorder created by the service after a
            // restart shows up as a different object.
            last = this;
        }

        @Implementation
        protected int getMaxAmplitude() {
            return level;
        }

        /** As the phone's recorder does, refuses to prepare without an output file. */
        @Implementation
        protected void prepare() {
            // The explicit RuntimeException type argument lets the call throw the checked
            // IOException without a throws clause.
            if (getOutputPath() == null) Microphone.<RuntimeException>raise(new IOException("No valid output file"));
            super.prepare();
        }

        /** Throws the checked IOException that the real prepare() declares and the shadow's doesn't. */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> void raise(Throwable error) throws T {
            // The cast to the type parameter is unchecked, so the IOException is thrown unchanged.
            throw (T) error;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        // Static fields outlive a test, so they are reset before each one.
        Microphone.level = 0;
        Microphone.last = null;
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void listensNowAfterTheDelayAndAlertsOnALoudSound() {
        settings().putInt(Constants.DELAY, 2000).commit();
        SystemOverlayService service = startFromMenu().get();
        // Id 3 is the service's notification, and the ongoing flag keeps it from being swiped
        // away.
        assertTrue((notifications.getNotification(3).flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Wait 2 sec", ShadowToast.getTextOfLatestToast());
        // No recorder exists yet, because recording waits for the delay.
        assertNull(Microphone.last);

        // runOneTask moves the clock to each task's due time, so running past the delayed start
        // shows at least 2000 ms elapsed.
        long start = SystemClock.uptimeMillis();
        runTasks(3);
        assertTrue(SystemClock.uptimeMillis() - start >= 2000);
        assertEquals(Constants.TEMP_DIRECTORY_PATH + "temp.3gp", Microphone.last.getOutputPath());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, Microphone.last.getState());

        Microphone.level = 9999;
        // Ten polls at 9999 launch nothing, and two at 10000 do, which places the threshold
        // between those two levels.
        runTasks(10);
        assertNull(shadowOf(app).getNextStartedActivity());

        Microphone.level = 10000;
        runTasks(2);
        Intent alert = shadowOf(app).getNextStartedActivity();
        assertEquals(BlinkActivity.class.getName(), alert.getComponent().getClassName());
        assertTrue((alert.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // After alerting, the service removes its notification, deletes the temp folder and stops
        // itself.
        assertNull(notifications.getNotification(3));
        assertFalse(new File(Constants.TEMP_DIRECTORY_PATH).exists());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void listensOnlyWhileLocked() {
        settings().putBoolean(Constants.LOCK, true).commit();
        ServiceController<SystemOverlayService> service = startFromMenu();
        runTasks(3);
        // With the lock setting on, neither a notification nor a recorder appears while the screen
        // is on.
        assertNull(notifications.getNotification(3));
        assertNull(Microphone.last);

        broadcast(Intent.ACTION_SCREEN_OFF);
        assertNotNull(notifications.getNotification(3));
        Microphone first = Microphone.last;
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, first.getState());

        // Unlocking releases the recorder, removes the notification and deletes the temp folder.
        broadcast(Intent.ACTION_USER_PRESENT);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, first.getState());
        assertNull(notifications.getNotification(3));
        assertFalse(new File(Constants.TEMP_DIRECTORY_PATH).exists());

        // Screen on starts listening again with a new recorder, as the identity check below
        // confirms.
        broadcast(Intent.ACTION_SCREEN_ON);
        assertNotNull(notifications.getNotification(3));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, Microphone.last.getState());
        assertTrue(first != Microphone.last);

        Microphone.level = 10000;
        runTasks(2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // After destroy no receiver is left for the unlock broadcast.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_USER_PRESENT)).isEmpty());
    }

    @Test
    public void tappingTheIconOpensTheMenuAndStops() throws Exception {
        settings().putInt(Constants.DELAY, 2000).commit();
        SystemOverlayService service = startFromMenu().get();
        runTasks(3);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, Microphone.last.getState());
        // Sends the notification's PendingIntent as a tap would; send() can throw, which is why
        // the test declares Exception.
        notifications.getNotification(3).contentIntent.send();
        runTasks(3);
        Intent menu = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), menu.getComponent().getClassName());
        assertTrue((menu.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, Microphone.last.getState());
        assertNull(notifications.getNotification(3));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aTempFolderThatCantBeMadeToastsBothErrors() throws Exception {
        // The temp folder's parent is replaced by a plain file, so the folder cannot be created
        // beneath it.
        File storage = new File(Constants.TEMP_DIRECTORY_PATH).getParentFile();
        deleteAll(storage);
        // createNewFile returns true only when nothing was at the path, confirming that deleteAll
        // cleared it.
        assertTrue(storage.createNewFile());
        try {
            settings().putInt(Constants.DELAY, 2000).commit();
            startFromMenu();
            runTasks(3);
            assertTrue(ShadowToast.showedToast(app.getString(R.string.file_path_error_s)));
            assertTrue(ShadowToast.showedToast(app.getString(R.string.listening_error_s)));
        } finally {
            // Removes the blocking file so later tests can create the folder.
            storage.delete();
        }
    }

    /**
     * Grants the permissions, taps the menu's start button and starts the service it asks for. The
     * tests that listen save a delay: with none, the polling starts at once, and create(), which
     * idles the looper, would never return.
     */
    private ServiceController<SystemOverlayService> startFromMenu() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        menu.findViewById(R.id.start_B).performClick();
        Intent start = shadowOf(app).getNextStartedService();
        // create() and then startCommand with flags 0 and start id 1, matching one start from the
        // menu.
        return Robolectric.buildService(SystemOverlayService.class, start).create().startCommand(0, 1);
    }

    private android.content.SharedPreferences.Editor settings() {
        return app.getSharedPreferences(Constants.SETTINGS, Context.MODE_PRIVATE).edit();
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        // Three tasks give the receiver's work that was posted to the main looper time to run.
        runTasks(3);
    }

    /** The polling re-posts itself at once, so the looper is stepped one task at a time. */
    private static void runTasks(int count) {
        for (int i = 0; i < count; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        // listFiles returns null for a plain file or a missing path, which ends the recursion;
        // children are deleted before their folder.
        if (children != null) for (File child : children) deleteAll(child);
        file.delete();
    }
}
