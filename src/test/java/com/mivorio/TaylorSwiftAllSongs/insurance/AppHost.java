/*
 * Runs the Android side the app's code expects, inside a plain JVM. One AppHost per test holds the
 * application, a map of the services it has created, a queue of AsyncTask work and the intents
 * that count as binds. launch() binds the services first, then builds the launcher activity and
 * calls settle(). settle() loops over several steps: it drains main-thread messages, delivers
 * recorded service starts (passing over binds) to cached services, waits on each IntentService's
 * worker looper, drops services that stopped themselves and runs the queued AsyncTask work. It
 * stops when a round finds nothing new, and tests call settle() or advance() after each action
 * before they assert.
 */
package com.mivorio.TaylorSwiftAllSongs.insurance;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.reflector.ForType;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Android's part for the app under Robolectric, which runs none of the app's services by itself:
 * it creates each service the app starts, hands it the recorded intents (an IntentService's work
 * runs on its own worker thread, which settle() waits for), registers the binders of the
 * services the screen binds, gives MediaPlayer a one-second duration for every data source,
 * and queues AsyncTask work so that settle() runs it.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class, as Android keeps one running service per component;
     * insertion order is the order settle() visits IntentServices in.
     */
    final Map<Class<?>, Service> services = new LinkedHashMap<>();
    /**
     * AsyncTask's executor may add from any thread, hence the synchronized list; only settle()
     * drains it, on the test thread, oldest first.
     */
    final List<Runnable> backgroundWork = Collections.synchronizedList(new ArrayList<Runnable>());
    /**
     * Filled by bind(); settle() matches started intents against these to tell a bind from a
     * start.
     */
    private final List<Intent> bindIntents = new ArrayList<>();
    /**
     * Incremented once per delivered start and never reset, so onStartCommand sees ids 1, 2, 3 and
     * so on across every service.
     */
    private int startId;

    AppHost() {
        // LocalBroadcastManager keeps one instance per process; each test's app gets its own.
        try {
            // The field is private and static, so it is reached by reflection, and null is passed
            // as the instance when setting a static field.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Every data source, whatever its path or URL, reports a duration of 1000 ms and a
        // preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Work is only queued here, and nothing runs until settle() drains the list, so a caller
        // can observe the state between execute and completion, such as a progress dialog still
        // showing.
        ShadowPausedAsyncTask.overrideExecutor(backgroundWork::add);
    }

    /** The running instance of a service class, created as Android would on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        // A service is created and run through onCreate on first use only; later calls get the
        // cached one until settle() removes an IntentService that stopped itself.
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        // The cast holds because each entry is stored under its own class.
        return (T) service;
    }

    /**
     * Registers the binders of the services the screen binds: AudioService (with its START action,
     * or any other intent) and AudioCacheService. Robolectric records a bind among the started
     * services too; settle() passes over those, as Android starts nothing for a bind.
     */
    AppHost bindServices() {
        // The same AudioService binder is registered twice, once for the plain component and once
        // for the START action intent, so either form of bindService receives it.
        IBinder player = service(AudioService.class).onBind(null);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player);
        bind(new Intent("com.mivorio.TaylorSwiftAllSongs.insurance.audio.action.START", null, app, AudioService.class), player);
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        // Unlike AudioService, AudioCacheService's onBind is given the very intent that is then
        // registered.
        bind(cacheIntent, service(AudioCacheService.class).onBind(cacheIntent));
        return this;
    }

    /**
     * Starts the manifest's MAIN/LAUNCHER activity as Android's launcher does, with the services
     * bound, through its whole start (create, start, resume, visible), and lets the app settle.
     */
    @SuppressWarnings("unchecked")
    ActivityController<Audio556675> launch() {
        // An empty list means nothing is bound yet, so a caller that already ran bindServices() is
        // not bound twice.
        if (bindIntents.isEmpty()) {
            bindServices();
        }
        // The activity is found through the manifest's launcher entry rather than named here.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() runs create, start, post-create, resume and visible; the cast takes the
            // launcher activity to be Audio556675.
            ActivityController<Audio556675> controller = (ActivityController<Audio556675>) Robolectric.buildActivity(type, intent).setup();
            // Whatever the activity posted or started while coming up runs before the controller
            // is returned.
            settle();
            return controller;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private void bind(Intent intent, IBinder binder) {
        // Recorded before registration, so a later start with an equal intent is recognised as
        // this bind.
        bindIntents.add(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    /**
     * Runs everything that is pending until nothing more is: posted main-thread work, started
     * services, IntentService jobs and AsyncTask work. An IntentService that stopped itself is
     * destroyed, as Android does, so the next start creates a new one.
     */
    void settle() {
        // The cap of 200 rounds makes work that keeps rescheduling itself fail with an error
        // instead of looping forever.
        for (int round = 0; round < 200; round++) {
            boolean busy = false;
            // Main-thread work runs first, since that is where starts usually get requested.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            // getNextStartedService consumes each record, so every start is delivered once; a bind
            // is consumed too and still marks the round as busy.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                if (isBind(intent)) {
                    continue;
                }
                try {
                    Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    // Flags are 0 and the id is fresh; a service not yet created is created first
                    // by service().
                    service(type).onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            // Iterates over a copy because stopped services are removed from the map inside the
            // loop.
            for (Service service : new ArrayList<>(services.values())) {
                if (service instanceof IntentService) {
                    // Waits until the worker thread has handled every intent that onStartCommand
                    // queued to it.
                    shadowOf(workerLooper((IntentService) service)).idle();
                    // A service that called stopSelf is destroyed and forgotten here, so its next
                    // start builds a new instance.
                    if (shadowOf(service).isStoppedBySelf()) {
                        service.onDestroy();
                        services.remove(service.getClass());
                    }
                }
            }
            // A task that queues another task is followed by it in the same loop.
            while (!backgroundWork.isEmpty()) {
                busy = true;
                backgroundWork.remove(0).run();
            }
            // Delivers what background work posted back to the main thread, such as onPostExecute,
            // within this same round.
            shadowOf(Looper.getMainLooper()).idle();
            // A round is quiet only if it delivered no start, ran no task and the last idle
            // recorded no new start; main-looper idles alone do not mark it busy.
            if (!busy && shadowOf(app).peekNextStartedService() == null) {
                return;
            }
        }
        throw new AssertionError("the app never settled");
    }

    /** Lets the given time pass on the main thread (MediaPlayer's playback runs on it), then settles. */
    void advance(long millis) {
        // idleFor moves the main looper's clock forward and runs messages due within that span,
        // such as the end of a 1000 ms track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    private boolean isBind(Intent intent) {
        for (Intent bind : bindIntents) {
            // filterEquals compares action, data, type, component and categories and ignores
            // extras.
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    private static Looper workerLooper(IntentService service) {
        try {
            // mServiceLooper is private in IntentService and is set during onCreate, which
            // service() always runs before a service reaches settle().
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Android's managed dialogs. Robolectric's stand-in prepares a dialog only when it creates it,
     * dismisses none on removeDialog and keeps none across recreation; these run Activity's own code.
     * Set for every test in robolectric.properties, so that all share one shadow map.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * Activity's own showDialog calls onCreateDialog once per id and onPrepareDialog on every
         * show.
         */
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Direct.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Direct.class, realActivity).removeDialog(id);
        }

        /**
         * direct = true calls Activity's real method, bypassing this shadow, so the overrides
         * above do not call back into themselves.
         */
        @ForType(value = Activity.class, direct = true)
        interface Direct {
            boolean showDialog(int id, Bundle args);

            void removeDialog(int id);
        }
    }
}
