/*
 * Drives one audio playlist screen: it builds or loads the playlist, lists it in a RecyclerView,
 * and sends play, pause, seek, shuffle and repeat requests to a bound AudioService as Intents.
 * Loading, expanding and saving go to Audio361863_PlaylistManager, whose local broadcasts bring
 * back a new playlist that is then handed to the service. A bound AudioCacheService is kept in
 * step by CacheSyncTask whenever the cache broadcasts a change. onStart binds both services and
 * registers four receivers, and onStop undoes all of it, so that state is live only between them.
 * Context-menu actions set sounds through a permission chain, share tracks or fetch track info.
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
import android.graphics.Color;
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

public class Audio361863
    extends AndromoActivity
    implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * One helper is shared by every instance; isParentReachable asks it whether the first class
     * named in activity_000_classes is an existing Activity class other than this one.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    // Activity options.
    private static boolean enabled = true;
    /**
     * Starts at -1 and is set once in onCreate to the application label's resource id from
     * AppHelper; getAppName turns it into the app name used in share text when a track gives none.
     */
    int appId = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Permission requests.
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    /**
     * pendingRequestCode and pendingTrackIndex carry one sound request across the confirm dialogs,
     * the system permission prompt and the write-settings screen, all of which answer through
     * later callbacks. -1 in either means nothing is pending, and every path that ends a request
     * sets both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Request code that onActivityResult looks for when the system write-settings screen closes;
     * the three sound codes above go to onRequestPermissionsResult instead.
     */
    private static final int CHANGE_WRITE_SETTINGS_REQUEST = 50;

    // Playlist loading and saving.
    private boolean playlistExpandable;
    /**
     * The toolbar's refresh item, kept only when onCreateOptionsMenu finds needRefresh set;
     * startRefresh and stopRefresh swap its action view between a progress layout and nothing.
     */
    private MenuItem refreshItem;
    private boolean needRefresh;
    /**
     * progressWhenReady records a refresh started before the menu existed, so onCreateOptionsMenu
     * can start the spinner once refreshItem is found; it is saved and restored across recreation.
     */
    private boolean progressWhenReady;

    // Playlist handling.
    private Playlist playlist;
    /**
     * A track index taken from the AutoPlayTrack Intent extra, or -1 for none; it is played and
     * reset once both the playlist and the service are present, in onServiceConnected or
     * refreshPlaylistView.
     */
    private int autoPlayTrack = -1;
    /**
     * When set, track 0 is played at the same points as autoPlayTrack, but only while
     * autoPlayTrack is -1; onCreate clears it.
     */
    private boolean pendingAutoPlay;

    // Playback mode from the preferences.
    private PlayerType playbackMode = PlayerType.STREAM;

    // Controls.
    private int activeColor = -536870913;        // Color of board elements that are "on".
    /**
     * activeColor and inactiveColor are recomputed by applyToolbarColors and read again by the
     * shuffle and repeat indicators, so the indicators follow the latest toolbar colours.
     */
    private int inactiveColor = -536870913;      // Color of board elements that are "off".
    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one on screen
     * rather than queuing another toast.
     */
    private Toast toast = null;
    /**
     * Read in onCreateOptionsMenu to keep the share action as a toolbar action or remove it from
     * the menu.
     */
    private boolean showShareAction = true;

    // AudioService.
    private boolean serviceBound = false;
    /**
     * serviceBinding marks a bindService call that has been made, so onStart and playTrack do not
     * bind a second time; it stays set after connecting, and onStop clears both flags after
     * unbinding.
     */
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * These four flags gate the ringtone, notification, alarm and share entries both when the
     * context menu is built and again when an entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    // Blinks the current time while playback is paused.
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each run flips the current-time view between visible and invisible, so the Blinker's
            // repeated runs make the time blink; blinkVisible holds the state the next run will
            // apply.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private LocalBroadcastManager localBroadcastManager;
    private boolean blinkVisible = false;
    private String statusText;
    private boolean retainingInstance;

    /**
     * Made with no Looper argument while the activity is constructed, so it posts to the main
     * thread; showTrackInfo and onPrepareDialog use it to run dialog work there.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;

    // Cache icon.
    private CacheSyncTask cacheSyncTask;

    // Updates the seek bar and current time once a second while playing.
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    // getPosition gives -1 when there is no position; the time text then shows
                    // 0:00 instead of formatting -1.
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    // The runnable reposts itself one second later only while the service is
                    // playing, so the updates stop by themselves at pause or stop;
                    // updatePlaybackUi, also run on each Playing broadcast, starts them again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio361863.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    private AudioService audioService;
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The service instance comes from the binder's serviceRef; updatePlaybackUi then runs
            // at once so the controls show playback that was already going on before this screen
            // bound.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            // Blink the time while paused.
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) blinker.start();
            }

            // Playlists are reconciled here. A service with no playlist or an empty one takes the
            // activity's. One with the same id wins instead and replaces the activity's copy and
            // the adapter's, so the screen shows the state the service has been advancing. A
            // service playing some other playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);               // Use the loaded playlist
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.hasSameId(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(playlist);
                }

                // If autoplay requested, play the track.
                if (autoPlayTrack >= 0) {
                    // autoPlayTrack wins over pendingAutoPlay, and both are cleared after playing
                    // so refreshPlaylistView does not start the same track a second time.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }

                else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // The indicators are redrawn after the playlist reconciliation, from the modes that
            // getShuffleMode and getRepeatMode read from the preferences.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the bound flag is cleared here; audioService keeps its reference until the next
            // connection replaces it or onDestroy drops it.
            serviceBound = false;
        }
    };

    // AudioCacheService.
    private AudioCacheApi cacheHandle;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The cache service is given audio_cache.dat through switchFile and
            // Audio361863_cache.dat through requestLoad before the first syncCache run compares
            // item statuses against it.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Audio361863_cache.dat");
            syncCache();
        }

        @Override public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            cacheHandle = null;
        }
    };

    /**
     * Returns a "listening to" string that describes the specified track, or "" when it has no
     * title and no url.
     */
    private String buildNowPlayingText(AudioItem track)
    {
        // Worked example: title "Song", no artist, album "LP", year "1999" gives "Song (LP,
        // 1999)"; artist "A" and year "1999" give "Song (A, 1999)"; a title alone gives "Song"
        // with no parentheses. Commas are added only between parts that exist.
        String nowPlayingText = "";
        if (track != null) {
            String trackTitle = track.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = track.artist;
                String trackAlbum = track.album;
                String trackYear = track.year;

                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;

                nowPlayingText = trackTitle;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = trackTitle + " (";
                    if (hasArtist) {        // Title (A ...
                        nowPlayingText += trackArtist;
                        if (hasAlbum) {     // Title (Artist M ...
                            nowPlayingText += ", " + trackAlbum;
                            if (hasYear) {  // Title (Artist, Album, Y
                                nowPlayingText += ", " + trackYear;
                            }
                        }
                        else if (hasYear) { // Title (Artist, Y
                            nowPlayingText += ", " + trackYear;
                        }
                    }
                    else if (hasAlbum) {    // Title (M ...
                        nowPlayingText += trackAlbum;
                        if (hasYear) {      // Title (Album, Y
                            nowPlayingText += ", " + trackYear;
                        }
                    }
                    else if (hasYear) {     // Title (Y
                        nowPlayingText += trackYear;
                    }

                    nowPlayingText += ")";
                }

                // A shareable url is appended after one space, and only for a track that has a
                // title; the untitled branch below uses the uri alone.
                if (track.hasShareableUrl()) {
                    if (nowPlayingText.length() > 0) nowPlayingText += " ";
                    nowPlayingText += track.uri;
                }
            }

            else {
                // With no title the uri alone becomes the text; with neither, the result stays ""
                // and is returned unwrapped.
                String trackUri = track.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    nowPlayingText = track.uri;
                }
            }
        }

        // Non-empty text goes through the listening_to format string; callers test for "" to fall
        // back to the app name.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : nowPlayingText;
    }

    /**
     * Requests the save-to-storage permission, explaining it first if needed,
     * or sets the sound right away if the permission is already granted.
     */
    private void requestSoundPermission(int requestCode, int trackIndex)
    {
        // The request is stored before any branch because the rationale dialog and the system
        // permission prompt answer later, through callbacks that read these two fields.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show a dialog, and if the user agrees, request the permission again.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored code is passed rather than the argument, since this
                                // listener runs after the method has returned; the user's answer
                                // then arrives in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio361863.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancel, any other button and dismissing the dialog all drop the
                                // pending request, so a later permission callback finds -1 in both
                                // fields.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else {

                // No need to show a dialog.
                // The callback onRequestPermissionsResult() will be called with the result.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }

        else {

            // We already have the permission.
            switch (requestCode)
            {
                // With the permission already held, the sound is set at once, each request code
                // mapping to its RingtoneManager type; the pending fields are cleared afterwards
                // because no callback will come.
                case REQUEST_RINGTONE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_NOTIFICATION_SOUND:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM_SOUND:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Sends an Intent to the playlist manager to load the playlist file.
     * @param maxAge The maximum age of the data, in milliseconds, or 0 to force a reload.
     */
    private void requestPlaylistLoad(long maxAge)
    {
        // The Intent names the playlist file and the maximum data age for the manager service; the
        // answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
        // leads to expandPlaylist.
        Intent intent = new Intent("com.ralreria.Jannine.Audio361863.PlaylistManager.action.LOAD",
                null, this, Audio361863_PlaylistManager.class);
        intent.putExtra("com.ralreria.Jannine.PlaylistManager.extra.FILENAME", "Audio361863_playlist.json");
        intent.putExtra("com.ralreria.Jannine.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Set while track info is being fetched for an item and cleared by each completion or cancel
     * path; onSaveInstanceState keeps it, and when onCreate restores it non-null the playlist load
     * is forced with a max age of 0.
     */
    AudioItem trackInfoItem;                    // Item whose track info is being fetched
    /**
     * Saved and restored under the key LastBad7Html; isNewHtml compares an item's uri with it
     * before a stream lookup.
     */
    volatile String lastBadHtml;                // Last data that caused a failed lookup
    String trackInfoTitle;                      // Standard metadata fields
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from showTrackInfo until the info dialog's OK or cancel; onPrepareDialog fills the
     * dialog only while it is set, and it is saved across recreation.
     */
    boolean showingTrackInfo;                   // We are displaying the track info dialog
    String infoTitle;                           // The title tag of the last looked up track
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; preparing PROGRESS_DIALOG is
     * also what starts the fetch.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int PROGRESS_DIALOG = 3;
    /**
     * The inflated content of the info dialog, kept so onPrepareDialog can fill its fields and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, saved across recreation and applied after layout in
     * onPrepareDialog; new track info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The running fetch task; cancelling the progress dialog or destroying the activity cancels it
     * through this field.
     */
    InfoTask infoTask;

    /**
     * Shows the dialog with the track metadata.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats shoutcastInfo)
    {
        // The fetch is over, so the task and item are forgotten first; the UI work is then posted
        // to the main-thread handler rather than done inline.
        infoTask = null;
        trackInfoItem = null;
        if (handler == null) return;
        handler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                removeDialog(PROGRESS_DIALOG);

                String shoutcastString = "";
                // ListenerStats.empty() is compared by reference, so only that instance counts as
                // having no stream data. A stream title such as "Live" is shown under the item
                // title after two line separators, leaving an empty line between them.
                if (shoutcastInfo != null && shoutcastInfo != ListenerStats.empty()) {
                    String newline = System.getProperty("line.separator");

                    if (shoutcastInfo.getStreamTitle().length() > 0) {
                        trackInfoTitle = item.title + newline + newline + shoutcastInfo.getStreamTitle();
                    }
                    else {

                        // No stream title.
                        trackInfoTitle = item.title;
                    }

                    // Five lines joined by the platform line separator: online or offline from
                    // streamStatus, current and unique listeners, peak listeners, maximum
                    // listeners, and bitrate.
                    shoutcastString =
                            getString(shoutcastInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                            getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newline +
                            getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newline +
                            getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newline +
                            getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                }
                else {

                    // No Shoutcast info.
                    trackInfoTitle = item.title;
                }

                trackInfoShoutcast = shoutcastString;
                // Artist, album and year are emptied, so onPrepareDialog hides those three
                // sections for every item shown through this method.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                // showDialog builds the dialog through onCreateDialog only the first time and runs
                // onPrepareDialog on each showing, which copies these fields into it.
                showDialog(TRACK_INFO_DIALOG);

                isNewHtml(item.uri);
            }
        });
    }

    /**
     * Sets the drawable and color for the shuffle indicator.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIndicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorView == null) return;

        // SEQUENTIAL and any other value reset the plain shuffle icon in the inactive colour;
        // SHUFFLE only recolours whichever icon is set with the active colour.
        switch (mode)
        {
            case SEQUENTIAL:
                shuffleIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                shuffleIndicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                shuffleIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Sets the current shuffle (play order) mode for the playlist.
     * This updates all of the following in sync:
     *  activity playlist mode
     *  audio service playlist mode
     *  activity shuffle icon status
     *  preferences setting
     * @param toastText The string to show in the toast message, or null for no toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, String toastText)
    {
        if (playlist != null) {
            // The activity's copy is reshuffled on every switch to SHUFFLE, giving a new order
            // each time shuffle is turned on.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's playlist is reshuffled only when its order differs from the activity's
            // freshly shuffled one, or when the activity has no playlist; a service list already
            // in the same order is not shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Update the preferences.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is stored by its enum name under PLAYLIST_MODE, and getShuffleMode maps
                // it back with valueOf, so stored names have to stay valid constant names.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the drawable and color for the repeat indicator.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorView == null) return;

        // OFF and unknown values show the plain repeat icon in the inactive colour; ONE_TRACK
        // switches to the repeat-one icon, and ALL_TRACKS to the plain icon, both ending in the
        // active colour.
        switch (mode)
        {
            case OFF:
                repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicatorView.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
                repeatIndicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Sets the current repeat mode for the playlist.
     * This updates all of the following in sync:
     *  activity playlist mode
     *  audio service playlist mode
     *  activity repeat icon status
     *  preferences setting
     * @param statusText The string to show in the toast message, or null for no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String statusText)
    {
        // Update the playlist and audio service.
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;

        // Update the repeat icon on the main screen.
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name under REPEAT_MODE for getRepeatMode to read back; commit
                // writes synchronously, before the toast is shown.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * Displays a confirmation dialog.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener)
    {
        // OK and Cancel share one click listener, which tells them apart by its which argument;
        // leaving the dialog with back or an outside touch reaches the cancel listener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Sets the play and pause button visibility.
     */
    private void updatePlayPause(boolean visible)
    {
        // The pause button shows only when asked for and the service is playing this screen's
        // playlist; in every other case the play button shows. Both buttons are looked up once and
        // cached in their fields.
        final boolean show = visible && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Determines if the data to be loaded is different from the last loaded data that
     * caused an error.
     * @param html The data to load.
     * @return True if it's new, false otherwise.
     */
    private boolean isNewHtml(String html)
    {
        // Null is never new, so an item without a uri is never looked up; equal to the last failed
        // data also counts as not new.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Asks whether the user wants to allow write-settings permission,
     * and opens the system settings screen if so.
     */
    private void requestWriteSettings(int requestCode, int trackIndex)
    {
        // The request is stored first; OK opens the system write-settings page for this package
        // with CHANGE_WRITE_SETTINGS_REQUEST, and onActivityResult picks the request up again from
        // these fields when that page closes.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ralreria.Jannine"));
                        startActivityForResult(intent, CHANGE_WRITE_SETTINGS_REQUEST);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Shows a toast message if toastText is not null or empty.
     */
    private void showToast(String toastText)
    {
        if (toastText != null && toastText.length() > 0) {
            // The toast is made once with empty text and then reused; each call swaps in the new
            // text and shows it again.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Determines the colors to use for drawing elements in the active and inactive state and applies them.
     * If toolbarColor is -1, the active color is derived from the toolbar_theme theme attribute;
     * otherwise toolbarColor is used as the active color.
     * The inactive color is derived from the toolbar theme and the active color.
     */
    private void applyToolbarColors(int toolbarColor)
    {
        // Color.WHITE is the int -1, so the -1 the base class passes as the accent lands here: the
        // active colour then comes from the toolbar_theme's primary colour through getActiveColor,
        // or keeps its previous value if no theme is set. Any other value is used as the active
        // colour unchanged.
        if (toolbarColor == Color.WHITE) {
            int theme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeAttributes.getThemePrimaryColor(this, theme);
                activeColor = ThemeAttributes.getActiveColor(activeColor);
            }
        }

        else {
            activeColor = toolbarColor;
        }
        // The inactive colour starts equal to the active one and is replaced by a theme-derived
        // value only when toolbar_theme resolves to a non-zero resource.
        inactiveColor = activeColor;

        // Derive the inactive color from the theme.
        int theme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeAttributes.getThemePrimaryColor(this, theme);
            inactiveColor = ThemeAttributes.getInactiveColor(inactiveColor, activeColor);
        }

        // Apply the colors.
        ImageView play = (ImageView) findViewById(R.id.play);
        // Play, pause, prev, next, the title and both time texts take the active colour; shuffle
        // and repeat start in the inactive colour until their update methods recolour them by
        // mode.
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView trackTime = (TextView) findViewById(R.id.time_current);
        if (trackTime != null) {
            trackTime.setTextColor(activeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Sets up the audio item at the specified position to be the ringtone, notification or alarm sound.
     */
    private void setTrackAsSound(int position, int soundType)
    {
        // Check if external storage is available.
        String state = Environment.getExternalStorageState();
        // Checks run in order: mounted external storage, a loaded playlist, a valid index, then
        // the item type; each failure shows its own long toast and sets nothing.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    // Live streams are refused, and a ringtone needs telephony; notification and
                    // alarm sounds skip the telephony check.
                    if (item.type.isLiveStream()) {

                        // Internet stream.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundName(soundType)),
                                Toast.LENGTH_LONG).show();
                    }

                    else if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
                        // The item, the playlist folder and the RingtoneManager type are handed to
                        // SetRingtoneService, which reports back through the broadcasts
                        // SetRingtoneReceiver listens for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ralreria.Jannine.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ralreria.Jannine.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ralreria.Jannine.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }

                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the total time control.
     */
    private void setTotalTime(String timeString)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Starts playback at the specified track index.
     */
    private void playTrack(int position)
    {
        // The activity playlist's current index moves first, so the service, given this playlist
        // below, starts from the chosen track. The item comes from the adapter, and a position it
        // can't resolve returns here with the index already moved and nothing played.
        if (playlist != null) playlist.setCurrentIndex(position);

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item == null) return;

        if (audioService != null) {

            // Set up the audio service with the activity playlist.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            // The play Intent carries the track index; starting the service this way is what
            // begins playback, independent of the binding.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ralreria.Jannine.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes the next updatePlaybackUi load the service's
            // now-playing text, since it only sets the title while this field is null.
            trackTitleView = null;

            // Bind to the service, in case it was just launched.
            if (!serviceBound) {
                // The same play Intent is reused to bind, so onServiceConnected runs and refreshes
                // the UI once the new service is up.
                serviceBinding = true;      // Set flag so we don't try to bind again
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }

            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Sets the current time control.
     */
    private void setCurrentTime(String timeString)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private static String getEventKey()
    {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /* Returns the name of the specified sound.
     */
    private String getSoundName(int soundType)
    {
        int stringRes;
        // Maps the three RingtoneManager types to display names for toasts; any other type throws
        // IllegalArgumentException.
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                stringRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(stringRes);
    }

    /**
     * Sets the status text shown as the track title.
     */
    private void setTrackTitle(String statusText)
    {
        // The text is kept in statusText so it survives recreation and so the Stopped and
        // now-playing handlers can compare it with the no_track text.
        this.statusText = statusText;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Sends an Intent to the playlist manager to expand the playlist
     * and save the expanded playlist.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.ralreria.Jannine.Audio361863.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio361863_PlaylistManager.class);

        // Save the playlist so we can get the values when the expanded event handler comes.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The builder gets the same path and owner class as the playlist built in onCreate's
        // non-expandable branch, plus the current modes, and is parked in the manager before the
        // Intent is sent.
        builder.path = "Audio361863/playlist_828760_633959_361863";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio361863_PlaylistManager.setLoadedPlaylist(builder.build());

        // Put expansion-specific values into the Intent extras.
        intent.putExtra("com.ralreria.Jannine.PlaylistManager.extra.FILES_RES_ID", R.array.Audio361863_track_files);
        intent.putExtra("com.ralreria.Jannine.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio361863_track_titles);
        intent.putExtra("com.ralreria.Jannine.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio361863_track_descriptions);
        intent.putExtra("com.ralreria.Jannine.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio361863_track_types);
        intent.putExtra("com.ralreria.Jannine.PlaylistManager.extra.FILENAME", "Audio361863_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write the expanded result under the same JSON
        // file name that requestPlaylistLoad names.
        intent.putExtra("com.ralreria.Jannine.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The refresh spinner runs until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING
        // status calls stopRefresh.
        startRefresh();
    }

    /**
     * Sets the playlist on the list adapter, scrolls to the saved position
     * and starts any pending autoplay.
     */
    void refreshPlaylistView()
    {
        if (recyclerView == null) return;

        // The adapter is made on the first call and given the current playlist afterwards, so one
        // adapter instance survives playlist swaps.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio361863));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to the saved position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Restores the listIndex that savePlaylistPosition wrote to this activity's own
            // preferences, defaulting to the top of the list.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {

            // Autoplay request via Intent may cause us to start a different track.
            if (autoPlayTrack >= 0) {
                // An autoplay request starts playback only when the service is stopped, or paused
                // on another playlist; playback already under way on this playlist is left alone.
                // Either way the request is used up, and the plain else returns before
                // pendingAutoPlay is touched.
                boolean playingOurPlaylist = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingOurPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }

            else if (pendingAutoPlay) {
                boolean playingOurPlaylist = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingOurPlaylist)) {
                    playTrack(0);
                }
            }
            else return;
            pendingAutoPlay = false;
        }
    }

    private SharedPreferences getPrefs()
    {
        // Holds the shuffle and repeat settings under a fixed file name, so every screen opening
        // that name sees the same stored modes.
        return getSharedPreferences("com.ralreria.Jannine.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Gets the repeat mode.
     * @return The repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        // Try to get the mode from the preferences.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Readable preferences always give a mode, the stored name or OFF by default, so the
            // playlist and service fallbacks below apply only when getPrefs returns null.
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }

        // Get it from the playlist or the audio service.
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            else if (audioService != null) {
                return audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Gets the shuffle mode.
     * @return The shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        // Try to get the mode from the preferences.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same rule as for the repeat mode: the stored name or SEQUENTIAL is returned whenever
            // the preferences can be read.
            String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }

        // Get it from the playlist or the audio service.
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            else if (audioService != null) {
                return audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Saves the list position (first completely visible item) and the playlist state
     * to the activity preferences.
     */
    private void savePlaylistPosition()
    {
        if (layoutManager == null) return;

        // -1 means no row is fully visible, for example an empty list, and 0 is stored then.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) listIndex = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    // The player state and current track are stored next to the scroll position,
                    // only when a playlist exists.
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Returns true if the playlist associated with this instance of the activity is
     * being played, false otherwise.
     */
    private boolean isPlayingPlaylist()
    {
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // Playlists are matched by id, not by object, so a reloaded copy of the same playlist
        // still counts as this screen's playback.
        return audioService != null && playlist != null && playlist.hasSameId(servicePlaylist);
    }

    /**
     * Returns true if we're allowed to change settings, false otherwise.
     * Only applies to Android 6+ (M), below that always returns true.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) :
                true;
    }

    /**
     * Determines if the device has telephony features.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE gives false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts the refresh progress indicator.
     */
    private void startRefresh()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressWhenReady = false;
        }

        // refreshItem is null, so set a flag so that onCreateOptionsMenu()
        // will start the progress when the item is created.
        else {
            progressWhenReady = true;
        }
    }

    void refreshTrackInfoViews()
    {
        // The track info fields are new, so the dialog shows them from the top.
        trackInfoScrollY = 0;
    }

    /**
     * Stops the refresh progress indicator.
     */
    void stopRefresh()
    {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }

        // The deferred request is cleared too, so a later onCreateOptionsMenu does not restart the
        // spinner.
        progressWhenReady = false;
    }

    /**
     * Updates the playback controls to reflect the current playback of the audio service.
     */
    private void updatePlaybackUi()
    {
        // The seek bar is looked up on each call because onStop clears the field; without one in
        // the layout nothing else here is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;

        // If we are playing the playlist, set up the Activity UI.
        if (audioService != null && isPlayingPlaylist()) {
            seekBar.setEnabled(true);

            // Duration, position and time texts come from the service only once it is prepared;
            // before that the bar is just reset to zero.
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Update the UI.
                int currentPosition = audioService.getPosition();
                String currentTimeString = null;
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    currentTimeString = TimeFormatter.format(currentPosition);
                }
                else {
                    seekBar.setProgress(0);
                    currentTimeString = "0:00";
                }
                setCurrentTime(currentTimeString);

                int totalTime = audioService.getDuration();
                // A duration of -1 shows as 0:00, as the position does above.
                String totalTimeString = totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00";
                setTotalTime(totalTimeString);

                // progressRunnable is scheduled only while playing and keeps itself going from
                // there.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }

            else {
                seekBar.setProgress(0);
            }

            // A new listener is set on each call. User drags always update the time text, but seek
            // the service only while it plays this screen's playlist.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress,
                                                    boolean fromUser)
                {
                    if (fromUser && audioService != null) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        String positionString = TimeFormatter.format(progress);
                        setCurrentTime(positionString);
                    }
                }
            });

            // Play or pause follows the service's playing flag.
            updatePlayPause(audioService.isPlaying());
        }

        else {
            // With no service, or playback of another playlist, the bar is disabled so it can't be
            // dragged.
            seekBar.setEnabled(false);
        }
    }

    /**
     * Sends an Intent to the playlist manager to save the playlist file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.ralreria.Jannine.Audio361863.PlaylistManager.action.SAVE", null, this,
                Audio361863_PlaylistManager.class);
        intent.putExtra("com.ralreria.Jannine.PlaylistManager.extra.FILENAME", "Audio361863_playlist.json");
        // The current playlist goes to the manager through its static slot before the SAVE Intent,
        // which carries only the file name.
        Audio361863_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /* PlaylistAdapter.ItemClickListener implementation. 
    *****************************************************************************/

    /**
     * Handles a click event on a playlist item.
     * @param position The position (0-based) of the selected item.
     */
    @Override
    public final void onItemClick(int position)
    {
        // Negative positions are ignored.
        if (position < 0) return;

        // Start playing the selected item.
        playTrack(position);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    /* PlaylistAdapter.ContextMenuListener implementation. 
     *****************************************************************************/

    /**
     * Creates a context menu.
     * @param menu The menu to populate.
     * @param position The position of the item to use when the menu item is executed. 
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Only for a valid item of the playlist.
        if (playlist == null || !playlist.isValidIndex(position)) return;

        // Set the menu title to the selected item's title.
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            // Each entry's group id names its action and its item id carries the row position;
            // onContextItemSelected switches on the group and reads the position back from the
            // item id.
            final int METADATA_GROUP = 6;
            menu.add(METADATA_GROUP, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Only allow ringtone if we have telephony hardware.
        final int RINGTONE_GROUP = 1;
        // The ringtone entry also needs telephony, the same test setTrackAsSound applies before
        // setting a ringtone.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
        }

        final int NOTIFICATION_GROUP = 2;
        if (notificationEnabled) {
            menu.add(NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
        }

        final int ALARM_GROUP = 3;
        if (alarmEnabled) {
            menu.add(ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        final int SHARE_GROUP = 4;
        if (shareEnabled) {
            menu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
        }
    }

    /* Activity Overrides 
    **************************************************************************************************/

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio361863_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The base class uses the first of these names both to decide whether Up is shown and as
        // the class Up starts with CLEAR_TOP and SINGLE_TOP before finishing this screen.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Up is offered when the helper finds the first name to be an existing Activity class
        // other than this one; a missing class or an empty array hides it.
        return activityHelper.canReachParent(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case CHANGE_WRITE_SETTINGS_REQUEST:
            {
                // Write-settings access is checked again because the user may leave the settings
                // page without granting it; if granted, the stored request moves on to the
                // storage-permission step, otherwise it is dropped.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 &&
                            pendingTrackIndex != -1)
                    {
                        requestSoundPermission(pendingRequestCode, pendingTrackIndex);
                    }
                }

                else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        if (v == null) return;

        switch (v.getId())
        {
            // Play hands this screen's playlist to the service and starts it at the playlist's
            // current index, 0 when there is no playlist, with player type 0.
            case R.id.play:
                if (audioService != null) {

                    // Play the playlist starting at its current track.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int trackIndex = 0;
                    if (playlist != null) trackIndex = playlist.getCurrentIndex();
                    intent.putExtra("com.ralreria.Jannine.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ralreria.Jannine.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                // Pause and stop are sent to the service as Intents carrying the action names it
                // reports; without a service reference nothing happens.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                // While the service plays this playlist, prev and next are its job; otherwise only
                // the activity playlist's current index moves and the list redraws, without
                // starting playback.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a
                // toast for each direction.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, so three taps from OFF
                // end at OFF again, each tap with its own toast.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    /**
     * Handles item selection.
     * @param menuItem Used to get the position of the list item that was selected.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id is the row position set in onCreateItemContextMenu; -1 marks an item not
        // made there, which goes to the base class.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId())
        {
            // Groups 1 to 3 first make sure of write-settings access, through the system settings
            // page if needed, then of the storage permission, and only then set the sound; each
            // step carries the request in pendingRequestCode and pendingTrackIndex.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(REQUEST_RINGTONE, position);
                    }
                    else {
                        requestWriteSettings(REQUEST_RINGTONE, position);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(REQUEST_NOTIFICATION_SOUND, position);
                    }
                    else {
                        requestWriteSettings(REQUEST_NOTIFICATION_SOUND, position);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(REQUEST_ALARM_SOUND, position);
                    }
                    else {
                        requestWriteSettings(REQUEST_ALARM_SOUND, position);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if (item != null) {
                            // The text describes the chosen row's item, not the track that is
                            // playing.
                            String shareText = buildNowPlayingText(item);
                            // A track with no title and no url gives no text, and the app name is
                            // shared instead.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppHelper.getAppName(this, appId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }

                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 6:
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(position);
                    if (item != null) {
                        item.type.isLiveStream();
                        // Choosing track info only records the item and shows the progress dialog;
                        // onPrepareDialog starts the actual fetch for it.
                        trackInfoItem = item;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                break;

            case 11:
            {
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(position);
                    if (item != null) {
                        if (item.isDownloadable()) {
                            if (!item.type.isLiveStream()) {
                                // Download-and-play skips live streams and items that can't be
                                // downloaded. It builds a PLAY Intent for AudioService with the
                                // track index, playlist id, the manager's preferences name, the
                                // title and a PendingIntent that reloads the playlist file, then
                                // wraps it in a PendingIntent for the cache service.
                                int requestCode = IdGenerator.nextId();
                                Playlist playlist = this.playlist;
                                String title = item.title;

                                // Create the intent for playback with loaded playlist.
                                Intent playbackIntent = new Intent("com.ralreria.Jannine.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playbackIntent.putExtra("com.ralreria.Jannine.extra.TRACK_INDEX", position);
                                playbackIntent.putExtra("com.ralreria.Jannine.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    playbackIntent.putExtra("com.ralreria.Jannine.extra.PLAYLIST_ID", playlist.id);
                                }
                                playbackIntent.putExtra("com.ralreria.Jannine.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio361863_PlaylistManager.getPreferencesName());
                                if (title != null && !title.isEmpty()) {
                                    playbackIntent.putExtra("com.ralreria.Jannine.extra.TITLE", title);
                                }

                                Intent loadIntent = Audio361863_PlaylistManager.createLoadIntent(this,
                                        "Audio361863_playlist.json");
                                playbackIntent.putExtra("com.ralreria.Jannine.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playbackIntent, 0);
                                if (pendingIntent != null) {
                                    // Download the content and start playback when it's done.
                                    if (audioCacheService != null) {
                                        // With the cache service bound the download starts
                                        // directly; otherwise a DOWNLOAD Intent carrying the same
                                        // uri and PendingIntent goes to the service.
                                        audioCacheService.startDownload(item.uri, false, true, pendingIntent);
                                    }
                                    else {
                                        Intent cacheIntent = new Intent("com.ralreria.Jannine.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.ralreria.Jannine.extra.FROM_URI", item.uri);
                                        cacheIntent.putExtra("com.ralreria.Jannine.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.ralreria.Jannine.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(cacheIntent);
                                    }
                                }

                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }

                                getEventKey();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                }
            }
            break;

            case 12:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(position);
                    if (item != null) {
                        if (item.isDownloadable()) {
                            if (!item.type.isLiveStream()) {
                                // Download only: the same two routes as above, with autoplay off
                                // and no PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownloadSimple(item.uri);
                                }
                                else {
                                    Intent intent = new Intent("com.ralreria.Jannine.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ralreria.Jannine.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.ralreria.Jannine.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                }
                break;

            case 13:
            {
                // Cancelling needs the bound cache service; without it the request is dropped.
                if (this.playlist != null && audioCacheService != null) {
                    AudioItem item = this.playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }

            case 14:                // Play
            case 15:                // Replay from start
            {
                // Play and replay both start the row through playTrack.
                playTrack(position);
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            }

            case 16:                // Pause
            {
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is playing; any other row does nothing.
                if (audioService != null && this.playlist != null) {
                    boolean isPlaylist = this.playlist.hasSameId(audioService.getPlaylist());
                    boolean isMyTrack = isPlaylist ? this.playlist.isCurrentIndex(position) : false;
                    if (isMyTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case 17:                // Stop
            {
                if (audioService != null && this.playlist != null) {
                    boolean isPlaylist = this.playlist.hasSameId(audioService.getPlaylist());
                    boolean isMyTrack = isPlaylist ? this.playlist.isCurrentIndex(position) : false;
                    if (isMyTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case 18:                // Mark as not played
            {
                if (audioService != null && this.playlist != null) {
                    boolean isPlaylist = this.playlist.hasSameId(audioService.getPlaylist());
                    boolean isPlayingTrack = isPlaylist ? this.playlist.isCurrentIndex(position) : false;
                    // For the playing track the service seeks to 0 and the cache progress is
                    // zeroed when the cache service is bound; for any other row only the cache
                    // progress is zeroed, which needs the cache service. The list redraws only
                    // when one of these happened.
                    boolean success = false;
                    if (isPlayingTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) audioCacheService.setProgress(this.playlist.getItemUrl(position), 0);
                        success = true;
                    }

                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(this.playlist.getItemUrl(position), 0);
                        success = true;
                    }

                    if (success) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            case 19:                // Delete offline
            {
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(position);
                    if (item != null) {
                        // Deletion goes straight to the bound cache service or, when unbound,
                        // through a DELETE Intent with the same uri.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(item.uri);
                        }
                        else {
                            Intent intent = new Intent("com.ralreria.Jannine.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ralreria.Jannine.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            default:
                // Unknown groups go to the base class; every handled group returns true, even when
                // its checks led to no action.
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base onCreate calls setContentView() and sets up the toolbar, so the views looked up
        // below already exist.
        super.onCreate(savedInstanceState);

        // Initializations.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio361863_activity_title);

        // Get references to the playback controls.
        ViewStub music_controls = (ViewStub) findViewById(R.id.music_controls);
        if (music_controls != null) {
            music_controls.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep its own id and the control lookups
            // below still find it.
            music_controls.setInflatedId(View.NO_ID);
            View inflated = music_controls.inflate();
            // If inflation gives nothing the stub is hidden.
            if (inflated == null) {
                music_controls.setVisibility(View.GONE);
            }
        }

        // The buttons are wired to this activity's onClick, which switches on the view id.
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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) prev.setOnClickListener(this);

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) next.setOnClickListener(this);

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) shuffle.setOnClickListener(this);

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) repeat.setOnClickListener(this);

        // Initialize the list.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        // layoutManager is kept in a field because savePlaylistPosition and refreshPlaylistView
        // save and restore the scroll position through it.
        recyclerView.setLayoutManager(layoutManager);

        // appId becomes the application label's resource id, which the share handlers pass to
        // getAppName when a track gives no text.
        if (appId == -1) appId = AppHelper.getDefaultAccentColor(this);                    // ID of the app

        // Initial settings.
        boolean refreshPlaylist = false;                        // True if track info was being fetched

        // Restore saved state if available.
        if (savedInstanceState != null) {
            // Restores what onSaveInstanceState wrote; each key here, including LastBad7Html, must
            // match the one written there.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) refreshPlaylist = true;      // Remember that we tried to get track info.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is put back into the title view at once.
            if (statusText != null) setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // If we were launched via Intent, check if we should auto-play a track.
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no autoplay was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // Create the playlist.
        if (!Audio361863_PlaylistManager.isLoading(this)) {
            // An expandable playlist comes from the manager service. A normal start accepts saved
            // data up to 86400000 ms, 24 hours, old, while a restart with the info dialog open or
            // a fetch under way passes 0 to force a reload.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio361863_track_types, R.array.Audio361863_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAge = (!showingTrackInfo && !refreshPlaylist) ?
                        86400000L :
                        0L;
                requestPlaylistLoad(maxAge);
            }

            else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the stored modes and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio361863/playlist_828760_633959_361863";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio361863_track_files, R.array.Audio361863_track_titles,
                        R.array.Audio361863_track_descriptions, R.array.Audio361863_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }

        else {

            // Set flag if first launch to treat as though we expanded.
            if (savedInstanceState == null) {
                // While the manager is already loading, a first launch still works out whether the
                // playlist is expandable so the refresh action appears; a recreated screen keeps
                // the restored flags.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio361863_track_types, R.array.Audio361863_track_files);
                needRefresh = playlistExpandable;
            }

            // If we are already expanding, start the refresh progress.
            if (Audio361863_PlaylistManager.isExpanding(this)) startRefresh();
        }

        // The hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ad.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Record the current rotation value.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation stays -1 when no display is reported.
            rotation = display.getRotation();
        }

        // Color.WHITE sends applyToolbarColors down its theme branch; onPostCreate calls
        // onToolbarSwatchReady later, which applies the colours again.
        applyToolbarColors(Color.WHITE);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case TRACK_INFO_DIALOG:

                // Inflate the dialog contents so we can refer to layout items during prep.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // The view is kept in trackInfoView for onPrepareDialog; OK and cancel both clear
                // showingTrackInfo, so the dialog isn't refilled or reopened after recreation.
                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override public final void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case PROGRESS_DIALOG:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and forgets its item;
                // removeDialog drops the dialog so the next request builds and prepares a fresh
                // one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override public final void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Enable/disable the share action.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        else {
            menu.removeItem(R.id.share);
        }

        // Get the refresh menu item and start the progress if it was requested.
        if (needRefresh)
        {
            // Refresh stays only when needRefresh is set, and a refresh requested before the menu
            // existed starts its spinner now.
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefresh();
            }
        }

        // No refresh action.
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Ends through the base class's three-argument overload, which adds nothing and returns
        // the platform's result.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Called back after the content ad loads.
     */
    @Override
    public void onDelayedAdLoad()
    {
        // Runs one second after onStart through the base class's delayed runnable and loads the
        // content ad again.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Cancel background tasks.
        if (infoTask != null)
        {
            // The info fetch is cancelled so its result isn't delivered to a destroyed activity.
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;
        // The service reference is dropped here; the binding itself was undone in onStop.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handled stays false for items that must also reach the base class: the shuffle items
        // after setting the mode, repeat items without a playlist, and any other id such as Up.
        final boolean[] handled = { true };
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
            {
                // The scroll position is saved before expanding, so refreshPlaylistView can scroll
                // back to it when the new playlist arrives.
                savePlaylistPosition();
                expandPlaylist();           // This will start the refresh progress.
                {
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
                break;
            }

            case R.id.share:
            {
                String shareText = "";
                // With a prepared service the text is the service's now-playing text, skipping the
                // no_track placeholder, plus the current item's shareable url. Otherwise it comes
                // from the playlist's current item, and an empty result falls back to the app
                // name.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += currentItem.uri;
                    }
                }

                else if (playlist != null && playlist.getCurrentIndex() != -1){
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(currentItem);
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppHelper.getAppName(this, appId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled[0] = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled[0] = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else handled[0] = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled[0] = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled[0] = false;
                }
                break;

            default:
                handled[0] = false;
                break;
        }

        if (!handled[0]) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Scroll position, player state and current track are saved each time the screen leaves
        // the foreground.
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case TRACK_INFO_DIALOG:
            {
                // The dialog is filled only while showingTrackInfo is set; each section's heading,
                // rule and text are shown together when its field is non-empty and hidden together
                // otherwise.
                if (!showingTrackInfo || trackInfoView == null) return;

                // Fill in the dialog fields.
                TextView titleLabel = (TextView) trackInfoView.findViewById(R.id.title_text);
                // An empty or missing title shows the track_has_no_title text.
                if (titleLabel != null) titleLabel.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle :
                        getString(R.string.track_has_no_title));

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistLabel = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistLabel != null) {
                        artistLabel.setText(trackInfoArtist);
                        artistLabel.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistLabel != null) artistLabel.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumLabel = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumLabel != null) {
                        albumLabel.setText(trackInfoAlbum);
                        albumLabel.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumLabel != null) albumLabel.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearLabel = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearLabel != null) {
                        yearLabel.setText(trackInfoYear);
                        yearLabel.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearLabel != null) yearLabel.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastLabel = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setText(trackInfoShoutcast);
                        shoutcastLabel.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastLabel != null) shoutcastLabel.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionLabel = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionLabel != null) {
                        descriptionLabel.setText(trackInfoDescription);
                        descriptionLabel.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position after the dialog is laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the dialog is laid out; the method
                        // then returns, skipping the final break.
                        if (scrollView != null) {
                            scrollView.post(new Runnable()
                            {
                                @Override public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                        return;
                    }
                }
                else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionLabel != null) descriptionLabel.setVisibility(View.GONE);
                }

                break;
            }

            case PROGRESS_DIALOG:
            {
                // Showing the progress dialog is what starts the fetch; with no item recorded, a
                // failure runnable is posted instead.
                final AudioItem item = trackInfoItem;
                if (item == null) {
                    if (handler != null) handler.post(new Audio361863_TrackInfoFailedRunnable(this));
                    break;
                }

                // Live streams fetch listener stats with StreamInfoFetchTask; other items read
                // tags from a bundled asset or a file. Each task is kept in infoTask so cancelling
                // the dialog can stop it.
                if (item.type.isLiveStream()) {

                    // Request the stream info and show the track info when we get it.
                    if (!isNewHtml(item.uri)) {
                        showTrackInfo(item, ListenerStats.empty());       // Same data failed before, don't look it up again
                        break;
                    }

                    trackInfoItem = item;
                    StreamInfoFetchTask.DownloadListener metadataListener = new StreamInfoFetchTask.DownloadListener()
                    {
                        @Override
                        public final void onStatsLoaded(ListenerStats shoutcastInfo)
                        {
                            // Success clears the task and item before showTrackInfo posts the
                            // dialog; failure records the returned html in lastBadHtml and shows
                            // nothing.
                            removeDialog(PROGRESS_DIALOG);
                            infoTask = null;
                            trackInfoItem = null;
                            showTrackInfo(item, shoutcastInfo);
                        }

                        @Override
                        public final void onMessage(final String html, int code)
                        {
                            removeDialog(PROGRESS_DIALOG);
                            infoTask = null;
                            trackInfoItem = null;
                            lastBadHtml = html;
                        }
                    };

                    StreamInfoFetchTask streamTask = new StreamInfoFetchTask(metadataListener);
                    infoTask = streamTask;
                    streamTask.execute(new String[] { item.uri });
                }

                else {

                    // Get the metadata of the audio item with the appropriate task.
                    trackInfoItem = item;
                    // Tag results go to Audio361863_TrackInfoCallback, which is given this
                    // activity and the item.
                    TrackInfoListener metadataListener = new Audio361863_TrackInfoCallback(this, item);

                    if (item.isAsset()) {

                        // The asset path is relative to the playlist folder, if any.
                        AssetInfoFetchTask assetTask = new AssetInfoFetchTask(metadataListener);
                        infoTask = assetTask;

                        try {
                            String fileName = item.uri;
                            String folder = playlist.folder;
                            // Example: folder "tracks" and uri "a.mp3" give "tracks/a.mp3"; a null
                            // or empty folder leaves "a.mp3". The opened descriptor is handed to
                            // the task.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        }
                        catch (IOException e)
                        {
                            // If the asset can't be opened, the fetch is abandoned and the failure
                            // runnable is posted.
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) handler.post(new Audio361863_TrackInfoFailedRunnable(this));
                        }
                    }

                    else {
                        FileInfoFetchTask streamTask = new FileInfoFetchTask(metadataListener);
                        infoTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the items that show the current shuffle and repeat modes.
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu sm = shuffle.getSubMenu();
            if (sm != null) {
                // Checks the submenu entry that matches the stored shuffle mode; the repeat
                // submenu below does the same, starting from the off entry.
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = sm.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Set selected item on repeat menu.
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu sm = repeat.getSubMenu();
            if (sm != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = sm.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode) {
            case REQUEST_RINGTONE:
            {
                // Only a granted first result sets the sound, for the track stored when the
                // request began; a denial simply ends the request.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending state is cleared whatever the outcome, including codes passed on to the base
        // class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On return from the background, an expandable playlist is refreshed by its manager
        // status: EXPANDED expands again, SAVED reloads data up to 24 hours old, any other status
        // does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio361863_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                requestPlaylistLoad(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that an instance is being retained; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Each key written here is read back in onCreate under the same name.
        if (trackInfoItem != null) savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read only while it is showing and has a view; otherwise
        // the key is absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save strings so we can set the dialog fields if we're still showing it.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // Bind to the AudioService unless already bound.
        if (!serviceBound && !serviceBinding) {
            // The bind Intent uses the START action with player type 0; serviceBinding blocks a
            // second bind until onStop clears it.
            serviceBinding = true;      // Set flag so we don't try to bind again
            Intent binderIntent = new Intent("com.ralreria.Jannine.audio.action.START", null, this, AudioService.class);
            binderIntent.putExtra("com.ralreria.Jannine.extra.PLAYER_TYPE", 0);
            bindService(binderIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the AudioCacheService and hear of its downloads.
        if (!cacheBound) {
            // cacheBound holds bindService's return value, so a failed bind leaves it false and
            // the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioCacheServiceReceiver == null) {
            // Each receiver is registered with the local broadcast manager only if its field is
            // null, and onStop unregisters and nulls it, so registrations never pile up across
            // start and stop.
            IntentFilter intentFilter = new IntentFilter("com.ralreria.Jannine.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ralreria.Jannine.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.ralreria.Jannine.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        // Create the player state changed receiver if needed.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ralreria.Jannine.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ralreria.Jannine.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ralreria.Jannine.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ralreria.Jannine.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ralreria.Jannine.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        // Create the set ringtone receiver if needed.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ralreria.Jannine.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ralreria.Jannine.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        // Create the PlaylistManager receiver if needed.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ralreria.Jannine.Audio361863.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ralreria.Jannine.Audio361863.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ralreria.Jannine.Audio361863.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ralreria.Jannine.Audio361863.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ralreria.Jannine.Audio361863.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Shows the current playback state; with no service reference yet it only disables the
        // seek bar.
        updatePlaybackUi();     // Update the UI to reflect the current playback state
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Save playlist if we loaded it.
        if (playlistExpandable) {
            // An expandable playlist is saved when the screen stops, unless the manager is already
            // saving.
            if (!Audio361863_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // Cancel background tasks.
        if (cacheSyncTask != null) {
            // A running cache sync is cancelled here; syncCache starts a new one after the next
            // cache broadcast or connection.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding happens if bound or a bind is pending. Both flags are reset so onStart binds
        // again.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unbind from the AudioCacheService.
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Unregister the player state changed receiver if needed.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister the set ringtone receiver if needed.
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister the PlaylistManager receiver if needed.
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        // The spinner stops and its deferred start is cleared.
        stopRefresh();
    }

    /**
     * Called when the toolbar color swatch has been determined.
     * @param newToolbarColor The toolbar color, or -1 if none.
     * @param primaryColor The color for the playback controls.
     */
    @Override
    protected void onToolbarSwatchReady(int newToolbarColor, int primaryColor)
    {
        // Only a colour other than white, that is other than -1, tints the controls' background.
        // The base class passes the theme's colorPrimary here and -1 as primaryColor, so
        // applyToolbarColors takes its theme branch.
        if (newToolbarColor != Color.WHITE) {
            toolbarColor = newToolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(primaryColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Last toolbar colour applied to the music controls' background.
     */
    private int toolbarColor;

    @Override
    protected void setContentView()
    {
        // Called from the base onCreate before the toolbar is looked up, so the toolbar found
        // there comes from this layout.
        setContentView(R.layout.audio_main);
    }


    // Inner classes

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Each download, delete or load broadcast triggers a sync, which does nothing if one
            // is still running.
            syncCache();
        }
    }

    /**
     * Runs the cache sync unless one is still running.
     */
    private void syncCache()
    {
        // A finished AsyncTask can't be executed again, so a new one is created; a pending or
        // running one is left to finish.
        if (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED) {
            cacheSyncTask = new CacheSyncTask();
            // The task reaches the activity's playlist and services through this field.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Processes broadcast Intents from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // All service broadcasts are ignored unless the service is playing this screen's
            // playlist, so another screen's playback never changes this UI.
            String action = intent.getAction();

            // Discard if we're not playing the playlist.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.ralreria.Jannine.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.ralreria.Jannine.extra.STATE");
                intent.getIntExtra("com.ralreria.Jannine.extra.PLAYER_TYPE", 0);

                // The state arrives as an enum name and is mapped back with valueOf.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                switch (state)
                {
                    // Preparing shows the new track's text and the pause button, stops the blink
                    // and sets the bar and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPause(true);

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
                    {
                        // Get the current time and duration from the service.
                        updatePlaybackUi();

                        updatePlayPause(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    // Paused shows the play button and starts blinking the current time.
                    case Paused:
                        updatePlayPause(false);

                        if (blinker != null) blinker.start();
                        break;

                    // Stopped zeroes the bar and time, shows the play button, stops blinking and
                    // clears the title unless it already shows the no_track text.
                    case Stopped:

                        // Reset the SeekBar and current time to zero.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        updatePlayPause(false);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // The list redraws after every state change so each row follows playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }

            else if ("com.ralreria.Jannine.broadcast.POSITION_CHANGED".equals(action)) {
                // Position changes move the bar and time text only while the seek bar field is
                // set, which onStop clears.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ralreria.Jannine.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String positionString = TimeFormatter.format(position);
                    setCurrentTime(positionString);
                }
            }

            else if ("com.ralreria.Jannine.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ralreria.Jannine.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track text. While stopped, any new text blanks the
                // title, unless the title already reads no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }

            else if ("com.ralreria.Jannine.broadcast.TRACK_CHANGED".equals(action)) {
            }

            else if ("com.ralreria.Jannine.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; an error without a message is ignored.
                String message = intent.getStringExtra("com.ralreria.Jannine.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Consumes messages from the set ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ralreria.Jannine.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }

            else if ("com.ralreria.Jannine.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ralreria.Jannine.Audio361863.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playingPlaylist is worked out before playlist is replaced, so it tells whether
                // the service had no playlist or the old one; the modes are read first too and
                // carried onto the new playlist.
                boolean playingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().hasSameId(playlist));
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio361863_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Apply our saved modes to the new playlist.
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // If the service is playing the old playlist, replace it with the new one.
                    if (audioService != null) replacePlaylist:
                    {
                        // A service playlist that doesn't match the new one and has a different id
                        // belongs to another screen, so the labelled break leaves the service
                        // untouched. With the same id, the new playlist's current index is aligned
                        // with the item the service is playing.
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null) {

                            Playlist.checkState();
                            if (!servicePlaylist.matches(playlist)) {
                                if (!servicePlaylist.hasSameId(newPlaylist)) {
                                    break replacePlaylist;
                                }

                                // Keep the current track index if it still refers to the playing item.
                                int index = servicePlaylist.getCurrentIndex();
                                // The service's own index is kept while it still names the playing
                                // item; otherwise the item is searched with indexOf, then
                                // indexOfUri. For example, a reload that moved the playing track
                                // from 2 to 5 gets index 5. No match, or no current item, leaves
                                // the new playlist's index as it was.
                                if (index == -1 ||
                                        !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                                    AudioItem item = audioService.getCurrentItem();
                                    if (item != null) {
                                        index = playlist.indexOf(item);
                                        if (index == -1) {
                                            index = playlist.indexOfUri(item.uri);
                                        }
                                    }
                                    else {
                                        index = -1;
                                    }
                                }

                                if (playlist.isValidIndex(index)) {
                                    playlist.setCurrentIndex(index);
                                }
                            }

                            // Update the new playlist with the service's state.
                            playlist.playerState = audioService.getState();
                        }

                        // Reached when the service had no playlist, or its playlist matches or
                        // shares the new one's id.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // The list, both indicators and the saved file are refreshed from the new
                    // playlist.
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode()); // Sets the shuffle/repeat indicators on the main screen.
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    // Load succeeded, so set up the service with the new playlist.
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);  // Use the loaded playlist
                        audioService.startPosition = 0;
                    }

                    // The controls are refreshed, and the time blinks if the service is paused on
                    // this playlist, as on connection.
                    updatePlaybackUi();

                    // Start the blinker if we are paused on the playlist screen.
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            // Expand the playlist if we couldn't load the saved playlist.
            else if ("com.ralreria.Jannine.Audio361863.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the playlist from the resource arrays.
                expandPlaylist();
            }

            else if ("com.ralreria.Jannine.Audio361863.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion results are merged the same way as a load, but the file is not saved
                // again here, and the spinner stops even when no playlist came back.
                boolean playingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().hasSameId(playlist));
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio361863_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Apply our saved modes to the new playlist.
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // If the service is playing the old playlist, replace it with the new one.
                    if (audioService != null) replacePlaylist:
                    {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null) {

                            Playlist.checkState();
                            if (!servicePlaylist.matches(playlist)) {
                                if (!servicePlaylist.hasSameId(newPlaylist)) {
                                    break replacePlaylist;
                                }

                                // Keep the current track index if it still refers to the playing item.
                                int index = servicePlaylist.getCurrentIndex();
                                if (index == -1 ||
                                        !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                                    AudioItem item = audioService.getCurrentItem();
                                    if (item != null) {
                                        index = playlist.indexOf(item);
                                        if (index == -1) {
                                            index = playlist.indexOfUri(item.uri);
                                        }
                                    }
                                    else {
                                        index = -1;
                                    }
                                }

                                if (playlist.isValidIndex(index)) {
                                    playlist.setCurrentIndex(index);
                                }
                            }

                            // Update the new playlist with the service's state.
                            playlist.playerState = audioService.getState();
                        }

                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode()); // Sets the shuffle/repeat indicators on the main screen.
                    updateRepeatIndicator(getRepeatMode());

                    // Expansion succeeded, so set up the service with the new playlist.
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);  // Use the expanded playlist
                        audioService.startPosition = 0;
                    }

                }

                // The spinner stops whether or not a playlist was returned.
                stopRefresh();
            }

            else if ("com.ralreria.Jannine.Audio361863.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }

            else if ("com.ralreria.Jannine.Audio361863.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING needs action, stopping the spinner; load and save errors
                // change nothing on screen.
                String statusString = intent.getStringExtra("com.ralreria.Jannine.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                    }
                }
            }
        }
    }

    final class CacheSyncTask
        extends AsyncTask
    {
        /**
         * Set by syncCache before execute; the task reads the activity's playlist and services
         * through it.
         */
        Audio361863 activity;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            // didSomething records whether any cache status changed, so onPostExecute redraws the
            // list only then.
            boolean didSomething = false;

            // If we have a playlist and an audio cache service, bring the cache status of each item up to date.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // keepContent and autoDownload are read from CacheSettings once per run.
                boolean keepContent = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isQueueEnabled();
                if (activity.audioService != null) {
                    boolean playingPlaylist = activity.playlist.hasSameId(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() stands in for the
                    // current item.
                    AudioItem audioItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int n = activity.playlist.size();
                    // The loop checks isCancelled on each item, so the cancel in onStop ends it
                    // between items.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean isCurrent = item.matches(audioItem);

                        // Erase loaded status as needed.
                        if (activity.audioCacheService.isCached(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            // A loaded item stays loaded only while caching is on and its cached
                            // file exists; otherwise the flag is cleared. A DOWNLOADED item not
                            // yet loaded becomes loaded under the same test or drops back to NONE;
                            // with caching off, for example, it becomes NONE.
                            if (cacheItem.loaded) {
                                boolean canUse = keepContent && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                if (!canUse) {
                                    activity.audioCacheService.setItemLoaded(uri, false);
                                    didSomething = true;
                                }
                            }

                            else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean canUse = keepContent && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                if (canUse) {
                                    activity.audioCacheService.setItemLoaded(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                didSomething = true;
                            }

                            CacheItem.CacheStatus status = cacheItem.status;
                            // With the queue on, a QUEUED item starts downloading if it can be
                            // downloaded and isn't live; a PLAYING or STREAMING mark on any item
                            // other than the one playing from this playlist becomes STOPPED.
                            if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.startDownloadSimple(item.uri);
                                }
                            }
                            else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                if (!playingPlaylist || !isCurrent) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    didSomething = true;
                                }
                            }
                        }

                        // Fix the playback state if this item is playing in the current playlist.
                        if (playingPlaylist && isCurrent) {
                            // The playing item's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state continue
                            // moves on without setting the change flag.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.PLAYING);
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.PAUSED);
                            }
                            else continue;
                            didSomething = true;
                        }
                    }
                }

                else {
                    // Without a service only the loaded and downloaded checks run; queue and
                    // playback marks are left as they are.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;

                        // Erase loaded status as needed.
                        if (activity.audioCacheService.isCached(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            if (cacheItem.loaded) {
                                boolean canUse = keepContent && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                if (!canUse) {
                                    activity.audioCacheService.setItemLoaded(uri, false);
                                    didSomething = true;
                                }
                            }

                            else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean canUse = keepContent && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                if (canUse) {
                                    activity.audioCacheService.setItemLoaded(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                didSomething = true;
                            }
                        }
                    }
                }
            }

            else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return new Boolean(didSomething);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The result is the boxed didSomething from doInBackground.
            Boolean didSomething = (Boolean) result;

            // If we changed the download status, update the UI.
            if (!isCancelled() && didSomething && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
