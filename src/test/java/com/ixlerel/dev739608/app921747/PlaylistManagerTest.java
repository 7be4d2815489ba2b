/*
 * Drives the playlist manager service through its load, expand, save and cancel actions under
 * Robolectric, and checks both the broadcasts it answers with and the playlist it keeps in static
 * state. Each request goes through run, which clears the recorded broadcasts, starts the service
 * with the intent, idles and returns the awaited broadcast. setUp creates the manager controller
 * once per test and every request reuses it, so a cancel sent before a request still applies to
 * that later request.
 */
package com.ixlerel.dev739608.app921747;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcast names share prefix A, but every extra key is built on X instead, so
     * the two prefixes are not interchangeable.
     */
    private static final String A = "com.ixlerel.dev739608.app921747.Audioplayer_1600267925_fd8e1986da.PlaylistManager.";
    private static final String X = "com.ixlerel.dev739608.app921747.PlaylistManager.extra.";
    private Context app;
    private Broadcasts broadcasts;
    private ServiceController<Audioplayer_1600267925_fd8e1986da_PlaylistManager> manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Registers the five result actions the tests wait for: loaded, not loaded, expanded,
        // saved and error.
        broadcasts = new Broadcasts(A + "broadcast.PLAYLIST_LOADED", A + "broadcast.PLAYLIST_NOT_LOADED",
                A + "broadcast.PLAYLIST_EXPANDED", A + "broadcast.PLAYLIST_SAVED", A + "broadcast.ERROR");
        manager = Robolectric.buildService(Audioplayer_1600267925_fd8e1986da_PlaylistManager.class).create();
    }

    private Intent run(Intent intent) {
        // Clearing first stops a broadcast from an earlier request from being returned as this
        // one's answer.
        broadcasts.received.clear();
        // Sets the intent on the controller and calls onStartCommand with no flags and start id 1,
        // the same id on every request.
        manager.withIntent(intent).startCommand(0, 1);
        // Idles for a short spell so work the service posts can run before the wait.
        Broadcasts.idle(30);
        return broadcasts.await("");
    }

    /**
     * With maxAge null the MAX_AGE_MILLISECS extra is left out entirely rather than sent with some
     * default value.
     */
    private static Intent load(String file, Long maxAge) {
        Intent intent = new Intent(A + "action.LOAD").putExtra(X + "FILENAME", file);
        return maxAge != null ? intent.putExtra(X + "MAX_AGE_MILLISECS", maxAge.longValue()) : intent;
    }

    @Test
    public void loadReadsTheSavedPlaylistOrTellsWhyNot() throws Exception {
        // Saves a three-item playlist with one item of each type, plus shuffle, repeat, position,
        // shuffle order and a timestamp one second old, so every saved field can be compared after
        // loading.
        Playlist saved = AudioServiceTest.playlist("list", AudioServiceTest.item("track1.mp3", "One", AudioItem.Type.ASSET),
                AudioServiceTest.item("http://localhost/b.mp3", "Two", AudioItem.Type.REMOTE_FILE),
                AudioServiceTest.item("http://localhost/live", "Three", AudioItem.Type.LIVE_STREAM));
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.position = 2;
        saved.shuffleOrder = Arrays.asList(1, 2, 0);
        saved.timestamp = System.currentTimeMillis() - 1000;
        new Playlist.PlaylistLoader(saved).save(app, "list.json");

        Intent loaded = run(load("list.json", null));
        assertTrue(loaded.getAction().endsWith("PLAYLIST_LOADED"));
        assertEquals("list", loaded.getStringExtra(X + "PLAYLIST_ID"));
        Playlist back = Audioplayer_1600267925_fd8e1986da_PlaylistManager.getCurrentPlaylist();
        assertEquals(saved.items, back.items);
        assertEquals(AudioItem.Type.LIVE_STREAM, back.getItem(2).type);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, back.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, back.repeatMode);
        assertEquals(2, back.getCurrentIndex());
        assertEquals(Arrays.asList(1, 2, 0), back.shuffleOrder);
        assertEquals(saved.timestamp, back.timestamp);
        // A successful load leaves the status FRESH and the loading flag cleared.
        assertEquals(LoadStatus.FRESH, Audioplayer_1600267925_fd8e1986da_PlaylistManager.readStatus(manager.get()));
        assertFalse(Audioplayer_1600267925_fd8e1986da_PlaylistManager.isLoading(manager.get()));

        // The saved timestamp is about 1000 ms old, so a limit of 500 ms makes the same file
        // STALE; the status extra carries the enum name as a string.
        assertEquals("STALE", run(load("list.json", 500L)).getStringExtra(X + "STATUS"));
        // A maximum age of 0 still loads the file, so 0 does not act as an instant expiry.
        assertTrue(run(load("list.json", 0L)).getAction().endsWith("PLAYLIST_LOADED"));
        // A file that was never written gives NOT_FOUND.
        assertEquals("NOT_FOUND", run(load("none.json", null)).getStringExtra(X + "STATUS"));
        // Writes cut-off JSON so that the read fails on parsing rather than on a missing file.
        Files.write(app.getFileStreamPath("bad.json").toPath(), "{items".getBytes());
        assertEquals("ERROR_LOADING", run(load("bad.json", null)).getStringExtra(X + "STATUS"));
        // The failed load also leaves ERROR_LOADING in the status the service keeps.
        assertEquals(LoadStatus.ERROR_LOADING, Audioplayer_1600267925_fd8e1986da_PlaylistManager.readStatus(manager.get()));
    }

    /**
     * Seeds the manager with an empty playlist that carries only a folder path, an id and
     * ONE_TRACK repeat, then builds an EXPAND request naming the four resource arrays and asking
     * for a save to expanded.json afterwards.
     */
    private static Intent expand() {
        Playlist.Builder blank = new Playlist.Builder(RuntimeEnvironment.getApplication());
        blank.path = "Audioplayer_1600267925_fd8e1986da/playlist_0";
        blank.id = "player";
        blank.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        Audioplayer_1600267925_fd8e1986da_PlaylistManager.setCurrentPlaylist(blank.build());
        return new Intent(A + "action.EXPAND")
                .putExtra(X + "FILES_RES_ID", R.array.Audioplayer_1600267925_fd8e1986da_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audioplayer_1600267925_fd8e1986da_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1600267925_fd8e1986da_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1600267925_fd8e1986da_track_types)
                .putExtra(X + "FILENAME", "expanded.json").putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void expandRebuildsFromTheArraysSavesAndCanBeCancelled() throws Exception {
        Intent request = expand();
        // the audio service plays the list being rebuilt
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(Audioplayer_1600267925_fd8e1986da_PlaylistManager.getCurrentPlaylist());
        assertTrue(run(request).getAction().endsWith("PLAYLIST_EXPANDED"));
        Playlist expanded = Audioplayer_1600267925_fd8e1986da_PlaylistManager.getCurrentPlaylist();
        // The service reports three items and ONE_TRACK repeat after the expansion, even though it
        // was handed the blank list beforehand.
        assertEquals(3, service.getPlaylist().size());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // Id and folder come from the seeded blank playlist, while titles and descriptions come
        // from the resource arrays.
        assertEquals("player", expanded.id);
        assertEquals(3, expanded.size());
        assertEquals("Second Track", expanded.getItem(1).title);
        assertEquals("A placeholder track without tags", expanded.getItem(2).description);
        assertEquals("Audioplayer_1600267925_fd8e1986da/playlist_0", expanded.folder);
        // The save requested by SAVE_AFTER_EXPANDING arrives as its own PLAYLIST_SAVED broadcast,
        // separate from the EXPANDED one that run returned.
        assertEquals("expanded.json", broadcasts.await("PLAYLIST_SAVED").getStringExtra(X + "FILENAME"));
        // Reads the saved file back through a fresh loader, so the check covers the file and not
        // just the in-memory list.
        Playlist.PlaylistLoader reader = new Playlist.PlaylistLoader();
        reader.load(app, "expanded.json");
        assertEquals(expanded.items, new Playlist(reader, app).items);

        // Moving the position on the current playlist object and then sending SAVE shows that SAVE
        // writes the manager's current list to the named file.
        expanded.position = 1;
        assertTrue(run(new Intent(A + "action.SAVE").putExtra(X + "FILENAME", "again.json")).getAction().endsWith("PLAYLIST_SAVED"));
        assertEquals(LoadStatus.SAVED, Audioplayer_1600267925_fd8e1986da_PlaylistManager.readStatus(manager.get()));
        reader.load(app, "again.json");
        assertEquals(1, new Playlist(reader, app).getCurrentIndex());

        // CANCEL goes in with start id 2 and no wait; the next EXPAND then answers with ERROR and
        // status CANCELLED_EXPANDING instead of expanding.
        manager.withIntent(new Intent(A + "action.CANCEL")).startCommand(0, 2);
        Intent cancelled = run(expand());
        assertTrue(cancelled.getAction().endsWith("ERROR"));
        assertEquals("CANCELLED_EXPANDING", cancelled.getStringExtra(X + "STATUS"));
    }
}
