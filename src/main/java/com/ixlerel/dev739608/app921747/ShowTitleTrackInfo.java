/*
 * A Runnable that fills the player's info fields for an item with no tags. It closes the progress
 * dialog and ends the fetch. It clears artist, album, year and comment so nothing of an earlier
 * track remains, then opens DIALOG_INFO.
 */
package com.ixlerel.dev739608.app921747;

/**
 * Shows the info dialog with only title and path. Unlike the listener, resetTrackInfoScroll runs
 * before the fields are set.
 */
final class ShowTitleTrackInfo implements Runnable {
    final Audioplayer_1600267925_fd8e1986da audioplayer;
    final AudioItem audioItem;

    ShowTitleTrackInfo(Audioplayer_1600267925_fd8e1986da audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.audioItem = item;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(Audioplayer_1600267925_fd8e1986da.DIALOG_PROGRESS);
        audioplayer.endTrackInfoFetch();
        audioplayer.resetTrackInfoScroll();
        audioplayer.trackInfoTitle = this.audioItem.title;
        audioplayer.trackInfoArtist = "";
        audioplayer.trackInfoAlbum = "";
        audioplayer.trackInfoYear = "";
        audioplayer.trackInfoComment = "";
        audioplayer.trackInfoPath = this.audioItem.uri;
        // All fields are assigned before showDialog, so the dialog is built from this item's
        // values.
        audioplayer.setItemDescription();
        audioplayer.showingTrackInfo = true;
        audioplayer.showDialog(Audioplayer_1600267925_fd8e1986da.DIALOG_INFO);
    }
}
