/*
 * Robolectric tests drive AudioCacheService through start intents and direct calls against a local
 * AudioServer. They check the outcome as broadcasts, files on disk, item state and the services
 * the host starts. setUp clears the static map registry, binds the service as the player does and
 * makes audio_cache.dat current. Queued work runs only when a test calls host.runStarted() or
 * idles the looper, so queued states are checked before those calls.
 */
package com.ixlerel.dev739608.app921747;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix for intent extra names: X + "TO_PATH" is the key the downloaded file's path comes
     * under.
     */
    private static final String X = "com.ixlerel.dev739608.app921747.extra.";
    /**
     * Prefix shared by the cache service's actions and broadcasts, as in C + "action.DOWNLOAD".
     */
    private static final String C = "com.ixlerel.dev739608.app921747.AudioCache.";
    private AudioServer server;
    private Broadcasts broadcasts;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private Context app;
    private final ServiceHost host = new ServiceHost();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The number is the byte length of the served file, which the download test compares with
        // the length of the saved file.
        server = new AudioServer(300000);
        // Catches every broadcast the tests wait on; await is later given only the ending of a
        // name, such as "DOWNLOADED".
        broadcasts = new Broadcasts(C + "broadcast.DOWNLOADED", C + "broadcast.ALREADY_IN_CACHE", C + "broadcast.DELETED",
                C + "broadcast.ERROR", C + "broadcast.SAVED", C + "broadcast.LOADED",
                "com.ixlerel.dev739608.app921747.AudioCacheUpdater.broadcast.SAVED");
        // the registry of maps is static: forget the files of earlier tests
        for (String file : new String[]{"audio_cache.dat", "second.dat", "Audioplayer_cache.dat"}) {
            AudioCacheService.putCacheMap(file, null);
        }
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // bound as the audio player binds it
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(new Intent(app, AudioCacheService.class));
        service = (AudioCacheService) binder.serviceRef.get();
        // Makes audio_cache.dat the current map file, the name the save test later reads back from
        // app storage.
        service.switchCache("audio_cache.dat", false);
        // Runs and discards whatever creating and switching started, so each later runStarted()
        // result lists only what the step under test started.
        host.runStarted();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Clearing first makes await see this download's DOWNLOADED broadcast and not an older one.
     * The item must still be QUEUED before runStarted() lets the FileDownloader do the work; the
     * saved path is returned.
     */
    private String downloadAndWait(String uri) {
        broadcasts.received.clear();
        assertTrue(service.download(uri, false, false, null));
        assertEquals(CacheItem.State.QUEUED, service.getItem(uri).status);
        assertTrue(host.runStarted().contains("FileDownloader"));
        return broadcasts.await("DOWNLOADED").getStringExtra(X + "TO_PATH");
    }

    @Test
    public void downloadFetchesIntoTheCacheFolderAndMarksTheItemDownloaded() throws Exception {
        String uri = server.url("/song.mp3");
        Intent autoplay = new Intent(app, Photogallery_1600267931_20ed83a9e9.class);
        // The AUTOPLAY extras carry a PendingIntent for the gallery activity; the service fires it
        // once the file is in, read back below as the next started activity.
        Intent request = new Intent(C + "action.DOWNLOAD").putExtra(X + "FROM_URI", uri).putExtra(X + "AUTOPLAY", true)
                .putExtra(X + "AUTOPLAY_INTENT", PendingIntent.getActivity(app, 0, autoplay, PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(request).startCommand(0, 1);
        // Right after the command, before any downloader runs, the service is in the foreground
        // with a "Downloading" notification.
        Notification progress = shadowOf(service).getLastForegroundNotification();
        assertEquals("Downloading", progress.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("[FileDownloader]", host.runStarted().toString());
        String path = broadcasts.await("DOWNLOADED").getStringExtra(X + "TO_PATH");

        assertTrue(path.startsWith(service.getCachePath() + "/"));
        assertTrue(path.endsWith("song.mp3"));
        assertEquals(300000, new File(path).length());
        CacheItem item = service.getItem(uri);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.State.DOWNLOADED, item.status);
        assertEquals(autoplay.getComponent(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent());

        assertNull(shadowOf(service).getLastForegroundNotification());
        // Asking again for a cached uri is still accepted, but it answers ALREADY_IN_CACHE with
        // the same path and starts no downloader.
        assertTrue(service.download(uri, false, false, null));
        assertEquals(path, broadcasts.await("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        assertFalse(host.runStarted().contains("FileDownloader"));

        // With no active network a new download is refused and download returns false.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.download(server.url("/other.mp3"), false, false, null));
        // no download runs, so no "Downloading" notification stays behind
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
        String uri = server.url("/song.mp3");
        String path = downloadAndWait(uri);
        // deleting a downloaded file needs no network
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        controller.withIntent(new Intent(C + "action.DELETE").putExtra(X + "FROM_URI", uri)).startCommand(0, 2);
        assertEquals(path, broadcasts.await("DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.getItem(uri).downloaded);
        // The entry stays in the map after a delete, not downloaded and back in READY state.
        assertEquals(CacheItem.State.READY, service.getItem(uri).status);

        shadowOf(network).setActiveNetworkInfo(online);
        String other = server.url("/other.mp3");
        String otherPath = downloadAndWait(other);
        // A folder holding a file now sits at the cached path, so the delete fails. deleteCache
        // still returns true, the failure comes as an ERROR broadcast naming the path, and the
        // item keeps its downloaded flag.
        new File(otherPath).delete();
        new File(otherPath, "inside").mkdirs();
        broadcasts.received.clear();
        assertTrue(service.deleteCache(other));
        assertEquals("Unable to delete file: " + otherPath, broadcasts.await("ERROR").getStringExtra(X + "ERROR_MESSAGE"));
        assertTrue(service.getItem(other).downloaded);
    }

    @Test
    public void savesAndLoadsTheMapWaitingForARunningSave() throws Exception {
        String uri = server.url("/song.mp3");
        String path = downloadAndWait(uri);
        // After a short idle the download's change has started exactly one AudioCacheSaver,
        // writing to the current file name.
        Broadcasts.idle(100);
        assertEquals("[AudioCacheSaver]", host.runStarted().toString());
        assertEquals("audio_cache.dat", broadcasts.await("SAVED").getStringExtra(X + "FILENAME"));
        // The saved file is a JSON array of entries, each with a key holding the uri and a path
        // holding the cached file.
        JSONArray saved = new JSONArray(new String(Files.readAllBytes(app.getFileStreamPath("audio_cache.dat").toPath())));
        assertEquals(uri, saved.getJSONObject(0).getString("key"));
        assertEquals(path, saved.getJSONObject(0).getString("path"));

        // nothing changed since: an ONLY_IF_CHANGED save starts no saver
        controller.withIntent(new Intent(C + "action.SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true)).startCommand(0, 2);
        assertTrue(host.runStarted().isEmpty());

        // a load asked for while its file is being saved starts once the save ends
        broadcasts.received.clear();
        Broadcasts.idle(10); // a change stamped later than the save; equal stamps count as saved
        service.setItemState(uri, CacheItem.State.PAUSED);
        // The PAUSED change makes this save start a saver. The LOAD_CACHE that follows is held, so
        // the saver is the only service started.
        controller.withIntent(new Intent(C + "action.SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true)).startCommand(0, 3);
        controller.withIntent(new Intent(C + "action.LOAD_CACHE")).startCommand(0, 4);
        Intent save = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        // The saver runs by hand from its captured intent; only after its SAVED broadcast does the
        // held loader start.
        Robolectric.buildService(AudioCacheSaver.class, save).create().startCommand(0, 1);
        broadcasts.await("SAVED");
        assertEquals("[AudioCacheLoader]", host.runStarted().toString());
        broadcasts.await("LOADED");
        assertEquals(CacheItem.State.PAUSED, service.getItem(uri).status);
        assertTrue(service.getItem(uri).downloaded);
    }

    @Test
    public void mergesAnotherCacheFileAndUpdatesAFileThatIsNoLongerCurrent() throws Exception {
        // another file holds one entry: it is folded in, deleted and marked not found
        AudioCacheMap other = new AudioCacheMap();
        // A map with one downloaded entry is saved under a second file name for the loader to fold
        // in.
        other.setPath("http://host/old.mp3", "/data/old.mp3");
        other.setDownloaded("http://host/old.mp3", true);
        other.save(app, "Audioplayer_cache.dat", new CancelFlag());
        // MERGE_AND_DELETE merges that file into the current map. The test then expects the file
        // gone and a notfound_ flag for it in the service's preferences.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(X + "FILENAME", "Audioplayer_cache.dat")
                .putExtra(X + "MERGE_AND_DELETE", true));
        host.runStarted();
        broadcasts.await("LOADED");
        Broadcasts.idle(100);
        assertTrue(service.getItem("http://host/old.mp3").downloaded);
        assertFalse(app.getFileStreamPath("Audioplayer_cache.dat").exists());
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_Audioplayer_cache.dat", false));

        // a download started for audio_cache.dat ends after the switch to second.dat
        String uri = server.url("/song.mp3");
        assertTrue(service.download(uri, false, false, null));
        // The downloader's intent is taken before the switch to second.dat and run by hand after
        // it, so the download ends while a different map is current.
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        service.switchCache("second.dat", false);
        host.runStarted();
        Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1);
        List<String> ran = new ArrayList<>();
        // Idles in steps of 10, at most 500 rounds, until an AudioCacheUpdater shows up among the
        // services the host has run.
        for (int i = 0; i < 500 && !ran.contains("AudioCacheUpdater"); i++) {
            Broadcasts.idle(10);
            ran.addAll(host.runStarted());
        }
        broadcasts.await("AudioCacheUpdater.broadcast.SAVED");
        // Read fresh from disk, audio_cache.dat, the file current when the download began, holds
        // the finished item as DOWNLOADED with an existing file.
        AudioCacheMap first = new AudioCacheMap();
        first.load(app, "audio_cache.dat", new CancelFlag());
        assertTrue(first.getItem(uri).downloaded);
        assertEquals(CacheItem.State.DOWNLOADED, first.getStatus(uri));
        assertTrue(new File(first.getPath(uri)).exists());
    }

    @Test
    public void aFullMapEvictsItsOldestEntriesAndDeletesTheirFiles() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2, with a listener that records each evicted key and whether deleting its file
        // worked.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> deleted.add(key + " " + ok));
        File oldest = new File(app.getFilesDir(), "a.mp3");
        Files.write(oldest.toPath(), new byte[]{1});
        map.setPath("a", oldest.getPath());
        map.setPath("b", new File(app.getFilesDir(), "b.mp3").getPath());
        map.setState("c", CacheItem.State.QUEUED);
        // The third entry pushes out "a", the oldest, whose file is deleted ("a true"). "b" stays
        // even though no file was ever written for it.
        assertFalse(map.contains("a"));
        assertTrue(map.contains("b") && map.contains("c"));
        assertFalse(oldest.exists());
        assertEquals("[a true]", deleted.toString());
    }
}
