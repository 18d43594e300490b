/*
 * Shows the track info dialog for an Audio361863 item without fetched details: it drops the
 * progress dialog, stops refresh, takes title and description from the item, leaves artist, album
 * and the other fields blank, and opens TRACK_INFO_DIALOG, leaving infoTask and trackInfoItem as
 * they were.
 */
package com.ralreria.Jannine;

final class Audio361863_TrackInfoFallbackRunnable implements Runnable {
    final Audio361863 activity;
    final AudioItem item;

    Audio361863_TrackInfoFallbackRunnable(Audio361863 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same outcome as a null TrackInfo, but refreshPlaylistView runs before the fields are filled and
        // the flag is set.
        this.activity.removeDialog(Audio361863.PROGRESS_DIALOG);
        this.activity.stopRefresh();
        this.activity.refreshPlaylistView();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.infoTitle = "";
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio361863.TRACK_INFO_DIALOG);
    }
}
