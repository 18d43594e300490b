/*
 * Shows a fixed audio playlist, plays it through a bound AudioService and tracks cached downloads
 * through a bound AudioCacheService. The list is built from resource arrays or, when those need
 * expanding, loaded, expanded and saved by Audio361867_PlaylistManager, whose local broadcasts
 * replace the playlist field. That field is handed to the service with setPlaylist, and hasSameId
 * decides whether the service is playing this list; the service broadcast handler and several
 * controls act on the service only then. onStart binds both services and registers the receivers;
 * onStop saves an expandable list, unbinds and unregisters them. Track info uses managed dialog 3
 * to fetch and dialog 2 to display.
 */
package com.ralreria.Jannine;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.Settings;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralreria.Jannine.AudioService.PlayerState;
import com.ralreria.Jannine.CacheItem.CacheStatus;
import com.ralreria.Jannine.Playlist.AdvanceReason;
import com.ralreria.Jannine.Playlist.PlaylistBuilder;
import com.ralreria.Jannine.Playlist.PlaylistSource;
import com.ralreria.Jannine.Playlist.RepeatMode;
import com.ralreria.Jannine.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the music control buttons and as the row click and context menu
 * listener for PlaylistAdapter, so user actions on the screen arrive through onClick, onItemClick,
 * onCreateItemContextMenu or onContextItemSelected.
 */
public class Audio361867 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Starts at -1, meaning not yet resolved; onCreate replaces it with the app's default accent
     * color, which is passed to AppHelper.getAppName when a share falls back to the app name.
     */
    private int accentColor = -1;

    private static boolean restoreEnabled = true;

    // For browsing to the parent app from this activity:
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Set from the muted toolbar swatch in onToolbarSwatchReady and painted as the background of
     * the music controls; a swatch value of -1 leaves it unchanged.
     */
    private int toolbarColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;

    /**
     * The list shown in the RecyclerView. It is replaced when the playlist manager reports a
     * loaded or expanded list and, on service connection, by the service's own instance when both
     * share an id, so from then on changes made through one are seen by the other.
     */
    private Playlist playlist;
    /**
     * Track index waiting for a ringtone, notification or alarm request to be granted; -1 means
     * nothing is pending. Each outcome of the permission flow resets it together with
     * pendingRequestCode.
     */
    private int pendingTrackIndex = -1;

    /**
     * Set only in onServiceConnected and cleared in onDestroy; each use checks it for null because
     * broadcasts, clicks and list refreshes can arrive before the connection.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioCacheApi cacheHandle;

    /**
     * serviceBound is true between onServiceConnected and onServiceDisconnected or onStop;
     * cacheBound holds the result of bindService and then the connection state; bindRequested
     * covers the gap between asking to bind and the connection arriving, so onStop still unbinds
     * when the connection never came.
     */
    private boolean serviceBound = false;
    private boolean cacheBound = false;
    private boolean bindRequested = false;

    /**
     * True when the track resource arrays must be expanded by the playlist manager rather than
     * read directly. It decides whether the list is saved on stop and reloaded on restart, and
     * survives recreation through the saved instance state.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played once both the service and the playlist are available;
     * onCreate clears it, and it is cleared again whenever that play is attempted.
     */
    private boolean autoPlayPending;
    /**
     * Last text put in the track title view, kept even when the view is missing so
     * onSaveInstanceState can store it and onCreate can put it back.
     */
    private String statusText;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Item whose details the progress dialog is fetching. It is parcelled into the saved state, so
     * a recreated activity still knows the item, and it is cleared when the fetch finishes, fails,
     * is cancelled or the activity is destroyed.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Request code of the pending ringtone action: 1 ringtone, 2 notification sound, 3 alarm
     * sound, the same numbers the context menu uses as group ids and that are passed to
     * requestPermissions; -1 means none.
     */
    private int pendingRequestCode = -1;

    // Track info dialog
    boolean showingTrackInfo;
    /**
     * Background fetch currently filling the track info fields; kept so the progress dialog's
     * cancel listener and onDestroy can cancel it.
     */
    InfoTask infoTask;
    /**
     * Contents of track info dialog 2. The fetch callbacks write them, onPrepareDialog reads them,
     * and onSaveInstanceState stores them so the dialog can show the same text after recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog. Reset to 0 for each new result and read back from
     * the scroll view on save, so a rotated dialog reopens where the user left it.
     */
    int trackInfoScrollY;
    /**
     * Html last reported by a failed stream stats request, compared with a live stream's uri: when
     * they are equal the stream is not fetched again and gets empty stats instead. Declared
     * volatile so a write from the fetch callback is seen by reads on other threads.
     */
    volatile String lastBadHtml;
    /**
     * Root of the inflated info layout, kept so onPrepareDialog and onSaveInstanceState can reach
     * its child views; null until dialog 2 is first created.
     */
    private View trackInfoView;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Read from PodcastPreferences in each onStart; the intents sent to the service here carry
     * player type 0 explicitly.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created lazily and reused, so a new message updates the text of the same toast rather than
     * creating another one.
     */
    private Toast toast = null;

    /**
     * Tints for the controls; applyThemeColors overwrites both, deriving the inactive one from the
     * active one, and the shuffle and repeat icons switch between them to show their mode.
     */
    private int activeColor = 0xdfffffff, inactiveColor = 0xdfffffff;

    /**
     * Each flag gates one context menu entry; showShareIcon instead decides whether the share item
     * sits in the toolbar as an icon or is removed from the options menu.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareIcon = true; // toolbar share icon

    /**
     * Flipped on every blinker tick so the current time alternates between visible and invisible.
     */
    private boolean blinkState = false;

    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays; set when the list is loaded
     * from a saved file or the manager is already at work, and restored from the saved state.
     */
    private boolean needRefreshAction; // True if we added the refresh icon
    /**
     * startProgressWhenReady records a spinner request made before the refresh menu item existed,
     * which onCreateOptionsMenu then applies; retainingInstance is set when a configuration-change
     * instance is retained and cleared again in onPause.
     */
    private boolean startProgressWhenReady, retainingInstance;

    /**
     * Created while the activity is constructed on the main thread, so its posts run there; the
     * fetch callbacks use it to touch dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Screen rotation captured at the end of onCreate; -1 means the display could not be read.
     */
    private int displayRotation = -1;

    // Track to start playing once the service is connected or the playlist is loaded
    private int autoPlayTrack = -1;

    /**
     * The sync task last started; syncCache starts a new one only after this one has finished, and
     * onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    // Blinks the current time while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Does nothing until the current time view has been looked up; otherwise each tick
            // flips visibility from blinkState, so repeated ticks make the time blink.
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Builds "title (artist, album, year)" and omits missing parts. For example, title "A" with
     * year "1999" alone gives "A (1999)". A shareable URL is appended, a missing title falls back
     * to the URL, and a result that is not empty is wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String desc = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist, album = item.album, year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0),
                        hasAlbum = (album != null && album.length() > 0),
                        hasYear = (year != null && year.length() > 0);
                // Parts are joined with commas in the order artist, album, year; for example title
                // A with artist B and year 1999 gives A (B, 1999).
                if (hasArtist || hasAlbum || hasYear) {
                    desc = title + " (";
                    if (hasArtist) {
                        desc += artist;
                        if (hasAlbum) {
                            desc += ", " + album;
                        }
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    } else if (hasAlbum) {
                        desc += album;
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    } else if (hasYear) {
                        desc += year;
                    }
                    desc += ")";
                } else {
                    desc = title;
                }
                String url = item.uri;
                // The uri is appended, after a space, only when the item reports it as shareable,
                // e.g. A (1999) followed by a space and the uri.
                if (item.hasShareableUrl()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += url;
                }
            } else {
                // Without a title the description is just the uri, and only when the uri is not
                // empty; shareability is not checked on this path.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    desc = item.uri;
                }
            }
        }
        // Only a non-empty description is wrapped, so an item with neither title nor uri returns
        // an empty string and the callers fall back to the app name.
        if (desc.length() > 0) {
            desc = getString(R.string.listening_to, desc);
        }
        return desc;
    }

    /**
     * Stores the request, then makes sure external storage can be written before setting the
     * sound. Without the permission it either shows a rationale dialog whose OK button requests
     * it, or requests it at once; the answer arrives in onRequestPermissionsResult under the same
     * code. With the permission already granted it sets the sound immediately and clears the
     * pending state.
     */
    private void handleRingtonePermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                // Requests with the stored code, so
                                                // onRequestPermissionsResult maps it back to
                                                // ringtone, notification or alarm and reads
                                                // pendingTrackIndex.
                                                ActivityCompat.requestPermissions(
                                                        Audio361867.this,
                                                        new String[]{Manifest.permission
                                                                .WRITE_EXTERNAL_STORAGE},
                                                        pendingRequestCode);
                                                break;
                                            // The Cancel button shares this listener, so any
                                            // button other than OK drops the pending request.
                                            default:
                                                pendingRequestCode = -1;
                                                pendingTrackIndex = -1;
                                                break;
                                        }
                                    }
                                },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(
                                    DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                // The pending fields stay set while the dialog is up; one of its listeners or the
                // permission result clears them.
                return;
            } else {
                ActivityCompat.requestPermissions(
                        this, new String[]{Manifest.permission
                                .WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes 1, 2 and 3 select the ringtone, notification and alarm types; any other code
            // sets nothing but still clears the pending state.
            switch (requestCode) {
                case 1:
                    setRingtoneFromMenu(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromMenu(trackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromMenu(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Each cache download, delete or load broadcast triggers a sync so the list rows show the
     * current cache state.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            syncCache();
        }
    }

    // Runs the cache sync unless one is still running
    private void syncCache() {
        // An AsyncTask can run only once, so a new instance is made for each sync. A task that is
        // still pending or running makes the request a no-op rather than queueing it, so
        // broadcasts arriving during a sync do not start a second one.
        if (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED) {
            cacheSyncTask = new CacheSyncTask();
            // Must be set before execute, because doInBackground reads the playlist and both
            // services through this field.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    // The track info fields are new, so the dialog shows them from the top
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralreria.Jannine.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ralreria.Jannine.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts: loaded or expanded lists replace the playlist
     * field, a missing saved list starts an expansion, and an expansion error stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Whether the new list may also be handed to the service with start position 0. It
            // turns false when there is no service or the service holds a list with another id, so
            // a track from another list keeps playing.
            boolean reload = true;
            String action = intent.getAction();
            if ("com.ralreria.Jannine.Audio361867.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                Playlist loadedPlaylist;

                // Only hand the new playlist to the service if it isn't busy with another one
                if (audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().hasSameId(playlist))) {
                    reload = false;
                }

                // Save things which should persist from current list
                RepeatMode oldRepeatMode = getRepeatMode();
                ShuffleMode oldShuffleMode = getShuffleMode();

                // Point to the new playlist
                if ((loadedPlaylist = Audio361867_PlaylistManager.getCurrentPlaylist()) != null) {

                    playlist = loadedPlaylist;
                    // The loaded list would carry its stored modes; the previous ones, which
                    // getRepeatMode and getShuffleMode read from preferences, are put back.
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // Runs before the view refresh so the new list already points at the track the
                    // service is on when rows are drawn.
                    syncWithActivePlaylist(playlist);

                    refreshPlaylistView();

                    // Synch up shuffle/repeat buttons in the UI
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is written back through the manager, which also republishes
                    // it as the current playlist.
                    savePlaylist();
                    // Hands the list over again only when the service was free or already on this
                    // list; syncWithActivePlaylist above may have handed it already.
                    if (reload && audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // A service paused on this list makes the current time blink, as a Paused
                    // state broadcast would.
                    if (audioService != null
                            && isPlayingPlaylist()
                            && audioService.getState()
                            == PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.ralreria.Jannine.Audio361867.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {

                // No saved playlist, build it from the resources
                expandPlaylist();
            } else if ("com.ralreria.Jannine.Audio361867.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.ralreria.Jannine.Audio361867.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                Playlist loadedPlaylist;

                // Only hand the new playlist to the service if it isn't busy with another one
                if (audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().hasSameId(playlist))) {
                    reload = false;
                }

                // Save things which should persist from current list
                RepeatMode oldRepeatMode = getRepeatMode();
                ShuffleMode oldShuffleMode = getShuffleMode();

                // Point to the new playlist:
                if ((loadedPlaylist = Audio361867_PlaylistManager.getCurrentPlaylist()) != null) {
                    // Same steps as for a loaded list, except that the expanded list is not saved
                    // here; the expand request already asks the manager to save after expanding.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncWithActivePlaylist(playlist);

                    refreshPlaylistView();

                    // Synch up shuffle/repeat buttons in the UI
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (reload && audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Ends the spinner that expandPlaylist started, whether or not a list was
                // available.
                hideRefreshProgress();
            } else if ("com.ralreria.Jannine.Audio361867.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The status extra names a PlaylistStatus constant, and valueOf throws
                // IllegalArgumentException for any other name. Only an expansion error changes the
                // screen, by stopping the spinner.
                String status = intent
                        .getStringExtra("com.ralreria.Jannine.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus
                            .valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the service, keeping the track the service is on
    private void syncWithActivePlaylist(Playlist newPlaylist) {
        // Does nothing until the service is connected. With no list in the service the new one is
        // handed over as it is. Otherwise a service list with another id is left alone, and one
        // with the same id passes its current track and player state to the new list before the
        // new list replaces it in the service.
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.checkState();
                // When the service's list matches the activity's current list the index step is
                // skipped and only the player state is copied; the callers pass that same field as
                // the new list.
                if (!activePlaylist.matches(playlist)) {
                    if (!activePlaylist.hasSameId(newPlaylist)) {
                        return;
                    }

                    // Find the service's current track in the new playlist
                    int activeTrack = activePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if the item there is the one the
                    // service reports as current. Otherwise the current item is searched in the
                    // new list, first as the same item and then by uri; a track at index 4 of the
                    // old list that moved to index 5 is found at 5.
                    if (activeTrack == -1
                            || !AudioItem.areSame(
                            activePlaylist.getItem(activeTrack),
                            audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            activeTrack = newPlaylist.indexOf(audioItem);
                            if (activeTrack == -1) {
                                // Didn't find exact match
                                activeTrack = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            activeTrack = -1;
                        }
                    }
                    // A failed search leaves -1, which isValidIndex rejects, so the new list keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(activeTrack)) {
                        newPlaylist.setCurrentIndex(activeTrack);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Reached with a same-id service list or with none; a list with another id returned
            // earlier.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Asks the playlist manager service to read Audio361867_playlist.json, passing how old the
     * saved file may be in milliseconds. The outcome comes back later as a broadcast to
     * PlaylistManagerReceiver: loaded, not loaded or error.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.ralreria.Jannine.Audio361867.PlaylistManager.action.LOAD", null, this,
                Audio361867_PlaylistManager.class);
        intent.putExtra("com.ralreria.Jannine.PlaylistManager.extra.FILENAME",
                "Audio361867_playlist.json");
        intent.putExtra("com.ralreria.Jannine.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * True for a non-null string that differs from the last failing html; a null argument gives
     * false.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Needs a bound cache service and a non-empty name, then checks whether a file exists at the
     * path the service derives for that name.
     */
    private boolean isCachedFilePresent(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getItemPath(filename)).exists();
    }

    /**
     * Receives the stream stats callback and the empty-stats shortcut. It clears the running fetch
     * at once, then on the handler fills the info fields and replaces progress dialog 3 with info
     * dialog 2.
     */
    void showTrackInfo(final AudioItem item,
                               final ListenerStats info) {
        infoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Dismiss "Getting Info" dialog
                            removeDialog(3);
                            String lineend = System
                                    .getProperty("line.separator");
                            String shoutcastInfo = "";
                            // Missing stats, or the shared empty instance compared by reference,
                            // give just the item title. Otherwise a non-empty song title goes
                            // under the item title after two line separators, and online state,
                            // listeners, peak, maximum and bitrate go one per line into the stream
                            // section.
                            if (info != null && info != ListenerStats
                                    .empty()) {
                                String shoutcastTitle = info.getSongTitle();
                                if (shoutcastTitle.length() > 0) {
                                    shoutcastTitle = item.title
                                            + lineend
                                            + lineend
                                            + info.getSongTitle();
                                } else {
                                    shoutcastTitle = item.title;
                                }
                                trackInfoTitle = shoutcastTitle;
                                shoutcastInfo = getString(
                                        info.online != 0
                                                ? R.string.metadata_status_online
                                                : R.string.metadata_status_offline)
                                        + lineend
                                        + getString(
                                        R.string
                                                .metadata_current_listeners,
                                        info.currentListeners,
                                        info.uniqueListeners)
                                        + lineend
                                        + getString(R.string
                                                .metadata_peak_listeners,
                                        info.peakListeners)
                                        + lineend
                                        + getString(R.string
                                                .metadata_max_listeners,
                                        info.maxListeners)
                                        + lineend
                                        + getString(
                                        R.string.metadata_bitrate,
                                        info.bitrate);
                            } else {
                                trackInfoTitle = item.title;
                            }
                            trackInfoShoutcast = shoutcastInfo;
                            // Stream stats carry no artist, album or year, so those sections are
                            // blanked and onPrepareDialog hides them.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";

                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                            isDifferentFromLastHtml(item.uri);
                        }
                    });
        }
    }

    /**
     * Adapts the stream stats download listener: loaded stats go to showTrackInfo, and a message
     * records the returned html so the same uri is not fetched again.
     */
    private class ItemLoadCallback implements
            StreamInfoFetchTask.DownloadListener {

        private AudioItem item;

        public ItemLoadCallback(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onStatsLoaded(ListenerStats stats) {
            showTrackInfo(item, stats);
        }

        @Override
        public void onMessage(String html, int code) {
            lastBadHtml = html;
        }
    }

    /**
     * Receives tags from the asset or file metadata fetch and shows them in dialog 2 on the
     * handler; the item supplies the description, which comes from the playlist rather than the
     * tags.
     */
    private class FileInfoCallback implements
            TrackInfoListener {

        private AudioItem item;

        public FileInfoCallback(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onTrackInfo(final TrackInfo result) {
            // The fetch is over, so the progress dialog's cancel listener has nothing left to
            // cancel.
            infoTask = null;
            pendingTrackInfoItem = null;

            if (handler != null) {
                handler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                // Dismiss "Getting Info" dialog:
                                Audio361867.this.removeDialog(3);

                                String artist = "", album = "", year = "",
                                        title = "";
                                // Empty tags are left blank.
                                if (result != null) {
                                    if (result.title != null && result.title.length() > 0) {
                                        title = result.title;
                                    }
                                    if (result.artist != null && result.artist.length() > 0) {
                                        artist = result.artist;
                                    }
                                    if (result.album != null && result.album.length() > 0) {
                                        album = result.album;
                                    }
                                    if (result.year != null && result.year.length() > 0) {
                                        year = result.year;
                                    }
                                }
                                trackInfoTitle = title;
                                trackInfoArtist = artist;
                                trackInfoAlbum = album;
                                trackInfoYear = year;
                                trackInfoDescription = item.description;
                                trackInfoShoutcast = "";
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
            }
        }
    }

    /**
     * Posted when the progress dialog has no item to fetch; it only closes that dialog.
     */
    private class TrackInfoErrorRunnable implements Runnable {

        @Override
        public void run() {
            removeDialog(3);
        }
    }

    /**
     * Posted when an asset could not be opened; it closes the progress dialog and reports that the
     * selected item could not be read.
     */
    private class ItemInfoRunnable implements Runnable {

        private AudioItem item;

        public ItemInfoRunnable(AudioItem item) {
            this.item = item;
        }

        @Override
        public void run() {
            removeDialog(3);
            Toast.makeText(getApplicationContext(),
                    getString(R.string.error_could_not_get_selected_item),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * True only when the service holds a list that hasSameId as this activity's.
     */
    private boolean isPlayingPlaylist() {
        boolean isPlaying = false;
        if (audioService != null && playlist != null) {
            isPlaying =
                    (playlist.hasSameId(audioService.getPlaylist()));
        }
        return isPlaying;
    }

    /**
     * Holds REPEAT_MODE and PLAYLIST_MODE in a fixed preferences file, separate from the
     * per-activity preferences that hold the list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ralreria.Jannine.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so true is assumed; from API
     * 23 on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT
                >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Only a device reporting PHONE_TYPE_NONE counts as having no radio; without a
     * TelephonyManager the device is treated as having one. The ringtone menu entry and the
     * ringtone type in setRingtoneFromMenu depend on this.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType()
                != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Replaces the refresh icon with a progress view. If the options menu has not been created
     * yet, the request is remembered and onCreateOptionsMenu applies it.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the icon and drops any deferred request, so a spinner asked for earlier is not
     * shown later.
     */
    void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on each call, since onStop clears the field. It is enabled only
     * while the service holds this list; then a prepared player sets the maximum to the duration,
     * fills both time labels and, while playing, schedules seekUpdater a second later. The
     * listener lets a user drag seek the service.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                int duration;
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is filled from the service only when the title view field is
                    // empty, as after onStop or playTrackAt; once looked up, broadcasts keep it
                    // current.
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    // Show current time and total time:
                    int currentPosition = audioService.getPosition();
                    // A position of -1 means the player reports none, so the bar and label show
                    // the start.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(
                                TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // A duration of -1 likewise shows 0:00.
                    duration = audioService.getDuration();
                    setTotalTimeText(
                            ((duration != -1) ? TimeFormatter.format(
                                    duration)
                                    : "0:00"));

                    if (audioService.isPlaying()) {
                        // seekUpdater reschedules itself while playback lasts, so one post here
                        // keeps the bar moving; a call while paused schedules nothing.
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar,
                                                          int progress,
                                                          boolean fromUser) {
                                // Keep the current time text view in sync
                                if (fromUser && audioService != null) {
                                    // Only user drags act. Seeking needs the service to be on this
                                    // list, but the time label follows the drag either way.
                                    if (isPlayingPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(
                                            TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(
                                    SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(
                                    SeekBar seekBar) {
                            }
                        });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Reloads the content ad into the same container onCreate filled.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the two managed dialogs, once per id until removeDialog: 2 is the track info dialog
     * and 3 the indeterminate progress shown while details are fetched. Because showDialog reuses
     * a built dialog, content is filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog progressDialog = null;
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory
                        .inflate(
                                R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int whichButton) {
                                        // Clearing the flag stops onPrepareDialog from refilling
                                        // the dialog and onSaveInstanceState from storing its
                                        // scroll position.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(
                                            DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .create();
                break;

            case 3:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        // Cancelling while a fetch runs stops it, forgets the item
                                        // and removes the dialog so the next request builds a
                                        // fresh one.
                                        if (infoTask != null) {
                                            infoTask.cancel(true);
                                            infoTask = null;
                                            pendingTrackInfoItem = null;
                                            removeDialog(3);
                                        }
                                    }
                                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // With showShareIcon the share item is forced into the toolbar with the share icon;
        // without it the item is removed from the menu.
        if (showShareIcon) {
            MenuItem menuItem;
            menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set, and this reference is what
        // showRefreshProgress and hideRefreshProgress act on; a spinner requested earlier is shown
        // now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Shuffle choices leave handled false, so the base class also receives those items after
        // the mode changes. Repeat choices count as handled only with a playlist present.
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.refresh:
                // The scroll position is saved first so refreshPlaylistView can restore it when
                // the expanded list arrives.
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;

                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
                // Share text prefers the service's now-playing text, skipping the no-track
                // placeholder, plus a shareable uri of the current item. Without a prepared player
                // it describes the playlist's current item instead, and an empty result falls back
                // to the app name.
                String toSend = "";

                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title
                                .equals(getString(R.string.no_track))) {
                            toSend = getString(
                                    R.string.listening_to,
                                    title);
                        }
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUrl()) {
                        if (toSend.length() > 0) {
                            toSend += " ";
                        }
                        toSend += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        toSend = describeItem(currentItem);
                    }
                }
                if (toSend.length() == 0) {
                    toSend = getString(R.string.listening_to,
                            AppHelper
                                    .getAppName(this,
                                            accentColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, toSend);
                startActivity(sendIntent);
                handled = true;
                break;

            case R.id.stop:
                // Sends the stop action to the service class as a started-service command rather
                // than calling the service directly.
                if (audioService != null) {
                    Intent intent = new Intent(audioService
                            .getStopAction(), null, this, audioService
                            .getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                break;
        }

        // Unhandled items are offered to the base class; false results only when it also declines
        // them.
        if (handled) {
            return true;
        } else {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the submenu entries matching the current modes each time the menu opens; any repeat
     * mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem ourMenuItem;
        SubMenu subMenu;

        if ((ourMenuItem = menu.findItem(R.id.shuffle_mode)) != null
                && (subMenu = ourMenuItem.getSubMenu()) != null) {
            int id = (getShuffleMode()
                    == ShuffleMode.SEQUENTIAL)
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on;
            MenuItem item = subMenu.findItem(id);
            if (item != null) {
                item.setChecked(true);
            }
        }

        if ((ourMenuItem = menu.findItem(R.id.repeat_mode)) != null
                && (subMenu = ourMenuItem.getSubMenu()) != null) {
            int id = R.id.repeat_mode_off;
            switch (getRepeatMode()) {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;

                default:
                    id = R.id.repeat_mode_off;
                    break;
            }
            MenuItem item = subMenu.findItem(id);
            if (item != null) {
                item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 come from handleRingtonePermission. A grant sets the sound for the
        // stored track index; a denial or empty result sets nothing. Other codes go to the base
        // class, and the pending request is cleared in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromMenu(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromMenu(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromMenu(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode, final Intent data) {
        // 50 is the request code handleWriteSettingsPermission uses for the system write-settings
        // screen. If writing is now allowed and a request is still pending, the flow continues
        // with the storage permission step; otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    handleRingtonePermission(
                            pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled from the stored fields each time it is shown, and showing dialog 3
        // starts the fetch that will fill them.
        switch (id) {
            case 2:
                // Show Track Info dialog
                if (showingTrackInfo && trackInfoView != null) {
                    // Title
                    TextView textView = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    // An empty or missing title shows the no-title string instead.
                    if (textView != null) {
                        textView.setText(
                                (trackInfoTitle != null
                                        && trackInfoTitle
                                        .length()
                                        > 0)
                                        ? trackInfoTitle
                                        : getString(
                                        R.string.track_has_no_title));
                    }
                    // Artist
                    View heading = trackInfoView
                            .findViewById(R.id.artist_heading),
                            line = trackInfoView
                                    .findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    // Artist, album, year, stream info and description each have a heading,
                    // divider line and text; an empty value hides all three. Each view is checked
                    // for null, so a layout lacking one still works.
                    if (trackInfoArtist != null
                            && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Album
                    heading = trackInfoView
                            .findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    if (trackInfoAlbum != null
                            && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.year_text);
                    if (trackInfoYear != null
                            && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Shoutcast info
                    heading = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null
                            && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Description
                    heading = trackInfoView
                            .findViewById(R.id.description_heading);
                    line = trackInfoView
                            .findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog is laid out,
                            // restoring the saved offset; it only happens when a description is
                            // shown.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView
                                            .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                scrollView.scrollTo(0,
                                                        trackInfoScrollY);
                                            }
                                        });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Fetch the track info in the background
                AudioItem item = pendingTrackInfoItem;
                // Live streams fetch listener stats for the uri unless it last produced bad html,
                // in which case the dialog opens at once with empty stats. Other items read their
                // tags from a bundled asset or from the uri.
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isDifferentFromLastHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            StreamInfoFetchTask.DownloadListener callback =
                                    new com.ralreria.Jannine.ItemLoadCallback(this, item);
                            StreamInfoFetchTask streamTask =
                                    new StreamInfoFetchTask(callback);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        TrackInfoListener callback =
                                new FileInfoCallback(item);
                        if (item.isAsset()) {
                            AssetInfoFetchTask assetTask =
                                    new AssetInfoFetchTask(callback);
                            infoTask = assetTask;
                            try {
                                String path = item.uri;
                                String playlistFolder = playlist.folder;
                                // An asset path is prefixed with the playlist folder when one is
                                // set, e.g. folder music and uri a.mp3 open music/a.mp3; a null or
                                // empty folder opens the uri as is.
                                String fullPath =
                                        (playlistFolder != null
                                                && !"".equals(
                                                playlistFolder))
                                                ? (playlistFolder
                                                + "/" + path)
                                                : path;
                                assetTask.execute(new AssetFileDescriptor[]{
                                        getAssets().openFd(fullPath)});
                            } catch (IOException ioException) {
                                ioException.printStackTrace();
                                infoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(
                                            new com.ralreria.Jannine.ItemInfoRunnable
                                                    (this, item));
                                }
                            }
                        } else {
                            FileInfoFetchTask fileTask =
                                    new FileInfoFetchTask(callback);
                            infoTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(
                            new com.ralreria.Jannine.TrackInfoErrorRunnable(this));
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position and playback index are written each time the screen leaves the
        // foreground, so restoreListPosition finds them next time.
        savePlaylistPosition();

        retainingInstance = false;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, together with the list's
     * player state and current index; commit writes synchronously. Nothing is saved before the
     * layout manager exists.
     */
    private void savePlaylistPosition() {
        int listIndex;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        ed.putString("playerState",
                                playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the list, updates the icon and stores the mode in
     * preferences, which getRepeatMode reads first; a non-empty message is also shown as a toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both ending
     * tinted activeColor; OFF and anything else use the plain drawable tinted inactiveColor.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(
                R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(
                            activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(
                            activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SHUFFLE only changes the tint to activeColor and keeps the current drawable; SEQUENTIAL and
     * anything else set the shuffle drawable tinted inactiveColor.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton indicatorShuffle = (ImageButton) findViewById(
                R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources()
                            .getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicatorShuffle.setImageDrawable(getResources()
                            .getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The stored REPEAT_MODE wins, defaulting to OFF when nothing is stored; valueOf throws
     * IllegalArgumentException if the stored name is not a RepeatMode constant. The list, service
     * and OFF fallbacks are used only when no preferences object is available.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = RepeatMode
                    .valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same rules as getRepeatMode, with key PLAYLIST_MODE and default SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Sets the mode on the activity's list and on the service's list, shuffling each when turning
     * shuffle on. The service's list is shuffled only when its order differs from the activity's,
     * so when both fields point to the same instance it is shuffled once, not twice.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist activePlaylist = null;
        if (audioService != null) {
            activePlaylist = audioService.getPlaylist();
        }
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!activePlaylist.hasSameOrder(playlist)) {
                        activePlaylist.shuffle();
                    }
                } else {
                    activePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast starts with empty text and is reused for every message.
            if (toast == null) {
                toast = Toast.makeText(this, "",
                        Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument;
     * dismissing by back or an outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(
            final String messageText,
            final DialogInterface.OnClickListener onClickListener,
            final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(messageText)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * At most one of play and pause is visible. Pause shows only while the service is playing this
     * list; a service playing another list shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands this list to the service and starts it at the list's current index, or 0
            // without a list.
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play current playlist:
                    audioService.setPlaylist(
                            playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService
                            .getPlayAction(), null, this, audioService
                            .getClass());
                    int trackNum =
                            (playlist != null
                                    ? playlist.getCurrentIndex()
                                    : 0);
                    intent.putExtra("com.ralreria.Jannine.extra.TRACK_INDEX", trackNum);
                    intent.putExtra("com.ralreria.Jannine.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService
                            .getPauseAction(), null, this, audioService
                            .getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService
                            .getStopAction(), null, this, audioService
                            .getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Go to previous track in playlist
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService
                            .getPreviousAction(), null, this, audioService
                            .getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Go to next track in playlist
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService
                            .getNextAction(), null, this, audioService
                            .getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(
                            AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                ShuffleMode shuffleMode = getShuffleMode();
                // Toggles between sequential and shuffle, announcing the new mode in a toast.
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each step.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(
                                RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(
                                RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(
                                RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Sets up views and listeners, restores dialog and list state from a saved bundle, then builds
     * the playlist directly, asks the manager to load the saved one, or waits for the manager
     * already at work. Binding to the services is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Call the method in the parent class. It will set the toolbar.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio361867_activity_title);

        // Inflate music controls
        ViewStub stub = (ViewStub) findViewById(
                R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);

            // With NO_ID the inflated root keeps the id set in its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(
                R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(
                R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The layout must contain the recycler, which unlike the other views is used without a
        // null check. The layout manager is kept for saving and restoring the scroll position.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppHelper.getDefaultAccentColor(this);
        }

        boolean playWhenPrepared = false;
        // Reads back what onSaveInstanceState wrote, under the same keys; absent keys give null,
        // false or 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(
                    "ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState
                    .getParcelable("GettingTrackInfo");
            trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);

            // True when a track info fetch was in progress at save time; it or a visible info
            // dialog makes the saved list load with max age 0 instead of one day.
            playWhenPrepared = (pendingTrackInfoItem != null);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            startProgressWhenReady =
                    savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState
                    .getBoolean("NeedRefreshAction");

            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A caller can ask for a track to start by index; -1 means none. It is played once the
            // service connects or the list refreshes.
            autoPlayTrack =
                    intent.getIntExtra(
                            "AutoPlayTrack",
                            -1);
            intent.getBooleanExtra(
                    "fromNotification",
                    false);
        }

        autoPlayPending = false;
        // When the manager is idle the activity decides itself: a non-expandable list is built
        // synchronously from the resource arrays and shown, while an expandable one is loaded from
        // the saved file.
        if (!Audio361867_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio361867_track_types,
                            R.array.Audio361867_track_files);

            if (!playlistExpandable) {
                // Build the playlist from the resources
                PlaylistBuilder playlistBuilder = new PlaylistBuilder(
                        this);
                playlistBuilder.path =
                        "Audio361867/playlist_828760_633959_361867";
                playlistBuilder = playlistBuilder.addTracks(
                        this,
                        R.array.Audio361867_track_files,
                        R.array.Audio361867_track_titles,
                        R.array.Audio361867_track_descriptions,
                        R.array.Audio361867_track_types);
                playlistBuilder.source =
                        PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode =
                        getShuffleMode();
                playlistBuilder.repeatMode =
                        getRepeatMode();
                // The class name is the playlist id, which hasSameId() comparisons with the
                // service's list rely on.
                playlistBuilder.ownerClassName =
                        getClass().getName();
                playlist = playlistBuilder.build();
                refreshPlaylistView();
            } else {
                // Load the saved playlist
                needRefreshAction = true;
                boolean expired = !showingTrackInfo && !playWhenPrepared;
                // One day is 1000 × 60 × 60 × 24 = 86,400,000 ms.
                long maxAge = expired ? (1000L * 60 * 60 * 24)
                        : 0;
                loadPlaylist(maxAge);
            }
        } else {
            // While the manager is busy its pending broadcast will deliver the list. Only a fresh
            // start works out expandability here, since a recreated activity got it from the
            // bundle; an expansion in progress shows the spinner.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(
                                this,
                                R.array.Audio361867_track_types,
                                R.array.Audio361867_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio361867_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Allow hardware Volume keys to control media stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display =
                ((WindowManager) getSystemService(
                        Context.WINDOW_SERVICE))
                        .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the colors from the toolbar theme; the toolbar swatch
        // callback may call it again with a real accent.
        applyThemeColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info fetch and drops the service reference, so later callbacks see no
        // service.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Keys here must match the ones onCreate reads, including LastBad7Html. The item is stored
        // only while a fetch is pending.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo",
                    pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo",
                showingTrackInfo);

        // The scroll offset is read from the live dialog so a rotated info dialog reopens at the
        // same place.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView =
                    trackInfoView.findViewById(
                            R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY",
                        trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);

        savedInstanceState.putString("TrackInfoShoutcast",
                trackInfoShoutcast);

        savedInstanceState.putString("TrackInfoDescription",
                trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction",
                needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining an instance; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * statusText is updated even when the view cannot be found, so the text survives recreation;
     * the view is looked up once and cached until onStop.
     */
    private void setTrackTitleText(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(
                    R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed. The manager's stored status picks the path:
        // EXPANDED expands again, SAVED reloads the file if it is no older than one day.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio361867_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final long maxAge = (1000L * 60 * 60 * 24);
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Reads the player type, binds both services, registers the four receivers and refreshes the
     * seek bar. Each receiver is created only when its field is null, which onStop restores, so a
     * start after a stop never registers twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService
        if (!serviceBound && !bindRequested) {
            // bindRequested blocks a second bind while the first connection is still pending;
            // onStop clears it together with serviceBound.
            bindRequested = true;
            // The start action and player type travel in the bind intent; BIND_AUTO_CREATE creates
            // the service if needed.
            Intent audioIntent = new Intent("com.ralreria.Jannine.audio.action.START",
                    null, this, AudioService.class);
            audioIntent.putExtra("com.ralreria.Jannine.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioConnection,
                    BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // bindService returns whether binding could start, so a failed bind leaves cacheBound
            // false and is tried again on the next start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    BIND_AUTO_CREATE);
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralreria.Jannine.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.ralreria.Jannine.AudioCache.broadcast.DELETED");
            filter.addAction("com.ralreria.Jannine.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // All receivers go through the local broadcast manager, so only broadcasts sent inside
        // this app reach them.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.ralreria.Jannine.broadcast.STATE_CHANGED");
            filter.addAction("com.ralreria.Jannine.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ralreria.Jannine.broadcast.POSITION_CHANGED");
            filter.addAction("com.ralreria.Jannine.broadcast.TRACK_CHANGED");
            filter.addAction("com.ralreria.Jannine.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        filter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.ralreria.Jannine.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ralreria.Jannine.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        filter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.ralreria.Jannine.Audio361867.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralreria.Jannine.Audio361867.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralreria.Jannine.Audio361867.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralreria.Jannine.Audio361867.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralreria.Jannine.Audio361867.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver =
                    new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        filter);
            }
        }

        // With no service connected yet it only disables the bar; onServiceConnected calls it
        // again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager already reports it saving or
        // expanding.
        if (playlistExpandable && !Audio361867_PlaylistManager
                .isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync loop checks isCancelled between tracks, so cancelling stops it before the next
        // track.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The service is no longer required
        if (serviceBound || bindRequested) {
            // bindRequested covers a bind whose connection has not arrived yet, which still has to
            // be unbound.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager
                    .unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager
                    .unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Forgetting the views makes updateSeekBar and setTrackTitleText look them up again after
        // the next start.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * The intent carries only the file name, so the list itself is passed through
     * setCurrentPlaylist before the SAVE request starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ralreria.Jannine.Audio361867.PlaylistManager.action.SAVE",
                null, this, Audio361867_PlaylistManager.class);
        intent.putExtra("com.ralreria.Jannine.PlaylistManager.extra.FILENAME",
                "Audio361867_playlist.json");
        Audio361867_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Selects the position and, when the adapter has an item there and the service is connected,
     * hands the list to the service with auto-resume off and starts playback at that index. The
     * title view is forgotten so the next updateSeekBar fills it from the service.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem =
                (adapter != null)
                        ? adapter.getItem(
                        position)
                        : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService
                        .setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent play = new Intent(audioService
                        .getPlayAction(), null, this, audioService
                        .getClass());
                play.putExtra("com.ralreria.Jannine.extra.TRACK_INDEX", position);
                startService(play);
                trackTitleView = null;
                // Without a live connection it binds again with the play intent so the controls
                // catch up when the connection arrives; a bound service updates the seek bar at
                // once.
                if (!serviceBound) {
                    bindRequested = true;
                    // Bind playback service to this activity
                    bindService(play, audioConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Updates the player controls from service broadcasts, but ignores every broadcast while the
     * service holds another list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                // Not playing playlist
                return;
            }

            if ("com.ralreria.Jannine.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent
                        .getStringExtra("com.ralreria.Jannine.extra.STATE");
                intent.getIntExtra(
                        "com.ralreria.Jannine.extra.PLAYER_TYPE",
                        0);
                // valueOf requires the state extra to name a PlayerState constant.
                PlayerState playerState = PlayerState.valueOf(stateName);
                switch (playerState) {
                    // Playing and Preparing stop the blinker and show the time; Preparing also
                    // resets the bar and shows the service's title. Paused starts blinking.
                    // Stopped resets the bar and clears a title that is not the no-track text.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(
                                    audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null
                                && !statusText.equals(getString(
                                R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after each state change so they reflect the new player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ralreria.Jannine.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while the seek bar is cached.
                if (seekBar != null) {
                    // Update the progress bar
                    final int position = intent
                            .getIntExtra("com.ralreria.Jannine.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ralreria.Jannine.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the now playing title text view
                String nowPlayingText = intent.getStringExtra(
                        "com.ralreria.Jannine.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track string. When the player is stopped and the
                // title is not already that string, the title is blanked instead, as the Stopped
                // state does.
                if (nowPlayingText == null
                        || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if ((audioService != null)
                            && (audioService.getState()
                            == PlayerState.Stopped)) {
                        if (statusText != null
                                && !statusText.equals(getString(
                                R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitleText(nowPlayingText);
            } else if ("com.ralreria.Jannine.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ralreria.Jannine.broadcast.ERROR".equals(action)) {
                // Update the status text view:
                final String message = intent.getStringExtra(
                        "com.ralreria.Jannine.extra.ERROR_MESSAGE");
                // Errors replace the title text; a missing message leaves it.
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    private ServiceConnection audioConnection =
            new ServiceConnection() {
                // Runs when the bind completes: stores the service, refreshes controls, then
                // reconciles lists. A non-empty service list with the same id is adopted so both
                // share one instance, an empty or absent one receives this list, and a non-empty
                // list with another id keeps playing. A requested autoplay starts afterwards.
                @Override
                public void onServiceConnected(ComponentName className,
                                               IBinder service) {
                    // We've bound to AudioService, cast the IBinder and get
                    // AudioService instance
                    final ServiceBinder binder =
                            (ServiceBinder) service;
                    audioService = (AudioService) binder
                            .serviceRef.get();

                    serviceBound = true;

                    updateSeekBar();

                    if (audioService
                            .getState()
                            == PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }

                    // Ensure activity's playlist matches service's:
                    if (playlist != null && audioService != null) {
                        Playlist activePlaylist = audioService.getPlaylist();
                        if (activePlaylist != null
                                && activePlaylist.size() != 0) {
                            // Hang on to the playlist that's active,
                            // if new playlist hasn't changed
                            if (playlist.hasSameId(activePlaylist)) {
                                playlist = activePlaylist;
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                final PlaylistAdapter adapter = (PlaylistAdapter)
                                        recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(activePlaylist);
                                }
                            }
                        } else {
                            // Use the new playlist
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                        }

                        // An explicit track wins over the pending first-track play; both are
                        // consumed here.
                        if (autoPlayTrack >= 0) {
                            playTrackAt(autoPlayTrack);
                            autoPlayTrack = -1;
                            autoPlayPending = false;
                        } else if (autoPlayPending) {
                            playTrackAt(0);
                            autoPlayPending = false;
                        }
                    }

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    // Only the flag changes; the service reference stays until onDestroy.
                    serviceBound = false;
                }
            };

    private ServiceConnection cacheConnection =
            new ServiceConnection() {
                // Stores the cache service, switches it to audio_cache.dat, asks it to load
                // Audio361867_cache.dat and then runs a sync of the list against it.
                @Override
                public void onServiceConnected(ComponentName className,
                                               IBinder service) {
                    // We've bound to AudioCacheService,
                    // cast the IBinder and get AudioCacheService instance:
                    final ServiceBinder binder =
                            (ServiceBinder) service;
                    audioCacheService =
                            (AudioCacheService)
                                    binder.serviceRef.get();
                    cacheBound = true;

                    audioCacheService.switchFile(
                            "audio_cache.dat");
                    audioCacheService.requestLoad(
                            "Audio361867_cache.dat");
                    syncCache();
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    cacheBound = false;
                    cacheHandle = null;
                }
            };

    // Brings the cache state of each playlist item in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by syncCache before execute; the task reads the playlist and services through it.
         */
        Audio361867 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object modified) {
            // doInBackground always returns a non-null Boolean. Rows are redrawn only when a cache
            // entry changed and the task was not cancelled.
            Boolean boolVal = (Boolean) modified;
            if (!isCancelled() && boolVal && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            // Needs a list and a connected cache service; otherwise nothing changes and false is
            // returned.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean prefetchEnabled = CacheSettings.isQueueEnabled();

                if (activity.audioService != null) {
                    // The active item is only taken from the service when this activity's playlist
                    // is the one the service holds. Otherwise AudioItem.empty() stands in, so
                    // matches never matches a track from another list.
                    boolean playlistIsActive =
                            activity.playlist.hasSameId(activity.audioService.getPlaylist());
                    AudioItem activeAudioItem =
                            (playlistIsActive)
                                    ? activity.audioService.getCurrentItem()
                                    : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int ctr = 0;
                         ctr < trackCount
                                 && !isCancelled();
                         ctr++) {
                        AudioItem audioItem =
                                activity.playlist.getItem(ctr);
                        if (audioItem != null) {
                            String itemUri = audioItem.uri;
                            boolean isActiveAudioItem =
                                    audioItem.matches(activeAudioItem);
                            if (activity.audioCacheService.isCached(itemUri)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(itemUri);
                                // A loaded entry whose file is gone, or any loaded entry while
                                // caching is off, is marked unloaded. A downloaded entry not yet
                                // loaded becomes loaded if its file exists with caching on, and
                                // returns to NONE otherwise.
                                if (cacheItem.loaded) {
                                    if (!(cachingEnabled
                                            && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService
                                                .setItemLoaded(itemUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status
                                        == CacheStatus.DOWNLOADED) {
                                    if (cachingEnabled
                                            && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService
                                                .setItemLoaded(itemUri, true);
                                    } else {
                                        activity.audioCacheService
                                                .setItemStatus(itemUri, CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheStatus cacheStatus = cacheItem.status;
                                // With prefetch on, a queued downloadable track that is not a live
                                // stream starts downloading. An entry still marked playing or
                                // streaming that is no longer the active item becomes STOPPED.
                                if (prefetchEnabled
                                        && cacheStatus == CacheStatus.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService
                                                .startDownloadSimple(audioItem.uri);
                                    }
                                } else if ((cacheStatus == CacheStatus.PLAYING
                                        || cacheStatus == CacheStatus.STREAMING)
                                        && (!playlistIsActive
                                        || !isActiveAudioItem)) {
                                    activity.audioCacheService
                                            .setItemStatus(itemUri, CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The active item's entry mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and left as it is when the player
                            // is neither.
                            if (playlistIsActive
                                    && isActiveAudioItem) {
                                CacheStatus activeStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activeStatus = CacheStatus.STREAMING;
                                    } else {
                                        activeStatus = CacheStatus.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activeStatus = CacheStatus.PAUSED;
                                }
                                activity.audioCacheService
                                        .setItemStatus(itemUri, activeStatus);
                                changed = true;
                            }
                        }
                    }

                } else {
                    // Without a service only the loaded and downloaded checks run; entries that
                    // need no change are skipped so they do not set changed.
                    int trackCount = activity.playlist.size();
                    for (int ctr = 0;
                         ctr < trackCount
                                 && !isCancelled();
                         ctr++) {
                        AudioItem audioItem =
                                activity.playlist.getItem(ctr);
                        if (audioItem != null) {
                            String itemUri = audioItem.uri;
                            if (activity.audioCacheService.isCached(itemUri)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(itemUri);
                                if (cacheItem.loaded) {
                                    if (cachingEnabled
                                            && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService
                                            .setItemLoaded(itemUri, false);
                                } else {
                                    if (cacheItem.status != CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled
                                            && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService
                                                .setItemLoaded(itemUri, true);
                                    } else {
                                        activity.audioCacheService
                                                .setItemStatus(itemUri, CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return new Boolean(changed);
        }
    }

    /**
     * Creates the adapter on first use, later just gives it the current list, then restores the
     * scroll position. With a list and a service, a pending autoplay starts only when the service
     * is stopped or paused on another list, so this list is not restarted while playing or paused.
     */
    void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(Audio361867.this,
                    this, this,
                    playlist,
                    R.layout.audio_list_row_audio361867);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter audioAdapter =
                    (PlaylistAdapter) adapter;
            if (audioAdapter != null) {
                audioAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Start a pending auto-play track unless the service is busy with this playlist
        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            boolean playlistIsActive =
                    playlist.hasSameId(audioService.getPlaylist());
            if (audioService.isStopped()
                    || (audioService.isPaused()
                    && !playlistIsActive)) {
                playTrackAt(autoPlayTrack);
            }
            // The requested track is consumed even when the service was busy, so it is not played
            // later.
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            boolean playlistIsActive =
                    playlist.hasSameId(audioService.getPlaylist());
            if (audioService.isStopped()
                    || (audioService.isPaused()
                    && !playlistIsActive)) {
                playTrackAt(0);
            }
        } else {
            return;
        }
        autoPlayPending = false;
    }

    /**
     * Scrolls to the row saved by savePlaylistPosition, or to the top when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Publishes a list built with this activity's path, source, modes and owner but no tracks
     * added, then asks the manager to expand the resource arrays, passed as resource ids, and save
     * the result to Audio361867_playlist.json. The result arrives as an expanded or error
     * broadcast, and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.ralreria.Jannine.Audio361867.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio361867_PlaylistManager.class);
        PlaylistBuilder playlistBuilder =
                new PlaylistBuilder(this);
        playlistBuilder.path =
                "Audio361867/playlist_828760_633959_361867";
        playlistBuilder.source = PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio361867_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.ralreria.Jannine.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio361867_track_files);
        intent.putExtra("com.ralreria.Jannine.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio361867_track_titles);
        intent.putExtra("com.ralreria.Jannine.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio361867_track_descriptions);
        intent.putExtra("com.ralreria.Jannine.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio361867_track_types);
        intent.putExtra("com.ralreria.Jannine.PlaylistManager.extra.FILENAME",
                "Audio361867_playlist.json");
        intent.putExtra(
                "com.ralreria.Jannine.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        showRefreshProgress();
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions mean no row, so they are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses its group id for the action and the track position as item id, which
        // onContextItemSelected decodes. The info entry needs an item; the ringtone entry also
        // needs a phone radio.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneMenu && hasPhoneRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // The menu item id is the track index, the group id selects the action
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Items with id -1 carry no track and go to the base class.
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int menuItemGroupId = menuItem.getGroupId();

        switch (menuItemGroupId) {
            case 6: // Track info
                if (playlist != null) {
                    AudioItem item =
                            playlist.getItem(trackIndex);
                    if (item != null) {
                        item.type.isLiveStream();
                        // The item is stored before showDialog(3) because onPrepareDialog reads it
                        // to start the fetch.
                        pendingTrackInfoItem = item;
                        showDialog(3);
                    }
                }
                return true;

            case 1: // Ringtone
                if (showRingtoneMenu) {
                    // Without write-settings access the user is first sent to the system screen;
                    // onActivityResult then resumes with the storage permission step.
                    if (canWriteSettings()) {
                        handleRingtonePermission(1, trackIndex);
                    } else {
                        handleWriteSettingsPermission(
                                1, trackIndex);
                    }
                }
                return true;

            case 2: // Notification sound
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(2, trackIndex);
                    } else {
                        handleWriteSettingsPermission(
                                2, trackIndex);
                    }
                }
                return true;

            case 3: // Alarm sound
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(3, trackIndex);
                    } else {
                        handleWriteSettingsPermission(
                                3, trackIndex);
                    }
                }
                return true;

            case 4: // Share
                if (showShareMenu) {
                    // Shares the track's description, or the app name when it gives none; a
                    // missing item or list shows an error toast instead.
                    Intent activityIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String toSend = describeItem(audioItem);
                            if (toSend.length() == 0) {
                                toSend = getString(
                                        R.string.listening_to,
                                        AppHelper
                                                .getAppName(this,
                                                        accentColor));
                            }

                            Intent sendIntent =
                                    new Intent(
                                            Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT,
                                    toSend);
                            activityIntent = sendIntent;
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (activityIntent != null) {
                        startActivity(activityIntent);
                    }
                }
                return true;

            case 11: // Stream (download and play)
                if (playlist != null) {
                    final AudioItem audioItem =
                            playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        // Builds a play intent carrying the track index, playlist id, manager
                        // preferences name, title and a pending load intent for the saved list,
                        // and wraps it in a PendingIntent. The cache service downloads the uri and
                        // gets that PendingIntent to start playback once the file is cached,
                        // directly when bound or through a DOWNLOAD command otherwise.
                        int requestId = IdGenerator.nextId();
                        Playlist tempPlaylist = playlist;
                        String title = audioItem.title;

                        // Intent to play the track once it is cached
                        Intent intentPlay = new Intent(
                                "com.ralreria.Jannine.audio.action.PLAY",
                                null, this,
                                AudioService.class);
                        intentPlay.putExtra(
                                "com.ralreria.Jannine.extra.TRACK_INDEX",
                                trackIndex);
                        intentPlay.putExtra(
                                "com.ralreria.Jannine.extra.PLAYER_TYPE",
                                0);
                        if (tempPlaylist != null) {
                            intentPlay.putExtra(
                                    "com.ralreria.Jannine.extra.PLAYLIST_ID",
                                    tempPlaylist.id);
                        }
                        intentPlay.putExtra("com.ralreria.Jannine.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio361867_PlaylistManager.getPrefsName());
                        if (title != null
                                && !title.isEmpty()) {
                            intentPlay.putExtra(
                                    "com.ralreria.Jannine.extra.TITLE",
                                    title);
                        }
                        // Get an intent to load playlist
                        Intent intentPlaylistManager =
                                Audio361867_PlaylistManager
                                        .createLoadIntent(this,
                                                "Audio361867_playlist.json");
                        // Each PendingIntent gets its own request id from IdGenerator, so one made
                        // for another track does not replace this one.
                        intentPlay.putExtra(
                                "com.ralreria.Jannine.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        IdGenerator.nextId(),
                                        intentPlaylistManager,
                                        0));

                        PendingIntent pendingIntent =
                                PendingIntent.getService(this,
                                        requestId,
                                        intentPlay, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService
                                        .startDownload(
                                                audioItem.uri,
                                                false,
                                                true,
                                                pendingIntent);
                            } else {
                                final Intent cacheIntent = new Intent(
                                        "com.ralreria.Jannine.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra(
                                        "com.ralreria.Jannine.extra.FROM_URI",
                                        audioItem.uri);
                                cacheIntent.putExtra("com.ralreria.Jannine.extra.AUTOPLAY",
                                        true);
                                cacheIntent.putExtra(
                                        "com.ralreria.Jannine.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // A null PendingIntent means no download was started, which a toast
                        // reports.
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;

            case 12: // Download
                if (playlist != null) {
                    final AudioItem audioItem =
                            playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        // A bound service downloads directly; otherwise the download goes through
                        // a started DOWNLOAD command without autoplay.
                        if (audioCacheService != null) {
                            audioCacheService.startDownloadSimple(
                                    audioItem.uri);
                            return true;
                        }
                        final Intent cacheIntent = new Intent(
                                "com.ralreria.Jannine.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        cacheIntent.putExtra(
                                "com.ralreria.Jannine.extra.FROM_URI",
                                audioItem.uri);
                        cacheIntent.putExtra("com.ralreria.Jannine.extra.AUTOPLAY",
                                false);
                        startService(cacheIntent);
                        return true;
                    }
                }
                return true;

            case 13: // Cancel download
                // Cancelling needs the bound cache service; without it the item is left as it is.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem =
                            playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;

            case 14:
            case 15: // Play
                playTrackAt(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16: // Pause
                // Pause and stop act only on the track the service is currently on from this list;
                // other rows are ignored.
                if (audioService != null && playlist != null
                        && playlist.hasSameId(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService
                            .getPauseAction(), null, this, audioService
                            .getClass());
                    startService(intent);
                    return true;
                }
                return true;

            case 17: // Stop
                if (audioService != null && playlist != null
                        && playlist.hasSameId(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService
                            .getStopAction(), null, this, audioService
                            .getClass());
                    startService(intent);
                    return true;
                }
                return true;

            case 18: // Reset playback position
                if (audioService != null && playlist != null) {
                    boolean refreshView = false;
                    // For the current track the player seeks to 0 and the cached progress is
                    // reset; for any other track only the cached progress is reset, which needs
                    // the cache service. Rows are redrawn when something was reset.
                    if (playlist.hasSameId(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                    playlist.getItemUrl(trackIndex), 0);
                        }
                        refreshView = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(
                                playlist.getItemUrl(trackIndex), 0);
                        refreshView = true;
                    }
                    if (refreshView) {
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;

            case 19: // Delete cached file
                if (playlist != null) {
                    final AudioItem audioItem =
                            playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Deletes through the bound service or, without one, through a started
                        // DELETE command.
                        if (audioCacheService != null) {
                            audioCacheService
                                    .deleteItem(
                                            audioItem.uri);
                            return true;
                        }
                        final Intent cacheIntent = new Intent(
                                "com.ralreria.Jannine.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        cacheIntent.putExtra(
                                "com.ralreria.Jannine.extra.FROM_URI",
                                audioItem.uri);
                        startService(cacheIntent);
                        return true;
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Records the request, then asks the user to grant write-settings access. OK opens the system
     * screen for this package with request code 50; Cancel or dismissal drops the request.
     */
    private void handleWriteSettingsPermission(
            final int requestCode, final int trackNum) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackNum;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        Intent intent = new Intent(
                                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                        // The package uri makes the settings screen show this
                                        // app's entry.
                                        intent.setData(Uri.parse(
                                                "package:com.ralreria.Jannine"));
                                        startActivityForResult(intent, 50);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(
                            DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Checks in turn for mounted external storage, a list, an item at the index, a track that is
     * not a live stream and, for the ringtone type, a phone radio; the first failure shows a
     * toast. Success hands the item, the list folder and the type to SetRingtoneService, whose
     * result is broadcast to SetRingtoneReceiver.
     */
    private void setRingtoneFromMenu(int trackNum, int ringtoneType) {
        String state = Environment
                .getExternalStorageState();
        if (Environment.MEDIA_MOUNTED
                .equals(state)) {
            AudioItem oldItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackNum)) {
                    oldItem = playlist.getItem(trackNum);
                }
                if (oldItem != null) {
                    if (!oldItem.type.isLiveStream()) {
                        if (hasPhoneRadio()
                                || ringtoneType
                                != RingtoneManager
                                .TYPE_RINGTONE) {
                            Intent setRingtoneIntent =
                                    new Intent(
                                            this,
                                            SetRingtoneService.class);
                            setRingtoneIntent
                                    .putExtra("com.ralreria.Jannine.SetRingtoneService.AUDIO_ITEM",
                                            (Parcelable) oldItem);
                            setRingtoneIntent
                                    .putExtra(
                                            "com.ralreria.Jannine.SetRingtoneService.AUDIO_FOLDER",
                                            playlist.folder);
                            setRingtoneIntent
                                    .putExtra(
                                            "com.ralreria.Jannine.SetRingtoneService.RINGTONE_TYPE",
                                            ringtoneType);
                            startService(setRingtoneIntent);
                        } else {
                            int duration =
                                    Toast.LENGTH_LONG;
                            String msg = getString(
                                    R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, msg, duration)
                                    .show();
                        }
                    } else {
                        int duration =
                                Toast.LENGTH_LONG;
                        String msg = getString(
                                R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, msg, duration)
                                .show();
                    }
                } else {
                    int duration = Toast.LENGTH_LONG;
                    String msg = getString(
                            R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, msg, duration).show();
                }
            } else {
                int duration = Toast.LENGTH_LONG;
                String msg = getString(R.string.error_no_playlist);
                Toast.makeText(this, msg, duration).show();
            }
        } else {
            int duration = Toast.LENGTH_LONG;
            String msg = getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, msg, duration).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for the error toasts; any other type
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id = -1;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    // Runnable that updates the SeekBar position while media is playing
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling once playback ends, the service is gone or the seek bar was
            // forgotten in onStop; updateSeekBar starts it again.
            if (audioService != null) {
                if (seekBar != null) {
                    String currentTime;
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime =
                                TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Lowercases the fixed name, giving audio_event.
     */
    private static String getEventName() {
        String eventName = "Audio";
        return eventName.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio361867_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the material style name.
        return activityHelper.canReachParent(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(
            int mutedColor, int accentColor) {
        // A muted color of -1 means the swatch has none, so the control background stays. The
        // accent is passed on as is, and -1 there makes applyThemeColors fall back to the toolbar
        // theme.
        if (mutedColor != -1) {
            toolbarColor = mutedColor;
            LinearLayout musicControls =
                    (LinearLayout) findViewById(
                            R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(
                        toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    /**
     * Resolves the active tint: a given accent is used directly, while -1 takes the toolbar
     * theme's control color, or keeps the current active color when no theme is set. The inactive
     * tint is derived from it through the theme, or equals it without one. Shuffle and repeat get
     * the inactive tint until updateShuffleIcon or updateRepeatIcon recolors them.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int toolbarTheme =
                    ThemeAttributes
                    .getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme
                    != 0) {
                // Assigns the parameter, which shadows the field, so the stored accentColor is
                // unchanged.
                accentColor =
                        ThemeAttributes
                                .getControlColor(
                                        ThemeAttributes
                                                .getThemeContext(this, toolbarTheme));
                activeColor = accentColor;
            }
        } else {
            activeColor = accentColor;
        }

        inactiveColor = activeColor;
        int toolbarTheme =
                ThemeAttributes
                .getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme
                != 0) {
            inactiveColor =
                    ThemeAttributes
                            .getInactiveColor(
                                    ThemeAttributes
                                            .getThemeContext(
                                                    this, toolbarTheme),
                                    activeColor);
        }

        ImageView playIcon = (ImageView) findViewById(
                R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(
                R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(
                    activeColor, PorterDuff.
                            Mode.SRC_IN);
        }

        TextView titleView =
                (TextView) findViewById(
                        R.id.
                                track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }

        // Looked up into a local that shadows the field, so the cached view is not changed here.
        TextView currentTimeView =
                (TextView) findViewById(
                        R.id.
                                time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(
                    activeColor);
        }

        ImageView prevIcon = (ImageView) findViewById(
                R.id.prev);
        if (prevIcon !=
                null) {
            prevIcon.setColorFilter(
                    activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(
                R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(
                    activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) findViewById(
                R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(
                    inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon =
                (ImageView) findViewById(
                        R.id.
                                indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(
                    inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView =
                (TextView) findViewById(
                        R.id.
                                time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(
                    activeColor);
        }
    }
}
