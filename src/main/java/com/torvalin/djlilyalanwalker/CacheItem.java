package com.torvalin.djlilyalanwalker;

/**
 * One entry of the audio cache: its status, whether its file is downloaded, the file's name in
 * the cache directory and an int value (the playback position).
 */
public class CacheItem {
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public Status status = Status.NONE;
    public boolean downloaded;
    public String fileName = "";
    public int value;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
