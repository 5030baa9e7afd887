/*
 * Runs playlist load, expand, save and cancel requests as queued intents on a background worker,
 * keeping the resulting playlist in a static in-memory slot and each step's status in private
 * shared preferences. onHandleIntent dispatches by action: loading reads a store from an external
 * file and checks its age, expanding builds a new playlist from string-array resources on top of
 * the current one while keeping its playback position, and saving writes the current playlist out.
 * Each outcome is reported through local broadcasts whose actions start with the shared prefix,
 * carrying status and filename or playlist id extras. Cancel requests are acted on in
 * onStartCommand, which flags the shared volatile fields that the worker checks after each long
 * step.
 */
package com.torvalin.djlilyalanwalker;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio566588_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the last value passed to setStatus; error broadcasts read it to report why a step
	 * failed, while other components read the persisted copy through readStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static Playlist currentPlaylist;	// Not stored in persistent storage
	/**
	 * Set on the main thread by onStartCommand for ACTION_CANCEL and read on the worker thread in
	 * onHandleIntent, hence volatile; the shown code never clears it.
	 */
	private volatile boolean cancelled;
	/**
	 * The store and builder of the step in progress are kept in fields so that onStartCommand and
	 * onDestroy can flag them as cancelling from another thread.
	 */
	private volatile Playlist.Store playlistStore;
	private volatile Playlist.Builder playlistExpander;
	
	/**
	 * Reads the persisted status so callers outside this service can check progress, returning
	 * UNKNOWN when none has been written; the stored string must be an enum name because valueOf
	 * throws otherwise, and setStatus only ever writes names.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp =
		        contextWrapper.getSharedPreferences("com.torvalin.djlilyalanwalker.Audio566588.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS"))
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	// Returns:
	// - non-null Playlist, if found
	// - null, if not found, with status set to indicate why
	private Playlist loadPlaylist(String externalFilename, long maxAgeMillis) {
		Playlist newPlaylist = null;
		
		playlistStore = new Playlist.Store();
		if (playlistStore != null) {
			try {
				// The time is taken before the load so that time spent reading the file does not
				// count toward the playlist's age.
				final long now = System.currentTimeMillis();
				playlistStore.load(this, externalFilename);
				// A cancelled store leaves newPlaylist null without changing status, and
				// onHandleIntent then reports CANCELLED_LOADING.
				if (!playlistStore.isCancelled() && playlistStore.state != Playlist.Store.State.CANCELLED) {
					final long ageMillis = now - playlistStore.timestampMillis;
					
					// Age set to 0 indicates it can be as old as it likes
					if (maxAgeMillis <= 0 || (ageMillis >=0 && ageMillis <= maxAgeMillis)) {
						newPlaylist = new Playlist(playlistStore, this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service is told about the playlist before onHandleIntent sends
						// the PLAYLIST_LOADED broadcast.
						AudioService.onPlaylistLoaded(newPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				e.printStackTrace();
			}
		}
		
		return newPlaylist;
	}

	/**
	 * Updates the in-memory field first and then persists it, so broadcasts sent afterwards and
	 * readStatus callers see the same value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sp =
                getSharedPreferences("com.torvalin.djlilyalanwalker.Audio566588.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString(key, status.name());
				// commit writes synchronously on the worker thread, so each status is stored
				// before the broadcast that follows it.
				e.commit();
			}
		}
	}
	
	private void savePlaylist(Playlist playlist, String externalFilename) {
		// A missing playlist or a null or empty filename fails at once with ERROR_SAVING and an
		// error broadcast that carries no playlist id.
		if (playlist == null || externalFilename == null || "".equals(externalFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(externalFilename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		playlistStore = new Playlist.Store(playlist);
    	if (playlistStore != null) {
    		try {
				playlistStore.save(this, externalFilename);
				setStatus(PlaylistStatus.SAVED);
        		// On success listeners receive PLAYLIST_SAVED with the filename; a failed write
        		// instead goes through broadcastError with status ERROR_SAVING.
        		broadcastPlaylistSaved(externalFilename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(externalFilename, null);
			}
    	}
	}
    
	private void broadcastPlaylistSaved(String externalFilename) {
        Intent localIntent = new Intent();
        localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(
        		EXTRA_FILENAME, externalFilename);
        broadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Failure paths end here; the status extra carries the value just set, and null arguments are
	 * left out of the intent rather than sent as null extras.
	 */
	private void broadcastError(String externalFilename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(
        		EXTRA_STATUS, status.name());
        if (externalFilename != null)
            localIntent.putExtra(
            		EXTRA_FILENAME, externalFilename);
        if (playlistId != null)
            localIntent.putExtra(
            		EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(localIntent);
	}

	static final String ACTION_PREFIX = "com.torvalin.djlilyalanwalker.Audio566588.PlaylistManager.";
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	static final String EXTRA_FILENAME = "com.torvalin.djlilyalanwalker.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.torvalin.djlilyalanwalker.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Intent actions to be sent by the client and/or other components
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	static final String EXTRA_STATUS = "com.torvalin.djlilyalanwalker.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILES_RES_ID = "com.torvalin.djlilyalanwalker.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.torvalin.djlilyalanwalker.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torvalin.djlilyalanwalker.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.torvalin.djlilyalanwalker.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torvalin.djlilyalanwalker.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = "com.torvalin.djlilyalanwalker.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Builds a load request with a maximum age of 0, which loadPlaylist treats as accepting a
	 * playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String externalFilename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
        		Audio566588_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, externalFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * currentPlaylist is static so it outlives each service instance, which IntentService stops
	 * once its queue is empty; it lasts only as long as the process.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
		currentPlaylist = newCurrentPlaylist;
	}
	
    public Audio566588_PlaylistManager() {
        super("Audio566588_PlaylistManager");
    }

	/**
	 * Only the in-memory playlist is checked and the argument is unused, so a playlist saved to a
	 * file but not yet loaded counts as absent.
	 */
	static boolean hasPlaylist(ContextWrapper contextWrapper) {
		return currentPlaylist != null;
	}

	static boolean isSaved(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.SAVED);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	@Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager must exist before any intent is handled, since every result is
        // reported through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
	public void onDestroy() {
    	// When the service is destroyed, a store still pending or running is flagged as cancelling
    	// unless a save is under way, so a write in progress is left to finish; a pending or
    	// running builder is cancelled too.
    	if (status != PlaylistStatus.SAVING
    			&& playlistStore != null
    			// Cancel a load that is still in progress
    			&& (playlistStore.state == Playlist.Store.State.PENDING
    				|| playlistStore.state == Playlist.Store.State.RUNNING))
    		playlistStore.state = Playlist.Store.State.CANCELLING;
    	if (playlistExpander != null
    			&& (playlistExpander.state == Playlist.Builder.State.PENDING
    				|| playlistExpander.state == Playlist.Builder.State.RUNNING))
    		playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
        	Playlist playlist;

            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
            	// LOADING is persisted first so that isLoadingOrExpanding reports true while the
            	// file is read.
            	setStatus(PlaylistStatus.LOADING);

               	final String externalFilename = intent.getStringExtra(EXTRA_FILENAME);
               	// Without the extra the limit is one day; createLoadIntent always sets 0 instead.
               	final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            	if (externalFilename == null || "".equals(externalFilename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(externalFilename, null);
            		return;
            	}

            	// Check for cancellation
            	playlist = loadPlaylist(externalFilename, maxAgeMillis);
            	// Cancellation may come from the flag set in onStartCommand or from either worker
            	// being cancelled; the status loadPlaylist set is then replaced by
            	// CANCELLED_LOADING.
            	if (cancelled
            			|| (playlistStore != null && playlistStore.isCancelled())
            			|| (playlistExpander != null && playlistExpander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(externalFilename, null);
            		return;
            	}
            	
            	// A loaded playlist becomes currentPlaylist and its id is broadcast with the
            	// filename; otherwise PLAYLIST_NOT_LOADED carries the status loadPlaylist left,
            	// such as STALE or NOT_FOUND.
            	if (playlist != null) {
            		if (playlist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        localIntent.putExtra(
                        		EXTRA_FILENAME, externalFilename);
                        localIntent.putExtra(
                        		EXTRA_PLAYLIST_ID, currentPlaylist.id);
                        broadcastManager.sendBroadcast(localIntent);
                	}
            	} else {
                    Intent localIntent = new Intent();
                    localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(
                    		EXTRA_STATUS, status.name());
                        localIntent.putExtra(
                        		EXTRA_FILENAME, externalFilename);
                    broadcastManager.sendBroadcast(localIntent);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	boolean saveAfterExpanding = false;
            	
            	setStatus(PlaylistStatus.EXPANDING);
            	playlist = null;
            	
            	// Expansion builds on the playlist already in memory, so a load must have finished
            	// first; without one the request fails with ERROR_EXPANDING and no id.
            	Playlist inputPlaylist = currentPlaylist;
            	if (inputPlaylist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
            		return;
            	}
            	
            	final String playlistId = inputPlaylist.id;
            	
            	// The four ids name string-array resources that are read below and handed together
            	// to addTracks.
            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            	final String externalFilename = intent.getStringExtra(EXTRA_FILENAME);
            	// The save flag is read unless the filename is an empty string; a null filename
            	// with the flag set reaches savePlaylist, which reports ERROR_SAVING.
            	if (!"".equals(externalFilename))
            		saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            	if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inputPlaylist.id);
            		return;
            	} else if (inputPlaylist != null) {
                	final Resources res = getResources();
                	if (res != null) {
                    	playlistExpander = new Playlist.Builder(inputPlaylist.id, inputPlaylist.title);
                    	if (playlistExpander != null) {
                    		final String[] files = res.getStringArray(filesResId);
                        	final String[] titles = res.getStringArray(titlesResId);
                        	final String[] descriptions = res.getStringArray(descriptionsResId);
                        	final String[] trackTypes = res.getStringArray(trackTypesResId);
                        	// Preserve metadata from previous results
                        	playlistExpander.shuffleList = inputPlaylist.shuffleOrder;
                        	playlistExpander.trackIndex = inputPlaylist.trackIndex;
                        	playlistExpander.shuffleIndex = inputPlaylist.shuffleIndex;
                        	playlistExpander.trackPosition = inputPlaylist.trackPosition;
                        	playlist = playlistExpander.addTracks(
                        			files, titles, descriptions, trackTypes).build();
                    	}
                	}
            	}
            	
    			// The builder can be cancelled from the main thread while addTracks runs, so this
    			// is checked before the new playlist is published.
    			if (playlistExpander != null && playlistExpander.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inputPlaylist.id);
            		return;
            	}

            	if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                	// The audio service gets the expanded playlist before currentPlaylist is
                	// replaced and PLAYLIST_EXPANDED is broadcast.
                	AudioService.onPlaylistExpanded(playlist);
            		if (playlist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        localIntent.putExtra(
                        		EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(localIntent);
                	}
            		
            		// Saving follows the broadcast, so listeners see PLAYLIST_EXPANDED first and
            		// then PLAYLIST_SAVED or an error.
            		if (saveAfterExpanding)
            			savePlaylist(playlist, externalFilename);
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	// Saves whatever playlist is current; with none, savePlaylist reports
            	// ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// onStartCommand runs on the main thread while onHandleIntent may be busy on the worker,
    	// so a cancel request takes effect here at once instead of waiting in the queue.
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null)
            	playlistStore.state = Playlist.Store.State.CANCELLING;
            if (playlistExpander != null)
            	playlistExpander.cancel();
            // Stopping the service leads to onDestroy, which again flags any store or builder
            // still pending or running.
            this.stopSelf();
    	}

    	// The cancel intent is still passed on and queued, which is why onHandleIntent accepts
    	// ACTION_CANCEL and does nothing with it.
    	return super.onStartCommand(intent, flags, startId);
    }
}
