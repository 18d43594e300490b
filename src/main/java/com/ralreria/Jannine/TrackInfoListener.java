package com.ralreria.Jannine;

/**
 * Gets a track's tags, or null when they could not be read.
 */
public interface TrackInfoListener {
    /**
     * Implementations must accept a null argument.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
