/*
 * Plays one playlist at a time, with state held in the running instance. Start intents carry
 * actions, and a PLAY may name another playlist, which is requested through a PendingIntent and
 * taken later via onPlaylistLoaded on the main thread. playTrack builds a fresh MediaPlayer for
 * each track, prefers the asset or a downloaded cache file over the remote URL, and prepares it
 * asynchronously. onPrepared starts playback, onCompletion advances and onError retries. Each
 * state change is broadcast locally with the player type and mirrored into the playlist.
 */
package com.torvalin.djlilyalanwalker;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Plays the tracks of a playlist with MediaPlayer: bundled tracks from the app's assets, remote
 * ones streamed from their URL. Clients bind to it and send it the actions below; it tells them
 * of each change with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State { Playing, Paused, Preparing, Stopped }

    static final String ACTION_START = "example.audioplayer.audio.action.START";
    static final String ACTION_PLAY = "example.audioplayer.audio.action.PLAY";
    static final String ACTION_PAUSE = "example.audioplayer.audio.action.PAUSE";
    static final String ACTION_STOP = "example.audioplayer.audio.action.STOP";
    static final String ACTION_PREVIOUS = "example.audioplayer.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "example.audioplayer.audio.action.NEXT";
    static final String BROADCAST_STATE_CHANGED = "example.audioplayer.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "example.audioplayer.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "example.audioplayer.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "example.audioplayer.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "example.audioplayer.broadcast.ERROR";
    static final String EXTRA_STATE = "example.audioplayer.extra.STATE";
    static final String EXTRA_PLAYER_TYPE = "example.audioplayer.extra.PLAYER_TYPE";
    static final String EXTRA_NOW_PLAYING_TEXT = "example.audioplayer.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = "example.audioplayer.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = "example.audioplayer.extra.ERROR_MESSAGE";
    static final String EXTRA_TRACK_INDEX = "example.audioplayer.extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = "example.audioplayer.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "example.audioplayer.extra.PLAYLIST_LOAD_INTENT";

    /** The audio cache the playlist screen uses. */
    static final String CACHE_FILENAME = "audio_cache.dat";

    /** Times a track that fails is tried again before ERROR is broadcast. */
    static final int MAX_RETRIES = 2;

    /**
     * Set in onCreate and cleared in onDestroy only if it still points here, so the static
     * playlist callbacks reach the running service or nothing.
     */
    private static AudioService instance;
    /**
     * Playlist hand-overs and retries are posted here so they run on the main thread, like the
     * start commands.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Failed tries of the current track; a client resets it when it asks for a new track. */
    int retryCount;

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private boolean mediaLoaded;
    private boolean streaming;
    private boolean autoPlay;
    /**
     * Taken from each start intent that carries EXTRA_PLAYER_TYPE, otherwise kept, and echoed in
     * every state broadcast.
     */
    private int playerType;
    /**
     * Set while a requested playlist is being loaded; when it arrives and autoPlay is on,
     * takePlaylist plays pendingTrackIndex of it.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an intent without an action changes nothing.
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        switch (action) {
            case ACTION_PLAY:
                play(intent);
                break;
            case ACTION_PAUSE:
                pause();
                break;
            case ACTION_STOP:
                stop();
                break;
            case ACTION_PREVIOUS:
                // The track only changes when previous or next returns true.
                if (playlist != null && playlist.previous()) {
                    playTrack(playlist.getCurrentIndex());
                }
                break;
            case ACTION_NEXT:
                if (playlist != null && playlist.next(Playlist.AdvanceType.MANUAL)) {
                    playTrack(playlist.getCurrentIndex());
                }
                break;
            default:
                break;
        }
        return START_NOT_STICKY;
    }

    /**
     * A track index plays that track from its start, unless it is the paused track the player
     * holds; no index resumes or plays the current one. A PLAY for a playlist the service does
     * not hold asks the playlist manager to load it and plays once it is handed over.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Example: holding playlist A, a PLAY for B sends B's load intent and returns, keeping the
        // index until B is handed over. Without a load intent the request is dropped.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                autoPlay = true;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load clears the wait, so a later hand-over of that playlist is
                    // not taken as the awaited one.
                    pendingPlaylistId = null;
                }
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        // Example: paused on track 3, PLAY with index 3 or no index resumes where it stopped. PLAY
        // with index 5 goes through playTrack and starts track 5 from its beginning.
        if (state == State.Paused && (index < 0 || AudioItem.isSame(playlist.getItem(index), currentItem))) {
            player.start();
            setState(State.Playing);
            return;
        }
        if (index < 0) {
            // A current index below 0 becomes 0, the first track.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        playTrack(index);
    }

    private void pause() {
        // Only a playing player pauses; a pause during Preparing is ignored.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
    }

    private void releasePlayer() {
        // Cleared first so getDuration, getCurrentPosition and seekTo stop using the player before
        // it is released.
        mediaLoaded = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void playTrack(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // Stored before preparing, so retries in onError and hand-overs in takePlaylist find this
        // track.
        playlist.setCurrentIndex(index);
        // Compared with the previous item before currentItem is replaced; a retry of the same uri
        // sends no track-changed broadcasts.
        boolean newTrack = !AudioItem.isSame(item, currentItem);
        currentItem = item;
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Set before the now-playing text is built, so getNowPlayingText does not answer no_track
        // for a player that was stopped.
        setState(State.Preparing);
        if (newTrack) {
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
            broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                    .putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        }
        try {
            streaming = false;
            if (item.isAsset()) {
                String folder = playlist.audioFolder;
                // Example: audio folder music and uri intro.mp3 open the asset music/intro.mp3;
                // with no folder the uri is opened as is.
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer does not need the descriptor after setDataSource returns, so it is
                // closed here.
                fd.close();
            } else {
                String cachedFile = getCachedFile(item);
                // Streaming only when no downloaded copy exists and the uri is http or https; a
                // local path plays without streaming.
                streaming = cachedFile == null && item.hasRemoteUri();
                player.setDataSource(cachedFile != null ? cachedFile : item.uri);
            }
            player.prepareAsync();
        } catch (Exception e) {
            // Any failure to open or set the source goes through the same retry path as playback
            // errors.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /**
     * The path of the track's file in the screen's audio cache, or null when it isn't downloaded.
     */
    private static String getCachedFile(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getRegisteredCache(CACHE_FILENAME);
        // An empty path covers an unregistered cache, an entry not marked downloaded and an entry
        // with no file name.
        String path = cache != null && cache.isReady(item.uri) ? cache.getFilePath(item.uri) : "";
        return path.length() > 0 && new File(path).exists() ? path : null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // From here the duration, position and seek calls use the player.
        mediaLoaded = true;
        mp.start();
        setState(State.Playing);
    }

    /**
     * The next track follows the playlist's order and repeat mode; past the last one playback
     * stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    /**
     * Tries the track again up to MAX_RETRIES times, then stops and broadcasts ERROR.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // With MAX_RETRIES 2 a track gets three tries: the first two failures retry and the third
        // stops. The counter only grows here.
        if (retryCount < MAX_RETRIES && playlist != null) {
            retryCount++;
            final int index = playlist.getCurrentIndex();
            // Posting runs playTrack after onError returns, so the failing player is released
            // outside its own callback.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    playTrack(index);
                }
            });
            // Returning true marks the error as handled, so MediaPlayer does not also call
            // onCompletion.
            return true;
        }
        // Read before stop, while the failed track is still current.
        String title = currentItem != null ? currentItem.title : "";
        stop();
        broadcast(new Intent(BROADCAST_ERROR)
                .putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_unable_to_play, title)));
        return true;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // Mirrors the state into the playlist so code holding the playlist sees it too.
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcast(Intent intent) {
        // CATEGORY_DEFAULT is added so receivers registered with that category match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Takes a playlist the playlist manager has loaded or expanded, when it is the one the service
     * holds or waits for.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // May be called from any thread, and does nothing when no service instance is running.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (instance != null && loaded != null) {
                    instance.takePlaylist(loaded);
                }
            }
        });
    }

    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    private void takePlaylist(Playlist loaded) {
        // Accepted when it is the awaited playlist or isSameAs the one already held; any other is
        // ignored.
        boolean pending = loaded.id != null && loaded.id.equals(pendingPlaylistId);
        if (!pending && !loaded.isSameAs(playlist)) {
            return;
        }
        if (playlist != null && loaded.isSameAs(playlist)) {
            int index = playlist.getCurrentIndex();
            // The current position carries over only when the new copy still has the playing track
            // at that index.
            if (AudioItem.isSame(loaded.getItem(index), currentItem)) {
                loaded.setCurrentIndex(index);
            }
            loaded.playerState = state;
        }
        playlist = loaded;
        if (pending) {
            pendingPlaylistId = null;
            if (autoPlay) {
                // pendingTrackIndex is -1 when the PLAY named no track.
                playTrack(pendingTrackIndex);
            }
        }
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Whether a playlist handed over later starts playing; off cancels a waiting download-and-play.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public boolean isMediaLoaded() {
        return mediaLoaded;
    }

    public int getDuration() {
        // -1 until the player has been prepared, and again once it is released.
        return mediaLoaded ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return mediaLoaded ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (mediaLoaded) {
            player.seekTo(position);
            // Before the media is prepared, nothing happens and nothing is broadcast.
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isStreaming() {
        return streaming;
    }

    /**
     * The current track's title, with its artist when known, or no_track when stopped.
     */
    public String getNowPlayingText() {
        if (currentItem == null || state == State.Stopped) {
            return getString(R.string.no_track);
        }
        String artist = currentItem.artist;
        // Example: title Song with artist Band gives Song - Band; an empty or missing artist
        // leaves just Song.
        return artist != null && artist.length() > 0 ? currentItem.title + " - " + artist : currentItem.title;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * These getters hand clients the action strings for building start intents.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
