package com.Velmevo.djhowyoulikethat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part that Robolectric leaves to a test: it runs the services that the app asks
 * Android to start (Robolectric only records them), one instance per service class as Android
 * does, and lets bindService reach the audio cache service.
 */
final class Host {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Insertion order fixes the order in which services are idled and destroyed.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final Intent bindIntent = new Intent(app, AudioCacheService.class);
    /**
     * Counts up from 1 across all starts, like Android's start ids.
     */
    private int startId;

    /** Creates the audio cache service and lets bindService reach it. */
    AudioCacheService bindCache() {
        AudioCacheService service = service(AudioCacheService.class);
        // onBind gets null instead of the bind intent. The binder is registered once, for this
        // exact intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent,
                new ComponentName(app, AudioCacheService.class), service.onBind(null));
        return service;
    }

    /** The running instance of the service class, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        return (T) services.computeIfAbsent(cls, c -> Robolectric.buildService(cls).create()).get();
    }

    /** Hands the intent to its service's onStartCommand, on the main thread, without waiting. */
    void start(Intent intent) {
        try {
            // Needs an explicit component. For an implicit intent getComponent() returns null, and
            // this line throws NullPointerException.
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            service(cls);
            services.get(cls).withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs every started service and the work they queue, until no new start is recorded. */
    void runServices() {
        do {
            for (ServiceController<? extends Service> controller : services.values()) {
                if (controller.get() instanceof IntentService) {
                    // An IntentService does its work on its own looper, which idling the main
                    // looper never drains. The field is private, hence the reflection.
                    Looper looper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
                    shadowOf(looper).idle();
                }
            }
            // Then the main looper, for what the workers posted to it.
            shadowOf(Looper.getMainLooper()).idle();
        } while (startRecorded());
    }

    private boolean startRecorded() {
        boolean any = false;
        // Each recorded start is taken off once, so none is run twice.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Robolectric records a bindService as a start too; Android starts nothing for it.
            if (!intent.filterEquals(bindIntent)) {
                start(intent);
                any = true;
            }
        }
        return any;
    }

    /** Runs services and the main looper until the condition holds, or the time is up. */
    boolean idleUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            runServices();
            // Checked before the deadline, so a condition met on the last pass still counts.
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                // Lets work on other threads, such as the HTTP server's, move on between passes.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a failure; the interrupt flag is not restored.
                return false;
            }
        }
    }

    /** Destroys every service, so their receivers are unregistered. */
    void close() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        // Cleared so a later service() call creates a fresh instance.
        services.clear();
    }
}
