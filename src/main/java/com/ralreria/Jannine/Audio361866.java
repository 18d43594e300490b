/*
 * Shows an audio playlist with transport controls and drives playback through a bound AudioService
 * and downloads through a bound AudioCacheService. The playlist is either built at once from
 * resource arrays or loaded and expanded by Audio361866_PlaylistManager, whose local broadcasts
 * reach PlaylistManagerReceiver; that receiver installs the new list and syncs it into the
 * playback service. onStart binds both services and registers four local receivers, and onStop
 * undoes all of it, so service calls and broadcasts only arrive between the two. Seek bar, times,
 * title and play/pause buttons follow AudioService state broadcasts plus a one-second polling
 * runnable. Row context menus set ringtones through a multi-step permission flow, share tracks,
 * open track info dialogs and start or manage downloads.
 */
package com.ralreria.Jannine;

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
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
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

/**
 * The activity is its own click listener for the transport and mode buttons.
 * refreshPlaylistAdapter passes it to PlaylistAdapter in three roles, so row taps arrive in
 * onItemClick and row long-presses in onCreateItemContextMenu.
 */
public class Audio361866 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;

    /**
     * The playlist this screen shows. onCreate either builds it from resource arrays or leaves it
     * null while Audio361866_PlaylistManager loads it. PlaylistManagerReceiver replaces it on
     * LOADED and EXPANDED broadcasts, and onServiceConnected swaps in the service's own instance
     * when both share an id. Most methods null-check it because a load may still be running.
     */
    private Playlist playlist;
    private AudioCacheApi cacheHandle;

    /**
     * Reference to the playback service, taken from the binder in onServiceConnected. It stays set
     * after the unbind in onStop and after onServiceDisconnected, and is only dropped in
     * onDestroy, so a non-null value does not prove a live binding.
     */
    private AudioService audioService;
    /**
     * True once playbackConnection has connected, and cleared on disconnect and in onStop.
     * playTrack reads it to choose between binding again and refreshing the UI directly.
     */
    private boolean serviceBound = false;
    /**
     * Marks that bindService has been called for playbackConnection, so onStart does not issue a
     * second bind while the first is still connecting. onStop clears it together with
     * serviceBound.
     */
    private boolean serviceBindRequested = false;

    /**
     * Cache service obtained in cacheConnection. It is used both from the UI thread and from
     * CacheSyncTask's background thread.
     */
    private AudioCacheService cacheService;
    /**
     * Holds the boolean that bindService returns in onStart, and is set true again on connect. A
     * failed bind leaves it false, so the next onStart tries again.
     */
    private boolean cacheBound;

    /**
     * Last text handed to setTrackTitle. It is kept even when the title view is missing, so
     * onSaveInstanceState can store it and onCreate can show it again. The Stopped and
     * NOW_PLAYING_TEXT_CHANGED branches compare it with the no_track string.
     */
    private String statusText;

    /**
     * These four flags gate both the entries built in onCreateItemContextMenu and their handling
     * in onContextItemSelected. A disabled group breaks out of the switch and reaches the final
     * return true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * When true, onCreateOptionsMenu pins the share item to the action bar with an icon. When
     * false it removes the item.
     */
    private boolean shareInActionBar = true;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the resource arrays describe a playlist that Audio361866_PlaylistManager must
     * expand. It decides whether onCreate loads asynchronously, whether onRestart reloads and
     * whether onStop saves. It is kept in instance state under PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * Whether onCreateOptionsMenu keeps the refresh item; otherwise the item is removed. onCreate
     * sets it from playlistExpandable, and it survives recreation in instance state.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a refresh spinner requested before refreshMenuItem existed. startRefreshAnimation
     * sets it while the menu is not yet built, and onCreateOptionsMenu starts the spinner when it
     * finds the flag set.
     */
    private boolean progressWhenReady;
    /**
     * Refresh action item captured in onCreateOptionsMenu. It is null until the menu exists and
     * also when the refresh action has been removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * When set, refreshPlaylistAdapter and onServiceConnected play track 0 once both the playlist
     * and the service are available, and then clear it. onCreate resets it to false.
     */
    private boolean pendingAutoPlay;

    /**
     * The four views below are found lazily by the setters and update methods that use them.
     * onStop drops seekBar and trackTitleView, so both are looked up again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Obtained in onCreate. Every receiver below registers through it, so only broadcasts sent
     * through LocalBroadcastManager within this process reach them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field doubles as a registration flag. onStart creates and registers a receiver
     * only while its field is null, and onStop unregisters it and sets the field back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Current cache sync. syncCache starts a new one only when this is null or finished, and
     * onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * True while the track info dialog is open; its OK button and cancel listener clear it. It is
     * saved in instance state, and when set, onCreate keeps the stored playlist instead of
     * reloading it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Texts shown by the track info dialog. showTrackInfo or the TrackInfoListener in
     * onPrepareDialog fill them, onPrepareDialog renders them, and onSaveInstanceState stores each
     * under its own key.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; non-null means a fetch is pending. onSaveInstanceState
     * stores it, and onCreate then keeps the stored playlist. It is cleared when the fetch ends,
     * fails or is cancelled, and again in onDestroy.
     */
    AudioItem trackInfoItem;
    /**
     * Running info fetch. The progress dialog's cancel listener and onDestroy cancel it with
     * interruption allowed.
     */
    InfoTask trackInfoTask;
    /**
     * Vertical scroll of the info dialog's ScrollView. onSaveInstanceState captures it,
     * onPrepareDialog applies it after layout, and it is reset to 0 whenever new info arrives.
     */
    int trackInfoScrollY;
    /**
     * Stream URI compared by hasNewHtml: a live stream whose URI equals it has its info shown
     * without a new fetch. Marked volatile so reads see writes made on other threads. It is
     * restored from instance state.
     */
    volatile String lastBadHtml;


    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Pending ringtone action between asynchronous steps. permissionRequest holds the action code
     * (1 ringtone, 2 notification, 3 alarm, matching the *_PERMISSION constants), and
     * permissionType holds the playlist index despite its name. Both are -1 when nothing is
     * pending.
     */
    private int permissionRequest = -1;
    private int permissionType = -1;

    /**
     * A single Toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;

    /**
     * -1 means not yet resolved; onCreate fills it from AppHelper.getDefaultAccentColor, and the
     * share fallbacks pass it to AppHelper.getAppName.
     */
    int defaultColor = -1;

    /**
     * Toolbar highlight colour from onToolbarSwatchReady, used as the background of the music
     * controls.
     */
    private int toolbarColor;

    /**
     * Tint for enabled controls and active mode indicators. applyThemeColors overwrites it
     * whenever a swatch colour is passed or the toolbar theme resolves.
     */
    private int activeColor = -536870913;

    /**
     * Tint for the shuffle and repeat indicators while their mode is off. applyThemeColors derives
     * it from activeColor and the toolbar theme.
     */
    private int inactiveColor = -536870913;

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * UI thread. showTrackInfo and the info fetch paths post their dialog and toast work through
     * it.
     */
    private final Handler handler = new Handler();

    /**
     * Shared by every instance of this activity. isParentReachable asks it whether the parent
     * screen can be reached with the material style.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Audio361866_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.canReachParent(this, "material");
    }

    /**
     * Class names used for parent navigation come from the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds the UI and restores saved state, then either builds the playlist at once or starts or
     * joins an asynchronous load. No service is bound here; onStart binds them. Any autoplay
     * requested by the intent therefore waits until refreshPlaylistAdapter or onServiceConnected
     * sees both a playlist and a service.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio361866_activity_title);

        // The controls sit in a ViewStub that is replaced by the music_controls layout here,
        // before the buttons below are looked up. If the stub is absent, the lookups can return
        // null, and each button is null-checked before its listener is set.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout and does not take
            // the stub's id.
            musicControls.setInflatedId(View.NO_ID);

            // A null result hides the stub.
            if (musicControls.inflate() == null)
            {
                musicControls.setVisibility(View.GONE);
            }
        }

        // playButton and pauseButton are looked up only while still null. updatePlayPauseButtons
        // uses the same lazy lookup, so either method may find them first.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // The recycler is used without a null check, so the audio_main layout must contain
        // R.id.recycler. Fixed size lets it skip re-measuring itself when rows change.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (defaultColor == -1)
        {
            defaultColor = AppHelper.getDefaultAccentColor(this);
        }

        Intent intent;
        // retainState becomes true when the saved state shows the info dialog open or an info
        // fetch pending. In that case the load below is asked for a maximum age of 0.
        boolean retainState = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            retainState = showingTrackInfo;
            // Every key read here must match the string written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Track info still being fetched also keeps the stored playlist
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                retainState = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // This key is absent when the dialog was not showing at save time, and 0 then shows
            // the dialog from the top.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the title before any service state is known; later service broadcasts
            // overwrite it.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();
        if (intent != null)
        {
            // -1 means no track was requested. Otherwise the index is played once the playlist and
            // the service are both present.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;
        // A load or expansion that is already running, for instance one started by an earlier
        // instance of this activity, is not restarted. Its result arrives through
        // PlaylistManagerReceiver after onStart registers it.
        if (Audio361866_PlaylistManager.isBusyLoading(this))
        {
            // Expandability is recomputed only on a fresh start; after recreation the restored
            // values stand.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio361866_track_types, R.array.Audio361866_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the spinner for an expansion in progress. If the menu is not built yet, the
            // request is kept in progressWhenReady.
            if (Audio361866_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }

        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio361866_track_types, R.array.Audio361866_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 1000 × 60 × 60 × 24 = 86,400,000 ms, passed on as the maximum age of the stored
                // playlist file.
                long maxAgeMillis = (1000 * 60 * 60 * 24); // 24 hours
                if (retainState)
                {
                    // Keep the stored playlist while track info is shown or being fetched.
                    maxAgeMillis = 0;
                }
                startPlaylistLoad(maxAgeMillis);
            }
            else
            {
                // A non-expandable list is built synchronously from four parallel resource arrays
                // of files, titles, descriptions and types. The path literal is the same one that
                // expandPlaylist uses.
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);

                expander.path = "Audio361866/playlist_828760_633959_361866";

                expander = expander.addTracks(this, R.array.Audio361866_track_files, R.array.Audio361866_track_titles, R.array.Audio361866_track_descriptions, R.array.Audio361866_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle and repeat come from the saved preferences, so the list starts in the
                // last chosen modes.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = this.getClass().getName();

                // The adapter is filled now. audioService is still null here because binding
                // starts in onStart, so refreshPlaylistAdapter returns before any autoplay and
                // onServiceConnected handles it later.
                playlist = expander.build();

                refreshPlaylistAdapter();
            }

        }

        // Hardware volume keys then adjust the music stream while this screen is in front, even
        // when nothing is playing.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        // Records the display rotation at creation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take its colours from the toolbar theme.
        // onToolbarSwatchReady calls it again later with a swatch.
        applyThemeColors(-1);
    }

    /**
     * Tints the shuffle indicator for the given mode. SHUFFLE only changes the tint and keeps the
     * current drawable. SEQUENTIAL and any other value reset the drawable and use inactiveColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton icon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (icon != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable, so OFF, ALL_TRACKS and the default case each
     * set the plain repeat drawable back.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
                    icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Entry point of the ringtone flow once system settings may be written. The action and index
     * are stored first because the rationale dialog and the permission request finish
     * asynchronously. The storage request uses the action itself as its request code, so
     * onRequestPermissionsResult can tell ringtone, notification and alarm apart.
     */
    private void setRingtoneWithPermission(int action, int index)
    {
        permissionRequest = action;
        permissionType = index;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale is due, the user confirms first. Only a positive
            // answer leads to the system request; any other answer or a cancel clears the pending
            // fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                                  new DialogInterface.OnClickListener()
                                  {
                                      public void onClick(DialogInterface dialog, int which)
                                      {
                                          switch (which)
                                          {
                                              case DialogInterface.BUTTON_POSITIVE:
                                                  ActivityCompat.requestPermissions(Audio361866.this,
                                                                                    new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                                    permissionRequest);
                                                  break;

                                              case DialogInterface.BUTTON_NEGATIVE:
                                              default:
                                                  // permission denied, so no setting ringtone then
                                                  permissionRequest = -1;
                                                  permissionType = -1;
                                                  break;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener()
                                  {
                                      public void onCancel(DialogInterface dialog)
                                      {
                                          permissionRequest = -1;
                                          permissionType = -1;
                                      }
                                  });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                                                  new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                  action);
            }
        }
        else
        {
            // With the permission already held, the action maps directly to a RingtoneManager
            // type; for example, action 2 becomes TYPE_NOTIFICATION. An action outside 1 to 3
            // matches no case and only clears the pending fields.
            switch (action)
            {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequest = -1;
            permissionType = -1;
        }
    }

    /**
     * Applies a repeat mode in four places: the service, the local playlist, the indicator icon
     * and the REPEAT_MODE preference that getRepeatMode reads. commit writes synchronously, so the
     * next getRepeatMode call sees the new value. A null or empty msg shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0))
        {
            showToast(msg);
        }
    }

    /**
     * Used when the app may not yet write system settings. After the user confirms, it opens the
     * system screen for this package. The result returns to onActivityResult under
     * WRITE_SETTINGS_REQUEST, which resumes setRingtoneWithPermission with the stored action and
     * index.
     */
    private void requestWriteSettingsPermission(int action, int index)
    {
        permissionRequest = action;
        permissionType = index;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                          new DialogInterface.OnClickListener()
                          {
                              public void onClick(DialogInterface dialog, int which)
                              {
                                  switch (which)
                                  {
                                      case DialogInterface.BUTTON_POSITIVE:
                                      {
                                          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          // The package URI is written out literally and must
                                          // equal the application's package, or the settings
                                          // screen shows a different app.
                                          intent.setData(Uri.parse("package:com.ralreria.Jannine"));
                                          startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                      }
                                      break;

                                      case DialogInterface.BUTTON_NEGATIVE:
                                      default:
                                          // permission denied, so no setting ringtone then
                                          permissionRequest = -1;
                                          permissionType = -1;
                                          break;
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener()
                          {
                              public void onCancel(DialogInterface dialog)
                              {
                                  permissionRequest = -1;
                                  permissionType = -1;
                              }
                          });
    }

    /**
     * Both buttons receive okAction, whose switch tells them apart by its which argument.
     * Dismissing the dialog with back or a touch outside runs cancelAction instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okAction, DialogInterface.OnCancelListener cancelAction)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okAction).setNegativeButton(android.R.string.cancel, okAction).setOnCancelListener(cancelAction).create().show();
    }

    /**
     * Creates the Toast on first use with empty text and updates that same instance afterwards.
     * Null or empty messages are ignored.
     */
    private void showToast(String msg)
    {
        if ((msg != null) && (msg.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Sets activeColor and inactiveColor and tints the controls with them. A swatch of -1 takes
     * the active colour from the toolbar theme's control colour when that theme resolves, and
     * otherwise keeps the current value. The inactive colour starts equal to the active one and is
     * derived from it when the theme resolves.
     */
    private void applyThemeColors(int swatchColor)
    {
        if (swatchColor == -1)
        {
            int themeId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                swatchColor = ThemeAttributes.getControlColor(ThemeAttributes.getThemeContext(this, themeId));
                activeColor = swatchColor;
            }
        }
        else
        {
            activeColor = swatchColor;
        }

        inactiveColor = activeColor;
        int themeId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            inactiveColor = ThemeAttributes.getInactiveColor(ThemeAttributes.getThemeContext(this, themeId), activeColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators get inactiveColor here whatever their mode; updateShuffleIcon and
        // updateRepeatIcon apply the mode tint the next time they run.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(activeColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(activeColor);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Named preference file that holds REPEAT_MODE and PLAYLIST_MODE. It is separate from
     * getPreferences, the activity's own file, which stores the list position in
     * savePlaylistState.
     */
    private SharedPreferences getAppPreferences()
    {
        SharedPreferences prefs = this.getSharedPreferences("com.ralreria.Jannine.AudioActivity", android.content.Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Track index requested through the AutoPlayTrack extra; -1 means none. Whichever of
     * refreshPlaylistAdapter and onServiceConnected first sees both a playlist and a service
     * consumes it.
     */
    private int autoPlayTrack = -1;

    /**
     * Asks Audio361866_PlaylistManager to rebuild the playlist from the resource arrays. A
     * playlist with only path, source, modes and owner set is installed as the manager's current
     * playlist first, because the intent carries just resource ids and flags. A PLAYLIST_EXPANDED
     * broadcast, or an ERROR with ERROR_EXPANDING status, stops the spinner started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.ralreria.Jannine.Audio361866.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio361866_PlaylistManager.class);

        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);

        expander.path = "Audio361866/playlist_828760_633959_361866";

        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        Audio361866_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.ralreria.Jannine.PlaylistManager.extra.FILES_RES_ID", R.array.Audio361866_track_files);
        intent.putExtra("com.ralreria.Jannine.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio361866_track_titles);
        intent.putExtra("com.ralreria.Jannine.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio361866_track_descriptions);
        intent.putExtra("com.ralreria.Jannine.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio361866_track_types);

        intent.putExtra("com.ralreria.Jannine.PlaylistManager.extra.FILENAME", "Audio361866_playlist.json");
        // Passes the flag that asks the manager to save after expanding, to the same JSON file
        // named by startPlaylistLoad and savePlaylist.
        intent.putExtra("com.ralreria.Jannine.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Hands the current playlist to the manager through setCurrentPlaylist and then starts a SAVE.
     * The intent carries only the file name, so the hand-over must come before startService.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.ralreria.Jannine.Audio361866.PlaylistManager.action.SAVE", null, this, Audio361866_PlaylistManager.class);
        intent.putExtra("com.ralreria.Jannine.PlaylistManager.extra.FILENAME", "Audio361866_playlist.json");
        Audio361866_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts an asynchronous load of the stored JSON playlist, where j is the maximum acceptable
     * age in milliseconds. The answer arrives in PlaylistManagerReceiver as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
     */
    private void startPlaylistLoad(long j)
    {
        Intent intent = new Intent("com.ralreria.Jannine.Audio361866.PlaylistManager.action.LOAD", null, this, Audio361866_PlaylistManager.class);

        intent.putExtra("com.ralreria.Jannine.PlaylistManager.extra.FILENAME", "Audio361866_playlist.json");
        intent.putExtra("com.ralreria.Jannine.PlaylistManager.extra.MAX_AGE_MILLISECS", j);

        startService(intent);
    }

    /**
     * Pushes the playlist into the list view, restores the saved scroll position, then tries any
     * pending autoplay. It runs after each playlist change. Autoplay needs both a playlist and a
     * service, so without them the method stops after scrolling.
     */
    void refreshPlaylistAdapter()
    {
        if (playlistView == null)
        {
            return;
        }

        // The adapter is created once, with this activity as its click and context menu listener.
        // Later calls only swap its playlist.
        if (playlistView.getAdapter() == null)
        {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio361866));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
        if (settings != null)
        {
            // Position written by savePlaylistState, or 0 when none has been saved.
            int listIndex = settings.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist == null) || (audioService == null))
        {
            // Nothing to load
            return;
        }

        if (autoPlayTrack >= 0)
        {
            boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());

            // && binds tighter than ||, so this plays when the service is stopped, or when it is
            // paused on another playlist. A service paused on this same playlist is left alone,
            // yet autoPlayTrack is still cleared, so the request is not retried.
            if (((audioService.isStopped()) || (audioService.isPaused()) && (!samePlaylist)))
            {
                playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
        }
        else if (pendingAutoPlay)
        {
            boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());

            // Same test as above, playing track 0 for a pending autoplay.
            if (((audioService.isStopped()) || (audioService.isPaused()) && (!samePlaylist)))
            {
                playTrack(0);
            }
        }
        else
        {
            // Nothing is pending, so pendingAutoPlay is left unchanged.
            return;
        }

        pendingAutoPlay = false;
    }

    /**
     * Refreshes the seek bar, times, title and buttons from the service. Controls are enabled only
     * while the service holds this activity's playlist; otherwise the seek bar is just disabled.
     * While the service plays, this schedules progressUpdater one second ahead, and the runnable
     * then keeps rescheduling itself.
     */
    private void updatePlaybackUi()
    {
        // Looked up again on every call, because onStop nulls the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && (isPlayingCurrentPlaylist()))
            {
                String posTime = "";
                String totalTime = "";
                int position = 0;
                int totalDuration = 0;

                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is fetched only when the cached title view is null, as after
                    // playTrack or onStop has cleared it.
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    position = audioService.getPosition();
                    // -1 from the service means no position, and the bar and text then show the
                    // start.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        posTime = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        posTime = "0:00";
                    }
                    setCurrentTimeText(posTime);

                    totalDuration = audioService.getDuration();
                    if (totalDuration != -1)
                    {
                        totalTime = TimeFormatter.format(totalDuration);
                    }
                    else
                    {
                        totalTime = "0:00";
                    }
                    setTotalTimeText(totalTime);

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }

                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each call. A user drag seeks only while the service
                // still holds this playlist; the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingCurrentPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * True when a service exists and its playlist has the same id as this activity's. The
     * receivers and controls use it to ignore a playlist that belongs to another screen.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        if ((audioService != null) && (playlist != null) && (playlist.hasSameId(audioService.getPlaylist())))
        {
            return true;
        }
        return false;
    }

    /**
     * Shows exactly one of the play and pause buttons. A true argument is downgraded when the
     * service is playing another playlist, so this screen then offers play.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        if (isPlaying)
        {
            isPlaying = isPlayingCurrentPlaylist();
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the title in statusText before touching the view, so the text survives even when the
     * view has not been found.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * On connect it stores the service, refreshes the UI and settles which playlist instance both
     * sides use. A service with no playlist, or an empty one, receives this one. A service whose
     * playlist has the same id supplies its own instance, which the activity and adapter adopt. A
     * different id leaves the service untouched. Pending autoplay then runs, and the mode icons
     * are redrawn.
     */
    private final ServiceConnection playbackConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder serviceBinder)
        {
            audioService = (AudioService)((ServiceBinder)serviceBinder).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // A paused service makes the current time blink at once, as a Paused broadcast would.
            if (audioService.getState() == AudioService.PlayerState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist serviceListData = audioService.getPlaylist();
                if ((serviceListData == null) || (serviceListData.size() == 0))
                {
                    // The service has no playlist yet, so hand it this one
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else
                {
                    if (playlist.hasSameId(serviceListData))
                    {
                        // The service's instance carries its current index and player state, so
                        // the activity switches to it instead of keeping its own copy.
                        playlist = serviceListData;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(serviceListData);
                        }
                    }
                }

                // Unlike refreshPlaylistAdapter, this path plays without checking whether the
                // service is stopped or paused.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag changes here; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect it selects the cache file, requests this screen's cache data and then starts a
     * sync, in that order. On disconnect it clears the flag and cacheHandle, but the cacheService
     * reference is kept.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder serviceBinder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)serviceBinder).serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.requestLoad("Audio361866_cache.dat");
            syncCache();
        }

        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheHandle = null;
        }
    };

    /**
     * Plays the track at an adapter position. The playlist's current index is set first, and the
     * item is looked up through the adapter, so nothing plays when the adapter has no item at that
     * position. The track is started with startService, so an unbind alone, as in onStop, does not
     * end it.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ralreria.Jannine.extra.TRACK_INDEX", index);
                this.startService(intent);

                // Nulling the title view makes updatePlaybackUi fetch the new now-playing text.
                trackTitleView = null;
                // When the binding has dropped, binding again with the play intent brings the UI
                // up to date in onServiceConnected; otherwise the UI is refreshed now.
                if (serviceBound == false)
                {
                    serviceBindRequested = true;
                    this.bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Polls the service once a second while it plays, moving the bar and the current-time text. It
     * stops rescheduling itself as soon as the service is not playing, and updatePlaybackUi starts
     * it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if ((audioService != null) && (seekBar != null))
            {
                int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Turns playback service broadcasts into UI changes. STATE_CHANGED carries a PlayerState name,
     * POSITION_CHANGED a seek position, NOW_PLAYING_TEXT_CHANGED the title and ERROR a message,
     * each in its own extra.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
            {
                // Ignore broadcasts from service that is playing a playlist not related to this activity
                return;
            }

            if ("com.ralreria.Jannine.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.ralreria.Jannine.extra.STATE");
                intent.getIntExtra("com.ralreria.Jannine.extra.PLAYER_TYPE", 0);

                // valueOf throws on a null or unknown state name, so every STATE_CHANGED broadcast
                // must carry a valid PlayerState name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);

                switch (state)
                {
                    // Stopped resets the bar and time, shows play, stops the blinker with the time
                    // visible, and clears the title unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinker != null)
                        {
                            // The blinker is stopped only when the time view has been found,
                            // because that view's visibility is forced back on right after.
                            if (currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                        {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing already shows pause, and puts the bar and time back to the start.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if (blinker != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;
                    // Playing runs the full refresh, which also restarts progressUpdater.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if (blinker != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        break;
                    // Paused shows play and starts the time blinking.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                }

                // Rows are redrawn after every state change, so the adapter can reflect the new
                // state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.ralreria.Jannine.broadcast.POSITION_CHANGED".equals(action))
            {
                // The bar moves only if it has already been looked up; otherwise the next
                // updatePlaybackUi sets it.
                if (seekBar != null)
                {
                    int newPos = intent.getIntExtra("com.ralreria.Jannine.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPos);
                    setCurrentTimeText(TimeFormatter.format(newPos));
                }
            }

            else if ("com.ralreria.Jannine.broadcast.TRACK_CHANGED".equals(action))
            {
            }

            else if ("com.ralreria.Jannine.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent
                        .getStringExtra("com.ralreria.Jannine.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Non-empty text from a stopped service
                // clears the title unless it already reads no_track; for example, statusText
                // "Song" with a stopped service gives an empty title.
                if ((nowPlaying == null) || (nowPlaying.length() == 0))
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped))
                {
                    if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                    {
                        nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);
            }
            else if ("com.ralreria.Jannine.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.ralreria.Jannine.extra.ERROR_MESSAGE");

                // A null message leaves the title as it was.
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the SetRingtoneService result actions RINGTONE_SET and ERROR.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.ralreria.Jannine.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.ralreria.Jannine.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Before API 23, writing system settings needs no runtime grant, so true is returned. From API
     * 23 on, the answer comes from Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return true;
        }

        return android.provider.Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as telephony. Only PHONE_TYPE_NONE returns false, which
     * hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telMgr == null) || (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Flags that the instance is being retained across a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Final step of the ringtone flow, reached after the permission steps. Checks run in order:
     * external storage mounted, playlist present, valid index with an item, not a live stream, and
     * telephony present for TYPE_RINGTONE. Each failure shows its own long toast. On success, the
     * item, the playlist folder and the type go to SetRingtoneService.
     */
    private void setRingtone(int itemIndex, int ringtoneType)
    {
        String cardState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(cardState))
        {
            if (playlist != null)
            {
                AudioItem item = null;

                if (playlist.isValidIndex(itemIndex))
                {
                    item = playlist.getItem(itemIndex);
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        String msg = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    else if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ralreria.Jannine.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ralreria.Jannine.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ralreria.Jannine.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String typeName = getRingtoneTypeName(ringtoneType);
            String msg = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException.
     * Every caller in this class passes one of the three types handled here.
     */
    private String getRingtoneTypeName(int type)
    {
        String typeName = null;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    /**
     * Applies a shuffle mode to the local playlist, the service's playlist, the icon and the
     * PLAYLIST_MODE preference. Switching to SHUFFLE reshuffles; switching to SEQUENTIAL only
     * changes the field.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceList != null)
        {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service list is shuffled only when there is no local playlist or when
                // hasSameOrder reports it ordered differently from the local one.
                if ((playlist == null) || (!serviceList.hasSameOrder(playlist)))
                {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0))
        {
            showToast(msg);
        }
    }

    /**
     * Puts the refresh_progress layout in place of the refresh icon. Before onCreateOptionsMenu
     * has run there is no item, so the request is stored in progressWhenReady instead.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    /**
     * The track info fields are new, so the dialog shows them from the top.
     */
    void refreshTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Restores the refresh icon and drops any stored request. It also runs when no spinner is
     * showing, as in onStop.
     */
    void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    /**
     * Row taps land here. A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Reads the mode from REPEAT_MODE, with OFF when the key is absent. valueOf throws
     * IllegalArgumentException on a stored string that is not a RepeatMode name. The playlist,
     * service and OFF fallbacks apply only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Reads the mode from PLAYLIST_MODE, with SEQUENTIAL when the key is absent. valueOf throws on
     * a stored string that is not a ShuffleMode name. The later fallbacks apply only when the
     * preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode playlistMode = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (playlistMode == null)
        {
            if (playlist != null)
            {
                playlistMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                playlistMode = audioService.getShuffleMode();
            }
            else
            {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Stores the first fully visible row under listIndex, writing 0 when there is none (-1), as
     * with an empty list. It also stores the playlist's player state name and current index.
     * Called from onPause and before a manual refresh.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds the long-press menu for a row. Each entry uses its action as the group id and the row
     * position as the item id, which is how onContextItemSelected recovers both. A missing
     * playlist or an invalid position adds no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        AudioItem item;
        if ((playlist == null) || !playlist.isValidIndex(position))
            return;

        item = playlist.getItem(position);
        // The track info entry is offered only for a real item; a null item gets the generic
        // header.
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(AUDIO_INFO_ACTION, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, since setRingtone refuses TYPE_RINGTONE without
        // it.
        if (ringtoneMenuEnabled && hasTelephony())
        {
            menu.add(RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled)
        {
            menu.add(NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled)
        {
            menu.add(ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled)
        {
            menu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Context menu group ids that onContextItemSelected switches on.
     */
    private static final int RINGTONE_GROUP = 1;
    private static final int NOTIFICATION_GROUP = 2;
    private static final int ALARM_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int AUDIO_INFO_ACTION = 6;

    /**
     * Further group ids for download actions on a row, handled in onContextItemSelected.
     */
    private static final int AUDIO_DOWNLOAD_PLAY = 11;
    private static final int AUDIO_DOWNLOAD_DOWNLOAD = 12;
    private static final int AUDIO_DOWNLOAD_QUEUE = 13;
    private static final int AUDIO_DOWNLOAD_PLAY_FROM_START = 14;
    private static final int AUDIO_DOWNLOAD_PLAY_FROM_BOOKMARK = 15;
    private static final int AUDIO_DOWNLOAD_PAUSE = 16;
    private static final int AUDIO_DOWNLOAD_STOP = 17;
    private static final int AUDIO_DOWNLOAD_RESET_POSITION = 18;
    private static final int AUDIO_DOWNLOAD_DELETE = 19;

    /**
     * Shares its -1 value with the reset state of permissionRequest and permissionType.
     */
    private static final int NO_PERMISSION = -1;

    /**
     * These three act as action codes in setRingtoneWithPermission and as request codes for the
     * storage permission, and each equals the matching *_GROUP value.
     */
    private static final int RINGTONE_PERMISSION = 1;

    private static final int NOTIFICATION_PERMISSION = 2;

    private static final int ALARM_PERMISSION = 3;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Lower-cases the type name and appends _event, so "Audio" gives "audio_event".
     */
    private static String getEventName()
    {
        String typeName = "Audio";
        String name = typeName.toLowerCase();
        name += "_event";
        return name;
    }

    /**
     * Runs the action chosen in a row's context menu: the group id picks the action and the item
     * id is the row position. Handled actions return true. A disabled ringtone, notification,
     * alarm or share group, a failed share and the info action break out of the switch and still
     * return true at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent = null;
        int position = item.getItemId();

        // -1 is not a row position, so the superclass handles the item.
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            // The three ringtone kinds share one flow. When system settings are writable, the
            // storage permission step runs next; otherwise the user is first sent to the
            // write-settings screen, and onActivityResult resumes from there.
            case RINGTONE_GROUP:
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(RINGTONE_PERMISSION, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(RINGTONE_PERMISSION, position);
                    }
                    return true;
                }
                break;

            case NOTIFICATION_GROUP:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(NOTIFICATION_PERMISSION, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(NOTIFICATION_PERMISSION, position);
                    }
                    return true;
                }
                break;

            case ALARM_GROUP:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(ALARM_PERMISSION, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(ALARM_PERMISSION, position);
                    }
                    return true;
                }
                break;

            case SHARE_GROUP:
                if (shareMenuEnabled)
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            // Share text uses the item's own description; an empty result falls
                            // back to listening_to with the app name.
                            String listeningText = buildTrackDescription(audioItem);
                            if (listeningText.length() == 0)
                            {
                                listeningText = this.getString(R.string.listening_to, AppHelper.getAppName(this, defaultColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // Track info starts with the progress dialog. trackInfoItem is set first because
            // onPrepareDialog reads it to launch the fetch.
            case AUDIO_INFO_ACTION:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                break;

            case AUDIO_DOWNLOAD_PLAY_FROM_START:
            case AUDIO_DOWNLOAD_PLAY_FROM_BOOKMARK:
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the service holds this playlist and the row is its
            // current track. Otherwise nothing is sent, but the item still counts as handled.
            case AUDIO_DOWNLOAD_PAUSE:
                if ((audioService != null) && (playlist != null) && (playlist.hasSameId(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;

            case AUDIO_DOWNLOAD_STOP:
                if ((audioService != null) && (playlist != null) && (playlist.hasSameId(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;

            // For the current track, a reset seeks the service to 0 and clears its cached
            // progress. For any other row only the cached progress is cleared, which needs a bound
            // cache service. Rows are redrawn when something changed.
            case AUDIO_DOWNLOAD_RESET_POSITION:
                if ((audioService != null) && (playlist != null))
                {
                    boolean notify = false;

                    if ((playlist.hasSameId(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getItemUrl(position), 0);
                        }
                        notify = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getItemUrl(position), 0);
                        notify = true;
                    }

                    if (notify)
                    {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Deletes through the bound cache service when there is one, and otherwise through a
            // DELETE intent to AudioCacheService.
            case AUDIO_DOWNLOAD_DELETE:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteItem(audioItem.uri);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("com.ralreria.Jannine.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ralreria.Jannine.extra.FROM_URI", audioItem.uri);
                            this.startService(deleteIntent);
                        }
                    }
                }
                return true;

            // Download then play. The play intent and a playlist load intent are both wrapped in
            // PendingIntents, with the load one carried inside the play one, and the play one is
            // given to the download as its autoplay intent. Live streams and items that are not
            // downloadable are skipped.
            case AUDIO_DOWNLOAD_PLAY:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
                    {
                        // Each PendingIntent gets a fresh request code from IdGenerator.
                        // Successive play intents differ only in extras, which PendingIntent
                        // ignores when matching, so equal codes would reuse an earlier one.
                        int pendingIntentId = IdGenerator.nextId();

                        Playlist autoPlaylist = playlist;
                        String name = audioItem.title;

                        Intent baseIntent = createPlayIntent(position, 0, autoPlaylist, name);
                        Intent loadIntent = Audio361866_PlaylistManager.createLoadIntent(this, "Audio361866_playlist.json");
                        int loadRequestId = IdGenerator.nextId();

                        PendingIntent loadPi = PendingIntent.getService(this, loadRequestId, loadIntent, 0);
                        baseIntent.putExtra("com.ralreria.Jannine.extra.PLAYLIST_LOAD_INTENT", loadPi);

                        // A null PendingIntent means no download is started, and a toast reports
                        // it.
                        PendingIntent pi = PendingIntent.getService(this, pendingIntentId, baseIntent, 0);
                        if (pi != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.startDownload(audioItem.uri, false, true, pi);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.ralreria.Jannine.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ralreria.Jannine.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ralreria.Jannine.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ralreria.Jannine.extra.AUTOPLAY_INTENT", pi);
                                this.startService(downloadIntent);
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            // Plain download without autoplay, again only for downloadable items that are not live
            // streams.
            case AUDIO_DOWNLOAD_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
                    {
                        if (cacheService != null)
                        {
                            cacheService.startDownloadSimple(audioItem.uri);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.ralreria.Jannine.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ralreria.Jannine.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.ralreria.Jannine.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }

                return true;

            // Queueing needs the bound cache service; without it the request is dropped.
            case AUDIO_DOWNLOAD_QUEUE:
                if ((playlist != null) && (cacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        cacheService.queueDownload(audioItem.uri);
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog.
     */
    static final int AUDIO_INFO_DIALOG = 2;
    static final int PROGRESS_DIALOG = 3;

    /**
     * Shows fetched stream info. The dialog work is posted to handler and so runs on the UI
     * thread. The pending task and item are cleared before posting, so a cancel or state save in
     * between finds nothing pending.
     */
    void showTrackInfo(final AudioItem audioItem, final ListenerStats listenerStats)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(PROGRESS_DIALOG);

                    String eol = System.getProperty("line.separator");
                    String stats = "";

                    // The != test compares references, so only the object that
                    // ListenerStats.empty() returns here counts as having no stats.
                    if ((listenerStats != null) && (listenerStats != ListenerStats.empty()))
                    {
                        // With a song title, the heading is the item title, two line separators,
                        // then the song; "Radio" and "Tune" give "Radio", an empty line, then
                        // "Tune".
                        trackInfoTitle = (listenerStats.getSongTitle().length() > 0) ? audioItem.title + eol + eol + listenerStats.getSongTitle() : audioItem.title;

                        // The stats form five lines: online or offline from streamStatus, current
                        // listeners over capacity, peak, maximum and bitrate. They are joined by
                        // the line separator, with none after the last line.
                        stats = getString((listenerStats.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol;
                        stats += getString(R.string.metadata_current_listeners, listenerStats.currentListeners, listenerStats.listenerCapacity) + eol;
                        stats += getString(R.string.metadata_peak_listeners, listenerStats.peakListeners) + eol;
                        stats += getString(R.string.metadata_max_listeners, listenerStats.maxListeners) + eol;
                        stats += getString(R.string.metadata_bitrate, listenerStats.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                    }

                    // Stream info has no artist, album or year, so onPrepareDialog's empty checks
                    // hide those sections.
                    trackInfoShoutcast = stats;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(AUDIO_INFO_DIALOG);

                    String uri = audioItem.uri;
                    hasNewHtml(uri);
                }
            });
        }
    }

    /**
     * Explicit PLAY intent for AudioService, used for download autoplay. Besides the index and
     * player type it carries the playlist id and the manager prefix; the title extra is added only
     * when non-empty.
     */
    private Intent createPlayIntent(int trackIndex, int playerType, Playlist autoPlaylist, String name)
    {
        Intent playIntent = new Intent("com.ralreria.Jannine.audio.action.PLAY", null /* data */, this, AudioService.class);
        playIntent.putExtra("com.ralreria.Jannine.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.ralreria.Jannine.extra.PLAYER_TYPE", playerType);

        if (autoPlaylist != null)
        {
            playIntent.putExtra("com.ralreria.Jannine.extra.PLAYLIST_ID", autoPlaylist.id);
        }

        playIntent.putExtra("com.ralreria.Jannine.extra.PLAYLIST_MANAGER_PREFIX", Audio361866_PlaylistManager.getPrefix());

        if ((name != null) && (!name.isEmpty()))
        {
            playIntent.putExtra("com.ralreria.Jannine.extra.TITLE", name);
        }
        return playIntent;
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null URI qualifies. onPrepareDialog fetches stream info only when this holds.
     */
    private boolean hasNewHtml(String uri)
    {
        return (uri != null) && (!uri.equals(lastBadHtml));
    }

    /**
     * Handles options menu items. Unhandled items, and the two shuffle items after they are
     * applied, go on to super, and the return value is then super's answer; otherwise true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Repeat items need a playlist; without one they go to super.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(stopIntent);
                }
                break;

            // The list position is saved before expanding, so refreshPlaylistAdapter can scroll
            // back to it when the expanded list arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Share text comes first from the service's now-playing text when it is prepared, plus
            // the item URI when shareable; next from the current playlist item's description; last
            // from listening_to with the app name. Now playing "Song" with shareable URI u gives
            // listening_to("Song"), a space, then u.
            case R.id.share:
                String listeningText = "";

                if ((audioService != null) && (audioService.isPrepared()))
                {
                    String trackName = audioService.getNowPlayingText();
                    if ((trackName != null) && (trackName.length() > 0) && (!trackName.equals(getString(R.string.no_track))))
                    {
                        listeningText = this.getString(R.string.listening_to, trackName);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.hasShareableUrl()))
                    {
                        if (listeningText.length() > 0)
                        {
                            listeningText += " ";
                        }
                        listeningText += audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    listeningText = buildTrackDescription(playlist.getCurrentItem());
                }

                if (listeningText.length() == 0)
                {
                    listeningText = this.getString(R.string.listening_to, AppHelper.getAppName(this, defaultColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(shareIntent);
                break;

            default:
                handled = false;
                break;
        }

        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return true;
        }
    }

    /**
     * Builds share text from title, artist, album and year. For example title "Song", artist "A"
     * and year "1999" give "Song (A, 1999)", then any sharable URI, all wrapped in the
     * listening_to string unless empty.
     */
    private String buildTrackDescription(AudioItem audioItem)
    {
        String itemText = "";
        if ((audioItem != null) && (audioItem.title != null) && (audioItem.title.length() > 0))
        {
            itemText = audioItem.title;
            boolean hasArtist = (audioItem.artist != null) && (audioItem.artist.length() > 0);
            boolean hasAlbum = (audioItem.album != null) && (audioItem.album.length() > 0);
            boolean hasYear = (audioItem.year != null) && (audioItem.year.length() > 0);
            if (hasArtist || hasAlbum || hasYear)
            {
                itemText += " (";
                if (hasArtist)
                {
                    itemText += audioItem.artist;
                    if (hasAlbum)
                    {
                        itemText += ", " + audioItem.album;
                        if (hasYear)
                        {
                            itemText += ", " + audioItem.year;
                        }
                    }
                    else if (hasYear)
                    {
                        itemText += ", " + audioItem.year;
                    }
                }
                else if (hasAlbum)
                {
                    itemText += audioItem.album;
                    if (hasYear)
                    {
                        itemText += ", " + audioItem.year;
                    }
                }
                else if (hasYear)
                {
                    itemText += audioItem.year;
                }
                itemText += ")";
            }

            // The URI follows the parenthesised details only when the item reports it as
            // shareable.
            if (audioItem.hasShareableUrl())
            {
                if (itemText.length() > 0)
                {
                    itemText += " ";
                }

                itemText += audioItem.uri;
            }
        }
        else
        {
            // Without a title, the URI is used alone. A null item or an empty URI yields an empty
            // string, which skips the listening_to wrap below.
            itemText = (audioItem != null) ? audioItem.uri : null;
            if ((itemText != null) && (itemText.length() > 0))
            {
                itemText = audioItem.uri;
            }
            else
            {
                itemText = "";
            }
        }

        if (itemText.length() > 0)
        {
            itemText = this.getString(R.string.listening_to, itemText);
        }

        return itemText;
    }

    /**
     * Refreshes only expandable playlists when the activity comes back from stopped. The manager's
     * last status decides: EXPANDED runs the expansion again, SAVED reloads the stored file if it
     * is older than one day, and any other status leaves the list alone.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio361866_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(1000 * 60 * 60 * 24); // reloads if data is older than 1 day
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
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Handles only the write-settings request. The result code is not consulted; the grant is read
     * again through canWriteSettings, and a pending action is then resumed or cleared. Every
     * request code still reaches super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == WRITE_SETTINGS_REQUEST)
        {
            if (canWriteSettings())
            {
                if ((permissionRequest != NO_PERMISSION) && (permissionType != NO_PERMISSION))
                {
                    setRingtoneWithPermission(permissionRequest, permissionType);
                }
            }
            else
            {
                permissionRequest = -1;
                permissionType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dispatches the control buttons by view id.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        Intent intent;

        int id = view.getId();

        if (id == R.id.play)
        {
            // Play hands this activity's playlist to the service and asks for its current index,
            // or 0 when there is no playlist, with player type 0.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;

                intent.putExtra("com.ralreria.Jannine.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.ralreria.Jannine.extra.PLAYER_TYPE", 0); // Go with stream player for Play button
                this.startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                this.startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                this.startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // When the service holds this playlist, it moves to the previous track itself.
            // Otherwise only the local current index moves and the rows are redrawn; nothing
            // starts playing.
            if (isPlayingCurrentPlaylist())
            {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                this.startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            // Next follows the same split as previous, moving the local list with a MANUAL advance
            // reason.
            if (isPlayingCurrentPlaylist())
            {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                this.startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between the two shuffle modes and announces the new one in a toast.
            Playlist.ShuffleMode mode = getShuffleMode();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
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
        }
    }

    /**
     * Creates the two managed dialogs. Content is filled in onPrepareDialog, which runs on every
     * showDialog, so nothing here depends on the current track.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case AUDIO_INFO_DIALOG:
                // Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case PROGRESS_DIALOG:
                ProgressDialog progDialog = new ProgressDialog(this);
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);

                // Cancelling aborts a running fetch and discards the dialog; when no task is
                // recorded, the cancel only dismisses it.
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            trackInfoItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                return progDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * AUDIO_INFO_DIALOG fills the info view from the trackInfo fields. PROGRESS_DIALOG is where an
     * info fetch actually starts, chosen by the kind of item: live stream, asset or file.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case AUDIO_INFO_DIALOG:
                if (showingTrackInfo)
                {
                    if (trackInfoView != null)
                    {
                        TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);

                        if (titleView != null)
                        {
                            // An empty title falls back to the track_has_no_title string.
                            String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : this.getString(R.string.track_has_no_title);
                            titleView.setText(title);
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        // Each optional section (artist, album, year, stream stats, description)
                        // shows its heading, divider and text only when its value is non-empty;
                        // otherwise all three are hidden.
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                        {
                            if (artistHeading != null)
                            {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null)
                            {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistTextView != null)
                            {
                                artistTextView.setText(trackInfoArtist);
                                artistTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (artistHeading != null)
                            {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null)
                            {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistTextView != null)
                            {
                                artistTextView.setVisibility(View.GONE);
                            }
                        }

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                        {
                            if (albumHeading != null)
                            {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null)
                            {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumTextView != null)
                            {
                                albumTextView.setText(trackInfoAlbum);
                                albumTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (albumHeading != null)
                            {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null)
                            {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumTextView != null)
                            {
                                albumTextView.setVisibility(View.GONE);
                            }
                        }

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                        {
                            if (yearHeading != null)
                            {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null)
                            {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearTextView != null)
                            {
                                yearTextView.setText(trackInfoYear);
                                yearTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (yearHeading != null)
                            {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null)
                            {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearTextView != null)
                            {
                                yearTextView.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                        {
                            if (shoutcastHeading != null)
                            {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null)
                            {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastTextView != null)
                            {
                                shoutcastTextView.setText(trackInfoShoutcast);
                                shoutcastTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (shoutcastHeading != null)
                            {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null)
                            {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastTextView != null)
                            {
                                shoutcastTextView.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                        {
                            if (descriptionHeading != null)
                            {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null)
                            {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionTextView != null)
                            {
                                descriptionTextView.setText(trackInfoDescription);
                                descriptionTextView.setVisibility(View.VISIBLE);

                                // The saved scroll offset is applied in a posted runnable, so it
                                // runs after layout. It sits inside the description branch, so it
                                // is applied only when a description is shown.
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null)
                                {
                                    scrollView.post(new Runnable()
                                    {
                                        public void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            if (descriptionHeading != null)
                            {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null)
                            {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (descriptionTextView != null)
                            {
                                descriptionTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case PROGRESS_DIALOG:
                // trackInfoItem was set by onContextItemSelected or restored by onCreate.
                if (trackInfoItem != null)
                {
                    final AudioItem item = trackInfoItem;

                    if (item.type.isLiveStream())
                    {
                        // A live stream is fetched only when hasNewHtml allows it; otherwise its
                        // dialog opens at once with empty listener stats.
                        boolean reload = hasNewHtml(item.uri);

                        if (reload)
                        {
                            trackInfoItem = item;
                            StreamInfoFetchTask task = new StreamInfoFetchTask(new Audio361866_ItemLoadCallback(this, item));
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                        else
                        {
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    }
                    else
                    {
                        trackInfoItem = item;

                        // Shared by the asset and file fetch tasks. A null info gives null artist,
                        // album and year, and a missing title falls back to the item's own title.
                        final TrackInfoListener listener = new TrackInfoListener()
                        {
                            public void onTrackInfo(TrackInfo info)
                            {
                                String title = info != null ? info.title : null, album = info != null ? info.album : null,
                                        artist = info != null ? info.artist : null, year = info != null ? info.year : null;
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(PROGRESS_DIALOG);

                                trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;

                                showingTrackInfo = true;
                                showDialog(AUDIO_INFO_DIALOG);
                            }
                        };

                        if (item.isAsset())
                        {
                            AssetInfoFetchTask task = new AssetInfoFetchTask(listener);
                            trackInfoTask = task;

                            try
                            {
                                AssetFileDescriptor fd = null;

                                // Asset paths are relative to the playlist folder: folder "music"
                                // and URI "a.mp3" open "music/a.mp3". An empty or null folder uses
                                // the URI as it is.
                                String filename = item.uri;
                                String assetFolder = playlist.folder;
                                if ((assetFolder != null) && (!"".equals(assetFolder)))
                                {
                                    filename = assetFolder + "/" + filename;
                                }

                                AssetManager assets = this.getAssets();
                                // openFd throws IOException when the asset is missing or stored
                                // compressed, which leads to the catch below.
                                fd = assets.openFd(filename);

                                task.execute(fd);
                            }
                            catch (IOException ex)
                            {
                                // On failure the pending state is cleared, and the dialog removal
                                // and toast are posted to the UI thread.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null)
                                {
                                    final String uri = item.uri;
                                    handler.post(new Runnable()
                                    {
                                        public void run()
                                        {
                                            removeDialog(PROGRESS_DIALOG);
                                            Toast.makeText(Audio361866.this, getString(R.string.error_getting_track_info, uri), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // An item that is neither a live stream nor an asset is read from its
                            // URI by FileInfoFetchTask.
                            FileInfoFetchTask task = new FileInfoFetchTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // With no item recorded, a toast explains; the progress dialog is not removed
                    // here.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            public void run()
                            {
                                Toast.makeText(Audio361866.this, R.string.error_getting_track_info_none_selected, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Runnable driven by Blinker that flips the current-time view between visible and invisible on
     * each tick. Paused starts it; the Stopped, Preparing and Playing states stop it and force the
     * time visible.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        public void run()
        {
            if (currentTimeView != null)
            {
                if (trackInfoBlinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                trackInfoBlinkVisible = !trackInfoBlinkVisible;
            }
        }
    });

    /**
     * Visibility applied on the next tick; it is flipped after each tick.
     */
    private boolean trackInfoBlinkVisible = false;

    /**
     * The request code is the action code set in setRingtoneWithPermission, and permissionType
     * holds the row index. An empty grantResults array, as for an interrupted request, counts as
     * refused. The pending fields are cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case NOTIFICATION_PERMISSION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(permissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_PERMISSION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(permissionType, RingtoneManager.TYPE_ALARM);
                }
                break;

            case RINGTONE_PERMISSION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(permissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequest = -1;
        permissionType = -1;
    }

    /**
     * Writes the keys that onCreate reads back; both sides must use the same strings.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is stored only while the dialog is showing and its scroll view exists;
        // otherwise onCreate's default of 0 applies.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();

                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the four receivers, all of which onStop undoes.
     * serviceBindRequested limits the playback bind to once per start; the intent carries the
     * START action and player type 0.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound)
        {
            if (!serviceBindRequested)
            {
                serviceBindRequested = true;

                Intent intent = new Intent("com.ralreria.Jannine.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.ralreria.Jannine.extra.PLAYER_TYPE", 0);
                this.bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (!cacheBound)
        {
            // bindService's return value is stored, so a failed bind leaves cacheBound false and
            // the next onStart tries again.
            cacheBound = this.bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Queued downloads show as status changes, which the cache sync starts.
        if (audioCacheServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ralreria.Jannine.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.ralreria.Jannine.AudioCache.broadcast.DELETED");
            filter.addAction("com.ralreria.Jannine.AudioCache.broadcast.LOADED");
            filter.addAction("com.ralreria.Jannine.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ralreria.Jannine.broadcast.STATE_CHANGED");
            filter.addAction("com.ralreria.Jannine.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ralreria.Jannine.broadcast.POSITION_CHANGED");
            filter.addAction("com.ralreria.Jannine.broadcast.TRACK_CHANGED");
            filter.addAction("com.ralreria.Jannine.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ralreria.Jannine.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ralreria.Jannine.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ralreria.Jannine.Audio361866.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralreria.Jannine.Audio361866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralreria.Jannine.Audio361866.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralreria.Jannine.Audio361866.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralreria.Jannine.Audio361866.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // With audioService still null, this only disables the seek bar; onServiceConnected
        // refreshes the UI again.
        updatePlaybackUi();
    }

    /**
     * Every cache broadcast, whether download, delete, load or status change, triggers a fresh
     * sync.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            syncCache();
        }
    }

    // Runs the cache sync unless one is still running
    private void syncCache()
    {
        if ((cacheSyncTask == null) || (cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED))
        {
            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity's fields from its background thread, so the reference is
            // set before execute.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    // Carries the service's current track position over to a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Both callers assign playlist = newPlaylist before calling, so the matches test below
        // compares the service's list with the new one.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                if (!servicePlaylist.matches(playlist))
                {
                    // A service holding another playlist is left alone entirely.
                    if (!servicePlaylist.hasSameId(newPlaylist))
                    {
                        return;
                    }

                    // The service's own current index is kept when it still points at the
                    // service's current item. Otherwise the item is searched for in the new list,
                    // first by equality and then by URI; -1 leaves the new list's index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The player state is copied even when the lists already match.
                newPlaylist.playerState = audioService.getState();
            }

            // Also reached when the service has no playlist, which then receives this one.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED install the manager's current
     * playlist with the preference modes, sync it into the service and refresh list, icons and
     * controls. NOT_LOADED falls back to expanding, and ERROR carries a PlaylistStatus name.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ralreria.Jannine.Audio361866.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced: true when a service exists and its
                // playlist is absent or has the old playlist's id.
                boolean scheduleUpdated = true;
                if (audioService == null)
                {
                    scheduleUpdated = false;
                }
                else
                {
                    Playlist serviceListData = audioService.getPlaylist();
                    if ((serviceListData != null) && (!serviceListData.hasSameId(playlist)))
                        scheduleUpdated = false;
                }

                Playlist.RepeatMode playMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio361866_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    // Modes from preferences override whatever the loaded file contained.
                    playlist.repeatMode = playMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is saved back through the manager.
                    savePlaylist();

                    // Hands the new list to the service again after syncServicePlaylist, which may
                    // have returned early without doing so.
                    if (scheduleUpdated)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();
                    if ((audioService != null) && (isPlayingCurrentPlaylist()))
                    {
                        if (audioService.getState() == AudioService.PlayerState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.ralreria.Jannine.Audio361866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable stored playlist, so the list is rebuilt.
                expandPlaylist();
            }
            else if ("com.ralreria.Jannine.Audio361866.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean scheduleUpdated = true;
                if (audioService == null)
                {
                    scheduleUpdated = false;
                }
                else
                {
                    Playlist serviceListData = audioService.getPlaylist();
                    if ((serviceListData != null) && (!serviceListData.hasSameId(playlist)))
                        scheduleUpdated = false;
                }

                Playlist.RepeatMode playMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio361866_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = playMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (scheduleUpdated)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops whether or not a playlist came back.
                stopRefreshAnimation();
            }
            else if ("com.ralreria.Jannine.Audio361866.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.ralreria.Jannine.Audio361866.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.ralreria.Jannine.PlaylistManager.extra.STATUS");
                if (message != null)
                {
                    // valueOf throws on a STATUS string that is not a PlaylistStatus name. Only
                    // ERROR_EXPANDING changes the UI, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(message);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache entries with files on disk and with the service's playback state, off the
     * UI thread. doInBackground calls the cache service directly from its worker thread and
     * returns whether any entry changed; onPostExecute then redraws the rows unless the task was
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean>
    {
        Audio361866 activity;

        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean changed = false;

            if ((activity.playlist != null) && (activity.cacheService != null))
            {
                // With file caching off, no file is ever found, so loaded entries are marked
                // unloaded and DOWNLOADED ones are reset to NONE.
                boolean cacheFilesEnabled = CacheSettings.isCachingEnabled();
                boolean queueItemsEnabled = CacheSettings.isQueueEnabled();

                AudioItem currentItem;
                boolean sameList = false;

                if (activity.audioService != null)
                {
                    sameList = activity.playlist.hasSameId(activity.audioService.getPlaylist());

                    if (sameList)
                    {
                        // The service's current item counts only while the service plays this
                        // list. sameFile is read only together with sameList, so its value does
                        // not matter otherwise.
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        currentItem = AudioItem.empty();
                    }

                    int count = activity.playlist.size();

                    for (int i = 0; i < count; ++i)
                    {
                        // Cancellation from onStop is checked once per item.
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                        {
                            continue;
                        }

                        String uri = audioItem.uri;
                        boolean sameFile = audioItem.matches(currentItem);

                        CacheItem cacheEntry = null;

                        if (activity.cacheService.isCached(uri))
                        {
                            cacheEntry = activity.cacheService.getItem(uri);

                            // A loaded entry whose file has vanished is marked not loaded.
                            if (cacheEntry.loaded)
                            {
                                boolean fileExists = false;
                                if ((cacheFilesEnabled) && (activity.cacheService != null))
                                {
                                    String fileName = cacheEntry.fileName;
                                    if ((fileName != null) && (fileName.length() > 0))
                                    {
                                        fileExists = (new File(activity.cacheService.getItemPath(fileName))).exists();
                                    }
                                }
                                if (!fileExists)
                                {
                                    activity.cacheService.setItemLoaded(uri, false);
                                    changed = true;
                                }
                            }
                            else
                            {
                                // A DOWNLOADED entry not yet marked loaded becomes loaded when its
                                // file exists, and otherwise goes back to NONE.
                                if (cacheEntry.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    boolean fileExists = false;

                                    if ((cacheFilesEnabled) && (activity.cacheService != null))
                                    {
                                        String fileName = cacheEntry.fileName;
                                        if ((fileName != null) && (fileName.length() > 0))
                                        {
                                            String p = activity.cacheService.getItemPath(fileName);
                                            File f = new File(p);
                                            fileExists = f.exists();
                                        }
                                    }
                                    if (fileExists)
                                    {
                                        activity.cacheService.setItemLoaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }

                                    changed = true;
                                }
                            }

                            CacheItem.CacheStatus status = cacheEntry.status;

                            // Queued items start downloading here when queueing is on, if they are
                            // downloadable and not live streams.
                            if ((queueItemsEnabled) && (status == CacheItem.CacheStatus.QUEUED))
                            {
                                if (audioItem.isDownloadable())
                                {
                                    if (!audioItem.type.isLiveStream())
                                    {
                                        activity.cacheService.startDownloadSimple(audioItem.uri);
                                    }
                                }
                            }
                            else if ((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING))
                            {
                                // A PLAYING or STREAMING mark is kept only for the service's
                                // current item of this playlist; any other entry with that mark is
                                // set to STOPPED.
                                boolean badStatus = true;

                                if (sameList)
                                {
                                    if (sameFile)
                                    {
                                        badStatus = false;
                                    }
                                }

                                if (badStatus)
                                {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The service's current item is then marked from live state: STREAMING or
                        // PLAYING while playing, PAUSED while paused, and unchanged otherwise.
                        if (sameList)
                        {
                            if (sameFile)
                            {
                                CacheItem.CacheStatus status = null;

                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        status = CacheItem.CacheStatus.STREAMING;
                                    }
                                    else
                                    {
                                        status = CacheItem.CacheStatus.PLAYING;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    status = CacheItem.CacheStatus.PAUSED;
                                }

                                if (status != null)
                                {
                                    activity.cacheService.setItemStatus(uri, status);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else // audioService == null
                {
                    // Without a service only the file checks run; playback marks and queued
                    // downloads are left alone.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                        {
                            continue;
                        }

                        String uri = audioItem.uri;

                        if (activity.cacheService.isCached(uri))
                        {
                            CacheItem cacheEntry = activity.cacheService.getItem(uri);

                            if (cacheEntry.loaded)
                            {
                                boolean fileExists = false;
                                if ((cacheFilesEnabled) && (activity.cacheService != null))
                                {
                                    String fileName = cacheEntry.fileName;
                                    if ((fileName != null) && (fileName.length() > 0))
                                    {
                                        String p = activity.cacheService.getItemPath(fileName);
                                        File f = new File(p);
                                        fileExists = f.exists();
                                    }
                                }
                                if (!fileExists)
                                {
                                    activity.cacheService.setItemLoaded(uri, false);
                                    changed = true;
                                }

                            }
                            else
                            {
                                if (cacheEntry.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    boolean fileExists = false;
                                    if ((cacheFilesEnabled) && (activity.cacheService != null))
                                    {
                                        String fileName = cacheEntry.fileName;
                                        if ((fileName != null) && (fileName.length() > 0))
                                        {
                                            String p = activity.cacheService.getItemPath(fileName);
                                            File f = new File(p);
                                            fileExists = f.exists();
                                        }
                                    }
                                    if (fileExists)
                                    {
                                        activity.cacheService.setItemLoaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        } // if cached
                    } // playlist for loop
                } // audioService == null
            }

            Boolean result = new Boolean(changed);
            return result;
        }

        @Override
        protected void onPostExecute(Boolean updated)
        {
            // A cancelled task's result is dropped, so rows are not redrawn after onStop.
            if (!isCancelled())
            {
                if ((updated) && (activity.playlistView != null))
                {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Releases what onStart acquired. The expandable playlist is saved unless the manager is
     * already saving, the cache sync is cancelled, both services are unbound and all receivers are
     * unregistered.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if ((playlistExpandable) && (!Audio361866_PlaylistManager.isBusySaving(this)))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset after unbinding, so the next onStart binds again. A bind still
        // pending is released too.
        if (serviceBound || serviceBindRequested)
        {
            this.unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheBound)
        {
            this.unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioCacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped, so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels a pending info fetch and drops the service reference before the superclass tears the
     * activity down.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Saves the list position each time the screen leaves the foreground, and clears
     * retainingInstance.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * Loads the content ad again into the same layout that onCreate uses.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * Runs before the menu is shown and checks the shuffle and repeat sub-items that match the
     * modes in preferences. Any repeat mode other than ONE_TRACK and ALL_TRACKS checks repeat off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null)
            {
                int shuffleId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleSubMenuItem = shuffleSubMenu.findItem(shuffleId);
                if (shuffleSubMenuItem != null)
                {
                    shuffleSubMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu playSubMenu = repeatItem.getSubMenu();
            if (playSubMenu != null)
            {
                Playlist.RepeatMode playMode = getRepeatMode();
                int repeatId;
                switch (playMode)
                {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem playSubMenuItem = playSubMenu.findItem(repeatId);
                if (playSubMenuItem != null)
                {
                    playSubMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options menu, then adjusts share and refresh. The refresh item is captured only
     * when needRefreshAction holds, and a spinner requested earlier through progressWhenReady is
     * started now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInActionBar)
        {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null)
            {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null)
                {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * A highlight colour of -1 leaves the controls' background unchanged. The swatch colour always
     * goes to applyThemeColors, where -1 means the theme's colour is used.
     */
    @Override
    protected void onToolbarSwatchReady(int highlightColor, int swatchColor)
    {
        if (highlightColor != -1)
        {
            toolbarColor = highlightColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(swatchColor);
    }
}
