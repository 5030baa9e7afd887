package com.torvalin.djlilyalanwalker;

import java.io.ByteArrayOutputStream;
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
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return StreamMetadata.empty();
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                    page.write(buffer, 0, n);
                }
            }
            StreamMetadata metadata = StreamMetadata.parse(new String(page.toByteArray(), StandardCharsets.UTF_8));
            return metadata != null ? metadata : StreamMetadata.empty();
        } catch (Exception e) {
            return StreamMetadata.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        listener.onMetadataLoaded((StreamMetadata) result);
    }
}
