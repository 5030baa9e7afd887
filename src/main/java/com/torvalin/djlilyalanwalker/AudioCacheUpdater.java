/*
 * Handles one action only; any other intent is dropped without a broadcast. A registered map is
 * changed in place, so components holding it see the download at once. Otherwise the file is read,
 * or an empty default-size map is used when the file does not exist. The reply copies the
 * request's extras.
 */
package com.torvalin.djlilyalanwalker;

import android.content.Intent;

import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (the
 * registered map when there is one) and answers SAVED with the extras passed through, or ERROR.
 */
public class AudioCacheUpdater extends AudioCacheWorker {
    static final String ACTION_SET_DOWNLOADED = PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    void work(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String path = intent.getStringExtra(PREFIX + "extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getRegisteredCache(filename);
            if (map == null) {
                map = getFileStreamPath(filename).exists()
                        ? readCache(filename)
                        : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            // Stores only the file name, creating the entry if missing. The entry is then flagged
            // downloaded and given DOWNLOADED status, which also notifies the map's status
            // callback when one is set.
            map.setFilePath(key, path);
            map.setItemFlag(key, true);
            map.setItemStatus(key, CacheItem.Status.DOWNLOADED);
            writeCache(filename, map);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        broadcast(new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result).putExtras(intent));
    }
}
