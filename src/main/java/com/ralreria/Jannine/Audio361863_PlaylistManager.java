/*
 * Runs playlist work on an IntentService worker thread, one intent at a time: LOAD reads a saved
 * playlist file, EXPAND rebuilds the held playlist with tracks from string-array resources, and
 * SAVE writes it back. The static loadedPlaylist is what EXPAND and SAVE act on, so a successful
 * LOAD or a setLoadedPlaylist call must come first. Each step persists its PlaylistStatus to
 * SharedPreferences, which lets the static isLoading, isSaving and isExpanding checks answer from
 * any Context. Outcomes go out as local broadcasts, and CANCEL is caught in onStartCommand on the
 * main thread, which flags the running loader or expander for the worker to notice.
 */
package com.ralreria.Jannine;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio361863_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and static caller; null until a load succeeds or setLoadedPlaylist
     * runs, then replaced by each successful LOAD or EXPAND.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile; only a CANCEL intent sets it.
     */
    private volatile boolean cancelled;
    /**
     * The current expander and loader are kept as fields so onStartCommand and onDestroy can
     * cancel them from the main thread while the worker is inside them.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Mirrors the value last persisted by setStatus; broadcastError copies its name into the
     * STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio361863_PlaylistManager() {
        super("Audio361863_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any saved file is accepted;
     * an intent without this extra gets the one-day default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.ralreria.Jannine.Audio361863.PlaylistManager.action.LOAD", null, context, Audio361863_PlaylistManager.class);
        intent.putExtra("com.ralreria.Jannine.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.ralreria.Jannine.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when cancelled, failed, stale, missing or unreadable; the reason is left in
     * status, except on cancel, where status stays LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        PlaylistStatus playlistStatus;
        if (this.playlistLoader == null) {
            return null;
        }
        try {
            // Taken before the load, so the time the read itself takes does not add to the
            // measured age.
            long currentTimeMillis = System.currentTimeMillis();
            this.playlistLoader.load(this, fileName);
            // Aborted loads record ERROR_LOADING; a plain cancel returns without touching status
            // so onHandleIntent can report CANCELLED_LOADING.
            if (this.playlistLoader.isCancelled() || this.playlistLoader.isAborted()) {
                if (this.playlistLoader.isAborted()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            long savedAt = this.playlistLoader.timestamp;
            // For example, saved at 1,000 and read at 5,000 gives an age of 4,000 ms, fresh under
            // the one-day default of 86,400,000; a timestamp later than now gives a negative age
            // and counts as stale.
            long age = currentTimeMillis - savedAt;
            // A non-positive max age disables the staleness check
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            Playlist result = this.playlistLoader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist here, before onHandleIntent decides whether a
            // cancel discards it.
            AudioService.onPlaylistLoaded(result);
            return result;
        } catch (FileNotFoundException e) {
            playlistStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            playlistStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(playlistStatus);
        return playlist;
    }

    /**
     * Reads the persisted status rather than a field, so it works from any component without a
     * service instance; UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException
     * for a stored name that is not a constant, and setStatus only ever writes constant names.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.ralreria.Jannine.Audio361863.PlaylistManager", Context.MODE_PRIVATE);
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * commit writes synchronously, so a readStatus call right after this already sees the new
     * value; every caller runs on the worker thread.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.ralreria.Jannine.Audio361863.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", playlistStatus.name());
                edit.commit();
            }
        }
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    public static String getPreferencesName() {
        return "com.ralreria.Jannine.Audio361863.PlaylistManager.";
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null or empty name still sends an ERROR broadcast, without a FILENAME extra when the
        // name is null.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        // Needed for the expand-then-save path; the SAVE action has already set this status
        // itself.
        setStatus(PlaylistStatus.SAVING);
        // Replaces any load loader in the field, so a CANCEL now targets the save; onDestroy
        // leaves it alone while status is SAVING.
        this.playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (this.playlistLoader == null) {
            return;
        }
        try {
            this.playlistLoader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.ralreria.Jannine.Audio361863.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ralreria.Jannine.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path uses this manager; IntentService runs onCreate before any intent
        // reaches onHandleIntent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks a running load cancelled on teardown, but not while status is SAVING, so a save in
        // progress is left to finish.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isLoading() || this.playlistLoader.isSaving())) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (!(this.playlistExpander == null || (!this.playlistExpander.isPending() && !this.playlistExpander.isRunning()))) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents here one at a time on its worker thread, so a LOAD,
        // EXPAND and SAVE in one service never overlap.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.ralreria.Jannine.Audio361863.PlaylistManager.action.LOAD".equals(action)) {
                // Persisted first so isLoading is true from here until the outcome of the load is
                // recorded.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.ralreria.Jannine.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra("com.ralreria.Jannine.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                // Cancellation wins over the result: a playlist that finished loading is dropped
                // and loadedPlaylist stays as it was, though AudioService.onPlaylistLoaded has
                // already received it.
                if (this.cancelled || ((this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist == null) {
                    // The STATUS extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING as
                    // left by loadPlaylist.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.ralreria.Jannine.Audio361863.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra("com.ralreria.Jannine.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.ralreria.Jannine.PlaylistManager.extra.FILENAME", fileName);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                } else if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.ralreria.Jannine.Audio361863.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast so a receiver calling getLoadedPlaylist gets the
                    // new playlist.
                    loadedPlaylist = playlist;
                    loadedIntent.putExtra("com.ralreria.Jannine.PlaylistManager.extra.FILENAME", fileName);
                    loadedIntent.putExtra("com.ralreria.Jannine.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(loadedIntent);
                }
            } else if ("com.ralreria.Jannine.Audio361863.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist current = loadedPlaylist;
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept so the error broadcasts below can name the playlist being expanded.
                String playlistId = current.id;
                int saveAfterExpanding = 0;
                // Each id must name a string-array resource; getStringArray throws
                // Resources.NotFoundException for an unknown id, including the default 0.
                int filesResId = intent.getIntExtra("com.ralreria.Jannine.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.ralreria.Jannine.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.ralreria.Jannine.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.ralreria.Jannine.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("com.ralreria.Jannine.PlaylistManager.extra.FILENAME");
                Playlist expanded = null;
                // A null file name passes this test; savePlaylist then reports ERROR_SAVING for
                // it.
                if (!"".equals(fileName) && intent.getBooleanExtra("com.ralreria.Jannine.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                    saveAfterExpanding = 1;
                }
                // A CANCEL that arrived before this point stops the expansion before any resources
                // are read.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                } else if (current != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        this.playlistExpander = new Playlist.PlaylistExpander(current.id, current.name);
                        if (this.playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander expander = this.playlistExpander;
                            // Metadata is carried over from the current playlist so only the track
                            // list changes.
                            expander.description = current.description;
                            expander.imageUrl = current.imageUrl;
                            expander.author = current.author;
                            expander.category = current.category;
                            expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that lands while build runs discards the expanded result.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.ralreria.Jannine.Audio361863.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast so receivers read the expanded playlist.
                        loadedPlaylist = expanded;
                        expandedIntent.putExtra("com.ralreria.Jannine.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // The save runs after the EXPANDED broadcast, so status moves on to SAVING and
                    // then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding != 0) {
                        savePlaylist(expanded, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.ralreria.Jannine.Audio361863.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever loadedPlaylist holds; with none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra("com.ralreria.Jannine.PlaylistManager.extra.FILENAME"));
            } else if ("com.ralreria.Jannine.Audio361863.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Sends the single failure broadcast; callers set status first because its STATUS extra is
     * read from the field. A null file name or id leaves that extra out, so receivers must check
     * for it.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.ralreria.Jannine.Audio361863.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralreria.Jannine.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.ralreria.Jannine.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.ralreria.Jannine.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!(intent == null || !"com.ralreria.Jannine.Audio361863.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                // loadPlaylist checks isCancelled right after load returns, and onHandleIntent
                // then reports CANCELLED_LOADING.
                this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
