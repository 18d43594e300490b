package com.ralreria.Jannine;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * The playback service the screens bind and drive.
 */
public class AudioService extends Service {
    public enum PlayerState {
        Preparing, Playing, Paused, Stopped
    }

    /** The running service, for the playlist managers' hooks; set only on the main thread. */
    private static AudioService instance;

    private Playlist playlist;

    /**
     * Called by a playlist manager's worker thread: a running service that plays a playlist with
     * the same id takes the new one.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        handOver(playlist);
    }

    static void onPlaylistExpanded(final Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && playlist != null && playlist.hasSameId(service.playlist)) {
                    service.setPlaylist(playlist);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }
}
