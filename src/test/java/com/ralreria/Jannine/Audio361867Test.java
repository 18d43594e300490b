package com.ralreria.Jannine;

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
        // The row count the shared screen tests expect once the remote playlist is expanded.
        return 5;
    }
}
