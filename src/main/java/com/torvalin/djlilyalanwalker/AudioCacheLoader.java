/*
 * On the worker's background thread, reads the named cache file into a map and registers it with
 * AudioCacheService so others find it by file name. It then broadcasts the outcome with the file
 * name and the MERGE_AND_DELETE flag passed back.
 */
package com.torvalin.djlilyalanwalker;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private cache file FILENAME and registers its map under that name; answers LOADED,
 * FILE_NOT_FOUND or ERROR, with MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends AudioCacheWorker {
    static final String EXTRA_MERGE_AND_DELETE = PREFIX + "extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    void work(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            AudioCacheService.registerCache(filename, readCache(filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        broadcast(new Intent(PREFIX + "AudioCacheLoader.broadcast." + result)
                .putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }
}
