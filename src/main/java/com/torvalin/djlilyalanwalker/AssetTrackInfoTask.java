/*
 * Reads a bundled track's details off the main thread: the asset descriptor's file, offset and
 * length become the retriever's data source, and try-with-resources closes the descriptor
 * afterwards; an IOException yields an array of four nulls.
 */
package com.torvalin.djlilyalanwalker;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the details of a bundled track from its asset file.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(final AssetFileDescriptor... params) {
        try (AssetFileDescriptor fd = params[0]) {
            return retrieve(retriever ->
                    retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()));
        } catch (IOException e) {
            return new String[4];
        }
    }
}
