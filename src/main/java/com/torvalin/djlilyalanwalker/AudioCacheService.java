package com.torvalin.djlilyalanwalker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that owns the current AudioCacheMap and drives the FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater services. Their results come back as local broadcasts.
 * The four inner receivers turn them into cache updates and into this service's own AudioCache
 * broadcasts. While a counted download runs, the service stays in the foreground with a single
 * progress notification.
 */
public class AudioCacheService extends Service implements AudioCacheStatusListener
{
    // Name of the SharedPreferences file used by this service
    private static final String PERSISTED_STATE_NAME = "AudioCacheService";

    // AudioCacheMap objects indexed by the file name used to save and load them
    private static Map<String,AudioCacheMap> cacheRegistry = null;

    // Status change listener - user callback that will be notified of changes to cache items
    private StatusCallback statusListener = null;

    // Notification manager
    private NotificationManager notificationManager = null;

    // How many downloads are in progress. Incremented when a download is requested (foreground notification shown).
    // Decremented when a download finishes, is cancelled or fails. When it reaches 0 the cache is saved if it changed
    // and the notification is taken down.
    private int activeDownloads;

    // Holds the time the cache was last modified
    private long lastChangeTime = 0;

    // Holds the time the cache was last saved to disk
    private long lastSaveTime = 0;

    // The time the save of savingFilename began
    private long savingStartTime = 0;

    // The set of URIs currently being downloaded
    private Set<String> downloadingUris = null;

    // The file that is currently being saved or loaded, or empty string if none
    private String savingFilename = "";
    /**
     * Guards startLoader against a second load of the same file. It is cleared when that file's
     * load is cancelled, fails or is not found, or when the file loads as currentFilename.
     */
    private String loadingFilename = "";

    // The file to be loaded after the current one has finished saving
    private String pendingFilename = "";

    // LocalBroadcastManager-related data members
    LocalBroadcastManager localBroadcastManager = null;

    /**
     * The four receivers are created and registered in onCreate, and unregistered and nulled in
     * onDestroy. The null checks keep each one registered at most once.
     */
    private FileDownloaderReceiver fileDownloaderReceiver = null;

    private AudioCacheSaverReceiver saverReceiver = null;

    private AudioCacheLoaderReceiver loaderReceiver = null;

    private AudioCacheUpdaterReceiver updaterReceiver = null;

    // The download progress notification builder, created on first use
    private NotificationCompat.Builder notificationBuilder;

    // The audio cache file currently in use
    String currentFilename = "";

    // Default cache size
    static int getDefaultCacheSize()
    {
        // Every AudioCacheMap this service creates is given this size.
        return 1024;
    }

    // Called by the cache map when deleting a cached file has finished
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public final void onDeleteResult( String key, String path, boolean status )
        {
            // A failed delete is reported as an ERROR broadcast keyed by the item, with the path
            // in its message.
            if ( status )
                broadcastDeleted( key, path );
            else
                broadcastErrorMessage( key, getString(R.string.unable_to_delete_file,path) );
        }
    };

    // The cache map currently in use
    AudioCacheMap cacheMap = new AudioCacheMap( getDefaultCacheSize(), deleteListener );

    // Callback WE provide to the cache map when we attach it. It records the change, sends a broadcast
    // and then notifies our caller's status listener.
    private StatusCallback internalStatusListener = new StatusCallback()
    {
        // Every status change of an attached map goes through here. Updating lastChangeTime is
        // what makes hasUnsavedChanges true, so even a status-only change is written by the next
        // saveIfChanged. The broadcast is sent before the caller's listener runs.
        @Override
        public final void onStatusChanged( String key, CacheItem.Status status)
        {
            // Remember when the map was modified
            lastChangeTime = System.currentTimeMillis();

            // Broadcast the status change
            Intent i = new Intent();
            // The status travels as the enum constant's name, so renaming a CacheItem.Status
            // constant changes what listeners receive.
            i.setAction( "com.torvalin.djlilyalanwalker.AudioCache.broadcast.STATUS_CHANGE" );
            // Every broadcast from this service carries CATEGORY_DEFAULT. An IntentFilter that
            // does not list that category will not match it.
            i.addCategory( Intent.CATEGORY_DEFAULT );
            i.putExtra( "com.torvalin.djlilyalanwalker.extra.STATUS", status.name() );
            i.putExtra( "com.torvalin.djlilyalanwalker.extra.FILE", key );
            localBroadcastManager.sendBroadcast( i );

            // Let our caller know the status has changed
            if ( statusListener != null )
                statusListener.onStatusChanged( key, status );
        }
    };

    // Shows the download notification and puts the service in foreground mode.
    private void showForegroundNotification( Notification notification )
    {
        // Bump download count so that we know we are in download mode.
        ++activeDownloads;

        // Start in foreground mode if not already. startForeground will update the notification if we're already there.
        startForeground( R.id.audio_download_notification, notification );
    }

    // Maps the given file name to the given cache map
    public static void registerCache( String filename, AudioCacheMap cache )
    {
        // Parameters must be valid
        if ( filename == null || filename.length() <= 0 )
            return;

        // Instantiate registry if not already
        if ( cacheRegistry == null)
            cacheRegistry = new ConcurrentHashMap<>();

        // If it could not be instantiated for some reason, leave
        if ( cacheRegistry == null )
            return;

        // Registry and filename reference valid and not empty.
        // If map reference is valid, store it.
        if ( cache != null )
            cacheRegistry.put( filename, cache );

        // Map reference is not valid. If filename exists in registry, remove it.
        else
            cacheRegistry.remove(filename);
    }

    /**
     * Tells whether markNotFound has flagged the given cache file. An empty name is never flagged.
     */
    static boolean isMarkedNotFound(Context context,String filename )
    {
        boolean result = false;

        // filename must not be null; it is dereferenced before any check. The key is "notfound_"
        // followed by the name, e.g. "notfound_songs.cache" for "songs.cache", and a missing key
        // reads as false.
        if ( filename.length() > 0 )
        {
            SharedPreferences sharedPreferences = context.getSharedPreferences(PERSISTED_STATE_NAME,MODE_PRIVATE);

            if ( sharedPreferences != null )
                result = sharedPreferences.getBoolean("notfound_" + filename,false);
        }

        return result;
    }

    // Returns the cache map registered for the given file name, or null if there is none
    public static AudioCacheMap getRegisteredCache( String filename )
    {
        // The registry is static, so maps registered here outlive any single service instance. A
        // null or empty name, or a registry never created, gives null.
        return filename != null && filename.length() > 0 && cacheRegistry != null ? cacheRegistry.get( filename ) : null;
    }

    // Remembers that the given cache file is not to be found any more
    private static void markNotFound( Context context, String filename )
    {
        if ( filename != null && filename.length() > 0 )
        {
            SharedPreferences sharedPreferences = context.getSharedPreferences(PERSISTED_STATE_NAME,MODE_PRIVATE);

            if ( sharedPreferences != null )
            {
                SharedPreferences.Editor editor = sharedPreferences.edit();

                if ( editor != null )
                {
                    // This uses the same key scheme as isMarkedNotFound. apply() writes
                    // asynchronously, and nothing in this class clears the flag again.
                    editor.putBoolean( "notfound_" + filename, true );
                    editor.apply();
                }
            }
        }
    }

    // Starts saving the given cache map associated with the given filename.
    private void startSaver( String filename, AudioCacheMap audioCacheMap )
    {
        // Must have valid parameters and cannot be currently saving this file
        if ( filename == null || filename.length() <= 0 || audioCacheMap == null || filename.equals(savingFilename) )
            return;

        // Only one save is tracked at a time. A request for the file already in savingFilename is
        // dropped. A request for another file replaces savingFilename, so the saver's broadcasts
        // for the earlier file no longer match in AudioCacheSaverReceiver.
        Intent i = new Intent( this, AudioCacheSaver.class );

        // Now that we are ready to save it, make it findable. Do this in the service rather than the saver.
        registerCache( filename, audioCacheMap );

        i.putExtra( "com.torvalin.djlilyalanwalker.extra.FILENAME", filename );

        // This is set before the saver starts, so its SAVED, CANCELLED or ERROR broadcast can be
        // matched.
        savingFilename = filename;
        savingStartTime = System.currentTimeMillis();

        // On Android O and later this lets the saver start while the app is in the background. The
        // started service then has to call startForeground itself.
        ContextCompat.startForegroundService( this, i );
    }

    @Override
    public IBinder onBind( Intent intent )
    {
        // LocalBinder will keep a reference to the service
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Instantiate local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance( this );

        notificationManager = (NotificationManager) getSystemService( NOTIFICATION_SERVICE );

        // Create an audio cache notification channel.

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
        {
            // The id "audio_cache" must match the one in getNotificationBuilder. Creating the
            // channel on every onCreate is allowed, because an existing channel is kept rather
            // than replaced.
            NotificationChannel channel = new NotificationChannel( "audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights( false );
            channel.enableVibration( false );
            notificationManager.createNotificationChannel( channel );
        }

        // If there is no usable cache yet, create one
        if ( cacheMap == null || cacheMap == AudioCacheMap.EMPTY )
            cacheMap = new AudioCacheMap( getDefaultCacheSize(), deleteListener );

        // Register our status listener
        cacheMap.setStatusCallback(internalStatusListener);

        // Create file downloader receiver (receives broadcasts sent by FileDownloader)
        if ( fileDownloaderReceiver == null )
        {
            IntentFilter broadcastIntentFilter;

            broadcastIntentFilter = new IntentFilter( "com.torvalin.djlilyalanwalker.FileDownloader.broadcast.DOWNLOADED" );
            broadcastIntentFilter.addAction( "com.torvalin.djlilyalanwalker.FileDownloader.broadcast.DOWNLOADING" );
            broadcastIntentFilter.addAction( "com.torvalin.djlilyalanwalker.FileDownloader.broadcast.PROGRESS" );
            broadcastIntentFilter.addAction( "com.torvalin.djlilyalanwalker.FileDownloader.broadcast.CANCELLED" );
            broadcastIntentFilter.addAction( "com.torvalin.djlilyalanwalker.FileDownloader.broadcast.ERROR" );
            broadcastIntentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            fileDownloaderReceiver = new FileDownloaderReceiver();

            if ( fileDownloaderReceiver != null )
                localBroadcastManager.registerReceiver( fileDownloaderReceiver, broadcastIntentFilter );
        }

        // Create file saver receiver (receives broadcasts sent by AudioCacheSaver)
        if ( saverReceiver == null )
        {
            IntentFilter broadcastIntentFilter;

            broadcastIntentFilter = new IntentFilter( "com.torvalin.djlilyalanwalker.AudioCacheSaver.broadcast.SAVED" );
            broadcastIntentFilter.addAction( "com.torvalin.djlilyalanwalker.AudioCacheSaver.broadcast.CANCELLED" );
            broadcastIntentFilter.addAction( "com.torvalin.djlilyalanwalker.AudioCacheSaver.broadcast.ERROR" );
            broadcastIntentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            saverReceiver = new AudioCacheSaverReceiver();

            if ( saverReceiver != null )
            {
                localBroadcastManager.registerReceiver(saverReceiver,broadcastIntentFilter);
                // A new instance starts with no save or load in progress.
                savingFilename = "";
            }
        }

        // Create file loader receiver (receives broadcasts sent by AudioCacheLoader)
        if ( loaderReceiver == null )
        {
            IntentFilter broadcastIntentFilter;

            broadcastIntentFilter = new IntentFilter( "com.torvalin.djlilyalanwalker.AudioCacheLoader.broadcast.LOADED" );
            broadcastIntentFilter.addAction( "com.torvalin.djlilyalanwalker.AudioCacheLoader.broadcast.FILE_NOT_FOUND" );
            broadcastIntentFilter.addAction( "com.torvalin.djlilyalanwalker.AudioCacheLoader.broadcast.CANCELLED" );
            broadcastIntentFilter.addAction( "com.torvalin.djlilyalanwalker.AudioCacheLoader.broadcast.ERROR" );
            broadcastIntentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            loaderReceiver = new AudioCacheLoaderReceiver();

            if ( loaderReceiver != null )
            {
                localBroadcastManager.registerReceiver( loaderReceiver,broadcastIntentFilter );
                loadingFilename = "";
            }
        }

        // Create cache updater receiver (receives broadcasts sent by AudioCacheUpdater)
        if ( updaterReceiver == null )
        {
            IntentFilter broadcastIntentFilter;

            broadcastIntentFilter = new IntentFilter( "com.torvalin.djlilyalanwalker.AudioCacheUpdater.broadcast.SAVED" );
            broadcastIntentFilter.addAction( "com.torvalin.djlilyalanwalker.AudioCacheUpdater.broadcast.CANCELLED" );
            broadcastIntentFilter.addAction( "com.torvalin.djlilyalanwalker.AudioCacheUpdater.broadcast.ERROR" );
            broadcastIntentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if ( updaterReceiver != null )
                localBroadcastManager.registerReceiver(updaterReceiver,broadcastIntentFilter);
        }
    }

    @Override
    public void onDestroy()
    {
        // Unregister the receiver (we registered it with the local broadcast manager object)
        if (fileDownloaderReceiver != null)
        {
            // Receivers are unregistered before the final saveIfChanged, so this instance never
            // receives the SAVED broadcast of that last save.
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        // Unregister the receiver (we registered it with the local broadcast manager object)
        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename="";
        }

        // Unregister the receiver (we registered it with the local broadcast manager object)
        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename="";
        }

        // Unregister the receiver (we registered it with the local broadcast manager object)
        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save the cache if it changed
        saveIfChanged();

        // Dereference cache
        if ( cacheMap != null )
        {
            // The map may still be held by the static registry and outlive this service, so its
            // callbacks into this instance are removed.
            cacheMap.setStatusCallback(null);
            cacheMap.setDeleteListener(null);
        }

        // From here on, every cacheMap-guarded method returns its default value.
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    // See interface AudioCacheStatusListener
    public final void setEntryValue( final String key, int value )
    {
        if ( cacheMap != null )
            cacheMap.setEntryValue( key, value );
    }

    // See interface AudioCacheStatusListener
    public final void setItemStatusAt( final String key, int index, CacheItem.Status status )
    {
        if ( cacheMap != null )
            cacheMap.setItemStatusAt( key, index, status );
    }

    // See interface AudioCacheStatusListener
    public final void setItemStatus( final String key, CacheItem.Status status )
    {
        if ( cacheMap != null )
            cacheMap.setItemStatus( key, status );
    }

    // Broadcasts that the given URI has been downloaded to the given path
    final void broadcastDownloaded( String key, String path )
    {
        Intent i = new Intent();
        i.setAction( "com.torvalin.djlilyalanwalker.AudioCache.broadcast.DOWNLOADED" );
        i.addCategory( Intent.CATEGORY_DEFAULT );
        i.putExtra( "com.torvalin.djlilyalanwalker.extra.FROM_URI", key );
        i.putExtra( "com.torvalin.djlilyalanwalker.extra.TO_PATH", path );
        localBroadcastManager.sendBroadcast( i );
    }

    // Switch to the cache belonging to the given file, loading it if it is not registered yet.
    final void switchCache( String baseFileName, boolean bDeleteSentinelCache )
    {
        // A registered map is reused as it is. Otherwise a new empty map becomes current at once,
        // and the file is loaded asynchronously through startLoader.
        AudioCacheMap newCacheMap = getRegisteredCache(baseFileName);

        if ( newCacheMap == null )
        {
            // Create a new cache here.
            newCacheMap = new AudioCacheMap( getDefaultCacheSize(), deleteListener );
            // Registering before startLoader makes the new map findable by its file name straight
            // away.
            newCacheMap.setStatusCallback(internalStatusListener);
            registerCache(baseFileName,newCacheMap);
            startLoader( baseFileName );
        }
        else
        {
            // We are switching to an existing cache.

            // Make sure we will receive the status signals as well
            newCacheMap.setDeleteListener( deleteListener );
            newCacheMap.setStatusCallback(internalStatusListener);

            // If requested, merge the entries of the current cache into the new one
            if ( bDeleteSentinelCache && cacheMap != null )
            {
                // A map is never merged into itself. With bDeleteSentinelCache set, the entries of
                // the map being left are merged into the one being switched to.
                if ( newCacheMap != cacheMap )
                {
                    newCacheMap.mergeFrom( cacheMap );
                }
            }
        }

        // All done for now
        currentFilename = baseFileName;
        // currentFilename and cacheMap change together. Downloads started before this keep the old
        // name in AUDIO_CACHE_FILENAME and no longer count as matching in FileDownloaderReceiver.
        cacheMap = newCacheMap;
    }

    // See interface AudioCacheStatusListener method startDownload()
    public final boolean startDownload(String url, boolean forceDownload, boolean bAutoPlay, PendingIntent autoplayIntent )
    {
        // If we know we're already downloading it, easy
        if (isDownloading(url))
            return true;

        // For this function to be useful, cache map must not be null and URI must be valid
        if (cacheMap == null || url == null || url.length()<=0)
            return false;

        // If the resource previously downloaded and user is not asking to download again
        if ( !forceDownload && cacheMap.isReady(url) )
        {
            // Verify that the file is in the file system. If it is there, return true. If not, fall through.
            String path = cacheMap.getFilePath(url);
            // A ready item whose file is missing falls through and is downloaded again. With
            // forceDownload set, every item is downloaded again.
            if ( new File(path).exists() )
            {
                // Resetting READY also fires the status callback, which marks the cache as
                // changed.
                cacheMap.setItemStatus(url,CacheItem.Status.READY);
                broadcastAlreadyInCache(url,path);
                return true;
            }
        }

        // See if caching is enabled. If not, make no attempt to download.
        if ( !CacheSettings.isEnabled() )
            return false;

        // Begin download mode - this will show a progress indicator
        showForegroundNotification( getNotificationBuilder().setContentText("").build() );

        // Mark this resource as being downloaded.
        cacheMap.setItemStatus( url, CacheItem.Status.QUEUED );

        // Make sure containing folder exists
        new File( cacheMap.getDirectory() ).mkdirs();

        // Create a file path for this download and associate it with the URI
        String path = cacheMap.createFilePath(url);
        // The path is stored before the downloader starts, so getFilePath already returns it while
        // the download runs.
        cacheMap.setFilePath(url,path);

        // Create dowload intent and put extras into it and send off the service
        Intent i = new Intent( this, FileDownloader.class );

        // Set the URL and Path
        i.putExtra( "com.torvalin.djlilyalanwalker.extra.FROM_URI", url );
        i.putExtra( "com.torvalin.djlilyalanwalker.extra.TO_PATH", cacheMap.getFilePath(url) );

        i.putExtra( "com.torvalin.djlilyalanwalker.extra.ACCEPT_HEADER", "audio/*" );
        i.putExtra( "com.torvalin.djlilyalanwalker.extra.AUTOPLAY", bAutoPlay );
        // This is the cache file current at request time. FileDownloaderReceiver compares the
        // AUDIO_CACHE_FILENAME extra of the downloader's broadcasts with currentFilename to tell
        // whether a result belongs to the current cache.
        i.putExtra( "com.torvalin.djlilyalanwalker.extra.AUDIO_CACHE_FILENAME", currentFilename );
        i.putExtra( "com.torvalin.djlilyalanwalker.extra.TIMESTAMP", System.currentTimeMillis() );

        if ( autoplayIntent != null )
            i.putExtra( "com.torvalin.djlilyalanwalker.extra.AUTOPLAY_INTENT", autoplayIntent );

        // This is always false here; forceDownload only decides whether a ready item is fetched
        // again.
        i.putExtra( "com.torvalin.djlilyalanwalker.extra.OVERWRITE", false );

        // Responses of these MIME types are not accepted
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();

        unacceptableMimeTypes.add("text/html");

        i.putStringArrayListExtra( "com.torvalin.djlilyalanwalker.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes );

        // From here the URL counts in isDownloading. A repeat request then returns true without
        // starting a second download or raising activeDownloads.
        startService(i);

        // Remember this is being downloaded
        trackDownloading(url);

        return true;
    }

    // Broadcast to report that the URI is already in cache and has an existing path
    private void broadcastAlreadyInCache( String key, String path )
    {
        Intent i = new Intent();
        i.setAction( "com.torvalin.djlilyalanwalker.AudioCache.broadcast.ALREADY_IN_CACHE" );
        i.addCategory( Intent.CATEGORY_DEFAULT );
        i.putExtra( "com.torvalin.djlilyalanwalker.extra.FROM_URI", key );
        i.putExtra( "com.torvalin.djlilyalanwalker.extra.TO_PATH", path );
        localBroadcastManager.sendBroadcast( i );
    }

    // Whether there are unsaved changes to the cache
    private boolean hasUnsavedChanges(){ return lastChangeTime > lastSaveTime; }

    // Saves the current cache to the given file
    final void save( String filename )
    {
        // Start merging and saving
        startSaver( filename, cacheMap );
    }

    // Saves the current cache to the current cache file if there are unsaved changes
    private void saveIfChanged(){ if ( hasUnsavedChanges() ) save(currentFilename); }

    // Add URI to the set, indicating it is currently downloading
    private void trackDownloading( String key )
    {
        // Lazy initialization
        if ( downloadingUris == null )
            downloadingUris = new ArraySet<>();

        // The set is dropped to null whenever its last URI leaves, and recreated here on the next
        // add.
        downloadingUris.add( key );
    }

    // Returns the notification builder object - if not already created, will create one
    private NotificationCompat.Builder getNotificationBuilder()
    {
        // One builder is shared by every notification, and setProgress and setContentText persist
        // on it. A fresh start in startDownload clears the text but keeps the last progress bar
        // until the next PROGRESS update replaces it.
        if ( notificationBuilder == null )
            notificationBuilder = new NotificationCompat.Builder( getApplicationContext(), "audio_cache")
                    .setContentTitle( getString(R.string.status_downloading) )
                    .setCategory( NotificationCompat.CATEGORY_SERVICE )
                    .setSmallIcon( android.R.drawable.stat_sys_download )
                    .setTicker( "" )
                    .setOnlyAlertOnce( true )
                    .setOngoing( true )
                    .setShowWhen( false );

        return notificationBuilder;
    }

    @Override
    public boolean onUnbind( Intent intent )
    {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onTaskRemoved( Intent rootIntent )
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        // The action must not be null, since every branch calls equals on it.
        String action = intent.getAction();

        // START and SET_ITEM do nothing here. Starting with them still runs onCreate if the
        // service was not running.
        if ( action.equals( "com.torvalin.djlilyalanwalker.AudioCache.action.START" ) )
        {
        }

        else if ( action.equals( "com.torvalin.djlilyalanwalker.AudioCache.action.SAVE_CACHE" ) )
        {
            boolean bOnlyIfChanged = intent.getBooleanExtra( "com.torvalin.djlilyalanwalker.extra.ONLY_IF_CHANGED", false );

            // Get intended file we will save. Use the current file if not available.
            String filename = intent.getStringExtra( "com.torvalin.djlilyalanwalker.extra.FILENAME" );

            // A missing or empty FILENAME falls back to currentFilename. If both are empty,
            // startSaver ignores the request.
            if ( (filename == null || filename.length() == 0 ) && (currentFilename != null && currentFilename.length()>0 ) )
                filename = currentFilename;

            // Without ONLY_IF_CHANGED the save always starts, even with no unsaved changes.
            if ( !bOnlyIfChanged || hasUnsavedChanges() )
                save(filename);
        }

        else if ( action.equals( "com.torvalin.djlilyalanwalker.AudioCache.action.LOAD_CACHE" ) )
        {
            // Get intended file to load. Treat as current filename if not available.
            String filename = intent.getStringExtra( "com.torvalin.djlilyalanwalker.extra.FILENAME" );

            // This uses the same fallback as SAVE_CACHE; an empty result is ignored by
            // startLoader.
            if ( (filename == null || filename.length() == 0 ) && (currentFilename != null && currentFilename.length()>0 ) )
                filename = currentFilename;

            startLoader( filename );
        }

        else if ( action.equals( "com.torvalin.djlilyalanwalker.AudioCache.action.SET_ITEM" ) )
        {
        }

        // Request to download a file into the cache
        else if ( action.equals( "com.torvalin.djlilyalanwalker.AudioCache.action.DOWNLOAD" ) )
        {
            // OVERWRITE here becomes startDownload's forceDownload. It is not passed on to the
            // downloader.
            boolean bOverwrite = intent.getBooleanExtra( "com.torvalin.djlilyalanwalker.extra.OVERWRITE", false );
            String fromUri = intent.getStringExtra( "com.torvalin.djlilyalanwalker.extra.FROM_URI" );
            boolean bAutoPlay = intent.getBooleanExtra( "com.torvalin.djlilyalanwalker.extra.AUTOPLAY", false );
            PendingIntent autoplayIntent = intent.getParcelableExtra( "com.torvalin.djlilyalanwalker.extra.AUTOPLAY_INTENT" );

            startDownload( fromUri, bOverwrite, bAutoPlay, autoplayIntent );
        }

        else if ( action.equals( "com.torvalin.djlilyalanwalker.AudioCache.action.DELETE" ) )
        {
            String uri = intent.getStringExtra( "com.torvalin.djlilyalanwalker.extra.FROM_URI" );
            delete( uri );
        }

        // Do not restart the service if it gets killed
        return START_NOT_STICKY;
    }

    // Whether or not the entry exists
    public final boolean hasEntry( final String key ){ return cacheMap != null ? cacheMap.hasEntry(key) : false; }

    // Returns the item associated with the given key
    public final CacheItem getItem( final String key )
    {
        // Without a map this returns an empty item rather than null.
        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
    }

    // See interface AudioCacheStatusListener method setItemFlag()
    public final void setItemFlag( final String key, boolean status )
    {
        if ( cacheMap != null )
            cacheMap.setItemFlag( key, status );
    }

    // See interface AudioCacheStatusListener
    public final String getFilePath( final String key )
    {
        return cacheMap != null ? cacheMap.getFilePath(key) : "";
    }

    // See interface AudioCacheStatusListener
    public final String getFileName( final String key )
    {
        return cacheMap != null ? cacheMap.getFileName(key) : "";
    }

    // Convenience method
    public final boolean isReady( String uri )
    {
        return cacheMap != null ? cacheMap.isReady(uri) : false;
    }

    public final String getCacheDirectory(){ return cacheMap != null ? cacheMap.getDirectory() : ""; }

    // Broadcasts that the given cache file has been loaded
    final void broadcastLoaded( String filename )
    {
        Intent i = new Intent();
        i.setAction( "com.torvalin.djlilyalanwalker.AudioCache.broadcast.LOADED" );
        i.addCategory( Intent.CATEGORY_DEFAULT );
        i.putExtra( "com.torvalin.djlilyalanwalker.extra.FILENAME", filename );
        localBroadcastManager.sendBroadcast( i );
    }

    // Broadcasts that saving or loading the given cache file has been cancelled
    final void broadcastCancelled( String filename )
    {
        Intent i = new Intent();
        i.setAction( "com.torvalin.djlilyalanwalker.AudioCache.broadcast.CANCELLED" );
        i.addCategory( Intent.CATEGORY_DEFAULT );
        i.putExtra( "com.torvalin.djlilyalanwalker.extra.FILENAME", filename );
        localBroadcastManager.sendBroadcast( i );
    }

    // Broadcasts an error with a message
    final void broadcastErrorMessage( String url, String text )
    {
        Intent i = new Intent();
        i.setAction( "com.torvalin.djlilyalanwalker.AudioCache.broadcast.ERROR" );
        i.addCategory( Intent.CATEGORY_DEFAULT );
        i.putExtra( "com.torvalin.djlilyalanwalker.extra.ERROR_MESSAGE", text );
        i.putExtra( "com.torvalin.djlilyalanwalker.extra.FILE", url );
        localBroadcastManager.sendBroadcast( i );
    }

    // Broadcasts an error without details
    final void broadcastError()
    {
        Intent i = new Intent();
        i.setAction( "com.torvalin.djlilyalanwalker.AudioCache.broadcast.ERROR" );
        i.addCategory( Intent.CATEGORY_DEFAULT );
        i.putExtra( "com.torvalin.djlilyalanwalker.extra.FILE", "" );
        localBroadcastManager.sendBroadcast( i );
    }

    // Broadcasts that the cached file of the given URI has been deleted
    final void broadcastDeleted( String uri, String path )
    {
        Intent i = new Intent();
        i.setAction( "com.torvalin.djlilyalanwalker.AudioCache.broadcast.DELETED" );
        i.addCategory( Intent.CATEGORY_DEFAULT );
        i.putExtra( "com.torvalin.djlilyalanwalker.extra.FROM_URI", uri );
        i.putExtra( "com.torvalin.djlilyalanwalker.extra.TO_PATH", path );
        localBroadcastManager.sendBroadcast( i );
    }

    // See interface AudioCacheStatusListener
    public final boolean download( String url )
    {
        return startDownload(url,false,false,null);
    }

    // See interface AudioCacheStatusListener
    public final boolean delete( final String uri )
    {
        // Function no-ops if parameter invalid, cache not mapped, caching is not enabled or item is not ready
        if ( cacheMap == null || uri == null || uri.length() <= 0 || !CacheSettings.isEnabled() || !cacheMap.isReady( uri ) )
            return false;

        // Obtain file path from cache
        final String path = cacheMap.getFilePath(uri);

        // If no path, leave with early success (neutral result). No need for further processing.
        if ( path == null || path.length() <= 0 )
            return true;

        // If file does not exist, make sure state is correct and leave with early success (neutral result). No need for further processing.
        if ( !new File(path).exists() )
        {
            // Reset item state
            cacheMap.setItemFlag(uri,false);
            // A missing file is treated as deleted. The flag and status are reset as on success,
            // but no DELETED broadcast is sent.
            cacheMap.setItemStatus(uri, CacheItem.Status.READY);

            // Leave with neutral success
            return true;
        }

        // If we reached this far, file exists and must be deleted via asynchronous task
        final AudioCacheMap map = cacheMap;
        new FileDeleteTask
        (
            new FileDeleteTask.DeleteCallback()
            {
                @Override
                public final void onResult( boolean status )
                {
                    // The reset applies to the map that held the file, even once this service
                    // has been destroyed and its cacheMap cleared.
                    if ( status )
                    {
                        // Reset item state
                        map.setItemFlag(uri,false);
                        map.setItemStatus(uri, CacheItem.Status.READY);
                        broadcastDeleted(uri,path);
                    }

                    else
                        broadcastErrorMessage( uri, getString(R.string.unable_to_delete_file,path) );
                }
            }
        ).execute(path);

        // speculative result while actual deletion runs asynchronously. Final results will be posted via broadcast
        return true;
    }

    // Starts loading the cache saved in the given file, unless it is already being loaded
    final void startLoader( String filename )
    {
        // Start new loading if filename valid
        if ( filename != null && filename.length() > 0 && !filename.equals(loadingFilename) )
        {
            Intent i = new Intent( this, AudioCacheLoader.class );

            i.putExtra( "com.torvalin.djlilyalanwalker.extra.FILENAME", filename );

            // This is set before the loader starts. A second request for the same file is dropped
            // until a loader broadcast branch clears it.
            loadingFilename = filename;

            startService( i );

            // If this load was pending, clear the pending value
            if ( filename.equals(pendingFilename) )
                pendingFilename = "";
        }
    }

    // See interface AudioCacheStatusListener
    final boolean isDownloading( String uri )
    {
        // This is null-safe: a null URI or an emptied set, held as null, gives false.
        return downloadingUris != null && uri != null && downloadingUris.contains( uri );
    }

    // Receives the broadcasts sent by FileDownloader
    public class FileDownloaderReceiver extends android.content.BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            // What type of broadcast is this
            String action = intent.getAction();

            // Find out whether the broadcast references our current cache
            String cacheFilename = intent.getStringExtra( "com.torvalin.djlilyalanwalker.extra.AUDIO_CACHE_FILENAME" );
            // A result matches when it was requested while the same cache file was current.
            // Unmatched results are still applied to the current map when that map has an entry
            // for the URI.
            boolean bMatchedCache = cacheFilename != null && cacheFilename.equals( currentFilename );

            // A file download has started
            if ( "com.torvalin.djlilyalanwalker.FileDownloader.broadcast.DOWNLOADING".equals( action ) )
            {
                String uri = intent.getStringExtra( "com.torvalin.djlilyalanwalker.extra.FROM_URI" );

                // Default URI is invalid so make sure it's not that
                if (uri != null && uri.length()>0 && (bMatchedCache || cacheMap.hasEntry(uri)))
                {
                    // Tracking here does not raise activeDownloads; only
                    // showForegroundNotification does.
                    String path = intent.getStringExtra( "com.torvalin.djlilyalanwalker.extra.TO_PATH" );

                    // Change download status
                    cacheMap.setItemStatus( uri, CacheItem.Status.DOWNLOADING);

                    // Indicate that this URI is being downloaded
                    trackDownloading(uri);

                    // Tell caller about this
                    Intent i = new Intent();
                    i.setAction( "com.torvalin.djlilyalanwalker.AudioCache.broadcast.DOWNLOADING" );
                    i.addCategory( Intent.CATEGORY_DEFAULT );
                    i.putExtra( "com.torvalin.djlilyalanwalker.extra.FROM_URI", uri );
                    i.putExtra( "com.torvalin.djlilyalanwalker.extra.TO_PATH", path );
                    localBroadcastManager.sendBroadcast( i );
                }
            }

            // A file download has completed successfully
            if ( "com.torvalin.djlilyalanwalker.FileDownloader.broadcast.DOWNLOADED".equals( action ) )
            {
                String fromUri = intent.getStringExtra( "com.torvalin.djlilyalanwalker.extra.FROM_URI" );

                // Default URI is invalid so make sure it's not that
                if ( fromUri != null && fromUri.length() > 0 )
                {
                    if ( bMatchedCache || cacheMap.hasEntry(fromUri) )
                    {
                        // Get the path, update the cache state and broadcast what happened
                        String path = intent.getStringExtra( "com.torvalin.djlilyalanwalker.extra.TO_PATH" );

                        // Set the flag to true
                        cacheMap.setItemFlag(fromUri,true);

                        // Set state to display correct image on the row
                        cacheMap.setItemStatus( fromUri, CacheItem.Status.DOWNLOADED );

                        // If autoplay was requested, initiate it
                        if ( intent.getBooleanExtra( "com.torvalin.djlilyalanwalker.extra.AUTOPLAY", false ) )
                        {
                            // Attempt to start the file. If play-on-finish intent was set to null, don't do anything.
                            PendingIntent autoPlayIntent = intent.getParcelableExtra( "com.torvalin.djlilyalanwalker.extra.AUTOPLAY_INTENT" );
                            // A cancelled PendingIntent is ignored, and the download still counts
                            // as complete.
                            if ( autoPlayIntent != null )
                                try{ autoPlayIntent.send(); }catch( PendingIntent.CanceledException e ){}
                        }

                        // Remember whether this download is counted as active
                        boolean bWasDownloading = bMatchedCache || isDownloading(fromUri);

                        // Now remove URI from set of currently downloading URIs
                        if (downloadingUris != null)
                        {
                            // isDownloading has to be read before the URI leaves the set. Once it
                            // is removed, isDownloading is false, so an unmatched download would
                            // never give back its activeDownloads count.
                            downloadingUris.remove(fromUri);

                            if (downloadingUris.isEmpty())
                                downloadingUris = null;
                        }

                        // Advertise the DOWNLOADED broadcast
                        broadcastDownloaded( fromUri, path );

                        if ( bWasDownloading )
                        {
                            // The count is clamped at 0, so extra finish broadcasts cannot push it
                            // negative. At 0, pending changes are saved and the foreground
                            // notification is removed.
                            --activeDownloads;

                            // We should only do something like save the cache if there are no active downloads left
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();

                                // Take down notification
                                stopForeground(true);
                            }
                        }
                    }

                    // The download belongs to a cache other than the current one: let AudioCacheUpdater
                    // record it in that cache's file.
                    if ( !bMatchedCache )
                    {
                        String downloadedUri = intent.getStringExtra( "com.torvalin.djlilyalanwalker.extra.FROM_URI" );
                        String downloadedPath = intent.getStringExtra( "com.torvalin.djlilyalanwalker.extra.TO_PATH" );

                        // The other cache's file is updated by AudioCacheUpdater rather than in
                        // memory. Its outcome comes back as an AudioCacheUpdater broadcast handled
                        // by AudioCacheUpdaterReceiver.
                        if ( cacheFilename != null && !cacheFilename.isEmpty() &&
                                downloadedUri != null && !downloadedUri.isEmpty() &&
                                downloadedPath != null && !downloadedPath.isEmpty() )
                        {
                            Intent i = new Intent( "com.torvalin.djlilyalanwalker.AudioCacheUpdater.action.SET_DOWNLOADED",null, getApplicationContext(),AudioCacheUpdater.class);
                            if ( intent != null )
                                i.putExtras( intent.getExtras() );
                            i.putExtra( "com.torvalin.djlilyalanwalker.extra.AUDIO_CACHE_FILENAME",cacheFilename);
                            i.putExtra( "com.torvalin.djlilyalanwalker.extra.KEY",downloadedUri );
                            i.putExtra( "com.torvalin.djlilyalanwalker.extra.PATH",downloadedPath );
                            ContextCompat.startForegroundService( AudioCacheService.this, i );
                        }
                    }
                }
            }

            // Receiver is receiving progress update
            if ( "com.torvalin.djlilyalanwalker.FileDownloader.broadcast.PROGRESS".equals( action ) )
            {
                String fromUri = intent.getStringExtra( "com.torvalin.djlilyalanwalker.extra.FROM_URI" );

                if ( fromUri != null && fromUri.length() > 0 && (bMatchedCache || cacheMap.hasEntry(fromUri)) )
                {
                    long nProgressInBytes = intent.getLongExtra( "com.torvalin.djlilyalanwalker.extra.PROGRESS_BYTES",0);
                    long nTotalInBytes = intent.getLongExtra( "com.torvalin.djlilyalanwalker.extra.TOTAL_BYTES",0);
                    String filename = intent.getStringExtra( "com.torvalin.djlilyalanwalker.extra.TO_PATH" );

                    // Strip the folder part of the path, accepting forward or back slashes
                    String trimmedFilename;

                    if ( filename != null )
                    {
                        int separatorIndex = filename.lastIndexOf( '/' );

                        if ( separatorIndex < 0 )
                            separatorIndex = filename.lastIndexOf( '\\' );

                        // Only the part after the last separator is kept, e.g.
                        // "/data/cache/song.mp3" gives "song.mp3". Backslashes are tried only when
                        // there is no forward slash.
                        trimmedFilename = separatorIndex >= 0 ? filename.substring( separatorIndex + 1 ) : filename;
                    }

                    else
                    {
                        trimmedFilename = "";
                    }

                    // Byte counts are cast to int for setProgress. Values above 2,147,483,647
                    // wrap, e.g. 3,000,000,000 becomes -1,294,967,296. Missing counts arrive as 0.
                    Notification notification = getNotificationBuilder().setContentText( trimmedFilename ).setProgress( (int)nTotalInBytes,(int)nProgressInBytes,false ).build();
                    // This uses the same id as startForeground, so it replaces the foreground
                    // notification in place rather than adding a second one.
                    notificationManager.notify( R.id.audio_download_notification, notification );
                }
            }

            // A file download has been cancelled
            if ( "com.torvalin.djlilyalanwalker.FileDownloader.broadcast.CANCELLED".equals( action ) )
            {
                String fromUri = intent.getStringExtra( "com.torvalin.djlilyalanwalker.extra.FROM_URI" );

                if ( fromUri != null && fromUri.length() > 0 )
                {
                    if ( bMatchedCache || cacheMap.hasEntry(fromUri) )
                    {
                        cacheMap.setItemStatus(fromUri,CacheItem.Status.CANCELLED);

                        // Keep track of which downloads are currently not active
                        if ( bMatchedCache || isDownloading(fromUri) )
                        {
                            // Now remove URI from set of currently downloading URIs
                            if (downloadingUris != null)
                            {
                                // A matched cancel gives back a count even if this URI was never
                                // tracked here.
                                downloadingUris.remove(fromUri);

                                if (downloadingUris.isEmpty())
                                    downloadingUris = null;
                            }

                            --activeDownloads;

                            // We should only do something like save the cache if there are no active downloads left
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();

                                // Take down notification
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            // A file download has failed
            if ( "com.torvalin.djlilyalanwalker.FileDownloader.broadcast.ERROR".equals( action ) )
            {
                String fromUri = intent.getStringExtra( "com.torvalin.djlilyalanwalker.extra.FROM_URI" );

                if ( fromUri != null && fromUri.length() > 0 )
                {
                    if ( bMatchedCache || cacheMap.hasEntry(fromUri) )
                    {
                        // The item is marked ERROR first, so listeners receive its STATUS_CHANGE
                        // before the ERROR broadcast.
                        cacheMap.setItemStatus(fromUri,CacheItem.Status.ERROR);

                        String errorMessage = intent.getStringExtra( "com.torvalin.djlilyalanwalker.extra.ERROR_MESSAGE" );

                        // If an error message was provided, pass it on
                        if ( errorMessage != null && errorMessage.length() > 0 )
                        {
                            Intent i = new Intent();
                            i.setAction( "com.torvalin.djlilyalanwalker.AudioCache.broadcast.ERROR" );
                            i.addCategory( Intent.CATEGORY_DEFAULT );
                            i.putExtra( "com.torvalin.djlilyalanwalker.extra.ERROR_MESSAGE", errorMessage );
                            i.putExtra( "com.torvalin.djlilyalanwalker.extra.FILE", fromUri );
                            localBroadcastManager.sendBroadcast( i );
                        }

                        else
                            broadcastError();

                        // Keep track of which downloads are currently not active
                        if ( bMatchedCache || isDownloading(fromUri) )
                        {
                            // Now remove URI from set of currently downloading URIs
                            if (downloadingUris != null)
                            {
                                downloadingUris.remove(fromUri);

                                if (downloadingUris.isEmpty())
                                    downloadingUris = null;
                            }

                            --activeDownloads;

                            // We should only do something like save the cache if there are no active downloads left
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();

                                // Take down notification
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    // Receives the broadcasts sent by AudioCacheSaver
    public class AudioCacheSaverReceiver extends android.content.BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            // What type of broadcast is this
            String action = intent.getAction();

            // A cache file has been saved
            if ( "com.torvalin.djlilyalanwalker.AudioCacheSaver.broadcast.SAVED".equals(action) )
            {
                // Broadcasts for any file other than savingFilename are ignored, including those
                // for a save that a later request replaced.
                String filename = intent.getStringExtra( "com.torvalin.djlilyalanwalker.extra.FILENAME" );

                // Make sure this applies to us
                if ( filename != null && filename.equals(savingFilename) )
                {
                    // lastSaveTime is the time the save began, so a change made while the saver
                    // was still running still counts as unsaved in hasUnsavedChanges. Times are in
                    // milliseconds, so a change and a save stamped in the same millisecond (e.g.
                    // both at 5000) count as saved.
                    lastSaveTime = savingStartTime;

                    Intent i = new Intent();
                    i.setAction( "com.torvalin.djlilyalanwalker.AudioCache.broadcast.SAVED" );
                    i.addCategory( Intent.CATEGORY_DEFAULT );
                    i.putExtra( "com.torvalin.djlilyalanwalker.extra.FILENAME", filename );
                    localBroadcastManager.sendBroadcast( i );

                    // Clear the is-saving indicator
                    savingFilename = "";

                    // Now that we're done saving, see if a load was pending. If so, load now
                    if ( pendingFilename != null && pendingFilename.length() > 0 )
                    {
                        // A load held back while saving starts only after the save ends, whether
                        // it succeeded, was cancelled or failed.
                        startLoader( pendingFilename );
                        pendingFilename = "";
                    }
                }
            }

            // Saving a cache file has been cancelled
            else if ( "com.torvalin.djlilyalanwalker.AudioCacheSaver.broadcast.CANCELLED".equals(action) )
            {
                String filename = intent.getStringExtra( "com.torvalin.djlilyalanwalker.extra.FILENAME" );

                // Make sure this applies to us
                if ( filename != null && filename.equals(savingFilename) )
                {
                    broadcastCancelled(filename);

                    // Clear the is-saving indicator
                    savingFilename = "";

                    // Now that we're done saving, see if a load was pending. If so, load now
                    if ( pendingFilename != null && pendingFilename.length() > 0 )
                    {
                        startLoader( pendingFilename );
                        pendingFilename = "";
                    }
                }
            }

            // Saving a cache file has failed
            else if ( "com.torvalin.djlilyalanwalker.AudioCacheSaver.broadcast.ERROR".equals(action) )
            {
                String filename = intent.getStringExtra( "com.torvalin.djlilyalanwalker.extra.FILENAME" );

                // Make sure this applies to us
                if ( filename != null && filename.equals(savingFilename) )
                {
                    // The failure is reported without a file name. lastSaveTime is left as it was,
                    // so the changes stay unsaved.
                    broadcastError();

                    // Clear the is-saving indicator
                    savingFilename = "";

                    // Now that we're done saving, see if a load was pending. If so, load now
                    if ( pendingFilename != null && pendingFilename.length() > 0 )
                    {
                        startLoader( pendingFilename );
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    // Receives the broadcasts sent by AudioCacheLoader
    public class AudioCacheLoaderReceiver extends android.content.BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            // What type of broadcast is this
            String action = intent.getAction();

            // Receiver is receiving file load completion notice
            if ( "com.torvalin.djlilyalanwalker.AudioCacheLoader.broadcast.LOADED".equals(action) )
            {
                String filename = intent.getStringExtra( "com.torvalin.djlilyalanwalker.extra.FILENAME" );

                if ( filename != null && filename.length() > 0 )
                {
                    // With MERGE_AND_DELETE, the current cache is folded into the loaded one,
                    // which takes over, and the loaded file is then deleted.
                    boolean bMerge = intent.getBooleanExtra("com.torvalin.djlilyalanwalker.extra.MERGE_AND_DELETE",false);

                    // Either merge the loaded cache with the current one and delete its file, or switch over to it
                    if ( bMerge )
                    {
                        AudioCacheMap cacheMapToDelete = null;

                        if ( filename != null && filename.length() > 0 )
                        {
                            // A file that is already current is neither merged into itself,
                            // switched to nor deleted here.
                            if (!filename.equals(currentFilename))
                            {
                                // Only a map registered under this name can be merged. If none is
                                // found, nothing changes and no LOADED is sent.
                                AudioCacheMap mergerMap = getRegisteredCache( filename );

                                if ( mergerMap != null )
                                {
                                    cacheMapToDelete = mergerMap;

                                    mergerMap.setDeleteListener( deleteListener );
                                    mergerMap.setStatusCallback( internalStatusListener );

                                    if ( mergerMap != cacheMap && cacheMap != null )
                                    {
                                        // Merge the current cache into the loaded one
                                        mergerMap.mergeFrom( cacheMap );
                                    }

                                    // The loaded map now holds both sets of entries. It becomes
                                    // current and is registered under currentFilename, so it is
                                    // saved to the current file, not to the one about to be
                                    // deleted.
                                    cacheMap = mergerMap;
                                    registerCache( currentFilename, cacheMap );
                                }
                            }
                        }

                        // If we've merged something, delete its file
                        if ( cacheMapToDelete != null )
                        {
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory, the same place openFileOutput writes to.
                            File file = getFileStreamPath( filename );
                            String path = file.getAbsolutePath();

                            if ( file.exists() )
                            {
                                // The delete result is ignored.
                                new FileDeleteTask( new FileDeleteTask.DeleteCallback()
                                {
                                    @Override
                                    public final void onResult( boolean status ) {}
                                }).execute( path );
                            }

                            // Mark the merged file as not found so it is not merged again
                            markNotFound( AudioCacheService.this, filename);

                            // The merged map stays registered under currentFilename; only its old
                            // name is dropped.
                            if ( filename != null && filename.length() > 0 && cacheRegistry != null )
                                cacheRegistry.remove( filename );

                            // Make sure changes are saved
                            lastChangeTime = System.currentTimeMillis();
                            // LOADED is broadcast with the merged file's name, not with
                            // currentFilename.
                            broadcastLoaded(filename);
                        }
                    }

                    // Simple switch to the loaded cache
                    else
                    if ( filename.equals(currentFilename) )
                    {
                        // Only a load of currentFilename is switched to. With true, the entries of
                        // the map in use until now are merged into the registered one.
                        switchCache( filename,true );

                        // If this is a pending file then drop indicator now that we're done with it
                        if ( filename.equals(pendingFilename) )
                            pendingFilename = "";

                        // Let caller know how to get the new cache
                        lastChangeTime = System.currentTimeMillis();
                        // The change time is bumped so the merged result is written by the next
                        // saveIfChanged.
                        broadcastLoaded(filename);

                        // Clear the load indicator
                        loadingFilename = "";
                    }
                }
            }

            // Loading a cache file has been cancelled
            else if ( "com.torvalin.djlilyalanwalker.AudioCacheLoader.broadcast.CANCELLED".equals(action) )
            {
                String filename = intent.getStringExtra( "com.torvalin.djlilyalanwalker.extra.FILENAME" );

                if ( filename != null && filename.equals(loadingFilename) )
                {
                    broadcastCancelled(filename);

                    // Clear the load indicator
                    loadingFilename = "";
                }
            }

            // The cache file to load was not found
            else if ( "com.torvalin.djlilyalanwalker.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action) )
            {
                String filename = intent.getStringExtra( "com.torvalin.djlilyalanwalker.extra.FILENAME" );

                boolean bMerge = intent.getBooleanExtra("com.torvalin.djlilyalanwalker.extra.MERGE_AND_DELETE",false);

                // When merging, just remember the file is missing
                if ( bMerge )
                {
                    // A missing merge source is only flagged, so isMarkedNotFound reports it from
                    // now on. loadingFilename is left unchanged.
                    markNotFound( AudioCacheService.this, filename );
                }

                else
                if ( filename != null && filename.equals(loadingFilename) )
                {
                    broadcastError();

                    // Clear the load indicator
                    loadingFilename = "";
                }
            }

            // Loading a cache file has failed
            else if ( "com.torvalin.djlilyalanwalker.AudioCacheLoader.broadcast.ERROR".equals(action) )
            {
                String filename = intent.getStringExtra( "com.torvalin.djlilyalanwalker.extra.FILENAME" );

                boolean bMerge = intent.getBooleanExtra("com.torvalin.djlilyalanwalker.extra.MERGE_AND_DELETE",false);

                // Errors while merging are ignored
                if ( !bMerge && filename != null && filename.equals(loadingFilename) )
                {
                    broadcastError();

                    // Clear the load indicator
                    loadingFilename = "";
                }
            }
        }
    }


    // Receives the broadcasts sent by AudioCacheUpdater
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            // What type of broadcast is this
            String action = intent.getAction();

            // A downloaded item has been recorded in its cache file
            if ( "com.torvalin.djlilyalanwalker.AudioCacheUpdater.broadcast.SAVED".equals(action) )
            {
                String key = intent.getStringExtra( "com.torvalin.djlilyalanwalker.extra.KEY" );

                if ( key != null && key.length() > 0 )
                {
                    String path = intent.getStringExtra( "com.torvalin.djlilyalanwalker.extra.PATH" );

                    // Handle optional autoplay
                    if ( intent.getBooleanExtra( "com.torvalin.djlilyalanwalker.extra.AUTOPLAY", false ) )
                    {
                        // Attempt to start the file. If play-on-finish intent was set to null, don't do anything.
                        PendingIntent autoPlayIntent = intent.getParcelableExtra( "com.torvalin.djlilyalanwalker.extra.AUTOPLAY_INTENT" );
                        if ( autoPlayIntent != null )
                            try{ autoPlayIntent.send(); }catch( PendingIntent.CanceledException e ){}
                    }

                    // If we were waiting for this file to download, it is no longer active
                    if ( isDownloading(key) )
                    {
                        // Only keys tracked by isDownloading give back an activeDownloads count;
                        // others only get the DOWNLOADED broadcast.
                        if ( downloadingUris != null )
                        {
                            downloadingUris.remove(key);
                            if ( downloadingUris.isEmpty() )
                                downloadingUris = null;
                        }

                        broadcastDownloaded(key,path);

                        // Be sure to update notification
                        --activeDownloads;

                        if ( activeDownloads <= 0 )
                        {
                            activeDownloads = 0;

                            // Save the cache when all downloads complete
                            saveIfChanged();

                            // Take down notification
                            stopForeground(true);
                        }

                        // Both paths broadcast DOWNLOADED exactly once; this return keeps the
                        // tracked case from sending a second one.
                        return;
                    }

                    broadcastDownloaded(key,path);
                }
            }

            // Recording a downloaded item has been cancelled
            else if ( "com.torvalin.djlilyalanwalker.AudioCacheUpdater.broadcast.CANCELLED".equals(action) )
            {
                String key = intent.getStringExtra( "com.torvalin.djlilyalanwalker.extra.KEY" );

                // Only act if we were waiting for this file to download
                if ( key != null && key.length()>0 && isDownloading(key) )
                {
                    // Cancels and errors for untracked keys are ignored entirely. Neither case
                    // sends a broadcast to listeners.
                    if ( downloadingUris != null )
                    {
                        downloadingUris.remove(key);
                        if ( downloadingUris.isEmpty() )
                            downloadingUris = null;
                    }

                    // Be sure to update notification
                    --activeDownloads;

                    if ( activeDownloads <= 0 )
                    {
                        activeDownloads = 0;

                        // Save the cache when all downloads complete
                        saveIfChanged();

                        // Take down notification
                        stopForeground(true);
                    }

                }
            }

            // Recording a downloaded item has failed
            else if ( "com.torvalin.djlilyalanwalker.AudioCacheUpdater.broadcast.ERROR".equals(action) )
            {
                String key = intent.getStringExtra( "com.torvalin.djlilyalanwalker.extra.KEY" );

                // Only act if we were waiting for this file to download
                if ( key != null && key.length()>0 && isDownloading(key) )
                {
                    if ( downloadingUris != null )
                    {
                        downloadingUris.remove(key);
                        if ( downloadingUris.isEmpty() )
                            downloadingUris = null;
                    }

                    // Be sure to update notification
                    --activeDownloads;

                    if ( activeDownloads <= 0 )
                    {
                        activeDownloads = 0;

                        // Save the cache when all downloads complete
                        saveIfChanged();

                        // Take down notification
                        stopForeground(true);
                    }

                }
            }
        }
    }
}
