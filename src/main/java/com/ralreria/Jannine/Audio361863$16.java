package com.ralreria.Jannine;

final class Audio361863$16 implements ListenerStatsFetcher.Callback {
    final Audio361863 activity;
    final AudioItem item;

    Audio361863$16(Audio361863 audio361863, AudioItem audioItem) {
        this.activity = audio361863;
        this.item = audioItem;
    }

    @Override
    public final void onListenerStats(ListenerStats listenerStats) {
        Audio361863.access$3300(this.activity, this.item, listenerStats);
    }

    @Override
    public final void onMessage(String message, int code) {
        // Only codes -3 and -1 store the message; every other code is ignored. The fall-through
        // into default is harmless because default does nothing.
        switch (code) {
            case -3:
            case -1:
                this.activity.listenerStatsMessage = message;
            default:
        }
    }
}
