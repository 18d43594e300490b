/*
 * Base for one test class per audio screen: a subclass names the activity and its row count, and
 * inherits every test here. setUp mounts storage, gives every media source 1000 ms, and maps asset
 * file descriptors to "asset@" plus their offset. It then starts TestServer and App and opens the
 * screen by tapping its title in MainActivity's list, starting the intent the launcher sent.
 * Helpers act as a user does, through clicks, options items and long-press context menus, and call
 * app.run after each so the app's services answer before the asserts.
 */
package com.ralreria.Jannine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs every audio screen does, each run as a user runs it: the screen is opened from the
 * launcher and the app's services answer it. Rows 0 and 1 are bundled tracks, row 2 a live stream.
 */
public abstract class ScreenTest<A extends Activity> {
    protected TestServer server;
    protected App app;
    protected ActivityController<A> screen;

    /**
     * Every name the tests derive, from id to titleRes and folder, comes from this class's simple
     * name.
     */
    protected abstract Class<A> screenClass();

    /** Rows once the playlist is built or expanded. */
    protected abstract int rows();

    protected String id() {
        return screenClass().getSimpleName();
    }

    @Before
    public void setUp() throws Exception {
        // Storage starts mounted, and the ringtone test unmounts it to check the refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The string for an asset descriptor is "asset@" plus its start offset, the same key the
        // track-info test registers metadata under.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        server = new TestServer();
        app = new App();
        screen = open();
    }

    protected ActivityController<A> open() {
        return open(-1);
    }

    /** Opens the screen from the launcher, with a track to play when one is given. */
    protected ActivityController<A> open(int autoPlayTrack) {
        // setup takes the launcher through create, start and resume. Every entry whose text equals
        // the screen's title is clicked, and the assertion below checks that the launcher started
        // this screen.
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        ListView list = launcher.get().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).equals(
                    RuntimeEnvironment.getApplication().getString(titleRes()))) {
                list.performItemClick(null, i, i);
            }
        }
        // The launcher's own intent is reused, with AutoPlayTrack added only when the track is 0
        // or more.
        Intent started = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(screenClass().getName(), started.getComponent().getClassName());
        if (autoPlayTrack >= 0) {
            started.putExtra("AutoPlayTrack", autoPlayTrack);
        }
        return Robolectric.buildActivity(screenClass(), started).setup();
    }

    protected int titleRes() {
        // Looks up "<id>_activity_title" by name. getIdentifier returns 0 when there is no such
        // string, and getString then throws.
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(
                id() + "_activity_title", "string", "com.ralreria.Jannine");
    }

    @After
    public void tearDown() {
        screen.pause().stop().destroy();
        app.destroy();
        server.stop();
    }

    protected A activity() {
        return screen.get();
    }

    protected AudioService service() {
        return app.audio.get();
    }

    protected RecyclerView recycler() {
        RecyclerView recycler = activity().findViewById(R.id.recycler);
        // Measuring and laying out at 1080 by 4000 pixels creates the row view holders. Without
        // this, findViewHolderForAdapterPosition returns null and row throws NullPointerException.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 4000);
        return recycler;
    }

    protected View row(int position) {
        return recycler().findViewHolderForAdapterPosition(position).itemView;
    }

    protected void click(int id) throws Exception {
        activity().findViewById(id).performClick();
        // app.run after the click lets the services answer before the caller asserts.
        app.run();
    }

    protected void menu(int id) throws Exception {
        shadowOf(activity()).clickMenuItem(id);
        app.run();
    }

    /** Selects a row's context menu entry, as a long press and a tap on the entry do. */
    protected void contextMenu(int position, int textRes) throws Exception {
        // The long press must be handled, and the context menu is then expected as the latest
        // dialog. Its ListView is found by depth-first search and the entry is picked by title
        // text, with an AssertionError if no entry has that text.
        assertTrue(row(position).performLongClick());
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView entries = findList(menu.getWindow().getDecorView());
        String text = activity().getString(textRes);
        for (int i = 0; i < entries.getCount(); i++) {
            if (text.equals(((MenuItem) entries.getItemAtPosition(i)).getTitle().toString())) {
                entries.performItemClick(null, i, i);
                app.run();
                return;
            }
        }
        throw new AssertionError("no entry " + text);
    }

    private static ListView findList(View view) {
        // Depth-first: returns the view itself, or the first ListView among its descendants in
        // child order, or null if there is none.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs a context menu entry for a track number that is not on the list. */
    protected void contextMenuForMissingTrack(int group) throws Exception {
        // The item id plays the part of the row position, as in cacheMenu, and the group picks the
        // action. onContextItemSelected is called directly because no such row exists to
        // long-press.
        RoboMenuItem item = new RoboMenuItem(99);
        item.setGroupId(group);
        activity().onContextItemSelected(item);
        app.run();
    }

    protected String dialogText(int id) {
        // Reads from the latest dialog, and throws NullPointerException if the view is not in it.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    protected boolean dialogShows(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected String title() {
        return service().getCurrentItem().title;
    }

    @Test
    public void theListShowsThePlaylist() throws Exception {
        app.run();
        // rows() is compared only after app.run, once the playlist is built or expanded.
        assertEquals(rows(), recycler().getAdapter().getItemCount());
        assertEquals("Intro", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals(activity().getString(titleRes()), activity().getTitle().toString());
    }

    @Test
    public void tappingARowPlaysIt() throws Exception {
        app.run();
        // The tap plays the row's track. The controls then show pause instead of play, and the
        // now-playing title follows.
        row(1).performClick();
        app.run();
        assertEquals("Theme", title());
        assertTrue(service().isPlaying());
        assertEquals(View.VISIBLE, activity().findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity().findViewById(R.id.play).getVisibility());
        assertEquals("Theme", ((TextView) activity().findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void theControlsPausePlaySkipSeekAndStop() throws Exception {
        app.run();
        row(0).performClick();
        app.run();
        click(R.id.pause);
        assertTrue(service().isPaused());
        click(R.id.play);
        assertTrue(service().isPlaying());
        click(R.id.next);
        assertEquals("Theme", title());
        click(R.id.prev);
        assertEquals("Intro", title());
        SeekBar seekBar = activity().findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would. The service
        // position becomes 300, while the label still reads "0:00" because 300 ms is under one
        // second.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 300, true);
        Services.idle();
        assertEquals(300, service().getPosition());
        assertEquals("0:00", ((TextView) activity().findViewById(R.id.time_current)).getText().toString());
        menu(R.id.stop);
        assertTrue(service().isStopped());
        assertEquals(View.VISIBLE, activity().findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatAreSetAndKeptAcrossARestart() throws Exception {
        app.run();
        // The first tap on the repeat indicator sets ONE_TRACK, and the options item then moves it
        // to ALL_TRACKS.
        click(R.id.indicator_shuffle);
        assertEquals(activity().getString(R.string.audio_shuffle_is_on), toast());
        click(R.id.indicator_repeat);
        assertEquals(activity().getString(R.string.repeating_current_song), toast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());

        // After the screen is destroyed and opened again, the options menu is expected to show
        // both modes still checked. onPrepareOptionsMenu is called by hand to refresh the checks.
        screen.pause().stop().destroy();
        screen = open();
        app.run();
        Menu menu = shadowOf(activity()).getOptionsMenu();
        activity().onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        menu(R.id.shuffle_mode_off);
        activity().onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void trackInfoOfABundledFileShowsItsTags() throws Exception {
        app.run();
        // The asset's start offset gives the key that setUp's transform produces for this file, so
        // the artist and album reach the retriever when the screen reads the tags.
        long offset = activity().getAssets().openFd(folder() + "/intro.wav").getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        contextMenu(0, R.string.audio_context_menu_track_info);
        Services.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null);
        assertEquals("The Band", dialogText(R.id.artist_text));
        assertEquals("The Album", dialogText(R.id.album_text));
        assertFalse(dialogShows(R.id.shoutcast_text));
        // A saved state without "GettingTrackInfo" shows the lookup was over by the time the
        // dialog appeared.
        Bundle saved = new Bundle();
        screen.saveInstanceState(saved);
        assertFalse("no lookup is pending", saved.containsKey("GettingTrackInfo"));
    }

    protected String folder() {
        // For id "Audio361867", substring(5) gives "361867", so the folder is
        // "Audio361867/playlist_828760_633959_361867".
        return id() + "/playlist_828760_633959_" + id().substring(5);
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsListenerFigures() throws Exception {
        app.run();
        contextMenu(2, R.string.audio_context_menu_track_info);
        // Track info of row 2 is expected to show the title and listener figures from TestServer's
        // status page for the stream: online status, a peak of 9 listeners and a bitrate of 128.
        Services.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
        assertTrue(dialogText(R.id.title_text).endsWith("Song A"));
        String figures = dialogText(R.id.shoutcast_text);
        assertTrue(figures, figures.contains(activity().getString(R.string.metadata_status_online)));
        assertTrue(figures, figures.contains(activity().getString(R.string.metadata_peak_listeners, 9)));
        assertTrue(figures, figures.contains(activity().getString(R.string.metadata_bitrate, 128)));
    }

    /** The page the screen keeps after a failed status lookup. */
    private String lastFailedPage() {
        // The field is read by reflection under either name. getDeclaredField looks only at the
        // screen class itself, not its superclasses, and the first name found wins.
        for (String name : new String[]{"lastBadHtml", "lastHtml"}) {
            try {
                java.lang.reflect.Field field = screenClass().getDeclaredField(name);
                field.setAccessible(true);
                return (String) field.get(activity());
            } catch (ReflectiveOperationException ignored) {
            }
        }
        throw new AssertionError("no failed page field");
    }

    @Test
    public void aStatusPageThatFailsIsNotAskedForAgain() throws Exception {
        app.run();
        // After one failed status page, a second track-info request is expected to show only the
        // stream's title "Live" with no figures, and the server counts a single status request.
        server.statusPage = "<html><body>Service unavailable</body></html>";
        contextMenu(2, R.string.audio_context_menu_track_info);
        Services.await(() -> lastFailedPage() != null);
        ShadowDialog.getLatestDialog().cancel(); // the user gives up waiting
        Services.idle();
        contextMenu(2, R.string.audio_context_menu_track_info);
        Services.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        assertEquals("Live", dialogText(R.id.title_text));
        assertFalse(dialogShows(R.id.shoutcast_text));
        assertEquals(1, server.statusRequests.get());
    }

    @Test
    public void shareSendsWhatPlaysOrTheChosenTrack() throws Exception {
        app.run();
        row(0).performClick();
        app.run();
        menu(R.id.share);
        Intent sent = shadowOf(activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(activity().getString(R.string.listening_to, "Intro"),
                sent.getStringExtra(Intent.EXTRA_TEXT));
        contextMenu(2, R.string.audio_context_menu_share);
        assertEquals(activity().getString(R.string.listening_to,
                "Live http://127.0.0.1:38765/" + id() + "/live"),
                shadowOf(activity()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    private void allowWritingSettings(boolean allowed) {
        // MODE_ERRORED refuses WRITE_SETTINGS for this app and MODE_ALLOWED grants it, as the
        // settings screen would.
        shadowOf((AppOpsManager) activity().getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
                activity().getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Sets row 0 as the sound of each type; the first time the screen sends the user to allow
     * changing settings and asks for storage access.
     */
    @Test
    public void setAsRingtoneNotificationAndAlarmSoundAfterThePrompts() throws Exception {
        app.run();
        allowWritingSettings(false);
        int[] entries = {R.string.audio_context_menu_ringtone,
                R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < 3; i++) {
            contextMenu(0, entries[i]);
            // Only the first entry goes through the prompts. The dialog's positive button starts
            // ACTION_MANAGE_WRITE_SETTINGS for a result, and the op is allowed before RESULT_OK
            // comes back. The storage request, code 1, is then granted and answered. The later two
            // entries set their sounds directly.
            if (i == 0) {
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(
                        DialogInterface.BUTTON_POSITIVE).performClick();
                Services.idle();
                Intent settings = shadowOf(activity()).getNextStartedActivityForResult().intent;
                assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
                allowWritingSettings(true);
                shadowOf(activity()).receiveResult(settings, Activity.RESULT_OK, null);
                assertEquals(1, shadowOf(activity()).getLastRequestedPermission().requestCode);
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                activity().onRequestPermissionsResult(1,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        new int[]{PackageManager.PERMISSION_GRANTED});
                app.run();
            }
            // A non-null default URI for the type shows the sound was set.
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity(), types[i]));
        }
    }

    @Test
    public void aLiveStreamOrAMissingTrackIsNoRingtoneAndNeitherIsAnythingWithoutStorage()
            throws Exception {
        app.run();
        // With storage permission granted up front, each refusal below has its own cause: row 2 is
        // a live stream, group 1 names a track not on the list, and storage is then unmounted for
        // row 0.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String ringtone = activity().getString(R.string.ringtone);
        contextMenu(2, R.string.audio_context_menu_ringtone);
        assertEquals(activity().getString(R.string.unable_to_set_live_stream, ringtone), toast());
        contextMenuForMissingTrack(1);
        assertEquals(activity().getString(R.string.error_could_not_get_selected_item), toast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        contextMenu(0, R.string.audio_context_menu_ringtone);
        assertEquals(activity().getString(R.string.unable_to_set_no_external_storage, ringtone), toast());
        // No ringtone is set after any of the three refusals.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity(), RingtoneManager.TYPE_RINGTONE));
    }

    /** The row of a remote file, which the cache can download. */
    protected int fileRow() {
        return 3;
    }

    private void cacheMenu(int position, int group) throws Exception {
        // As in contextMenuForMissingTrack, the item id stands for the row position and the group
        // for the action.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity().onContextItemSelected(item);
        app.run();
    }

    private String status(int position) {
        return ((TextView) row(position).findViewById(R.id.row_status)).getText().toString();
    }

    @Test
    public void aDownloadedTrackPlaysFromTheCacheAndIsDeleted() throws Exception {
        app.run();
        int row = fileRow();
        // The test expects group 11 on the file row to play the episode from the cache rather than
        // as a stream, with the row status reaching "Downloaded". It then expects group 19 to
        // remove the episode's URI from the cache.
        cacheMenu(row, 11);
        assertEquals("Episode one", title());
        assertTrue(service().isPlaying());
        assertFalse(service().isStreaming());
        Services.await(() -> status(row).equals("Downloaded"));
        assertEquals("Downloaded", status(row));

        String uri = service().getCurrentItem().uri;
        cacheMenu(row, 19);
        Services.await(() -> !app.cache.get().containsItem(uri));
        assertFalse(app.cache.get().containsItem(uri));
    }

    @Test
    public void refreshExpandsTheListAgain() throws Exception {
        app.run();
        // The server now lists a single episode. While the refresh runs, its menu item carries an
        // action view, which is cleared once it is done. The list then has four rows, with
        // "Episode two" at index 3.
        server.episodes = "#EXTM3U\n#EXTINF:60,Episode two\nepisode2.wav\n";
        shadowOf(activity()).clickMenuItem(R.id.refresh);
        assertNotNull(shadowOf(activity()).getOptionsMenu().findItem(R.id.refresh).getActionView());
        app.run();
        assertEquals(4, recycler().getAdapter().getItemCount());
        assertEquals("Episode two", service().getPlaylist().getItem(3).title);
        assertNull(shadowOf(activity()).getOptionsMenu().findItem(R.id.refresh).getActionView());
    }

    @Test
    public void aScreenOpenedWithATrackToPlayPlaysIt() throws Exception {
        app.run();
        screen.pause().stop().destroy();
        // Reopening with AutoPlayTrack 1 is expected to play "Theme" without a tap.
        screen = open(1);
        app.run();
        assertEquals("Theme", title());
        assertTrue(service().isPlaying());
    }

    @Test
    public void upLeadsBackToTheLauncher() throws Exception {
        app.run();
        // Up starts MainActivity and finishes this screen.
        shadowOf(activity()).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity().isFinishing());
    }

    @Test
    public void goToTheCurrentTrackTellsThereIsNone() throws Exception {
        app.run();
        row(0).performClick();
        app.run();
        menu(R.id.goto_current_track);
        assertEquals(activity().getString(R.string.no_current_track), toast());
    }

    @Test
    public void aScreenStoppedBeforeItsServicesAnswerLetsThemGoAndBindsAgain() throws Exception {
        Intent intent = activity().getIntent();
        screen.pause().stop().destroy();
        // The screen is created and started, but app.run is not called, so its two binds are still
        // pending when it stops. Both are expected among the unbound connections, and after
        // restart, resume and app.run, two connections are bound again.
        screen = Robolectric.buildActivity(screenClass(), intent).create().start();
        List<ServiceConnection> unbound =
                shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections();
        int before = unbound.size();
        screen.stop();
        assertEquals("both pending binds are let go", before + 2, unbound.size());
        screen.restart().resume();
        app.run();
        assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }

    @Test
    public void withoutAPlaylistTheControlsSaySo() throws Exception {
        // app.run has not been called, so no playlist is in place yet and Next is expected to
        // answer with error_no_playlist.
        click(R.id.next);
        assertEquals(activity().getString(R.string.error_no_playlist), toast());
    }
}
