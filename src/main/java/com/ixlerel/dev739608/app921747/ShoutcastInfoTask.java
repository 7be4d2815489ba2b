/*
 * Runs through AsyncTask. doInBackground builds the status page URL from the stream's protocol,
 * host and port, then reads the whole reply into memory and parses it. onPostExecute passes the
 * result to the Listener on the main thread.
 */
package com.ixlerel.dev739608.app921747;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads the status page (7.html) of the server a stream's URL names. A server without that page,
 * or one that answers other HTML, gives ShoutcastInfo.empty(); a server that cannot be reached
 * gives null.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastInfo> {
    private final Listener listener;

    public ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        try {
            URL stream = new URL(uris[0]);
            // The stream's path and query are dropped; a URL without an explicit port keeps -1
            // here, which URL treats as the protocol's default port.
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // SHOUTCAST servers answer the status page to browsers only
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                // A non-200 reply counts as a server without the page, not as a failure, so it
                // gives empty rather than null.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return ShoutcastInfo.empty();
                }
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream status = new ByteArrayOutputStream();
                    SetRingtoneService.copy(in, status);
                    ShoutcastInfo info = ShoutcastInfo.parse(new String(status.toByteArray(), StandardCharsets.UTF_8));
                    return info != null ? info : ShoutcastInfo.empty();
                }
            } finally {
                // disconnect runs on every path, the early return included.
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        listener.onTrackInfoReady(info);
    }
}
