/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. onHandleIntent dispatches by action:
 * load reads a file through a PlaylistLoader and checks its age, expand adds tracks from
 * string-array resources to the current playlist through a PlaylistExpander, and save writes the
 * current playlist. The loaded or expanded playlist is kept in a static field that other classes
 * reach through getCurrentPlaylist. Each step calls setStatus, which keeps the status both in a
 * field and in shared preferences so static helpers such as isLoadingOrExpanding can read it
 * without a service instance. A cancel intent is handled in onStartCommand on the main thread and
 * flags the running loader and expander.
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
import java.util.concurrent.TimeUnit;

public class Audio361865_PlaylistManager extends IntentService {
	/**
	 * Prefix of every action and broadcast name; without its trailing dot it is also the shared
	 * preferences file name used by setStatus and readStatus.
	 */
	private static final String ACTION_PREFIX = "com.ralreria.Jannine.Audio361865.PlaylistManager.";

	// Actions
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Extra information in action-intents.
	public static final String EXTRA_FILENAME = "com.ralreria.Jannine.PlaylistManager.extra.FILENAME";
	/**
	 * A missing extra means one day for a load; a value of zero or less turns the age check off in
	 * loadPlaylist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ralreria.Jannine.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.ralreria.Jannine.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ralreria.Jannine.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralreria.Jannine.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralreria.Jannine.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Only honoured when the filename extra is not an empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralreria.Jannine.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Extra information in broadcast-intents (sent to broadcast-listeners).
	public static final String EXTRA_STATUS = "com.ralreria.Jannine.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.ralreria.Jannine.PlaylistManager.extra.PLAYLIST_ID";
	
	// Broadcast actions
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	public Audio361865_PlaylistManager() {
		super("Audio361865_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Replaced by each load or save, and read from the main thread by the cancel path and
	 * onDestroy.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Null or empty input ends in ERROR_SAVING; otherwise a loader wrapping the playlist writes
	 * it, giving SAVED plus BROADCAST_PLAYLIST_SAVED, or ERROR_SAVING on an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		playlistStore = new Playlist.PlaylistLoader(playlist);
		
		if (playlistStore == null) {
			return;
		}
		
		try {
			playlistStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException e1) {
			e1.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	}

	/**
	 * Reports the current status name, so callers must call setStatus first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
    public void onCreate() {
        super.onCreate();
        
        // onCreate runs before any intent is delivered, so every handler can rely on
        // broadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// A save in progress is left to finish; a pending or running load is stopped by marking
    	// its state cancelled.
    	if ((status != PlaylistStatus.SAVING) && (playlistStore != null)) {
	    	if (playlistStore.isRunning() || playlistStore.isPending()) {
	    		// Only stop ongoing loads, not saves.
	    		playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	    	}
    	}
    	
    	if ((expander != null) && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
    	
        super.onDestroy();
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {
		if (intent != null) {
			String action = intent.getAction();
			// Cancel is caught here on the main thread because onHandleIntent would only see it
			// after the current job ends; the intent still goes to super and reaches
			// onHandleIntent, where it matches no action.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startID);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 86,400,000 ms, one day.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS));
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked before the result, so a cancelled job reports
				// CANCELLED_LOADING even if a playlist came back.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				else if (    ((playlistStore != null) && playlistStore.isCancelled())
						  || ((expander != null) && expander.isCancelled())) {
					// The load or a running expansion was cancelled.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				else if (loadedPlaylist != null) {
					// Keep the loaded playlist as the current playlist (nothing is written to disk).
					if (loadedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// No local shadows the name in this branch, so this sets the static
						// current playlist.
						currentPlaylist = loadedPlaylist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);						
					}
				}
				else {
	        		// loadPlaylist has already set STALE, NOT_FOUND or ERROR_LOADING, and that
	        		// status is sent so receivers can tell why nothing loaded.
	        		Intent broadcastIntent = new Intent();
			        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			        broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// This local shadows the static field, which is why the expanded playlist is later
				// stored through the class name.
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				Playlist loadedPlaylist = null;
				String playlistId = currentPlaylist.id;
				
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes the empty-string test, so with the save extra true
				// savePlaylist is called and reports ERROR_SAVING; an empty filename never saves.
				boolean save = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
						if (expander != null) {
							String[] mediaFiles = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							// The expander starts from the current playlist's tracks, and
							// addTracks then receives the four resource arrays.
							expander.files = currentPlaylist.files; 
							expander.titles = currentPlaylist.titles; 
							expander.descriptions = currentPlaylist.descriptions; 
							expander.trackTypes = currentPlaylist.trackTypes;
							loadedPlaylist = expander.addTracks(mediaFiles, titles, descriptions, trackTypes)
										   .build();
						}
					}
				}
				
				if ((expander != null) && expander.isCancelled()) {
					// The expansion was cancelled.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (loadedPlaylist != null) {
					// The playlist is expanded. Update the runtime 'current playlist' variable in 
					// AudioService.
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the expanded playlist before the broadcast goes
					// out.
					AudioService.onPlaylistExpanded(loadedPlaylist);
					
					if (loadedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio361865_PlaylistManager.currentPlaylist = loadedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);						
					}
					
					// Saving comes after the expanded broadcast, so listeners see EXPANDED and
					// then SAVED or an error.
					if (save) {
						savePlaylist(loadedPlaylist, filename);
					}
				}
				else {
					// The playlist could not be expanded.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final Playlist currentPlaylist = getCurrentPlaylist();
				// If nothing has been loaded or expanded yet, the playlist is null and
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);				
			}
		}
	}

	/**
	 * Returns null when the load is cancelled, aborted, stale, missing or fails, leaving the
	 * reason in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		playlistStore = new Playlist.PlaylistLoader();
		
		if (playlistStore == null) {
			return null;
		}
		
		Playlist loadedPlaylist = null;
		
		try {
			// Taken before the read, so the time spent loading does not count toward the
			// playlist's age.
			final long currentTime = System.currentTimeMillis();
			playlistStore.load(this, filename);
			
			// A cancelled load leaves the status at LOADING for the caller to replace; only an
			// aborted one sets ERROR_LOADING here.
			if (playlistStore.isCancelled() || playlistStore.isAborted()) {
				// The load was cancelled or aborted; its result is not used.
				if (playlistStore.isAborted()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			
			long ageMillis = currentTime - playlistStore.timestamp;
			
			// With a one-day limit, a file stamped two hours ago gives an age of 7,200,000 ms and
			// loads; one stamped in the future gives a negative age and counts as STALE.
			if (maxAgeMillis > 0) {
				if ((ageMillis < 0) || (ageMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					loadedPlaylist = null;
					return loadedPlaylist;
				}
			}
			
			loadedPlaylist = playlistStore.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			
			// "Save" the freshly loaded playlist into the runtime 'current playlist' variable in AudioService.
			AudioService.onPlaylistLoaded(loadedPlaylist);
		} catch (FileNotFoundException e1) {
			loadedPlaylist = null;
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e1) {
			e1.printStackTrace();
			loadedPlaylist = null;
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return loadedPlaylist;
	}
	
	/**
	 * Static, so it is shared with other classes and outlives each service instance within the
	 * process.
	 */
	private static Playlist currentPlaylist = null;
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;		
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;		
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		
		// Must open the same preferences file as setStatus, which is the action prefix without its
		// trailing dot.
		SharedPreferences sharedPreferences = context.getSharedPreferences(ACTION_PREFIX.substring(0,ACTION_PREFIX.length()-1),Context.MODE_PRIVATE);
		if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS"))) {
			String statusString = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			playlistStatus = PlaylistStatus.valueOf(statusString);
		}
		
		return playlistStatus;
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		SharedPreferences sharedPreferences = getSharedPreferences(ACTION_PREFIX.substring(0,ACTION_PREFIX.length() - 1),MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			if (sharedPreferencesEditor != null) {
				sharedPreferencesEditor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a readStatus call made right after sees the new
				// value.
				sharedPreferencesEditor.commit();
			}
		}
	}
	
	/**
	 * These helpers read the stored status rather than the field, so any component with a context
	 * can use them.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Set on the main thread by a cancel intent and read by the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio361865_PlaylistManager.ACTION_LOAD, null, context, Audio361865_PlaylistManager.class);
		intent.putExtra(Audio361865_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of zero turns the staleness check off, so any saved playlist is accepted.
		intent.putExtra(Audio361865_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
}
