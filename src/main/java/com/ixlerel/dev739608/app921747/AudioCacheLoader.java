/*
 * Each request gets a fresh map and cancel flag and runs on the IntentService worker thread, one
 * request at a time. The outcome name is appended to a fixed action prefix, so receivers register
 * for each outcome separately.
 */
package com.ixlerel.dev739608.app921747;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the audio cache file FILENAME into a new map, registers it under that name
 * (AudioCacheService.putCacheMap) and reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the
 * request's extras.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread.
     */
    private volatile Cancelable loadTask;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.ixlerel.dev739608.app921747.extra.FILENAME");
        AudioCacheMap map = new AudioCacheMap();
        loadTask = new CancelFlag();
        String result;
        try {
            map.load(this, file, loadTask);
            // A cancelled load is never registered, so a partly read map cannot replace the one
            // that players read.
            if (loadTask.isCancelled()) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCacheMap(file, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.ixlerel.dev739608.app921747.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The reply carries all of the request's extras, FILENAME included.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        if (loadTask != null) {
            loadTask.cancel();
        }
        super.onDestroy();
    }
}
