package com.ralreria.Jannine;

final class Audio361865_TrackInfoCallback implements TrackInfoListener {
    final Audio361865 activity;
    final AudioItem item;

    Audio361865_TrackInfoCallback(Audio361865 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The progress dialog is removed before the track info dialog is shown, so both are never up
        // at once.
        this.activity.removeDialog(Audio361865.PROGRESS_DIALOG);
        // infoTask and trackInfoItem are cleared before the dialog opens, so neither still refers
        // to this finished request.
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
        // Shoutcast is blanked on both branches, whatever trackInfo holds.
        this.activity.trackInfoShoutcast = "";
        // The description always comes from the item, never from trackInfo.
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshTrackInfoViews();
        // The loaded flag is set before refreshPlaylistView and showDialog run, so they see the fields as
        // filled.
        this.activity.showingTrackInfo = true;
        this.activity.refreshPlaylistView();
        this.activity.showDialog(Audio361865.TRACK_INFO_DIALOG);
    }
}
