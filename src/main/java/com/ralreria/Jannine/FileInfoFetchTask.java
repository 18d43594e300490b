/*
 * Reads a remote file's title, artist, album and year off the main thread through readTags, then
 * gives the result, which may be null, to the listener.
 */
package com.ralreria.Jannine;

import java.util.HashMap;

/**
 * Reads the tags of a remote file, given by its url.
 */
public class FileInfoFetchTask extends InfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    public FileInfoFetchTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(final String... urls) {
        // Only the first url is read, with no extra request headers; with no urls at all, urls[0]
        // throws inside readTags, which turns that into a null result.
        return readTags(retriever -> retriever.setDataSource(urls[0], new HashMap<String, String>()));
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
