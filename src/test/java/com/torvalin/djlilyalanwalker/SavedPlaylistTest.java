/*
 * Exercises the playlist manager service that expands the bundled arrays into a playlist, fetching
 * the M3U served on loopback, and then saves, loads, refreshes or cancels it. Each test serves the
 * M3U before starting, and some replace it mid-test to reveal whether a later launch re-expanded
 * or read the saved file. Status comes from the manager's stored status, and
 * Audio566588_playlist.json is read, restamped or overwritten directly. The last tests drive
 * Playlist.Store and the M3U and PLS parsers without the activity.
 */
package com.torvalin.djlilyalanwalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** The test network's arrays hold a playlist file, so the playlist is expanded and saved. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc001")
public class SavedPlaylistTest {
    /**
     * Intent actions are PREFIX plus a name; without its trailing dot it is the preferences file
     * holding STATUS.
     */
    private static final String PREFIX = "com.torvalin.djlilyalanwalker.Audio566588.PlaylistManager.";
    private static final String M3U = "#EXTM3U\n#EXTINF:3,Served One\nserved_one.wav\n"
            + "#EXTINF:4,Served Two\nhttp://localhost:8765/served_two.wav\n";
    private LoopbackServer server;
    private AppHost host;

    @Before
    public void serve() throws Exception {
        server = new LoopbackServer().page("/playlist.m3u", "audio/x-mpegurl", M3U);
    }

    @After
    public void stop() {
        // Closing frees port 8765 so the next test's server can bind it.
        server.close();
    }

    private ActivityController<Audio566588> start() {
        host = new AppHost();
        ActivityController<Audio566588> controller = Robolectric.buildActivity(Audio566588.class).setup();
        host.run();
        return controller;
    }

    private static ArrayList<String> rows(Audio566588 activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        // A 3000-pixel height lays out every row as a child so all titles are read.
        list.layout(0, 0, 1000, 3000);
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private static boolean spinning(Audio566588 activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The refresh item's expanded action view is the spinner.
        return toolbar.getMenu().findItem(R.id.refresh).isActionViewExpanded();
    }

    private PlaylistStatus status() {
        return Audio566588_PlaylistManager.readStatus(host.app);
    }

    @Test
    public void firstStartExpandsTheTracksAndSavesThem() {
        host = new AppHost();
        Audio566588 activity = Robolectric.buildActivity(Audio566588.class).setup().get();
        // After a single step the expansion is still running with the spinner shown; a full run
        // finishes it.
        host.step();
        assertTrue(spinning(activity));
        host.run();
        assertFalse(spinning(activity));
        // The bundled Track One is followed by the two tracks read from the M3U.
        assertEquals(Arrays.asList("Track One", "Served One", "Served Two"), rows(activity));
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(host.app.getFileStreamPath("Audio566588_playlist.json").exists());
        assertEquals("http://localhost:8765/served_one.wav", Audio566588_PlaylistManager.getCurrentPlaylist().getUri(1));
    }

    @Test
    public void aFreshSavedPlaylistIsLoadedAndAStaleOneExpandedAgain() throws Exception {
        start();
        server.page("/playlist.m3u", "audio/x-mpegurl", "#EXTINF:1,Newer\nnewer.wav\n");
        // Newer content is served, yet the rows stay the same, so a fresh saved file is loaded
        // instead of expanded again.
        Audio566588 later = start().get();
        assertEquals(Arrays.asList("Track One", "Served One", "Served Two"), rows(later));

        File file = host.app.getFileStreamPath("Audio566588_playlist.json");
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Backdating the stamp by 25 hours makes the saved file stale, so the next launch expands
        // again and gets Newer.
        long old = System.currentTimeMillis() - 25 * 60 * 60 * 1000L;
        // Only the first timestamp field's digits are replaced.
        Files.write(file.toPath(), json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + old)
                .getBytes(StandardCharsets.UTF_8));
        Audio566588 stale = start().get();
        assertEquals(Arrays.asList("Track One", "Newer"), rows(stale));
    }

    @Test
    public void refreshExpandsAgainAndTheListFollows() {
        Audio566588 activity = start().get();
        server.page("/playlist.m3u", "audio/x-mpegurl", "#EXTINF:1,Newer\nnewer.wav\n");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        host.run();
        assertEquals(Arrays.asList("Track One", "Newer"), rows(activity));
    }

    @Test
    public void recreationOrReopeningKeepsTheExpandedList() {
        ActivityController<Audio566588> controller = start();
        controller.recreate();
        host.run();
        assertEquals(Arrays.asList("Track One", "Served One", "Served Two"), rows(controller.get()));
        Audio566588 reopened = Robolectric.buildActivity(Audio566588.class).setup().get();
        host.run();
        assertEquals(Arrays.asList("Track One", "Served One", "Served Two"), rows(reopened));
    }

    @Test
    public void anExpansionThatEndsAfterTheScreenStopsReachesThePlayer() {
        ActivityController<Audio566588> controller = start();
        server.page("/playlist.m3u", "audio/x-mpegurl", "#EXTINF:1,Newer\nnewer.wav\n");
        controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        // The screen stops before the host runs, yet the expansion still reaches the service,
        // whose item 1 becomes Newer.
        controller.pause().stop();
        host.run();
        assertEquals("Newer", host.service(AudioService.class).getPlaylist().getItem(1).title);
    }

    @Test
    public void aBundledTracksInfoIsRestoredInANewProcessBeforeThePlaylistLoads() {
        ActivityController<Audio566588> controller = start();
        controller.get().onContextItemSelected(AppHost.contextItem(controller.get(), 0, "Track info"));
        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        // A new AppHost with only the saved state stands for a new process.
        host = new AppHost();
        Audio566588 restored = Robolectric.buildActivity(Audio566588.class).setup(state).get();
        // Android restores the progress dialog (DIALOG_GETTING_TRACK_INFO, 3) that was showing;
        // Robolectric leaves that to the test.
        restored.onPrepareDialog(3, restored.onCreateDialog(3));
        // Runs until the info alert replaces the progress dialog; its title shows Track One.
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
        assertEquals("Track One", title.getText().toString());
    }

    @Test
    public void stopSavesAnUnsavedPlaylistAndRestartReadsTheStatus() {
        ActivityController<Audio566588> controller = start();
        // Forces the stored status to EXPANDED, which makes stopping start a SAVE.
        host.app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDED").commit();
        controller.pause().stop();
        assertEquals(PREFIX + "action.SAVE", shadowOf(host.app).peekNextStartedService().getAction());
        host.run();
        assertEquals(PlaylistStatus.SAVED, status());
        controller.restart();
        // With SAVED stored, a restart starts LOAD.
        assertEquals(PREFIX + "action.LOAD", shadowOf(host.app).peekNextStartedService().getAction());
        host.run();
        assertEquals(PlaylistStatus.SAVED, status());
        controller.pause().stop();
        host.app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDED").commit();
        controller.restart();
        // With EXPANDED forced again while stopped, the restart starts EXPAND.
        assertEquals(PREFIX + "action.EXPAND", shadowOf(host.app).peekNextStartedService().getAction());
    }

    @Test
    public void anUnreadablePlaylistFileStopsTheSpinnerWithAnError() {
        // With no server the fetch fails: status ERROR_EXPANDING, no spinner, no rows.
        server.close();
        host = new AppHost();
        Audio566588 activity = Robolectric.buildActivity(Audio566588.class).setup().get();
        host.run();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertFalse(spinning(activity));
        assertEquals(0, rows(activity).size());
    }

    /** Hands the manager the intent, then CANCEL before its worker gets to it. */
    private void runCancelled(Intent intent) throws Exception {
        Audio566588_PlaylistManager manager = host.service(Audio566588_PlaylistManager.class);
        Looper worker = AppHost.worker(manager);
        // Pausing the worker looper queues both commands, start ids 1 and 2, before either is
        // handled.
        shadowOf(worker).pause();
        manager.onStartCommand(intent, 0, 1);
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 2);
        shadowOf(worker).unPause();
        shadowOf(worker).idle();
    }

    @Test
    public void cancelEndsALoadOrAnExpansionWithNoPlaylist() throws Exception {
        // The first launch leaves a saved file for the cancelled load to target.
        start();
        host = new AppHost();
        runCancelled(Audio566588_PlaylistManager.createLoadIntent(host.app, "Audio566588_playlist.json"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertNull(Audio566588_PlaylistManager.getCurrentPlaylist());

        host = new AppHost();
        // Starts from an empty playlist; after the cancelled expansion it is still empty.
        Audio566588_PlaylistManager.setCurrentPlaylist(new Playlist.Builder("id", "title").build());
        runCancelled(new Intent(PREFIX + "action.EXPAND")
                .putExtra("com.torvalin.djlilyalanwalker.PlaylistManager.extra.FILES_RES_ID", R.array.Audio566588_track_files)
                .putExtra("com.torvalin.djlilyalanwalker.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio566588_track_titles)
                .putExtra("com.torvalin.djlilyalanwalker.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio566588_track_descriptions)
                .putExtra("com.torvalin.djlilyalanwalker.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio566588_track_types));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertEquals(0, Audio566588_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void aSavedFileThatCannotBeReadIsAnError() throws Exception {
        host = new AppHost();
        // Invalid JSON in the saved file gives ERROR_LOADING.
        try (FileOutputStream out = host.app.openFileOutput("Audio566588_playlist.json", Context.MODE_PRIVATE)) {
            out.write("{not json".getBytes(StandardCharsets.UTF_8));
        }
        host.app.startService(Audio566588_PlaylistManager.createLoadIntent(host.app, "Audio566588_playlist.json"));
        host.run();
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void storeRoundTripKeepsTracksModesAndPosition() throws Exception {
        Playlist.Builder builder = new Playlist.Builder("list", "Title");
        builder.setTracks(new String[] {"a.wav", "http://localhost/b.wav", "http://localhost/live"},
                new String[] {"A", "B", "Live"}, new String[] {"da", "db", "dl"}, new String[] {"audio", "audio", "stream"});
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist playlist = builder.build();
        // Index 2 is the entry of type "stream", read back as a live stream.
        playlist.setCurrentIndex(2);
        playlist.items.get(0).artist = "Artist";
        host = new AppHost();
        new Playlist.Store(playlist).save(host.app, "list.json");
        Playlist.Store store = new Playlist.Store();
        store.load(host.app, "list.json");
        Playlist loaded = new Playlist(store, host.app);
        assertEquals("list", loaded.id);
        assertEquals(3, loaded.size());
        assertEquals("Artist", loaded.getItem(0).artist);
        assertTrue(loaded.getItem(2).mediaType.isLiveStream());
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(playlist.shuffleOrder, loaded.shuffleOrder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        // Saving stamps the store with the current time, so it is under a minute old.
        assertTrue(System.currentTimeMillis() - store.timestampMillis < 60000);
    }

    @Test
    public void playlistFilesListTheirTracks() throws Exception {
        URL base = new URL("http://localhost:8765/lists/a.m3u");
        // The blank line and "# note" are skipped; one.mp3 resolves against /lists/, and an entry
        // with no EXTINF takes its URI as title.
        ArrayList<AudioItem> m3u = Playlist.Builder.parseM3u(base, new ArrayList<>(Arrays.asList(
                "#EXTM3U", "#EXTINF:10,First", "one.mp3", "", "# note", "http://other/two.mp3")));
        assertEquals(2, m3u.size());
        assertEquals("First", m3u.get(0).title);
        assertEquals("http://localhost:8765/lists/one.mp3", m3u.get(0).uri);
        assertEquals("http://other/two.mp3", m3u.get(1).title);

        ArrayList<AudioItem> pls = Playlist.Builder.parsePls(base, new ArrayList<>(Arrays.asList(
                "[playlist]", "File2=/two.mp3", "Title2=Second", "File1=one.mp3", "NumberOfEntries=2")));
        assertEquals(2, pls.size());
        assertEquals("http://localhost:8765/lists/one.mp3", pls.get(0).uri);
        assertEquals("one.mp3", pls.get(0).title);
        assertEquals("http://localhost:8765/two.mp3", pls.get(1).uri);
        assertEquals("Second", pls.get(1).title);
    }
}
