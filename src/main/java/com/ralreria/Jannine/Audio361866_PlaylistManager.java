/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one intent at a
 * time, and reports each outcome with local broadcasts. Each step records a PlaylistStatus twice:
 * in the volatile field and in private shared preferences. Because of the second copy, static
 * helpers such as isBusyLoading can read the state through any context without the service
 * instance. A loaded or expanded playlist becomes the static current playlist, which later EXPAND
 * and SAVE intents read. Cancel intents are caught in onStartCommand on the main thread, so they
 * can flag the loader or expander while onHandleIntent is still busy.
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

public class Audio361866_PlaylistManager extends IntentService
{
   static final String PREFS_NAME =
         "com.ralreria.Jannine.Audio361866.PlaylistManager";
   static final String PREFIX =
         "com.ralreria.Jannine.Audio361866.PlaylistManager.";
   private static final String EXTRA_PREFIX =
         "com.ralreria.Jannine.PlaylistManager.extra.";
   /**
    * Extra keys use EXTRA_PREFIX, which lacks the Audio361866 segment that PREFIX carries, so they
    * differ from the action and broadcast names.
    */
   static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";
   static final String EXTRA_MAX_AGE = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
   static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";
   static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";
   static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
   static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
   static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
   static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
   static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
   private static final String ACTION_LOAD =
         PREFIX+"action.LOAD";
   private static final String ACTION_SAVE =
         PREFIX+"action.SAVE";
   private static final String ACTION_EXPAND =
         PREFIX+"action.EXPAND";
   private static final String ACTION_CANCEL =
         PREFIX+"action.CANCEL";
   private static final String PREF_KEY_STATUS ="STATUS";
   protected static final String BROADCAST_ERROR =
         PREFIX+"broadcast.ERROR";
   protected static final String BROADCAST_PLAYLIST_LOADED =
         PREFIX+"broadcast.PLAYLIST_LOADED";
   protected static final String BROADCAST_PLAYLIST_NOT_LOADED =
         PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
   protected static final String BROADCAST_PLAYLIST_SAVED =
         PREFIX+"broadcast.PLAYLIST_SAVED";
   protected static final String BROADCAST_PLAYLIST_EXPANDED =
         PREFIX+"broadcast.PLAYLIST_EXPANDED";

   /**
    * Static, so the playlist outlives the service instance, which IntentService stops once its
    * queue is empty.
    */
   private static Playlist currentPlaylist;
   /**
    * The loader, expander and cancelled fields are volatile because onStartCommand and onDestroy
    * write them on the main thread while onHandleIntent reads them on the worker thread.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   private volatile boolean cancelled;
   private LocalBroadcastManager broadcastManager;
   /**
    * Mirrors the last status written by setStatus; broadcastError copies its name into each error
    * broadcast.
    */
   private volatile PlaylistStatus status =
         PlaylistStatus.UNKNOWN;

   public Audio361866_PlaylistManager()
   {
      super("Audio361866_PlaylistManager");
   }

   static Intent createLoadIntent(Context context, String filename)
   {
      Intent i = new Intent(ACTION_LOAD, null, context,
            Audio361866_PlaylistManager.class);
      i.putExtra(EXTRA_FILENAME, filename);
      // 0 disables the maximum age check
      i.putExtra(EXTRA_MAX_AGE, 0L);
      return i;
   }

   /**
    * Returns null when the read is cancelled or failed, when the file is older than maxage, or on
    * an I/O error; each case except cancel also sets a status.
    */
   private Playlist loadPlaylist(String filename, long maxage)
   {
      // Kept in the field rather than a local so that a cancel arriving on the main thread can
      // mark this same loader while load() runs.
      loader = new Playlist.PlaylistLoader();
      Playlist newlist = null;

      if(loader != null)
      {
         try
         {
            final long start = System.currentTimeMillis();

            loader.load(this, filename);

            // An aborted load records ERROR_LOADING, but a cancelled one leaves status at LOADING;
            // onHandleIntent then turns that into CANCELLED_LOADING.
            if(loader.isAborted())
               setStatus(PlaylistStatus.ERROR_LOADING);

            if(loader.isCancelled() ||loader.isAborted())
               return newlist;

            // Age is measured from the start of this read back to the loader's timestamp. For
            // example, a start of 10,000,000 and a timestamp of 9,000,000 give 1,000,000 ms, which
            // passes a limit of 86,400,000. A negative age, meaning a timestamp after the start,
            // also counts as stale when a limit is set.
            long age = start-loader.timestamp;

            if(0 < maxage && (age < 0 || age > maxage))
            {
               setStatus(PlaylistStatus.STALE);
               return null;
            }

            // The playlist is built only after the freshness check, so a stale file never produces
            // one.
            newlist = loader.createPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            // AudioService hears of the playlist before onHandleIntent makes it current and
            // broadcasts it.
            AudioService.onPlaylistLoaded(newlist);
         }
         catch (FileNotFoundException e)
         {
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return newlist;
   }

   /**
    * Yields UNKNOWN when no status was ever stored. A stored name that matches no enum constant
    * makes valueOf throw.
    */
   static PlaylistStatus loadStatus(ContextWrapper context)
   {
      PlaylistStatus ret = PlaylistStatus.UNKNOWN;

      SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
            Context.MODE_PRIVATE);

      if(prefs != null &&
            prefs.contains(PREF_KEY_STATUS))
         ret = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS,
               PlaylistStatus.UNKNOWN.name()));

      return ret;
   }

   public static String getPrefix()
   {
      return PREFIX;
   }

   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }

   /**
    * A null playlist, or a null or empty filename, skips the write and goes straight to
    * ERROR_SAVING with an error broadcast. An IOException reaches the same path. Success returns
    * early after the SAVED broadcast.
    */
   private void savePlaylist(Playlist p, String filename)
   {
      if(p != null &&
            filename != null && !"".equals(filename))
      {
         setStatus(PlaylistStatus.SAVING);
         // The saving loader replaces the field, and while status is SAVING, onDestroy leaves it
         // uncancelled.
         loader = new Playlist.PlaylistLoader(p);

         if(loader == null)
            return;

         try
         {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_SAVED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(i);
            return;
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }
      }

      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }

   /**
    * commit() writes synchronously on the worker thread, so a static status query made right after
    * this call sees the new value.
    */
   private void setStatus(PlaylistStatus s)
   {
      status = s;
      SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
            MODE_PRIVATE);

      if(prefs != null)
      {
         SharedPreferences.Editor e = prefs.edit();

         if(e != null)
         {
            e.putString(PREF_KEY_STATUS, s.name());
            e.commit();
         }
      }
   }

   /**
    * The status name lets receivers tell causes apart, such as NOT_FOUND from ERROR_LOADING.
    * Filename and playlist id are added only when non-null.
    */
   private void broadcastError(String filename, String playlistId)
   {
      Intent i = new Intent();
      i.setAction(BROADCAST_ERROR);
      i.addCategory(Intent.CATEGORY_DEFAULT);
      i.putExtra(EXTRA_STATUS, status.name());

      if(filename != null)
         i.putExtra(EXTRA_FILENAME, filename);
      if(playlistId != null)
         i.putExtra(EXTRA_PLAYLIST_ID, playlistId);

      broadcastManager.sendBroadcast(i);
   }

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   static boolean isExpanding(ContextWrapper context)
   {
      return loadStatus(context) == PlaylistStatus.EXPANDING;
   }

   static boolean isBusyLoading(ContextWrapper context)
   {
      PlaylistStatus s = loadStatus(context);
      return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
   }

   /**
    * EXPANDING counts as busy for both loading and saving, since an expansion may end by saving.
    */
   static boolean isBusySaving(ContextWrapper context)
   {
      PlaylistStatus s = loadStatus(context);
      return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // While saving, the loader field holds the saving loader, so it is left alone. Otherwise a
      // running or pending load is marked CANCELLED.
      if(status != PlaylistStatus.SAVING)
      {
         if(loader != null)
         {
            if(loader.isRunning() || loader.isPending())
               loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
         }
      }
      if(expander != null)
      {
         if((expander.isRunning() || expander.isPending()))
            expander.cancel();
      }
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if(intent != null)
      {
         final String action = intent.getAction();

         if(ACTION_LOAD.equals(action))
         {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // One day in milliseconds applies when the intent carries no age; createLoadIntent
            // always passes 0 instead.
            final long maxage = intent.getLongExtra(EXTRA_MAX_AGE, 24L*3600L*1000L);
            Playlist p = null;

            // A missing or empty filename fails at once with ERROR_LOADING, before any loader
            // exists.
            if(filename != null && !"".equals(filename))
            {
               p = loadPlaylist(filename, maxage);
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
               return;
            }

            // Any of the three cancel signals wins over the result: even a built playlist is then
            // reported as CANCELLED_LOADING through the error broadcast.
            if(!cancelled &&
                  (loader == null || !loader.isCancelled()) &&
                  (expander == null || !expander.isCancelled()))
            {
               if(p != null)
               {
                  if(p != null)
                  {
                     Intent i = new Intent();
                     i.setAction(BROADCAST_PLAYLIST_LOADED);
                     i.addCategory(Intent.CATEGORY_DEFAULT);
                     // The playlist is made current before the broadcast, so receivers calling
                     // getCurrentPlaylist see it.
                     setCurrentPlaylist(p);
                     i.putExtra(EXTRA_FILENAME, filename);
                     i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                     broadcastManager.sendBroadcast(i);
                  }
               }
               else
               {
                  // Carries whatever status loadPlaylist left, e.g. STALE, NOT_FOUND or
                  // ERROR_LOADING.
                  Intent i = new Intent();
                  i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                  i.addCategory(Intent.CATEGORY_DEFAULT);
                  i.putExtra(EXTRA_STATUS, status.name());
                  i.putExtra(EXTRA_FILENAME, filename);
                  broadcastManager.sendBroadcast(i);
               }

               return;
            }
            else
            {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
            }
         }
         else if(ACTION_EXPAND.equals(action))
         {
            // Expansion works on the static current playlist; with none set, it ends with
            // ERROR_EXPANDING.
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist p = getCurrentPlaylist();

            if(p == null)
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
               return;
            }

            final String playlistId = p.id;
            Playlist newplaylist = null;
            // Each missing extra defaults to 0, which names no resource, so the intent must supply
            // all four array ids.
            final int pfres = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int ptres = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int pdres = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int pTTres = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename still passes the empty check. In that case save follows the flag
            // alone, and savePlaylist then rejects the null name with ERROR_SAVING.
            final boolean save =
                  !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if(cancelled)
            {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, p.id);
               return;
            }
            else if(p != null)
            {
               Resources res = this.getResources();

               if(res != null)
               {
                  // The new list keeps the old id and name and copies annotation, creator, info
                  // and location before the tracks are added.
                  expander = new Playlist.PlaylistExpander(p.id, p.name);

                  if(expander != null)
                  {
                     String[] files = res.getStringArray(pfres);
                     String[] titles = res.getStringArray(ptres);
                     String[] descriptions = res.getStringArray(pdres);
                     String[] trackTypes = res.getStringArray(pTTres);

                     expander.annotation = p.annotation;
                     expander.creator = p.creator;
                     expander.info = p.info;
                     expander.location = p.location;

                     newplaylist =
                           expander.addTracks(files, titles, descriptions, trackTypes).build();
                  }
               }
            }

            // A cancel that arrived during the build discards the new playlist.
            if(expander != null && expander.isCancelled())
            {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlistId);
               return;
            }
            else if(newplaylist != null)
            {
               setStatus(PlaylistStatus.EXPANDED);
               // The order is: notify AudioService, make the list current, broadcast, then
               // optionally save. A save replaces EXPANDED with SAVED or ERROR_SAVING.
               AudioService.onPlaylistExpanded(newplaylist);

               if(newplaylist != null)
               {
                  Intent i = new Intent();
                  i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                  i.addCategory(Intent.CATEGORY_DEFAULT);
                  setCurrentPlaylist(newplaylist);
                  i.putExtra(EXTRA_PLAYLIST_ID, newplaylist.id);
                  broadcastManager.sendBroadcast(i);
               }

               if(save)
                  savePlaylist(newplaylist, filename);

               return;
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, playlistId);
            }
         }
         else if(ACTION_SAVE.equals(action))
         {
            // A null current playlist reaches savePlaylist and comes back as ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist p = getCurrentPlaylist();//TODO May be null
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(p, filename);
         }
         else if(ACTION_CANCEL.equals(intent.getAction()))
         {
            // handled in onStartCommand
         }
      }
   }

   /**
    * Runs on the main thread before the intent is queued, which lets a cancel reach a load or
    * expansion already in onHandleIntent. The cancel intent is still passed to super, and
    * onHandleIntent does nothing with it.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
      {
         cancelled = true;

         if(loader != null)
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

         if(expander != null)
            expander.cancel();

         stopSelf();
      }

      return super.onStartCommand(intent, flags, startId);
   }
}
