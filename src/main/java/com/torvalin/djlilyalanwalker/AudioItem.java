package com.torvalin.djlilyalanwalker;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is a file name in the playlist's asset folder, or a URL.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of track, from the track type array: "audio" (a bundled or remote file),
     * "stream" (a live stream), "m3u" or "pls" (a playlist file listing tracks).
     */
    public enum MediaType {
        AUDIO,
        LIVE_STREAM,
        M3U,
        PLS;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        public boolean isPlaylist() {
            return this == M3U || this == PLS;
        }

        public static MediaType fromTrackType(String type) {
            if ("stream".equalsIgnoreCase(type)) {
                return LIVE_STREAM;
            } else if ("m3u".equalsIgnoreCase(type)) {
                return M3U;
            } else if ("pls".equalsIgnoreCase(type)) {
                return PLS;
            }
            return AUDIO;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", MediaType.AUDIO);

    public String title;
    public String album;
    public String artist;
    public String year;
    public String uri;
    public String description;
    public MediaType mediaType;

    public AudioItem(String uri, String title, String description, MediaType mediaType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.mediaType = mediaType;
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        uri = in.readString();
        description = in.readString();
        mediaType = MediaType.valueOf(in.readString());
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean hasRemoteUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isDownloadable() {
        return hasRemoteUri();
    }

    /**
     * A bundled file: a plain name, neither a URL nor an absolute path.
     */
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !uri.contains("://") && !uri.startsWith("/");
    }

    /**
     * True when both items name the same uri.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        return a != null && b != null && a.uri != null && a.uri.equals(b.uri);
    }

    /**
     * The uri without its query and fragment.
     */
    public static String getLocation(String uri) {
        int end = uri.length();
        int query = uri.indexOf('?');
        int fragment = uri.indexOf('#');
        if (query >= 0) end = query;
        if (fragment >= 0 && fragment < end) end = fragment;
        return uri.substring(0, end);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(uri);
        dest.writeString(description);
        dest.writeString(mediaType.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
