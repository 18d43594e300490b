/*
 * Plays the current track of one playlist with a single MediaPlayer and reports its state, track
 * and text changes by local broadcast. Screens send PLAY, PAUSE, STOP, NEXT and PREVIOUS intents
 * to onStartCommand. play picks the index and start position, prepare builds a fresh player from
 * an asset, a cached download or the network, and onPrepared starts it, while onCompletion and
 * onError advance or stop. A PLAY for a playlist the service does not hold asks that list's
 * manager to load it and waits for the manager's broadcast; the static instance lets the manager's
 * thread hand the loaded list over on the main thread. For downloadable tracks, paused and stopped
 * positions go into the active download cache so a later play can resume there.
 */
package com.ralreria.Jannine;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The playback service the screens bind and drive with intents. It plays the current track of
 * its playlist with MediaPlayer (a bundled asset, a file in the download cache, or a remote file
 * or stream) and broadcasts its state locally.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlayerState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION = "com.ralreria.Jannine.audio.action.";
    private static final String EXTRA = "com.ralreria.Jannine.extra.";
    private static final String BROADCAST = "com.ralreria.Jannine.broadcast.";
    private static final String CHANNEL = "audio_playback";

    /** The running service, for the playlist managers' hooks; set only on the main thread. */
    private static AudioService instance;

    /** Position in ms at which the next track starts when it is not resumed. */
    public int startPosition;
    private boolean autoResume = true;
    private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer; the position, duration and seek
     * calls check it before touching the player.
     */
    private boolean prepared;
    private boolean streaming;
    /**
     * Start offset carried from prepare to onPrepared, because the seek can only happen once the
     * asynchronous prepare has finished.
     */
    private int preparedStart;
    private PlayerState state = PlayerState.Stopped;
    /**
     * Used only while no playlist is held; once one is, getRepeatMode returns the playlist's own
     * mode.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private String nowPlayingText;
    /**
     * The id, list and track index of a PLAY request waiting on a manager. pendingPlaylist is
     * filled by handOver and read when the manager's broadcast arrives.
     */
    private String pendingPlaylistId;
    private Playlist pendingPlaylist;
    private int pendingIndex;
    /**
     * Registered only while waiting for a manager; stopWaitingForPlaylist unregisters it and
     * clears the pending fields.
     */
    private BroadcastReceiver managerReceiver;

    /**
     * Called by a playlist manager's worker thread: a running service that plays a playlist with
     * the same id takes the new one, and one waiting for that id keeps it until the manager's
     * broadcast.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        handOver(playlist);
    }

    static void onPlaylistExpanded(final Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist playlist) {
        // Posting to the main looper keeps the pending fields and the playlist on the main thread,
        // where onStartCommand and the receiver also run. A list whose id is awaited is only
        // parked, because the manager's broadcast decides whether it plays. A list that hasSameId
        // with the held one replaces it in place.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service == null || playlist == null || playlist.id == null) {
                    return;
                }
                if (playlist.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylist = playlist;
                } else if (playlist.hasSameId(service.playlist)) {
                    service.setPlaylist(playlist);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Cleared in onDestroy only while it still points at this service, so an older instance's
        // teardown cannot wipe a newer one.
        instance = this;
        // Notification channels exist only from Android O on; older versions build the
        // notification without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL,
                            getString(R.string.audio_playback_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        stopWaitingForPlaylist();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent does nothing, and START_NOT_STICKY keeps the system from restarting the
        // service after it is killed.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            // A different playlist id, or no list held, needs loading first. With no id or the
            // same id, the held list plays at the index, and a missing TRACK_INDEX (-1) falls back
            // inside play.
            if (id != null && (playlist == null || !id.equals(playlist.id))) {
                loadAndPlay(intent, id, index);
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action) && playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            play(playlist.getCurrentIndex());
        } else if (getPreviousAction().equals(action) && playlist != null) {
            playlist.previous();
            play(playlist.getCurrentIndex());
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The track that plays stays current whatever list comes in.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The incoming list is synced to the service's current state, so it reflects playback
            // from the moment it is set.
            playlist.playerState = state;
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Off, the next play request starts its track at startPosition; on, a paused track goes on
     * and a cached one starts where it was left. Each play request uses it up and turns it back
     * on.
     */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isPreparing() {
        return state == PlayerState.Preparing;
    }

    /** A track is ready to play or playing. */
    public boolean isPrepared() {
        return prepared;
    }

    /** The track comes over the network, not from the app or the download cache. */
    public boolean isStreaming() {
        return streaming && state != PlayerState.Stopped;
    }

    public int getPosition() {
        // -1 means no prepared track, not a position.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION",
                    position));
        }
    }

    public String getNowPlayingText() {
        // Falls back to the no_track string when the text is null or empty.
        return (nowPlayingText != null && nowPlayingText.length() > 0) ? nowPlayingText
                : getString(R.string.no_track);
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Each change is mirrored into the playlist and broadcast, and it ties foreground status to
     * playback. Only Playing puts the service in the foreground; Paused leaves foreground but
     * keeps the notification (stopForeground(false)); Stopped removes it.
     */
    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", 0));
        if (newState == PlayerState.Playing) {
            startForeground(R.id.audio_playback_notification, notification());
        } else {
            stopForeground(newState == PlayerState.Stopped);
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(
                EXTRA + "NOW_PLAYING_TEXT", text));
    }

    /**
     * Tapping it reopens the screen that owns the playlist, whose class name is the playlist id.
     */
    private android.app.Notification notification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOngoing(true)
                .setShowWhen(false);
        // Without a playlist id the notification has no tap action.
        if (playlist != null && playlist.id != null) {
            Intent open = new Intent().setClassName(this, playlist.id)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT keeps reusing a matching PendingIntent and
            // replaces its extras.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private void saveProgress(AudioItem item, int position) {
        AudioCacheMap cache = AudioCacheMap.active();
        // Only downloadable items are keyed by uri in the cache, so assets and streams keep no
        // position.
        if (cache != null && item != null && item.isDownloadable()) {
            cache.setProgress(item.uri, position);
        }
    }

    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // For example, index -1 from a PLAY without TRACK_INDEX, or an index past the end, plays
        // the current track when that index is valid and track 0 otherwise.
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex())
                    ? playlist.getCurrentIndex() : 0;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // Both settings are copied and reset before use, so they apply to this request only, even
        // when it returns early.
        boolean resume = autoResume;
        int start = startPosition;
        autoResume = true;
        startPosition = 0;
        // A paused player that is still prepared on the same track just resumes; anything else
        // rebuilds the player.
        if (resume && state == PlayerState.Paused && prepared
                && AudioItem.areSame(item, currentItem)) {
            player.start();
            setState(PlayerState.Playing);
            return;
        }
        AudioCacheMap cache = AudioCacheMap.active();
        // A saved cache position replaces startPosition only when resuming. For example, progress
        // 42000 starts the track 42 s in; with autoResume off, the given startPosition is used.
        if (resume && cache != null && item.isDownloadable()
                && cache.getItem(item.uri).progress > 0) {
            start = cache.getItem(item.uri).progress;
        }
        prepare(item, start);
    }

    private void prepare(AudioItem item, int start) {
        // The old player is released before the new one is made, so at most one MediaPlayer exists
        // and prepared stays false until onPrepared.
        releasePlayer();
        currentItem = item;
        preparedStart = start;
        streaming = false;
        // TRACK_CHANGED and the text go out before preparing, so screens update while the track
        // loads; an empty title shows the uri instead.
        send(new Intent(BROADCAST + "TRACK_CHANGED"));
        setNowPlayingText((item.title != null && item.title.length() > 0) ? item.title : item.uri);
        setState(PlayerState.Preparing);
        MediaPlayer mp = new MediaPlayer();
        player = mp;
        mp.setAudioAttributes(new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA).build());
        mp.setOnPreparedListener(this);
        mp.setOnCompletionListener(this);
        mp.setOnErrorListener(this);
        try {
            AudioCacheMap cache = AudioCacheMap.active();
            String cached = (cache != null && item.isDownloadable())
                    ? cache.getDownloadedPath(item.uri) : null;
            // Sources are tried in this order: a bundled asset (under the playlist's folder when
            // it has one), then the downloaded copy, then the uri itself. Only the uri itself
            // counts as streaming.
            if (item.isAsset()) {
                String folder = playlist.folder;
                String path = (folder != null && !"".equals(folder)) ? folder + "/" + item.uri
                        : item.uri;
                // The descriptor may be closed once setDataSource has it, so try-with-resources
                // releases it right away.
                try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                    mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else if (cached != null) {
                mp.setDataSource(cached);
            } else {
                streaming = true;
                mp.setDataSource(item.uri);
            }
            mp.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(e.toString());
        }
    }

    private void releasePlayer() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
            // The position is saved on pause so a later play of the same download can start there,
            // even if the player is released meanwhile.
            saveProgress(currentItem, player.getCurrentPosition());
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        stopWaitingForPlaylist();
        // Only a prepared player has a position worth saving.
        if (prepared) {
            saveProgress(currentItem, player.getCurrentPosition());
        }
        releasePlayer();
        streaming = false;
        setState(PlayerState.Stopped);
    }

    private void fail(String reason) {
        Log.w("AudioService", reason);
        releasePlayer();
        // The error message is formatted with the current track's title, or with an empty title
        // when no track is set.
        String title = currentItem != null ? currentItem.title : "";
        send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                getString(R.string.unable_to_play, title)));
        streaming = false;
        setState(PlayerState.Stopped);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player already replaced by a newer prepare are ignored.
        if (mp != player) {
            return;
        }
        prepared = true;
        if (preparedStart > 0) {
            mp.seekTo(preparedStart);
        }
        mp.start();
        setState(PlayerState.Playing);
    }

    /**
     * Moves on as the repeat and shuffle modes say; at the end of the list playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // The finished track's saved position resets to 0, so it starts from the top next time.
        saveProgress(currentItem, 0);
        if (playlist == null) {
            stop();
            return;
        }
        playlist.next(Playlist.AdvanceReason.COMPLETED);
        // A current index of -1 after next means the list has run out under its modes.
        if (playlist.getCurrentIndex() == -1) {
            stop();
        } else {
            // Auto-advance starts the next track at 0 and bypasses play's resume and startPosition
            // handling.
            prepare(playlist.getCurrentItem(), 0);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("MediaPlayer error " + what + "/" + extra);
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    /**
     * Asks the playlist's manager to load it through the intent the request carries, and plays
     * the track once the manager broadcasts it loaded.
     */
    private void loadAndPlay(Intent request, String id, int index) {
        PendingIntent load = request.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        String prefix = request.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
        // Without both the load intent and the manager prefix nothing can be awaited, so the
        // request is dropped.
        if (load == null || prefix == null) {
            return;
        }
        // Any earlier wait is cancelled first, so only the newest request's receiver stays
        // registered.
        stopWaitingForPlaylist();
        pendingPlaylistId = id;
        pendingIndex = index;
        String title = request.getStringExtra(EXTRA + "TITLE");
        if (title != null) {
            setNowPlayingText(title);
        }
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        managerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The pending fields are read before stopWaitingForPlaylist clears them. A LOADED
                // broadcast without a handed-over list counts as a failure, as do NOT_LOADED and
                // ERROR.
                Playlist loaded = pendingPlaylist;
                int index = pendingIndex;
                stopWaitingForPlaylist();
                if (intent.getAction().endsWith(".PLAYLIST_LOADED") && loaded != null) {
                    setPlaylist(loaded);
                    play(index);
                } else {
                    fail("playlist not loaded");
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(managerReceiver, filter);
        try {
            // The receiver is registered before sending, so a fast answer from the manager is not
            // missed.
            load.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent can never answer, so the wait is dropped at once.
            stopWaitingForPlaylist();
        }
    }

    private void stopWaitingForPlaylist() {
        if (managerReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
        pendingPlaylistId = null;
        pendingPlaylist = null;
    }
}
