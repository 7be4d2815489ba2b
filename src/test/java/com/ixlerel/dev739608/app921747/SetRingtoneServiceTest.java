/*
 * Starts the ringtone service once for each sound type with an asset track, then checks the media
 * store row it creates, the default sound it sets and the copied bytes. A missing asset must then
 * report an error and leave the alarm default unchanged.
 */
package com.ixlerel.dev739608.app921747;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Extras and result actions all share this prefix.
     */
    private static final String P = "com.ixlerel.dev739608.app921747.SetRingtoneService.";
    /**
     * The asset folder the track is read from; the same path is passed to the service as
     * AUDIO_FOLDER.
     */
    private static final String FOLDER = "Audioplayer_1600267925_fd8e1986da/playlist_0";

    /**
     * Each call builds a new service with the intent, creates it and starts it with id 1, then
     * waits for its result broadcast.
     */
    private static Intent run(Broadcasts broadcasts, String file, int type) {
        // Clearing first keeps the previous run's broadcast from answering this one.
        broadcasts.received.clear();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", AudioServiceTest.item(file, "First Track", AudioItem.Type.ASSET))
                .putExtra(P + "AUDIO_FOLDER", FOLDER).putExtra(P + "RINGTONE_TYPE", type);
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        return broadcasts.await("");
    }

    @Test
    public void setsEachKindOfSoundOrReportsTheFailure() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Broadcasts broadcasts = new Broadcasts(P + "RINGTONE_SET", P + "ERROR");
        byte[] track;
        // The asset's bytes are read once so that each saved copy can be compared with them.
        try (InputStream in = app.getAssets().open(FOLDER + "/track1.mp3")) {
            track = in.readAllBytes();
        }
        // Three parallel arrays indexed by i give the media store flag, the RingtoneManager type
        // and the expected folder for ringtone, notification and alarm.
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {"Ringtones", "Notifications", "Alarms"};
        for (int i = 0; i < 3; i++) {
            Intent set = run(broadcasts, "track1.mp3", types[i]);
            assertEquals(P + "RINGTONE_SET", set.getAction());
            Uri uri = Uri.parse(set.getStringExtra(P + "RINGTONE_URI"));
            // The URI in the broadcast must become the system default for that type.
            assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            try (Cursor row = app.getContentResolver().query(uri, null, null, null, null)) {
                row.moveToFirst();
                assertEquals("First Track", row.getString(row.getColumnIndex(MediaStore.MediaColumns.TITLE)));
                assertEquals(folders[i], row.getString(row.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)));
                // The file path must contain the type's folder and the track's base name.
                assertTrue(row.getString(row.getColumnIndex(MediaStore.MediaColumns.DATA)).contains("/" + folders[i] + "/track1"));
                assertEquals(1, row.getInt(row.getColumnIndex(flags[i])));
                // (i + 1) % 3 checks that the next type's flag is unset: for the alarm, i = 2,
                // that is index 0, the ringtone flag.
                assertEquals(0, row.getInt(row.getColumnIndex(flags[(i + 1) % 3])));
            }
            try (InputStream in = app.getContentResolver().openInputStream(uri)) {
                assertArrayEquals(track, in.readAllBytes());
            }
        }

        // Remembers the alarm default set above so the failed run can be shown not to change it.
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        Intent error = run(broadcasts, "missing.mp3", RingtoneManager.TYPE_ALARM);
        assertEquals(P + "ERROR", error.getAction());
        // The message starts with the item's title; the cause after it is not checked.
        assertTrue(error.getStringExtra(P + "ERROR_MESSAGE").startsWith("Unable to set First Track: "));
        assertEquals(alarm, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        // A failure carries no RINGTONE_URI extra.
        assertNull(error.getStringExtra(P + "RINGTONE_URI"));
    }
}
