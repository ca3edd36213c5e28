/*
 * Background service that listens for loud sounds through SoundManager; on a hit it opens
 * BlinkActivity, tears down and stops itself. On creation it starts listening at once or, when the
 * LOCK setting is on, waits for a screen event. In the lock case it then alternates between a lock
 * receiver that starts listening and an unlock receiver that stops it. While listening, an ongoing
 * notification is shown; tapping it broadcasts an action whose receiver opens MainActivity and
 * stops the service. releaseAll is the shared teardown of callbacks, recorder, temp files and
 * notification.
 */
package belmerio.clapphonefinder;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

public class SystemOverlayService extends Service {
    private SoundManager mSoundManager;
    private BroadcastReceiver mScreenReceiver;//the lock or unlock receiver registered now, if any
    /**
     * Armed while waiting for the screen to turn off or on. Either event starts listening and
     * swaps in the unlock receiver.
     */
    private BroadcastReceiver mLockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_SCREEN_OFF) || action.equals(Intent.ACTION_SCREEN_ON)) {
                showStatusBarIcon();
                // startRecording(0) skips the configured DELAY, unlike the non-lock path.
                mSoundManager.startRecording(0);
                // Unregistering before the swap keeps only one screen receiver registered at a
                // time, and mScreenReceiver then tracks the new one.
                unregisterReceiver(mLockReceiver);
                registerReceiver(mUnlockReceiver);
            }
        }
    };
    private BroadcastReceiver mNotificationClickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            menuActivity();
        }
    };
    /**
     * Only ACTION_USER_PRESENT ends listening; screen on and off events are ignored here. It then
     * re-arms the lock receiver for the next lock.
     */
    private BroadcastReceiver mUnlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_USER_PRESENT)) {
                releaseAll();
                unregisterReceiver(mUnlockReceiver);
                registerReceiver(mLockReceiver);
            }
        }
    };

    /**
     * The service is started, not bound; returning null refuses binding.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Setup happens only in onCreate, so a further start request to a running instance does
        // not restart listening.
        startNowOrWhenLocked();
    }

    /*
    Start listening now or when the phone is locked, depending on the LOCK setting.
     */
    public void startNowOrWhenLocked() {
        // A new SoundManager is built on each call, so it picks up the current SOUND_LEVEL.
        initializeSoundManager();
        SharedPreferences settingsPreferences = SystemOverlayService.this.getSharedPreferences(
                Constants.SETTINGS, MODE_PRIVATE);
        boolean lock = settingsPreferences.getBoolean(Constants.LOCK, false);
        if (lock) {
            // No notification or recording happens until a screen event arrives.
            registerReceiver(mLockReceiver);
        } else {
            showStatusBarIcon();
            // Recording begins when the delay ends, through the onDelay callback set in
            // initializeSoundManager.
            mSoundManager.startWaitingForRecording();
        }
    }

    /*
    Register receivers for checking whether the phone is locked or not.
     */
    private void registerReceiver(BroadcastReceiver pBroadcastReceiver) {
        // All three actions are registered for either receiver; each receiver acts only on the
        // actions it checks.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        SystemOverlayService.this.registerReceiver(pBroadcastReceiver, intentFilter);
        // Remembered so onDestroy can unregister whichever screen receiver is still active.
        mScreenReceiver = pBroadcastReceiver;
    }

    /*
    Show status bar icon and get notified when pressed.
     */
    private void showStatusBarIcon() {
        Intent intent = new Intent(Constants.CANCEL_NOTIFICATION);
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for this broadcast.
        PendingIntent pending = PendingIntent.getBroadcast(SystemOverlayService.this,
                Constants.PENDING_INTENT_REQUEST, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        Notification notification = new NotificationCompat.Builder(SystemOverlayService.this)
                .setSmallIcon(R.mipmap.logo)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.app_name))
                .setAutoCancel(true)
                .setContentIntent(pending).build();
        // These flags keep the notification from being swiped or cleared, so it stays until
        // hideStatusBarIcon cancels it.
        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(Constants.STATUS_BAR_ICON_ID, notification);
        // Receives the broadcast that is sent when the notification is tapped.
        registerReceiver(mNotificationClickReceiver,
                new IntentFilter(Constants.CANCEL_NOTIFICATION));
    }

    /*
    Hide status bar icon.
     */
    private void hideStatusBarIcon() {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels by the same id that showStatusBarIcon posted with.
        notificationManager.cancel(Constants.STATUS_BAR_ICON_ID);
    }

    /*
    Initialize SoundManager and set its OnSoundListener.
     */
    private void initializeSoundManager() {
        mSoundManager = new SoundManager(SystemOverlayService.this);
        mSoundManager.setOnSoundListener(new SoundManager.OnSoundListener() {
            @Override
            public void onHighSoundLevel() {
                // The polling runnable has already re-posted itself, so releaseAll's
                // removeCallbacks cancels that pending poll and this fires only once.
                blinkActivity();
            }

            @Override
            public void onDelay() {
                // The waiting period is over, so polling begins immediately.
                mSoundManager.startRecording(0);
            }
        });
    }

    /*
    Release all non-null objects and perform cleanup.
     */
    private void releaseAll() {
        // Callbacks are removed before the recorder is released so no runnable reads the amplitude
        // of a released, nulled recorder.
        mSoundManager.removeDelayCallbacks();
        mSoundManager.removeHighSoundLevelCallbacks();
        mSoundManager.releaseRecorder();
        mSoundManager.deleteTempDirectory(Constants.TEMP_DIRECTORY_PATH);
        hideStatusBarIcon();
    }

    /*
    Start blink activity with flag New Task, release objects, unregister receivers and stop service.
     */
    private void blinkActivity() {
        Intent blinkActivity = new Intent(SystemOverlayService.this, BlinkActivity.class);
        blinkActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_ACTIVITY_NEW_TASK is needed because a Service context has no task to start the
        // activity in.
        startActivity(blinkActivity);
        releaseAll();
        // Only the tap receiver is unregistered here; the screen receiver is left for onDestroy.
        unregisterReceiver(mNotificationClickReceiver);
        // stopSelf leads to onDestroy, which unregisters any remaining screen receiver.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // The LOCK setting leaves the lock or unlock receiver registered when the service stops.
        if (mScreenReceiver != null) {
            unregisterReceiver(mScreenReceiver);
        }
        super.onDestroy();
    }

    /*
    Start menu activity with flag New Task, release objects, unregister receivers and stop service.
     */
    private void menuActivity() {
        Intent menuActivity = new Intent(SystemOverlayService.this, MainActivity.class);
        menuActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The same teardown as blinkActivity, but it opens MainActivity when the notification is
        // tapped.
        startActivity(menuActivity);
        releaseAll();
        unregisterReceiver(mNotificationClickReceiver);
        stopSelf();
    }
}
