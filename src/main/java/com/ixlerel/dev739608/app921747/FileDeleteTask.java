/*
 * Deletes the given paths on AsyncTask's background thread, then reports on the main thread
 * whether every delete succeeded. The callback is optional.
 */
package com.ixlerel.dev739608.app921747;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells the callback, on the main thread, whether all of
 * them went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // The non-short-circuit &= tries every path even after one fails. Example: paths a and
            // b where a fails give false, but b is still deleted. An empty path list gives true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // A null callback simply skips the report.
        if (callback != null) {
            callback.onResult(deleted);
        }
    }
}
