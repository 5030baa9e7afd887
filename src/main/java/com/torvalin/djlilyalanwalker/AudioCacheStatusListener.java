/*
 * Operations a cache client offers, keyed by uri: updating an entry's value, status and downloaded
 * flag, resolving its file path and name, and starting downloads or deletes, each of which returns
 * a boolean.
 */
package com.torvalin.djlilyalanwalker;

import android.app.PendingIntent;

/**
 * What the audio cache offers its clients: entry changes, downloads and deletes.
 */
public interface AudioCacheStatusListener {
    void setEntryValue(String key, int value);

    void setItemStatusAt(String key, int index, CacheItem.Status status);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemFlag(String key, boolean status);

    String getFilePath(String key);

    String getFileName(String key);

    boolean startDownload(String url, boolean forceDownload, boolean bAutoPlay, PendingIntent autoplayIntent);

    boolean download(String url);

    boolean delete(String uri);
}
