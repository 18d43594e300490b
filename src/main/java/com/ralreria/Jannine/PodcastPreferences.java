package com.ralreria.Jannine;

import android.content.Context;

/**
 * The audio screens' playback settings.
 */
public final class PodcastPreferences {
    /**
     * Static members only, so it is never instantiated.
     */
    private PodcastPreferences() {
    }

    /** AudioService streams every track, so STREAM is the one player type. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
