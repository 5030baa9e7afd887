/*
 * Shared base for the cache file services. Each intent runs on the IntentService's worker thread,
 * one at a time, between startForeground and stopForeground. Subclasses supply work and use
 * readCache and writeCache to move a map between the app's private files and JSON text, then
 * report with broadcast.
 */
package com.torvalin.djlilyalanwalker;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Base of the services that read and write audio cache files in the app's private files. They
 * are started as foreground services and stay in the foreground while they work.
 */
abstract class AudioCacheWorker extends IntentService {
    static final String PREFIX = "com.torvalin.djlilyalanwalker.";
    static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";

    AudioCacheWorker(String name) {
        super(name);
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setContentTitle(getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
        try {
            work(intent);
        } finally {
            // In finally so the notification is removed even when work throws.
            stopForeground(true);
        }
    }

    abstract void work(Intent intent);

    /**
     * Sends the broadcast with CATEGORY_DEFAULT, as AudioCacheService's receivers expect.
     */
    void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    AudioCacheMap readCache(String filename) throws IOException {
        try (InputStream in = openFileInput(filename)) {
            // Maps read here have no delete listener, and their size is AudioCacheService's
            // default.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            map.readJson(new JSONArray(new String(Playlist.Store.readAll(in), StandardCharsets.UTF_8)));
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    void writeCache(String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any previous content of the file.
        try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            out.write(map.toJson().toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
