package com.ralreria.Jannine;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A lookup of track info off the main thread; its result goes to a listener on the main thread.
 */
public abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    /** The tags the retriever, already given its source, finds. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }
}
