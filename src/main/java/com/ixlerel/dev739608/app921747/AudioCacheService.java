package com.ixlerel.dev739608.app921747;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Capacity given to every AudioCacheMap this service creates: the field initializer, the fresh
     * map in switchCache, and the replacement in onCreate.
     */
    static int defaultCapacity() { return 1024; }
    /**
     * A null or empty name is ignored; otherwise a non-null map is stored under the name and a
     * null map removes that entry. The backing ConcurrentHashMap is created lazily on the first
     * call with a usable name, and allows concurrent reads and writes.
     */
    public static void putCacheMap(String file, AudioCacheMap cacheMap) {
        if (file != null && file.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cacheMap != null)
                    cacheMaps.put(file, cacheMap);
                else
                    cacheMaps.remove(file);
            }
        }
    }
    /**
     * Gives null for a null or empty name, before any map was ever stored, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String file) {
        return (file != null && file.length() > 0 && cacheMaps != null) ?
                cacheMaps.get(file) : null;
    }

    /**
     * Name of the file the active cacheMap belongs to; downloads started by download() carry it,
     * and downloader broadcasts naming it count as belonging to the active map. It stays empty
     * until switchCache sets it.
     */
    String currentFilename = "";
    /**
     * Name of the save in flight, set by startSaver and cleared when the saver reports saved,
     * cancelled or error; saver results naming any other file are ignored.
     */
    private String savingFilename;
    /**
     * Name of the load in flight; while it is set, loadCache refuses a second load of the same
     * name.
     */
    private String loadingFilename;
    /**
     * A load requested while the same file was being saved; the saver receiver starts it once that
     * save ends.
     */
    private String pendingLoadFilename = "";
    /**
     * Keys of downloads counted in activeDownloads. The set is dropped to null when it empties, so
     * null means none are pending.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Stamped by every status change on the active map and by each load or merge;
     * hasUnsavedChanges compares it with lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Foreground starts not yet matched by a finish; the download notification is removed only
     * when this falls to zero.
     */
    private int activeDownloads;

    /**
     * Shared across instances, since it is static, and read by getCacheMap and putCacheMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Each call raises the count and posts the notification as foreground under a fixed id, so a
     * second download replaces the same notification rather than adding one.
     */
    private void startDownloadForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Clamping keeps the count from going below zero if finishes outnumber starts. Example: with
     * two downloads running, the first finish takes 2 to 1 and keeps the notification; the second
     * takes 1 to 0, saves the map if it changed, and removes the notification.
     */
    private void onDownloadFinished() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Hands a download made for a cache file other than the active one to AudioCacheUpdater,
     * started as a foreground service; nothing happens unless all three strings are non-empty. The
     * downloader broadcast's extras are copied first and the three named extras are put
     * afterwards, so they override any same-named copied values.
     */
    private void startUpdater(String src, String key, String outPath, Intent downloadIntent) {
        if (src != null && !src.isEmpty()
                && key != null && !key.isEmpty()
                && outPath != null && !outPath.isEmpty()) {
            Intent intent = new Intent("com.ixlerel.dev739608.app921747.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);
            // The copied extras include AUTOPLAY and AUTOPLAY_INTENT, which
            // AudioCacheUpdaterReceiver reads back when the updater reports SAVED.
            if (downloadIntent != null) {
                intent.putExtras(downloadIntent.getExtras());
            }
            intent.putExtra("com.ixlerel.dev739608.app921747.extra.AUDIO_CACHE_FILENAME", src);
            intent.putExtra("com.ixlerel.dev739608.app921747.extra.KEY", key);
            intent.putExtra("com.ixlerel.dev739608.app921747.extra.PATH", outPath);
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Handles AudioCacheUpdater results. SAVED fires the autoplay intent if asked and always
     * rebroadcasts DOWNLOADED; CANCELLED and ERROR only release a key that this service counted as
     * pending.
     */
    public class AudioCacheUpdaterReceiver extends  BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ixlerel.dev739608.app921747.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String src = intent.getStringExtra("com.ixlerel.dev739608.app921747.extra.KEY");
                if (src != null && src.length() > 0) {
                    final String outPath = intent.getStringExtra("com.ixlerel.dev739608.app921747.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev739608.app921747.extra.AUTOPLAY", false);
                    // A cancelled PendingIntent throws CanceledException, which is swallowed, so
                    // the result is simply no playback.
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.ixlerel.dev739608.app921747.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Only a key held in pendingDownloads ends a foreground count, which keeps
                    // activeDownloads matched with the starts made by download(); both branches
                    // send the same DOWNLOADED broadcast.
                    if (isPendingDownload(src)) {
                        removePendingDownload(src);

                        broadcastDownloaded(src, outPath);
                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(src, outPath);
                    }
                }
            } else if ("com.ixlerel.dev739608.app921747.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String src = intent.getStringExtra("com.ixlerel.dev739608.app921747.extra.KEY");
                if (src != null && src.length() > 0 && isPendingDownload(src)) {
                    removePendingDownload(src);
                    onDownloadFinished();
                }
            } else if ("com.ixlerel.dev739608.app921747.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String src = intent.getStringExtra("com.ixlerel.dev739608.app921747.extra.KEY");
                if (src != null && src.length() > 0 && isPendingDownload(src)) {
                    removePendingDownload(src);
                    onDownloadFinished();
                }
            }
        }
    }


    /**
     * Listener given to every map this service activates; it turns each per-key file deletion
     * result into a DELETED broadcast or an ERROR broadcast carrying a message.
     */
    private AudioCacheMap.MapDeleteListener mapDeleteListener = new AudioCacheMap.MapDeleteListener() {
        @Override
        public void onDeleteResult(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * The active map. switchCache and mergeCache replace it, and onDestroy sets it to null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCapacity(), mapDeleteListener);
    /**
     * Outside listener, called after each status broadcast when it is non-null.
     */
    private ItemStatusListener statusListener;
    /**
     * Every status change on the active map stamps lastChangeTime, so a later saveIfChanged writes
     * the map, and is rebroadcast as STATUS_CHANGE with the state's enum name and the key.
     */
    private ItemStatusListener mapStatusListener = new ItemStatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.State status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.ixlerel.dev739608.app921747.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ixlerel.dev739608.app921747.extra.STATUS", status.name());
            intent.putExtra("com.ixlerel.dev739608.app921747.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            // call external listener
            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    };

    /**
     * Receives FileDownloader broadcasts. A broadcast is handled when its AUDIO_CACHE_FILENAME
     * equals currentFilename or when the active map reports the source as downloading. DOWNLOADED
     * for another cache file is also passed to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();

            final String file = intent.getStringExtra("com.ixlerel.dev739608.app921747.extra.AUDIO_CACHE_FILENAME");
            // A null file name makes isCurrent false.
            boolean isCurrent = file != null && file.equals(currentFilename);

            // DOWNLOADING also puts the key in pendingDownloads. The set ignores duplicates, so a
            // key already added by download() is still held once.
            if ("com.ixlerel.dev739608.app921747.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String src = intent.getStringExtra("com.ixlerel.dev739608.app921747.extra.FROM_URI");
                if (src != null && src.length() > 0 && (isCurrent || cacheMap.isDownloading(src))) {
                    String destination = intent.getStringExtra("com.ixlerel.dev739608.app921747.extra.TO_PATH");
                    cacheMap.setState(src, CacheItem.State.DOWNLOADING);
                    addPendingDownload(src);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.ixlerel.dev739608.app921747.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.ixlerel.dev739608.app921747.extra.FROM_URI", src);
                    downloadingIntent.putExtra("com.ixlerel.dev739608.app921747.extra.TO_PATH", destination);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }

            }
            if ("com.ixlerel.dev739608.app921747.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String src = intent.getStringExtra("com.ixlerel.dev739608.app921747.extra.FROM_URI");
                if (src != null && src.length() > 0) {
                    // For the active map: the item is marked downloaded and set to DOWNLOADED, the
                    // autoplay intent is fired if asked, the pending key is released and
                    // DOWNLOADED is rebroadcast.
                    if (isCurrent || cacheMap.isDownloading(src)) {
                        final String outPath = intent.getStringExtra("com.ixlerel.dev739608.app921747.extra.TO_PATH");
                        cacheMap.setDownloaded(src, true);
                        cacheMap.setState(src, CacheItem.State.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev739608.app921747.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.ixlerel.dev739608.app921747.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Read before removePendingDownload, which would make isPendingDownload
                        // false. A download for the current file counts as finished even if its
                        // key was never added.
                        boolean wasPending = isCurrent || isPendingDownload(src);
                        removePendingDownload(src);

                        broadcastDownloaded(src, outPath);
                        if (wasPending)
                            onDownloadFinished();
                    }
                    // When the file differs from currentFilename this branch runs, even if the
                    // block above also ran because the active map was downloading the same key.
                    if (!isCurrent) {
                        final String outPath = intent.getStringExtra("com.ixlerel.dev739608.app921747.extra.TO_PATH");
                        startUpdater(file, src, outPath, intent);
                    }
                }
            } else if ("com.ixlerel.dev739608.app921747.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String src = intent.getStringExtra("com.ixlerel.dev739608.app921747.extra.FROM_URI");
                if (src != null && src.length() > 0 && (isCurrent || cacheMap.isDownloading(src))) {
                    // Missing byte counts default to 0.
                    final long progress = intent.getLongExtra("com.ixlerel.dev739608.app921747.extra.PROGRESS_BYTES", 0);
                    final long total = intent.getLongExtra("com.ixlerel.dev739608.app921747.extra.TOTAL_BYTES", 0);
                    String destination = intent.getStringExtra("com.ixlerel.dev739608.app921747.extra.TO_PATH");
                    String text = "";
                    if (destination != null) {
                        text = fileNameOf(destination);
                    }

                    // setProgress takes ints, so the byte counts are cast. Example: total
                    // 8,000,000 and progress 2,000,000 show a bar a quarter full, with the
                    // destination's last path part as the text.
                    Notification notification = getNotificationBuilder()
                            .setContentText(text)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Uses the id passed to startForeground, so each update replaces the
                    // foreground notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }

            } else if ("com.ixlerel.dev739608.app921747.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String src = intent.getStringExtra("com.ixlerel.dev739608.app921747.extra.FROM_URI");
                if (src != null && src.length() > 0 && (isCurrent || cacheMap.isDownloading(src))) {
                    // Cancelled and error results for the active map end a foreground count, under
                    // the same pending-or-current rule as DOWNLOADED.
                    cacheMap.setState(src, CacheItem.State.CANCELLED);

                    if (isCurrent || isPendingDownload(src)) {
                        // canceling current cache download
                        removePendingDownload(src);

                        onDownloadFinished();
                    }
                }

            } else if ("com.ixlerel.dev739608.app921747.FileDownloader.broadcast.ERROR".equals(action)) {
                String src = intent.getStringExtra("com.ixlerel.dev739608.app921747.extra.FROM_URI");
                if (src != null && src.length() > 0 && (isCurrent || cacheMap.isDownloading(src))) {
                    // A non-empty message from the downloader is forwarded in an ERROR broadcast;
                    // otherwise the general error is sent.
                    cacheMap.setState(src, CacheItem.State.ERROR);
                    String errorMessage = intent.getStringExtra("com.ixlerel.dev739608.app921747.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.ixlerel.dev739608.app921747.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.ixlerel.dev739608.app921747.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (isCurrent || isPendingDownload(src)) {
                        removePendingDownload(src);

                        onDownloadFinished();
                    }
                }
            }

        }
    }

    /**
     * Handles AudioCacheSaver results for the name in savingFilename only. Every outcome clears
     * that name and starts a load that loadCache deferred. Only SAVED stamps lastSaveTime, so
     * after a cancel or error hasUnsavedChanges stays true.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev739608.app921747.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.ixlerel.dev739608.app921747.extra.FILENAME");
                if (file != null && file.equals(savingFilename)) {
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.ixlerel.dev739608.app921747.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.ixlerel.dev739608.app921747.extra.FILENAME", file);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    // Must be cleared before loadCache below, because loadCache defers any load
                    // whose file equals savingFilename.
                    savingFilename = "";

                    // load a cache that waited for this save
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        // loadCache clears this itself when it starts the load. This line also
                        // covers the case where it returned early, for example because the same
                        // file was already loading.
                        pendingLoadFilename = "";
                    }
                }

            } else if ("com.ixlerel.dev739608.app921747.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.ixlerel.dev739608.app921747.extra.FILENAME");
                if (file != null && file.equals(savingFilename)) {
                    broadcastCancelled(file);
                    savingFilename = "";

                    // load a cache that waited for this save
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }

            } else if ("com.ixlerel.dev739608.app921747.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.ixlerel.dev739608.app921747.extra.FILENAME");
                if (file != null && file.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    // load a cache that waited for this save
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }

        }
    }

    /**
     * Handles AudioCacheLoader results. With MERGE_AND_DELETE a loaded file is merged into the
     * active map. Otherwise a loaded file is activated only if it is still currentFilename, so a
     * load overtaken by a switch to another file is dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev739608.app921747.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String file = intent.getStringExtra("com.ixlerel.dev739608.app921747.extra.FILENAME");
                if (file != null && file.length() > 0) {

                    // mergeCache returns false for the current file or when no map is registered
                    // under the name, and then no LOADED is sent.
                    if (intent.getBooleanExtra("com.ixlerel.dev739608.app921747.extra.MERGE_AND_DELETE", false)) {
                        if (mergeCache(file)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                    } else {
                        if (file.equals(currentFilename)) {
                            // switchCache with merge set finds the map registered under file and
                            // merges the previous active map into it, unless they are the same
                            // object.
                            switchCache(file, true);

                            if (file.equals(pendingLoadFilename)) {
                                pendingLoadFilename = "";
                            }

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);

                            loadingFilename = "";
                        } else if (file.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.ixlerel.dev739608.app921747.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String file = intent.getStringExtra("com.ixlerel.dev739608.app921747.extra.FILENAME");

                // The flag is written to preferences, so it persists past this service instance.
                if (intent.getBooleanExtra("com.ixlerel.dev739608.app921747.extra.MERGE_AND_DELETE", false)) {
                    // the merge source is gone, mark it as not found
                    markNotFound(AudioCacheService.this, file);
                } else {
                    if (file != null && file.equals(loadingFilename)) {

                        broadcastError();

                        loadingFilename = "";
                    }
                }

            } else if ("com.ixlerel.dev739608.app921747.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra("com.ixlerel.dev739608.app921747.extra.FILENAME");
                if (file != null && file.equals(loadingFilename)) {

                    broadcastCancelled(file);

                    loadingFilename = "";
                }

            } else if ("com.ixlerel.dev739608.app921747.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra("com.ixlerel.dev739608.app921747.extra.FILENAME");

                if (intent.getBooleanExtra("com.ixlerel.dev739608.app921747.extra.MERGE_AND_DELETE", false)) {
                    // errors while merging are not reported
                } else {
                    if (file != null && file.equals(loadingFilename)) {

                        broadcastError();

                        loadingFilename = "";
                    }
                }
            }

        }
    }

    /**
     * Sets the boolean "notfound_" + file in the private "AudioCacheService" preferences; apply
     * writes asynchronously. Example: file "b.cache" sets key "notfound_b.cache". A null or empty
     * name writes nothing.
     */
    private static void markNotFound(Context context,final String file) {
        if (file != null && file.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putBoolean("notfound_" + file, true);
                    ed.apply();
                }
            }
        }
    }

    /**
     * Registers the map under file in the static registry before starting AudioCacheSaver, then
     * records savingFilename. A request for the file already being saved is dropped rather than
     * queued, so changes made during that save wait for a later save.
     */
    private void startSaver(String file, AudioCacheMap cacheMap) {
        if (file != null && file.length() > 0 && cacheMap != null && !file.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(file, cacheMap);
            intent.putExtra("com.ixlerel.dev739608.app921747.extra.FILENAME", file);
            savingFilename = file;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Always writes the active map, under whatever name is passed.
     */
    void saveCache(String file) {
        startSaver(file, cacheMap);
    }

    /**
     * Saves under currentFilename. startSaver ignores the call while that name is empty.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveCache(currentFilename);
        }
    }

    /**
     * Returns the text after the last '/', or after the last '\\' when there is no '/'; a path
     * with neither is returned whole. Example: "/data/cache/a1.mp3" gives "a1.mp3", "dir\\b.mp3"
     * gives "b.mp3", and null gives "".
     */
    private static String fileNameOf(String path) {
        if (path == null) return "";
        int sep = path.lastIndexOf('/');
        if (sep < 0) sep = path.lastIndexOf('\\');
        if (sep >= 0) {
            path = path.substring(sep + 1);
        }
        return path;
    }


    /**
     * Built once and reused, so later updates change only the text and progress. Channel id
     * "audio_cache" matches the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Makes the map registered under file the active one. mergeFrom is called on it with the
     * previous active map, and it is re-registered under currentFilename, which itself does not
     * change. Its source file on disk is deleted in the background, the name is flagged not found,
     * and its registry entry is removed. Returns true only when file differs from currentFilename
     * and a map was registered under it.
     */
    private boolean mergeCache(String file) {
        if (file != null && file.length() > 0 && !file.equals(currentFilename)) {

            AudioCacheMap secondMap = getCacheMap(file);
            if (secondMap != null) {
                secondMap.deleteListener = mapDeleteListener;
                secondMap.statusListener = mapStatusListener;
                if (secondMap != cacheMap && cacheMap != null)
                    secondMap.mergeFrom(cacheMap);
                cacheMap = secondMap;
                // keep the merged map under the current file name
                putCacheMap(currentFilename, cacheMap);

                // getFileStreamPath resolves the name inside the app's private files directory;
                // the delete result is ignored.
                final File cacheFile =  getFileStreamPath(file);
                final String cacheFilePath = cacheFile.getAbsolutePath();
                if (cacheFile.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean deleted) {

                        }
                    }).execute(cacheFilePath);
                }

                // Flagged even when no file existed on disk.
                markNotFound(AudioCacheService.this, file);
                // remove the merged source map
                putCacheMap(file, null);

                return true;
            }

        }
        return false;
    }

    /**
     * Activates the map for file. With none registered, a fresh empty map is registered and a disk
     * load is requested; when the loader later reports LOADED for the still-current file, the
     * receiver calls this again with merge set. With a map registered, it gets this service's
     * listeners and, when merge is set, receives the previous active map through mergeFrom.
     * currentFilename is set last in both cases.
     */
    void switchCache(String file, boolean merge) {
        AudioCacheMap secondMap = getCacheMap(file);
        if (secondMap == null) {
            cacheMap = new AudioCacheMap(AudioCacheService.defaultCapacity(), mapDeleteListener);
            cacheMap.statusListener = mapStatusListener;
            putCacheMap(file, cacheMap);
            // load from disk
            loadCache(file);
        } else {
            secondMap.deleteListener = mapDeleteListener;
            secondMap.statusListener = mapStatusListener;
            if (merge && cacheMap != null && secondMap != cacheMap)
                secondMap.mergeFrom(cacheMap);
            cacheMap = secondMap;
        }
        currentFilename = file;
    }

    /**
     * Starts AudioCacheLoader unless the same file is already loading. A file that is being saved
     * is parked in pendingLoadFilename instead, so the load reads the finished save. Example:
     * while "a" is being saved, loadCache("a") records "a"; the saver's SAVED clears
     * savingFilename and calls loadCache("a"), which now starts the loader.
     */
    void loadCache(String file) {
        if (file != null && file.length() > 0 && !file.equals(loadingFilename)) {
            // a save of the same file runs first; its result broadcast starts this load
            if (file.equals(savingFilename)) {
                pendingLoadFilename = file;
                return;
            }
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.ixlerel.dev739608.app921747.extra.FILENAME", file);

            // Set before startService, so a repeat call during the load is refused.
            loadingFilename = file;
            startService(loadIntent);

            if (file.equals(pendingLoadFilename)) {
                pendingLoadFilename = "";
            }
        }
    }

    /**
     * Strictly greater, so a change and a save stamped in the same millisecond count as saved.
     * Example: change at 1000 and save at 1000 gives false; change at 1001 gives true.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    // broadcasts

    void broadcastLoaded(String file) {
        // This and the broadcasts below go through LocalBroadcastManager, so they stay inside the
        // app process. CATEGORY_DEFAULT lets filters that declare that category match.
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev739608.app921747.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev739608.app921747.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev739608.app921747.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev739608.app921747.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev739608.app921747.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // an empty file marks a general error
        intent.putExtra("com.ixlerel.dev739608.app921747.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for per-key failures such as a failed file delete, carrying both the message and the
     * key.
     */
    void broadcastErrorMessage(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev739608.app921747.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev739608.app921747.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.ixlerel.dev739608.app921747.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String key, String destination) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev739608.app921747.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev739608.app921747.extra.FROM_URI", key);
        intent.putExtra("com.ixlerel.dev739608.app921747.extra.TO_PATH", destination);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String key, String destination) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev739608.app921747.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev739608.app921747.extra.FROM_URI", key);
        intent.putExtra("com.ixlerel.dev739608.app921747.extra.TO_PATH", destination);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download() in place of DOWNLOADED when the item's file is already on disk.
     */
    private void broadcastAlreadyInCache(String key, String destination) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev739608.app921747.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev739608.app921747.extra.FROM_URI", key);
        intent.putExtra("com.ixlerel.dev739608.app921747.extra.TO_PATH", destination);
        localBroadcastManager.sendBroadcast(intent);
    }



    /**
     * A null key or a null set gives false.
     */
    boolean isPendingDownload(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Returning the emptied set to null keeps a single "none pending" state for isPendingDownload.
     */
    private void removePendingDownload(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every receiver below is registered with this manager, so it is set first.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // create notification manager
        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        // register channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Required on API 26 and later before anything is posted on "audio_cache". The channel
            // has low importance, no lights, vibration or badge, and is hidden on the lock screen.
            String name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already built a map; this replaces one that is null or the shared
        // EMPTY_MAP.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(AudioCacheService.defaultCapacity(), mapDeleteListener);
        }
        // Attached here because the field initializer for cacheMap runs before mapStatusListener
        // is assigned, so that listener could not be set there.
        cacheMap.statusListener = mapStatusListener;
        // register downloaded receiver
        if (downloaderReceiver == null) {
            // Each receiver is registered once per instance, guarded by its null field, and only
            // for the actions its onReceive handles.
            IntentFilter filter = new IntentFilter("com.ixlerel.dev739608.app921747.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev739608.app921747.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ixlerel.dev739608.app921747.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixlerel.dev739608.app921747.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev739608.app921747.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev739608.app921747.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ixlerel.dev739608.app921747.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev739608.app921747.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save in flight, so no old name blocks startSaver or matches a
                // saver result.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev739608.app921747.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ixlerel.dev739608.app921747.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ixlerel.dev739608.app921747.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev739608.app921747.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev739608.app921747.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ixlerel.dev739608.app921747.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev739608.app921747.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {

        // Receivers are removed first. The save started by saveIfChanged below still runs, but its
        // result is no longer handled by this instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Reads cacheMap and currentFilename, so it must run before cacheMap is cleared below.
        saveIfChanged();

        // Detaching the listeners stops a map kept in the static registry from calling back into
        // this destroyed instance.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The command is taken from the intent's action, and an empty file name falls back to
        // currentFilename. START_NOT_STICKY means the system does not recreate the service after
        // killing it unless start intents are pending.
        final String action = intent.getAction();

        if (action.equals("com.ixlerel.dev739608.app921747.AudioCache.action.START")) {
            // nothing to do, starting the service is enough
        } else if (action.equals("com.ixlerel.dev739608.app921747.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("com.ixlerel.dev739608.app921747.extra.FILENAME");
            if (file == null || file.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    file = currentFilename;
                }
            }
            // With ONLY_IF_CHANGED the save runs only when hasUnsavedChanges is true; without it
            // the save always runs, subject to startSaver's own checks.
            boolean onlyIfChanged = intent.getBooleanExtra("com.ixlerel.dev739608.app921747.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(file);
            }
        } else if (action.equals("com.ixlerel.dev739608.app921747.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.ixlerel.dev739608.app921747.extra.FILENAME");
            if (file == null || file.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    file = currentFilename;
                }
            }
            // A name that is still empty is ignored by loadCache.
            loadCache(file);
        }
         else if (action.equals("com.ixlerel.dev739608.app921747.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.ixlerel.dev739608.app921747.extra.FROM_URI");
            // OVERWRITE skips the on-disk check in download() and fetches the file again.
            boolean override = intent.getBooleanExtra("com.ixlerel.dev739608.app921747.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev739608.app921747.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent
                    .getParcelableExtra("com.ixlerel.dev739608.app921747.extra.AUTOPLAY_INTENT");
            download(key, override, autoplay, autoplayIntent);


        } else if (action.equals("com.ixlerel.dev739608.app921747.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.ixlerel.dev739608.app921747.extra.FROM_URI");
            deleteCache(key);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Each bind returns a new ServiceBinder built around this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * Empty when there is no active map, for example after onDestroy.
     */
    public String getCachePath() {
        return (cacheMap != null) ?
                cacheMap.getDirectory() : "";
    }

    /**
     * Returns true when the key is already pending, when its file is already on disk (the item is
     * set to READY and ALREADY_IN_CACHE is sent), or when a download was started. Returns false
     * with no active map, an empty key, or no network. A started download raises activeDownloads,
     * queues the item, records a new path under the cache directory, and starts FileDownloader
     * with the key, path, autoplay data and currentFilename.
     */
    @Override
    public boolean download(final String key, boolean overwrite, boolean autoplay,
                            PendingIntent autoplayIntent) {
        // do we have pending download?
        if (isPendingDownload(key)) {
           return true;
        }
        if (cacheMap != null && key != null && key.length() > 0) {
            if (!overwrite && cacheMap.contains(key)) {
                String outPath = cacheMap.getPath(key);
                File outFile = new File(outPath);
                // check if the file we're trying to download is in cache and already downloaded
                if (outFile.exists()) {
                    cacheMap.setState(key, CacheItem.State.READY);
                    // file is already downloaded and in cache
                    broadcastAlreadyInCache(key, outPath);
                    // report as it was downloaded
                    return true;
                }
                // else the cached file is missing and gets downloaded again
            }
            // When offline, false is returned and the item state is left as it was.
            if (NetworkStatus.isOnline()) {
                // Started only for a download that runs, since only its end removes the
                // notification.
                startDownloadForeground(getNotificationBuilder()
                        .setContentText("")
                        .build());
                cacheMap.setState(key, CacheItem.State.QUEUED);

                // create cache directory, if needed
                File out = new File(cacheMap.getDirectory());
                // mkdirs also returns false when the directory already exists, so its result is
                // not checked.
                out.mkdirs();

                // generate a new file path
                String outPath = cacheMap.newFilePath(key);
                // Recorded in the map before the intent is built, because TO_PATH reads the path
                // back from the map.
                cacheMap.setPath(key, outPath);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.ixlerel.dev739608.app921747.extra.FROM_URI", key);
                downloadIntent.putExtra("com.ixlerel.dev739608.app921747.extra.TO_PATH", cacheMap.getPath(key));
                downloadIntent.putExtra("com.ixlerel.dev739608.app921747.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.ixlerel.dev739608.app921747.extra.AUTOPLAY", autoplay);
                // Lets FileDownloaderReceiver tell downloads for the active map from those for
                // another cache file, which go to the updater.
                downloadIntent.putExtra("com.ixlerel.dev739608.app921747.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.ixlerel.dev739608.app921747.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.ixlerel.dev739608.app921747.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloadIntent.putExtra("com.ixlerel.dev739608.app921747.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes
                        =new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.ixlerel.dev739608.app921747.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
                startService(downloadIntent);
                // Added after the service start; the DOWNLOADING broadcast adds the same key again
                // without effect.
                addPendingDownload(key);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean startDownload(String key) {
        // Plain download: existing files are kept, with no autoplay.
        return download(key, false, false, null);
    }

    /**
     * Returns true whenever the key is in the active map, even when its path is empty or the file
     * delete is still running. The delete's outcome arrives later as DELETED or as an ERROR with a
     * message.
     */
    @Override
    public boolean deleteCache(final String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            boolean cacheExists = cacheMap.contains(key);
            if (cacheExists) {
                final String path = cacheMap.getPath(key);

                if (path != null && path.length() > 0) {

                    final File out = new File(path);

                    if (out.exists()) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean deleted) {
                                if (deleted) {
                                    cacheMap.setDownloaded(key, false);
                                    cacheMap.setState(key, CacheItem.State.READY);

                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                    } else {
                        // A file already missing from disk just resets the item to not downloaded
                        // and READY, without a broadcast.
                        cacheMap.setDownloaded(key, false);
                        cacheMap.setState(key, CacheItem.State.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public CacheItem getItem(String key) {
        // This query and those below answer empty, false or "" when there is no active map, for
        // example after onDestroy.
        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
    }

    @Override
    public boolean isDownloading(String key) {
        return cacheMap != null ? cacheMap.isDownloading(key) : false;
    }

    @Override
    public boolean isCached(String key) {
        return cacheMap != null ? cacheMap.contains(key) : false;
    }

    @Override
    public String getCachedPath(String key) {
        return cacheMap != null ? cacheMap.getPath(key) : "";
    }

    @Override
    public String getItemFileName(String key) {
        return cacheMap != null ? cacheMap.getFileName(key) : "";
    }

    @Override
    public void setItemDownloaded(String key, boolean downloaded) {
        // This setter and those below do nothing without an active map.
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, downloaded);
        }
    }

    @Override
    public void setItemState(String key, CacheItem.State state) {
        if (cacheMap != null) {
            cacheMap.setState(key, state);
        }
    }

    @Override
    public void setProgressAndState(String key, int progress, CacheItem.State state) {
        if (cacheMap != null) {
            cacheMap.setProgressAndState(key, progress, state);
        }
    }

    @Override
    public void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }
}
