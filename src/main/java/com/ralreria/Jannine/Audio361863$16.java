package com.ralreria.Jannine;

final class Audio361863$16 implements StreamInfoFetchTask.DownloadListener {
    final Audio361863 activity;
    final AudioItem item;

    Audio361863$16(Audio361863 audio361863, AudioItem audioItem) {
        this.activity = audio361863;
        this.item = audioItem;
    }

    @Override
    public final void onStatsLoaded(ListenerStats listenerStats) {
        this.activity.showTrackInfo(this.item, listenerStats);
    }

    @Override
    public final void onMessage(String message, int code) {
        // Only codes -3 and -1 store the message; every other code is ignored. The fall-through
        // into default is harmless because default does nothing.
        switch (code) {
            case -3:
            case -1:
                this.activity.lastBadHtml = message;
            default:
        }
    }
}
