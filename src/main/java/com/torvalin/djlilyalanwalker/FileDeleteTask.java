/*
 * Deletes the file at the first given path off the main thread, then reports to the callback on
 * the main thread whether it went.
 */
package com.torvalin.djlilyalanwalker;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file on a background thread and answers on the main one.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean status);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is used; File.delete gives false when the file is missing or can't be
        // removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
