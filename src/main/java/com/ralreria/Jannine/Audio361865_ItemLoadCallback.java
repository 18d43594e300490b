/*
 * Listener that routes a stream-info fetch for one AudioItem back to its Audio361865 activity:
 * loaded ListenerStats go to showTrackInfo together with that item, and selected messages are kept
 * in the activity's lastBadHtml field.
 */
package com.ralreria.Jannine;

final class Audio361865_ItemLoadCallback implements StreamInfoFetchTask.DownloadListener {
    final Audio361865 activity;
    final AudioItem item;

    Audio361865_ItemLoadCallback(Audio361865 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStatsLoaded(ListenerStats listenerStats) {
        this.activity.showTrackInfo(this.item, listenerStats);
    }

    @Override
    public final void onMessage(String message, int code) {
        // Only codes -3 and -1 store the message; every other code is ignored.
        switch (code) {
            case -3:
            case -1:
                this.activity.lastBadHtml = message;
                break;
        }
    }
}
