/*
 * Robolectric tests of AudioCacheService, driven by intents and direct calls, with a local
 * TestServer supplying the audio. setUp mounts external storage, starts the server and records the
 * last part of each cache broadcast action. create builds services that tearDown later destroys,
 * and start also switches a service to audio_cache.dat and runs the helper services it started.
 * The tests cover downloading and deleting, failed downloads, an edit made mid-save, cancelling,
 * saving and loading the index, and merging a screen's cache file into the shared one.
 */
package com.ralreria.Jannine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** AudioCacheService as Android starts it, with its helper services run as it starts them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Served by TestServer on a fixed local port; the download test expects a 20000-byte file from
     * it.
     */
    private static final String AUDIO = "http://127.0.0.1:38765/audio/one.wav";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private TestServer server;
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            // Keeps only the part after the last dot, so an action ending in broadcast.DOWNLOADED
            // is recorded as DOWNLOADED.
            broadcasts.add(action.substring(action.lastIndexOf('.') + 1));
        }
    };

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new TestServer();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"DOWNLOADED", "ERROR", "DELETED", "LOADED", "SAVED"}) {
            filter.addAction("com.ralreria.Jannine.AudioCache.broadcast." + name);
        }
        // Any intent carrying CATEGORY_DEFAULT matches this filter only if the filter lists that
        // category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        for (ServiceController<AudioCacheService> controller : services) {
            controller.destroy();
        }
        server.stop();
        // Resets the registry entry for the shared file, which outlives the service objects, so
        // the next test does not see this test's items.
        AudioCacheService.putCache("audio_cache.dat", null);
    }

    private AudioCacheService create() {
        ServiceController<AudioCacheService> controller =
                Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        return controller.get();
    }

    private AudioCacheService start() throws Exception {
        AudioCacheService service = create();
        // Switching files starts helper work, which runStarted drains before the service is used.
        service.switchFile("audio_cache.dat");
        Services.runStarted();
        return service;
    }

    private static Intent action(String name, String uri) {
        return new Intent("com.ralreria.Jannine.AudioCache.action." + name)
                .putExtra("com.ralreria.Jannine.extra.FROM_URI", uri);
    }

    private void download(AudioCacheService service, String uri) throws Exception {
        // Calls onStartCommand directly, as Android would on a start request, then runs whatever
        // that started.
        service.onStartCommand(action("DOWNLOAD", uri), 0, 1);
        Services.runStarted();
    }

    @Test
    public void downloadStoresTheFileThenDeleteRemovesIt() throws Exception {
        AudioCacheService service = start();
        download(service, AUDIO);
        File file = new File(service.getItemPath(AUDIO));
        assertTrue(file.exists());
        assertEquals(20000, file.length());
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(AUDIO).status);
        assertTrue(service.containsItem(AUDIO));
        assertTrue(broadcasts.contains("DOWNLOADED"));
        // For a uri already downloaded this returns true without fetching, and the service has
        // left the foreground.
        assertTrue(service.startDownloadSimple(AUDIO)); // already in the cache: nothing to fetch
        assertTrue(org.robolectric.Shadows.shadowOf(service).isForegroundStopped());

        service.onStartCommand(action("DELETE", AUDIO), 0, 2);
        // Deletion finishes asynchronously, so the test waits for the DELETED broadcast.
        Services.await(() -> broadcasts.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.containsItem(AUDIO));
    }

    @Test
    public void refusedTypesAndUnreachableServersEndInError() throws Exception {
        AudioCacheService service = start();
        // The first uri is the server's status page, which the cache refuses; the second points at
        // a closed port.
        for (String uri : new String[]{"http://127.0.0.1:38765/7.html",
                "http://127.0.0.1:1/gone.wav"}) {
            broadcasts.clear();
            download(service, uri);
            assertEquals(uri, CacheItem.CacheStatus.ERROR, service.getItem(uri).status);
            assertFalse(new File(service.getItemPath(uri)).exists());
            assertTrue(broadcasts.contains("ERROR"));
        }
        // One that fails after the user moved to another cache file ends the downloads too.
        service.startDownloadSimple("http://127.0.0.1:1/later.wav");
        service.switchFile("other_cache.dat");
        Services.runStarted();
        assertTrue(org.robolectric.Shadows.shadowOf(service).isForegroundStopped());
        AudioCacheService.putCache("other_cache.dat", null);
    }

    @Test
    public void anEditMadeWhileTheIndexIsSavedIsSavedNext() throws Exception {
        AudioCacheService service = start();
        service.onStartCommand(new Intent("com.ralreria.Jannine.AudioCache.action.SAVE_CACHE"), 0, 1);
        // The short sleep lets the save begin, so the edit below happens while it is running.
        Thread.sleep(5);
        service.setItemStatus(AUDIO, CacheItem.CacheStatus.QUEUED);
        Services.runStarted();
        assertTrue(broadcasts.contains("SAVED"));
        service.onStartCommand(new Intent("com.ralreria.Jannine.AudioCache.action.SAVE_CACHE")
                .putExtra("com.ralreria.Jannine.extra.ONLY_IF_CHANGED", true), 0, 2);
        // A save asked only if changed still starts, which shows the mid-save edit left the index
        // marked as changed.
        assertTrue("the edit is saved", Services.next() != null);
    }

    @Test
    public void cancellingAQueuedDownloadStopsIt() throws Exception {
        AudioCacheService service = start();
        service.startDownloadSimple(AUDIO);
        // Takes the download intent the service queued, before the cancel is sent.
        Intent download = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService();
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class).create();
        // The cancel reaches a separate FileDownloader before the queued download is handled, so
        // the item must end CANCELLED with no file.
        service.cancelDownload(AUDIO);
        downloader.withIntent(org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService()).startCommand(0, 1);
        downloader.get().onHandleIntent(download);
        Services.idle();
        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getItem(AUDIO).status);
        assertFalse(new File(service.getItemPath(AUDIO)).exists());
    }

    @Test
    public void theIndexSurvivesSaveAndLoad() throws Exception {
        // The cache registry is per process, so the earlier run is a service with no file active:
        // only SAVE_CACHE writes its download to the index.
        AudioCacheService first = create();
        download(first, AUDIO);
        // The next run has switched to the file before it was written, and keeps a play position.
        AudioCacheService second = start();
        // Progress is set on the active map, which belongs to the second service, and must come
        // back after the load.
        AudioCacheMap.active().setProgress(AUDIO, 5000);
        // The first service has no file active, so only this save, which names the file
        // explicitly, writes its download into audio_cache.dat.
        first.onStartCommand(new Intent("com.ralreria.Jannine.AudioCache.action.SAVE_CACHE")
                .putExtra("com.ralreria.Jannine.extra.FILENAME", "audio_cache.dat"), 0, 2);
        Services.runStarted();
        assertTrue(broadcasts.contains("SAVED"));

        second.onStartCommand(new Intent("com.ralreria.Jannine.AudioCache.action.LOAD_CACHE"), 0, 1);
        Services.runStarted();
        assertTrue(second.containsItem(AUDIO));
        assertTrue(new File(second.getItemPath(AUDIO)).exists());
        assertEquals(5000, second.getItem(AUDIO).progress);
    }

    @Test
    public void aScreensCacheFileIsMergedIntoTheSharedOneAndDeleted() throws Exception {
        // A standalone map holding one downloaded item under its own saved file name, written to a
        // screen's cache file.
        AudioCacheMap screenCache = new AudioCacheMap(null);
        screenCache.setFileName(AUDIO, "one_saved.wav");
        screenCache.setDownloaded(AUDIO, true);
        screenCache.setStatus(AUDIO, CacheItem.CacheStatus.DOWNLOADED);
        File screenFile = context.getFileStreamPath("Audio361867_cache.dat");
        screenCache.write(screenFile);

        AudioCacheService service = start();
        service.requestLoad("Audio361867_cache.dat");
        Services.runStarted();
        // The merge deletes the screen file when it is done, so the test waits for the file to
        // disappear.
        Services.await(() -> !screenFile.exists());
        assertTrue(service.containsItem(AUDIO));
        assertTrue(service.getItemPath(AUDIO).endsWith("one_saved.wav"));
        assertFalse(screenFile.exists());
    }
}
