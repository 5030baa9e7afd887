package com.torvalin.djlilyalanwalker;

/**
 * Audio cache switches: caching is on, and queued tracks are not fetched until asked for.
 */
public final class CacheSettings {
    static boolean enabled = true;
    static boolean autoDownload = false;

    private CacheSettings() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isAutoDownloadEnabled() {
        return autoDownload;
    }
}
