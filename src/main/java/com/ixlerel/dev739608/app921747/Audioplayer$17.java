package com.ixlerel.dev739608.app921747;

final class Audioplayer$17 implements TrackInfoListener {
    final Audioplayer audioplayer;
    final AudioItem audioItem;

    Audioplayer$17(Audioplayer audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before info dialog 2 is shown.
        audioplayer.removeDialog(3);
        Audioplayer.access$5300(audioplayer);
        audioplayer.infoTitle = this.audioItem.title;

        // A null trackInfo blanks artist, album and year, so values from an earlier track are
        // never shown.
        if (trackInfo != null) {
            audioplayer.infoArtist = trackInfo.artist;
            audioplayer.infoAlbum = trackInfo.album;
            audioplayer.infoYear = trackInfo.year;
        } else {
            audioplayer.infoArtist = "";
            audioplayer.infoAlbum = "";
            audioplayer.infoYear = "";
        }

        // The comment is always cleared, even when track info is present.
        audioplayer.infoComment = "";
        audioplayer.infoPath = this.audioItem.path;
        Audioplayer.access$5100(audioplayer);
        audioplayer.infoDialogOpen = true;
        Audioplayer.access$5500(audioplayer);
        audioplayer.showDialog(2);
    }
}
