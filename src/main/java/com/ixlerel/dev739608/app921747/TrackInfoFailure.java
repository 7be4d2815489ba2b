/*
 * A Runnable that reports a failed track-info fetch with a long toast; unlike ShowTitleTrackInfo,
 * it leaves the fetch state and the info fields as they are.
 */
package com.ixlerel.dev739608.app921747;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable {
    final Audioplayer_1600267925_fd8e1986da audioplayer;

    TrackInfoFailure(Audioplayer_1600267925_fd8e1986da audioplayer) {
        this.audioplayer = audioplayer;
    }

    @Override
    public final void run() {
        // Closes the progress dialog.
        this.audioplayer.removeDialog(Audioplayer_1600267925_fd8e1986da.DIALOG_PROGRESS);
        Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
