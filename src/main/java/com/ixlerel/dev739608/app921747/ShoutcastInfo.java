/*
 * Holds one parsed status line; parse strips the HTML tags and splits only at the first six
 * commas, so the song title keeps any commas of its own.
 */
package com.ixlerel.dev739608.app921747;

/**
 * A SHOUTCAST station's status line (its 7.html page): "current listeners, status, peak
 * listeners, max listeners, unique listeners, bitrate, song title".
 */
public class ShoutcastInfo {
    /**
     * A shared instance with zeros and an empty title; its fields are public and mutable, so
     * callers must not change it.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    public String songTitle = "";

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** Parses the body of a 7.html page; returns null when it holds no status line. */
    static ShoutcastInfo parse(String html) {
        // (?s) lets a tag span lines; for example, "<body>12,1,40,100,9,128,Song, Part 2</body>"
        // leaves a line whose seventh field is "Song, Part 2".
        String line = html.replaceAll("(?s)<[^>]*>", "").trim();
        String[] fields = line.split(",", 7);
        // Fewer than seven fields, or anything that is not an integer in the first six, means the
        // body is no status line.
        if (fields.length < 7) return null;
        try {
            ShoutcastInfo info = new ShoutcastInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6].trim();
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The song the station plays now. */
    public String getStreamTitle() {
        return songTitle;
    }
}
