package com.ralreria.Jannine;

final class Audio361863$17 implements TrackInfoListener {
    final Audio361863 activity;
    final AudioItem item;

    Audio361863$17(Audio361863 audio361863, AudioItem audioItem) {
        this.activity = audio361863;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so both are never up at once.
        this.activity.removeDialog(3);
        this.activity.infoTask = null;
        this.activity.trackInfoItem = null;
        this.activity.stopRefresh();
        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens the info dialog, with blank title, artist and album instead of
        // failing.
        if (trackInfo != null) {
            this.activity.infoTitle = trackInfo.title;
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
        } else {
            this.activity.infoTitle = "";
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshTrackInfoViews();
        // The loaded flag is set before refreshPlaylistView and showDialog run, so they see the fields as
        // filled.
        this.activity.showingTrackInfo = true;
        this.activity.refreshPlaylistView();
        this.activity.showDialog(2);
    }
}
