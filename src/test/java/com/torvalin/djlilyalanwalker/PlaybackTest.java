/*
 * Drives the playlist screen and checks AudioService through row taps, context and options menu
 * choices, seek bar changes and a launching intent. Before each test a fresh AppHost and activity
 * are built, with media lasting 60 seconds, and the service is fetched once the host has run. Time
 * moves only through idleFor on the main looper, so position and blink assertions depend on the
 * exact amounts idled. Titles follow row order: Track One is row 0, Track Two row 1, Track Three
 * row 2.
 */
package com.torvalin.djlilyalanwalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private AppHost host;
    private Audio566588 activity;
    private AudioService service;

    @Before
    public void start() {
        host = new AppHost();
        // 60000 ms is why the total reads "1:00" and the seek bar max is 60000.
        AppHost.mediaLasting(60000);
        activity = Robolectric.buildActivity(Audio566588.class).setup().get();
        host.run();
        // Fetched only after host.run, once startup work has been carried through.
        service = host.service(AudioService.class);
    }

    /**
     * Clicks the child at the position, so row position must equal child index, which holds only
     * while the list is unscrolled.
     */
    private void tapRow(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.getChildAt(position).performClick();
        host.run();
    }

    /**
     * Advances the main looper clock, running delayed posts that fall due within the given
     * milliseconds.
     */
    private void idleFor(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void tappingARowPlaysItsTrack() {
        tapRow(1);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Track Two", service.getCurrentItem().title);
        assertEquals("Track Two", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(60000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        // 3500 ms shows as "0:03", so the display truncates to whole seconds instead of rounding.
        idleFor(3500);
        assertEquals("0:03", text(R.id.time_current));
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertTrue(list.getChildAt(1).isSelected());
        assertFalse(list.getChildAt(0).isSelected());
    }

    @Test
    public void aRemoteTrackIsStreamedFromItsUrl() {
        tapRow(3);
        assertEquals(AudioService.State.Playing, service.getState());
        assertTrue(service.isStreaming());
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        tapRow(0);
        activity.findViewById(R.id.pause).performClick();
        host.run();
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        View time = activity.findViewById(R.id.time_current);
        // The time blinks while paused: hidden after 500 ms, shown again after another 500 ms.
        idleFor(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idleFor(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        activity.findViewById(R.id.play).performClick();
        host.run();
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Track One", service.getCurrentItem().title);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        idleFor(3000);
        // Tapping another row after pausing starts the new track near zero instead of carrying
        // over the 3 s position.
        activity.findViewById(R.id.pause).performClick();
        tapRow(2);
        assertEquals("Track Three", service.getCurrentItem().title);
        assertTrue(service.getCurrentPosition() < 1000);
    }

    private void choose(int position, String title) {
        // The menu item is looked up by its title for the given row, then host.run lets the
        // resulting work finish.
        activity.onContextItemSelected(AppHost.contextItem(activity, position, title));
        host.run();
    }

    @Test
    public void theTrackMenuPlaysPausesAndStops() {
        choose(1, "Play");
        assertEquals("Track Two", service.getCurrentItem().title);
        idleFor(3000);
        choose(1, "Pause");
        assertEquals(AudioService.State.Paused, service.getState());
        // While paused, neither Pause nor Play from the start is offered, and contextItem gives
        // null for an entry that is not offered.
        assertEquals(null, AppHost.contextItem(activity, 1, "Pause"));
        assertEquals(null, AppHost.contextItem(activity, 1, "Play from the start"));
        choose(1, "Play");
        assertEquals(AudioService.State.Playing, service.getState());
        // Play after pausing resumes where the track stopped, at or past the 3000 ms idled.
        assertTrue(service.getCurrentPosition() >= 3000);
        choose(1, "Play from the start");
        assertTrue(service.getCurrentPosition() < 1000);
        choose(1, "Stop");
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(null, AppHost.contextItem(activity, 1, "Stop"));
    }

    @Test
    public void stopFromTheMenu() {
        tapRow(0);
        idleFor(2000);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.run();
        assertEquals(AudioService.State.Stopped, service.getState());
        // Stopping resets the displayed position to 0:00.
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void nextAndPreviousWhilePlaying() {
        tapRow(0);
        activity.findViewById(R.id.next).performClick();
        host.run();
        assertEquals("Track Two", service.getCurrentItem().title);
        activity.findViewById(R.id.prev).performClick();
        // Two prev clicks from Track Two end on Track One, so prev on the first track does not
        // wrap while repeat is off.
        activity.findViewById(R.id.prev).performClick();
        host.run();
        assertEquals("Track One", service.getCurrentItem().title);
        activity.findViewById(R.id.indicator_repeat).performClick();
        activity.findViewById(R.id.indicator_repeat).performClick();
        // The two repeat clicks reach repeat-all, so prev from Track One now wraps to the last
        // entry, Live Stream.
        activity.findViewById(R.id.prev).performClick();
        host.run();
        assertEquals("Live Stream", service.getCurrentItem().title);
        activity.findViewById(R.id.indicator_shuffle).performClick();
        activity.findViewById(R.id.next).performClick();
        host.run();
        Playlist playlist = service.getPlaylist();
        // With shuffle on, next lands on the playlist index stored at position 1 of shuffleOrder.
        assertEquals(playlist.shuffleOrder.get(1), Integer.valueOf(playlist.getCurrentIndex()));
        assertEquals(AudioService.State.Playing, service.getState());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        tapRow(0);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; 30000 ms reads "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.run();
        assertEquals(30000, service.getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shareActionSharesTheNowPlayingLine() {
        tapRow(2);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("text/plain", shared.getType());
        assertEquals("Listening to Track Three", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void autoPlayTrackFromTheLaunchingIntent() {
        // A separate host supplies the context for the launch intent; AutoPlayTrack 2 is the
        // zero-based row, which is Track Three.
        AppHost other = new AppHost();
        Intent launch = new Intent(other.app, Audio566588.class).putExtra("AutoPlayTrack", 2);
        Audio566588 launched = Robolectric.buildActivity(Audio566588.class, launch).setup().get();
        other.run();
        AudioService playing = other.service(AudioService.class);
        assertEquals(AudioService.State.Playing, playing.getState());
        assertEquals("Track Three", playing.getCurrentItem().title);
        assertEquals("Track Three", ((TextView) launched.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void aTrackThatCannotPlayEndsInError() {
        // A provider returning null for every source leaves no track playable, so playback fails
        // through every retry up to MAX_RETRIES and ends Stopped with an error title.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        tapRow(0);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(AudioService.MAX_RETRIES, service.retryCount);
        assertEquals("Unable to play Track One", text(R.id.track_title));
    }
}
