package com.torvalin.djlilyalanwalker;

import java.util.HashMap;

/**
 * Reads the details of a remote track from its uri.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {
    private final Listener listener;

    public RemoteTrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(final String... params) {
        return retrieve(retriever -> retriever.setDataSource(params[0], new HashMap<String, String>()));
    }

    @Override
    protected void onPostExecute(Object result) {
        deliver(listener, result);
    }
}
