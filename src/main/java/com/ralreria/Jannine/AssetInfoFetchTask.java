/*
 * Reads the tags of a bundled track in the background through the inherited readTags, pointing the
 * retriever at the asset's slice of its file, and hands the result to the listener once the task
 * completes.
 */
package com.ralreria.Jannine;

import android.content.res.AssetFileDescriptor;

/**
 * Reads the tags of a bundled track, given by its open asset, which it closes.
 */
public class AssetInfoFetchTask extends InfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    public AssetInfoFetchTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
        // Only the first argument is read, and an IOException gives the listener null.
        try (AssetFileDescriptor fd = assets[0]) {
            return readTags(retriever -> retriever.setDataSource(fd.getFileDescriptor(),
                    fd.getStartOffset(), fd.getLength()));
        } catch (java.io.IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
