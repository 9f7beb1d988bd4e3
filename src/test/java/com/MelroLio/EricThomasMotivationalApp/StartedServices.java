package com.MelroLio.EricThomasMotivationalApp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/** Runs the services the app started, as the framework would, one instance per class. */
class StartedServices {
    /** The instances by class name; a test puts in the ones its screens are bound to. */
    final Map<String, ServiceController<? extends Service>> controllers = new HashMap<>();

    /** Starts every service asked for and idles the main looper, until no more are asked for. */
    @SuppressWarnings("unchecked")
    void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        do {
            Intent intent;
            // Drains the queue; services started while handling one are picked up in the same
            // pass.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (handle(intent)) {
                    continue;
                }
                // Looked up by component class name, so an instance a test registered receives the
                // command.
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> service = controllers.get(name);
                if (service == null) {
                    // An unregistered class is built once from its intent and kept, so later
                    // starts reach that one instance.
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    controllers.put(name, service);
                }
                service.withIntent(intent).startCommand(0, controllers.size());
            }
            // Idling may start further services; the outer loop repeats until none are queued.
            shadowOf(Looper.getMainLooper()).idle();
        } while (shadowOf(app).peekNextStartedService() != null);
    }

    /** A test that runs some started intent its own way does it here and answers true. */
    boolean handle(Intent intent) throws Exception {
        // By default no intent is handled specially.
        return false;
    }

    /** Runs the started services until the condition holds, for ten seconds at most. */
    void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls on wall-clock time every 20 ms, because downloads run on real threads against the
        // HTTP server.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            run();
            if (condition.call()) {
                return;
            }
        }
        throw new AssertionError("timed out");
    }
}
