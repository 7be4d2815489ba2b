/*
 * A plain record of one audio cache entry, with a shared empty instance for callers that find no
 * entry. It also gives package code a field-by-field copy.
 */
package com.ixlerel.dev739608.app921747;

/**
 * One entry of the audio cache: where the downloaded copy of a track lives, whether it is
 * downloaded, its state and its progress (a download's bytes, or a resume position).
 */
public class CacheItem {
    public enum State {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * The same instance is handed out by every call to empty().
     */
    private static final CacheItem EMPTY = new CacheItem();

    public String path = "";
    public String fileName = "";
    public boolean downloaded;
    public State status = State.NONE;
    public int progress;

    public static CacheItem empty() {
        return EMPTY;
    }

    /**
     * Makes a new item with the same field values, so changing the copy leaves this item as it
     * was.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.path = path;
        item.fileName = fileName;
        item.downloaded = downloaded;
        item.status = status;
        item.progress = progress;
        return item;
    }
}
