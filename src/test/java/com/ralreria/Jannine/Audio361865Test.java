package com.ralreria.Jannine;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio361865's jobs; its list is expanded from a remote playlist. */
@RunWith(RobolectricTestRunner.class)
public class Audio361865Test extends ScreenTest<Audio361865> {
    @Override
    protected Class<Audio361865> screenClass() {
        return Audio361865.class;
    }

    @Override
    protected int rows() {
        // The row count the shared screen tests expect once the remote playlist is expanded.
        return 5;
    }
}
