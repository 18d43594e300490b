package com.ralreria.Jannine;

final class Audio361865$18 implements Runnable {
    final Audio361865 activity;
    final AudioItem item;

    Audio361865$18(Audio361865 audio361865, AudioItem audioItem) {
        this.activity = audio361865;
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
