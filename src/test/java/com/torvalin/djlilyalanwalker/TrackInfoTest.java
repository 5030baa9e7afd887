/*
 * Tests the "Track info" context action. Each test starts a LoopbackServer and the activity, then
 * selects the item for a list position through AppHost.contextItem. It waits for the result dialog
 * and reads its text views. Bundled and remote tracks get their fields from metadata registered on
 * ShadowMediaMetadataRetriever, while the stream at position 4 reads a status page served by the
 * loopback server. Further tests cover cancelling the lookup, surviving an activity recreation,
 * and StreamMetadata.parse called directly.
 */
package com.torvalin.djlilyalanwalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The fields are read in order as current listeners, status, peak, max, unique and bitrate,
     * and the rest is the song. So 5,1,12,100,4,128 gives "Listeners: 5 (4 unique)", peak 12, max
     * 100 and 128 kbps, with status 1 shown as online.
     */
    private static final String STATUS = "<html><body>5,1,12,100,4,128,Some Artist - Some Song</body></html>";
    private LoopbackServer server;
    private AppHost host;
    private ActivityController<Audio566588> controller;

    @Before
    public void start() throws Exception {
        server = new LoopbackServer();
        host = new AppHost();
        controller = Robolectric.buildActivity(Audio566588.class).setup();
        host.run();
    }

    @After
    public void stop() {
        // This releases the server that start() opened for this test.
        server.close();
    }

    /**
     * The wait checks for the support AlertDialog class, which the framework ProgressDialog shown
     * first is not, so it ends only when the result dialog appears.
     */
    private Dialog showTrackInfo(int position) {
        controller.get().onContextItemSelected(AppHost.contextItem(controller.get(), position, "Track info"));
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Hidden views, whether GONE or INVISIBLE, return null, so tests can assert a field is
        // absent with assertNull.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void aBundledTracksDetails() throws Exception {
        // This keys descriptor-based sources as "asset@" plus their offset. Metadata registered
        // under the bundled file's own start offset is then what the retriever returns when the
        // asset is opened by descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        long offset = host.app.getAssets().openFd("audio/track_one.wav").getStartOffset();
        DataSource source = DataSource.toDataSource("asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "First Light");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Dialog dialog = showTrackInfo(0);
        assertEquals("First Light", text(dialog, R.id.title_text));
        assertEquals("The Band", text(dialog, R.id.artist_text));
        assertEquals("2024", text(dialog, R.id.year_text));
        // No album was registered, so both the album text and its heading are hidden.
        assertNull(text(dialog, R.id.album_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_heading).getVisibility());
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals("A short bundled track.", text(dialog, R.id.description_text));
    }

    @Test
    public void aRemoteTracksDetailsFromItsUri() {
        String uri = "http://localhost:8765/remote_track.wav";
        // Remote metadata is keyed by the URI string itself. The title is asserted even though no
        // title metadata is registered for it.
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Far Away");
        Dialog dialog = showTrackInfo(3);
        assertEquals("Remote Track", text(dialog, R.id.title_text));
        assertEquals("Far Away", text(dialog, R.id.album_text));
        assertNull(text(dialog, R.id.artist_text));
    }

    @Test
    public void aLiveStreamShowsItsSongAndListeners() {
        server.page("/7.html", "text/html", STATUS);
        Dialog dialog = showTrackInfo(4);
        String newLine = System.getProperty("line.separator");
        // The expected text is built with the platform line separator so it matches on any host.
        // The song from the status page follows the stream name after a blank line.
        assertEquals("Live Stream" + newLine + newLine + "Some Artist - Some Song", text(dialog, R.id.title_text));
        assertEquals("Stream is online" + newLine + "Listeners: 5 (4 unique)" + newLine + "Peak listeners: 12"
                + newLine + "Max listeners: 100" + newLine + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void aStreamWithoutAStatusPageShowsItsTitleAlone() {
        // With no /7.html page registered, the status lookup yields nothing, so only the stream
        // name shows and the listener block stays hidden.
        Dialog dialog = showTrackInfo(4);
        assertEquals("Live Stream", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLookup() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        // The status reply is tied to the latch, which is counted down only after the cancel has
        // been checked, so the lookup is still pending when the progress dialog is cancelled.
        server.gated("/7.html", STATUS.getBytes("UTF-8"), gate);
        controller.get().onContextItemSelected(AppHost.contextItem(controller.get(), 4, "Track info"));
        host.run();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        progress.cancel();
        host.run();
        assertNull(controller.get().trackInfoTask);
        gate.countDown();
        // The short sleep gives the background lookup time to finish once released. The final
        // check then shows its late result opens no dialog.
        Thread.sleep(300);
        host.run();
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void theDialogSurvivesARecreation() {
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8765/remote_track.wav",
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Someone");
        showTrackInfo(3);
        // The dialog must be showing again after the activity is destroyed and rebuilt, with the
        // same title and artist.
        controller.recreate();
        host.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Remote Track", text(dialog, R.id.title_text));
        assertEquals("Someone", text(dialog, R.id.artist_text));
    }

    @Test
    public void statusPageParsing() {
        StreamMetadata metadata = StreamMetadata.parse("<HTML><meta http-equiv=\"Pragma\"><body>1,0,2,3,4,64,A, B, C</body></html>");
        assertEquals(1, metadata.currentListeners);
        assertEquals(0, metadata.streamStatus);
        assertEquals(64, metadata.bitrate);
        // Only the first six commas split fields, so commas inside the song are kept.
        assertEquals("A, B, C", metadata.getCurrentSong());
        assertNull(StreamMetadata.parse("<html><body>Not found</body></html>"));
        // This input has a non-numeric first field and no body tag, and also parses to null.
        assertNull(StreamMetadata.parse("x,1,2,3,4,5,song"));
    }
}
