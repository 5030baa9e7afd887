/*
 * Runs the app in Robolectric as a hand-run demo. It sets a media length of 180000 on AppHost and
 * builds the activity, then prints each list row, the track title, both times and the play/pause
 * state. It then clicks the first row, advances the main looper two seconds and prints the same
 * screen again.
 */
package com.torvalin.djlilyalanwalker;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Starts the app in Robolectric and prints what the playlist screen shows; then taps the first
 * row and prints the screen again. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        AppHost host = new AppHost();
        // This static value is set before buildActivity so it is already in place when setup
        // creates the activity.
        AppHost.mediaLasting(180000);
        ActivityController<Audio566588> controller = Robolectric.buildActivity(Audio566588.class).setup();
        host.run();
        Audio566588 activity = controller.get();
        print(activity);
        RecyclerView list = activity.findViewById(R.id.recycler);
        // This assumes at least one row is laid out; with an empty list getChildAt returns null
        // and the click throws.
        list.getChildAt(0).performClick();
        host.run();
        // This moves the paused main looper's clock two seconds ahead, so main-thread tasks posted
        // with delays in that window run before the second print.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        System.out.println("-- two seconds after tapping the first row --");
        print(activity);
    }

    static void print(Audio566588 activity) {
        System.out.println("== " + activity.getTitle() + " ==");
        RecyclerView list = activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each child of the recycler is cast to TextView, so a row of any other view type
            // throws ClassCastException.
            TextView row = (TextView) list.getChildAt(i);
            System.out.println((row.isSelected() ? " > " : "   ") + row.getText());
        }
        // The play button being shown means playback is stopped, so "(play)" is printed; otherwise
        // "(pause)".
        System.out.println("[" + text(activity, R.id.track_title) + "]  " + text(activity, R.id.time_current)
                + " / " + text(activity, R.id.time_total) + "  "
                + (activity.findViewById(R.id.play).isShown() ? "(play)" : "(pause)"));
    }

    private static String text(Audio566588 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
