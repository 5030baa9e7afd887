package com.torvalin.djlilyalanwalker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the part of Android for the app in Robolectric: it hands each started intent to its
 * service (one running instance per service, as Android keeps it) and delivers the bindings the
 * app asks for.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId;

    AppHost() {
        // A new process: the playlist manager holds no playlist and no receiver is registered.
        Audio566588_PlaylistManager.setCurrentPlaylist(null);
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
            Field registry = AudioCacheService.class.getDeclaredField("cacheRegistry");
            registry.setAccessible(true);
            registry.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        bindable(AudioService.class, AudioService.ACTION_START, AudioService.ACTION_PLAY);
        bindable(AudioCacheService.class, "com.torvalin.djlilyalanwalker.AudioCache.action.START");
    }

    /** Media of every source lasts durationMs and is prepared at once. */
    static void mediaLasting(int durationMs) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    private void bindable(Class<? extends Service> type, String... actions) {
        Service service = controller(type).get();
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, type), service.onBind(intent));
        }
    }

    private ServiceController<? extends Service> controller(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = running.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            running.put(type, controller);
        }
        return controller;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) controller(type).get();
    }

    /** Hands every started intent to its service and runs the main looper until all is done. */
    void run() {
        while (step()) {
            // Every intent started meanwhile is delivered too.
        }
    }

    /** Hands the next started intent to its service; false when there was none. */
    boolean step() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent != null) {
            deliver(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return intent != null;
    }

    private void deliver(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = controller(type);
            Service service = controller.get();
            service.onStartCommand(intent, 0, ++startId);
            Looper worker = service instanceof IntentService ? worker((IntentService) service) : null;
            if (worker != null && !shadowOf(worker).isPaused()) {
                shadowOf(worker).idle();
                if (shadowOf(service).isStoppedBySelf()) {
                    controller.destroy();
                    running.remove(type);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The entry titled title of the context menu that a long press on the row opens. */
    static MenuItem contextItem(Audio566588 activity, int position, String title) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(menu.getItem(i).getTitle().toString())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** The looper of an IntentService's worker thread. */
    static Looper worker(IntentService service) throws ReflectiveOperationException {
        Field field = IntentService.class.getDeclaredField("mServiceLooper");
        field.setAccessible(true);
        return (Looper) field.get(service);
    }

    /** Runs the app until the condition holds, for work on other threads; fails after 10 s. */
    void runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            run();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
