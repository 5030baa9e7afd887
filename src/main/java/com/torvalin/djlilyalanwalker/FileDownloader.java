/*
 * Runs HTTP downloads on the IntentService worker thread, one at a time, writing each into a
 * ".part" file beside the target and renaming it into place once complete. Cancel requests are
 * recorded in the shared cancelled map from onStartCommand, on the main thread. onHandleIntent
 * checks that map before starting, after each chunk and after the copy. Every outcome leaves as a
 * local broadcast carrying the request's own extras, so receivers can match it to the download it
 * concerns.
 */
package com.torvalin.djlilyalanwalker;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time. Broadcasts DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with the request's extras. CANCEL stops a
 * running or queued download of FROM_URI that was asked for before it.
 */
public class FileDownloader extends IntentService {
    static final String PREFIX = "com.torvalin.djlilyalanwalker.";
    static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";

    /** Cancel times by uri; a download asked for before its uri's cancel does not run. */
    private static final Map<String, Long> cancelled = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Caught here on the main thread, as the queue only reaches it after the running download.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel sent without a timestamp takes the time at which it arrives.
            cancelled.put(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A cancel covers only downloads requested at or before its time: with a cancel at 1500, a
     * request stamped 1000 is stopped and one stamped 2000 runs. A request with no timestamp
     * counts as 0, so any cancel of its uri stops it.
     */
    private static boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelled.get(uri);
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void broadcast(Intent request, String result, Intent extras) {
        // The action is the prefix plus "FileDownloader.broadcast." plus the result name; extras
        // given here are added after the request's, so a key of the same name replaces it.
        Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + result).putExtras(request);
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents still pass through the queue after onStartCommand has recorded them, so
        // here they are just dropped.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        File target = new File(intent.getStringExtra(EXTRA_TO_PATH));
        File part = new File(target.getPath() + ".part");
        if (isCancelled(uri, timestamp)) {
            broadcast(intent, "CANCELLED", null);
            return;
        }
        broadcast(intent, "DOWNLOADING", null);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            // Parameters after the first ';' are cut, so "audio/mpeg; charset=x" is compared as
            // "audio/mpeg"; a missing type compares as "".
            String mimeType = type != null ? type.split(";")[0].trim() : "";
            ArrayList<String> refused = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType);
            }
            // -1 when the server sends no length; it goes out as TOTAL_BYTES unchanged.
            long total = connection.getContentLengthLong();
            long done = 0;
            // A target with no parent directory throws here, and the catch below turns that into
            // an ERROR broadcast.
            target.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                // read returns -1 at the end of the stream, which ends the loop; a PROGRESS
                // broadcast follows each chunk of up to 16384 bytes.
                for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                    if (isCancelled(uri, timestamp)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    broadcast(intent, "PROGRESS", new Intent()
                            .putExtra(PREFIX + "extra.PROGRESS_BYTES", done)
                            .putExtra(PREFIX + "extra.TOTAL_BYTES", total));
                }
            }
            // A cancel during the copy only breaks the loop, so the partial file is removed here
            // instead of being renamed into place.
            if (isCancelled(uri, timestamp)) {
                part.delete();
                broadcast(intent, "CANCELLED", null);
            } else if (part.renameTo(target)) {
                broadcast(intent, "DOWNLOADED", null);
            } else {
                throw new IOException("Unable to write " + target);
            }
        } catch (IOException | RuntimeException e) {
            // Any failure, including a bad URL, a status other than 200 or a refused type, removes
            // the partial file so no half-written data stays beside the target.
            part.delete();
            broadcast(intent, "ERROR", new Intent().putExtra(PREFIX + "extra.ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
