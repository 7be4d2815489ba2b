/*
 * Runs the ID3 tag tasks, the Shoutcast status task and the source resolver against bundled assets
 * and a local HTTP server, collecting every callback value in one list. await polls that list
 * until it holds the expected count, so each step's result is read by its index. A failed or empty
 * case shows up as null, a shared empty object or an error entry.
 */
package com.ixlerel.dev739608.app921747;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String DIR = "Audioplayer_1600267925_fd8e1986da/playlist_0/";
    /**
     * Every callback appends here, so indexes count results across the whole test, not per call.
     */
    private final List<Object> results = new ArrayList<>();
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A status page whose body holds comma-separated figures followed by the title, which
        // itself contains a comma.
        serve("/7.html", "text/html", "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>12,1,30,100,9,128,Artist - Song, Live</body></html>");
        serve("/stream", "audio/mpeg", "ID3");
        serve("/page", "text/html", "<html></html>");
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Registered after start because its body must name the server's actual port.
        serve("/radio.pls", "audio/x-scpls", "[playlist]\nFile1=" + base + "/stream\n");
    }

    /**
     * createContext matches by path prefix, so any other path under it is answered here with 404.
     */
    private void serve(String path, String type, String body) {
        server.createContext(path, exchange -> {
            if (!exchange.getRequestURI().getPath().equals(path)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", type);
                // The length in chars equals the length in bytes only because the bodies are
                // ASCII.
                exchange.sendResponseHeaders(200, body.length());
                exchange.getResponseBody().write(body.getBytes());
            }
            exchange.close();
        });
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Polls up to 500 times at 10 ms, roughly five seconds, then requires exactly count results,
     * failing on too few or too many, and returns the last one.
     */
    private Object await(int count) {
        for (int i = 0; i < 500 && results.size() < count; i++) Broadcasts.idle(10);
        assertEquals(count, results.size());
        return results.get(count - 1);
    }

    @Test
    public void id3TasksReadTheTagsOfAssetsAndFiles() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Reads the asset through its file descriptor; track1 is tagged with artist, album and
        // year.
        new AssetId3InfoTask(results::add).execute(app.getAssets().openFd(DIR + "track1.mp3"));
        TrackInfo tags = (TrackInfo) await(1);
        assertEquals("Placeholder Artist", tags.artist);
        assertEquals("Placeholder Album", tags.album);
        assertEquals("2020", tags.year);

        new AssetId3InfoTask(results::add).execute(app.getAssets().openFd(DIR + "track3.mp3"));
        TrackInfo none = (TrackInfo) await(2);
        // track3 has no tags, so all three fields come back empty.
        assertEquals("", none.artist + none.album + none.year);

        File copy = new File(app.getFilesDir(), "copy.mp3");
        try (InputStream in = app.getAssets().open(DIR + "track2.mp3")) {
            Files.copy(in, copy.toPath());
        }
        new Id3InfoTask(results::add).execute(copy.getPath());
        assertEquals("2021", ((TrackInfo) await(3)).year);
        // A file that does not exist yields a null result rather than no callback.
        new Id3InfoTask(results::add).execute(new File(app.getFilesDir(), "missing.mp3").getPath());
        assertNull(await(4));

        // Cancelled before execute, the task must deliver nothing: after 200 ms the count is still
        // 4.
        Id3InfoTask cancelled = new Id3InfoTask(results::add);
        cancelled.cancel(true);
        cancelled.execute(copy.getPath());
        Broadcasts.idle(200);
        assertEquals(4, results.size());
    }

    @Test
    public void shoutcastTaskReadsTheStationStatusPage() {
        // Given the stream URL, the task fetches /7.html on the same server; the figures map in
        // order to 12 current listeners, status 1, peak 30, max 100, unique 9 and bitrate 128, and
        // the rest becomes the title.
        new ShoutcastInfoTask(results::add).execute(base + "/stream");
        ShoutcastInfo info = (ShoutcastInfo) await(1);
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(30, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, Live", info.getStreamTitle());

        // Without the status page the request gets 404, and the result is the shared empty
        // instance, checked by identity.
        server.removeContext("/7.html");
        new ShoutcastInfoTask(results::add).execute(base + "/stream");
        assertSame(ShoutcastInfo.empty(), await(2));
        // A page without figures also yields the empty instance.
        serve("/7.html", "text/html", "<html><body>Welcome</body></html>");
        new ShoutcastInfoTask(results::add).execute(base + "/stream");
        assertSame(ShoutcastInfo.empty(), await(3));
        // Nothing listens on port 1, so the connection fails and the result is null.
        new ShoutcastInfoTask(results::add).execute("http://127.0.0.1:1/stream");
        assertNull(await(4));
    }

    @Test
    public void sourceResolverFollowsPlaylistsToTheStreamOrReportsWhy() {
        SourceResolver.Callback callback = new SourceResolver.Callback() {
            @Override
            public void onResult(ResolvedSource resolvedSource) {
                results.add(resolvedSource == null ? "done" : resolvedSource.streamUrl);
            }

            @Override
            public void onError(String requestUrl, int statusCode) {
                results.add(requestUrl + " " + statusCode);
            }
        };
        // A plain audio stream resolves to its own URL.
        new SourceResolver(callback).execute(base + "/stream");
        assertEquals(base + "/stream", await(1));
        // A .pls playlist is followed to its File1 entry.
        new SourceResolver(callback).execute(base + "/radio.pls");
        assertEquals(base + "/stream", await(2));
        // An HTML page gives two callbacks, onError with status -3 and then onResult(null); the
        // error lands at index 2 and done at index 3.
        new SourceResolver(callback).execute(base + "/page");
        assertEquals("done", await(4));
        assertEquals(base + "/page -3", results.get(2));
        // An unreachable host reports -1 and then done.
        new SourceResolver(callback).execute("http://127.0.0.1:1/stream");
        await(6);
        assertEquals("http://127.0.0.1:1/stream -1", results.get(4));
        assertTrue(results.get(5).equals("done"));
    }
}
