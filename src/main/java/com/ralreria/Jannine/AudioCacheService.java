/*
 * Keeps one in-memory audio cache map tied to the current cache file name, and hands loading,
 * saving, per-file updates and downloads to the AudioCacheLoader, AudioCacheSaver,
 * AudioCacheUpdater and FileDownloader services through intents. Their results return as local
 * broadcasts to four inner receivers, which are registered in onCreate and unregistered in
 * onDestroy. Those receivers update cacheMap and the bookkeeping fields, then announce results
 * again as AudioCache.broadcast events. A static name-to-map registry (caches) holds maps while
 * they are saved, loaded or merged. The activeDownloads counter and the pendingDownloads set keep
 * the service in the foreground while downloads run; when the last one ends, the current cache is
 * saved if dirty.
 */
package com.ralreria.Jannine;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.collection.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get a ServiceBinder wrapping this instance. Started clients send AudioCache.action
 * intents, which onStartCommand handles.
 */
public class AudioCacheService
  extends Service
  implements AudioCacheApi
{
  /**
   * Handles AudioCacheLoader results. A result with MERGE_AND_DELETE set answers requestLoad: the
   * loaded map is combined with the current one and its file is removed. A result without the flag
   * answers loadFile and is used only if it is for the current file.
   */
  public class AudioCacheLoaderReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.ralreria.Jannine.AudioCacheLoader.broadcast.LOADED".equals(action))
      {
        String filename = intent.getStringExtra("com.ralreria.Jannine.extra.FILENAME");
        // A LOADED broadcast with a missing or empty filename is ignored.
        if ((filename != null) && (filename.length() > 0)) {
          if (intent.getBooleanExtra("com.ralreria.Jannine.extra.MERGE_AND_DELETE", false))
          {
            // Merge the loaded cache into the current one, then delete its file.
            if (!filename.equals(currentFilename))
            {
              // getCache returns null when caches holds nothing under filename, and then none of
              // the merge steps below run.
              AudioCacheMap loadedMap = AudioCacheService.getCache(filename);
              if (loadedMap != null)
              {
                // The loaded map takes over this service's listeners, so its status changes and
                // file removals are reported like those of the current map.
                loadedMap.removalListener = removalListener;
                loadedMap.statusListener = statusListener;
                // The current map is merged into the loaded one, and the loaded one is then
                // adopted, which keeps the entries of both. The identity check stops a map from
                // being merged into itself.
                if ((loadedMap != cacheMap) && (cacheMap != null)) {
                  loadedMap.merge(cacheMap);
                }
                cacheMap = loadedMap;
                // The merged map is registered under the current file name, not the loaded one, so
                // the current file now points at the combined data.
                AudioCacheService.putCache(currentFilename, cacheMap);
                // getFileStreamPath resolves the name inside the app's private files directory.
                // FileDeleteTask deletes the file off the calling path, and its result is ignored.
                File file = getFileStreamPath(filename);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                  new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                  {
                    @Override
                    public final void onResult(boolean deleted) {}
                  }).execute(new String[] { path });
                }
                // Flagging the merged name makes requestLoad skip it later, so the same file is
                // not merged a second time.
                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                // Dropping the loaded name from caches leaves the merged map reachable only under
                // currentFilename.
                if ((filename.length() > 0) && (caches != null)) {
                  caches.remove(filename);
                }
                // Bumping lastActivityTime makes isDirty true, so the next saveCurrent writes the
                // merged data.
                lastActivityTime = System.currentTimeMillis();
                broadcastLoaded(filename);
              }
            }
          }
          else if (filename.equals(currentFilename))
          {
            // With merge true, switchCache finds the loaded map in caches and merges the in-memory
            // map into it, so edits made during the load survive. If caches has nothing under the
            // name, a fresh empty map is used instead; its loadFile call returns at once while
            // loadingFilename still names this file.
            switchCache(filename, true);
            if (filename.equals(pendingFilename)) {
              pendingFilename = "";
            }
            lastActivityTime = System.currentTimeMillis();
            broadcastLoaded(filename);
            // Clearing loadingFilename only after switchCache lets a later loadFile for the same
            // name start a new load.
            loadingFilename = "";
          }
        }
      }
      else if ("com.ralreria.Jannine.AudioCacheLoader.broadcast.CANCELLED".equals(action))
      {
        String filename = intent.getStringExtra("com.ralreria.Jannine.extra.FILENAME");
        if ((filename != null) && (filename.equals(loadingFilename)))
        {
          broadcastCancelled(filename);
          loadingFilename = "";
        }
      }
      else if ("com.ralreria.Jannine.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
      {
        String filename = intent.getStringExtra("com.ralreria.Jannine.extra.FILENAME");
        // For a merge load, a missing file is recorded so requestLoad does not ask for it again,
        // and no error is broadcast.
        if (intent.getBooleanExtra("com.ralreria.Jannine.extra.MERGE_AND_DELETE", false))
        {
          AudioCacheService.markNotFound(AudioCacheService.this, filename);
        }
        else if ((filename != null) && (filename.equals(loadingFilename)))
        {
          broadcastError();
          loadingFilename = "";
        }
      }
      else if ("com.ralreria.Jannine.AudioCacheLoader.broadcast.ERROR".equals(action))
      {
        String filename = intent.getStringExtra("com.ralreria.Jannine.extra.FILENAME");
        // Errors from merge loads are dropped without any broadcast.
        if ((!intent.getBooleanExtra("com.ralreria.Jannine.extra.MERGE_AND_DELETE", false)) && (filename != null) && (filename.equals(loadingFilename)))
        {
          broadcastError();
          loadingFilename = "";
        }
      }
    }
  }
  
  /**
   * Handles AudioCacheSaver results for the save named in savingFilename. Saved, cancelled and
   * failed saves each free the save slot and start any load held in pendingFilename.
   */
  public class AudioCacheSaverReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.ralreria.Jannine.AudioCacheSaver.broadcast.SAVED".equals(action))
      {
        String filename = intent.getStringExtra("com.ralreria.Jannine.extra.FILENAME");
        if ((filename != null) && (filename.equals(savingFilename)))
        {
          // isDirty compares against the time the save started. Edits made while it ran make the
          // cache dirty again.
          lastSaveTime = saveStartTime;
          broadcastSaved(filename);
          savingFilename = "";
          // A load postponed until the save ended starts now. loadFile already clears
          // pendingFilename when the names match.
          if ((pendingFilename != null) && (pendingFilename.length() > 0))
          {
            loadFile(pendingFilename);
            pendingFilename = "";
          }
        }
      }
      else if ("com.ralreria.Jannine.AudioCacheSaver.broadcast.CANCELLED".equals(action))
      {
        String filename = intent.getStringExtra("com.ralreria.Jannine.extra.FILENAME");
        if ((filename != null) && (filename.equals(savingFilename)))
        {
          // A cancelled save leaves lastSaveTime unchanged, so isDirty gives the same answer as
          // before and a later saveCurrent can try again.
          broadcastCancelled(filename);
          savingFilename = "";
          if ((pendingFilename != null) && (pendingFilename.length() > 0))
          {
            loadFile(pendingFilename);
            pendingFilename = "";
          }
        }
      }
      else if ("com.ralreria.Jannine.AudioCacheSaver.broadcast.ERROR".equals(action))
      {
        String filename = intent.getStringExtra("com.ralreria.Jannine.extra.FILENAME");
        if ((filename != null) && (filename.equals(savingFilename)))
        {
          // A failed save also leaves lastSaveTime unchanged, and only a generic ERROR goes out.
          broadcastError();
          savingFilename = "";
          if ((pendingFilename != null) && (pendingFilename.length() > 0))
          {
            loadFile(pendingFilename);
            pendingFilename = "";
          }
        }
      }
    }
  }
  
  /**
   * Handles AudioCacheUpdater results. FileDownloaderReceiver hands that service the downloads
   * that belong to another cache file. Keys are the download URIs.
   */
  public class AudioCacheUpdaterReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.ralreria.Jannine.AudioCacheUpdater.broadcast.SAVED".equals(action))
      {
        String key = intent.getStringExtra("com.ralreria.Jannine.extra.KEY");
        if ((key != null) && (key.length() > 0))
        {
          String path = intent.getStringExtra("com.ralreria.Jannine.extra.PATH");
          // The autoplay PendingIntent fires before any bookkeeping; a CanceledException is
          // swallowed.
          if (intent.getBooleanExtra("com.ralreria.Jannine.extra.AUTOPLAY", false))
          {
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ralreria.Jannine.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try
              {
                autoplayIntent.send();
              }
              catch (PendingIntent.CanceledException e) {}
            }
          }
          // Only a key still in pendingDownloads counts against activeDownloads; any other key is
          // just reported as downloaded.
          if (isPending(key))
          {
            if (pendingDownloads != null)
            {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            broadcastDownloaded(key, path);
            // When the last active download ends, the current cache is saved if dirty and the
            // foreground notification is removed. The clamp to zero keeps duplicate end events
            // from driving the counter negative.
            activeDownloads -= 1;
            if (activeDownloads <= 0)
            {
              activeDownloads = 0;
              saveCurrent();
              stopForeground(true);
            }
          }
          else
          {
            broadcastDownloaded(key, path);
          }
        }
      }
      else if ("com.ralreria.Jannine.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
      {
        // Cancelled and failed updates only release the download slot; no broadcast goes out for
        // them.
        String key = intent.getStringExtra("com.ralreria.Jannine.extra.KEY");
        if ((key != null) && (key.length() > 0) && (isPending(key)))
        {
          if (pendingDownloads != null)
          {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }
          activeDownloads -= 1;
          if (activeDownloads <= 0)
          {
            activeDownloads = 0;
            saveCurrent();
            stopForeground(true);
          }
        }
      }
      else if ("com.ralreria.Jannine.AudioCacheUpdater.broadcast.ERROR".equals(action))
      {
        String key = intent.getStringExtra("com.ralreria.Jannine.extra.KEY");
        if ((key != null) && (key.length() > 0) && (isPending(key)))
        {
          if (pendingDownloads != null)
          {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }
          activeDownloads -= 1;
          if (activeDownloads <= 0)
          {
            activeDownloads = 0;
            saveCurrent();
            stopForeground(true);
          }
        }
      }
    }
  }
  
  /**
   * Tracks downloads reported by FileDownloader. An event changes cacheMap when its download was
   * started for currentFilename or when the URI is already in cacheMap. A finished download for
   * another cache file is also forwarded to AudioCacheUpdater.
   */
  public class FileDownloaderReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // startDownload and cancelDownload put currentFilename into this extra on the requests they
      // send.
      String cacheFilename = intent.getStringExtra("com.ralreria.Jannine.extra.AUDIO_CACHE_FILENAME");
      // Downloads started for the cache file in use are always handled here.
      boolean isCurrent = (cacheFilename != null) && (cacheFilename.equals(currentFilename));
      if ("com.ralreria.Jannine.FileDownloader.broadcast.DOWNLOADING".equals(action))
      {
        String uri = intent.getStringExtra("com.ralreria.Jannine.extra.FROM_URI");
        // A DOWNLOADING event registers the URI as pending, so its later end event releases a
        // download slot.
        if ((uri != null) && (uri.length() > 0) && ((isCurrent) || (cacheMap.contains(uri))))
        {
          String path = intent.getStringExtra("com.ralreria.Jannine.extra.TO_PATH");
          cacheMap.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
          addPendingDownload(uri);
          broadcastDownloading(uri, path);
        }
      }
      else if ("com.ralreria.Jannine.FileDownloader.broadcast.DOWNLOADED".equals(action))
      {
        String uri = intent.getStringExtra("com.ralreria.Jannine.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0))
        {
          // A URI present in cacheMap is updated here even when its download was for another cache
          // file; such a download is then also forwarded below.
          if ((isCurrent) || (cacheMap.contains(uri)))
          {
            String path = intent.getStringExtra("com.ralreria.Jannine.extra.TO_PATH");
            // The item is marked downloaded and its status moves to DOWNLOADED, which also reaches
            // statusListener.
            cacheMap.setDownloaded(uri, true);
            cacheMap.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
            if (intent.getBooleanExtra("com.ralreria.Jannine.extra.AUTOPLAY", false))
            {
              PendingIntent autoplayIntent = intent.getParcelableExtra("com.ralreria.Jannine.extra.AUTOPLAY_INTENT");
              if (autoplayIntent != null) {
                try
                {
                  autoplayIntent.send();
                }
                catch (PendingIntent.CanceledException e) {}
              }
            }
            // wasPending has to be read before the URI leaves pendingDownloads below, or isPending
            // would return false. A download for the current file counts as pending even if its
            // DOWNLOADING event never arrived.
            boolean wasPending = (isCurrent) || (isPending(uri));
            if (pendingDownloads != null)
            {
              pendingDownloads.remove(uri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            broadcastDownloaded(uri, path);
            if (wasPending)
            {
              activeDownloads -= 1;
              if (activeDownloads <= 0)
              {
                activeDownloads = 0;
                saveCurrent();
                stopForeground(true);
              }
            }
          }
          if (!isCurrent)
          {
            // The download belongs to another cache file; let AudioCacheUpdater record it there.
            String path = intent.getStringExtra("com.ralreria.Jannine.extra.TO_PATH");
            // Nothing is forwarded when the cache filename or the target path is missing or empty.
            if ((cacheFilename != null) && (!cacheFilename.isEmpty()) && (path != null) && (!path.isEmpty()))
            {
              Intent updateIntent = new Intent("com.ralreria.Jannine.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
              if (intent != null) {
                // Copying all original extras first carries the AUTOPLAY flags along; the three
                // puts after it set the filename, key and path for the updater.
                updateIntent.putExtras(intent.getExtras());
              }
              updateIntent.putExtra("com.ralreria.Jannine.extra.AUDIO_CACHE_FILENAME", cacheFilename);
              updateIntent.putExtra("com.ralreria.Jannine.extra.KEY", uri);
              updateIntent.putExtra("com.ralreria.Jannine.extra.PATH", path);
              // From Android 8.0 on, a service started with startForegroundService has to call
              // startForeground shortly after it starts.
              ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
            }
          }
        }
      }
      else if ("com.ralreria.Jannine.FileDownloader.broadcast.PROGRESS".equals(action))
      {
        String uri = intent.getStringExtra("com.ralreria.Jannine.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0) && ((isCurrent) || (cacheMap.contains(uri))))
        {
          long progressBytes = intent.getLongExtra("com.ralreria.Jannine.extra.PROGRESS_BYTES", 0L);
          long totalBytes = intent.getLongExtra("com.ralreria.Jannine.extra.TOTAL_BYTES", 0L);
          String path = intent.getStringExtra("com.ralreria.Jannine.extra.TO_PATH");
          // Show only the file name part of the target path.
          String name = "";
          if (path != null)
          {
            name = path;
            // A forward slash is tried first, and a backslash only when the path has no slash;
            // with neither, the whole path is shown. Example: "dir/sub/track.ogg" shows
            // "track.ogg".
            int separator = path.lastIndexOf('/');
            if (separator < 0) {
              separator = path.lastIndexOf('\\');
            }
            if (separator >= 0) {
              name = path.substring(separator + 1);
            }
          }
          // The shared builder is reused, so each event replaces only the text and the progress
          // values, both cast to int. Posting under the id used by startForeground updates the
          // foreground notification in place.
          Notification notification = getNotificationBuilder().setContentText(name).setProgress((int)totalBytes, (int)progressBytes, false).build();
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
      }
      else if ("com.ralreria.Jannine.FileDownloader.broadcast.CANCELLED".equals(action))
      {
        String uri = intent.getStringExtra("com.ralreria.Jannine.extra.FROM_URI");
        // A URI known only as pending is still released when it is no longer in cacheMap, as after
        // switchFile has replaced the map while a download ran.
        if ((uri != null) && (uri.length() > 0) && ((isCurrent) || (cacheMap.contains(uri)) || (isPending(uri))))
        {
          if ((isCurrent) || (cacheMap.contains(uri))) {
            cacheMap.setStatus(uri, CacheItem.CacheStatus.CANCELLED);
          }
          if ((isCurrent) || (isPending(uri)))
          {
            if (pendingDownloads != null)
            {
              pendingDownloads.remove(uri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            activeDownloads -= 1;
            if (activeDownloads <= 0)
            {
              activeDownloads = 0;
              saveCurrent();
              stopForeground(true);
            }
          }
        }
      }
      else if ("com.ralreria.Jannine.FileDownloader.broadcast.ERROR".equals(action))
      {
        String uri = intent.getStringExtra("com.ralreria.Jannine.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0) && ((isCurrent) || (cacheMap.contains(uri)) || (isPending(uri))))
        {
          if ((isCurrent) || (cacheMap.contains(uri))) {
            cacheMap.setStatus(uri, CacheItem.CacheStatus.ERROR);
          }
          // A non-empty ERROR_MESSAGE goes out in the FILE extra through the one-argument
          // broadcastErrorMessage; otherwise a generic ERROR is sent.
          String message = intent.getStringExtra("com.ralreria.Jannine.extra.ERROR_MESSAGE");
          if ((message != null) && (message.length() > 0)) {
            broadcastErrorMessage(message);
          } else {
            broadcastError();
          }
          if ((isCurrent) || (isPending(uri)))
          {
            if (pendingDownloads != null)
            {
              pendingDownloads.remove(uri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            activeDownloads -= 1;
            if (activeDownloads <= 0)
            {
              activeDownloads = 0;
              saveCurrent();
              stopForeground(true);
            }
          }
        }
      }
    }
  }
  
  /**
   * Set in onCreate. It receives the worker services' results and sends this service's
   * AudioCache.broadcast events.
   */
  LocalBroadcastManager broadcaster;
  /**
   * Name of the cache file that cacheMap belongs to; it stays empty until switchCache sets it.
   */
  private String currentFilename = "";
  private AudioCacheSaverReceiver saverReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * Optional extra receiver of status changes; statusListener calls it only when it is non-null.
   */
  private AudioCacheApi.StatusListener listener;
  /**
   * Time of the last change to cache data; isDirty compares it with lastSaveTime.
   */
  private long lastActivityTime;
  /**
   * Start time of the last save that reported SAVED, not the time that save ended.
   */
  private long lastSaveTime;
  /**
   * Set by startSave, and copied into lastSaveTime when that save reports SAVED.
   */
  private long saveStartTime;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  /**
   * Count of downloads started and not yet ended. Example: two started downloads give 2; the first
   * end event lowers it to 1 and the second to 0, which triggers saveCurrent and stopForeground.
   */
  private int activeDownloads;
  /**
   * URIs with a download in flight. The set is null rather than empty: each removal path resets it
   * to null once it empties, and addPendingDownload creates it again.
   */
  private Set<String> pendingDownloads;
  /**
   * Cache file whose save is in flight, or empty. The saver receiver ignores results for any other
   * name.
   */
  private String savingFilename;
  /**
   * Cache file whose plain load is in flight, or empty; loadFile does not start a second load for
   * the same name.
   */
  private String loadingFilename;
  /**
   * Cache file to load once the running save ends; the saver receiver starts that load and clears
   * this field.
   */
  private String pendingFilename = "";
  /**
   * Static registry of maps by cache file name, so it outlives any one service instance. putCache
   * creates it lazily as a ConcurrentHashMap, and it is null before the first put.
   */
  private static Map<String, AudioCacheMap> caches;
  /**
   * Reports each removal a map performs: a DELETED broadcast on success, and otherwise an ERROR
   * whose message names the path.
   */
  private AudioCacheMap.RemovalListener removalListener = new AudioCacheMap.RemovalListener()
  {
    @Override
    public final void onRemoval(String key, String path, boolean deleted)
    {
      if (deleted) {
        broadcastDeleted(key, path);
      } else {
        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
      }
    }
  };
  /**
   * The cache in use. switchCache and the merge path replace it, and onDestroy sets it to null;
   * most public methods check for null first.
   */
  AudioCacheMap cacheMap = new AudioCacheMap(removalListener);
  /**
   * Every status change counts as activity, which makes isDirty true. The change is rebroadcast as
   * STATUS_CHANGE before the optional listener hears it.
   */
  private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener()
  {
    @Override
    public final void onStatusChanged(String key, CacheItem.CacheStatus status)
    {
      lastActivityTime = System.currentTimeMillis();
      broadcastStatusChange(key, status);
      if (listener != null) {
        listener.onStatusChanged(key, status);
      }
    }
  };
  
  public AudioCacheService() {}
  
  /**
   * Null or empty names are ignored, and a null map removes the entry; the null check matters
   * because ConcurrentHashMap rejects null values.
   */
  public static void putCache(String filename, AudioCacheMap map)
  {
    if ((filename != null) && (filename.length() > 0))
    {
      if (caches == null) {
        caches = new ConcurrentHashMap<>();
      }
      if (caches != null) {
        if (map != null) {
          caches.put(filename, map);
        } else {
          caches.remove(filename);
        }
      }
    }
  }
  
  /**
   * Returns null for a null or empty name, before any putCache, or when nothing is stored under
   * the name.
   */
  public static AudioCacheMap getCache(String filename)
  {
    if ((filename != null) && (filename.length() > 0) && (caches != null)) {
      return caches.get(filename);
    }
    return null;
  }
  
  /**
   * Saves the current map under currentFilename only when isDirty; startSave drops the request
   * when currentFilename is empty.
   */
  private void saveCurrent()
  {
    if (isDirty())
    {
      startSave(currentFilename, cacheMap);
    }
  }
  
  /**
   * Each bind returns a new ServiceBinder around this same instance.
   */
  @Override
  public IBinder onBind(Intent intent)
  {
    return new ServiceBinder<>(this);
  }
  
  /**
   * Each receiver is created and registered only while its field is null, and the save and load
   * slots start empty.
   */
  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
    // Building the channel with low importance and secret lockscreen visibility keeps download
    // progress quiet and off the lock screen.
    notificationManager = ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE));
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }
    // A null map, or the shared AudioCacheMap.EMPTY, is replaced by a new map bound to
    // removalListener.
    if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
      cacheMap = new AudioCacheMap(removalListener);
    }
    // The cacheMap field initializer runs before statusListener exists and passes only
    // removalListener, so the status listener is attached here.
    cacheMap.statusListener = statusListener;
    if (downloaderReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.ralreria.Jannine.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.ralreria.Jannine.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.ralreria.Jannine.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.ralreria.Jannine.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.ralreria.Jannine.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        broadcaster.registerReceiver(downloaderReceiver, filter);
      }
    }
    if (saverReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.ralreria.Jannine.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.ralreria.Jannine.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.ralreria.Jannine.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null)
      {
        broadcaster.registerReceiver(saverReceiver, filter);
        savingFilename = "";
      }
    }
    if (loaderReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.ralreria.Jannine.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.ralreria.Jannine.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.ralreria.Jannine.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.ralreria.Jannine.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null)
      {
        broadcaster.registerReceiver(loaderReceiver, filter);
        loadingFilename = "";
      }
    }
    if (updaterReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.ralreria.Jannine.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.ralreria.Jannine.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.ralreria.Jannine.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        broadcaster.registerReceiver(updaterReceiver, filter);
      }
    }
  }
  
  /**
   * Receivers are unregistered first, so no result can reach a detached map. A final save then
   * runs if the map is dirty, and the map loses its listeners so it no longer calls into this
   * instance.
   */
  @Override
  public void onDestroy()
  {
    if (downloaderReceiver != null)
    {
      broadcaster.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null)
    {
      broadcaster.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFilename = "";
    }
    if (loaderReceiver != null)
    {
      broadcaster.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFilename = "";
    }
    if (updaterReceiver != null)
    {
      broadcaster.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    // saveCurrent runs before cacheMap is nulled, because startSave needs the map to register it
    // in caches.
    saveCurrent();
    if (cacheMap != null)
    {
      cacheMap.statusListener = null;
      cacheMap.removalListener = null;
    }
    cacheMap = null;
    super.onDestroy();
  }
  
  @Override
  public void onLowMemory()
  {
    super.onLowMemory();
  }
  
  /**
   * START does nothing beyond starting the service. SET_ITEM and any unknown action are ignored.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    String action = intent.getAction();
    if (!action.equals("com.ralreria.Jannine.AudioCache.action.START"))
    {
      if (action.equals("com.ralreria.Jannine.AudioCache.action.SAVE_CACHE"))
      {
        String filename = intent.getStringExtra("com.ralreria.Jannine.extra.FILENAME");
        // A missing or empty FILENAME falls back to currentFilename. With ONLY_IF_CHANGED set, the
        // save runs only when isDirty.
        if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {
          filename = currentFilename;
        }
        if ((!intent.getBooleanExtra("com.ralreria.Jannine.extra.ONLY_IF_CHANGED", false)) || (isDirty())) {
          saveFileNamed(filename);
        }
      }
      else if (action.equals("com.ralreria.Jannine.AudioCache.action.LOAD_CACHE"))
      {
        String filename = intent.getStringExtra("com.ralreria.Jannine.extra.FILENAME");
        // The same fallback applies here: an empty or missing FILENAME loads currentFilename.
        loadFile(((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0) ? currentFilename : filename);
      }
      else if (!action.equals("com.ralreria.Jannine.AudioCache.action.SET_ITEM"))
      {
        if (action.equals("com.ralreria.Jannine.AudioCache.action.DOWNLOAD"))
        {
          // The boolean results of startDownload and deleteItem are dropped here.
          startDownload(intent.getStringExtra("com.ralreria.Jannine.extra.FROM_URI"), intent.getBooleanExtra("com.ralreria.Jannine.extra.OVERWRITE", false), intent.getBooleanExtra("com.ralreria.Jannine.extra.AUTOPLAY", false), intent.getParcelableExtra("com.ralreria.Jannine.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.ralreria.Jannine.AudioCache.action.DELETE"))
        {
          deleteItem(intent.getStringExtra("com.ralreria.Jannine.extra.FROM_URI"));
        }
      }
    }
    // The system does not restart the service after killing it.
    return START_NOT_STICKY;
  }
  
  @Override
  public void onTaskRemoved(Intent intent)
  {
    super.onTaskRemoved(intent);
  }
  
  @Override
  public boolean onUnbind(Intent intent)
  {
    return true;
  }
  
  /**
   * Sets a flag in the private AudioCacheService preferences for a name that was merged or
   * missing; nothing in this class clears it. apply() writes to disk asynchronously.
   */
  private static void markNotFound(Context context, String filename)
  {
    if ((filename != null) && (filename.length() > 0))
    {
      // The key prefix "notfound_" must match the one read in requestLoad.
      SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putBoolean("notfound_" + filename, true);
          editor.apply();
        }
      }
    }
  }
  
  /**
   * Adding a URI that is already present leaves the set unchanged.
   */
  private void addPendingDownload(String uri)
  {
    if (pendingDownloads == null) {
      pendingDownloads = new ArraySet<>();
    }
    pendingDownloads.add(uri);
  }
  
  /**
   * Built once and reused. setOnlyAlertOnce stops repeated progress updates from alerting again,
   * and setOngoing keeps the notification from being swiped away.
   */
  private NotificationCompat.Builder getNotificationBuilder()
  {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
    }
    return notificationBuilder;
  }
  
  /**
   * Saves cacheMap under the given name whether or not isDirty is true.
   */
  private void saveFileNamed(String filename)
  {
    startSave(filename, cacheMap);
  }
  
  /**
   * The intent carries only the file name; the map itself is left in caches under that name before
   * the saver starts.
   */
  private void startSave(String filename, AudioCacheMap map)
  {
    if ((filename != null) && (filename.length() > 0) && (map != null))
    {
      // A running save of the same name is not restarted. A save of another name replaces
      // savingFilename, so the saver receiver then ignores the earlier save's results.
      if (filename.equals(savingFilename)) {
        return;
      }
      Intent intent = new Intent(this, AudioCacheSaver.class);
      putCache(filename, map);
      intent.putExtra("com.ralreria.Jannine.extra.FILENAME", filename);
      savingFilename = filename;
      saveStartTime = System.currentTimeMillis();
      ContextCompat.startForegroundService(this, intent);
    }
  }
  
  /**
   * Makes filename current. If caches holds a map for it, that map takes this service's listeners
   * and, when merge is true, absorbs the previous map. Otherwise a new empty map is registered and
   * a load is requested to fill it.
   */
  private void switchCache(String filename, boolean merge)
  {
    AudioCacheMap map = getCache(filename);
    if (map == null)
    {
      cacheMap = new AudioCacheMap(removalListener);
      cacheMap.statusListener = statusListener;
      putCache(filename, cacheMap);
      loadFile(filename);
    }
    else
    {
      map.removalListener = removalListener;
      map.statusListener = statusListener;
      if ((merge) && (cacheMap != null) && (map != cacheMap)) {
        map.merge(cacheMap);
      }
      cacheMap = map;
    }
    // currentFilename changes only after cacheMap has been replaced, in both branches.
    currentFilename = filename;
  }
  
  // True when the cache changed after it was last saved.
  private boolean isDirty()
  {
    return lastActivityTime > lastSaveTime;
  }
  
  /**
   * Asks the loader to merge another cache file into the current one. Names flagged by
   * markNotFound and the current file itself are skipped. Unlike loadFile, it does not set
   * loadingFilename.
   */
  public final void requestLoad(String filename)
  {
    if (filename.length() > 0)
    {
      boolean notFound = false;
      if (filename.length() > 0)
      {
        SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (preferences != null) {
          notFound = preferences.getBoolean("notfound_" + filename, false);
        }
      }
      if ((!notFound) && (!filename.equals(currentFilename)))
      {
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.ralreria.Jannine.extra.FILENAME", filename);
        intent.putExtra("com.ralreria.Jannine.extra.MERGE_AND_DELETE", true);
        startService(intent);
      }
    }
  }
  
  /**
   * Starts a plain load. An empty name, or a load already in flight for the same name, is skipped.
   */
  final void loadFile(String filename)
  {
    if ((filename == null) || (filename.length() <= 0)) {
      return;
    }
    if (filename.equals(loadingFilename)) {
      return;
    }
    Intent intent = new Intent(this, AudioCacheLoader.class);
    intent.putExtra("com.ralreria.Jannine.extra.FILENAME", filename);
    loadingFilename = filename;
    startService(intent);
    // A load that was postponed and is started here no longer has to wait.
    if (filename.equals(pendingFilename)) {
      pendingFilename = "";
    }
  }
  
  /**
   * Three cases. The same name returns at once. With a current name set, the old map is saved
   * under its name and the switch runs without merging. With no current name, the in-memory map is
   * merged into the target's map so its items are kept. A null cacheMap switches without merging.
   */
  public final void switchFile(String filename)
  {
    if (filename.length() > 0)
    {
      if (cacheMap != null)
      {
        if (filename.equals(currentFilename)) {
          return;
        }
        if ((currentFilename != null) && (currentFilename.length() > 0))
        {
          // The old map is handed to the saver under its own name before cacheMap is replaced, so
          // its contents are written out.
          putCache(currentFilename, cacheMap);
          saveFileNamed(currentFilename);
        }
        else
        {
          switchCache(filename, true);
          return;
        }
      }
      switchCache(filename, false);
    }
  }
  
  /**
   * Each broadcast helper sends a local intent with CATEGORY_DEFAULT, so only receivers registered
   * with this LocalBroadcastManager get it.
   */
  final void broadcastLoaded(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.ralreria.Jannine.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ralreria.Jannine.extra.FILENAME", filename);
    broadcaster.sendBroadcast(intent);
  }
  
  final void broadcastCancelled(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.ralreria.Jannine.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ralreria.Jannine.extra.FILENAME", filename);
    broadcaster.sendBroadcast(intent);
  }
  
  private void broadcastSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.ralreria.Jannine.AudioCache.broadcast.SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ralreria.Jannine.extra.FILENAME", filename);
    broadcaster.sendBroadcast(intent);
  }
  
  /**
   * Sends ERROR with an empty FILE extra and no ERROR_MESSAGE.
   */
  final void broadcastError()
  {
    Intent intent = new Intent();
    intent.setAction("com.ralreria.Jannine.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ralreria.Jannine.extra.FILE", "");
    broadcaster.sendBroadcast(intent);
  }
  
  /**
   * The message travels in the FILE extra, not in ERROR_MESSAGE as in the two-argument version.
   */
  private void broadcastErrorMessage(String message)
  {
    Intent intent = new Intent();
    intent.setAction("com.ralreria.Jannine.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ralreria.Jannine.extra.FILE", message);
    broadcaster.sendBroadcast(intent);
  }
  
  /**
   * Carries the item key in FILE and the readable text in ERROR_MESSAGE.
   */
  final void broadcastErrorMessage(String file, String message)
  {
    Intent intent = new Intent();
    intent.setAction("com.ralreria.Jannine.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ralreria.Jannine.extra.ERROR_MESSAGE", message);
    intent.putExtra("com.ralreria.Jannine.extra.FILE", file);
    broadcaster.sendBroadcast(intent);
  }
  
  final void broadcastDownloaded(String uri, String path)
  {
    Intent intent = new Intent();
    intent.setAction("com.ralreria.Jannine.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ralreria.Jannine.extra.FROM_URI", uri);
    intent.putExtra("com.ralreria.Jannine.extra.TO_PATH", path);
    broadcaster.sendBroadcast(intent);
  }
  
  final void broadcastDeleted(String uri, String path)
  {
    Intent intent = new Intent();
    intent.setAction("com.ralreria.Jannine.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ralreria.Jannine.extra.FROM_URI", uri);
    intent.putExtra("com.ralreria.Jannine.extra.TO_PATH", path);
    broadcaster.sendBroadcast(intent);
  }
  
  private void broadcastDownloading(String uri, String path)
  {
    Intent intent = new Intent();
    intent.setAction("com.ralreria.Jannine.AudioCache.broadcast.DOWNLOADING");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ralreria.Jannine.extra.FROM_URI", uri);
    intent.putExtra("com.ralreria.Jannine.extra.TO_PATH", path);
    broadcaster.sendBroadcast(intent);
  }
  
  /**
   * The status is sent as its enum constant name, so receivers can turn it back with valueOf.
   */
  private void broadcastStatusChange(String file, CacheItem.CacheStatus status)
  {
    Intent intent = new Intent();
    intent.setAction("com.ralreria.Jannine.AudioCache.broadcast.STATUS_CHANGE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ralreria.Jannine.extra.STATUS", status.name());
    intent.putExtra("com.ralreria.Jannine.extra.FILE", file);
    broadcaster.sendBroadcast(intent);
  }
  
  /**
   * Starts a download with overwrite and autoplay off and no autoplay intent.
   */
  public final boolean startDownloadSimple(String uri)
  {
    return startDownload(uri, false, false, null);
  }
  
  /**
   * Returns true at once for a URI that is already pending, without counting it again. Otherwise,
   * once the checks below pass, the foreground notification starts and the counter is raised for
   * this download.
   */
  public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
  {
    if (isPending(uri)) {
      return true;
    }
    // A null or empty URI is rejected, as is any call after onDestroy has cleared cacheMap.
    if ((cacheMap == null) || (uri == null) || (uri.length() <= 0)) {
      return false;
    }
    // Without overwrite, an item marked downloaded is reported as ALREADY_IN_CACHE and no download
    // starts, provided its file still exists.
    if ((!overwrite) && (cacheMap.isDownloaded(uri)))
    {
      String path = cacheMap.getPath(uri);
      // The downloaded flag is not enough on its own: if the file is gone, execution falls through
      // and a new download starts.
      if (new File(path).exists())
      {
        cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
        Intent intent = new Intent();
        intent.setAction("com.ralreria.Jannine.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralreria.Jannine.extra.FROM_URI", uri);
        intent.putExtra("com.ralreria.Jannine.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
        return true;
      }
    }
    // Without available storage, nothing is counted and the service does not enter the foreground.
    if (!AudioFragment.isStorageAvailable()) {
      return false;
    }
    Notification notification = getNotificationBuilder().setContentText("").build();
    // The counter goes up before startForeground; the receivers' end events bring it back down.
    activeDownloads += 1;
    startForeground(R.id.audio_download_notification, notification);
    cacheMap.setStatus(uri, CacheItem.CacheStatus.QUEUED);
    // The directory is created and the item gets a file name before getPath is read for TO_PATH,
    // so the path includes that new name.
    new File(cacheMap.getDirectory()).mkdirs();
    String fileName = cacheMap.createFileName(uri);
    cacheMap.setFileName(uri, fileName);
    Intent intent = new Intent(this, FileDownloader.class);
    intent.putExtra("com.ralreria.Jannine.extra.FROM_URI", uri);
    intent.putExtra("com.ralreria.Jannine.extra.TO_PATH", cacheMap.getPath(uri));
    intent.putExtra("com.ralreria.Jannine.extra.ACCEPT_HEADER", "audio/*");
    intent.putExtra("com.ralreria.Jannine.extra.AUTOPLAY", autoplay);
    // This extra lets FileDownloaderReceiver tell downloads for the current file apart from those
    // for a file that has since been switched away from.
    intent.putExtra("com.ralreria.Jannine.extra.AUDIO_CACHE_FILENAME", currentFilename);
    intent.putExtra("com.ralreria.Jannine.extra.TIMESTAMP", System.currentTimeMillis());
    if (autoplayIntent != null) {
      intent.putExtra("com.ralreria.Jannine.extra.AUTOPLAY_INTENT", autoplayIntent);
    }
    intent.putExtra("com.ralreria.Jannine.extra.OVERWRITE", false);
    ArrayList<String> unacceptableTypes = new ArrayList<>();
    unacceptableTypes.add("text/html");
    intent.putStringArrayListExtra("com.ralreria.Jannine.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
    startService(intent);
    // The URI is marked pending after the downloader is started; when the DOWNLOADING event adds
    // it again, the set does not change.
    addPendingDownload(uri);
    return true;
  }
  
  /**
   * A cancel request goes out only for QUEUED or DOWNLOADING items, including items marked by
   * queueDownload. The slot is freed when the downloader reports CANCELLED.
   */
  public final void cancelDownload(String uri)
  {
    if ((cacheMap != null) && (uri != null))
    {
      if (uri.length() <= 0) {
        return;
      }
      CacheItem.CacheStatus status = cacheMap.getStatus(uri);
      if ((status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING))
      {
        Intent intent = new Intent("com.ralreria.Jannine.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.ralreria.Jannine.extra.FROM_URI", uri);
        intent.putExtra("com.ralreria.Jannine.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.ralreria.Jannine.extra.AUDIO_CACHE_FILENAME", currentFilename);
        startService(intent);
      }
    }
  }
  
  /**
   * Marks the uri to be downloaded later: a screen's cache sync starts queued downloads while
   * queueing is enabled.
   */
  public final void queueDownload(String uri)
  {
    if ((cacheMap != null) && (uri != null) && (uri.length() > 0)) {
      cacheMap.setStatus(uri, CacheItem.CacheStatus.QUEUED);
    }
  }
  
  /**
   * Each of these setters does nothing once onDestroy has cleared cacheMap.
   */
  public final void setProgress(String uri, int progress)
  {
    if (cacheMap != null) {
      cacheMap.setProgress(uri, progress);
    }
  }
  
  public final void setItemLoaded(String uri, boolean downloaded)
  {
    if (cacheMap != null) {
      cacheMap.setDownloaded(uri, downloaded);
    }
  }
  
  public final void setItemStatus(String uri, CacheItem.CacheStatus status)
  {
    if (cacheMap != null) {
      cacheMap.setStatus(uri, status);
    }
  }
  
  /**
   * Returns false for a null URI or when no download is pending.
   */
  final boolean isPending(String uri)
  {
    return (pendingDownloads != null) && (uri != null) && (pendingDownloads.contains(uri));
  }
  
  /**
   * Returns true whenever storage is available and the item is marked downloaded, even if nothing
   * was deleted; the result of the actual deletion arrives later through the callback. An item
   * that is not marked downloaded returns false.
   */
  public final boolean deleteItem(final String uri)
  {
    if (cacheMap != null)
    {
      if (uri == null) {
        return false;
      }
      if (uri.length() <= 0) {
        return false;
      }
      if (!AudioFragment.isStorageAvailable()) {
        return false;
      }
      if (cacheMap.isDownloaded(uri))
      {
        final String path = cacheMap.getPath(uri);
        // The callback holds on to this map, so it updates the map the file belonged to even if
        // cacheMap is replaced before the delete finishes.
        final AudioCacheMap map = cacheMap;
        if ((path != null) && (path.length() > 0))
        {
          if (new File(path).exists())
          {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback()
            {
              @Override
              public final void onResult(boolean deleted)
              {
                if (deleted)
                {
                  map.setDownloaded(uri, false);
                  map.setStatus(uri, CacheItem.CacheStatus.READY);
                  broadcastDeleted(uri, path);
                }
                else
                {
                  broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                }
              }
            }).execute(new String[] { path });
            return true;
          }
          // A downloaded flag whose file is already gone is cleared at once, with no DELETED
          // broadcast.
          cacheMap.setDownloaded(uri, false);
          cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
        }
        return true;
      }
    }
    return false;
  }
  
  /**
   * Returns CacheItem.empty() once cacheMap is null.
   */
  public final CacheItem getItem(String uri)
  {
    if (cacheMap != null) {
      return cacheMap.getItem(uri);
    }
    return CacheItem.empty();
  }
  
  /**
   * Returns true if the map has an entry for the URI; containsItem instead checks whether that
   * entry is marked downloaded.
   */
  public final boolean isCached(String uri)
  {
    if (cacheMap != null) {
      return cacheMap.contains(uri);
    }
    return false;
  }
  
  public final boolean containsItem(String uri)
  {
    if (cacheMap != null) {
      return cacheMap.isDownloaded(uri);
    }
    return false;
  }
  
  /**
   * Returns an empty string once cacheMap is null.
   */
  public final String getItemPath(String uri)
  {
    if (cacheMap != null) {
      return cacheMap.getPath(uri);
    }
    return "";
  }
}
