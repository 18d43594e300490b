/*
 * Runs the shared ScreenTest checks on Audio361866 with a five-row list. It adds one test that
 * queues a download from a row's context menu and waits until the cache service has fetched it.
 */
package com.ralreria.Jannine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.RobolectricTestRunner;

/** Audio361866's jobs; its list is expanded from a remote playlist, and it queues downloads. */
@RunWith(RobolectricTestRunner.class)
public class Audio361866Test extends ScreenTest<Audio361866> {
    @Override
    protected Class<Audio361866> screenClass() {
        return Audio361866.class;
    }

    @Override
    protected int rows() {
        return 5;
    }

    @Test
    public void aQueuedDownloadIsStartedByTheCacheSync() throws Exception {
        app.run();
        RoboMenuItem queue = new RoboMenuItem(fileRow());
        queue.setGroupId(13);
        activity().onContextItemSelected(queue);
        String uri = service().getPlaylist().getItem(fileRow()).uri;
        // Each poll drains the started services again, so intents sent later by the queueing and
        // the download are handled before containsItem is checked.
        Services.await(() -> {
            try {
                app.run();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return app.cache.get().containsItem(uri);
        });
        assertTrue(app.cache.get().containsItem(uri));
        // Being in the cache is not enough; the item must also have finished downloading.
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, app.cache.get().getItem(uri).status);
    }
}
