/*
 * Takes the answer of a track-info fetch for one audio item and turns it into the info dialog. It
 * ends the player's fetch and drops its progress dialog, then copies the item's title and uri and
 * the fetched tags into the player's shared trackInfo fields. It shows the dialog last, so the
 * dialog opens on the fields just written.
 */
package com.ixlerel.dev739608.app921747;

final class TrackTagsListener implements TrackInfoListener {
    final Audioplayer_1600267925_fd8e1986da audioplayer;
    final AudioItem audioItem;

    TrackTagsListener(Audioplayer_1600267925_fd8e1986da audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The progress dialog is removed before the info dialog is shown.
        audioplayer.removeDialog(Audioplayer_1600267925_fd8e1986da.DIALOG_PROGRESS);
        audioplayer.endTrackInfoFetch();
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
        // Called only once every trackInfo field above is filled; the flag and the scroll reset
        // also come before showDialog, so the dialog opens on the new track.
        audioplayer.setItemDescription();
        audioplayer.showingTrackInfo = true;
        audioplayer.resetTrackInfoScroll();
        audioplayer.showDialog(Audioplayer_1600267925_fd8e1986da.DIALOG_INFO);
    }
}
