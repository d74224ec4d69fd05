/*
 * Delivers the service starts that Robolectric's shadow application only queues. It keeps one
 * ServiceController per class name, so repeated starts reach the same instance with rising start
 * ids. Services created through bind share that map, and their intents go into a set that is
 * skipped, because the shadow queues binds as starts too. until() pumps, runs the main looper and
 * checks its condition every 10 ms, and destroy() ends every service created.
 */
package com.mivorio.dev27966.app213458;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Test helper: Robolectric only records started services. This runs each recorded intent in its
 * service, one instance a class as the system keeps it, while it waits for a condition.
 */
class ServicePump {
    private final Application app;
    /**
     * Keyed by the component's class name.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** Robolectric records binds as starts too; these are not run. */
    private final Set<Intent.FilterComparison> binds = new HashSet<>();
    /**
     * Shared by all services, so ids run 1, 2, 3 across them.
     */
    private int startId;

    ServicePump(Application app) {
        this.app = app;
    }

    /** Starts the services recorded so far. */
    void pump() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // FilterComparison ignores extras, so a start whose intent differs from a bind's only
            // in its extras is skipped too.
            if (binds.contains(new Intent.FilterComparison(intent))) {
                continue;
            }
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                // The first start of a class creates its service from the intent's component.
                controller = Robolectric.buildService(
                        Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /**
     * Creates the service that a client binds with the intent, as the system does on the first
     * bind, and returns it; the intents started later for its class go to it.
     */
    <T extends Service> T bind(Class<T> type, Intent intent) {
        ServiceController<T> controller = Robolectric.buildService(type, intent).create();
        // Replaces any controller already held for the class.
        services.put(type.getName(), controller);
        binds.add(new Intent.FilterComparison(intent));
        return controller.get();
    }

    /** The service of the class, null while none was started. */
    <T extends Service> T get(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller != null ? type.cast(controller.get()) : null;
    }

    /** Pumps started services and runs the main looper until done holds; fails after 10 s. */
    void until(BooleanSupplier done) throws Exception {
        // The deadline is wall-clock time, 10 000 ms from entry.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            pump();
            shadowOf(app.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** Waits for a broadcast the recorder gets and returns the first one with the action. */
    Intent await(BroadcastRecorder recorder, String action) throws Exception {
        until(() -> recorder.actions().contains(action));
        // indexOf returns the first recorded broadcast with that action, even one received before
        // this call.
        return recorder.received.get(recorder.actions().indexOf(action));
    }

    void destroy() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
    }
}
