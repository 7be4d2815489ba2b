/*
 * The base for background fetches with no progress type; subclasses report from onPostExecute,
 * which AsyncTask skips once a task is cancelled.
 */
package com.ixlerel.dev739608.app921747;

import android.os.AsyncTask;

/**
 * A background fetch of a track's information. A cancelled task reports nothing.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
    /** Told a station's status, ShoutcastInfo.empty() when it has none, or null on an error. */
    public interface Listener {
        void onTrackInfoReady(ShoutcastInfo radioInfo);
    }
}
