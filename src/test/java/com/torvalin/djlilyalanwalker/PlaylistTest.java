package com.torvalin.djlilyalanwalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist threeTracks(Playlist.RepeatMode repeatMode) {
        Playlist.Builder builder = new Playlist.Builder("id", "title");
        builder.setTracks(new String[] {"a.wav", "b.wav", "c.wav"}, new String[] {"A", "B", "C"}, null, null);
        builder.repeatMode = repeatMode;
        return builder.build();
    }

    @Test
    public void endOfListInEachRepeatMode() {
        Playlist off = threeTracks(Playlist.RepeatMode.OFF);
        off.setCurrentIndex(2);
        assertFalse(off.next(Playlist.AdvanceType.AUTOMATIC));
        assertFalse(off.next(Playlist.AdvanceType.MANUAL));
        assertEquals(2, off.getCurrentIndex());
        off.setCurrentIndex(0);
        assertFalse(off.previous());
        assertEquals(0, off.getCurrentIndex());

        Playlist one = threeTracks(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(2);
        assertTrue(one.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, one.getCurrentIndex());
        assertFalse(one.next(Playlist.AdvanceType.MANUAL));

        Playlist all = threeTracks(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        assertTrue(all.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());
    }

    @Test
    public void noCurrentTrackStartsAtTheFirst() {
        Playlist playlist = threeTracks(Playlist.RepeatMode.OFF);
        assertEquals(-1, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceType.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleOrderPlaysEveryTrackOnceStartingWithTheCurrent() {
        Playlist playlist = threeTracks(Playlist.RepeatMode.OFF);
        playlist.setCurrentIndex(1);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        ArrayList<Integer> played = new ArrayList<>();
        played.add(playlist.getCurrentIndex());
        while (playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(Integer.valueOf(1), played.get(0));
        assertEquals(playlist.shuffleOrder, played);
        Collections.sort(played);
        assertEquals(java.util.Arrays.asList(0, 1, 2), played);
    }
}
