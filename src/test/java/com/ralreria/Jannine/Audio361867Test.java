package com.ralreria.Jannine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Audio361867Test {
    private TestServer server;
    private App app;
    private ActivityController<Audio361867> screen;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        app = new App();
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        ListView list = launcher.get().findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent started = shadowOf(launcher.get()).getNextStartedActivity();
        screen = Robolectric.buildActivity(Audio361867.class, started).setup();
        app.run();
    }

    @After
    public void tearDown() {
        screen.pause().stop().destroy();
        app.destroy();
        server.stop();
    }

    @Test
    public void theListShows() throws Exception {
        RecyclerView recycler = screen.get().findViewById(R.id.recycler);
        assertEquals(5, recycler.getAdapter().getItemCount());
    }
}
