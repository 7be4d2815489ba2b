/*
 * Holds an ordered list of tracks with a current index and the shuffle and repeat settings. A
 * playlist is built by Builder from PlaylistExpander output, or read and written as JSON by
 * PlaylistLoader, and all file access is serialised on one static lock. next and previous step
 * through play order, which is either the item order or shuffleOrder. They convert between the
 * item index kept in position and its slot in that order.
 */
package com.ixlerel.dev739608.app921747;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of a playlist, the current one (position), and how playback moves on: in order or by
 * shuffleOrder, repeating nothing, one track or all tracks. Asset tracks live in the assets folder
 * named by folder.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** AUTOMATIC is the move at a track's end, MANUAL a skip asked for by the user. */
    public enum AdvanceMode { AUTOMATIC, MANUAL }

    /** How the playlist came about: AUTOMATIC lists are built from the app's resource arrays. */
    public enum Type { AUTOMATIC }

    /** Held while a playlist file is read or written. */
    private static final Object FILE_LOCK = new Object();

    public String id;
    public String title;
    public String description;
    public String folder;
    public Type type;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * Item indexes in play order. It is used only in SHUFFLE mode and only when its size equals
     * the number of items; otherwise play order is the item order.
     */
    public List<Integer> shuffleOrder = new ArrayList<>();
    /**
     * An index into items, not into play order. It is not range-checked when set, so readers go
     * through getCurrentIndex or getItem.
     */
    public int position;
    public long timestamp;
    public AudioService.State state = AudioService.State.Stopped;

    /**
     * Collects the fields of a playlist before building it. The context passed to the constructor
     * is not kept.
     */
    public static class Builder {
        public enum State { LOADING, LOADED, CANCELLED }

        /**
         * Stays LOADING until PlaylistExpander marks the builder LOADED or CANCELLED.
         */
        public State state = State.LOADING;
        public String id;
        public String title;
        public String description;
        public String path;
        public Type type = Type.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public List<AudioItem> items;
        public long timestamp;

        public Builder(Context context) {
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.folder = path;
            playlist.type = type;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.timestamp = timestamp;
            // Copies the list, so later changes to the builder's list do not reach the playlist. A
            // null list leaves the playlist's empty default.
            if (items != null) {
                playlist.items = new ArrayList<>(items);
            }
            // Every built playlist gets a fresh random order that matches its item count, while
            // position stays 0.
            playlist.shuffle();
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files dir. isCancelled() answers true
     * once the load was stopped from another thread (state CANCELLED): its result is then not used.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, LOADED, FAILED, CANCELLED }

        /**
         * volatile, so a CANCELLED set from another thread is seen by the read loop.
         */
        public volatile LoadState state = LoadState.PENDING;
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * On success the parsed playlist replaces the held one and state becomes LOADED. A read or
         * parse failure sets FAILED and throws. A cancel seen during the read returns normally
         * with the old playlist kept.
         */
        public void load(Context context, String fileName) throws IOException {
            synchronized (FILE_LOCK) {
                state = LoadState.RUNNING;
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = context.openFileInput(fileName)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    // State is checked after each buffer, so a cancel stops the read within one
                    // more 8 KB read.
                    while ((read = in.read(buffer)) != -1 && state != LoadState.CANCELLED) {
                        bytes.write(buffer, 0, read);
                    }
                } catch (IOException e) {
                    state = LoadState.FAILED;
                    throw e;
                }
                // Returns without parsing, leaving state CANCELLED and the held playlist
                // unchanged.
                if (state == LoadState.CANCELLED) {
                    return;
                }
                try {
                    // Decoded as UTF-8, the same encoding save writes.
                    JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                    Playlist loaded = new Playlist();
                    // Missing keys give null here because save leaves null fields out: org.json's
                    // put drops a key whose value is null.
                    loaded.id = json.optString("id", null);
                    loaded.title = json.optString("title", null);
                    loaded.description = json.optString("description", null);
                    loaded.folder = json.optString("folder", null);
                    // type, shuffleMode, repeatMode, position, timestamp, items and shuffleOrder
                    // are required. A missing key throws JSONException, and an unknown enum name
                    // throws IllegalArgumentException; the catch below turns both into
                    // IOException.
                    loaded.type = Type.valueOf(json.getString("type"));
                    loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                    loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                    loaded.position = json.getInt("position");
                    loaded.timestamp = json.getLong("timestamp");
                    JSONArray items = json.getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        AudioItem.Builder builder = new AudioItem.Builder();
                        builder.uri = item.getString("uri");
                        // Unlike the playlist fields, a missing item title or description reads
                        // back as an empty string, not null.
                        builder.title = item.optString("title");
                        builder.description = item.optString("description");
                        builder.type = AudioItem.Type.valueOf(item.getString("type"));
                        loaded.items.add(builder.build());
                    }
                    JSONArray order = json.getJSONArray("shuffleOrder");
                    for (int i = 0; i < order.length(); i++) {
                        loaded.shuffleOrder.add(order.getInt(i));
                    }
                    // The held playlist is replaced only after the whole file has parsed, so a
                    // failure part-way keeps the previous one.
                    playlist = loaded;
                    timestamp = loaded.timestamp;
                    state = LoadState.LOADED;
                } catch (JSONException | IllegalArgumentException e) {
                    state = LoadState.FAILED;
                    throw new IOException("Bad playlist file " + fileName, e);
                }
            }
        }

        /**
         * Needs a held playlist, from the constructor or an earlier load. Its type, modes and
         * every item's type must be non-null because their names are written. State is left as it
         * is.
         */
        public void save(Context context, String fileName) throws IOException {
            synchronized (FILE_LOCK) {
                try {
                    JSONArray items = new JSONArray();
                    for (AudioItem item : playlist.items) {
                        items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                                .put("description", item.description).put("type", item.type.name()));
                    }
                    JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                            .put("description", playlist.description).put("folder", playlist.folder)
                            .put("type", playlist.type.name()).put("shuffleMode", playlist.shuffleMode.name())
                            .put("repeatMode", playlist.repeatMode.name()).put("position", playlist.position)
                            .put("timestamp", playlist.timestamp).put("items", items)
                            .put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                    // MODE_PRIVATE replaces any existing file of that name, and the write holds
                    // the same lock as load.
                    try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                        out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                    }
                } catch (JSONException e) {
                    throw new IOException(e);
                }
            }
        }
    }

    /** Rebuilds a playlist's items from the app's track arrays; cancel() stops it from another thread. */
    public static class PlaylistExpander {
        public enum ExpandState { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * volatile, so cancel from another thread is seen inside the expand loop.
         */
        public volatile ExpandState state = ExpandState.PENDING;
        /**
         * Set before expand. A non-null sourceTitle replaces the title given to the constructor.
         */
        public String sourceFolder;
        public String sourceTitle;
        public String sourceDescription;
        public Type sourceType;
        private final String id;
        private final String title;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** One item per index of the four arrays; an array shorter than files leaves its fields empty. */
        public Builder expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = ExpandState.RUNNING;
            Builder builder = new Builder(null);
            builder.id = id;
            builder.title = sourceTitle != null ? sourceTitle : title;
            builder.description = sourceDescription;
            builder.path = sourceFolder;
            builder.type = sourceType;
            builder.items = new ArrayList<>(files.length);
            // A cancel is checked before each item, so a cancelled expand returns a builder with
            // only the items made so far.
            for (int i = 0; i < files.length && state != ExpandState.CANCELLED; i++) {
                AudioItem.Builder item = new AudioItem.Builder();
                item.uri = files[i];
                item.title = i < titles.length ? titles[i] : "";
                item.description = i < descriptions.length ? descriptions[i] : "";
                item.type = AudioItem.Type.valueOf(trackTypes[i]);
                builder.items.add(item.build());
            }
            // Set even when cancelled. The builder's state, not the timestamp, tells whether the
            // result is complete.
            builder.timestamp = System.currentTimeMillis();
            if (state != ExpandState.CANCELLED) {
                state = ExpandState.DONE;
                builder.state = Builder.State.LOADED;
            } else {
                // The expander's own state stays CANCELLED, so isStopped keeps answering true.
                builder.state = Builder.State.CANCELLED;
            }
            return builder;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isStopped() {
            return state == ExpandState.CANCELLED;
        }
    }

    public Playlist() {
    }

    /** The playlist a loader has read. */
    public Playlist(PlaylistLoader loader, Context context) {
        Playlist from = loader.playlist;
        id = from.id;
        title = from.title;
        description = from.description;
        folder = from.folder;
        type = from.type;
        shuffleMode = from.shuffleMode;
        repeatMode = from.repeatMode;
        items = from.items;
        shuffleOrder = from.shuffleOrder;
        position = from.position;
        timestamp = from.timestamp;
    }

    /** Whether the player's list is kept, restored and refreshed through the playlist manager. */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /** Returns once no playlist file is being read or written. */
    public static void ensureLoaded() {
        synchronized (FILE_LOCK) {
            // taking the lock waits for a running read or write to end
        }
    }

    public int size() {
        // A null item list counts as empty instead of throwing.
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        // Returns null for any out-of-range index, including a position left stale after the items
        // changed.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(position);
    }

    public int getCurrentIndex() {
        // Gives -1 when position is out of range, for example on an empty playlist.
        return isValidIndex(position) ? position : -1;
    }

    public void setCurrentIndex(int index) {
        position = index;
    }

    public boolean isCurrentIndex(int index) {
        // Compares the stored position as it is, with no range check.
        return index == position;
    }

    /** The key of the track in the audio cache: its URI. */
    public String getItemPath(int index) {
        AudioItem item = getItem(index);
        // An empty string, not null, for an index with no track.
        return item != null ? item.uri : "";
    }

    /** The same list: same id, type and folder, whatever its contents now. */
    public boolean isSame(Playlist other) {
        // Titles, items and position are ignored. Example: two loads of the same saved list with
        // different tracks are still the same.
        return other != null && EqualsUtil.areEqual(id, other.id) && type == other.type
                && EqualsUtil.areEqual(folder, other.folder);
    }

    /** A new random play order of all tracks. */
    public void shuffle() {
        // Fills 0 to size-1 and then permutes, so every item index appears exactly once. An empty
        // playlist gets an empty order.
        shuffleOrder = new ArrayList<>(size());
        for (int i = 0; i < size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
    }

    /** The index in play order of the current track. */
    private int orderOf(int index) {
        // Example: with shuffleOrder [2, 0, 1] and position 0, the play order is 1. indexOf gives
        // -1 for an index missing from the order, so next then moves to order 0.
        if (shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == size()) {
            return shuffleOrder.indexOf(index);
        }
        return index;
    }

    /**
     * The inverse of orderOf, with the same condition for using shuffleOrder. Example: order 2 in
     * [2, 0, 1] is item 1.
     */
    private int atOrder(int order) {
        if (shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == size()) {
            return shuffleOrder.get(order);
        }
        return order;
    }

    /**
     * Moves to the next track in play order. At a track's end ONE_TRACK stays on it; past the last
     * track ALL_TRACKS wraps to the first. Returns false when there is no next track.
     */
    public boolean next(AdvanceMode mode) {
        if (size() == 0) return false;
        // A track's end with ONE_TRACK keeps position, so the same track plays again. A MANUAL
        // skip ignores ONE_TRACK and moves on as OFF would.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) return true;
        // Example: with shuffleOrder [2, 0, 1] in SHUFFLE mode and position 0, the order is 1,
        // next is order 2, so position becomes item 1.
        int order = orderOf(position) + 1;
        if (order >= size()) {
            // Past the last track, OFF and ONE_TRACK return false and leave position unchanged,
            // while ALL_TRACKS wraps to order 0.
            if (repeatMode != RepeatMode.ALL_TRACKS) return false;
            order = 0;
        }
        position = atOrder(order);
        return true;
    }

    /** Moves to the previous track in play order, wrapping before the first with ALL_TRACKS. */
    public boolean previous() {
        if (size() == 0) return false;
        // ONE_TRACK has no effect here. Example: three tracks in SEQUENTIAL mode at position 0
        // return false with OFF, and move to position 2 with ALL_TRACKS.
        int order = orderOf(position) - 1;
        if (order < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return false;
            order = size() - 1;
        }
        position = atOrder(order);
        return true;
    }
}
