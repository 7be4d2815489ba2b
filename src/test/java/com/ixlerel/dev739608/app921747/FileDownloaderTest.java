/*
 * Runs the download service against a local HTTP server and checks its outcomes through
 * broadcasts. A file is downloaded into a folder, kept when overwriting is off, refused for bad
 * types, HTTP errors or missing extras, and cancelled by a matching request. Each test gets a
 * fresh 5 MiB server on a new port and closes it afterwards. Each start builds a new service
 * instance and delivers one intent to it.
 */
package com.ixlerel.dev739608.app921747;

import android.content.Intent;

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
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String X = "com.ixlerel.dev739608.app921747.extra.";
    private static final String B = "com.ixlerel.dev739608.app921747.FileDownloader.broadcast.";
    private AudioServer server;
    private Broadcasts broadcasts;
    private File dir;

    @Before
    public void setUp() throws Exception {
        // 5 MiB is 5242880 bytes, which is 80 chunks of 64 KiB on the server.
        server = new AudioServer(5 * 1024 * 1024);
        broadcasts = new Broadcasts(B + "DOWNLOADING", B + "PROGRESS", B + "DOWNLOADED", B + "ERROR", B + "CANCELLED");
        dir = RuntimeEnvironment.getApplication().getFilesDir();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private static ServiceController<FileDownloader> start(Intent intent) {
        return Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
    }

    /**
     * A null argument leaves its extra out. The unprefixed "tag" extra is expected to come back on
     * the service's broadcasts.
     */
    private static Intent request(String from, String to) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        if (from != null) intent.putExtra(X + "FROM_URI", from);
        if (to != null) intent.putExtra(X + "TO_PATH", to);
        intent.putExtra("tag", "mine");
        return intent;
    }

    @Test
    public void downloadsIntoAFolderUnderTheUrlsNameWithProgress() throws Exception {
        // TO_PATH is a directory here, so the file takes the last segment of the URL as its name.
        start(request(server.url("/track.mp3"), dir.getPath()));
        Intent done = broadcasts.await("DOWNLOADED");
        File file = new File(dir, "track.mp3");
        assertEquals(file.getAbsolutePath(), done.getStringExtra(X + "TO_PATH"));
        assertEquals("mine", done.getStringExtra("tag"));
        assertEquals("mine", broadcasts.find("DOWNLOADING").getStringExtra("tag"));
        Intent progress = broadcasts.find("PROGRESS");
        // TOTAL_BYTES carries the full 5242880 bytes from the response's length.
        assertEquals(5 * 1024 * 1024, progress.getLongExtra(X + "TOTAL_BYTES", 0));
        assertEquals(5 * 1024 * 1024, file.length());
        // Byte 77 is 77 because the server writes each byte as its offset modulo 256.
        assertEquals((byte) 77, Files.readAllBytes(file.toPath())[77]);
    }

    @Test
    public void keepsAnExistingFileWhenNotToOverwrite() throws Exception {
        File file = new File(dir, "kept.mp3");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        // With OVERWRITE false and the file already present, DOWNLOADED is sent without any
        // DOWNLOADING, and the three bytes stay unchanged.
        start(request(server.url("/kept.mp3"), file.getPath()).putExtra(X + "OVERWRITE", false));
        broadcasts.await("DOWNLOADED");
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(file.toPath()));
        assertNull(broadcasts.find("DOWNLOADING"));
    }

    @Test
    public void refusesUnacceptableTypesHttpErrorsAndMissingParameters() throws Exception {
        Intent html = request(server.url("/page.mp3"), new File(dir, "page.mp3").getPath())
                .putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        start(html);
        assertTrue(broadcasts.await("ERROR").getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        // A refused type must leave no file behind.
        assertFalse(new File(dir, "page.mp3").exists());

        // Clearing the list makes the next await find the new ERROR and not the previous one.
        broadcasts.received.clear();
        start(request(server.url("/missing.mp3"), new File(dir, "missing.mp3").getPath()));
        assertTrue(broadcasts.await("ERROR").getStringExtra(X + "ERROR_MESSAGE").contains("404"));

        broadcasts.received.clear();
        // Without TO_PATH, the error message is exactly "Invalid parameters".
        start(request(server.url("/a.mp3"), null));
        assertEquals("Invalid parameters", broadcasts.await("ERROR").getStringExtra(X + "ERROR_MESSAGE"));
    }

    @Test
    public void cancelStopsTheRunningDownloadOnlyWhenItsUriAndTimeMatch() throws Exception {
        // The slow path takes about 1.6 s to send, which leaves time to deliver cancels while the
        // transfer is running.
        String uri = server.url("/slow/long.mp3");
        ServiceController<FileDownloader> service = start(request(uri, dir.getPath()).putExtra(X + "TIMESTAMP", 100L));
        broadcasts.await("DOWNLOADING");
        Intent cancel = new Intent("com.ixlerel.dev739608.app921747.FileDownloader.action.CANCEL");
        // Each cancel uses a new startId on the same service instance. A different URI must not
        // cancel.
        service.withIntent(new Intent(cancel).putExtra(X + "FROM_URI", server.url("/other.mp3"))).startCommand(0, 2);
        // A cancel stamped 90, earlier than the download's 100, is ignored, even though the URI
        // matches.
        service.withIntent(new Intent(cancel).putExtra(X + "FROM_URI", uri).putExtra(X + "TIMESTAMP", 90L)).startCommand(0, 3);
        assertNull(broadcasts.find("CANCELLED"));
        // The same URI stamped 120 stops the download, and CANCELLED names it.
        service.withIntent(new Intent(cancel).putExtra(X + "FROM_URI", uri).putExtra(X + "TIMESTAMP", 120L)).startCommand(0, 4);
        assertEquals(uri, broadcasts.await("CANCELLED").getStringExtra(X + "FROM_URI"));
        // Waiting 1.5 s covers most of the remaining transfer time. No DOWNLOADED may follow, and
        // no partial file may remain.
        Broadcasts.idle(1500);
        assertNull(broadcasts.find("DOWNLOADED"));
        assertFalse(new File(dir, "long.mp3").exists());
    }
}
