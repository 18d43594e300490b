/*
 * A background IntentService that loads, expands and saves a playlist on its worker thread, one
 * queued intent at a time, and reports each outcome as a local broadcast. LOAD reads a file
 * through Playlist.PlaylistLoader and stores the result in the static currentPlaylist. EXPAND must
 * come after it, because it rebuilds that playlist from four string-array resources through
 * Playlist.PlaylistExpander and may then save the result. SAVE writes currentPlaylist to a file.
 * Every status change is written to shared preferences so the static helpers can read it from any
 * Context, and CANCEL is handled in onStartCommand on the main thread so it can reach a job that
 * is already running.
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

public class Audio361859_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names are built from this prefix; without its trailing dot it also
	 * names the preferences file that holds the status.
	 */
	public static final String ACTION_PREFIX = "com.ralreria.Jannine" +
			".Audio361859.PlaylistManager.";
	public static final String ACTION_PREFIX_EXTENDED = ACTION_PREFIX +
			"action.";
	public static final String ACTION_LOAD = ACTION_PREFIX_EXTENDED + "LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX_EXTENDED +
			"EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX_EXTENDED + "SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX_EXTENDED +
			"CANCEL";
	public static final String BROADCAST_PREFIX_EXTENDED = ACTION_PREFIX +
			"broadcast.";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_PREFIX_EXTENDED + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED =
			BROADCAST_PREFIX_EXTENDED + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			BROADCAST_PREFIX_EXTENDED + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			BROADCAST_PREFIX_EXTENDED + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX_EXTENDED +
			"ERROR";
	public static final String EXTRA_PREFIX_EXTENDED = "com.ralreria.Jannine" +
			".PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX_EXTENDED +
			"FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX_EXTENDED + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX_EXTENDED +
			"PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX_EXTENDED +
			"FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX_EXTENDED +
			"TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX_EXTENDED + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX_EXTENDED + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX_EXTENDED + "STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX_EXTENDED + "SAVE_AFTER_EXPANDING";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Static, so the loaded or expanded playlist is shared by every service instance and by the
	 * static accessors in the process; EXPAND and SAVE take it as their input.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy cancel the loader and expander from the main
	 * thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager
			broadcastManager;
	/**
	 * In-memory copy of the last status set; broadcastError reads it, so setStatus has to be
	 * called first.
	 */
	private volatile PlaylistStatus status =
			PlaylistStatus.UNKNOWN;

	public Audio361859_PlaylistManager() {
		super("Audio361859_PlaylistManager");
	}

	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx,
				Audio361859_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
		// however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private Playlist loadPlaylist(String filename,
			long max_age_milliseconds) {
		// UNKNOWN stands for no error, which leaves the status that the caller or the load has
		// already set.
		PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the load starts, and the age is measured against the
				// loader's timestamp.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if ((!(loader.isCancelled())) && (!(loader.isAborted()))) {
					long age = now - loader.timestamp;
					// A positive max age rejects timestamps in the future and files older than the
					// limit. Example: a max age of 86400000 and a timestamp 90000000 ms before now
					// give STALE and a null result, which onHandleIntent reports as not loaded.
					if ((max_age_milliseconds > 0)
							&& ((age < 0) || (age > max_age_milliseconds))) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent stores and
						// broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.isAborted()) {
					errorStatus = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Status stays unchanged when no error was found, such as after a cancelled load.
			if (errorStatus != PlaylistStatus.UNKNOWN) {
				setStatus(errorStatus);
			}
		}
		return playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Reads the status that setStatus wrote to the same preferences file, and returns UNKNOWN
		// if nothing has been written yet.
		SharedPreferences settings =
				ctx.getSharedPreferences(ACTION_PREFIX.substring(0,
						ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		if ((settings != null) && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio361859_PlaylistManager.currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		// Null or empty input, or an IOException during the write, ends in ERROR_SAVING and an
		// error broadcast with the filename.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					saved = true;
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!(saved)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * commit() writes synchronously, so a getStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings =
				getSharedPreferences(ACTION_PREFIX.substring(0,
						ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlist_id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist_id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every handler sends local broadcasts, so this instance has to exist before
		// onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while saving, so a save in progress is not marked cancelled; an
		// expander that is pending or running is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && ((loader.isPending()) || (loader.isRunning()))) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Intents that leave out this extra get a one-day limit, while createLoadIntent
				// passes 0 to turn the check off.
				final long max_age_milliseconds = intent.getLongExtra
						(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				// one day
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist =
							loadPlaylist(filename, max_age_milliseconds);
					// A cancel that arrives through onStartCommand during the load shows up here
					// through the flag or the loader state, and it overrides whatever loadPlaylist
					// returned.
					if ((cancelled) || ((loader != null) &&
							(loader.isCancelled())) || ((expander != null) &&
							(expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// A null playlist means stale, missing or unreadable; the broadcast
						// carries the status set by loadPlaylist so receivers can tell which.
						if (playlist == null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction
									(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent
									.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS,
									status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent
										.CATEGORY_DEFAULT);
								// The playlist is stored before the broadcast, so receivers that
								// call getCurrentPlaylist see the new one.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on the playlist left by an earlier LOAD or by
				// setCurrentPlaylist; with none set it fails at once.
				Playlist playlist_to_be_expanded = currentPlaylist;
				if (playlist_to_be_expanded == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlist_id = playlist_to_be_expanded.id;
					Playlist expanded_playlist = null;
					// All four array resource ids have to be supplied, because a missing extra
					// yields id 0, which getStringArray cannot resolve.
					int file_rid =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int title_rid =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int desc_rid =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int type_rid =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename that is not empty; a null filename with
					// the flag set still reaches savePlaylist, which then reports ERROR_SAVING.
					boolean save_after_expanding = (!("".equals(filename))
							&& (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
							false)));
					// If the cancel flag is already set, the expansion ends here without building
					// anything.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_to_be_expanded
								.id);
						expanded_playlist = null;
						return;
					} else {
						if (playlist_to_be_expanded != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander =
										new Playlist.PlaylistExpander(playlist_to_be_expanded
										.id, playlist_to_be_expanded.name);
								if (expander != null) {
									String[] files =
											resources.getStringArray(file_rid);
									String[] titles =
											resources.getStringArray(title_rid);
									String[] descriptions =
											resources.getStringArray(desc_rid);
									String[] track_types =
											resources.getStringArray(type_rid);
									expander.description =
											playlist_to_be_expanded.description;
									expander.imageUrl =
											playlist_to_be_expanded.imageUrl;
									expander.author =
											playlist_to_be_expanded.author;
									expander.category =
											playlist_to_be_expanded.category;
									expanded_playlist =
											expander.addTracks(files, titles,
											descriptions, track_types).build();
								}
							}
						}
					}
					// The expander's own cancelled state is checked first, so a cancel during
					// addTracks is reported as a cancellation rather than as an error.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,
								playlist_id);
					} else if (expanded_playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,
								playlist_id);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded
								(expanded_playlist);
						if (expanded_playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent
									.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast and before the
							// optional save, which writes this same playlist.
							currentPlaylist =
									expanded_playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									expanded_playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (save_after_expanding) {
							savePlaylist(expanded_playlist, filename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// SAVE writes whatever currentPlaylist holds at this moment; if it is null, the
				// save fails.
				final Playlist playlist = currentPlaylist;
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs before the intent is queued, so it can flag the loader or expander of the
			// job onHandleIntent is running now; stopSelf then stops the service, which leads to
			// onDestroy.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent still reaches the queue, where onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
