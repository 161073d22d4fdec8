package com.lorneza.marionjola;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Runs the services that the code under test starts, as Android would: one instance per class,
 * each start handed to its onStartCommand, the main looper run while the services' own threads
 * work.
 */
final class ServiceRunner {
    /**
     * Keyed by class name, so every start and get for one class reaches the same instance, as
     * Android keeps one running instance per service.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    @SuppressWarnings("unchecked")
    <T extends Service> ServiceController<T> controller(Class<T> serviceClass) {
        ServiceController<T> controller = (ServiceController<T>) services.get(serviceClass.getName());

        if (controller == null) {
            // create() runs onCreate once, on the first start or get for that class.
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass.getName(), controller);
        }

        return controller;
    }

    <T extends Service> T get(Class<T> serviceClass) {
        return controller(serviceClass).get();
    }

    @SuppressWarnings("unchecked")
    void start(Intent intent) throws ClassNotFoundException {
        // The intent must name its component. An intent without one gives a NullPointerException
        // here.
        Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());

        // startId counts up from 1 for each runner, so every start has its own id, as
        // stopSelf(startId) expects.
        controller(serviceClass).withIntent(intent).startCommand(0, ++startId);
    }

    /** Hands every start made so far to its service and runs what the main looper holds. */
    void deliver() throws ClassNotFoundException {
        // getNextStartedService takes each start off the queue. The loop also picks up starts made
        // while earlier ones were being delivered.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            start(intent);
        }

        // Runs what the services' threads posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void runUntil(Callable<Boolean> condition) throws Exception {
        // After 10 seconds, fail throws an AssertionError, which ends the loop.
        long end = System.currentTimeMillis() + 10000;

        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }

            deliver();
            // Gives the services' own threads time to work between rounds.
            Thread.sleep(5);
        }
    }

    /** Records the local broadcasts with the given actions. */
    static List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();

        for (String action : actions) {
            filter.addAction(action);
        }

        // A broadcast is dropped unless all its categories are in the filter, so this lets
        // broadcasts that carry the default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);

        return received;
    }

    /** Destroys the services and forgets the broadcast manager that holds this test's receivers. */
    void close() throws Exception {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }

        services.clear();

        // The support library's private singleton field. Nulling it drops this test's receivers.
        // If the field is renamed, getDeclaredField throws NoSuchFieldException.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");

        instance.setAccessible(true);
        instance.set(null, null);
    }
}
