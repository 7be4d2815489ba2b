/*
 * From Android O on, each start command makes the service a foreground service with a
 * low-importance notification before the request is queued; on older versions it runs as a plain
 * background service. The map is looked up rather than loaded, so it must already be registered
 * under the same file name, and a missing map reports ERROR. Requests run one at a time on the
 * IntentService worker thread.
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

import java.io.IOException;

/**
 * Writes the audio cache map registered under FILENAME (AudioCacheService.putCacheMap) to that
 * file, in the foreground, and reports SAVED, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * volatile because it is written on the worker thread and read in onDestroy on the main
     * thread.
     */
    private volatile Cancelable saveTask;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating the channel on every start is allowed; an existing channel with this id is
            // kept.
            manager.createNotificationChannel(new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build();
            // Every request reuses the same notification id, so later requests replace the
            // notification instead of adding new ones.
            startForeground(R.id.audio_cache_save_notification, notification);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.ixlerel.dev739608.app921747.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(file);
        // Stays ERROR when the map is missing or save throws; only a finished or cancelled save
        // changes it.
        String result = "ERROR";
        if (map != null) {
            saveTask = new CancelFlag();
            try {
                map.save(this, file, saveTask);
                result = saveTask.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.ixlerel.dev739608.app921747.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        if (saveTask != null) {
            saveTask.cancel();
        }
        // Removes the notification once the queue is drained and the service ends.
        stopForeground(true);
        super.onDestroy();
    }
}
