/*
 * Declares the operations a bound client uses on the audio cache service, each keyed by a track's
 * key string: starting and deleting downloads, querying an entry's state and file, and updating
 * its downloaded flag, state and progress.
 */
package com.ixlerel.dev739608.app921747;

import android.app.PendingIntent;

/**
 * What the audio cache service offers to a bound client.
 */
public interface AudioCacheApi {
    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean startDownload(String key);

    boolean deleteCache(String key);

    CacheItem getItem(String key);

    boolean isDownloading(String key);

    boolean isCached(String key);

    String getCachedPath(String key);

    String getItemFileName(String key);

    void setItemDownloaded(String key, boolean downloaded);

    void setItemState(String key, CacheItem.State state);

    void setProgressAndState(String key, int progress, CacheItem.State state);

    void setProgress(String key, int progress);
}
