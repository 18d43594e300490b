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
        // Same outcome as a null TrackInfo, but access$5500 runs before the fields are filled and
        // the flag is set.
        this.activity.removeDialog(3);
        Audio361865.access$5300(this.activity);
        Audio361865.access$5500(this.activity);
        this.activity.infoItemTitle = this.item.title;
        this.activity.infoTitle = "";
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoExtra = "";
        this.activity.infoItemDescription = this.item.description;
        Audio361865.access$5100(this.activity);
        this.activity.trackInfoLoaded = true;
        this.activity.showDialog(2);
    }
}
