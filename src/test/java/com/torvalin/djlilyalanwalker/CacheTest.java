/*
 * Tests the audio cache end to end with Robolectric. AppHost drives Audio566588,
 * AudioCacheService, FileDownloader and the cache saver and loader, and a LoopbackServer on
 * localhost:8765 serves a 40000-byte track. Most tests open the screen, choose an entry from row
 * 3's long-press menu, and run the host until the started services are done. They then check the
 * cache item's status, the files on disk and whether the foreground state stopped. The last two
 * tests exercise AudioCacheMap and the saver/loader round trip directly.
 */
package com.torvalin.djlilyalanwalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * The tests expect row 3 of the screen to hold this entry, and the server serves its path.
     */
    private static final String REMOTE = "http://localhost:8765/remote_track.wav";
    private LoopbackServer server;
    private AppHost host;
    private ActivityController<Audio566588> controller;
    private AudioCacheService cache;

    @Before
    public void serve() throws Exception {
        // The server is set up before AppHost resets the process state; 60 s media keeps playback
        // from ending during a test.
        server = new LoopbackServer().page("/remote_track.wav", 200, "audio/wav", new byte[40000]);
        host = new AppHost();
        AppHost.mediaLasting(60000);
    }

    @After
    public void stop() {
        server.close();
    }

    private void start() {
        // setup() drives the screen through resume. run() then delivers every intent started
        // meanwhile, and the cache is fetched from the host so it is the same running instance.
        controller = Robolectric.buildActivity(Audio566588.class).setup();
        host.run();
        cache = host.service(AudioCacheService.class);
    }

    private void choose(String title) {
        // Always targets row 3; when no entry has that title, contextItem returns null and null is
        // passed on.
        controller.get().onContextItemSelected(AppHost.contextItem(controller.get(), 3, title));
    }

    private void writeCacheFile(String name, AudioCacheMap map) throws Exception {
        // Stores the map's JSON in app-private storage, where the tests then expect the service to
        // load it.
        try (OutputStream out = host.app.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(map.toJson().toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void downloadATrack() {
        start();
        choose("Download");
        // The foreground notification is up as soon as the download is queued, before the host
        // runs the downloader.
        assertNotNull(shadowOf(cache).getLastForegroundNotification());
        assertFalse(shadowOf(cache).isForegroundStopped());
        host.run();
        CacheItem item = cache.getItem(REMOTE);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.downloaded);
        // The file length equals the 40000 bytes the server sent.
        assertEquals(40000, new File(cache.getFilePath(REMOTE)).length());
        assertTrue(host.app.getFileStreamPath("audio_cache.dat").exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
        // Once the file is downloaded, the menu no longer offers Download.
        assertTrue(AppHost.contextItem(controller.get(), 3, "Download") == null);
        // Asking again for a finished download must not bring the service back to the foreground.
        cache.download(REMOTE);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFileWhenDone() {
        start();
        choose("Download and play");
        host.run();
        AudioService service = host.service(AudioService.class);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Remote Track", service.getCurrentItem().title);
        // Playback comes from the cached file rather than a stream once the download is done.
        assertFalse(service.isStreaming());
    }

    @Test
    public void cancelARunningDownload() throws Exception {
        // The gate holds back the 200000-byte body until it is counted down.
        CountDownLatch gate = new CountDownLatch(1);
        server.gated("/remote_track.wav", new byte[200000], gate);
        start();
        FileDownloader downloader = host.service(FileDownloader.class);
        Looper worker = AppHost.worker(downloader);
        // Pausing the worker looper lets the test learn the target path before the download
        // starts; after unPause, runUntil waits until the partial file exists and the status is
        // DOWNLOADING.
        shadowOf(worker).pause();
        choose("Download");
        host.run();
        String path = cache.getFilePath(REMOTE);
        shadowOf(worker).unPause();
        host.runUntil(() -> new File(path + ".part").exists() && cache.getItem(REMOTE).status == CacheItem.Status.DOWNLOADING);
        // Releases the gate after 300 ms so the blocked transfer can end after the cancel has been
        // chosen.
        new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            gate.countDown();
        }).start();
        choose("Cancel download");
        host.run();
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(REMOTE).status);
        // Cancelling removes both the final file and the partial file.
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteADownloadedTrack() {
        start();
        choose("Download");
        host.run();
        String path = cache.getFilePath(REMOTE);
        choose("Delete download");
        // The delete finishes on another thread, hence runUntil; afterwards the entry is READY
        // again.
        host.runUntil(() -> !new File(path).exists() && !cache.getItem(REMOTE).downloaded);
        assertEquals(CacheItem.Status.READY, cache.getItem(REMOTE).status);
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceIsDestroyedStillClearsTheTrack() {
        start();
        choose("Download");
        host.run();
        String path = cache.getFilePath(REMOTE);
        // Keeps the map itself because the service is destroyed next; the delete must still clear
        // the entry in this map.
        AudioCacheMap map = cache.cacheMap;
        choose("Delete download");
        cache.onDestroy();
        host.runUntil(() -> !new File(path).exists() && !map.getItem(REMOTE).downloaded);
    }

    @Test
    public void resetATracksPosition() {
        start();
        // Reset position sets the stored value to 0 at once, before the host runs.
        cache.setEntryValue(REMOTE, 5000);
        choose("Reset position");
        assertEquals(0, cache.getItem(REMOTE).value);
        host.run();
        choose("Play");
        host.run();
        // Plays for 3 s and then resets; a position under 1000 ms shows that the playing track was
        // moved back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        choose("Reset position");
        host.run();
        assertTrue(host.service(AudioService.class).getCurrentPosition() < 1000);
    }

    @Test
    public void theScreensCacheIsMergedIntoTheAppCacheAndDeleted() throws Exception {
        // An old per-screen cache holding position 1234 for the remote track.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setEntryValue(REMOTE, 1234);
        writeCacheFile("Audio566588_cache.dat", old);
        start();
        File file = host.app.getFileStreamPath("Audio566588_cache.dat");
        // The old file is deleted once merged, its value appears in the app cache, and its name is
        // marked not found.
        host.runUntil(() -> !file.exists());
        assertEquals(1234, AudioCacheService.getRegisteredCache("audio_cache.dat").getItem(REMOTE).value);
        assertTrue(AudioCacheService.isMarkedNotFound(host.app, "Audio566588_cache.dat"));
    }

    @Test
    public void syncClearsTheFlagOfAnEntryWhoseFileIsGone() throws Exception {
        // An entry flagged as downloaded whose file path does not exist.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.setFilePath(REMOTE, "/gone/remote_track.wav");
        saved.setItemFlag(REMOTE, true);
        saved.setItemStatus(REMOTE, CacheItem.Status.DOWNLOADED);
        writeCacheFile("audio_cache.dat", saved);
        start();
        assertTrue(cache.getItem(REMOTE).downloaded);
        // Pausing, stopping and restarting the screen leads to a sync that clears the flag.
        controller.pause().stop();
        controller.restart();
        host.runUntil(() -> !cache.getItem(REMOTE).downloaded);
    }

    @Test
    public void theDownloaderRefusesAPageAndAnErrorStatus() {
        // An HTML page and a 404 both end in ERROR, leave no file and stop the foreground state.
        server.page("/page.html", "text/html", "<html></html>");
        AudioCacheService service = host.service(AudioCacheService.class);
        service.download("http://localhost:8765/page.html");
        service.download("http://localhost:8765/missing.wav");
        host.run();
        assertEquals(CacheItem.Status.ERROR, service.getItem("http://localhost:8765/page.html").status);
        assertEquals(CacheItem.Status.ERROR, service.getItem("http://localhost:8765/missing.wav").status);
        assertFalse(new File(service.getFilePath("http://localhost:8765/page.html")).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void mapMergeStatusChangesAndSizeLimit() {
        ArrayList<String> changes = new ArrayList<>();
        // Capacity 2: after b and c are added, a is dropped and c is kept. The callback receives
        // "key=STATUS" for each change. Merging copies the flag and file name, and a later merge
        // with the flag false leaves a ready.
        AudioCacheMap map = new AudioCacheMap(2, null);
        map.setStatusCallback((key, status) -> changes.add(key + "=" + status));
        map.setItemStatus("a", CacheItem.Status.QUEUED);
        assertEquals("[a=QUEUED]", changes.toString());
        AudioCacheMap other = new AudioCacheMap(2, null);
        other.setItemFlag("a", true);
        other.setFilePath("a", "/x/a.wav");
        map.mergeFrom(other);
        assertTrue(map.isReady("a"));
        assertEquals("a.wav", map.getFileName("a"));
        other.setItemFlag("a", false);
        map.mergeFrom(other);
        assertTrue(map.isReady("a"));
        map.setEntryValue("b", 1);
        map.setEntryValue("c", 2);
        assertFalse(map.hasEntry("a"));
        assertTrue(map.hasEntry("c"));
    }

    @Test
    public void saverAndLoaderRoundTrip() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setFilePath(REMOTE, "/x/remote.wav");
        map.setItemFlag(REMOTE, true);
        map.setItemStatus(REMOTE, CacheItem.Status.DOWNLOADED);
        map.setEntryValue(REMOTE, 42);
        // The map is saved under round.dat, then unregistered, then loaded back. The loaded entry
        // keeps status, flag and value, and its file name is the last path segment, "remote.wav".
        AudioCacheService.registerCache("round.dat", map);
        host.app.startService(new Intent(host.app, AudioCacheSaver.class).putExtra(AudioCacheWorker.EXTRA_FILENAME, "round.dat"));
        host.run();
        AudioCacheService.registerCache("round.dat", null);
        host.app.startService(new Intent(host.app, AudioCacheLoader.class).putExtra(AudioCacheWorker.EXTRA_FILENAME, "round.dat"));
        host.run();
        CacheItem loaded = AudioCacheService.getRegisteredCache("round.dat").getItem(REMOTE);
        assertEquals(CacheItem.Status.DOWNLOADED, loaded.status);
        assertTrue(loaded.downloaded);
        assertEquals("remote.wav", loaded.fileName);
        assertEquals(42, loaded.value);
    }
}
