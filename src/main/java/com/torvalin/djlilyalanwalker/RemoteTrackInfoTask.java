package com.torvalin.djlilyalanwalker;

import java.util.HashMap;

/**
 * Reads the details of a remote track from its uri.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {
    public RemoteTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(final String... params) {
        return retrieve(retriever -> retriever.setDataSource(params[0], new HashMap<String, String>()));
    }
}
