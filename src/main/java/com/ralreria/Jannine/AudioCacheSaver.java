/*
 * Saves a cache map to disk in a foreground IntentService. onCreate puts up the notification; then
 * each intent looks up the map AudioCacheService holds under the FILENAME extra, writes it to the
 * same-named file in the app's files dir, and broadcasts the outcome locally with the file name
 * attached, so a listener can tell which cache it concerns.
 */
package com.ralreria.Jannine;

import android.app.IntentService;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under a file name to that file in the app's
 * files dir, as a foreground service, and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_save_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setContentTitle(getString(R.string.status_saving_cache))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.ralreria.Jannine.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // Stays ERROR when no map is registered under the name or the write throws; only a
        // completed write turns it into SAVED.
        String result = "ERROR";
        if (map != null) {
            try {
                map.write(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The result word ends the action, so listeners register for the SAVED and ERROR actions
        // separately.
        Intent broadcast = new Intent("com.ralreria.Jannine.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ralreria.Jannine.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
