package com.torneTo.myapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the part of Android's service host under Robolectric, which only records what an app
 * starts or binds: the screen's two bound services are created and their binders handed to
 * bindService, and every started service gets its intents, with IntentService workers run.
 * MediaPlayer takes any source as a 3 s track unless a test says otherwise.
 */
final class AppHost {
    static final int TRACK_MILLIS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    /** Robolectric lists a bound intent among the started ones; these are skipped. */
    private final List<Intent.FilterComparison> bindIntents = new ArrayList<>();
    private int startId;

    AppHost() {
        // The broadcast manager is a process-wide singleton: drop the one an earlier test filled.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 10));
        bindable(new Intent("com.torneTo.myapp.audio.action.START", null, app, AudioService.class));
        bindable(new Intent(app, AudioCacheService.class));
    }

    /** Starts the stand-in server of stubs/ (default package, so reached by reflection); closing stops it. */
    static AutoCloseable startStub(int port) throws Exception {
        Object stub = Class.forName("ShoutcastStub").getMethod("start", int.class).invoke(null, port);
        return () -> stub.getClass().getMethod("stop").invoke(stub);
    }

    /** Hands the service's own binder to whoever binds with an intent like this one. */
    AppHost bindable(Intent intent) {
        ComponentName component = intent.getComponent();
        Service service = service(component.getClassName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent));
        bindIntents.add(new Intent.FilterComparison(intent));
        return this;
    }

    /** The running instance of a service class, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        return (T) service(serviceClass.getName());
    }

    private Service service(String className) {
        Service service = services.get(className);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, service);
        }
        return service;
    }

    /** Delivers every started intent and runs the main looper and workers until all is quiet. */
    AppHost run() {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return this;
            }
            if (bindIntents.contains(new Intent.FilterComparison(intent))) {
                continue;
            }
            String className = intent.getComponent().getClassName();
            Service service = service(className);
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
                shadowOf(worker).idle();
                // A finished IntentService stops itself; the next start gets a new instance.
                if (shadowOf(service).isStoppedBySelf()) {
                    shadowOf(Looper.getMainLooper()).idle();
                    service.onDestroy();
                    services.remove(className);
                }
            }
        }
        throw new IllegalStateException("services keep starting each other");
    }

    /** Runs the host until the condition holds, for work on other threads (AsyncTask, HTTP). */
    AppHost runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        run();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            run();
        }
        return this;
    }
}
