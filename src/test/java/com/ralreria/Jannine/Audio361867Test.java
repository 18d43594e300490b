package com.ralreria.Jannine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio361867's jobs; its list is expanded from a remote playlist. */
@RunWith(RobolectricTestRunner.class)
public class Audio361867Test extends ScreenTest<Audio361867> {
    @Override
    protected Class<Audio361867> screenClass() {
        return Audio361867.class;
    }

    @Override
    protected int rows() {
        return 5;
    }

    @Test
    public void refreshExpandsTheListAgain() throws Exception {
        app.run();
        server.episodes = "#EXTM3U\n#EXTINF:60,Episode two\nepisode2.wav\n";
        shadowOf(activity()).clickMenuItem(R.id.refresh);
        assertNotNull(shadowOf(activity()).getOptionsMenu().findItem(R.id.refresh).getActionView());
        app.run();
        assertEquals(4, recycler().getAdapter().getItemCount());
        assertEquals("Episode two", service().getPlaylist().getItem(3).title);
        assertNull(shadowOf(activity()).getOptionsMenu().findItem(R.id.refresh).getActionView());
    }
}
