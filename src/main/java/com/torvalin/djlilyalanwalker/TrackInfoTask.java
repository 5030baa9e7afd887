/*
 * Each subclass's doInBackground passes a Source to retrieve. retrieve lets the Source set the
 * retriever's data, reads title, album, artist and year, and always releases the retriever.
 * onPostExecute then unpacks the array into the listener on the main thread. Every return of
 * retrieve is a four-element array, so indexes 0 to 3 always exist.
 */
package com.torvalin.djlilyalanwalker;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A background lookup of a track's details for the track info dialog.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

    public interface Listener {
        void onTrackInfoLoaded(String title, String album, String artist, String year);
    }

    private final Listener listener;

    TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    /**
     * Lets each subclass choose how the data source is set, for example a URI with headers; any
     * exception it throws becomes an array of nulls.
     */
    interface Source {
        void setOn(MediaMetadataRetriever retriever) throws Exception;
    }

    /**
     * Title, album, artist and year of the source; nulls where unknown or unreadable.
     */
    static String[] retrieve(Source source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.setOn(retriever);
            return new String[] {
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
            };
        } catch (Exception e) {
            e.printStackTrace();
            // A failure yields four nulls, matching "unknown" for every field.
            return new String[4];
        } finally {
            try {
                // Released in finally, so the retriever is freed on success and on failure.
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // Expects the result of retrieve; StreamMetadataTask returns another type and overrides
        // this method.
        String[] info = (String[]) result;
        listener.onTrackInfoLoaded(info[0], info[1], info[2], info[3]);
    }
}
