/*
 * Holds one playlist's tracks, its current track and its playing order, and moves through them
 * with next and previous. Those two work on positions in the playing order, which getOrderPosition
 * and setOrderPosition map to track indexes through shuffleOrder when shuffling. That order is
 * made again whenever its size no longer matches the tracks. Builder assembles a playlist from
 * parallel string arrays, expanding playlist files, and Store writes one to an app-private JSON
 * file and reads it back. Each of the two keeps a volatile state so another thread can cancel its
 * long work between tracks.
 */
package com.torvalin.djlilyalanwalker;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The tracks of one playlist with the current track, the shuffle order and the playback modes.
 * Bundled tracks live in the assets folder audioFolder.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** MANUAL: the user asked for the next track; AUTOMATIC: the current one ended. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    public enum LoadMode { AUTOMATIC, MANUAL }

    public String id;
    public String title;
    public ArrayList<AudioItem> items = new ArrayList<>();
    /** Track indexes in the order shuffle mode plays them. */
    public ArrayList<Integer> shuffleOrder = new ArrayList<>();
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State playerState = AudioService.State.Stopped;
    public String audioFolder = "audio";
    /**
     * -1 means no current track; setCurrentIndex keeps shuffleIndex at the current track's place
     * in shuffleOrder.
     */
    public int trackIndex = -1;
    public int shuffleIndex = -1;
    public int trackPosition;

    Playlist() {
    }

    /**
     * The playlist a store has loaded.
     */
    public Playlist(Store store, Context context) {
        // The new playlist shares the store's lists rather than copying them, so changes to items
        // or shuffleOrder show in both.
        Playlist source = store.playlist;
        id = source.id;
        title = source.title;
        items = source.items;
        shuffleOrder = source.shuffleOrder;
        shuffleMode = source.shuffleMode;
        repeatMode = source.repeatMode;
        trackIndex = source.trackIndex;
        shuffleIndex = source.shuffleIndex;
        trackPosition = source.trackPosition;
    }

    /**
     * Whether the track arrays hold a playlist file, which has to be expanded into its tracks.
     */
    public static boolean isExpandable(Context context) {
        // True as soon as any entry of the type array maps to a playlist type; the file array
        // itself is not read.
        for (String type : context.getResources().getStringArray(R.array.Audio566588_track_types)) {
            if (AudioItem.MediaType.fromTrackType(type).isPlaylist()) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isSameAs(Playlist other) {
        // A playlist without an id matches nothing, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * A new random order of all tracks; the current track, if any, comes first.
     */
    public void shuffle() {
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
        // The current track is removed by value, not by position, then put first: with 4 tracks
        // and trackIndex 2, an order [3,2,0,1] becomes [2,3,0,1] and shuffleIndex ends at 0. With
        // no current track shuffleIndex is -1.
        if (isValidIndex(trackIndex)) {
            shuffleOrder.remove(Integer.valueOf(trackIndex));
            shuffleOrder.add(0, trackIndex);
        }
        shuffleIndex = shuffleOrder.indexOf(trackIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return trackIndex;
    }

    public void setCurrentIndex(int index) {
        trackIndex = index;
        // An index missing from shuffleOrder, such as -1, leaves shuffleIndex at -1.
        shuffleIndex = shuffleOrder.indexOf(index);
    }

    public AudioItem getCurrentItem() {
        return getItem(trackIndex);
    }

    public boolean isCurrent(int index) {
        return isValidIndex(index) && index == trackIndex;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    private boolean isShuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        // Even a mere check has a side effect: an order left from before tracks were added or
        // removed is replaced by a fresh shuffle, which also puts the current track first.
        if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
            shuffle();
        }
        return true;
    }

    /** The current track's place in the playing order, -1 for none. */
    private int getOrderPosition() {
        // With no current track both branches give -1, so next then starts at position 0.
        return isShuffled() ? shuffleOrder.indexOf(trackIndex) : trackIndex;
    }

    private void setOrderPosition(int position) {
        // position is a place in the playing order; in shuffle mode the track index stored at that
        // place becomes current.
        setCurrentIndex(isShuffled() ? shuffleOrder.get(position) : position);
    }

    /**
     * Moves to the track after the current one in the playing order. An ended track repeats under
     * ONE_TRACK; past the last track the order wraps under ALL_TRACKS. Returns false, keeping the
     * current track, when there is no track to move to.
     */
    public boolean next(AdvanceType type) {
        if (items.isEmpty()) {
            return false;
        }
        // Only an automatic advance repeats; a manual next under ONE_TRACK still moves on. The
        // index is left as it is, so the caller plays the same track again.
        if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(trackIndex)) {
            return true;
        }
        int position = getOrderPosition() + 1;
        // With 3 tracks in sequence and trackIndex 2, position is 3: OFF and ONE_TRACK return
        // false and keep track 2, while ALL_TRACKS wraps to 0.
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        setOrderPosition(position);
        return true;
    }

    /**
     * Moves to the track before the current one; before the first it wraps under ALL_TRACKS, and
     * with no current track it takes the first.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int current = getOrderPosition();
        int position = current - 1;
        // No current track gives -1, which is taken as a request for the first track in the order
        // rather than as a wrap.
        if (current < 0) {
            position = 0;
        } else if (position < 0) {
            // From the first track in the order, position -1 wraps to the last, size - 1, only
            // under ALL_TRACKS.
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = items.size() - 1;
        }
        setOrderPosition(position);
        return true;
    }

    /**
     * Builds a playlist from the track arrays. addTracks expands playlist files (M3U, PLS) into
     * the tracks they list; it is the long work of the playlist manager and can be cancelled.
     */
    public static class Builder {
        public enum TrackSource { RESOURCE_ARRAYS, PLAYLIST_FILE }

        public enum State { PENDING, RUNNING, CANCELLED, DONE }

        public String id;
        public String title;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;
        public TrackSource trackSource = TrackSource.RESOURCE_ARRAYS;
        /**
         * Volatile because cancel may be called from another thread while addTracks runs;
         * addTracks reads it between entries.
         */
        public volatile State state = State.PENDING;
        /**
         * A saved shuffle order; build takes it, with shuffleIndex as given, only when its size
         * matches the tracks.
         */
        public ArrayList<Integer> shuffleList;
        public int trackIndex = -1;
        public int shuffleIndex = -1;
        public int trackPosition;
        private final ArrayList<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
            title = context.getString(R.string.Audio566588_activity_title);
        }

        public Builder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Takes each entry as one track, as it stands.
         */
        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Replaces earlier tracks and leaves state untouched, so a build afterwards still sees
            // PENDING.
            items.clear();
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.MediaType.fromTrackType(at(types, i))));
            }
            return this;
        }

        /**
         * Adds each entry as a track, and a playlist file as the tracks it lists. Stops between
         * entries once cancelled; an unreadable playlist file ends with no tracks at all.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only a pending builder starts running; a DONE state is kept, and a cancelled builder
            // adds nothing because the loop ends at once.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.MediaType type = AudioItem.MediaType.fromTrackType(at(types, i));
                if (!type.isPlaylist()) {
                    items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                    continue;
                }
                try {
                    // The listed tracks take the place of the playlist entry itself, in the file's
                    // order.
                    items.addAll(readPlaylistFile(files[i], type));
                } catch (IOException e) {
                    e.printStackTrace();
                    // One failing file discards every track gathered so far, plain ones from
                    // earlier entries included, so build then returns null.
                    items.clear();
                    state = State.DONE;
                    return this;
                }
            }
            // A cancel during the loop stays CANCELLED here, which makes build return null.
            if (state == State.RUNNING) {
                state = State.DONE;
            }
            return this;
        }

        /**
         * The playlist, or null when there are no tracks or the build was cancelled.
         */
        public Playlist build() {
            // An empty list counts as failure only after addTracks has finished; after setTracks
            // alone the state is PENDING and an empty playlist is returned.
            if (isCancelled() || (items.isEmpty() && state == State.DONE)) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            // Copied, so later setTracks or addTracks calls leave a built playlist unchanged.
            playlist.items = new ArrayList<>(items);
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // A saved index out of range, say 5 with 3 tracks, becomes -1, no current track.
            playlist.trackIndex = playlist.isValidIndex(trackIndex) ? trackIndex : -1;
            playlist.trackPosition = trackPosition;
            // A list of the wrong size is ignored. In SHUFFLE mode a new order is made; otherwise
            // shuffleOrder stays empty and shuffleIndex -1 until switching to shuffle makes
            // isShuffled build one.
            if (shuffleList != null && shuffleList.size() == items.size()) {
                playlist.shuffleOrder = new ArrayList<>(shuffleList);
                playlist.shuffleIndex = shuffleIndex;
            } else if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        private static String at(String[] values, int index) {
            // Shorter or missing arrays give "" for the absent entries; the files array alone sets
            // how many tracks there are.
            return values != null && index < values.length ? values[index] : "";
        }

        private static ArrayList<AudioItem> readPlaylistFile(String location, AudioItem.MediaType type)
                throws IOException {
            // The location must be a URL, and relative entries in the file resolve against it; a
            // malformed one throws MalformedURLException, which is an IOException.
            URL base = new URL(location);
            ArrayList<String> lines = new ArrayList<>();
            try (InputStream in = base.openStream()) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    // Lines are trimmed here, so both parsers can test prefixes directly.
                    lines.add(line.trim());
                }
            }
            // Any playlist type other than PLS is read as M3U.
            return type == AudioItem.MediaType.PLS ? parsePls(base, lines) : parseM3u(base, lines);
        }

        /**
         * M3U: one location a line; "#EXTINF:seconds,title" before it names the track.
         */
        static ArrayList<AudioItem> parseM3u(URL base, ArrayList<String> lines) throws IOException {
            ArrayList<AudioItem> tracks = new ArrayList<>();
            String title = null;
            for (String line : lines) {
                // "#EXTINF:215,Intro" gives the title "Intro"; an EXTINF line with no comma clears
                // the title.
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    // A relative line such as "song.mp3" resolves against the playlist's own
                    // location; an absolute one is kept as it is.
                    String uri = new URL(base, line).toString();
                    tracks.add(new AudioItem(uri, title != null ? title : line, "", AudioItem.MediaType.AUDIO));
                    // A title serves one location only; a location with no EXTINF line before it
                    // is titled with its own text, and other '#' lines are skipped.
                    title = null;
                }
            }
            return tracks;
        }

        /**
         * PLS: "FileN=location" and "TitleN=title" lines under [playlist].
         */
        static ArrayList<AudioItem> parsePls(URL base, ArrayList<String> lines) throws IOException {
            // Sorted by number, so tracks come out as File1, File2, File10, whatever the order of
            // the lines.
            TreeMap<Integer, String> files = new TreeMap<>();
            HashMap<Integer, String> titles = new HashMap<>();
            try {
                for (String line : lines) {
                    int equals = line.indexOf('=');
                    // A line without '=', such as "[playlist]", gets an empty key and matches
                    // neither prefix; keys are lowercased, so "File1" and "file1" both count.
                    String key = equals < 0 ? "" : line.substring(0, equals).trim().toLowerCase(Locale.US);
                    String value = line.substring(equals + 1).trim();
                    if (key.startsWith("file")) {
                        // "File2=b.mp3" stores b.mp3 under 2; a key such as "file" or "filex" with
                        // no number throws NumberFormatException, which fails the whole file as an
                        // IOException.
                        files.put(Integer.parseInt(key.substring(4)), value);
                    } else if (key.startsWith("title")) {
                        titles.put(Integer.parseInt(key.substring(5)), value);
                    }
                }
            } catch (NumberFormatException e) {
                throw new IOException(e);
            }
            ArrayList<AudioItem> tracks = new ArrayList<>();
            for (Map.Entry<Integer, String> file : files.entrySet()) {
                // An entry without a TitleN line is titled with its location; titles with no
                // matching FileN are dropped.
                String title = titles.containsKey(file.getKey()) ? titles.get(file.getKey()) : file.getValue();
                tracks.add(new AudioItem(new URL(base, file.getValue()).toString(), title, "",
                        AudioItem.MediaType.AUDIO));
            }
            return tracks;
        }
    }

    /**
     * Saves a playlist to an app-private JSON file and loads it back. A load can be cancelled
     * from another thread by setting state to CANCELLING.
     */
    public static class Store {
        public enum State { PENDING, RUNNING, CANCELLING, CANCELLED, DONE }

        /**
         * Volatile so that a CANCELLING set on another thread is seen by the loading loop.
         */
        public volatile State state = State.PENDING;
        public long timestampMillis;
        Playlist playlist;

        public Store() {
        }

        public Store(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLING || state == State.CANCELLED;
        }

        public void save(Context context, String name) throws IOException {
            state = State.RUNNING;
            try {
                JSONObject json = new JSONObject();
                // The save time goes into the file, and load hands it back in timestampMillis.
                json.put("timestamp", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("trackIndex", playlist.trackIndex);
                json.put("shuffleIndex", playlist.shuffleIndex);
                json.put("trackPosition", playlist.trackPosition);
                json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // org.json drops a key whose value is null, so a missing album, artist or year
                    // is left out and load reads it back as null.
                    tracks.put(new JSONObject()
                            .put("uri", item.uri)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("album", item.album)
                            .put("artist", item.artist)
                            .put("year", item.year)
                            .put("type", item.mediaType.name()));
                }
                json.put("tracks", tracks);
                try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = State.DONE;
            } catch (JSONException e) {
                // A JSON error still ends in DONE, then surfaces as an IOException like a failed
                // write.
                state = State.DONE;
                throw new IOException(e);
            }
        }

        /**
         * Throws FileNotFoundException when there is no such file and IOException when it can't
         * be read. Stops between tracks when cancelled.
         */
        public void load(Context context, String name) throws IOException {
            // A store set to CANCELLING before load reads no tracks and ends CANCELLED.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            try (FileInputStream in = context.openFileInput(name)) {
                JSONObject json = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
                Playlist loaded = new Playlist();
                // Absent required keys throw JSONException and unknown enum names throw
                // IllegalArgumentException, both rethrown as IOException; timestampMillis is
                // already set before the later keys are checked.
                timestampMillis = json.getLong("timestamp");
                loaded.id = json.getString("id");
                loaded.title = json.optString("title");
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.trackIndex = json.getInt("trackIndex");
                loaded.shuffleIndex = json.getInt("shuffleIndex");
                loaded.trackPosition = json.getInt("trackPosition");
                JSONArray order = json.getJSONArray("shuffleOrder");
                for (int i = 0; i < order.length(); i++) {
                    loaded.shuffleOrder.add(order.getInt(i));
                }
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
                            track.optString("description"), AudioItem.MediaType.valueOf(track.getString("type")));
                    item.album = track.optString("album", null);
                    item.artist = track.optString("artist", null);
                    item.year = track.optString("year", null);
                    loaded.items.add(item);
                }
                // A cancelled load still installs the tracks read so far; only the final CANCELLED
                // state tells the caller the list is partial.
                playlist = loaded;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            } finally {
                // Runs on success and failure alike, so a failed load ends in DONE and a
                // CANCELLING request becomes CANCELLED.
                state = isCancelled() ? State.CANCELLED : State.DONE;
            }
        }

        /** Every byte left in the stream. */
        static byte[] readAll(InputStream in) throws IOException {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        }
    }
}
