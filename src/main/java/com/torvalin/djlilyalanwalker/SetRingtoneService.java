/*
 * Copies an audio item into the shared folder that matches the requested sound type and registers
 * it with the media store, then sets it as the default sound for that type. It runs once per
 * intent on the IntentService worker thread. It reads three extras (the item, its asset folder and
 * the sound type) and builds the media store columns. On Android 10 and up it writes through a
 * stream the media store opens. On older versions it writes a file in the public directory and
 * registers it after the copy. Any IOException or RuntimeException makes the result ERROR, and
 * either way one local broadcast is sent at the end.
 */
package com.torvalin.djlilyalanwalker;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track (a bundled asset or a remote file) to the shared folder for its sound type,
 * registers it with the media store and makes it the default ringtone, notification or alarm
 * sound. Broadcasts RINGTONE_SET, or ERROR when it can't.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra and both broadcast actions start with this prefix, so senders and receivers must
     * use the same string.
     */
    static final String PREFIX = "example.audioplayer.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // When the extra is absent the type is TYPE_RINGTONE, and any type other than alarm or
        // notification also lands in the ringtones folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "RINGTONE_SET";
        try {
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            String name = AudioItem.getLocation(item.uri);
            // Keeps only the last path segment, so "music/bell.mp3" becomes "bell.mp3"; with no
            // slash, lastIndexOf gives -1 and the whole name is kept.
            name = name.substring(name.lastIndexOf('/') + 1);
            String mimeType = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // For each of the three known types, exactly one of these flags is true; the row is
            // always marked as not music.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            ContentResolver resolver = getContentResolver();
            Uri uri = null;
            OutputStream out;
            // From Android 10 the media store writes the shared folder; before it, the app does.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // The insert can return null, which leaves out null and is turned into an
                // IOException just below.
                out = uri != null ? resolver.openOutputStream(uri) : null;
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // Makes sure the public folder exists; its result is ignored, so a failure shows
                // up as FileOutputStream throwing.
                file.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                out = new FileOutputStream(file);
            }
            if (out == null) {
                throw new IOException("Media store refused " + name);
            }
            // Prefixes the folder only when it is non-empty: folder "sounds" and uri "bell.mp3"
            // give "sounds/bell.mp3". The path is used only for bundled assets.
            String asset = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            // Both streams are closed by try-with-resources, out through its alias copy, even when
            // the read or write throws.
            try (InputStream in = item.isAsset() ? getAssets().open(asset) : new URL(item.uri).openStream();
                 OutputStream copy = out) {
                byte[] buffer = new byte[16384];
                // Copies in 16 KB chunks until read returns -1 at the end of the stream.
                for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                    copy.write(buffer, 0, n);
                }
            }
            // On the older path the row is inserted only after the file is written, under the
            // content URI that matches its DATA path.
            if (uri == null) {
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(
                        values.getAsString(MediaStore.MediaColumns.DATA)), values);
            }
            if (uri == null) {
                throw new IOException("Media store refused " + name);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The action is PREFIX plus RINGTONE_SET or ERROR. Because the intent carries the default
        // category, a receiver's filter must list that category to match.
        Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
