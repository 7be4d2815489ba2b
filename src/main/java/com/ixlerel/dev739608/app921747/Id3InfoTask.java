package com.ixlerel.dev739608.app921747;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Reads the ID3v2 tags (artist, album, year) at the start of a track, given as a URL or a file
 * path. A track without tags gives empty values; one that cannot be read gives null.
 */
public class Id3InfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    public Id3InfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        String uri = uris[0];
        try (InputStream in = uri.contains("://") ? new URL(uri).openStream() : new FileInputStream(uri)) {
            return read(in);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }

    /** The tags of the ID3v2 header that starts the stream. */
    static TrackInfo read(InputStream stream) throws IOException {
        TrackInfo info = new TrackInfo();
        DataInputStream in = new DataInputStream(stream);
        byte[] header = new byte[10];
        in.readFully(header);
        if (header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
            return info;
        }
        int version = header[3];
        byte[] tag = new byte[syncsafe(header, 6)];
        in.readFully(tag);
        int pos = 0;
        int idLength = version == 2 ? 3 : 4;
        int headerLength = version == 2 ? 6 : 10;
        while (pos + headerLength <= tag.length && tag[pos] != 0) {
            String id = new String(tag, pos, idLength, StandardCharsets.ISO_8859_1);
            int size = version == 2 ? ((tag[pos + 3] & 0xff) << 16) | ((tag[pos + 4] & 0xff) << 8) | (tag[pos + 5] & 0xff)
                    : version == 4 ? syncsafe(tag, pos + 4)
                    : ((tag[pos + 4] & 0xff) << 24) | ((tag[pos + 5] & 0xff) << 16) | ((tag[pos + 6] & 0xff) << 8) | (tag[pos + 7] & 0xff);
            int start = pos + headerLength;
            if (size <= 0 || start + size > tag.length) break;
            String value = text(tag, start, size);
            if (id.equals("TPE1") || id.equals("TP1")) info.artist = value;
            else if (id.equals("TALB") || id.equals("TAL")) info.album = value;
            else if (id.equals("TYER") || id.equals("TDRC") || id.equals("TYE")) info.year = value;
            pos = start + size;
        }
        return info;
    }

    private static int syncsafe(byte[] b, int at) {
        return ((b[at] & 0x7f) << 21) | ((b[at + 1] & 0x7f) << 14) | ((b[at + 2] & 0x7f) << 7) | (b[at + 3] & 0x7f);
    }

    /** A text frame: an encoding byte, then the text. */
    private static String text(byte[] b, int start, int size) {
        Charset charset;
        switch (b[start]) {
            case 1: charset = StandardCharsets.UTF_16; break;
            case 2: charset = StandardCharsets.UTF_16BE; break;
            case 3: charset = StandardCharsets.UTF_8; break;
            default: charset = StandardCharsets.ISO_8859_1; break;
        }
        return new String(b, start + 1, size - 1, charset).replace("\u0000", "").trim();
    }
}
