/*
 * Checks what the playlist screen shows at launch, that shuffle and repeat choices carry over to a
 * later launch, and that next and previous move the selection when the service cannot be bound.
 * start builds a fresh AppHost and activity and runs the host, so calling it again stands for a
 * new launch. That new launch reads the preferences the earlier one wrote.
 */
package com.torvalin.djlilyalanwalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {

    private Audio566588 start() {
        AppHost host = new AppHost();
        Audio566588 activity = Robolectric.buildActivity(Audio566588.class).setup().get();
        host.run();
        return activity;
    }

    private static String text(Audio566588 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithEveryTrackListed() {
        Audio566588 activity = start();
        RecyclerView list = activity.findViewById(R.id.recycler);
        String[] titles = activity.getResources().getStringArray(R.array.Audio566588_track_titles);
        // Comparing getChildAt(i) with title i relies on every row being laid out in order.
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) list.getChildAt(i)).getText().toString());
        }
        assertEquals("Playlist", activity.getTitle().toString());
        // With nothing chosen yet, the title reads "No track" and the total reads 0:00.
        assertEquals("No track", text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_total));
    }

    @Test
    public void shuffleAndRepeatChoicesSurviveARestart() {
        Audio566588 activity = start();
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Repeat cycles on each click: the first click repeats the current song, the second
        // repeats all songs.
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp,
                shadowOf(((android.widget.ImageButton) activity.findViewById(R.id.indicator_repeat)).getDrawable())
                        .getCreatedFromResId());

        // Shuffle was left on by the first launch, so clicking it here toasts "Shuffle is off".
        Audio566588 restarted = start();
        restarted.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((android.widget.ImageButton) restarted.findViewById(R.id.indicator_repeat)).getDrawable())
                        .getCreatedFromResId());
        restarted.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        android.content.SharedPreferences prefs = restarted.getSharedPreferences(
                "example.audioplayer.AudioActivity", Context.MODE_PRIVATE);
        // Modes are stored under these keys as the names ONE_TRACK and SEQUENTIAL.
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
    }

    @Test
    public void nextAndPreviousWithoutServiceMoveTheCurrentTrack() {
        AppHost host = new AppHost();
        // Binding to the service is refused, so the activity works alone and host.run is never
        // needed.
        shadowOf(host.app).declareComponentUnbindable(new ComponentName(host.app, AudioService.class));
        Audio566588 activity = Robolectric.buildActivity(Audio566588.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        activity.findViewById(R.id.next).performClick();
        activity.findViewById(R.id.next).performClick();
        // Next, next, prev from the opening state ends with row 0 selected.
        activity.findViewById(R.id.prev).performClick();
        // No layout pass has happened, so the list is measured and laid out by hand before its
        // children are read.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertTrue(list.getChildAt(0).isSelected());
        // Asking for the current track still toasts "No current track" after these moves.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }
}
