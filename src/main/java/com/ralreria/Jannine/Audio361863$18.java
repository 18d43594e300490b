package com.ralreria.Jannine;

final class Audio361863$18 implements Runnable {
    final Audio361863 activity;
    final AudioItem item;

    Audio361863$18(Audio361863 audio361863, AudioItem audioItem) {
        this.activity = audio361863;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Same outcome as a null TrackInfo, but refreshPlaylistView runs before the fields are filled and
        // the flag is set.
        this.activity.removeDialog(3);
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
        this.activity.showDialog(2);
    }
}
