package com.ralreria.Jannine;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A lookup of track info off the main thread; its result goes to a listener on the main thread.
 */
public abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    /** Gives a retriever the track to read. */
    interface TagSource {
        void setOn(MediaMetadataRetriever retriever) throws Exception;
    }

    /** The tags of the track the source names, or null when they cannot be read. */
    static TrackInfo readTags(TagSource source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Any failure, whether in the source or while reading, gives null instead of an
            // exception.
            source.setOn(retriever);
            TrackInfo info = new TrackInfo();
            // A tag the track lacks comes back null, so each field may be null.
            info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info;
        } catch (Exception e) {
            return null;
        } finally {
            // release() has its own try, so a failure there cannot replace the result already
            // being returned.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
