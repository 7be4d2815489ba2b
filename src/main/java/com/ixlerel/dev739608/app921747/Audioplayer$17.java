package com.ixlerel.dev739608.app921747;

final class Audioplayer$17 implements TrackInfoListener {
    final Audioplayer_1600267925_fd8e1986da audioplayer;
    final AudioItem audioItem;

    Audioplayer$17(Audioplayer_1600267925_fd8e1986da audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before info dialog 2 is shown.
        audioplayer.removeDialog(3);
        Audioplayer_1600267925_fd8e1986da.access$5300(audioplayer);
        audioplayer.trackInfoTitle = this.audioItem.title;

        // A null trackInfo blanks artist, album and year, so values from an earlier track are
        // never shown.
        if (trackInfo != null) {
            audioplayer.trackInfoArtist = trackInfo.artist;
            audioplayer.trackInfoAlbum = trackInfo.album;
            audioplayer.trackInfoYear = trackInfo.year;
        } else {
            audioplayer.trackInfoArtist = "";
            audioplayer.trackInfoAlbum = "";
            audioplayer.trackInfoYear = "";
        }

        // The comment is always cleared, even when track info is present.
        audioplayer.trackInfoComment = "";
        audioplayer.trackInfoPath = this.audioItem.uri;
        Audioplayer_1600267925_fd8e1986da.access$5100(audioplayer);
        audioplayer.showingTrackInfo = true;
        Audioplayer_1600267925_fd8e1986da.access$5500(audioplayer);
        audioplayer.showDialog(2);
    }
}
