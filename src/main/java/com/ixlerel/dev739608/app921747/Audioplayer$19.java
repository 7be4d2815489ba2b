package com.ixlerel.dev739608.app921747;

import android.widget.Toast;

final class Audioplayer$19 implements Runnable {
    final Audioplayer_1600267925_fd8e1986da audioplayer;

    Audioplayer$19(Audioplayer_1600267925_fd8e1986da audioplayer) {
        this.audioplayer = audioplayer;
    }

    @Override
    public final void run() {
        this.audioplayer.removeDialog(3);
        // Closes dialog 3. A value of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, 1).show();
    }
}
