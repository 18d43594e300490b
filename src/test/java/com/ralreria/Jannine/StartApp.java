/*
 * Launches the app's launcher activity from its launch intent, then clicks each entry of its list
 * in turn and builds the activity each click starts, rendering every screen. A TestServer is
 * started before the loop, and the finally block destroys the App and stops that server even when
 * a screen fails. show lays each screen out at 1080x1920, prints its visible text through print's
 * recursive walk, and saves a PNG named after the activity class.
 */
package com.ralreria.Jannine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric, its host here: the launcher activity as Android launches it,
 * then each screen it lists, with the remote side of the playlists served on 127.0.0.1. Prints
 * what each shows and saves a screenshot of it under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity launcher = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        show(launcher);
        // The launcher's layout must hold a ListView with android.R.id.list, or the loop below
        // fails on null.
        ListView screens = launcher.findViewById(android.R.id.list);
        // Created before any screen opens, so the playlists they fetch have a server to reach; the
        // constructor throws if port 38765 is already bound.
        TestServer server = new TestServer();
        App app = new App();
        try {
            for (int i = 0; i < screens.getCount(); i++) {
                // Robolectric records the started activity instead of launching it, and the next
                // line takes it; a click that starts nothing leaves open null.
                screens.performItemClick(null, i, i);
                Intent open = shadowOf(launcher).getNextStartedActivity();
                Activity screen = Robolectric.buildActivity(
                        Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class),
                        open).setup().get();
                app.run();
                show(screen);
            }
        } finally {
            app.destroy();
            server.stop();
        }
    }

    private static void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        // EXACTLY specs force a 1080x1920 size whatever the views ask for, and layout then gives
        // draw those bounds.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Screens of the same activity class write to the same file, so the last one wins.
        File file = new File("target/screens/" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(View view) {
        // A hidden or gone view is skipped with its whole subtree, even children that are
        // themselves visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
