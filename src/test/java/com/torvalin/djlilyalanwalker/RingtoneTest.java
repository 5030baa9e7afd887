/*
 * Covers the track context menu entries that make a track the default ringtone, notification or
 * alarm sound. It also covers the storage permission and write-settings steps those entries go
 * through, the refusal of a live stream, the ringtone entry being hidden without a phone, and
 * sharing. Outcomes are checked by counting the bytes behind the default URI that RingtoneManager
 * reports for each type.
 */
package com.torvalin.djlilyalanwalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * The one permission that is both granted through the shadow and sent back in faked results.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private AppHost host;
    private Audio566588 activity;

    @Before
    public void start() {
        host = new AppHost();
        activity = Robolectric.buildActivity(Audio566588.class).setup().get();
        host.run();
    }

    private void choose(int position, String title) {
        activity.onContextItemSelected(AppHost.contextItem(activity, position, title));
        host.run();
    }

    /** Bytes of the default sound of the type, or -1 when there is none. */
    private int defaultSoundSize(int type) throws Exception {
        // A null URI means no default of that type was set, which the -1 lets tests assert.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        if (uri == null) {
            return -1;
        }
        try (InputStream in = host.app.getContentResolver().openInputStream(uri)) {
            int size = 0;
            // Reads one byte at a time until the stream ends, counting them.
            while (in.read() >= 0) {
                size++;
            }
            return size;
        }
    }

    @Test
    public void eachEntryMakesTheTrackTheDefaultSoundOfItsType() throws Exception {
        // Granted beforehand, so no permission request interrupts the three choices.
        shadowOf(host.app).grantPermissions(STORAGE);
        choose(1, "Set as ringtone");
        choose(2, "Set as notification sound");
        choose(0, "Set as alarm sound");
        // Each type gets the size of the row chosen for it: row 1 for ringtone, row 2 for
        // notification, row 0 for alarm.
        assertEquals(8044, defaultSoundSize(RingtoneManager.TYPE_RINGTONE));
        assertEquals(12044, defaultSoundSize(RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(4044, defaultSoundSize(RingtoneManager.TYPE_ALARM));
    }

    /** The user's answer to the storage permission request, sent back as the system sends it. */
    private void answerStoragePermission(int result) {
        // Checks that storage was the permission asked for before answering.
        assertEquals(STORAGE[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Grants in the shadow as well, so later permission checks agree with the result delivered
        // below.
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(host.app).grantPermissions(STORAGE);
        }
        // The request appears as an activity started for result, and the reply carries the names
        // and results extras in the form the system sends them.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, STORAGE)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
        host.run();
    }

    @Test
    public void storagePermissionIsAskedForAndOnlyAGrantFinishesTheJob() throws Exception {
        choose(1, "Set as notification sound");
        answerStoragePermission(PackageManager.PERMISSION_DENIED);
        // After a denial nothing is set, so no default notification sound exists.
        assertEquals(-1, defaultSoundSize(RingtoneManager.TYPE_NOTIFICATION));

        choose(1, "Set as notification sound");
        answerStoragePermission(PackageManager.PERMISSION_GRANTED);
        // Asking again and granting sets row 1, whose size matches the row 1 ringtone in the first
        // test.
        assertEquals(8044, defaultSoundSize(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void writeSettingsIsAskedForInTheSystemSettings() throws Exception {
        shadowOf(host.app).grantPermissions(STORAGE);
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED denies write settings, so the choice leads to a dialog and then the system
        // settings screen.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        choose(0, "Set as ringtone");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        assertEquals(Uri.parse("package:com.torvalin.djlilyalanwalker"), settings.getData());
        // The op is allowed before the result arrives with code 0 and no data, and the ringtone is
        // set anyway, so the result code does not decide the outcome.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, 0, null);
        host.run();
        // Row 0 here matches the row 0 alarm size from the first test.
        assertEquals(4044, defaultSoundSize(RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aLiveStreamIsRefused() throws Exception {
        shadowOf(host.app).grantPermissions(STORAGE);
        // Row 4 is the live stream, refused with a toast and nothing set.
        choose(4, "Set as alarm sound");
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, defaultSoundSize(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void noRingtoneEntryWithoutAPhone() {
        TelephonyManager telephony = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE removes only the ringtone entry; the notification entry stays.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(AppHost.contextItem(activity, 1, "Set as ringtone"));
        assertNotNull(AppHost.contextItem(activity, 1, "Set as notification sound"));
    }

    @Test
    public void shareATrack() {
        choose(1, "Share");
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("text/plain", shared.getType());
        assertEquals("Listening to Track Two", shared.getStringExtra(Intent.EXTRA_TEXT));
    }
}
