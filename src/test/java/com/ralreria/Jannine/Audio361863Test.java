package com.ralreria.Jannine;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Audio361863's jobs; its list is expanded from a remote playlist. */
@RunWith(RobolectricTestRunner.class)
public class Audio361863Test extends ScreenTest<Audio361863> {
    @Override
    protected Class<Audio361863> screenClass() {
        return Audio361863.class;
    }

    @Override
    protected int rows() {
        return 5;
    }

    /**
     * The preferences name is the manager's prefix without its trailing dot.
     */
    private static String status() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(
                "com.ralreria.Jannine.Audio361863.PlaylistManager", 0).getString("STATUS", null);
    }

    /**
     * The first start expands and saves the list; the next start, with the server gone, loads it
     * (and saves it again with the screen's modes).
     */
    @Test
    public void itsManagerExpandsSavesAndLoadsThePlaylist() throws Exception {
        app.run();
        assertEquals("SAVED", status());
        screen.pause().stop().destroy();
        app.run();
        assertEquals("SAVED", status());
        // With the server gone, the third start can only get its rows from the saved file.
        server.stop();
        screen = open();
        app.run();
        assertEquals(rows(), recycler().getAdapter().getItemCount());
        // Leaves the field holding a running server, as it did when the test began.
        server = new TestServer();
    }
}
