/*
 * Shows one playlist of audio tracks, drives playback through a bound AudioService, and shows each
 * track's download state from a bound AudioCacheService. The list is built straight from resource
 * arrays, or, when it is expandable, loaded, expanded and saved by Audio361859_PlaylistManager,
 * whose results come back as local broadcasts to PlaylistManagerReceiver. onStart binds both
 * services and registers four local receivers, and onStop saves the list, cancels the cache sync
 * and undoes those bindings and registrations, so the service fields are only used between those
 * two calls. Controls reach the service as intents, and the state, position, title and error
 * broadcasts it sends update the seek bar, time labels, play/pause buttons and title. Long-press
 * menu items fetch track info into a dialog, share a track, set it as a ringtone, notification or
 * alarm sound after permission checks, or manage its cache download.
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

import java.io.File;
import java.io.IOException;

public class Audio361859 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so every instance of this activity shares one helper; isParentReachable is its only
     * use here.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    private static boolean ready = true;
    /**
     * Assigned in onCreate and used by onStart and onStop to register and unregister the local
     * receivers, so those calls depend on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Last text passed to setTrackTitle, kept even when the title view cannot be found. It is
     * saved in and restored from the instance state, and the stopped-state handlers compare it
     * with the no_track string.
     */
    private String statusText;
    /**
     * Primary swatch color taken from onToolbarSwatchReady and used as the background of the music
     * control panel.
     */
    private int toolbarColor;
    // Service
    private AudioService audioService;
    /**
     * Set when the cache service connects. CacheSyncTask reads it from its background thread, and
     * every use checks it for null because onServiceDisconnected does not clear it.
     */
    private AudioCacheService cacheService;
    /**
     * Set from bindService's return value in onStart and again on connection. Cleared in onStop or
     * on disconnect, so a later onStart binds again.
     */
    private boolean cacheBound;
    /**
     * True from the moment a bind to AudioService is requested. It stops onStart from binding
     * twice while a connection is pending, and onStop unbinds when either this or serviceBound is
     * set.
     */
    private boolean serviceBinding = false;
    /**
     * True between onServiceConnected and onStop or an unexpected disconnect. playTrack binds
     * again when it is false.
     */
    private boolean serviceBound = false;
    // Cache sync
    private CacheSyncTask cacheTask;
    // Track info
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState captures it,
     * onPrepareDialog restores it with a posted scrollTo, and it is reset to 0 whenever new info
     * is loaded.
     */
    int trackInfoScrollY;
    /**
     * This field and the following track info strings hold what dialog 2 displays. All of them go
     * into the saved instance state, and a null or empty value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Fetch task currently reading tags or stream status for the info dialog. It is cancelled when
     * the progress dialog is cancelled or the activity is destroyed, and nulled when its result is
     * shown.
     */
    InfoTask metadataTask;
    /**
     * Track whose info is being fetched. It is parcelled into the saved state, so after recreation
     * the progress dialog's onPrepareDialog starts the fetch again for this same item.
     */
    AudioItem pendingTrackItem;
    /**
     * Stream address compared by isNewHtml to decide whether stream status must be fetched. It is
     * saved and restored with the instance state, and volatile, so a write from another thread is
     * visible here.
     */
    volatile String lastHtml;
    /**
     * True while the track info dialog is showing. Its OK button and its cancel listener clear it,
     * and on restore it forces the playlist to be loaded with a zero maximum age.
     */
    boolean showingTrackInfo;
    /**
     * Dropped to null when the cache service disconnects.
     */
    private AudioCacheApi cacheHandle;
    /**
     * Records a refresh animation that was requested before the refresh menu item existed.
     * onCreateOptionsMenu starts the animation once the item is found.
     */
    private boolean refreshAnimating;
    /**
     * Whether the track resources describe a playlist that the playlist manager must expand. It
     * decides between loading, expanding and saving through the manager or building a static list.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played once the service is bound and holds this list. onCreate resets
     * it to false, and it is cleared as soon as it has been acted on.
     */
    private boolean startFirstTrackPending;
    /**
     * Keeps the refresh menu item in the options menu. Otherwise onCreateOptionsMenu removes the
     * item.
     */
    private boolean refreshNeeded;
    private boolean retainingConfig;
    /**
     * The list shown by this activity. It can be replaced by the service's own list object when
     * their ids match, or by the list that the playlist manager announces in a broadcast.
     */
    private Playlist playlist;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Read from podcast preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Track index taken from the launch intent's AutoPlayTrack extra, with -1 meaning none. It is
     * consumed once, either on service connection or in refreshPlaylistView.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;
    /**
     * Context-menu request in progress: 1 ringtone, 2 notification sound, 3 alarm sound, or -1 for
     * none. It survives while a permission dialog or the write-settings screen is open.
     */
    private int pendingRequestCode = -1;
    /**
     * Track index for the request above, with -1 meaning none. Both fields are cleared together
     * whenever the request finishes, is denied or is cancelled.
     */
    private int pendingTrackIndex = -1;
    /**
     * Switches for the ringtone, notification, alarm and share context-menu entries and for the
     * share action in the toolbar.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * One Toast is created lazily and reused, so a new message replaces the one on screen instead
     * of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Visibility that the next blink will apply to the current-time label. The blinker flips it on
     * every run.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Each receiver below is non-null only between onStart and onStop. The null checks in onStart
     * keep any receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    // ==== playback controls
    private SeekBar seekBar;
    /**
     * Views below are looked up lazily and cached. trackTitleView and seekBar are set back to null
     * so that the next use looks them up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet fetched. onCreate fills it from AppHelper.getDefaultAccentColor, and the
     * share paths pass it to AppHelper.getAppName for the fallback text.
     */
    int defaultStationId = -1;
    /**
     * Starting tint for active controls. applyThemeColors replaces it at the end of onCreate and
     * again when a toolbar swatch arrives.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat indicators, derived from primaryColor in
     * applyThemeColors.
     */
    private int secondaryColor = -536870913;

    // ==== service connection
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs on the main thread once AudioService is bound. It updates the controls, then
        // reconciles this activity's list with the one the service holds, and finally handles any
        // pending automatic play.
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The binder carries a reference to the service; the cast assumes the binder is a
            // ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            // blink the time display while paused
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                // Restores the flashing time display when the activity comes back to a service
                // that is paused.
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Reconciles the two lists. If the service has no list or an empty one, it is handed
            // this list from the start with auto-resume off. If it holds a list with the same id,
            // this activity adopts the service's object so both share one current index and order.
            // A list with a different id is left alone.
            if (playlist != null && audioService != null) {

                Playlist serviceList = audioService.getPlaylist();

                if (serviceList == null || serviceList.size() == 0) {

                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                } else if (playlist.hasSameId(serviceList)) {

                    // After this assignment, changes made through playlist also change the
                    // service's list, because both refer to the same object.
                    playlist = serviceList;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // An explicit auto-play track takes precedence over the first-track request. Both
                // requests are cleared so that each plays at most once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFirstTrackPending = false;
                } else if (startFirstTrackPending) {
                    playTrack(0);
                    startFirstTrackPending = false;
                }
            }
            // The icons reflect the saved preferences, not the service's own modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared. audioService keeps its last reference, and the code that
            // uses it checks the flag or null.
            serviceBound = false;
        }
    };
    /**
     * Each run flips the current-time label between visible and invisible. Paused states start the
     * blinker, and Preparing, Playing and Stopped stop it and show the label again.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // ==== service connection for cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The cache service is reached the same way as AudioService, through the reference
            // held by the ServiceBinder.
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheBound = true;
            // switchFile is called before requestLoad, so the cache file is selected before this
            // activity's cache data is read into it.
            cacheService.switchFile("audio_cache.dat");
            cacheService.requestLoad("Audio361859_cache.dat");
            // Once connected, the cache status of every item is brought up to date so the rows
            // show the correct download state.
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing cacheBound lets onStart bind again. cacheService itself keeps its last
            // reference.
            cacheBound = false;
            cacheHandle = null;
        }
    };

    // ==== runnable to update time display while playing
    private Runnable progressUpdater = new Runnable() {
        // Moves the seek bar and time label to the service's position and reschedules itself while
        // audio plays.
        @Override
        public void run() {

            // Stops the update loop when the service reference is gone.
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition();

                // A position of -1 means the service has none. The label then shows 0:00.
                if (position != -1) {

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                // update again in a moment if we're still playing

                if (audioService.isPlaying()) {
                    // Runs again in 1000 ms only while playing, so the loop ends on the first run
                    // after playback stops or pauses.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for one item. For example, title "Song", artist "A", no album and year
     * "1999" give "Song (A, 1999)". A playable item also gets " " plus its url appended. A result
     * that is not empty goes through the listening_to string.
     */
    private String describeItem(AudioItem item) {

        // Stays empty for a null item, and for an item with neither title nor url, so callers can
        // substitute their own fallback.
        String name = "";

        if (item != null) {

            String title = item.title;

            if (title != null && title.length() > 0) {

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                name = title;

                // Builds the bracketed part from whichever of artist, album and year are present,
                // joined by ", ". For example, album "B" with year "2001" and no artist gives
                // "Song (B, 2001)".
                if (haveArtist || haveAlbum || haveYear) {

                    name = title + " (";

                    if (haveArtist) {

                        name += artist;

                        if (haveAlbum) {
                            name += ", " + album;
                        }
                        if (haveYear) {
                            name += ", " + year;
                        }
                    } else if (haveAlbum) {
                        name += album;

                        if (haveYear) {
                            name += ", " + year;
                        }
                    } else if (haveYear) {
                        name += year;
                    }
                    name += ")";
                }

                // The url follows the text after one space. For example, "Song" with url "u"
                // becomes "Song u".
                if (item.hasShareableUrl()) {

                    if (name.length() > 0) {
                        name += " ";
                    }

                    name += item.uri;
                }
            } else {
                // Without a title, the bare uri is used with no bracketed details. For example,
                // uri "u" ends up as listening_to applied to "u".
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    name = item.uri;
                }
            }
        }
        // Only a non-empty name is wrapped in the listening_to format string. An empty result
        // passes through unchanged.
        return name.length() > 0 ? getString(R.string.listening_to, name) : name;
    }

    // ==== request access to write sys. settings (audio stuff) if necessary
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {

        // Stores the request so onActivityResult can resume it after the system settings screen
        // returns.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // showConfirmDialog passes this one listener for both buttons, so the switch on the button
        // id tells OK apart from Cancel.
        DialogInterface.OnClickListener positiveListener = new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen where the user allows this package to
                                // write settings. Request code 50 is the one onActivityResult
                                // looks for.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ralreria.Jannine"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Any button other than OK drops the pending request, so a later
                                // settings result does not set a ringtone.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener = new
                DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dial) {
                        // Dismissing the dialog with back or an outside touch drops the request in
                        // the same way as Cancel.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

        showConfirmDialog(getString(R.string.write_settings_permission_request), positiveListener, cancelListener);
    }

    // ==== change ringtone/notification sound/alarm
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {

        // Stored first because the permission paths finish the request later, in
        // onRequestPermissionsResult, which reads pendingTrackIndex.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Storage write permission is needed before the track is copied. Without it the method
        // asks and returns, and the work resumes in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // When the platform says an explanation should be shown, the user sees the explanation
            // first and the system prompt only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener positiveListener = new
                        DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The permission request carries the pending code, 1 to 3,
                                        // so onRequestPermissionsResult knows which ringtone type
                                        // to set.
                                        ActivityCompat.requestPermissions(Audio361859.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener = new
                        DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dial) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        };

                showConfirmDialog(getString(R.string.file_save_permission_request), positiveListener, cancelListener);
                return;
            }
            // No explanation is needed, so the system prompt appears at once with the same request
            // code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        // Maps the request code to the RingtoneManager type. Codes other than 1, 2 and 3 set
        // nothing.
        switch (requestCode) {

            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        // The request is complete, so nothing stays pending for a later callback.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // ==== load the saved playlist
    private void loadPlaylist(long maxAge) {

        // Asks the playlist manager service to load the saved JSON playlist, passing the maximum
        // age in milliseconds. Results arrive as PLAYLIST_LOADED, which installs the list, or
        // PLAYLIST_NOT_LOADED, which starts an expansion.
        Intent loadIntent = new Intent("com.ralreria.Jannine.Audio361859.PlaylistManager.action.LOAD", null, this, Audio361859_PlaylistManager.class);
        loadIntent.putExtra("com.ralreria.Jannine.PlaylistManager.extra.FILENAME", "Audio361859_playlist.json");
        loadIntent.putExtra("com.ralreria.Jannine.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    // ==== show the track info dialog
    void showTrackInfo(final AudioItem item, final ListenerStats metaInfo) {

        // Clears the fetch state at once because this call ends the fetch. The info itself is
        // saved inside the posted runnable.
        metadataTask = null;
        pendingTrackItem = null;

        // The work is posted to the main-thread handler, so fetch-task listeners can call this
        // method and the dialog calls still run on the UI thread.
        if (handler != null) {

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Closes the progress dialog before the info dialog is shown.
                    removeDialog(3);

                    // keep track of the fetched data in case screen is rotated or activity killed
                    String artist = "";
                    String album = "";
                    String year = "";
                    String trackTitle;
                    String shoutcast;

                    // The empty info is compared by reference, so only the exact object from
                    // ListenerStats.empty() counts as "no data".
                    if (metaInfo != null && metaInfo != ListenerStats.empty()) {

                        // ListenerStats is only used for stream info. It adds the stream's current
                        // title below the item title and builds the five-line status text.
                        String newline = System.getProperty("line.separator");

                        // A non-empty stream title goes below the item title after a blank line.
                        // For example, "Radio" and "Song" give "Radio", an empty line, then
                        // "Song".
                        if (metaInfo.getStreamTitle().length() > 0) {

                            // add track title to audio item's title
                            trackTitle = item.title + newline + newline + metaInfo.getStreamTitle();

                        } else {
                            trackTitle = item.title;
                        }
                        // Status text lines: online or offline, current and unique listeners,
                        // peak, maximum, then bitrate, separated by the platform line separator.
                        shoutcast = getString(metaInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, metaInfo.currentListeners, metaInfo.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, metaInfo.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, metaInfo.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, metaInfo.bitrate);

                    } else {
                        trackTitle = item.title;
                        shoutcast = "";
                    }
                    // Artist, album and year stay empty for streams, so onPrepareDialog hides
                    // those sections.
                    trackInfoTitle = trackTitle;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // display the track info dialog
                    showDialog(2);
                    // Compares the item's uri with lastHtml.
                    isNewHtml(item.uri);
                }
            };
            handler.post(runnable);
        }
    }

    // ==== set the shuffle mode
    private void setShuffleMode(Playlist.ShuffleMode mode, String notificationText) {

        // Applies the mode to both the activity's list and the service's list, because they can be
        // separate objects.
        Playlist serviceList = null;

        if (playlist != null) {

            // The activity's list is shuffled each time shuffle is switched on.
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {

            serviceList.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {

                // The service's list is reshuffled only when hasSameOrder says it does not already
                // match the activity's list, or when this activity has no list.
                if (playlist == null || !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }

        // The indicator is updated from the requested mode at once, before the preference is
        // written.
        updateShuffleIcon(mode);

        // save the new mode in shared preferences
        SharedPreferences prefs = getAppPreferences();

        // The mode is stored under its enum name, and getShuffleMode reads it back with valueOf.
        // commit writes synchronously on the UI thread.
        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu paths pass null, so only the indicator buttons show a toast.
        if (notificationText != null && notificationText.length() > 0) {
            showToast(notificationText);
        }
    }

    // ==== update Shuffle button to reflect state
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {

        // The indicator may be missing from the layout, in which case nothing is changed.
        ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleView != null) {

            int color;

            // SHUFFLE keeps whatever drawable is set and tints it primary. SEQUENTIAL resets the
            // drawable and tints it secondary. Any other value gets the secondary tint and returns
            // early.
            switch (mode) {

                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // ==== set the repeat mode
    private void setRepeatMode(Playlist.RepeatMode mode, String notificationText) {

        // The service gets the mode through its setter, and the activity's list gets it as a
        // field, so both follow it even when they are separate objects.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // The indicator and the saved preference follow the new mode, and getRepeatMode reads the
        // preference later.
        updateRepeatIcon(mode);

        // save the new mode in shared preferences
        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // Stored by enum name and read back with valueOf in getRepeatMode.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (notificationText != null && notificationText.length() > 0) {
            showToast(notificationText);
        }
    }

    // ==== update Repeat button to reflect current state
    private void updateRepeatIcon(Playlist.RepeatMode mode) {

        // Each repeat mode selects its drawable and tint. ONE_TRACK uses the repeat-one icon, and
        // OFF and ALL_TRACKS use the plain repeat icon.
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatView != null) {

            int color;

            switch (mode) {

                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // ==== shows a confirmation dialog
    private void showConfirmDialog
                    (String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

        // The same listener serves OK and Cancel, and the callers switch on the button id. The
        // cancel listener covers back presses and outside touches.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // ==== show either the play or the pause button
    private void updatePlayPauseVisibility(boolean playing) {

        // The pause button appears only when the service is playing and holds this activity's
        // list. For example, while another list plays, this screen still shows the play button.
        boolean showPauseButton = playing && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // ==== checks whether a cached file exists
    private boolean isFileCached(String path) {
        // Resolves the cache-relative path through the cache service and checks that the file
        // exists. It gives false without a bound service or for a null or empty path, and
        // CacheSyncTask calls it off the main thread.
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getItemPath(path)).exists();
    }

    // ==== checks whether we need to fetch track info from the web
    private boolean isNewHtml(String html) {
        // True only for a non-null address that differs from lastHtml. For example, with lastHtml
        // null, "a" is new; with lastHtml "a", "a" is not new.
        return html != null && !html.equals(lastHtml);
    }

    // ==== hand the newly loaded playlist to the service, keeping the current track
    private void syncServicePlaylist(Playlist sourceList) {

        // Hands a newly loaded list to the service while keeping the service's current track. It
        // does nothing without a bound service or a list.
        if (audioService != null && sourceList != null) {

            Playlist targetList = audioService.getPlaylist();

            if (targetList != null) {

                Playlist.checkState();

                // If the service list differs from the activity's old list, it must at least share
                // an id with the new list. Otherwise another playlist is playing and the method
                // returns before touching the service.
                if (!targetList.matches(playlist)) {

                    if (!targetList.hasSameId(sourceList)) {
                        return;
                    }

                    // Keeps the service's index while it still points at the item being played.
                    // Otherwise the new list is searched for that item, first as an item and then
                    // by uri.
                    int targetTrack = targetList.getCurrentIndex();

                    if (targetTrack == -1 ||
                                !AudioItem.areSame(targetList.getItem(targetTrack), audioService.getCurrentItem())) {

                        AudioItem sourceItem = audioService.getCurrentItem();

                        if (sourceItem != null) {

                            targetTrack = sourceList.indexOf(sourceItem);
                            if (targetTrack == -1) {

                                // Falls back to a uri match. For example, a playing item now at
                                // index 5 in the reloaded list makes index 5 the new list's
                                // current track.
                                targetTrack = sourceList.indexOfUri(sourceItem.uri);
                            }
                        } else {
                            targetTrack = -1;
                        }
                    }
                    // A -1 from the searches leaves the new list's own current index in place.
                    if (sourceList.isValidIndex(targetTrack)) {
                        sourceList.setCurrentIndex(targetTrack);
                    }
                }
                // The new list takes the service's player state so that rows draw the current
                // playing or paused state.
                sourceList.playerState = audioService.getState();
            }
            // Reached both after a successful match and when the service had no list at all, so
            // the service always ends up holding sourceList.
            audioService.setPlaylist(sourceList);
            audioService.startPosition = 0;
        }
    }

    // ==== initiate setting the ringtone
    private void setRingtone(int trackIndex, int type) {

        // The checks run in order: storage mounted, playlist present, item found, not a live
        // stream, and telephony for ringtones only. Each failure shows a toast and stops.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // A live stream has no fixed file to install as a sound.
        if (item.type.isLiveStream()) {

            String which = getRingtoneTypeLabel(type);
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, which), Toast.LENGTH_LONG).show();
            return;
        }

        // check that telephony is available if we are setting the ringtone
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // launch the service to set the ringtone in the background

        Intent serviceIntent = new Intent(this, SetRingtoneService.class);

        // SetRingtoneService does the work in the background with the item, the playlist folder
        // and the type. Its outcome comes back as a broadcast to SetRingtoneReceiver.
        serviceIntent.putExtra("com.ralreria.Jannine.SetRingtoneService.AUDIO_ITEM", item);
        serviceIntent.putExtra("com.ralreria.Jannine.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        serviceIntent.putExtra("com.ralreria.Jannine.SetRingtoneService.RINGTONE_TYPE", type);
        startService(serviceIntent);
    }

    // ==== shows a Toast message
    private void showToast(String message) {

        // Null or empty messages are ignored, so callers can pass optional text without checking
        // it.
        if (message != null && message.length() > 0) {

            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // ==== update colors and icons when we get a new color swatch
    private void applyThemeColors(int swatchPrimary) {

        // -1 means no swatch, and the theme's control color is used instead when a toolbar theme
        // exists. Without that theme resource, primaryColor keeps its previous value.
        int resId;

        if (swatchPrimary == -1) {

            resId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);

            if (resId != 0) {
                swatchPrimary = ThemeAttributes.getControlColor(ThemeAttributes.getThemeContext(this, resId));
                primaryColor = swatchPrimary;
            }
        } else {
            primaryColor = swatchPrimary;
        }

        // secondaryColor starts as primaryColor and becomes the theme's inactive variant of it
        // when a toolbar theme exists.
        secondaryColor = primaryColor;

        resId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);

        if (resId != 0) {
            secondaryColor = ThemeAttributes.getInactiveColor(ThemeAttributes.getThemeContext(this, resId), primaryColor);
        }

        // Active controls get the primary color. The shuffle and repeat indicators get the
        // secondary color until updateShuffleIcon or updateRepeatIcon tints them again.
        ImageView imageView = (ImageView)findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView)findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    // ==== update UI to reflect total time
    private void setTotalTime(String displayTime) {

        // Looks the label up once and caches it. It stays null, and the text is dropped, when the
        // layout has no time_total view.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(displayTime);
        }
    }

    // ==== start playing a track
    private void playTrack(int trackIndex) {

        // The current index is set on the activity's list before the list goes to the service, so
        // the service starts on the chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Needs playlistView to exist. Without an adapter item or a bound service, only the list's
        // current index changes and nothing plays.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;

        if (item != null) {
            if (audioService != null) {

                // This activity's list replaces whatever the service held, starting from the
                // beginning and without auto-resume.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The service starts this track from the intent extra. The same intent is reused
                // below if a bind is needed.
                intent.putExtra("com.ralreria.Jannine.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // force the track title view to be looked up again
                trackTitleView = null;

                // If the service was not bound yet, the bind's onServiceConnected updates the
                // controls. Otherwise they are updated right away.
                if (!serviceBound) {

                    serviceBinding = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);

                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    // ==== update UI to reflect current time
    private void setCurrentTime(String displayTime) {

        // Looks up and caches the current-time label, which the blinker also uses once it is set.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(displayTime);
        }
    }

    // ==== returns the analytics event action for the current activity
    private static String getAnalyticsEventName() {
        // Lower-cases the type name and adds a suffix, giving "audio_event".
        String name = "Audio";
        return name.toLowerCase() + "_event";
    }

    // ==== extract ringtone type name
    private String getRingtoneTypeLabel(int type) {

        // Only the three RingtoneManager types are accepted, and any other value throws
        // IllegalArgumentException. Every caller here passes one of those three.
        int resId;

        switch (type) {

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    // ==== update UI to reflect track title
    private void setTrackTitle(String title) {

        // statusText is updated even when the view cannot be found, so the title can be restored
        // after recreation.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // ==== open a non-static playlist
    private void expandPlaylist() {

        // Starts the manager's expand action. Results come back as PLAYLIST_EXPANDED, or as ERROR
        // with ERROR_EXPANDING, and both stop the refresh animation.
        Intent playlistIntent = new Intent("com.ralreria.Jannine.Audio361859.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio361859_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.path = "Audio361859/playlist_828760_633959_361859";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // The builder adds no tracks. It fixes the path, modes and owner of the list that the
        // manager expands from the resource arrays below.
        Audio361859_PlaylistManager.setCurrentPlaylist(builder.build());

        playlistIntent.putExtra("com.ralreria.Jannine.PlaylistManager.extra.FILES_RES_ID", R.array.Audio361859_track_files);
        playlistIntent.putExtra("com.ralreria.Jannine.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio361859_track_titles);
        playlistIntent.putExtra("com.ralreria.Jannine.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio361859_track_descriptions);
        playlistIntent.putExtra("com.ralreria.Jannine.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio361859_track_types);
        playlistIntent.putExtra("com.ralreria.Jannine.PlaylistManager.extra.FILENAME", "Audio361859_playlist.json");
        // Asks the manager to save the expanded list to the same JSON file that loadPlaylist
        // reads.
        playlistIntent.putExtra("com.ralreria.Jannine.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);

        // show progress on the refresh item while expanding
        startRefreshAnimation();
    }

    // ==== refresh view with current playlist
    void refreshPlaylistView() {

        // Without the recycler nothing is refreshed, and pending auto-play requests stay set.
        if (playlistView == null) {
            return;
        }

        // The adapter is created once. Later calls only swap in the current list.
        if (playlistView.getAdapter() == null) {

            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
						R.layout.audio_list_row_audio361859);
            playlistView.setAdapter(adapter);

        } else {

            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restores the scroll position that savePlaybackState stored in this activity's own
        // preferences, with 0 as the default.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {

            int listPosition = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }

        if (playlist != null && audioService != null) {

            // The requested track plays only when the service is preparing, or when it is paused
            // on a list with another id. A paused service on this list is left as it is. The
            // request is cleared either way.
            if (autoPlayTrack >= 0) {
                boolean audioIsPlaying = playlist.hasSameId(audioService.getPlaylist());

                if (audioService.isPreparing() || (audioService.isPaused() && !audioIsPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else if (startFirstTrackPending) {

                boolean audioIsPlaying = playlist.hasSameId(audioService.getPlaylist());

                if (audioService.isPreparing() || (audioService.isPaused() && !audioIsPlaying)) {
                    playTrack(0);
                }
            } else {
                // Without any pending request the method ends here.
                return;
            }
            // Reached after the first-track branch, so that request is also handled only once.
            startFirstTrackPending = false;
        }
    }

    // ==== get the app's preferences
    private SharedPreferences getAppPreferences() {
        // A preferences file separate from the activity's own getPreferences file, used for the
        // shuffle and repeat modes.
        SharedPreferences preferences = getSharedPreferences("com.ralreria.Jannine.AudioActivity", Context.MODE_PRIVATE);
        return preferences;
    }

    // ==== retrieves the current repeat mode
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            // OFF is the default when nothing is saved. valueOf throws on a stored name that is
            // not a RepeatMode.
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }

        // Reached only when no preferences could be opened. The mode then comes from the list or
        // the service, with OFF as the last resort.
        if (repeatMode == null) {

            repeatMode = Playlist.RepeatMode.OFF;

            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
        }
        return repeatMode;
    }

    // ==== retrieves the current shuffle mode
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            // SEQUENTIAL is the default when nothing is saved. valueOf throws on an unknown name.
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        // Reached only without preferences. The mode then comes from the list or the service, with
        // SEQUENTIAL as the last resort.
        if (shuffleMode == null) {

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
        }
        return shuffleMode;
    }


    // ==== saves current playback state
    private void savePlaybackState() {

        // Nothing is saved before the layout manager exists, which onCreate sets up.
        if (layoutManager != null) {

            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            // if nothing is visible then use the first item
            if (listPosition == -1) {
                // -1 is the layout manager's result when no row is fully visible.
                listPosition = 0;
            }

            // save as an activity-specific preference

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            // Stored in the activity-private preferences that refreshPlaylistView reads back as
            // listIndex.
            if (prefs != null) {

                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listPosition);

                    if (playlist != null) {
                        // Player state and current index are saved only when a list exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // ==== checks whether this playlist is the one loaded in the service
    private boolean isCurrentPlaylistPlaying() {
        // The check compares by hasSameId, so an equivalent list also counts, not only the same
        // object.
        return audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());
    }

    // ==== check for permission to write to system settings
    private boolean canWriteSettings() {

        // Before API 23 there is no run-time check, so writing is treated as allowed.
        boolean writeAllowed = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeAllowed = Settings.System.canWrite(this);
        }
        return writeAllowed;
    }

    // ==== detect if we can handle a phone call
    private boolean hasTelephony() {

        // A device without a telephony manager is treated as having telephony. Only a phone type
        // of NONE counts as no telephony.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // ==== [re]start the refresh animation on the menu item
    private void startRefreshAnimation() {

        // With the menu item present, its action view becomes a progress spinner. Without it, the
        // request is recorded so onCreateOptionsMenu can start the animation once the item is
        // found.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    // ==== the track info fields are new, so the dialog shows them from the top
    void refreshTrackInfoViews() {
        // Only the scroll offset is reset. The next onPrepareDialog of the info dialog shows the
        // new info from the top.
        trackInfoScrollY = 0;
    }

    // ==== stop the refresh animation
    void stopRefreshAnimation() {

        // The progress view is removed and the pending flag cleared, so a menu built later does
        // not restart the animation.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshAnimating = false;
    }

    // ==== update UI
    private void updatePlaybackUi() {

        // The seek bar is looked up again on each call because onStop clears it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {

            // The bar is enabled only while the service holds this list. Otherwise it cannot seek
            // another list's track.
            if (audioService == null || !isCurrentPlaylistPlaying()) {

                seekBar.setEnabled(false);

            } else {

                seekBar.setEnabled(true);

                // Before the track is prepared there is no duration, so the bar sits at 0.
                if (audioService.isPrepared()) {

                    seekBar.setMax(audioService.getDuration());

                    // The title is filled from the service only when the view has not been looked
                    // up yet, as after playTrack or onStop.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String displayPosition;

                    if (position != -1) {

                        seekBar.setProgress(position);
                        displayPosition = TimeFormatter.format(position);

                    } else {
                        seekBar.setProgress(0);
                        displayPosition = "0:00";
                    }
                    setCurrentTime(displayPosition);

                    // A duration of -1 shows as 0:00.
                    int duration = audioService.getDuration();
                    String displayDuration = (duration != -1) ?
                                    TimeFormatter.format(duration) : "0:00";
                    setTotalTime(displayDuration);

                    // update again in a moment if we're still playing

                    if (audioService.isPlaying()) {
                        // Starts the one-second progress loop.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is set on each call. Only drags by the user seek, and only
                // while this list is playing, but the label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        if (fromUser && audioService != null) {

                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);

                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // ignore
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // ignore
                    }
                });
                // Runs only when the service holds this list.
                updatePlayPauseVisibility(audioService.isPlaying());
            }
        }
    }

    // ==== save the current playlist
    private void savePlaylist() {

        // The manager saves the list it holds as current, so this activity's list is handed over
        // before the save intent starts.
        Intent saveIntent = new Intent("com.ralreria.Jannine.Audio361859.PlaylistManager.action.SAVE",
                                                    null, this, Audio361859_PlaylistManager.class);
        saveIntent.putExtra("com.ralreria.Jannine.PlaylistManager.extra.FILENAME", "Audio361859_playlist.json");
        Audio361859_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public void onItemClick(int trackIndex) {

        // Negative positions are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);

        String eventName = getAnalyticsEventName();
        String eventAction = getActivityTitleForAnalytics();

    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        // The group id encodes the action and the item id encodes the track position.
        // onContextItemSelected decodes both, using 6 info, 1 ringtone, 2 notification, 3 alarm
        // and 4 share.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                // Info is offered only for a real item. A missing item gets a generic header, but
                // the sound and share entries are still offered.
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone entry is offered only on devices with telephony. setRingtone checks this
            // again.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title shown by the toolbar, reused as the analytics action text.
        String title = getString(R.string.Audio361859_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String activityType = "Audio";
        return activityType;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {

        String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);

        return parentClassNames;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The helper decides from this activity and the "material" argument.
        return activityHelper.canReachParent(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 50 is the request code used by requestWriteSettingsPermission. resultCode is not
        // checked, and permission is read again with canWriteSettings instead.
        if (requestCode == 50) {

            if (canWriteSettings()) {

                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    // Resumes through the storage-permission step, which may still prompt before
                    // the ringtone is set.
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }

            } else {
                // clear the request to prevent repeats if permission isn't granted
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {

        // Each control was registered with this activity as its listener in onCreate.
        if (view == null) {
            return;
        }
        int viewId = view.getId();

        // ==== play button
        if (viewId == R.id.play) {

            // Play hands this list to the service and starts at the list's current index, or at 0
            // without a list. Nothing happens while the service is unbound.
            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ralreria.Jannine.extra.TRACK_INDEX",
                    (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ralreria.Jannine.extra.PLAYER_TYPE", 0);
                startService(intent);

                String eventName = getAnalyticsEventName();
                String eventAction = getActivityTitleForAnalytics();

            }

            // ==== pause button
        } else if (viewId == R.id.pause) {

            // Pause and stop are sent to whatever list the service is playing.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }

            // ==== stop button
        } else if (viewId == R.id.stop) {

            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (viewId == R.id.prev) {

            // While the service plays this list, it moves to the previous track. Otherwise only
            // this list's current index moves back and the rows are redrawn.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);

            } else if (playlist != null) {

                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (viewId == R.id.next) {

            // Works like previous: the service advances when it plays this list, otherwise the
            // local index moves with MANUAL as the reason.
            if (isCurrentPlaylistPlaying()) {

                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);

            } else if (playlist != null) {

                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {

            // Toggles between sequential and shuffle, using the saved mode as the current one.
            Playlist.ShuffleMode mode = getShuffleMode();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {

            Playlist.RepeatMode mode = getRepeatMode();

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            switch (mode) {

                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the track position stored by onCreateItemContextMenu. -1 marks items that
        // this class did not add.
        int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem audioItem = null;
        int group = item.getGroupId();

        switch (group) {

            // track info
            case 6: {

                // Opens the progress dialog. Its onPrepareDialog starts the fetch for
                // pendingTrackItem, and the result replaces the progress dialog with the info
                // dialog.
                if (playlist != null) {

                    audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        boolean isBad = audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }

            // share
            case 4: {

                // Shares describeItem's text for the track, or listening_to with the app name when
                // that text is empty. A missing list or item shows a toast instead.
                if (shareEnabled) {

                    Intent shareIntent = null;

                    if (playlist != null) {

                        audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {

                            String name = describeItem(audioItem);

                            if (name.length() == 0) {
                                name = getString(R.string.listening_to,
                                            AppHelper.getAppName(this, defaultStationId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, name);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            }

            // set ringtone
            case 1: {

                // The write-settings permission is checked first. When it is already granted, the
                // flow goes straight to the storage permission and then to setRingtone.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                return true;
            }

            // set notification sound
            case 2: {

                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                return true;
            }

            // set alarm sound
            case 3: {

                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                return true;
            }

            // play now
            case 14:
            // Both groups play the selected track.
            case 15: {

                playTrack(trackIndex);

                String eventName = getAnalyticsEventName();
                String eventAction = getActivityTitleForAnalytics();

                return true;
            }

            // pause the current track
            case 16: {

                // Pause applies only when the service holds this list and the selected track is
                // the current one.
                if (audioService == null || playlist == null) {
                    return true;
                }

                boolean audioIsPlaying = playlist.hasSameId(audioService.getPlaylist());
                boolean trackIsPlaying = audioIsPlaying && playlist.isCurrentIndex(trackIndex);

                if (trackIsPlaying) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
                return true;
            }

            // stop the current track
            case 17: {

                // Stop applies under the same rule as pause.
                if (audioService == null || playlist == null) {
                    return true;
                }

                boolean audioIsPlaying = playlist.hasSameId(audioService.getPlaylist());
                boolean trackIsPlaying = audioIsPlaying && playlist.isCurrentIndex(trackIndex);

                if (trackIsPlaying) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            }

            // restart the track
            case 18: {

                // A playing track is sought to 0 and its cached progress reset. For any other
                // track only the cached progress is reset, and that needs the cache service. The
                // rows are redrawn when either happened.
                if (audioService == null || playlist == null) {
                    return true;
                }

                boolean restarted = false;
                boolean audioIsPlaying = playlist.hasSameId(audioService.getPlaylist());
                boolean trackIsPlaying = audioIsPlaying && playlist.isCurrentIndex(trackIndex);

                if (trackIsPlaying) {

                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);

                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUrl(trackIndex), 0);
                    }
                    restarted = true;

                } else if (cacheService != null) {
                    cacheService.setProgress(playlist.getItemUrl(trackIndex), 0);
                    restarted = true;
                }

                if (restarted) {
                    RecyclerView.Adapter adapter = playlistView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                return true;
            }

            // cancel a download
            case 13: {

                // Cancelling needs the bound cache service and is keyed by the item's uri.
                if (cacheService != null && playlist != null) {

                    audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            }

            // download the track
            case 12: {

                // Only downloadable items that are not live streams are fetched. The bound cache
                // service is called directly, and without it a DOWNLOAD intent with auto-play off
                // starts it.
                if (playlist != null) {

                    audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                        if (cacheService != null) {
                            cacheService.startDownloadSimple(audioItem.uri);

                        } else {
                            Intent i = new Intent("com.ralreria.Jannine.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.ralreria.Jannine.extra.FROM_URI", audioItem.uri);
                            i.putExtra("com.ralreria.Jannine.extra.AUTOPLAY", false);
                            startService(i);
                        }
                    }
                }
                return true;
            }

            // download and play the track
            case 11: {

                // Downloads the track and plays it when done. A PendingIntent to AudioService's
                // PLAY action is handed to the cache service, to run once the file is ready.
                if (playlist != null) {

                    audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                        // Fresh request codes from IdGenerator keep each PendingIntent distinct,
                        // so a new request does not reuse an earlier one with the same code.
                        int id = IdGenerator.nextId();
                        Playlist currentList = playlist;
                        String title = audioItem.title;

                        Intent workIntent = new Intent("com.ralreria.Jannine.audio.action.PLAY", null, this, AudioService.class);
                        workIntent.putExtra("com.ralreria.Jannine.extra.TRACK_INDEX", trackIndex);
                        workIntent.putExtra("com.ralreria.Jannine.extra.PLAYER_TYPE", 0);

                        if (currentList != null) {
                            workIntent.putExtra("com.ralreria.Jannine.extra.PLAYLIST_ID", currentList.id);
                        }
                        // The service also receives the playlist id, the manager's action prefix,
                        // the title, and a nested PendingIntent that reloads the saved JSON list.
                        workIntent.putExtra("com.ralreria.Jannine.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio361859_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            workIntent.putExtra("com.ralreria.Jannine.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio361859_PlaylistManager.createLoadIntent(this, "Audio361859_playlist.json");
                        workIntent.putExtra("com.ralreria.Jannine.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, id, workIntent, 0);

                        // Without a PendingIntent a toast reports that the audio service could not
                        // be started.
                        if (autoPlayIntent != null) {

                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);

                            } else {
                                Intent i = new Intent("com.ralreria.Jannine.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.ralreria.Jannine.extra.FROM_URI", audioItem.uri);
                                i.putExtra("com.ralreria.Jannine.extra.AUTOPLAY", true);
                                i.putExtra("com.ralreria.Jannine.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(i);
                            }

                            String eventName = getAnalyticsEventName();
                            String eventAction = getActivityTitleForAnalytics();

                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            }

            // remove the track from the cache
            case 19: {

                // Removal goes to the bound cache service, or to a DELETE intent when the service
                // is not bound. Either way a DELETED broadcast can then resync the rows.
                if (playlist != null) {

                    audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {

                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);

                        } else {
                            Intent i = new Intent("com.ralreria.Jannine.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.ralreria.Jannine.extra.FROM_URI", audioItem.uri);
                            startService(i);
                        }
                    }
                }
                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The base class sets the content view, so the views below can be looked up right after
        // this call.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio361859_activity_title);

        // The controls layout is inflated into the stub, and the stub is hidden if inflation
        // returns nothing.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout without a replacement id, so R.id.music_controls is
            // also resolved inside it.
            stub.setInflatedId(View.NO_ID);
            // Inflating here means the control lookups below find the inflated buttons.
            View inflatedView = stub.inflate();

            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each control routes its clicks to onClick.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }
        // The recycler must exist in the layout, because it is used without a null check.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // fetch the station ID for use when sharing
        if (defaultStationId == -1) {
            // Only filled when still -1, its initial value.
            defaultStationId = AppHelper.getDefaultAccentColor(this);
        }
        boolean holding = false;

        // Restores the fields that onSaveInstanceState wrote. holding becomes true while the info
        // dialog was open or a fetch was pending.
        if (savedInstanceState != null) {

            holding = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = holding;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem =
                        savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null) {
                holding = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                // The restored title is shown again at once.
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // check for a track to play on start
        Intent intent = getIntent();

        // AutoPlayTrack chooses a track to start once the service and list are ready.
        if (intent != null) {

            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startFirstTrackPending = false;

        // If the manager is busy, its result will arrive as a broadcast once onStart registers the
        // receiver. Otherwise the list is loaded or built now.
        if (!Audio361859_PlaylistManager.isLoadingOrExpanding(this)) {

            // check if we should try to expand the playlist from a web service

            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio361859_track_types,
                            R.array.Audio361859_track_files);

            if (playlistExpandable) {

                refreshNeeded = true;

                // check whether we need to refresh the playlist or not

                long checkLimit = (holding || showingTrackInfo) ?
                                    0L : 86400000L;

                // A zero maximum age is passed while track info is involved, otherwise 24 hours
                // (86,400,000 ms).
                loadPlaylist(checkLimit);

            } else {
                // just load the static playlist

                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                // A static list is built straight from the resource arrays with the saved modes,
                // and then shown.
                builder.path = "Audio361859/playlist_828760_633959_361859";

                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio361859_track_files,
                                        R.array.Audio361859_track_titles,
                                        R.array.Audio361859_track_descriptions,
                                        R.array.Audio361859_track_types);

                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();

                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {

            // On a fresh start the flags are computed here. After recreation the restored values
            // are kept.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio361859_track_types,
                                R.array.Audio361859_track_files);
            }

            // A running expansion keeps the refresh spinner on.
            if (Audio361859_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();

            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // ==== ad
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);

        // The content ad goes into contentAdLayout, and onDelayedAdLoad loads it there again.
        AdManager.loadContentAd(this, layout);

        // set initial rotation
        WindowManager manager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // Records the starting display rotation.
        Display display = manager.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take colors from the toolbar theme until a swatch arrives.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {

            // Dialog 3 is an indeterminate progress dialog for the info fetch. Cancelling it stops
            // the fetch and removes the dialog so it is rebuilt next time.
            case 3: {

                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // cancel the task if possible
                        if (metadataTask != null) {

                            // Cancelled with interruption. Clearing pendingTrackItem keeps the
                            // fetch from being restarted after recreation.
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                };
                progressDialog.setOnCancelListener(cancelListener);

                return progressDialog;
            }

            // Dialog 2 shows track info. The view is created once and kept in trackInfoView, where
            // onPrepareDialog fills it and onSaveInstanceState reads its scroll.
            case 2: {

                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener positiveListener = new
                        DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // OK ends the showing state, so the state is not restored after
                                // recreation.
                                showingTrackInfo = false;
                            }
                        };
                DialogInterface.OnCancelListener cancelListener = new
                        DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        };
                return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, positiveListener).setOnCancelListener(cancelListener).create();
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        // The share item is shown as an icon whenever showShareAction is set, and removed from the
        // menu otherwise.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);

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
        // The refresh item exists only for expandable playlists. A pending animation from before
        // the menu existed starts now.
        if (refreshNeeded) {

            refreshItem = menu.findItem(R.id.refresh);

            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem =  null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // The base class runs first; the ad then loads again into the same layout.
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    protected void onDestroy() {

        // Any running fetch is cancelled so its result does not reach a destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean actionHandled = false;

        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {

            // The scroll position is saved before the list is expanded again, so
            // refreshPlaylistView can restore it.
            case R.id.refresh: {

                savePlaybackState();
                expandPlaylist();

                String eventName = getAnalyticsEventName();
                String eventAction = getActivityTitleForAnalytics();

                actionHandled = true;
                break;
            }
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                actionHandled = true;
                break;
            case R.id.stop: {

                // Stops whatever the service is playing.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                actionHandled = true;
                break;
            }

            case R.id.share: {

                // The share text comes from the service's now-playing text and shareable url when
                // a track is prepared. Otherwise it comes from this list's current item, and as a
                // last resort it is listening_to with the app name.
                String shareName = "";

                if (audioService != null && audioService.isPrepared()) {

                    String serviceName = audioService.getNowPlayingText();

                    // The no_track placeholder is not shared as if it were a title.
                    if (serviceName != null && serviceName.length() > 0 &&
                            !serviceName.equals(getString(R.string.no_track))) {

                        shareName = getString(R.string.listening_to, serviceName);

                    }
                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.hasShareableUrl()) {

                        if (shareName.length() > 0) {
                            shareName += " ";
                        }
                        shareName += audioItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {

                    AudioItem audioItem = playlist.getCurrentItem();
                    shareName = describeItem(audioItem);
                }

                // default to name of station if not playing
                if (shareName.length() == 0) {
                    shareName = getString(R.string.listening_to,
                                            AppHelper.getAppName(this, defaultStationId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareName);
                startActivity(shareIntent);

                actionHandled = true;
                break;
            }

            // actionHandled stays false for both shuffle entries, so the menu item is still passed
            // to the superclass.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off: {

                // The repeat entries take effect only when a list exists.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    actionHandled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    actionHandled = true;
                }
                break;

            case R.id.repeat_mode_all:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    actionHandled = true;
                }
                break;
        }

        // Unhandled items go to the superclass, and false is returned if it does not handle them
        // either.
        if (actionHandled) {

            return true;

        } else if (super.onOptionsItemSelected(item)) {
            return true;

        } else {
            return false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position and play state are saved every time the activity leaves the
        // foreground.
        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {

            case 2: {

                // Dialog 2 is filled only while info is meant to be showing. Each optional
                // section's heading, line and text are shown for non-empty values and hidden
                // otherwise.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                // An empty title is replaced by the track_has_no_title string.
                String value = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                    trackInfoTitle : getString(R.string.track_has_no_title);

                if (textView != null) {
                    textView.setText(value);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View separator = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {

                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                separator = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {

                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                separator = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {

                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                separator = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                // only add the status if playing Shoutcast
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    // Shown only when stream status text exists. The tag path sets it to an empty
                    // string.
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                separator = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {

                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                    } else {
                        return;
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                    return;
                }

                // Reached only when a description is shown. The scroll is posted so it runs after
                // the dialog's layout.
                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null) {
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
                break;
            }

            case 3: {

                // The fetch starts from the pending item. It is null after a cancel or after a
                // fetch has finished.
                final AudioItem trackItem = pendingTrackItem;

                if (trackItem == null) {

                    // With nothing to fetch, removal is posted so it runs after this prepare call
                    // returns.
                    if (handler != null) {
                        handler.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    }
                        );
                    }
                    return;
                }

                // Live streams show stream status from their address, fetched only when it differs
                // from lastHtml. Other items read tags from their file.
                if (trackItem.type.isLiveStream()) {

                    // a live stream: fetch the stream's status page if it wasn't fetched already

                    if (isNewHtml(trackItem.uri)) {

                        // StatsLoadListener gets the results for this item. The task is kept so
                        // that cancel and onDestroy can stop it.
                        pendingTrackItem = trackItem;
                        StreamInfoFetchTask.DownloadListener metaListener =
                                new StatsLoadListener(this, trackItem);
                        StreamInfoFetchTask remoteTask = new StreamInfoFetchTask(metaListener);
                        metadataTask = remoteTask;
                        remoteTask.execute(new String[]{trackItem.uri});

                    } else {
                        showTrackInfo(trackItem, ListenerStats.empty());
                    }

                } else {

                    // ...otherwise read the tags from the file

                    pendingTrackItem = trackItem;
                    // Shows the info once the tags arrive. A null TrackInfo or an empty title
                    // falls back to the item's own title, and every tag field may be null, which
                    // hides its section.
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            String title = info != null ? info.title : null, artist = info != null ? info.artist : null,
                                    album = info != null ? info.album : null, year = info != null ? info.year : null;
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);

                            trackInfoTitle = (title != null && title.length() > 0) ? title : trackItem.title;
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = trackItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };

                    // Assets are opened from the playlist folder when it is set. For example,
                    // folder "music" and uri "a.mp3" open "music/a.mp3".
                    if (trackItem.isAsset()) {

                        AssetInfoFetchTask assetTask = new AssetInfoFetchTask(listener);
                        metadataTask = assetTask;

                        try {
                            String assetFileName = trackItem.uri;
                            String folder = playlist.folder;

                            if (folder != null && !"".equals(folder)) {
                                assetFileName = folder + "/" + assetFileName;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFileName)});

                        } catch (IOException e) {

                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;

                            // fall back to the basic track info
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(trackItem, ListenerStats.empty());
                                    }
                                });
                            }
                        }
                    } else {

                        // Other items are read from their uri by FileInfoFetchTask.
                        FileInfoFetchTask streamTask = new FileInfoFetchTask(listener);
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{trackItem.uri});
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Ticks the shuffle submenu entry that matches the saved mode.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {

            SubMenu shuffleSub = shuffleItem.getSubMenu();

            if (shuffleSub != null) {

                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int selectedId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                shuffleItem = shuffleSub.findItem(selectedId);

                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {

            SubMenu repeatSub = repeatItem.getSubMenu();

            if (repeatSub != null) {

                // Ticks the repeat entry for the saved mode, with OFF checked for anything else.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int selectedId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                repeatItem = repeatSub.findItem(selectedId);

                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            // Codes 1 to 3 come from setRingtoneWithPermission. A grant sets the stored track, and
            // a denial does nothing.
            case 1:
            case 2:
            case 3:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (requestCode == 1) {
                        setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);

                    } else if (requestCode == 2) {
                        setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);

                    } else {
                        setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, including codes handed to the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart. EXPANDED expands again, and SAVED
        // reloads the saved file with a 24-hour maximum age.
        if (playlistExpandable) {

            AdManager.refresh();
            PlaylistStatus ps = Audio361859_PlaylistManager.getStatus(this);

            if (ps == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (ps == PlaylistStatus.SAVED) {
                // reload the saved playlist
                loadPlaylist(86400000L);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change, and onPause
        // resets it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Keys match those read in onCreate. A pending fetch item is stored so the fetch restarts
        // after recreation.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // record current scroll position
        if (showingTrackInfo && trackInfoView != null) {

            // The scroll is read from the live dialog view, so the info dialog reopens at the same
            // spot.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds once. Any connection still pending from before is not requested again.
        if (!serviceBound && !serviceBinding) {

            serviceBinding = true;

            Intent audioIntent =
                new Intent("com.ralreria.Jannine.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.ralreria.Jannine.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's result, so a failed bind is retried on the next
            // start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Download, deletion and load broadcasts from the cache service each trigger a cache sync.
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ralreria.Jannine.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ralreria.Jannine.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.ralreria.Jannine.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }
        if (audioServiceReceiver == null) {

            // Playback broadcasts update the controls. They are registered with
            // LocalBroadcastManager, so only this app's broadcasts arrive.
            IntentFilter intentFilter = new IntentFilter("com.ralreria.Jannine.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ralreria.Jannine.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ralreria.Jannine.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ralreria.Jannine.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ralreria.Jannine.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.ralreria.Jannine.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ralreria.Jannine.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {

            // Playlist manager results for this activity's actions, including load, save, expand
            // and error.
            IntentFilter intentFilter = new IntentFilter("com.ralreria.Jannine.Audio361859.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ralreria.Jannine.Audio361859.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ralreria.Jannine.Audio361859.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ralreria.Jannine.Audio361859.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ralreria.Jannine.Audio361859.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Before the service connects, this only disables the seek bar.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio361859_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {

            // Cancels the running cache sync so its result is not applied after the activity
            // stops.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds whether connected or still binding, and resets both flags. audioService keeps
        // its last reference.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Every receiver is unregistered and nulled, so onStart registers a fresh one.
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int secondary) {

        // reuse the toolbar's color for the  play/pause panel
        if (primary != -1) {

            // A valid primary swatch colors the control panel background.
            toolbarColor = primary;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        // The secondary swatch becomes the controls' primary color, and -1 falls back to the
        // theme.
        applyThemeColors(secondary);
    }

    @Override
    protected void onUserLeaveHint() {
        // ignore
    }

    @Override
    protected void setContentView() {
        // The base class calls this to set the audio screen layout.
        setContentView(R.layout.audio_main);
    }

    // ==== handle ringtone service broadcasts
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.ralreria.Jannine.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.ralreria.Jannine.SetRingtoneService.ERROR".equals(action)) {
                // ignore
            }
        }
    }

    // ==== handle cache service broadcasts
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any cache broadcast leads to a full resync of the list's cache status.
            syncCache();
        }
    }

    // ==== run the cache sync unless one is still running
    private void syncCache() {
        // At most one sync runs at a time. A broadcast that arrives during a running sync starts
        // no new one.
        if (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED) {
            cacheTask = new CacheSyncTask();
            // The task reads the activity's fields directly, so the activity must be set before
            // execute.
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    // ==== handle service broadcasts
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // ignore messages if they do not apply to the current list
            if (!isCurrentPlaylistPlaying()) {
                // Broadcasts apply only while the service holds this list. Another list's events
                // are ignored.
                return;
            }

            if ("com.ralreria.Jannine.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.ralreria.Jannine.extra.STATE");
                int playerType = intent.getIntExtra("com.ralreria.Jannine.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or is not a PlayerState name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);

                switch (state) {

                    // Preparing shows the new title and the pause button, stops the blinking, and
                    // resets the position to 0:00.
                    case Preparing:

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:

                        // Playing rebuilds the controls, which also starts the one-second progress
                        // loop.
                        updatePlaybackUi();
                        updatePlayPauseVisibility(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        // Paused shows the play button and blinks the time label.
                        updatePlayPauseVisibility(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:

                        // Stopped resets the position and buttons. The title is blanked unless it
                        // already shows no_track.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseVisibility(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.ralreria.Jannine.broadcast.POSITION_CHANGED".equals(action)) {

                // The new position comes in the SEEK_POSITION extra, and the label is formatted
                // from it.
                if (seekBar != null) {

                    int position = intent.getIntExtra("com.ralreria.Jannine.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }

            } else if ("com.ralreria.Jannine.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // An empty text shows no_track. While the service is stopped, other text is
                // blanked unless the title already shows no_track. For example, stopped with title
                // "Song" and message "x" gives an empty title.
                String message = intent.getStringExtra("com.ralreria.Jannine.extra.NOW_PLAYING_TEXT");

                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);

                } else if (audioService != null &&
                                audioService.getState() == AudioService.PlayerState.Stopped) {

                    // clean up the text message when stopped
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        message = "";
                    }
                }
                setTrackTitle(message);

            } else if ("com.ralreria.Jannine.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.ralreria.Jannine.broadcast.ERROR".equals(action)) {

                // display the error message in the track title field

                String message = intent.getStringExtra("com.ralreria.Jannine.extra.ERROR_MESSAGE");

                // Errors are shown in the title field.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // ==== handle playlist manager messages
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.ralreria.Jannine.Audio361859.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decided before the list is replaced. It is false without a service or when the
                // service holds another list, and true when the service has no list.
                boolean audioIsPlaying = true;

                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameId(playlist)) {
                    audioIsPlaying = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist list = Audio361859_PlaylistManager.getCurrentPlaylist();

                if (list != null) {

                    // The manager's list is adopted with the saved modes, then synced to the
                    // service, shown and saved again.
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();

                    if (audioIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();

                    // blink the time display while paused
                    if (audioService != null && isCurrentPlaylistPlaying() &&
                                audioService.getState() == AudioService.PlayerState.Paused) {
                        // The blinking resumes when the service is paused on this list.
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

            } else if ("com.ralreria.Jannine.Audio361859.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // A list that could not be loaded is expanded from its source.
                expandPlaylist();

            } else if ("com.ralreria.Jannine.Audio361859.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same as the loaded case, but not saved here, because expansion was started with
                // a save request.
                boolean audioIsPlaying = true;

                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameId(playlist)) {
                    audioIsPlaying = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist list = Audio361859_PlaylistManager.getCurrentPlaylist();

                if (list != null) {

                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (audioIsPlaying) {

                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops whether or not a list came back.
                stopRefreshAnimation();

            } else if ("com.ralreria.Jannine.Audio361859.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                // do nothing

            } else if ("com.ralreria.Jannine.Audio361859.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusName = intent.getStringExtra("com.ralreria.Jannine.PlaylistManager.extra.STATUS");

                if (statusName == null) {
                    // An error without a status extra is ignored. valueOf throws on an unknown
                    // name.
                    return;
                }
                PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                switch (status) {

                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        // do nothing
                        break;

                    case ERROR_EXPANDING: {
                        // stop animation and leave to try again later
                        stopRefreshAnimation();
                        // The spinner stops, so refresh can be tried again.
                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }

    // ==== brings the cache status of the playlist's items up to date
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute. The background work reads its playlist, cacheService and
         * audioService.
         */
        Audio361859 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            // Becomes true when an item's cache state changes, and onPostExecute redraws the rows
            // only in that case.
            boolean dirty = false;

            // Without a list or cache service there is nothing to check, and false is returned.
            if (activity.playlist == null || activity.cacheService == null) {

                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                return new Boolean(dirty);
            }

            boolean cacheEnabled = CacheSettings.isCachingEnabled();
            boolean queueEnabled = CacheSettings.isQueueEnabled();

            // Without a bound player, cache flags are only matched to the files on disk. A loaded
            // item whose file is gone, or whose caching is disabled, is marked unloaded. A
            // DOWNLOADED item becomes loaded when its file is readable and goes back to NONE
            // otherwise.
            if (activity.audioService == null) {

                int size = activity.playlist.size();

                for (int index = 0; index < size && !isCancelled(); index++) {

                    AudioItem item = activity.playlist.getItem(index);

                    if (item != null) {

                        String url = item.uri;

                        if (activity.cacheService.isCached(url)) {

                            CacheItem cItem = activity.cacheService.getItem(url);

                            if (cItem.loaded) {

                                boolean readable = cacheEnabled && activity.isFileCached(cItem.fileName);

                                if (!readable) {
                                    activity.cacheService.setItemLoaded(url, false);
                                    dirty = true;
                                }
                            } else if (cItem.status == CacheItem.CacheStatus.DOWNLOADED) {

                                boolean readable = cacheEnabled && activity.isFileCached(cItem.fileName);

                                if (readable) {
                                    activity.cacheService.setItemLoaded(url, true);

                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                }
                                dirty = true;
                            }
                        }
                    }
                }

            } else {

                // The current item is compared only when the service holds this list. Otherwise
                // AudioItem.empty() is used for the comparison.
                boolean playlistIsPlaying = activity.playlist.hasSameId(activity.audioService.getPlaylist());
                AudioItem currentItem = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                int size = activity.playlist.size();

                for (int index = 0; (index < size) && !isCancelled(); index++) {

                    AudioItem item = activity.playlist.getItem(index);

                    if (item != null) {

                        String url = item.uri;
                        boolean isCurrentItem = item.matches(currentItem);

                        if (activity.cacheService.isCached(url)) {

                            CacheItem cItem = activity.cacheService.getItem(url);

                            if (cItem.loaded) {

                                boolean readable = cacheEnabled && activity.isFileCached(cItem.fileName);

                                if (!readable) {
                                    activity.cacheService.setItemLoaded(url, false);
                                    dirty = true;
                                }
                            } else if (cItem.status == CacheItem.CacheStatus.DOWNLOADED) {

                                boolean readable = cacheEnabled && activity.isFileCached(cItem.fileName);

                                if (readable) {
                                    activity.cacheService.setItemLoaded(url, true);

                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                }
                                dirty = true;
                            }
                            // check for stuck items and start queued downloads

                            CacheItem.CacheStatus status = cItem.status;

                            // With queueing on, queued downloadable items that are not live
                            // streams are started.
                            if (queueEnabled && status == CacheItem.CacheStatus.QUEUED) {

                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.startDownloadSimple(item.uri);
                                }

                            } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {

                                // A PLAYING or STREAMING status left on an item that is no longer
                                // current is set to STOPPED.
                                if (!playlistIsPlaying || !isCurrentItem) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheStatus.STOPPED);
                                    dirty = true;
                                }
                            }
                        }

                        // The current item's status follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused.
                        if (playlistIsPlaying && isCurrentItem) {

                            if (activity.audioService.isPlaying()) {

                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheStatus.STREAMING);

                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheStatus.PLAYING);
                                }
                                dirty = true;

                            } else if (activity.audioService.isPaused()) {

                                activity.cacheService.setItemStatus(url, CacheItem.CacheStatus.PAUSED);
                                dirty = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(dirty);
        }

        @Override
        protected final void onCancelled() {
            // ignore
        }

        @Override
        protected final void onPostExecute(Object result) {

            // Rows are redrawn only when something changed and the task was not cancelled.
            boolean dirty = ((Boolean)result).booleanValue();

            if (!isCancelled() && dirty && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
