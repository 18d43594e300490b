/*
 * Test helper that plays the part of the system's service plumbing under Robolectric. The
 * constructor creates both services and registers their binders with the shadow application, so
 * binds to AudioService's START and PLAY actions and to AudioCacheService return these live
 * instances. run drains the queue of started-service intents, sending each one to the matching
 * controller or, for other IntentService subclasses, to Services.handle. It idles between steps so
 * follow-up intents are consumed too. destroy tears both services down.
 */
package com.ralreria.Jannine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;


/**
 * The app's services as Android joins them to the screens: the playback and cache services run
 * and answer the screens' binds, and each started service gets its intent.
 */
final class App {
    final ServiceController<AudioService> audio;
    final ServiceController<AudioCacheService> cache;
    private final Intent bindAudio;
    private final Intent bindCache;

    App() {
        Application app = RuntimeEnvironment.getApplication();
        audio = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        ShadowApplication shadow = shadowOf(app);
        ComponentName audioName = new ComponentName(app, AudioService.class);
        // The START intent is also the one the screens bind with, so run uses it to tell binds
        // apart from real starts.
        bindAudio = new Intent("com.ralreria.Jannine.audio.action.START", null, app, AudioService.class);
        bindCache = new Intent(app, AudioCacheService.class);
        // Registered once for each action the screens bind AudioService with, each returning the
        // same binder.
        for (String action : new String[]{"START", "PLAY"}) {
            shadow.setComponentNameAndServiceForBindServiceForIntent(
                    new Intent("com.ralreria.Jannine.audio.action." + action, null, app,
                            AudioService.class), audioName, audio.get().onBind(null));
        }
        shadow.setComponentNameAndServiceForBindServiceForIntent(bindCache,
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
    }

    /** Hands every started service its intent until none is left. */
    void run() throws Exception {
        Services.idle();
        // The loop ends when Services.next returns null. Work that a handled intent starts is
        // still picked up, because every pass idles first.
        for (Intent intent; (intent = Services.next()) != null; ) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            // filterEquals compares action, data, type, component and categories, but not extras.
            if (intent.filterEquals(bindAudio) || intent.filterEquals(bindCache)) {
                continue; // Robolectric lists binds among the started services
            } else if (type == AudioService.class) {
                audio.withIntent(intent).startCommand(0, 1);
            } else if (type == AudioCacheService.class) {
                cache.withIntent(intent).startCommand(0, 1);
            } else if (IntentService.class.isAssignableFrom(type)) {
                Services.handle(intent);
            }
            Services.idle();
        }
    }

    void destroy() {
        audio.destroy();
        cache.destroy();
    }
}
