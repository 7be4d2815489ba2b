/*
 * Drives the audio service through start intents under Robolectric and checks what it reports in
 * its local broadcasts and getters. setUp swaps in a fake media library with one fixed duration
 * and records every shadow player it creates. It then reaches the service object through its
 * binder so tests can also call it directly. The send helper and finishTrack idle the main looper
 * after each step, so broadcasts and state changes have landed before the asserts run.
 */
package com.ixlerel.dev739608.app921747;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.ixlerel.dev739608.app921747.";
    private static final String CACHED = "http://localhost/cached.mp3";
    private static final String STREAM = "http://localhost/stream.mp3";
    private Context app;
    private Broadcasts broadcasts;
    private ShadowMediaPlayer player;
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        broadcasts = new Broadcasts(P + "broadcast.STATE_CHANGED", P + "broadcast.POSITION_CHANGED",
                P + "broadcast.NOW_PLAYING_TEXT_CHANGED", P + "broadcast.TRACK_CHANGED", P + "broadcast.ERROR");
        // Every data source reports a 60000 ms duration, which is what getDuration is expected to
        // return.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Keeps the shadow of the most recently created MediaPlayer, so player always refers to
        // the current one even if the service builds a new player per track.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = shadow);
        controller = Robolectric.buildService(AudioService.class).create();
        // The service instance is taken from the binder's serviceRef rather than from the
        // controller.
        service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(new Intent())).serviceRef.get();
    }

    static Playlist playlist(String id, AudioItem... items) {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.id = id;
        builder.path = "Audioplayer_1600267925_fd8e1986da/playlist_0";
        builder.items = new ArrayList<>(Arrays.asList(items));
        return builder.build();
    }

    static AudioItem item(String uri, String title, AudioItem.Type type) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = uri;
        builder.title = title;
        builder.type = type;
        return builder.build();
    }

    /**
     * A negative track leaves out TRACK_INDEX, as PAUSE, STOP, NEXT and PREVIOUS need. The 20 ms
     * idle gives two looper passes for the resulting broadcasts to arrive.
     */
    private void send(String action, int track) {
        Intent intent = new Intent(P + "audio.action." + action);
        if (track >= 0) intent.putExtra(P + "extra.TRACK_INDEX", track);
        controller.withIntent(intent).startCommand(0, 1);
        Broadcasts.idle(20);
    }

    /**
     * Returns the newest STATE_CHANGED state, or null if there has been none yet.
     */
    private String lastState() {
        String state = null;
        for (Intent intent : broadcasts.received) {
            if (intent.getAction().endsWith("STATE_CHANGED")) state = intent.getStringExtra(P + "extra.STATE");
        }
        return state;
    }

    @Test
    public void playsAssetsCachedCopiesAndStreamsAndReportsItsState() throws Exception {
        File copy = new File(app.getFilesDir(), "cached.mp3");
        // A one-byte file is enough for the cache entry to point at a file that exists.
        Files.write(copy.toPath(), new byte[]{1});
        AudioCacheMap cache = new AudioCacheMap();
        cache.setPath(CACHED, copy.getPath());
        cache.setDownloaded(CACHED, true);
        // Registering the map under this name makes the service treat CACHED as already
        // downloaded.
        AudioCacheService.putCacheMap("audio_cache.dat", cache);
        AudioItem asset = item("track1.mp3", "First Track", AudioItem.Type.ASSET);
        service.setPlaylist(playlist("list", asset, item(CACHED, "Cached", AudioItem.Type.REMOTE_FILE),
                item(STREAM, "", AudioItem.Type.REMOTE_FILE)));

        send("PLAY", 0);
        assertEquals("[Preparing, Playing]", statesSoFar());
        assertEquals("First Track", broadcasts.find("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertEquals(0, broadcasts.find("TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertTrue(service.isPrepared() && service.isPlaying());
        assertEquals(60000, service.getDuration());
        assertEquals(asset, service.getCurrentItem());
        assertFalse(service.isStreaming());
        // The asset is not handed to the player under its bare name.
        assertNotEquals(DataSource.toDataSource("track1.mp3"), player.getDataSource());

        send("PAUSE", -1);
        assertTrue(service.isPaused());
        assertEquals("Paused", lastState());
        // The seek is checked through the POSITION_CHANGED broadcast's SEEK_POSITION extra as well
        // as through getCurrentPosition.
        service.seekTo(30000);
        assertEquals(30000, broadcasts.await("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", 0));
        assertEquals(30000, service.getCurrentPosition());
        // PLAY on the track that is already loaded resumes from 30000 rather than restarting at 0.
        send("PLAY", 0);
        assertEquals("Playing", lastState());
        assertEquals(30000, service.getCurrentPosition());

        // A downloaded remote item plays from its local copy and does not count as streaming.
        send("PLAY", 1);
        assertEquals(DataSource.toDataSource(copy.getPath()), player.getDataSource());
        assertFalse(service.isStreaming());
        send("PLAY", 2);
        assertEquals(DataSource.toDataSource(STREAM), player.getDataSource());
        assertTrue(service.isStreaming());
        // With an empty title, the now-playing text falls back to the last segment of the URL.
        assertEquals("stream.mp3", service.getNowPlayingText());
        send("STOP", -1);
        assertTrue(service.isStopped());
        assertEquals("", service.getNowPlayingText());

        // Setting this data source on the player now throws, so the service must broadcast the
        // exception's message and return to Stopped.
        ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("unreachable"));
        send("PLAY", 2);
        assertEquals("unreachable", broadcasts.await("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals("Stopped", lastState());
    }

    private String statesSoFar() {
        ArrayList<String> states = new ArrayList<>();
        for (Intent intent : broadcasts.received) {
            if (intent.getAction().endsWith("STATE_CHANGED")) states.add(intent.getStringExtra(P + "extra.STATE"));
        }
        return states.toString();
    }

    /**
     * Fires the player's completion callback and returns the index the service moved to, or -1
     * once it has stopped.
     */
    private int finishTrack() {
        player.invokeCompletionListener();
        Broadcasts.idle(20);
        return service.isStopped() ? -1 : service.getPlaylist().getCurrentIndex();
    }

    /**
     * Traces index changes: with repeat off, 1 goes to 2 and then stops. ONE_TRACK replays 1, yet
     * NEXT still advances. ALL_TRACKS wraps 2 to 0, and PREVIOUS wraps 0 back to 2. With shuffle
     * order 2, 0, 1, the sequence goes 2, then 0, then 1. NEXT at the end stays on 1, and
     * finishing there stops.
     */
    @Test
    public void movesOnByTheRepeatAndShuffleModes() {
        Playlist list = playlist("list", item("track1.mp3", "1", AudioItem.Type.ASSET),
                item("track2.mp3", "2", AudioItem.Type.ASSET), item("track3.mp3", "3", AudioItem.Type.ASSET));
        service.setPlaylist(list);
        send("PLAY", 1);
        assertEquals(2, finishTrack());
        assertEquals(-1, finishTrack());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 1);
        assertEquals(1, finishTrack());
        send("NEXT", -1);
        assertEquals(2, list.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        assertEquals(0, finishTrack());
        send("PREVIOUS", -1);
        assertEquals(2, list.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        send("PLAY", 2);
        assertEquals(0, finishTrack());
        send("NEXT", -1);
        assertEquals(1, list.getCurrentIndex());
        send("NEXT", -1);
        assertEquals(1, list.getCurrentIndex());
        send("PREVIOUS", -1);
        assertEquals(0, list.getCurrentIndex());
        assertEquals(1, finishTrack());
        assertEquals(-1, finishTrack());
    }

    @Test
    public void playForAListItDoesNotHoldLoadsItThroughTheManagerFirst() throws Exception {
        Playlist saved = playlist("saved", item("track1.mp3", "1", AudioItem.Type.ASSET), item("track2.mp3", "2", AudioItem.Type.ASSET));
        // The saved list gets a current timestamp before it is written.
        saved.timestamp = System.currentTimeMillis();
        new Playlist.PlaylistLoader(saved).save(app, "saved.json");
        Intent load = Audioplayer_1600267925_fd8e1986da_PlaylistManager.createLoadIntent(app, "saved.json");
        Intent play = new Intent(P + "audio.action.PLAY").putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", "saved")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(play).startCommand(0, 1);
        assertTrue(service.isStopped());
        // Robolectric only records started services, so the manager is built and started by hand
        // with the recorded intent.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(Audioplayer_1600267925_fd8e1986da_PlaylistManager.class, started).create().startCommand(0, 1);
        broadcasts.await("STATE_CHANGED");
        // The extra idle lets playback get from preparing to playing before the asserts.
        Broadcasts.idle(50);
        assertEquals("saved", service.getPlaylist().id);
        assertEquals("2", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }
}
