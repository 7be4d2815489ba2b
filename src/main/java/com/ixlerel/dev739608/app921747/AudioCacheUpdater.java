/*
 * Marks one audio cache entry as downloaded. On the background worker it loads the cache map from
 * a file, sets the given key's path, downloaded flag and DOWNLOADED state, and saves the map back.
 * It reports SAVED, CANCELLED or ERROR through local broadcasts that carry the request's extras.
 * onStartCommand runs on the main thread for each intent: on Android O and later it shows a
 * low-importance foreground notification, and for CANCEL it stops the running load or save through
 * the shared updateTask. The worker drops the notification after each intent, and onDestroy
 * cancels any task still running.
 */
package com.ixlerel.dev739608.app921747;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {


    /**
     * Used both when creating the channel in onCreate and when building the notification in
     * onStartCommand, so the two must stay identical.
     */
    private static String channelId = "audio_cache";
    /**
     * A single fixed id, so each startForeground call replaces the same notification instead of
     * adding another.
     */
    private static int notificationId = R.id.audio_cache_save_notification;

    /**
     * Non-null only while a load or save runs on the worker thread, so a CANCEL arriving on the
     * main thread in onStartCommand can stop it. The worker polls its own reference, since the main
     * thread may clear this field.
     */
    private volatile Cancelable updateTask;
    private LocalBroadcastManager broadcastManager;
    /**
     * True from startForeground until the matching stopForeground. It is set on the main thread
     * and cleared on either the main or the worker thread.
     */
    private boolean foregroundActive;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Copies the request's extras into the broadcast so receivers can tell which key and file the
     * cancelled request was for.
     */
    private void sendCancelledBroadcast(Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixlerel.dev739608.app921747.AudioCacheUpdater.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Unlike the cancelled and saved broadcasts, this uses putExtras(Intent), which copies the
     * request intent's extras.
     */
    private void sendErrorBroadcast(Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixlerel.dev739608.app921747.AudioCacheUpdater.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            broadcastIntent.putExtras(intent);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set here, before any intent is handled, because every broadcast helper uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        final NotificationManager notificationManager =
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on, which is also the only case in which
        // onStartCommand builds a notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // VISIBILITY_SECRET keeps the saving notification off the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            // Disable lights & vibration
            channel.enableLights( false );
            channel.enableVibration( false );
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        if (updateTask != null) {
            updateTask.cancel();
            updateTask = null;
        }

        if (foregroundActive) {
            stopForeground(true);
            foregroundActive = false;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This label lets success, cancel and load failure jump straight to the foreground cleanup
        // below, skipping the error broadcast.
        handling:
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.ixlerel.dev739608.app921747.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                final String pathToSource = intent.getStringExtra("com.ixlerel.dev739608.app921747.extra.AUDIO_CACHE_FILENAME");
                // The cache filename, key and target path must each be non-null and non-empty. If
                // any is missing, control falls through to the error broadcast.
                if (pathToSource != null && pathToSource.length() > 0) {
                    final String keyMatchedToSource = intent.getStringExtra("com.ixlerel.dev739608.app921747.extra.KEY");
                    if (keyMatchedToSource != null && keyMatchedToSource.length() > 0) {
                        final String pathTarget = intent.getStringExtra("com.ixlerel.dev739608.app921747.extra.PATH");
                        if (pathTarget != null && pathTarget.length() > 0) {
                            final AudioCacheMap audioCacheMap = new AudioCacheMap();
                            // The flag is published before the load starts, so a CANCEL handled in
                            // onStartCommand can reach this load.
                            Cancelable loadTask = updateTask = new CancelFlag();
                            try {
                                audioCacheMap.load(this, pathToSource, loadTask);

                                // The load returns normally when cancelled, so the flag is checked
                                // afterwards to report CANCELLED instead of continuing to the
                                // save.
                                if (loadTask.isCancelled()) {
                                    sendCancelledBroadcast(intent);
                                    updateTask = null;
                                    break handling;
                                }
                                updateTask = null;

                            } catch (FileNotFoundException e1) {
                                // a missing cache file is not an error, the map starts empty
                            } catch (IOException e) {
                                e.printStackTrace();
                                sendErrorBroadcast(intent);
                                updateTask = null;
                                break handling;
                            }

                            // Reached after a successful load or a missing file. For key "k" and
                            // path "/a.mp3", the entry ends with path "/a.mp3", downloaded true
                            // and state DOWNLOADED.
                            audioCacheMap.setPath(keyMatchedToSource, pathTarget);
                            audioCacheMap.setDownloaded(keyMatchedToSource, true);
                            audioCacheMap.setState(keyMatchedToSource, CacheItem.State.DOWNLOADED);

                            if (pathToSource != null && pathToSource.length() > 0) {
                                // A fresh flag is needed because the load's flag may already be
                                // cancelled or cleared.
                                Cancelable saveTask = updateTask = new CancelFlag();
                                try {
                                    audioCacheMap.save(this, pathToSource, saveTask);

                                    // A cancelled save reports CANCELLED and no SAVED broadcast.
                                    if (saveTask.isCancelled()) {
                                        sendCancelledBroadcast(intent);
                                        break handling;
                                    }
                                    updateTask = null;
                                    Intent broadcastIntent = new Intent();
                                    broadcastIntent.setAction("com.ixlerel.dev739608.app921747.AudioCacheUpdater.broadcast.SAVED");
                                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                    if (intent != null) {
                                        broadcastIntent.putExtras(intent.getExtras());
                                    }

                                    broadcastManager.sendBroadcast(broadcastIntent);
                                    // Leaving here skips the error broadcast, which is meant only
                                    // for failures.
                                    break handling;
                                } catch (IOException e) {
                                    // A failed save leaves the nested blocks and ends at the error
                                    // broadcast below.
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }

                // Reached when an extra is missing or the save threw an IOException.
                sendErrorBroadcast(intent);

            } else if ("com.ixlerel.dev739608.app921747.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }

        // Runs after every intent, including CANCEL and null ones, and removes the notification
        // that onStartCommand started.
        if (foregroundActive) {
            stopForeground(true);
            foregroundActive = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent gets no notification and is passed straight to the superclass.
        if (intent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                // Posted for every non-null intent, CANCEL included. A CANCEL removes it again
                // immediately below.
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();

                foregroundActive = true;
                startForeground(notificationId, notification);
            }

            final String action = intent.getAction();
            // CANCEL must act here on the main thread, because IntentService hands intents to
            // onHandleIntent one at a time and would deliver it only after the running task ends.
            if (action != null && action.equals("com.ixlerel.dev739608.app921747.AudioCacheUpdater.action.CANCEL")) {
                if (updateTask != null) {
                    updateTask.cancel();
                }

                stopForeground(true);
                foregroundActive = false;
                // Stopping the service leads to onDestroy, which cancels updateTask again and
                // clears foreground state if still set.
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent. A CANCEL is queued as well, but it
        // does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
}
