package com.ixlerel.dev739608.app921747;

/**
 * Shows the info dialog with only title and path. Unlike the listener, access$5500 runs before the
 * fields are set.
 */
final class Audioplayer$18 implements Runnable {
    final Audioplayer_1600267925_fd8e1986da audioplayer;
    final AudioItem audioItem;

    Audioplayer$18(Audioplayer_1600267925_fd8e1986da audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.audioItem = item;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        Audioplayer_1600267925_fd8e1986da.access$5300(audioplayer);
        Audioplayer_1600267925_fd8e1986da.access$5500(audioplayer);
        audioplayer.trackInfoTitle = this.audioItem.title;
        audioplayer.trackInfoArtist = "";
        audioplayer.trackInfoAlbum = "";
        audioplayer.trackInfoYear = "";
        audioplayer.trackInfoComment = "";
        audioplayer.trackInfoPath = this.audioItem.uri;
        Audioplayer_1600267925_fd8e1986da.access$5100(audioplayer);
        audioplayer.showingTrackInfo = true;
        audioplayer.showDialog(2);
    }
}
