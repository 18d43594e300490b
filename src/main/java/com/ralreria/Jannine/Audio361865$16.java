package com.ralreria.Jannine;

final class Audio361865$16 implements StreamInfoFetchTask.DownloadListener {
    final Audio361865 activity;
    final AudioItem item;

    Audio361865$16(Audio361865 audio361865, AudioItem audioItem) {
        this.activity = audio361865;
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
