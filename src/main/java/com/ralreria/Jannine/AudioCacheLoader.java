/*
 * Loads one cache index per queued intent on the service's worker thread and reports the outcome
 * to listeners in the same process through a local broadcast whose action names the result.
 */
package com.ralreria.Jannine;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache index file from the app's files dir and registers the map with
 * AudioCacheService.putCache before it broadcasts LOADED; FILE_NOT_FOUND or ERROR otherwise.
 * MERGE_AND_DELETE is echoed back.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.ralreria.Jannine.extra.FILENAME");
        File file = getFileStreamPath(filename);
        String result;
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                // The map is registered before the broadcast goes out, so a receiver of LOADED can
                // fetch it from AudioCacheService; a malformed index arrives here as an
                // IOException from read.
                AudioCacheService.putCache(filename, AudioCacheMap.read(file));
                result = "LOADED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // The action is the prefix plus the result word, for example ending in ".LOADED", so
        // receivers filter on each outcome they handle.
        Intent broadcast = new Intent("com.ralreria.Jannine.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ralreria.Jannine.extra.FILENAME", filename);
        // The flag defaults to false when the request lacks it.
        broadcast.putExtra("com.ralreria.Jannine.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.ralreria.Jannine.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
