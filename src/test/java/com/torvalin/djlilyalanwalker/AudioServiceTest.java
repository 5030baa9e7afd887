/*
 * Checks what AudioService does when the last track of a playlist ends under each repeat mode.
 * Each case builds a fresh AppHost and a two-track playlist whose media lasts 1 s. It starts the
 * second track directly, advances the main looper 1.5 s so completion fires, and then reads the
 * service state and current title.
 */
package com.torvalin.djlilyalanwalker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /** Plays the last of two tracks to its end under the repeat mode; returns what plays then. */
    private static AudioService playLastTrackToItsEnd(Playlist.RepeatMode repeatMode) {
        AppHost host = new AppHost();
        AppHost.mediaLasting(1000);
        AudioService service = host.service(AudioService.class);
        Playlist.Builder builder = new Playlist.Builder("id", "title");
        builder.setTracks(new String[] {"track_one.wav", "track_two.wav"}, new String[] {"One", "Two"}, null, null);
        builder.repeatMode = repeatMode;
        service.setPlaylist(builder.build());
        // Calls onStartCommand directly rather than through the host; index 1 is the last of the
        // two tracks.
        service.onStartCommand(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, 1), 0, 1);
        // 1500 ms is past the 1000 ms media duration, so the end-of-track handling has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        return service;
    }

    @Test
    public void endOfTrackAdvanceInEachRepeatMode() {
        // OFF stops after the last track, ONE_TRACK replays "Two", and ALL_TRACKS wraps to "One".
        AudioService off = playLastTrackToItsEnd(Playlist.RepeatMode.OFF);
        assertEquals(AudioService.State.Stopped, off.getState());

        AudioService one = playLastTrackToItsEnd(Playlist.RepeatMode.ONE_TRACK);
        assertEquals(AudioService.State.Playing, one.getState());
        assertEquals("Two", one.getCurrentItem().title);

        AudioService all = playLastTrackToItsEnd(Playlist.RepeatMode.ALL_TRACKS);
        assertEquals(AudioService.State.Playing, all.getState());
        assertEquals("One", all.getCurrentItem().title);
    }
}
