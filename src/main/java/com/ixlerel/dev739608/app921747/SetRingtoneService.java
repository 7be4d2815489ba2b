/*
 * Each request runs on the IntentService worker thread. onHandleIntent reads the item, the asset
 * folder and the sound type from its extras. addToMediaStore copies the audio into a new
 * MediaStore entry, and that entry's URI becomes the system default for the type. Both outcomes go
 * out as local broadcasts that always carry the type, so a receiver can tell which kind of sound
 * the result is for.
 */
package com.ixlerel.dev739608.app921747;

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
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies it (the asset, the
 * downloaded copy, or the file at its URI) into the public folder of that kind of sound, adds it
 * to MediaStore and sets it as the default. Reports RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.ixlerel.dev739608.app921747.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        // Catching RuntimeException as well turns errors such as the NullPointerException of a
        // missing item into the ERROR broadcast instead of a crash.
        try {
            Uri uri = addToMediaStore(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "RINGTONE_URI", uri.toString());
        } catch (IOException | RuntimeException e) {
            // String.valueOf turns a null exception message into the text "null" instead of
            // failing, and the title is empty when no item was sent.
            result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE",
                    getString(R.string.unable_to_set_sound, item != null ? item.title : "", String.valueOf(e.getMessage())));
        }
        result.putExtra(PREFIX + "RINGTONE_TYPE", type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset paths are relative to the asset root; a null or empty folder means the item's
            // uri is itself the asset path.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        // A cached download is read in preference to opening item.uri over the network.
        String cached = AudioService.cachedPath(item);
        return cached != null ? new FileInputStream(cached) : new URL(item.uri).openStream();
    }

    private Uri addToMediaStore(AudioItem item, String folder, int type) throws IOException {
        // Notification and alarm types get their own public folder; any other type, ringtone
        // included, goes to Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        String name = AudioItem.getFileName(item.uri);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        // Each flag is true only for its own type, so a type outside the three sets none of them.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri uri;
        // The source is opened before any row is inserted, so an item that cannot be opened leaves
        // no MediaStore entry behind.
        try (InputStream in = open(item, folder)) {
            // From Android 10 (Q) on, the audio is written through the content resolver into the
            // row just inserted; older versions write the file directly and then register its
            // path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // the media store places the file in the folder for this kind of sound
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // insert returns null when it fails; turning that into an IOException sends it out
                // as the ERROR broadcast.
                if (uri == null) throw new IOException(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString());
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    copy(in, out);
                }
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // If the folder still does not exist, the FileOutputStream below throws
                // FileNotFoundException, which is an IOException.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(in, out);
                }
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if (uri == null) throw new IOException(file.getAbsolutePath());
            }
        }
        return uri;
    }

    /**
     * Copies in 8 KB chunks until the end of the stream and closes neither stream, so the callers
     * own both; ShoutcastInfoTask and SourceResolver also use it to read replies into memory.
     */
    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
