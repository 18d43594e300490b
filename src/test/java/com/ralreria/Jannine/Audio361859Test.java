package com.ralreria.Jannine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Audio361859's jobs; its list is built from its arrays as they stand. */
@RunWith(RobolectricTestRunner.class)
public class Audio361859Test extends ScreenTest<Audio361859> {
    @Override
    protected Class<Audio361859> screenClass() {
        return Audio361859.class;
    }

    @Override
    protected int rows() {
        return 4;
    }

    /** A list that cannot be expanded has no refresh. */
    @Override
    @Test
    public void refreshExpandsTheListAgain() throws Exception {
        // Runs the pending jobs first so the options menu is built before it is read.
        app.run();
        assertNull(shadowOf(activity()).getOptionsMenu().findItem(R.id.refresh));
    }

    /** The list is built at once, so it is missing only while its manager is busy. */
    @Override
    @Test
    public void withoutAPlaylistTheControlsSaySo() throws Exception {
        // The screen is torn down before STATUS is written, so the screen opened next reads
        // LOADING from its start.
        screen.pause().stop().destroy();
        RuntimeEnvironment.getApplication().getSharedPreferences(
                "com.ralreria.Jannine.Audio361859.PlaylistManager", 0).edit()
                .putString("STATUS", "LOADING").commit();
        screen = open();
        // Next is pressed while the manager reports busy, which must end in the no-playlist toast.
        click(R.id.next);
        assertEquals(activity().getString(R.string.error_no_playlist), toast());
    }
}
