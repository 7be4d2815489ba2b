package com.ixlerel.dev739608.app921747;

/**
 * Shows the info dialog with only title and path. Unlike the listener, access$5500 runs before the
 * fields are set.
 */
final class Audioplayer$18 implements Runnable {
    final Audioplayer audioplayer;
    final AudioItem audioItem;

    Audioplayer$18(Audioplayer audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.audioItem = item;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        Audioplayer.access$5300(audioplayer);
        Audioplayer.access$5500(audioplayer);
        audioplayer.infoTitle = this.audioItem.title;
        audioplayer.infoArtist = "";
        audioplayer.infoAlbum = "";
        audioplayer.infoYear = "";
        audioplayer.infoComment = "";
        audioplayer.infoPath = this.audioItem.path;
        Audioplayer.access$5100(audioplayer);
        audioplayer.infoDialogOpen = true;
        audioplayer.showDialog(2);
    }
}
