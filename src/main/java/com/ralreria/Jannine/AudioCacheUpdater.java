/*
 * Marks one downloaded key in a named cache file and writes the file back, in a foreground
 * IntentService. It prefers the live map that AudioCacheService holds under that name, so the
 * in-memory state and the written file agree. Otherwise it reads the file, or starts an empty map
 * when no file exists. The broadcast echoes the request's key, path and autoplay extras so the
 * receiver can go on to play the track.
 */
package com.ralreria.Jannine;

import android.app.IntentService;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the active one: the map registered under
 * that name, or the file read from the app's files dir, or a new map. Answers SAVED with the key,
 * path and autoplay extras passed on, or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_update_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setContentTitle(getString(R.string.status_saving_cache))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only SET_DOWNLOADED is handled; an intent with any other action is dropped without a
        // broadcast.
        if (intent == null || !"com.ralreria.Jannine.AudioCacheUpdater.action.SET_DOWNLOADED"
                .equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.ralreria.Jannine.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ralreria.Jannine.extra.KEY");
        String path = intent.getStringExtra("com.ralreria.Jannine.extra.PATH");
        String result = "ERROR";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
            }
            // Only the last name part of PATH is stored: a path ending in /song.mp3 records
            // song.mp3, so the entry keeps just the file name.
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            // A failed read or write leaves result at ERROR; the broadcast is still sent with the
            // same echoed extras.
            map.write(file);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.ralreria.Jannine.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ralreria.Jannine.extra.KEY", key);
        broadcast.putExtra("com.ralreria.Jannine.extra.PATH", path);
        broadcast.putExtra("com.ralreria.Jannine.extra.AUTOPLAY",
                intent.getBooleanExtra("com.ralreria.Jannine.extra.AUTOPLAY", false));
        broadcast.putExtra("com.ralreria.Jannine.extra.AUTOPLAY_INTENT",
                (android.os.Parcelable) intent.getParcelableExtra(
                        "com.ralreria.Jannine.extra.AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
