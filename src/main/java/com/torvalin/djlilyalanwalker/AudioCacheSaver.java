package com.torvalin.djlilyalanwalker;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the private file of that name; answers
 * SAVED or ERROR.
 */
public class AudioCacheSaver extends AudioCacheWorker {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    void work(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getRegisteredCache(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                writeCache(filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        broadcast(new Intent(PREFIX + "AudioCacheSaver.broadcast." + result).putExtra(EXTRA_FILENAME, filename));
    }
}
