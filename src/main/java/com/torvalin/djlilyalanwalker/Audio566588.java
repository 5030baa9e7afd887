/*
 * Shows a playlist of audio tracks, controls a bound playback service (AudioService), and keeps a
 * bound download-cache service (AudioCacheService) in step with the list. onStart binds both
 * services and registers three local broadcast receivers. onStop saves an expandable playlist,
 * unbinds both services and unregisters the receivers. The playlist is either built from four
 * track resource arrays or loaded, expanded and saved by a playlist manager service, which answers
 * by broadcast; PlaylistManagerReceiver then hands the new list to the service and the
 * RecyclerView. Shuffle and repeat modes are stored in shared preferences and copied into both the
 * activity's playlist and the service's. Track details are fetched by background tasks behind a
 * progress dialog and then shown in a second managed dialog.
 */
package com.torvalin.djlilyalanwalker;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for the control bar and as both the item-click and context-menu
 * listener of the PlaylistAdapter; refreshRecycler passes the activity itself for all three
 * adapter constructor arguments before the playlist.
 */
public class Audio566588 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean firstLaunch = true;

    /**
     * Index of this class in the activity_000_classes array, or -1 until onCreate searches the
     * array; it stays -1 if the class is not listed there. Share text uses it as a fallback when
     * no track text is available.
     */
    int parentClassIndex = -1;

    /**
     * The list the adapter shows. When the service already holds a playlist that isSameAs this
     * one, onServiceConnected replaces this field with the service's own object, so from then on
     * both sides refer to one instance.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several
     * branches compare it with the no_track string to decide whether a title may be replaced, and
     * it is saved and restored with the instance state.
     */
    private String statusText;
    // Local broadcast manager used to receive the service broadcasts.
    private LocalBroadcastManager broadcastManager;

    /**
     * Set only by onServiceConnected and cleared only in onDestroy; onServiceDisconnected and
     * onStop clear the flags below but leave this reference in place.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called so that onStart and playTrackAt do not bind a second
     * time while the first connection is still pending; onStop resets it together with
     * serviceBound.
     */
    private boolean bindRequested = false;
    private ServiceConnection audioConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder binder) {
                    // The service is reached through a reference kept by the binder, and get() can
                    // return null, which is why the code below checks audioService again before
                    // using it.
                    audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                    serviceBound = true;
                    // Runs before the playlists are reconciled; refreshPlaybackUi decides on its
                    // own, through isPlayingThisPlaylist, whether the seek bar and times reflect
                    // the service or the no-track state.
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            AudioService.State state = audioService.getState();
                            // A paused track of this playlist makes the elapsed time blink, the
                            // same cue AudioServiceReceiver gives on a Paused broadcast.
                            if (state == AudioService.State.Paused) {
                                startTimeBlink();
                            }
                        }
                        if (playlist != null && audioService != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            // A service without tracks takes the activity's list, with the retry
                            // count reset to 0 and the auto-play flag cleared.
                            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                                audioService.setPlaylist(playlist);
                                audioService.retryCount = 0;
                                audioService.setAutoPlay(false);
                            } else if (playlist.isSameAs(servicePlaylist)) {
                                playlist = servicePlaylist;
                                audioService.retryCount = 0;
                                audioService.setAutoPlay(false);
                                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(playlist);
                                }
                            }
                            // A track index from the launching intent wins over the plain
                            // auto-play request for track 0. Both are reset after use so the
                            // connection callback does not start playback again on a later rebind.
                            // If the playlist is still null here, refreshRecycler handles them
                            // once it arrives.
                            if (autoPlayTrackIndex >= 0) {
                                playTrackAt(autoPlayTrackIndex);
                                autoPlayTrackIndex = -1;
                                autoPlayPending = false;
                            } else if (autoPlayPending) {
                                playTrackAt(0);
                                autoPlayPending = false;
                            }
                        }
                    }
                    // The icons use the same order as everywhere else: stored preference first,
                    // then the playlist, then the service.
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                }
                @Override
                public void onServiceDisconnected(ComponentName arg0) {
                    serviceBound = false;
                }
            };

    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private AudioCacheStatusListener pendingLoader;
    private ServiceConnection cacheConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder binder) {
                    // The cache service makes the shared cache file current. If it still holds a
                    // map under another, non-empty filename, that map is registered and saved
                    // under its old name before switching with false. A map without a filename is
                    // switched with true, and a service with no map at all switches with false.
                    audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                    cacheServiceBound = true;
                    String name = "audio_cache.dat";
                    if (name.length() > 0) {
                        if (audioCacheService.cacheMap != null) {
                            if (!name.equals(audioCacheService.currentFilename)) {
                                if ((audioCacheService.currentFilename != null) &&
                                        (audioCacheService.currentFilename.length() > 0)) {
                                    AudioCacheService.registerCache(audioCacheService.currentFilename,
                                            audioCacheService.cacheMap);
                                    audioCacheService.save(audioCacheService.currentFilename);
                                    audioCacheService.switchCache(name, false);
                                } else {
                                    audioCacheService.switchCache(name, true);
                                }
                            }
                        } else {
                            audioCacheService.switchCache(name, false);
                        }
                    }
                    // A second, activity-specific cache file is handed to AudioCacheLoader with
                    // MERGE_AND_DELETE set, unless the cache service has marked that name as not
                    // found or already has it as its current file.
                    name = "Audio566588_cache.dat";
                    if (name.length() > 0) {
                        if (!AudioCacheService.isMarkedNotFound(audioCacheService, name)) {
                            if (!name.equals(audioCacheService.currentFilename)) {
                                Intent i = new Intent(audioCacheService, AudioCacheLoader.class);
                                i.putExtra("com.torvalin.djlilyalanwalker.extra.FILENAME",
                                        name);
                                i.putExtra("com.torvalin.djlilyalanwalker.extra.MERGE_AND_DELETE", true);
                                audioCacheService.startService(i);
                            }
                        }
                    }
                    // Every cache connection starts a fresh CacheSyncTask that checks the
                    // playlist's cache entries against the files on storage and the player's
                    // state; onStop cancels it.
                    cacheTask = new CacheSyncTask();
                    cacheTask.activity = Audio566588.this;
                    cacheTask.execute();
                }
                @Override
                public void onServiceDisconnected(ComponentName arg0) {
                    cacheServiceBound = false;
                    pendingLoader = null;
                }
            };
    private CacheSyncTask cacheTask;
    private SeekBar seekBar;
    private TextView currentTimeText;
    /**
     * Flag used by the blink runnable below to alternate the elapsed-time text between visible and
     * invisible.
     */
    private boolean timeTextVisible = false;
    /**
     * Each run applies the current flag and then flips it, so successive runs alternate, for
     * example visible, invisible, visible. resetTimeBlink stops the timer and forces the text
     * visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(
                        timeTextVisible ? View.VISIBLE : View.INVISIBLE);
                timeTextVisible = !timeTextVisible;
            }
        }
    });
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * One Toast is created lazily and reused by showToast, which replaces its text and shows it
     * again.
     */
    private Toast toast = null;
    private PlayerType playerType = PlayerType.STREAM;
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1 for none; consumed by
     * refreshRecycler or onServiceConnected, whichever first has both a playlist and a service.
     */
    private int autoPlayTrackIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The track-info fields below hold the content of the track-info dialog. They are written when
     * a lookup finishes, read by applyInlinedTrackInfo, and saved and restored with the instance
     * state so the dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while the progress dialog is up; it is saved in the
     * instance state so a recreated activity can start the lookup again, and cleared when the
     * lookup ends.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata came back as StreamMetadata.empty();
     * onPrepareDialog shows the dialog for that uri without asking for metadata again.
     */
    volatile String lastErrorUri;
    /**
     * Preference first. loadRepeatMode returns null only when getPrefs returns null, and otherwise
     * defaults to OFF, so the playlist and service fallbacks are reached only without a
     * preferences object.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    /**
     * Same order as getRepeatMode: stored preference, then the activity's playlist, then the
     * service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * The stored text is turned back into an enum with valueOf, which throws
     * IllegalArgumentException if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences settings = getPrefs();
        Playlist.RepeatMode mode = null;
        if (settings != null) {
            mode =
                    Playlist.RepeatMode.valueOf(
                            settings.getString(
                                    "REPEAT_MODE",
                                    Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * Reads "PLAYLIST_MODE", the key setShuffleMode writes, defaulting to SEQUENTIAL when the key
     * is absent; an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences settings = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (settings != null) {
            mode =
                    Playlist.ShuffleMode.valueOf(
                            settings.getString(
                                    "PLAYLIST_MODE",
                                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }
    /**
     * True when the playlist comes from the playlist manager and can be refreshed; decides whether
     * onRestart reloads it and whether onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once a playlist and a service are both present; onCreate sets it
     * false, and refreshRecycler and onServiceConnected clear it after use.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;

    /**
     * Created while the activity is being constructed, so it is tied to that thread's looper and
     * the posts below run there, on the UI thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * These three flags gate the alarm and share context-menu entries and the share action in the
     * toolbar menu.
     */
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    private MenuItem refreshMenuItem;
    /**
     * Spinner request: true means the refresh spinner must be shown once the options menu exists.
     * startRefreshSpinner sets it only when the menu item is not available yet.
     */
    private boolean progressRunning;
    /**
     * Keeps the refresh action in the options menu; only expandable playlists set it.
     */
    private boolean needRefresh;

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private boolean showingTrackInfo;

    /**
     * Only an expandable playlist is refreshed on return. The manager's stored status decides the
     * step: EXPANDED expands the list again, SAVED reloads the saved file if it is under a day
     * old, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status =
                    Audio566588_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadSavedPlaylist(24 * 60 * 60 * 1000); // 24 hours
            }
        }
    }

    /**
     * Title with album, artist and year in parentheses, joined by ", " and skipping empty parts.
     * For example, title "Intro", album "Live", artist "Band" and no year give "Intro (Live,
     * Band)"; a remote uri is then added after a space. Without a title only the uri is used, or
     * empty text if there is none. The result is wrapped in the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String trackTitle = item.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String albumTitle = item.album;
                boolean hasAlbum = ((albumTitle != null) &&
                        (albumTitle.length() > 0));
                String trackArtist = item.artist;
                boolean hasArtist = ((trackArtist != null) &&
                        (trackArtist.length() > 0));
                String trackYear = item.year;
                boolean hasYear = ((trackYear != null) &&
                        (trackYear.length() > 0));
                if (hasAlbum || hasArtist || hasYear) {
                    text = trackTitle + " (";
                    if (hasAlbum) {
                        text += albumTitle;
                        if (hasArtist) {
                            text += ", " + trackArtist;
                        }
                        if (hasYear) {
                            text += ", " + trackYear;
                        }
                    } else if (hasArtist) {
                        text += trackArtist;
                        if (hasYear) {
                            text += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        text += trackYear;
                    }
                    text += ")";
                } else {
                    text = trackTitle;
                }
                if (item.hasRemoteUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Turns a RingtoneManager type into its label for the error toasts; callers pass only the
     * ringtone, notification and alarm types, and anything else throws.
     */
    private String getSoundTypeName(int type) {
        int stringId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * Stores the request code and track first so a later permission answer can resume. Without the
     * storage permission, it either explains and then asks, or asks straight away, and returns;
     * the answer comes back to onRequestPermissionsResult under the same code. With the permission
     * granted, the code is mapped to a RingtoneManager type and setAsSound runs at once.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestType = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message =
                        getString(
                                R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // showPermissionDialog attaches this one listener to both buttons,
                                // so the button id decides the outcome: OK asks for the permission
                                // and keeps the pending values, Cancel drops them.
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio566588.this,
                                                new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestType);
                                        break;
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed: the request is made directly and the pending values stay
                // set for the permission callback.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
            return;
        }
        // An unknown request code sets no type and setAsSound is skipped, but the pending values
        // are still cleared below.
        int type = 0;
        boolean valid = true;
        switch (requestCode) {
            case FILE_SAVE_REQUEST_RINGTONE:
                type = RingtoneManager.TYPE_RINGTONE;
                break;
            case FILE_SAVE_REQUEST_NOTIFICATION:
                type = RingtoneManager.TYPE_NOTIFICATION;
                break;
            case FILE_SAVE_REQUEST_ALARM:
                type = RingtoneManager.TYPE_ALARM;
                break;
            default:
                valid = false;
                break;
        }
        if (valid) {
            setAsSound(trackIndex, type);
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Validates before starting the work: storage must be mounted, the playlist present, the index
     * valid and the item not a live stream. Ringtone is refused on devices without telephony.
     * SetRingtoneService then receives the item, the playlist's audio folder and the type, and
     * reports back with the RINGTONE_SET or ERROR broadcasts registered in onStart.
     */
    private void setAsSound(int trackIndex, int type) {
        if (!isExternalStorageReady()) {
            Toast.makeText(Audio566588.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.mediaType.isLiveStream()) {
                    Toast.makeText(Audio566588.this,
                            getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // hasTelephony is also true when no TelephonyManager is available, so only a
                // device reporting PHONE_TYPE_NONE is refused here.
                if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(Audio566588.this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent saveIntent =
                        new Intent(Audio566588.this, SetRingtoneService.class);
                saveIntent.putExtra("example.audioplayer.SetRingtoneService.AUDIO_ITEM", item);
                saveIntent.putExtra("example.audioplayer.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                saveIntent.putExtra("example.audioplayer.SetRingtoneService.RINGTONE_TYPE", type);
                startService(saveIntent);
            } else {
                Toast.makeText(Audio566588.this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(Audio566588.this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The playlist manager service reads the saved playlist file, passing maxAge in milliseconds;
     * it replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes
     * PlaylistManagerReceiver expand the playlist instead.
     */
    private void loadSavedPlaylist(long maxAge) {
        Intent intent =
                new Intent("com.torvalin.djlilyalanwalker.Audio566588.PlaylistManager.action.LOAD",
                        null,
                        Audio566588.this,
                        Audio566588_PlaylistManager.class);
        intent.putExtra("com.torvalin.djlilyalanwalker.PlaylistManager.extra.FILENAME", "Audio566588_playlist.json");
        intent.putExtra("com.torvalin.djlilyalanwalker.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called when a stream metadata lookup ends, or with null when an asset could not be opened.
     * The task and pending item are cleared at once, so a recreation from here on does not restart
     * the lookup; the dialog work is posted to the main handler.
     */
    private void showTrackInfo(AudioItem item, StreamMetadata metadata) {
        trackInfoTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastText = "";
                    // With usable metadata the title gets two line breaks and the current song
                    // name added, and the status block lists online or offline (from a non-zero
                    // streamStatus), listeners, peak, maximum and bitrate. Otherwise only the item
                    // title is used.
                    if ((metadata != null) && (metadata != StreamMetadata.empty())) {
                        String newLine = System.getProperty("line.separator");
                        if (metadata.getCurrentSong().length() > 0) {
                            trackInfoTitle =
                                    item.title + newLine + newLine +
                                            metadata.getCurrentSong();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        shoutcastText =
                                getString(
                                        metadata.streamStatus != 0 ?
                                                R.string.metadata_status_online :
                                                R.string.metadata_status_offline) +
                                        newLine +
                                        getString(R.string.metadata_current_listeners,
                                                metadata.currentListeners,
                                                metadata.uniqueListeners) +
                                        newLine +
                                        getString(R.string.metadata_peak_listeners,
                                                metadata.peakListeners) +
                                        newLine +
                                        getString(R.string.metadata_max_listeners,
                                                metadata.maxListeners) +
                                        newLine +
                                        getString(R.string.metadata_bitrate,
                                                metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Album, artist and year are cleared because a stream lookup does not produce
                    // them; applyInlinedTrackInfo then hides those sections.
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // The flag must be true before showDialog, because onPrepareDialog fills the
                    // dialog only while showingTrackInfo is set.
                    Audio566588.this.showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // A status page that could not be read is not asked for again.
                    if (isDifferentFromLastError(item.uri) && metadata == StreamMetadata.empty()) {
                        lastErrorUri = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Sequential shows the shuffle icon in the toolbar icon colour, shuffle keeps the current
     * drawable and tints it with the accent colour; any other value resets the icon and tint and
     * returns before the shared tint call.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode playlistMode) {
        ImageButton shuffleButton =
                findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color = -1;
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = toolbarIconColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode goes to the activity's playlist and, if the service has one, to the service's
     * playlist, then to the icon and the "PLAYLIST_MODE" preference. Turning shuffle on reshuffles
     * the activity's list. A toast appears only for a non-empty message; the options-menu path
     * passes null.
     */
    private void setShuffleMode(
            Playlist.ShuffleMode playlistMode,
            String message) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean copied = false;
                if (playlist != null) {
                    // The service copies the activity's shuffle order when its items are null or
                    // empty, or when the sizes match, so both play in one order. For example, an
                    // order of 10 entries against 10 service items is copied, while against 12
                    // items the service reshuffles on its own.
                    if ((playlist.shuffleOrder != null) &&
                            ((servicePlaylist.items == null) ||
                                    (servicePlaylist.items.size() == 0) ||
                                    (playlist.shuffleOrder.size() == servicePlaylist.items.size()))) {
                        servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        copied = true;
                    }
                }
                if (!copied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(playlistMode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                // commit writes synchronously, so the next getShuffleMode, which reads the
                // preference first, sees the new value.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Off shows the plain repeat icon in the toolbar icon colour; one-track shows the repeat-one
     * icon in the accent colour; all-tracks shows the plain icon in the accent colour. Any other
     * value resets icon and tint and returns early.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator =
                findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color = -1;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = toolbarIconColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and the activity's playlist, redraws the icon and stores it
     * under "REPEAT_MODE"; getRepeatMode reads that preference first, so the stored value is what
     * later reads return.
     */
    private void setRepeatMode(
            Playlist.RepeatMode repeatMode,
            String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Both colours start as a mostly opaque white and are replaced by applyToolbarTheme; the
     * accent tints the playback controls and times, and the icon colour tints the shuffle and
     * repeat indicators.
     */
    private int accentColor = 0xDFFFFFFF;
    private int toolbarIconColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * A colour of -1 means no colour was supplied: the accent is then taken from the text colour
     * of the toolbar theme attribute, or left as it was if that attribute is missing. The toolbar
     * icon colour is derived from the accent through the same theme. Called from onCreate with -1
     * and from onToolbarSwatchReady with the swatch's text colour.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int toolbarAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarAttr != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, toolbarAttr));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        toolbarIconColor = accentColor;
        int toolbarAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarAttr != 0) {
            toolbarIconColor = ThemeUtils.getIconColor(ThemeUtils.wrapTheme(this, toolbarAttr), accentColor);
        }
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator =
                findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator =
                findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when the service reports playing and is
     * playing this activity's playlist. The buttons are looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = false;
        if (isPlaying && isPlayingThisPlaylist()) {
            showPause = true;
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String s) {
        if ((s != null) && (s.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * The blink may have left the elapsed time invisible, so after stopping the timer the view is
     * forced visible.
     */
    private void resetTimeBlink() {
        if ((blinkTimer != null) && (currentTimeText != null)) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True whenever the service's playlist isSameAs the activity's, whatever the player state, so
     * it also holds while paused or stopped. False when either side is missing.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if (audioService != null) {
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (playlist.isSameAs(servicePlaylist)) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Both buttons share okayListener and must be told apart by the button id it receives;
     * cancelListener covers dismissal with Back or a touch outside.
     */
    private void showPermissionDialog(
            String message,
            final DialogInterface.OnClickListener okayListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okayListener)
                .setNegativeButton(android.R.string.cancel, okayListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The time and title views are found lazily and cached; onStop nulls the cached title and seek
     * bar so the next call looks them up again.
     */
    private void setCurrentTime(String value) {
        if (currentTimeText == null) {
            currentTimeText = findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(value);
        }
    }

    private void setTotalTime(String value) {
        if (totalTimeText == null) {
            totalTimeText = findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(value);
        }
    }

    /**
     * statusText is updated even when no title view exists yet, so a later lookup or saved state
     * still has the text.
     */
    private void setTrackTitle(String value) {
        statusText = value;
        if (trackTitleText == null) {
            trackTitleText = findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(value);
        }
    }

    /**
     * Looks the seek bar up each time. When the service is on this playlist, the bar is enabled
     * and filled from the service (maximum, position and title), the once-per-second updater
     * starts if playing, and a seek listener is installed. Otherwise everything is reset to the
     * no-track state and the adapter is redrawn so no row stays marked as playing.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isMediaLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view was dropped (onStop and playTrackAt
                    // null it) or still shows nothing or the no-track text, so an error message
                    // set by a broadcast is not overwritten.
                    if ((trackTitleText == null) ||
                            (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    // -1 from the service means no position is known, shown as 0:00; for example,
                    // 75000 ms would be formatted by TimeFormat as the elapsed time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                                // Only drags by the user seek; setProgress calls from the updater
                                // and broadcasts arrive with fromUser false and are ignored here.
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isPlayingThisPlaylist()) {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTime(TimeFormat.format(progress));
                                    }
                                }
                            }
                            @Override
                            public void onStartTrackingTouch(SeekBar bar) {
                            }
                            @Override
                            public void onStopTrackingTouch(SeekBar bar) {
                            }
                        });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();
                PlaylistAdapter adapter =
                        (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Updates bar and elapsed time once a second while the service plays; when playback stops, the
     * next run no longer posts itself and the loop ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * These codes double as storage-permission request codes. setSoundWithPermission passes its
     * requestCode straight to requestPermissions, and onRequestPermissionsResult matches the
     * answer against PERMISSION_REQUEST_EXTERNAL_STORAGE_RINGTONE, _NOTIFICATION and _ALARM, which
     * take their values from these.
     */
    private final static int FILE_SAVE_REQUEST_RINGTONE = 1;
    private final static int FILE_SAVE_REQUEST_NOTIFICATION = 2;
    private final static int FILE_SAVE_REQUEST_ALARM = 3;

    /**
     * Ids for the managed dialogs; they live in the showDialog id space, separate from the
     * permission request codes that share the values 2 and 3.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Before API 23 there is no runtime check for writing system settings, so the answer is true
     * there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Records the pending request, then offers the system screen that grants this package
     * write-settings access. The answer comes to onActivityResult under
     * PERMISSION_REQUEST_WRITE_SETTINGS, which rechecks and resumes the request.
     */
    private void promptWriteSettings(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        String message =
                getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.torvalin.djlilyalanwalker"));
                                startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * These three equal FILE_SAVE_REQUEST_RINGTONE, _NOTIFICATION and _ALARM one for one.
     * PERMISSION_REQUEST_WRITE_SETTINGS (50) travels through startActivityForResult, so it only
     * has to differ from other codes reaching onActivityResult.
     */
    private static final int PERMISSION_REQUEST_EXTERNAL_STORAGE_RINGTONE = FILE_SAVE_REQUEST_RINGTONE;
    private static final int PERMISSION_REQUEST_EXTERNAL_STORAGE_NOTIFICATION = FILE_SAVE_REQUEST_NOTIFICATION;
    private static final int PERMISSION_REQUEST_EXTERNAL_STORAGE_ALARM = FILE_SAVE_REQUEST_ALARM;
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;
    /**
     * -1 in both means nothing is pending; they carry the request across the permission dialogs
     * and the settings screen and are cleared after every outcome.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Codes 1 to 3 resume setAsSound for the stored track when the first result is a grant; an
     * empty result array, which a cancelled request yields, does nothing. Any other code goes to
     * the base class. The pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_EXTERNAL_STORAGE_RINGTONE: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_EXTERNAL_STORAGE_NOTIFICATION: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_EXTERNAL_STORAGE_ALARM: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_SETTINGS: {
                // A granted settings permission goes back through setSoundWithPermission because
                // the storage permission may still be missing; a denial drops the request.
                if (canWriteSettings()) {
                    if ((pendingRequestType != -1) &&
                            (pendingTrackIndex != -1)) {
                        setSoundWithPermission(pendingRequestType, pendingTrackIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Treats a missing TelephonyManager as having telephony; only PHONE_TYPE_NONE counts as a
     * device without a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager manager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((manager == null) ||
                (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Only a read-write mount counts; MEDIA_MOUNTED_READ_ONLY is not enough to save a ringtone
     * copy.
     */
    private static boolean isExternalStorageReady() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), plus the player state and
     * current track when a playlist exists, in the activity's private preferences, a separate
     * store from the one getPrefs returns. Runs in onPause and before a refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Only the scroll row is read back here; the player state and track index written alongside it
     * are not used by this method.
     */
    private void restoreListPosition() {
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            int listIndex = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Named preferences file that holds the shuffle and repeat modes, separate from the
     * getPreferences file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("example.audioplayer.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Returns "audio_event".
     */
    private static String getAudioEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the activity's playlist to the service and starts it at the playlist's
            // current index, or at 0 when there is no playlist, with player type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    int trackIndex = 0;
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent =
                            new Intent(audioService.getPlayAction(),
                                    null,
                                    Audio566588.this,
                                    audioService.getClass());
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("example.audioplayer.extra.TRACK_INDEX",
                            trackIndex);
                    intent.putExtra("example.audioplayer.extra.PLAYER_TYPE",
                            0);
                    startService(intent);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getPauseAction(),
                                    null,
                                    Audio566588.this,
                                    audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(),
                                    null,
                                    Audio566588.this,
                                    audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next go to the service as
                // intents; otherwise only the activity's list index moves and the list is redrawn,
                // with nothing played.
                if (isPlayingThisPlaylist()) {
                    Intent intent =
                            new Intent(audioService.getPreviousAction(),
                                    null,
                                    Audio566588.this,
                                    audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        PlaylistAdapter adapter =
                                (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent =
                            new Intent(audioService.getNextAction(),
                                    null,
                                    Audio566588.this,
                                    audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceType.MANUAL);
                        PlaylistAdapter adapter =
                                (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes, judged from the stored mode:
                // SEQUENTIAL turns shuffle on, anything else turns it off.
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                String message = getString(R.string.audio_shuffle_is_off);
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                }
                setShuffleMode(mode, message);
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles off, then one track, then all tracks, then off again,
                // with a toast for each.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;
        playTrackAt(position);
        getAudioEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the current index and reads the item from the adapter. Nothing happens unless that item
     * exists and a service reference is held. The service gets the playlist and a PLAY intent for
     * the position. The cached title view is dropped so refreshPlaybackUi takes the title from the
     * service. If the connection was lost, the same intent is used to bind again, and the
     * connection callback refreshes the screen.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                Intent intent =
                        new Intent(audioService.getPlayAction(),
                                null,
                                Audio566588.this,
                                audioService.getClass());
                intent.putExtra("example.audioplayer.extra.TRACK_INDEX", position);
                startService(intent);
                trackTitleText = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Fills the track-info dialog. Each optional section (artist, album, year, stream status,
     * description) shows its heading, divider and text only when the text is non-empty, otherwise
     * all three are GONE. An empty title falls back to track_has_no_title.
     */
    private void applyInlinedTrackInfo() {
        if (trackInfoView != null) {
            TextView title = trackInfoView.findViewById(R.id.title_text);
            if (title != null) {
                title.setText((trackInfoTitle != null) &&
                        (trackInfoTitle.length() > 0) ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
            }
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View dotted = trackInfoView.findViewById(R.id.artist_line);
            TextView element = trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (dotted != null) dotted.setVisibility(View.VISIBLE);
                if (element != null) {
                    element.setText(trackInfoArtist);
                    element.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (dotted != null) dotted.setVisibility(View.GONE);
                if (element != null) element.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            dotted = trackInfoView.findViewById(R.id.album_line);
            element = trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (dotted != null) dotted.setVisibility(View.VISIBLE);
                if (element != null) {
                    element.setText(trackInfoAlbum);
                    element.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (dotted != null) dotted.setVisibility(View.GONE);
                if (element != null) element.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            dotted = trackInfoView.findViewById(R.id.year_line);
            element = trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (dotted != null) dotted.setVisibility(View.VISIBLE);
                if (element != null) {
                    element.setText(trackInfoYear);
                    element.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (dotted != null) dotted.setVisibility(View.GONE);
                if (element != null) element.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            dotted = trackInfoView.findViewById(R.id.shoutcast_line);
            element = trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (dotted != null) dotted.setVisibility(View.VISIBLE);
                if (element != null) {
                    element.setText(trackInfoShoutcast);
                    element.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (dotted != null) dotted.setVisibility(View.GONE);
                if (element != null) element.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            dotted = trackInfoView.findViewById(R.id.description_line);
            element = trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) &&
                    (trackInfoDescription.length() > 0)) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (dotted != null) dotted.setVisibility(View.VISIBLE);
                if (element != null) {
                    element.setText(trackInfoDescription);
                    element.setVisibility(View.VISIBLE);
                    final ScrollView scrollView =
                            trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the description text has been laid
                        // out; before layout the view has no content height to scroll into.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (dotted != null) dotted.setVisibility(View.GONE);
                if (element != null) element.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for null; true whenever uri differs from lastErrorUri.
     */
    private boolean isDifferentFromLastError(String uri) {
        boolean result = false;
        if (uri != null) {
            if (!uri.equals(lastErrorUri)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Each menu entry carries the row position as its item id and the action as its group id,
     * which is how onContextItemSelected finds both. The ringtone entry also needs telephony. An
     * item that cannot be read gets the generic header and neither the info entry nor the cache
     * and playback entries.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_SET_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_SET_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_SET_ALARM, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE_TRACK, position, 0,
                        R.string.audio_context_menu_share);
            }
            if (item != null) {
                addCacheAndPlaybackItems(menu, position, item);
            }
        }
    }

    /**
     * Offers the download and playback groups where their handlers act on the track: downloads for
     * a remote file not yet in the cache, cancel while it downloads, delete once downloaded, pause
     * and play from the start while the service's current track plays, stop and reset for the
     * current track, play for the others and for the paused one (its PLAY resumes it).
     */
    private void addCacheAndPlaybackItems(ContextMenu menu, int position, AudioItem item) {
        CacheItem.Status status = audioCacheService != null ?
                audioCacheService.getItem(item.uri).status : CacheItem.Status.NONE;
        boolean downloading = status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING;
        boolean downloaded = audioCacheService != null && audioCacheService.isReady(item.uri);
        if (item.isDownloadable() && !item.mediaType.isLiveStream() && !downloading && !downloaded) {
            menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(MENU_GROUP_DOWNLOAD_TRACK, position, 0, R.string.audio_context_menu_download);
        }
        if (downloading) {
            menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
        }
        // For example, the paused current track gives current true and playing false, so the menu
        // offers Play, Stop and Reset but not Pause or Play from the start.
        boolean current = isPlayingThisPlaylist() && playlist.isCurrent(position) && !audioService.isStopped();
        boolean playing = current && audioService.isPlaying();
        menu.add(playing ? MENU_GROUP_PLAY_RESTART : MENU_GROUP_PLAY_WHEN_READY, position, 0,
                playing ? R.string.audio_context_menu_play_restart : R.string.audio_context_menu_play);
        if (playing) {
            menu.add(MENU_GROUP_PAUSE_TRACK, position, 0, R.string.audio_context_menu_pause);
        }
        if (current) {
            menu.add(MENU_GROUP_STOP_TRACK, position, 0, R.string.audio_context_menu_stop);
        }
        // Reset is also offered for other tracks whose cache entry holds a value above 0; the
        // handler for it acts only when the service reference is held, hence the audioService
        // check here.
        if (current || (audioService != null && audioCacheService != null
                && audioCacheService.getItem(item.uri).value > 0)) {
            menu.add(MENU_GROUP_TRACK_RESET, position, 0, R.string.audio_context_menu_reset);
        }
        if (downloaded) {
            menu.add(MENU_GROUP_DELETE_TRACK, position, 0, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Group ids double as action codes for both switches in onContextItemSelected, so every group
     * id must differ from the others; 1 to 4 and 6 go to the first switch, 11 to 19 to the second.
     */
    private final static int MENU_GROUP_SET_RINGTONE = 1;
    private final static int MENU_GROUP_SET_NOTIFICATION = 2;
    private final static int MENU_GROUP_SET_ALARM = 3;
    private final static int MENU_GROUP_SHARE_TRACK = 4;

    /**
     * With ringtoneEnabled and notificationEnabled, these flags decide which sound entries
     * onCreateContextMenu adds and whether onContextItemSelected acts on them.
     */
    boolean ringtoneEnabled = true;
    boolean notificationEnabled = true;
    private final static int MENU_GROUP_TRACK_INFO = 6;

    /**
     * The item id is the row position, -1 meaning none. The first switch handles info, sound and
     * share; groups it does not know fall to a second switch for download and playback actions,
     * and only a group unknown to both reaches the base class. A handled group returns true even
     * when a state check inside it does nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            boolean foundGroup = true;
            int groupID = item.getGroupId();
            switch (groupID) {
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            // The item is stored before showDialog because onPrepareDialog reads
                            // pendingItem to start the lookup.
                            pendingItem = selectedItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case MENU_GROUP_SET_RINGTONE:
                    if (ringtoneEnabled) {
                        // Each sound choice first needs the write-settings permission and then,
                        // inside setSoundWithPermission, the storage permission.
                        if (canWriteSettings()) {
                            setSoundWithPermission(
                                    FILE_SAVE_REQUEST_RINGTONE, position);
                        } else {
                            promptWriteSettings(FILE_SAVE_REQUEST_RINGTONE, position);
                        }
                    }
                    break;
                case MENU_GROUP_SET_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(
                                    FILE_SAVE_REQUEST_NOTIFICATION, position);
                        } else {
                            promptWriteSettings(
                                    FILE_SAVE_REQUEST_NOTIFICATION, position);
                        }
                    }
                    break;
                case MENU_GROUP_SET_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(
                                    FILE_SAVE_REQUEST_ALARM, position);
                        } else {
                            promptWriteSettings(FILE_SAVE_REQUEST_ALARM, position);
                        }
                    }
                    break;
                case MENU_GROUP_SHARE_TRACK:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem sharedItem =
                                    this.playlist.getItem(position);
                            if (sharedItem != null) {
                                String shareMessage =
                                        buildNowPlayingText(sharedItem);
                                if (shareMessage.length() == 0) {
                                    shareMessage = getString(R.string.listening_to,
                                            AppLabels.getActivityTitle(this, parentClassIndex));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(
                                        android.content.Intent.EXTRA_TEXT, shareMessage);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                default:
                    foundGroup = false;
                    break;
            }
            if (!foundGroup) {
                boolean trackChanged = false;
                boolean logEvent = false;
                Intent intent = null;
                switch (groupID) {
                    case MENU_GROUP_DOWNLOAD_AND_PLAY:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isDownloadable() &&
                                    !audioItem.mediaType.isLiveStream()) {
                                // The PLAY intent for AudioService carries the track, the playlist
                                // id, the manager prefix, the title and a PendingIntent that
                                // reloads the saved playlist file. A fresh request code for each
                                // PendingIntent keeps it from matching an earlier one, since
                                // extras do not tell PendingIntents apart.
                                int requestCode = RequestCodes.next();
                                String title = audioItem.title;
                                Intent playIntent = new Intent("example.audioplayer.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);
                                playIntent.putExtra("example.audioplayer.extra.TRACK_INDEX", position);
                                playIntent.putExtra("example.audioplayer.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    playIntent.putExtra("example.audioplayer.extra.PLAYLIST_ID",
                                            playlist.id);
                                }
                                playIntent.putExtra("example.audioplayer.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio566588_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("example.audioplayer.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio566588_PlaylistManager.createLoadIntent(this,
                                        "Audio566588_playlist.json");
                                playIntent.putExtra("example.audioplayer.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent autoplayIntent =
                                        PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (autoplayIntent != null) {
                                    // A bound cache service starts the download directly with the
                                    // PendingIntent; otherwise a DOWNLOAD intent with the same
                                    // data is built here and started after the switch.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.uri, false, true,
                                                autoplayIntent);
                                    } else {
                                        intent = new Intent("com.torvalin.djlilyalanwalker.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra("com.torvalin.djlilyalanwalker.extra.FROM_URI",
                                                audioItem.uri);
                                        intent.putExtra("com.torvalin.djlilyalanwalker.extra.AUTOPLAY", true);
                                        intent.putExtra("com.torvalin.djlilyalanwalker.extra.AUTOPLAY_INTENT",
                                                autoplayIntent);
                                    }
                                    logEvent = true;
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    case MENU_GROUP_DOWNLOAD_TRACK:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isDownloadable() &&
                                    !audioItem.mediaType.isLiveStream()) {
                                // Without a bound cache service the download goes out as an intent
                                // to AudioCacheService with auto-play off; with one, it is called
                                // directly.
                                if (audioCacheService == null) {
                                    intent = new Intent("com.torvalin.djlilyalanwalker.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.torvalin.djlilyalanwalker.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("com.torvalin.djlilyalanwalker.extra.AUTOPLAY", false);
                                } else {
                                    audioCacheService.download(audioItem.uri);
                                }
                            }
                        }
                        break;
                    case MENU_GROUP_CANCEL_DOWNLOAD:
                        if ((playlist != null) && (audioCacheService != null)) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String uri = audioItem.uri;
                                // The status is read again because the menu may be stale; only a
                                // queued or downloading uri gets a CANCEL sent to FileDownloader,
                                // with a timestamp and the current cache filename.
                                if (audioCacheService.cacheMap != null && uri != null && uri.length() > 0) {
                                    CacheItem.Status status = audioCacheService.cacheMap.getStatus(uri);
                                    if (status == CacheItem.Status.QUEUED ||
                                            status == CacheItem.Status.DOWNLOADING) {
                                        Intent cancelIntent = new Intent(
                                                "com.torvalin.djlilyalanwalker.FileDownloader.action.CANCEL",
                                                null,
                                                audioCacheService.getApplicationContext(),
                                                FileDownloader.class);
                                        cancelIntent.putExtra("com.torvalin.djlilyalanwalker.extra.FROM_URI", uri);
                                        cancelIntent.putExtra("com.torvalin.djlilyalanwalker.extra.TIMESTAMP",
                                                System.currentTimeMillis());
                                        cancelIntent.putExtra("com.torvalin.djlilyalanwalker.extra.AUDIO_CACHE_FILENAME",
                                                audioCacheService.currentFilename);
                                        audioCacheService.startService(cancelIntent);
                                    }
                                }
                            }
                        }
                        break;
                    case MENU_GROUP_PLAY_WHEN_READY:
                    case MENU_GROUP_PLAY_RESTART:
                        // Both play groups start the track through playTrackAt.
                        playTrackAt(position);
                        logEvent = true;
                        break;
                    case MENU_GROUP_PAUSE_TRACK:
                        if (audioService != null) {
                            if (playlist != null) {
                                // Pause and stop act only if the row is still the service's
                                // current track of this playlist; the intent they build is started
                                // after the switch.
                                if (playlist.isSameAs(audioService.getPlaylist()) &&
                                        playlist.isCurrent(position)) {
                                    audioService.retryCount = 0;
                                    audioService.setAutoPlay(false);
                                    intent = new Intent(audioService.getPauseAction(),
                                            null,
                                            Audio566588.this,
                                            audioService.getClass());
                                }
                            }
                        }
                        break;
                    case MENU_GROUP_STOP_TRACK:
                        if (audioService != null) {
                            if (playlist != null) {
                                if (playlist.isSameAs(audioService.getPlaylist()) &&
                                        playlist.isCurrent(position)) {
                                    audioService.retryCount = 0;
                                    audioService.setAutoPlay(false);
                                    intent = new Intent(audioService.getStopAction(),
                                            null,
                                            Audio566588.this,
                                            audioService.getClass());
                                }
                            }
                        }
                        break;
                    case MENU_GROUP_TRACK_RESET:
                        if (audioService != null) {
                            if (playlist != null) {
                                // For the service's current track this seeks to 0 and zeroes its
                                // cache entry value; for any other track only the entry value is
                                // zeroed, and only with a bound cache service. Either way the list
                                // is redrawn.
                                if (playlist.isSameAs(audioService.getPlaylist()) &&
                                        playlist.isCurrent(position)) {
                                    audioService.retryCount = 0;
                                    audioService.setAutoPlay(false);
                                    audioService.seekTo(0);
                                    if (audioCacheService != null) {
                                        audioCacheService.setEntryValue(playlist.getUri(position), 0);
                                    }
                                    trackChanged = true;
                                } else if (audioCacheService != null) {
                                    audioCacheService.setEntryValue(playlist.getUri(position), 0);
                                    trackChanged = true;
                                }
                            }
                        }
                        if (trackChanged) {
                            PlaylistAdapter adapter =
                                    (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    case MENU_GROUP_DELETE_TRACK:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // With a bound cache service the file is deleted directly,
                                // otherwise through a DELETE intent started below.
                                if (audioCacheService == null) {
                                    intent = new Intent("com.torvalin.djlilyalanwalker.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.torvalin.djlilyalanwalker.extra.FROM_URI",
                                            audioItem.uri);
                                } else {
                                    audioCacheService.delete(audioItem.uri);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
                // Every intent built by the cases above is started here, and starting one also
                // counts as an event.
                if (intent != null) {
                    startService(intent);
                    logEvent = true;
                }
                if (logEvent) {
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private final static int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private final static int MENU_GROUP_DOWNLOAD_TRACK = 12;
    private final static int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private final static int MENU_GROUP_PLAY_WHEN_READY = 14;
    private final static int MENU_GROUP_PLAY_RESTART = 15;
    private final static int MENU_GROUP_PAUSE_TRACK = 16;
    private final static int MENU_GROUP_STOP_TRACK = 17;
    private final static int MENU_GROUP_TRACK_RESET = 18;
    private final static int MENU_GROUP_DELETE_TRACK = 19;

    /**
     * The running flag keeps the blink task from being posted twice; resetTimeBlink stops the
     * timer through blinkTimer.stop.
     */
    private void startTimeBlink() {
        if (blinkTimer != null) {
            if (!blinkTimer.running) {
                blinkTimer.handler.postDelayed(blinkTimer.task, blinkTimer.interval);
                blinkTimer.running = true;
            }
        }
    }

    /**
     * Makes the service take a freshly loaded playlist without losing its place. A service
     * playlist that is neither the activity's object nor isSameAs the loaded one is left alone.
     * Otherwise the service's current track is located in the loaded list. The loaded list gets
     * that index and the player state, then becomes the service's playlist. A service with no
     * playlist receives the loaded one directly.
     */
    private void applyLoadedPlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if its item is the one actually
                    // playing; otherwise the search below runs. For example, a track at index 3 in
                    // the old list and index 5 in the loaded one ends up at 5.
                    if (index == -1 ||
                            !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            // Look the current track up by item first, then by its uri.
                            if (loadedPlaylist.items != null) {
                                int size = loadedPlaylist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (currentItem.equals(loadedPlaylist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (loadedPlaylist.items != null && uri != null) {
                                    int size = loadedPlaylist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (uri.equalsIgnoreCase(loadedPlaylist.items.get(n).uri)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index that stays -1 is not valid, so the loaded playlist keeps whatever
                    // current index it came with.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service state lets the adapter mark the row as playing or paused.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then restores the
     * saved scroll row. Pending auto-play runs only when a playlist and a service are both
     * present; otherwise it waits for onServiceConnected.
     */
    private void refreshRecycler() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Parsed as stopped, or paused on another playlist, because && binds tighter than
                // ||. A service paused on this same playlist is left paused instead of being
                // restarted.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Gives the manager a playlist descriptor with this screen's id, modes and class name, plus
     * the ids of the four track arrays, and asks it to expand and then save the list. The answer
     * is a PLAYLIST_EXPANDED or ERROR broadcast, which hides the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.torvalin.djlilyalanwalker.Audio566588.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio566588_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio566588/playlist_0";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio566588_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.torvalin.djlilyalanwalker.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio566588_track_files);
        intent.putExtra("com.torvalin.djlilyalanwalker.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio566588_track_titles);
        intent.putExtra("com.torvalin.djlilyalanwalker.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio566588_track_descriptions);
        intent.putExtra("com.torvalin.djlilyalanwalker.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio566588_track_types);
        intent.putExtra("com.torvalin.djlilyalanwalker.PlaylistManager.extra.FILENAME", "Audio566588_playlist.json");
        intent.putExtra("com.torvalin.djlilyalanwalker.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * The activity's list becomes the manager's current playlist before the SAVE request, and is
     * written to the same file that loadSavedPlaylist reads.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.torvalin.djlilyalanwalker.Audio566588.PlaylistManager.action.SAVE",
                null,
                this,
                Audio566588_PlaylistManager.class);
        intent.putExtra("com.torvalin.djlilyalanwalker.PlaylistManager.extra.FILENAME", "Audio566588_playlist.json");
        Audio566588_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The spinner shows at once when the refresh item exists; otherwise progressRunning records
     * the request and onCreateOptionsMenu starts it when the menu is built.
     */
    private void startRefreshSpinner() {
        boolean startLater;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startLater = false;
        } else {
            startLater = true;
        }
        progressRunning = startLater;
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio566588_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared parent checker whether a parent screen is reachable, passing "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class is called first; the layout and toolbar it sets up are what the lookups
        // below search.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio566588_activity_title);
        // The control bar is inflated from a ViewStub. An inflated id of NO_ID keeps the id of the
        // layout's own root, and a failed inflate hides the stub.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip a full relayout when the adapter's items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (parentClassIndex == -1) {
            // The array holds class names without the package, so each entry is prefixed with the
            // package name before comparing with this class's full name.
            String[] parentClasses = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;
            for (int n = 0; n < parentClasses.length; n++) {
                if (className.equals(prefix + parentClasses[n])) {
                    index = n;
                    break;
                }
            }
            parentClassIndex = index;
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // A saved pending item means a lookup was under way; with an open dialog, it sets
            // restoringTrackInfo, which picks the playlist's maximum age below.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastErrorUri = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title text is put back at once so the control bar does not show an empty
            // title until the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Index of a track to play once the playlist and service are ready, or -1;
            // refreshRecycler or onServiceConnected consumes it.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Only the intent's track index can trigger auto-play from here.
        autoPlayPending = false;
        // Without a playlist in the manager, an expandable playlist is loaded from the saved file
        // and the refresh action is enabled. The maximum age is a day, or 0
        // while a track-info dialog is being restored. A fixed playlist is built from the four
        // track resource arrays and shown at once.
        if (!Audio566588_PlaylistManager.hasPlaylist(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefresh = true;
                loadSavedPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio566588/playlist_0";
                builder.trackSource = Playlist.Builder.TrackSource.RESOURCE_ARRAYS;
                Resources resources = getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio566588_track_files),
                        resources.getStringArray(R.array.Audio566588_track_titles),
                        resources.getStringArray(R.array.Audio566588_track_descriptions),
                        resources.getStringArray(R.array.Audio566588_track_types));
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshRecycler();
            }
        } else {
            // A fresh start reads the playlist's expandable state; a recreated activity already
            // restored it together with needRefresh.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this);
            }
            // An expansion still running in the manager keeps the refresh spinner going after
            // recreation.
            if (Audio566588_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
            playlist = Audio566588_PlaylistManager.getCurrentPlaylist();
            refreshRecycler();
        }
        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyToolbarTheme take its colours from the toolbar theme; onToolbarSwatchReady
        // may apply a swatch colour later.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Managed dialogs are created once per id and reused. The inflated view is kept in
            // trackInfoView so onPrepareDialog can refill it on each showing, and both OK and
            // cancel clear showingTrackInfo so the dialog is not restored.
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and removes the dialog,
                // so the next lookup creates it again and onPrepareDialog runs with the new item.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is pinned to the toolbar with its icon, or removed when sharing is off.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists; a spinner requested before the
        // menu existed starts now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the service reference before the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll row is saved first so the list can return to it after the expanded
                // playlist arrives.
                saveListPosition();
                expandPlaylist();
                getAudioEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat choices apply only with a playlist present; otherwise the item is passed
                // on to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String shareMessage = "";
                // With media loaded, the message is the service's now-playing text (unless it is
                // the no-track text) plus the uri of a remote current item. Without it, the
                // activity's current track is used, and with nothing at all, the screen title.
                if (audioService != null && audioService.isMediaLoaded()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasRemoteUri()) {
                        if (shareMessage.length() > 0) {
                            shareMessage = shareMessage + " ";
                        }
                        shareMessage = shareMessage + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = buildNowPlayingText(playlist.getCurrentItem());
                }
                String text = shareMessage.length() == 0
                        ? getString(R.string.listening_to,
                        AppLabels.getActivityTitle(this, parentClassIndex)) : shareMessage;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle choices return false, so the base class also sees them after the mode is
            // set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll row and the player state each time the screen leaves the foreground.
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * The lookup for DIALOG_GETTING_TRACK_INFO starts here. Live streams fetch metadata unless the
     * uri equals lastErrorUri, in which case the dialog shows without it. Assets are read from
     * the app's assets, and anything else is looked up by uri. Without a pending item, the
     * progress dialog is removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // The dialog is refilled only while showingTrackInfo is set, which showTrackInfo and
            // the info listener set just before showDialog.
            if (showingTrackInfo && trackInfoView != null) {
                applyInlinedTrackInfo();
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.mediaType.isLiveStream()) {
                    if (isDifferentFromLastError(item.uri)) {
                        // The item stays pending while the metadata task runs, so a recreation
                        // during the lookup saves it and starts again.
                        pendingItem = item;
                        StreamMetadataTask metadataTask = new StreamMetadataTask(
                                new StreamMetadataTask.Listener() {
                                    @Override
                                    public void onMetadataLoaded(StreamMetadata metadata) {
                                        showTrackInfo(item, metadata);
                                    }
                                });
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[] { item.uri });
                        return;
                    }
                    // A uri equal to lastErrorUri goes straight to the dialog with empty metadata.
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoLoaded(final String title, final String album,
                                                  final String artist, final String year) {
                        // Cleared before the post so that a recreation while the dialog switch is
                        // queued does not restart the lookup.
                        trackInfoTask = null;
                        pendingItem = null;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                // The title read from the track wins when non-empty; otherwise the
                                // playlist's title is kept.
                                trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        });
                    }
                };
                if (item.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        // A dialog restored before the playlist has loaded has no folder.
                        String folder = playlist != null ? playlist.audioFolder : null;
                        // For example, folder "audio" and file "a.mp3" give "audio/a.mp3", while
                        // an empty or null folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are read through their uri by
                // RemoteTrackInfoTask.
                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[] { item.uri });
                return;
            }
            // No pending item, as after an interrupted lookup, so the progress dialog is removed;
            // the removal is posted so it runs after this prepare call returns.
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // The radio items are checked from the modes as stored, so the menu shows the same
                // state as the toolbar icons.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the activity is being recreated for a configuration change; onPause clears
        // it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys match the ones onCreate reads back; the pending item is saved only while a lookup
        // is under way.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastErrorUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is captured only while the dialog is shown; otherwise no value is
        // written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with a START intent and player type 0. The guard prevents a second bind while a
        // connection is pending or held; onStop resets both flags after unbinding.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("example.audioplayer.audio.action.START", null, this, AudioService.class);
            intent.putExtra("example.audioplayer.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // Started as well as bound, so that a download outlives the screen's unbinding.
            Intent cacheIntent = new Intent("com.torvalin.djlilyalanwalker.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null, and onStop nulls
        // the fields after unregistering, so each start registers each receiver once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("example.audioplayer.broadcast.STATE_CHANGED");
            filter.addAction("example.audioplayer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("example.audioplayer.broadcast.POSITION_CHANGED");
            filter.addAction("example.audioplayer.broadcast.TRACK_CHANGED");
            filter.addAction("example.audioplayer.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("example.audioplayer.SetRingtoneService.RINGTONE_SET");
            filter.addAction("example.audioplayer.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.torvalin.djlilyalanwalker.Audio566588.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.torvalin.djlilyalanwalker.Audio566588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.torvalin.djlilyalanwalker.Audio566588.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.torvalin.djlilyalanwalker.Audio566588.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.torvalin.djlilyalanwalker.Audio566588.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Runs before the connection callbacks arrive, so the controls show the no-track state
        // until onServiceConnected refreshes them again.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist not yet saved by the manager is written before the screen goes to
        // the background.
        if (playlistExpandable && !Audio566588_PlaylistManager.isSaved(this)) {
            savePlaylistToFile();
        }
        // The sync task reads the services through the activity, so it is cancelled before they
        // are unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping the cached views makes the next refresh look them up again after the screen
        // returns.
        trackTitleText = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch colour; the control bar keeps its background and only the text colour
        // is applied.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Broadcasts are ignored unless the service is playing this activity's playlist. STATE_CHANGED
     * turns its extra into a state with valueOf, which throws on a missing or unknown name.
     * Playing refreshes everything and restarts the progress loop; Paused makes the time blink;
     * Preparing shows the new title with progress at zero; Stopped resets the controls and blanks
     * the title. The list is redrawn after each state change.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;
            if ("example.audioplayer.broadcast.STATE_CHANGED".equals(action)) {
                String value =
                        intent.getStringExtra("example.audioplayer.extra.STATE");
                intent.getIntExtra("example.audioplayer.extra.PLAYER_TYPE", 0);
                AudioService.State state =
                        AudioService.State.valueOf(value);
                switch (state) {
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        // The title is blanked only if it is not already the no-track text, so
                        // that text stays visible after a stop.
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                PlaylistAdapter adapter =
                        (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("example.audioplayer.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra("example.audioplayer.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("example.audioplayer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String value =
                        intent.getStringExtra("example.audioplayer.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes the no-track text; a non-empty one arriving
                // while the service is stopped and a title is shown blanks it instead.
                if ((value == null) || (value.length() == 0)) {
                    value = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getState() == AudioService.State.Stopped) &&
                        (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track))) {
                    value = "";
                }
                setTrackTitle(value);
            } else if ("example.audioplayer.broadcast.ERROR".equals(action)) {
                String errorText =
                        intent.getStringExtra("example.audioplayer.extra.ERROR_MESSAGE");
                // The error message replaces the title; statusText keeps it, so refreshPlaybackUi
                // will not overwrite it with the service's title.
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("example.audioplayer.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("example.audioplayer.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Takes playlists delivered by the playlist manager. LOADED and EXPANDED both swap in the
     * manager's current playlist, keep the stored shuffle and repeat modes over the file's, sync
     * it with the service and redraw. LOADED also saves the list and refreshes the controls.
     * EXPANDED hides the spinner. NOT_LOADED starts an expansion, and an ERROR with
     * ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torvalin.djlilyalanwalker.Audio566588.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced: the service takes the new list only if it
                // has none, or its list isSameAs the activity's old one.
                boolean serviceTakesPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist =
                        Audio566588_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored modes are applied to the loaded list, replacing whatever modes it
                    // was loaded with.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshRecycler();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is written back right away, so the manager reports it as
                    // saved and onStop does not save it again.
                    savePlaylistToFile();
                    if (serviceTakesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            AudioService.State state = audioService.getState();
                            if (state == AudioService.State.Paused) {
                                startTimeBlink();
                            }
                        }
                    }
                }
            } else if ("com.torvalin.djlilyalanwalker.Audio566588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.torvalin.djlilyalanwalker.Audio566588.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceTakesPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist =
                        Audio566588_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshRecycler();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // No save here, because expandPlaylist asked the manager to save after
                    // expanding.
                    if (serviceTakesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshSpinner();
            } else if ("com.torvalin.djlilyalanwalker.Audio566588.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.torvalin.djlilyalanwalker.Audio566588.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.torvalin.djlilyalanwalker.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus =
                            PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Runs on a background thread and reads the activity's fields through the activity reference.
     * Its Boolean result reports whether any cache entry changed; onPostExecute redraws the list
     * only for a change and only if the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio566588 activity;
        @Override
        protected final void onCancelled() {
        }
        @Override
        protected final void onPostExecute(Object result) {
            Boolean hasChanges = (Boolean)result;
            if (!isCancelled() && hasChanges && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean hasChanges = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                String state = Environment.getExternalStorageState();
                // A read-only mount is enough to check that cached files exist; with no readable
                // storage every existence check fails.
                boolean canRead = Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isActivePlaylist =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // With another playlist active, the empty item is compared instead, and
                    // isCurrentTrack is used only together with isActivePlaylist.
                    AudioItem currentServiceItem = isActivePlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        AudioItem activityItem = activity.playlist.getItem(i);
                        if (activityItem != null) {
                            String trackURI = activityItem.uri;
                            boolean isCurrentTrack = false;
                            if ((currentServiceItem != null) &&
                                    (activityItem.uri != null) &&
                                    (currentServiceItem.uri != null)) {
                                // A row is the service's current track when AudioItem.getLocation
                                // of both uris matches, ignoring case.
                                String sourceLocation =
                                        AudioItem.getLocation(activityItem.uri);
                                String targetLocation =
                                        AudioItem.getLocation(currentServiceItem.uri);
                                isCurrentTrack = sourceLocation.equalsIgnoreCase(targetLocation);
                            }
                            if (activity.audioCacheService.hasEntry(trackURI)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(trackURI);
                                if (cacheItem.downloaded) {
                                    // A file missing from storage clears the downloaded flag. An
                                    // entry marked DOWNLOADED but not flagged is flagged if its
                                    // file exists and reset to NONE if not; either outcome counts
                                    // as a change.
                                    boolean fileExists = canRead &&
                                            ((activity.audioCacheService != null) &&
                                                    (cacheItem.fileName != null) &&
                                                    (cacheItem.fileName.length() > 0) &&
                                                    (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()));
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(trackURI, false);
                                        hasChanges = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean fileExists = canRead &&
                                            ((activity.audioCacheService != null) &&
                                                    (cacheItem.fileName != null) &&
                                                    (cacheItem.fileName.length() > 0) &&
                                                    (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()));
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(trackURI, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(trackURI, CacheItem.Status.NONE);
                                    }
                                    hasChanges = true;
                                }
                                CacheItem.Status cacheStatus = cacheItem.status;
                                // Queued entries start downloading only with auto-download on, and
                                // only for downloadable items that are not live streams.
                                if (autoDownload && (cacheStatus == CacheItem.Status.QUEUED)) {
                                    if (activityItem.isDownloadable()) {
                                        if (!activityItem.mediaType.isLiveStream()) {
                                            activity.audioCacheService.download(activityItem.uri);
                                        }
                                    }
                                } else if ((cacheStatus == CacheItem.Status.PLAYING) ||
                                        (cacheStatus == CacheItem.Status.STREAMING)) {
                                    // A playing or streaming status left on any row other than the
                                    // service's current track becomes STOPPED.
                                    if (!isActivePlaylist || !isCurrentTrack) {
                                        activity.audioCacheService.setItemStatus(trackURI, CacheItem.Status.STOPPED);
                                        hasChanges = true;
                                    }
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused; any other state leaves it
                            // unchanged.
                            if (isActivePlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(trackURI, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(trackURI, CacheItem.Status.PLAYING);
                                    }
                                    hasChanges = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(trackURI, CacheItem.Status.PAUSED);
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; rows needing no update are
                    // skipped by continue and do not count as changes.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        AudioItem activityItem = activity.playlist.getItem(i);
                        if (activityItem != null) {
                            String trackURI = activityItem.uri;
                            if (activity.audioCacheService.hasEntry(trackURI)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(trackURI);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = canRead &&
                                            ((activity.audioCacheService != null) &&
                                                    (cacheItem.fileName != null) &&
                                                    (cacheItem.fileName.length() > 0) &&
                                                    (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()));
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(trackURI, false);
                                    } else {
                                        // A downloaded entry whose file exists needs nothing, so
                                        // the loop moves on without marking a change.
                                        continue;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean fileExists = canRead &&
                                            ((activity.audioCacheService != null) &&
                                                    (cacheItem.fileName != null) &&
                                                    (cacheItem.fileName.length() > 0) &&
                                                    (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()));
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(trackURI, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(trackURI, CacheItem.Status.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                hasChanges = true;
                            }
                        }
                    }
                }
            }
            return hasChanges;
        }
    }
}
