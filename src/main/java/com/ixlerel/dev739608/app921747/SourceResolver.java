/*
 * doInBackground requests the URL and looks at the media type of the reply. It then returns a
 * ResolvedSource, follows the playlist's first entry as the next hop, or returns an Integer error
 * code. onPostExecute sorts the result by its class. requestUrl is saved on the background thread
 * so that onPostExecute can report it with an error.
 */
package com.ixlerel.dev739608.app921747;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Follows a stream's URL, through a PLS or M3U playlist file if it names one, to the audio stream.
 * Reports the stream to Callback.onResult, or the failure to onError: -1 when the server cannot
 * be reached, -2 for an HTTP error, -3 when the reply is neither audio nor a playlist. A failure
 * then ends with onResult(null), so that a caller waiting for the result goes on.
 */
public class SourceResolver extends AsyncTask<String, Void, Object> {
    public interface Callback {
        void onResult(ResolvedSource resolvedSource);

        void onError(String requestUrl, int statusCode);
    }

    private final Callback callback;
    private String requestUrl;

    public SourceResolver(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... urls) {
        requestUrl = urls[0];
        String url = requestUrl;
        // a playlist file may name another one: follow a few
        for (int hop = 0; hop < 3; hop++) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                // An Icy-MetaData value of 0 asks the server not to mix metadata into the audio
                // data.
                connection.setRequestProperty("Icy-MetaData", "0");
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                if (connection.getResponseCode() >= 400) return -2;
                // Parameters are cut off, so "audio/mpeg; charset=x" becomes "audio/mpeg"; a
                // missing header gives an empty type, which ends as -3.
                String type = connection.getContentType() != null ? connection.getContentType().split(";")[0].trim() : "";
                // The playlist test comes first because types such as audio/x-scpls and
                // audio/x-mpegurl also start with "audio/".
                if (type.contains("scpls") || type.contains("mpegurl")) {
                    String next = firstEntry(connection.getInputStream());
                    if (next == null) return -3;
                    url = next;
                } else if (type.startsWith("audio/") || type.equals("application/ogg")) {
                    return new ResolvedSource(requestUrl, url, type);
                } else {
                    return -3;
                }
            } catch (IOException e) {
                // Any IOException gives -1, including a MalformedURLException from a bad playlist
                // entry.
                return -1;
            } finally {
                if (connection != null) connection.disconnect();
            }
        }
        return -3;
    }

    /** The first stream a PLS ("File1=...") or M3U (a line that is no comment) file names. */
    private static String firstEntry(InputStream stream) throws IOException {
        ByteArrayOutputStream list = new ByteArrayOutputStream();
        try (InputStream in = stream) {
            SetRingtoneService.copy(in, list);
            for (String line : new String(list.toByteArray(), StandardCharsets.UTF_8).split("\r?\n")) {
                line = line.trim();
                // Takes the text after the first '=' on any line that begins with File, or a whole
                // line that begins with http; other lines, comments included, are skipped.
                if (line.startsWith("File") && line.contains("=")) return line.substring(line.indexOf('=') + 1).trim();
                if (line.startsWith("http")) return line;
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof ResolvedSource) {
            callback.onResult((ResolvedSource) result);
        } else {
            // The cast holds because doInBackground returns only a ResolvedSource or an Integer
            // code.
            callback.onError(requestUrl, (Integer) result);
            callback.onResult(null);
        }
    }
}
