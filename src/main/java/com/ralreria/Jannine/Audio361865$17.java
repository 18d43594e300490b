package com.ralreria.Jannine;

final class Audio361865$17 implements TrackInfoListener {
    final Audio361865 activity;
    final AudioItem item;

    Audio361865$17(Audio361865 audio361865, AudioItem audioItem) {
        this.activity = audio361865;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so both are never up at once.
        this.activity.removeDialog(3);
        Audio361865.access$5300(this.activity);
        this.activity.infoItemTitle = this.item.title;
        // A null result still opens the info dialog, with blank title, artist and album instead of
        // failing.
        if (trackInfo != null) {
            this.activity.infoTitle = trackInfo.title;
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
        } else {
            this.activity.infoTitle = "";
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
        }
        this.activity.infoExtra = "";
        this.activity.infoItemDescription = this.item.description;
        Audio361865.access$5100(this.activity);
        // The loaded flag is set before access$5500 and showDialog run, so they see the fields as
        // filled.
        this.activity.trackInfoLoaded = true;
        Audio361865.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
