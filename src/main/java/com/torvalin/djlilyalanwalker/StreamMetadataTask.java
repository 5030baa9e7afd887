/*
 * Fetches a live stream's status page on the AsyncTask background thread and hands the parsed
 * metadata to its own Listener on the main thread. The page URL is derived from the stream URL and
 * is read with 10 s timeouts. The result falls back to the shared empty instance on a non-200
 * answer, on an unparsable page or on any exception, so the listener never gets null. The base
 * class gets a null listener because onPostExecute is overridden here.
 */
package com.torvalin.djlilyalanwalker;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's status page (7.html on the stream's host and port) into StreamMetadata;
 * StreamMetadata.empty() when it can't be read.
 */
public class StreamMetadataTask extends TrackInfoTask<String> {

    public interface Listener {
        void onMetadataLoaded(StreamMetadata metadata);
    }

    private final Listener listener;

    public StreamMetadataTask(Listener listener) {
        super(null);
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(params[0]);
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) status.openConnection();
            // Stream servers answer the status page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Any answer other than 200 skips reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return StreamMetadata.empty();
            }
            String page;
            try (InputStream in = connection.getInputStream()) {
                page = new String(Playlist.Store.readAll(in), StandardCharsets.UTF_8);
            }
            StreamMetadata metadata = StreamMetadata.parse(page);
            return metadata != null ? metadata : StreamMetadata.empty();
        } catch (Exception e) {
            return StreamMetadata.empty();
        } finally {
            // Runs on every path, including the early returns and exceptions.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // The cast holds because every path of doInBackground returns a StreamMetadata.
        listener.onMetadataLoaded((StreamMetadata) result);
    }
}
