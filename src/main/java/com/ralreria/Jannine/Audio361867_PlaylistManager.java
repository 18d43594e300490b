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

/** Background service to load, expand and save playlists.
  */
public class Audio361867_PlaylistManager extends IntentService {

	/** the loader that is used to load the playlist */
	private volatile Playlist.PlaylistLoader loader;
	/** the expander that is used to expand the playlist */
	private volatile Playlist.PlaylistExpander expander;
	/** used to send broadcasts */
	private LocalBroadcastManager broadcastManager;
	/** if cancelled, set to true */
	private volatile boolean cancelled;
	/** current status of this service */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	/// inter-thread comm for storing current playlist in memory
	private static Playlist currentPlaylist;
	
	// constructor
	public Audio361867_PlaylistManager() {
		// The name is used for the IntentService worker thread.
		super("Audio361867_PlaylistManager");
	}
	
	/** Helper method for Activity to create intent to load a playlist */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.ralreria.Jannine.Audio361867.PlaylistManager.action.LOAD", null,
				context, Audio361867_PlaylistManager.class);
		intent.putExtra("com.ralreria.Jannine.PlaylistManager.extra.FILENAME", filename);
		// Zero means no staleness check in loadPlaylist, so any file age is accepted.
		intent.putExtra("com.ralreria.Jannine.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
		return intent;
	}

	/**
	 * Load the playlist from the given file.
	 * 
	 * @param filename
	 * @param maxAgeMillis if greater than zero, a file older than this is
	 *        reported as stale and not loaded
	 */
	private Playlist loadPlaylist( String filename,
			long maxAgeMillis ) {
		Playlist playlist = null;
		// The new loader is published through the volatile field so a CANCEL on the main thread
		// can reach it during load.
		this.loader = new Playlist.PlaylistLoader();
		
        if ( loader == null )
            return null;
        
        try{
            long btime = System.currentTimeMillis();
            
            loader.load(this, filename);

            if ( loader.isAborted() )
                setStatus(PlaylistStatus.ERROR_LOADING);

            if ( loader.isCancelled() || loader.isAborted() )
                // cancelled
                return null;

			// do a staleness check, and if maxAgeMillis == 0 do not check
	        long now = btime;
	        // The age is measured from the time taken before the load started. With maxAgeMillis
	        // 86400000, a file modified 90000000 ms before that time is stale.
	        long fileDate = loader.timestamp;
	        long ageInMillis = now - fileDate;
	        
	        if ( maxAgeMillis > 0 ) {
		        // A negative age means the file's modification time lies after the start time;
		        // this is treated as stale too.
		        if ( ageInMillis < 0 || ageInMillis > maxAgeMillis ) {
					// A stale file is not turned into a playlist, so null is returned and the
					// caller broadcasts PLAYLIST_NOT_LOADED with status STALE.
					setStatus(PlaylistStatus.STALE);
					return null; // too old
		        }
	        }
		        
    	    playlist = loader.createPlaylist(this);
            
			// FRESH is set before the playlist is handed to AudioService.
			setStatus(PlaylistStatus.FRESH);
    	    
	    	// put playlist into in memory index for use by audio service
	    	AudioService.onPlaylistLoaded(playlist);
	    	
	    } catch ( FileNotFoundException e ) {
	    	setStatus(PlaylistStatus.NOT_FOUND);
	    	
	    } catch ( IOException e ) {
	        e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
	        
	    }
    	    
	    // This is null on cancel, stale, missing file, unreadable file or I/O error; each path
	    // except cancel has set a status first.
	    return playlist;
	}

	/** return current status from preferences */
	static PlaylistStatus readStatus( ContextWrapper context ) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.ralreria.Jannine.Audio361867.PlaylistManager",
				Context.MODE_PRIVATE);
		// valueOf throws IllegalArgumentException if the stored string is not the name of a
		// PlaylistStatus constant.
		if ( prefs != null && prefs.contains("STATUS") )
			return PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		else
			return status;
	}
	
	/**
     * @return the name prefix of this service
     */
    public static String getPrefsName() {
	    return "com.ralreria.Jannine.Audio361867.PlaylistManager.";
    }
	
	/** Set the cached current playlist.
	 * @param playlist */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Save a playlist to a file.
	 * 
	 * @param playlist the playlist to save
	 * @param filename
	 */
	private void savePlaylist( Playlist playlist,
			String filename ) {
	    // A null playlist, for example when nothing has been loaded or expanded yet, is reported
	    // as ERROR_SAVING with no file written.
	    if ( playlist == null || filename == null || "".equals(filename) ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
	    		
			broadcastError(filename, null);
			return;
	    }
	    
		setStatus(PlaylistStatus.SAVING);

		// The loader field is replaced here, so onDestroy and a CANCEL act on the saving loader.
		// onDestroy skips it while the status is SAVING.
		this.loader = new Playlist.PlaylistLoader(playlist);
        if ( loader == null )
            return;
        
        try{
      		loader.save(this, filename);
		    
    		// success
			setStatus(PlaylistStatus.SAVED);
			
			// Send a broadcast intent to inform others that this file is saved
		    Intent intent = new Intent();
			intent.setAction("com.ralreria.Jannine.Audio361867.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.ralreria.Jannine.PlaylistManager.extra.FILENAME",
					filename);
			broadcastManager.sendBroadcast(intent);
			return;
	    
        } catch ( IOException e ) {
	        e.printStackTrace();
        }
        	
        // error
		setStatus(PlaylistStatus.ERROR_SAVING);
			
		// Only reached when save threw; the success path returns before this.
		broadcastError(filename, null);
	}

	/** set status and store value in persistent store */
	private void setStatus( PlaylistStatus status ) {

		this.status = status;

		// save status in shared preferences for use by main activity
	    SharedPreferences prefs = getSharedPreferences(
	    		"com.ralreria.Jannine.Audio361867.PlaylistManager", Context.MODE_PRIVATE);
	    if ( prefs != null ) {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	if ( editor != null ) {
	    		editor.putString("STATUS", status.name());
	    		// commit writes synchronously, so a readStatus call made right after this returns
	    		// the new value.
	    		editor.commit();
	    	}
	    }
	}
	
	/** Broadcast error */
	private void broadcastError(String filename, String playlistId) {
		
	    Intent intent = new Intent();
		intent.setAction("com.ralreria.Jannine.Audio361867.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries whatever status is current, so setStatus must be called before
		// broadcastError.
		intent.putExtra("com.ralreria.Jannine.PlaylistManager.extra.STATUS", status.name());
		if ( filename != null )
			intent.putExtra("com.ralreria.Jannine.PlaylistManager.extra.FILENAME", filename);
		if ( playlistId != null )
			intent.putExtra( "com.ralreria.Jannine.PlaylistManager.extra.PLAYLIST_ID",
					playlistId );	
		broadcastManager.sendBroadcast(intent);
	}
	
	/** Get current playlist */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/** check if audio is currently expanding from persistent store */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/** check if audio is currently loading or expanding from persistent store */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING;
	}
	
	/** check if currently saving or expanding from persistent store */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// These checks read the persisted status rather than the field, so they work without a
		// reference to the running service.
		return status == PlaylistStatus.SAVING || 
							status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// This is created in onCreate because the broadcast helpers need it on every path of
		// onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Cancel any current processing if the service is stopped
	 */
	@Override
	public void onDestroy() {
	
		// the loader is cancelled, except while saving
		if ( status != PlaylistStatus.SAVING )
			if ( loader!=null && ( loader.isRunning() || loader.isPending() ) )
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	
		// cancel the expander, if running or pending
		if ( (expander!=null) && ( expander.isRunning() || expander.isPending() ) )
				expander.cancel();

		super.onDestroy();
	}

	/**
	 * Handles load, expand and save requests on the worker thread.
	 */
    @Override
	protected void onHandleIntent(Intent intent) {

		// The intent can be null, so it is ignored.
		if ( intent == null ) return;
		
		String action = intent.getAction();
		
		/////// Load Intent/////
		if ( "com.ralreria.Jannine.Audio361867.PlaylistManager.action.LOAD".equals(action) ) {
			// LOADING is persisted before the filename is validated, so status readers see the
			// request at once.
			setStatus(PlaylistStatus.LOADING);
			
			///////////////////////// LOAD playlist from file ////////////////////////
			
			// get loading params
			String filename = intent.getStringExtra("com.ralreria.Jannine.PlaylistManager.extra.FILENAME");
			// With the extra absent, the maximum age defaults to 86400000 ms (24 * 60 * 60 * 1000,
			// one day). createLoadIntent always passes 0, which disables the staleness check.
			long maxAge = intent.getLongExtra("com.ralreria.Jannine.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			
			// ensure filename is valid
			if ( filename == null || "".equals(filename) ) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				
				// report error
				broadcastError(filename, null);
				return;
			}

			// attempt to do the load
			Playlist playlist = loadPlaylist(filename, maxAge);
			
			// cancel if requested
			if ( cancelled == true || 
					(loader != null && loader.isCancelled() == true) ||
					(expander != null && expander.isCancelled() == true) ) {
				// Even a playlist that loaded successfully is dropped here once a cancel was seen.
				setStatus(PlaylistStatus.CANCELLED_LOADING);

				broadcastError(filename, null);
				return;
			}
			
			// report the loaded playlist
			if( playlist != null ) {
				// the filename has the current value in the caller so send it back in the result intent
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.ralreria.Jannine.Audio361867.PlaylistManager.broadcast.PLAYLIST_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The cache is set before the broadcast, so receivers calling getCurrentPlaylist
				// get this playlist.
				currentPlaylist = playlist; // in memory cache
				broadcastIntent.putExtra("com.ralreria.Jannine.PlaylistManager.extra.FILENAME", filename);
				broadcastIntent.putExtra("com.ralreria.Jannine.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			else {
				// nothing loaded
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.ralreria.Jannine.Audio361867.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.ralreria.Jannine.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("com.ralreria.Jannine.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			return;
		}

		/////// Expand Intent /////
		if ( "com.ralreria.Jannine.Audio361867.PlaylistManager.action.EXPAND".equals(action) ) {
			setStatus(PlaylistStatus.EXPANDING);
			
			///////////////////////// EXPAND the loaded playlist ////////////////////////
			Playlist playlist = null;
			Playlist expandedPlaylist = null;
			String filename;
			boolean saveWhenDone;
			
			// get current playlist
			playlist = currentPlaylist;
			
			// nothing to expand
			if ( playlist == null ) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				
				broadcastError(null, null);
				return;
			}
			
			// The id is kept here so the cancel and error broadcasts below can report it.
			String playlistId = playlist.id;
			
			// get expand params
			int filesId = intent.getIntExtra("com.ralreria.Jannine.PlaylistManager.extra.FILES_RES_ID",0);
			int titlesId = intent.getIntExtra("com.ralreria.Jannine.PlaylistManager.extra.TITLES_RES_ID",0);
			int descsId = intent.getIntExtra("com.ralreria.Jannine.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
			int typesId = intent.getIntExtra("com.ralreria.Jannine.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
			filename = intent.getStringExtra("com.ralreria.Jannine.PlaylistManager.extra.FILENAME");
			// Only an empty filename disables saving. A null filename with SAVE_AFTER_EXPANDING
			// set still reaches savePlaylist, which then reports ERROR_SAVING.
			saveWhenDone = "".equals(filename) ? false : intent.getBooleanExtra("com.ralreria.Jannine.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false);

			Resources res;
			
			if ( cancelled ) {
				// no results
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				
				broadcastError(null, playlist.id);
				return;
			}
			else if ( (res = getResources()) != null ) {
				
				
				expander = new Playlist.PlaylistExpander(playlist.id, playlist.name );
				if(expander != null) {
					// get expand params
		            String[] files = res.getStringArray(filesId);
		            String[] titles = res.getStringArray(titlesId);
		            String[] descs = res.getStringArray(descsId);
		            String[] trackTypes = res.getStringArray(typesId);
		            
		            // set up the expander
		            expander.autorepeat = playlist.autorepeat;
		            expander.bannerText = playlist.bannerText;
		            expander.bannerDuration = playlist.bannerDuration;
		            expander.inSequence = playlist.inSequence;
		            
		            // let the expander run
		            expandedPlaylist = expander.addTracks(files, titles, descs, trackTypes).build();
				}
			}
			
			// cancel if requested
			if ( expander != null && expander.isCancelled() == true ) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				
				broadcastError(null, playlistId);
				return;
			}
			
			if ( expandedPlaylist != null) {  // it will not equal null on success
				setStatus(PlaylistStatus.EXPANDED);

		    	// put playlist into in memory index for use by audio service
		    	AudioService.onPlaylistExpanded(expandedPlaylist);
		    	
				// report the expanded playlist
				if ( expandedPlaylist != null ) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.ralreria.Jannine.Audio361867.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// This replaces the cached playlist with the expanded one before receivers are
					// told.
					currentPlaylist = expandedPlaylist; // in memory cache
					broadcastIntent.putExtra("com.ralreria.Jannine.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
				// if requested, also SAVE the playlist after expanding
				if ( saveWhenDone )
					savePlaylist(expandedPlaylist, filename);
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				
				broadcastError(null, playlistId);
			}
			
			return;
		}

		/////// Save Intent /////
		if ( "com.ralreria.Jannine.Audio361867.PlaylistManager.action.SAVE".equals(action) ) {
			// savePlaylist sets SAVING again on valid input; setting it here also covers the
			// invalid-input path until ERROR_SAVING replaces it.
			setStatus(PlaylistStatus.SAVING);

			////////////////////// SAVE playlist ///////////////////
			Playlist playlist = null;
			String filename = null;

			// get current playlist
			playlist = currentPlaylist;

			// get SAVE params
			filename = intent.getStringExtra("com.ralreria.Jannine.PlaylistManager.extra.FILENAME");
			
			savePlaylist(playlist, filename);
			
			return;
		}
		
		/////// Cancel Intent /////
		if ( "com.ralreria.Jannine.Audio361867.PlaylistManager.action.CANCEL".equals(action) ) {
			// cancelling is handled in onStartCommand
			return;
		}
	}
	
	/**
	 * Handles cancel requests as soon as they arrive, before they are queued
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ( intent != null ) {
		    String action = intent.getAction();
		    
			if ( "com.ralreria.Jannine.Audio361867.PlaylistManager.action.CANCEL".equals(action) ) {
				// The flag is volatile because the worker thread reads it in onHandleIntent while
				// this main-thread method writes it.
				cancelled = true;
				if ( loader != null )
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if ( expander != null )
					expander.cancel();
				
				// Stopping leads to onDestroy, which cancels a running loader or expander, unless
				// a save is in progress.
				stopSelf();
			}
		}
		// This runs on the main thread as soon as an intent arrives, before it is queued. A CANCEL
		// therefore takes effect while an earlier request is still running on the worker thread.
		// The CANCEL intent is still passed on to the queue, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
