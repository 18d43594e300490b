/*
 * Runs each of the five playlist manager IntentServices under Robolectric and checks two outputs
 * per request: the local broadcasts collected in broadcasts, and the STATUS string the manager
 * keeps in a SharedPreferences file named after its prefix. Intents are passed with
 * Services.handle, or with onHandleIntent on a thread when a CANCEL must arrive mid-request.
 * prefix, setCurrent and current cover the naming differences between managers, so most tests loop
 * over MANAGERS. A TestServer started before each test serves the remote tracks that expand
 * requests fetch.
 */
package com.ralreria.Jannine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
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

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The playlist managers as Android starts them, read through their broadcasts and STATUS. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys use this one prefix for every manager, while actions and broadcast names use the
     * manager's own prefix.
     */
    static final String EXTRA = "com.ralreria.Jannine.PlaylistManager.extra.";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Whole intents are kept so a test can read an extra such as STATUS, or look at the broadcast
     * before the last one.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private TestServer server;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void serve() throws Exception {
        server = new TestServer();
    }

    @After
    public void stop() {
        // listen may add filters for the same receiver once per manager in a loop, and a single
        // unregisterReceiver removes all of them.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        // The hold latch is counted down here, after the cancel test's assertions, so anything
        // waiting on it in the server is released before the server stops.
        if (server.hold != null) {
            server.hold.countDown();
        }
        server.stop();
    }

    /**
     * Calling this for another manager adds that manager's filter to the same receiver, so
     * broadcasts from earlier managers keep arriving too.
     */
    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    private String lastBroadcast() {
        // The idle delivers pending local broadcasts first. The latest action is then cut to its
        // last segment, such as "PLAYLIST_SAVED". If nothing has been recorded, get throws
        // IndexOutOfBoundsException.
        shadowOf(Looper.getMainLooper()).idle();
        String action = broadcasts.get(broadcasts.size() - 1).getAction();
        return action.substring(action.lastIndexOf('.') + 1);
    }

    private static String status(String prefix) {
        // The prefs file name is the prefix without its final dot, for example
        // "com.ralreria.Jannine.Audio361867.PlaylistManager". The result is null if STATUS was
        // never written.
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0)
                .getString("STATUS", null);
    }

    private static Intent intent(String prefix, String action, String filename) {
        return new Intent(prefix + "action." + action).putExtra(EXTRA + "FILENAME", filename);
    }

    static Playlist screenPlaylist(Context context) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.path = "Audio361867/playlist_828760_633959_361867";
        builder.ownerClassName = "com.ralreria.Jannine.Audio361867";
        return builder.addTracks(context, R.array.Audio361867_track_files,
                R.array.Audio361867_track_titles, R.array.Audio361867_track_descriptions,
                R.array.Audio361867_track_types).build();
    }

    private static final Class<?>[] MANAGERS = {Audio361859_PlaylistManager.class,
            Audio361863_PlaylistManager.class, Audio361865_PlaylistManager.class,
            Audio361866_PlaylistManager.class, Audio361867_PlaylistManager.class};

    private static String prefix(Class<?> manager) {
        return "com.ralreria.Jannine." + manager.getSimpleName().replace("_", ".") + ".";
    }

    private static void setCurrent(Class<?> manager, Playlist playlist) {
        // Audio361863 names its accessors setLoadedPlaylist and getLoadedPlaylist. Here and in
        // current, any class not matched by the first four branches is treated as Audio361867.
        if (manager == Audio361859_PlaylistManager.class) {
            Audio361859_PlaylistManager.setCurrentPlaylist(playlist);
        } else if (manager == Audio361863_PlaylistManager.class) {
            Audio361863_PlaylistManager.setLoadedPlaylist(playlist);
        } else if (manager == Audio361865_PlaylistManager.class) {
            Audio361865_PlaylistManager.setCurrentPlaylist(playlist);
        } else if (manager == Audio361866_PlaylistManager.class) {
            Audio361866_PlaylistManager.setCurrentPlaylist(playlist);
        } else {
            Audio361867_PlaylistManager.setCurrentPlaylist(playlist);
        }
    }

    private static Playlist current(Class<?> manager) {
        if (manager == Audio361859_PlaylistManager.class) {
            return Audio361859_PlaylistManager.getCurrentPlaylist();
        } else if (manager == Audio361863_PlaylistManager.class) {
            return Audio361863_PlaylistManager.getLoadedPlaylist();
        } else if (manager == Audio361865_PlaylistManager.class) {
            return Audio361865_PlaylistManager.getCurrentPlaylist();
        } else if (manager == Audio361866_PlaylistManager.class) {
            return Audio361866_PlaylistManager.getCurrentPlaylist();
        }
        return Audio361867_PlaylistManager.getCurrentPlaylist();
    }

    @SuppressWarnings("unchecked")
    private static IntentService start(Class<?> manager) {
        // The cast is unchecked, so a class in MANAGERS that is not an IntentService would fail
        // with ClassCastException at the return. Only onCreate runs here.
        return Robolectric.buildService((Class<? extends IntentService>) manager).create().get();
    }

    @Test
    public void everyManagerSavesLoadsAndReportsMissingAndStaleFiles() throws Exception {
        for (Class<?> manager : MANAGERS) {
            String prefix = prefix(manager);
            listen(prefix);
            IntentService service = start(manager);
            // Naming the file after the manager gives each manager its own file, so the first LOAD
            // finds nothing even after earlier managers in the loop saved theirs.
            String file = manager.getSimpleName() + ".json";

            Services.handle(service, intent(prefix, "LOAD", file));
            assertEquals(manager + " missing", "PLAYLIST_NOT_LOADED", lastBroadcast());
            assertEquals("NOT_FOUND", status(prefix));

            Playlist saved = screenPlaylist(context);
            // Index 1 and ALL_TRACKS are set before saving so the later load can be checked to
            // restore both, not just the tracks.
            saved.setCurrentIndex(1);
            saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            setCurrent(manager, saved);
            Services.handle(service, intent(prefix, "SAVE", file));
            assertEquals("PLAYLIST_SAVED", lastBroadcast());
            assertEquals("SAVED", status(prefix));

            setCurrent(manager, null);
            Services.handle(service, intent(prefix, "LOAD", file));
            assertEquals(manager + " fresh", "PLAYLIST_LOADED", lastBroadcast());
            assertEquals("FRESH", status(prefix));
            Playlist loaded = current(manager);
            assertTrue(loaded.matches(saved));
            assertEquals(1, loaded.getCurrentIndex());
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
            assertEquals("Audio361867/playlist_828760_633959_361867", loaded.folder);

            // The 5 ms sleep makes the file older than the 1 ms MAX_AGE_MILLISECS, so the same
            // file now counts as STALE and is not loaded.
            Thread.sleep(5);
            Services.handle(service, intent(prefix, "LOAD", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
            assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
            assertEquals("STALE", status(prefix));
        }
    }

    @Test
    public void loadOfAFileThatIsNoPlaylistIsNotLoaded() throws Exception {
        // Mode 0 is MODE_PRIVATE. The file is written once, and every manager then tries to load
        // it, reporting ERROR_LOADING both in its prefs and in the broadcast's STATUS extra.
        try (OutputStream out = context.openFileOutput("broken.json", 0)) {
            out.write("not json".getBytes(StandardCharsets.UTF_8));
        }
        for (Class<?> manager : MANAGERS) {
            String prefix = prefix(manager);
            listen(prefix);
            Services.handle(start(manager), intent(prefix, "LOAD", "broken.json"));
            assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
            assertEquals(manager + " is done loading", "ERROR_LOADING", status(prefix));
            assertEquals("ERROR_LOADING",
                    broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS"));
        }
        String prefix = prefix(Audio361867_PlaylistManager.class);
        // An empty file name is expected to end with an ERROR broadcast rather than
        // PLAYLIST_NOT_LOADED, still with ERROR_LOADING. The receiver already listens on this
        // prefix from the loop.
        Services.handle(start(Audio361867_PlaylistManager.class), intent(prefix, "LOAD", ""));
        assertEquals("ERROR", lastBroadcast());
        assertEquals("ERROR_LOADING", status(prefix));
    }

    private static Intent expandIntent(String prefix) {
        // The four resource array ids carry the tracks. SAVE_AFTER_EXPANDING also has the manager
        // save to "expanded.json", which is why a successful expand ends in PLAYLIST_EXPANDED
        // followed by PLAYLIST_SAVED.
        return intent(prefix, "EXPAND", "expanded.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio361867_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio361867_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio361867_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio361867_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private static Playlist shell(Context context) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        // A playlist with only the folder and owner set and no tracks, for EXPAND to fill.
        builder.path = "Audio361867/playlist_828760_633959_361867";
        builder.ownerClassName = "com.ralreria.Jannine.Audio361867";
        return builder.build();
    }

    @Test
    public void expandFetchesTheRemotePlaylistAndSavesTheResult() {
        // The same shell object is handed to both the manager and this AudioService, which is
        // expected to hold the five expanded tracks afterwards.
        org.robolectric.android.controller.ServiceController<AudioService> audio =
                Robolectric.buildService(AudioService.class).create();
        AudioService playing = audio.get();
        for (Class<?> manager : MANAGERS) {
            String prefix = prefix(manager);
            listen(prefix);
            Playlist shell = shell(context);
            setCurrent(manager, shell);
            playing.setPlaylist(shell);
            Services.handle(start(manager), expandIntent(prefix));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(manager.getName(), prefix + "broadcast.PLAYLIST_EXPANDED",
                    broadcasts.get(broadcasts.size() - 2).getAction());
            assertEquals("PLAYLIST_SAVED", lastBroadcast());
            Playlist expanded = current(manager);
            // Five items result: intro.wav at 0, live streams at 2 and 4, and at 3 a downloadable
            // episode served by TestServer.
            assertEquals(5, expanded.size());
            assertEquals("the service plays the expanded list", 5, playing.getPlaylist().size());
            assertEquals("intro.wav", expanded.getItem(0).uri);
            assertTrue(expanded.getItem(2).type.isLiveStream());
            AudioItem episode = expanded.getItem(3);
            assertEquals("Episode one", episode.title);
            assertEquals("http://127.0.0.1:38765/Audio361867/episode1.wav", episode.uri);
            assertTrue(episode.isDownloadable());
            assertTrue(expanded.getItem(4).type.isLiveStream());
            assertEquals("Audio361867/playlist_828760_633959_361867", expanded.folder);
        }
        audio.destroy();
    }

    @Test
    public void expandFailsWithoutAPlaylistOrWhenTheServerIsGone() {
        String prefix = prefix(Audio361867_PlaylistManager.class);
        listen(prefix);
        Audio361867_PlaylistManager.setCurrentPlaylist(null);
        Services.handle(start(Audio361867_PlaylistManager.class), expandIntent(prefix));
        assertEquals("ERROR", lastBroadcast());
        assertEquals("ERROR_EXPANDING", status(prefix));

        // Once the server is stopped the fetch fails. The manager is expected to report
        // ERROR_EXPANDING but keep the shell as its current playlist.
        server.stop();
        Audio361867_PlaylistManager.setCurrentPlaylist(shell(context));
        Services.handle(start(Audio361867_PlaylistManager.class), expandIntent(prefix));
        assertEquals("ERROR", lastBroadcast());
        assertEquals("ERROR_EXPANDING", status(prefix));
        assertNotNull(Audio361867_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void cancelDuringAnExpandEndsItCancelled() throws Exception {
        String prefix = prefix(Audio361867_PlaylistManager.class);
        listen(prefix);
        server.hold = new CountDownLatch(1);
        Audio361867_PlaylistManager.setCurrentPlaylist(shell(context));
        org.robolectric.android.controller.ServiceController<Audio361867_PlaylistManager> controller =
                Robolectric.buildService(Audio361867_PlaylistManager.class).create();
        // onHandleIntent runs on its own thread so the test thread can wait for EXPANDING in the
        // prefs, then send CANCEL while the expand is still under way.
        Thread worker = new Thread(() -> controller.get().onHandleIntent(expandIntent(prefix)));
        worker.start();
        while (!"EXPANDING".equals(status(prefix))) {
            Thread.sleep(10);
        }
        Thread.sleep(200);
        // The CANCEL goes through startCommand on the same service instance the worker uses. The
        // expand is then expected to end with ERROR and CANCELLED_EXPANDING.
        controller.withIntent(new Intent(prefix + "action.CANCEL")).startCommand(0, 1);
        // The 10 s limit keeps a worker that never finishes from hanging the test, and the
        // assertions then report it.
        worker.join(10000);
        assertEquals("ERROR", lastBroadcast());
        assertEquals("CANCELLED_EXPANDING", status(prefix));
    }
}
