/*
 * Runs AudioService under Robolectric as Android would start it. Each command is a start intent
 * sent through the ServiceController, followed by a main-looper idle so that the service's posted
 * work and local broadcasts finish before the asserts. A local-broadcast receiver turns every
 * broadcast into a short string in events, so tests can compare whole sequences. Fake time,
 * advanced with idleFor, moves playback to a position or past a track's end, and every source
 * lasts 1000 ms.
 */
package com.ralreria.Jannine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** AudioService as Android starts it, with ShadowMediaPlayer playing 1 s for every source. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * setUp registers an IOException for this source with ShadowMediaPlayer, so setting it as a
     * data source fails and the track cannot be prepared.
     */
    private static final String BAD = "http://127.0.0.1:38765/missing.mp3";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            String state = intent.getStringExtra("com.ralreria.Jannine.extra.STATE");
            // Keeps the text after the last dot plus any STATE extra. For example,
            // "com.ralreria.Jannine.broadcast.STATE_CHANGED" with STATE "Playing" is recorded as
            // "STATE_CHANGED Playing", and an ERROR broadcast is recorded as "ERROR".
            events.add(action.substring(action.lastIndexOf('.') + 1) + (state != null ? " " + state : ""));
        }
    };
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        // MediaInfo takes a duration of 1000 ms and a preparation delay of 0, so preparing
        // completes on the next idle and a track ends once 1000 ms of fake time have passed.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addException(DataSource.toDataSource(BAD), new IOException("gone"));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.ralreria.Jannine.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // Only onCreate runs here. No start command is sent until a test calls send, which lets
        // the test set the playlist or repeat mode first.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        controller.destroy();
    }

    static Playlist twoTracks() {
        return new Playlist.PlaylistExpander("com.ralreria.Jannine.Audio361867",
                "Audio361867/playlist_828760_633959_361867").addTracks(
                new String[]{"intro.wav", "theme.wav"}, new String[]{"Intro", "Theme"},
                new String[]{"", ""}, new String[]{"asset", "asset"}).build();
    }

    /**
     * A negative index leaves TRACK_INDEX out, which the tests use for commands on the current
     * track. The idle after startCommand settles the broadcasts and state before send returns.
     */
    private void send(String action, int index) {
        Intent intent = new Intent("com.ralreria.Jannine.audio.action." + action);
        if (index >= 0) {
            intent.putExtra("com.ralreria.Jannine.extra.TRACK_INDEX", index);
        }
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String current() {
        return service.getCurrentItem().title;
    }

    @Test
    public void playPauseResumeNextPreviousAndStop() {
        service.setPlaylist(twoTracks());
        send("PLAY", 0);
        // On a fresh service, PLAY of index 0 is expected to announce the track and its text
        // before the Preparing and Playing states, all within the one idle in send.
        assertEquals(List.of("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing"), events);
        assertEquals("Intro", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());
        assertTrue(service.isPrepared());
        assertEquals(service.getPlaylist().id, shadowOf(shadowOf(service).getLastForegroundNotification()
                .contentIntent).getSavedIntent().getComponent().getClassName());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        send("PAUSE", -1);
        assertTrue(service.isPaused());
        int pausedAt = service.getPosition();
        assertTrue(pausedAt >= 400);
        events.clear();
        // Without an index, PLAY after PAUSE resumes: the only broadcast is the Playing state, and
        // the position stays where pause left it.
        send("PLAY", -1);
        assertEquals(List.of("STATE_CHANGED Playing"), events);
        assertEquals(pausedAt, service.getPosition());
        service.seekTo(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("POSITION_CHANGED", events.get(events.size() - 1));

        send("NEXT", -1);
        assertEquals("Theme", current());
        assertTrue(service.isPlaying());
        send("PREVIOUS", -1);
        assertEquals("Intro", current());
        send("STOP", -1);
        assertTrue(service.isStopped());
        assertFalse(service.isPrepared());
        assertEquals("STATE_CHANGED Stopped", events.get(events.size() - 1));
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        service.setPlaylist(twoTracks());
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("Intro", current());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PLAY", 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("Intro", current());
        assertTrue(service.isPlaying());

        // Traced in fake time: Theme's end at 1000 ms wrapped to Intro, which is 100 ms in by the
        // previous check. 1100 ms more ends Intro and starts Theme, now 200 ms in. The last 1100
        // ms passes Theme's end with no track after it, so the service stops.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("Theme", current());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(service.isStopped());
    }

    @Test
    public void aRemoteFileGoesOnWhereItWasLeftUnlessTheScreenSaysOtherwise() {
        String uri = "http://127.0.0.1:38765/podcast.mp3";
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setProgress(uri, 600);
        // The cache is set under a static name that outlives this test, so the finally block puts
        // null back for the tests after it.
        AudioCacheService.putCache("audio_cache.dat", cache);
        try {
            service.setPlaylist(new Playlist.PlaylistExpander("list", "list").addTracks(
                    new String[]{uri}, new String[]{"Podcast"}, new String[]{""},
                    new String[]{"file"}).build());
            send("PLAY", 0);
            assertEquals(600, service.getPosition());
            send("PAUSE", -1);
            service.setAutoResume(false);
            send("PLAY", 0);
            assertEquals(0, service.getPosition());
            // 300 ms of play from 0 followed by STOP is expected to store 300 as the file's
            // progress in the same cache object, replacing 600.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            send("STOP", -1);
            assertEquals(300, cache.getItem(uri).progress);
        } finally {
            AudioCacheService.putCache("audio_cache.dat", null);
        }
    }

    @Test
    public void aSourceThatCannotBePlayedIsReportedAndStops() {
        service.setPlaylist(new Playlist.PlaylistExpander("list", "list").addTracks(
                new String[]{BAD}, new String[]{"Missing"}, new String[]{""},
                new String[]{"file"}).build());
        send("PLAY", 0);
        assertTrue(events.contains("ERROR"));
        assertTrue(service.isStopped());
        assertEquals("STATE_CHANGED Stopped", events.get(events.size() - 1));
    }

    @Test
    public void playOfAnotherPlaylistLoadsItThroughItsManager() throws Exception {
        new Playlist.PlaylistLoader(twoTracks()).save(context, "Audio361867_playlist.json");
        // The load intent is wrapped in a PendingIntent for the Audio361867 manager, pointing at
        // the file just saved.
        PendingIntent load = PendingIntent.getService(context, 1,
                Audio361867_PlaylistManager.createLoadIntent(context, "Audio361867_playlist.json"), 0);
        // PLAY names a playlist the service does not have yet, together with the manager's prefs
        // name, the track title and that load intent. The title is expected as the now-playing
        // text right away, before any loading.
        controller.withIntent(new Intent("com.ralreria.Jannine.audio.action.PLAY")
                .putExtra("com.ralreria.Jannine.extra.TRACK_INDEX", 1)
                .putExtra("com.ralreria.Jannine.extra.PLAYLIST_ID", "com.ralreria.Jannine.Audio361867")
                .putExtra("com.ralreria.Jannine.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio361867_PlaylistManager.getPrefsName())
                .putExtra("com.ralreria.Jannine.extra.TITLE", "Theme")
                .putExtra("com.ralreria.Jannine.extra.PLAYLIST_LOAD_INTENT", load)).startCommand(0, 1);
        assertEquals("Theme", service.getNowPlayingText());
        Services.runStarted();
        assertEquals("com.ralreria.Jannine.Audio361867", service.getPlaylist().id);
        assertEquals("Theme", current());
        assertTrue(service.isPlaying());
    }
}
