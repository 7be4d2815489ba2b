/*
 * Downloads one URL into a file over a single HttpURLConnection. Status and content type are
 * checked first. Then the body is copied in 8 KB reads while a callback gets the byte count about
 * once per chunk and can stop the copy. A failed or stopped copy removes the output file, and the
 * connection is always disconnected.
 */
package com.ixlerel.dev739608.app921747;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file over HTTP, reporting progress to a callback that can stop it.
 */
public final class Downloader {
    public interface ProgressCallback {
        /** How many bytes go between two progress reports. */
        int getChunkSize();

        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long value);
    }

    private Downloader() {
    }

    /**
     * An HTTP error or a reply of an unacceptable type throws IOException. A stopped download
     * returns normally; in both cases the partial file is removed.
     */
    public static void download(String fromUri, File output, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, ProgressCallback callback)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // Reading the response code sends the request, so the Accept header must be set before
            // this call.
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                // Drops any parameters after the semicolon, so a type such as "audio/mpeg;
                // charset=x" is matched as "audio/mpeg".
                String mime = type.split(";")[0].trim();
                if (unacceptableMimeTypes.contains(mime)) {
                    throw new IOException("Unacceptable content type " + mime + ": " + fromUri);
                }
            }
            // getContentLength gives -1 when the server sends no length, and that value is passed
            // through unchanged.
            callback.setTotalBytes(connection.getContentLength());
            boolean stopped = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(output)) {
                byte[] buffer = new byte[8192];
                long progress = 0;
                // Example with a chunk size of 65536: the first report comes once at least 65536
                // bytes are in. The next threshold is then that count plus 65536, so a read that
                // overshoots shifts later reports by the same amount.
                long nextReport = callback.getChunkSize();
                int read;
                while (!stopped && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    progress += read;
                    if (progress >= nextReport) {
                        nextReport = progress + callback.getChunkSize();
                        stopped = callback.onProgress(progress);
                    }
                }
                // One last report is made with the full count, even for a body shorter than one
                // chunk, unless the callback already stopped the copy. The callback's answer here
                // can still discard the finished file.
                if (!stopped) {
                    stopped = callback.onProgress(progress);
                }
            } catch (IOException e) {
                // Removes the partial file before rethrowing, so a failed read or write leaves no
                // output behind.
                output.delete();
                throw e;
            }
            if (stopped) {
                // A stop asked for by the callback also deletes what was written, but the method
                // returns normally.
                output.delete();
            }
        } finally {
            // Runs after every outcome, including the HTTP and content-type errors thrown before
            // the copy starts.
            connection.disconnect();
        }
    }
}
