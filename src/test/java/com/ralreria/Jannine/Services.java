package com.ralreria.Jannine;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

/** Runs the services the app started, each as Android creates it, handling its intent in turn. */
final class Services {
    private Services() {
    }

    static void idle() {
        // Runs every task now due on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs started IntentServices until none is left; others are left alone. */
    static void runStarted() throws Exception {
        // Idling first lets starts posted to the main looper be recorded.
        idle();
        // next() hands out each started intent once and gives null when none is left.
        for (Intent intent; (intent = next()) != null; ) {
            // Intents for other services are taken off the queue without being run.
            if (IntentService.class.isAssignableFrom(
                    Class.forName(intent.getComponent().getClassName()))) {
                handle(intent);
            }
            // Idling after each intent queues any services its handler started, so they run in
            // this loop too.
            idle();
        }
    }

    /** Creates the IntentService the intent names, as Android does, and has it handle the intent. */
    @SuppressWarnings("unchecked")
    static void handle(Intent intent) throws Exception {
        Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(
                intent.getComponent().getClassName());
        // create() runs onCreate before the intent is handled, as Android does.
        handle(Robolectric.buildService(type, intent).create().get(), intent);
    }

    /** Has the service handle the intent on this thread, as its worker thread would. */
    static void handle(IntentService service, Intent intent) {
        try {
            // getDeclaredMethod finds onHandleIntent only when the service's own class declares
            // it. Otherwise the AssertionError is thrown.
            Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /** Idles the main looper until the condition holds, for work done on other threads. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 tries 10 ms apart, about five seconds. It returns without failing, so
        // callers assert afterward.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }
}
