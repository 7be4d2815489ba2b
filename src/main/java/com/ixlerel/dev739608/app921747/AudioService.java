/*
 * Control arrives as start commands (PLAY, PAUSE, STOP, NEXT, PREVIOUS) or through the binder.
 * Every track goes through play, which releases the old player, picks a data source and prepares
 * it asynchronously; onPrepared then starts playback, and onCompletion moves to the next track.
 * setState copies every change into the playlist and sends a STATE_CHANGED broadcast. The static
 * instance lets the playlist manager's static callbacks reach the running service, and a PLAY for
 * a playlist not yet present waits in pendingPlaylistId until onPlaylistLoaded delivers it.
 */
package com.ixlerel.dev739608.app921747;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer: an asset from the playlist's folder, the
 * downloaded copy when the audio cache holds one, else the URI as a stream. It reports its state,
 * the track and the position as local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.ixlerel.dev739608.app921747.";
    private static final String ACTION = PREFIX + "audio.action.";
    /** The cache file the audio player makes current in the audio cache service. */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    /**
     * Set in onCreate and cleared in onDestroy only while it still points to this service, so an
     * old instance being destroyed cannot clear a newer one.
     */
    private static AudioService instance;

    public int retryCount;
    private boolean autoResume;
    private Playlist playlist;
    private MediaPlayer player;
    private State state = State.Stopped;
    /**
     * True only between onPrepared and the next releasePlayer. getDuration, getCurrentPosition,
     * seekTo and resume check it, because a MediaPlayer cannot be queried or started before it is
     * prepared.
     */
    private boolean prepared;
    private boolean streaming;
    private AudioItem currentItem;
    /** A track to play once the playlist with pendingPlaylistId arrives from the manager. */
    private String pendingPlaylistId;
    /**
     * Read only when pendingPlaylistId is set.
     */
    private int pendingTrack = -1;

    /**
     * The manager has read the saved playlist: a PLAY that waited for it goes on, on the main
     * thread, since the manager's worker thread ends before the player reports back.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // The loaded id must match the one awaited. A later PLAY for another playlist
                // overwrites pendingPlaylistId, so a load that arrives late for an older request
                // is ignored.
                if (service != null && loaded != null && service.pendingPlaylistId != null
                        && service.pendingPlaylistId.equals(loaded.id)) {
                    // Cleared before playing, so a repeated callback for the same id does not
                    // restart the track.
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.play(service.pendingTrack);
                }
            }
        });
    }

    /**
     * The manager has rebuilt the list from the resource arrays. A service that plays the same
     * playlist takes the rebuilt tracks, keeping its play modes, its current track and its state.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        AudioService service = instance;
        // Unlike onPlaylistLoaded, this runs on the caller's thread, not posted to the main
        // thread. A rebuilt list for any other playlist is ignored.
        if (service != null && service.playlist != null && service.playlist.isSame(expanded)) {
            expanded.shuffleMode = service.playlist.shuffleMode;
            expanded.repeatMode = service.playlist.repeatMode;
            expanded.position = service.playlist.position;
            expanded.state = service.state;
            service.playlist = expanded;
        }
    }

    public String getPlayAction() { return ACTION + "PLAY"; }

    public String getPauseAction() { return ACTION + "PAUSE"; }

    public String getStopAction() { return ACTION + "STOP"; }

    public String getNextAction() { return ACTION + "NEXT"; }

    public String getPreviousAction() { return ACTION + "PREVIOUS"; }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if ((ACTION + "PLAY").equals(action)) {
            // Without the extra, the current track is played, or track 0 when there is no playlist
            // yet.
            int track = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
            // A PLAY naming another playlist, or one arriving before any playlist is set, waits
            // for the manager; with no load intent it is dropped.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // the playlist is not here yet: have the manager load it, then play
                PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    pendingPlaylistId = playlistId;
                    pendingTrack = track;
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled intent will never deliver the playlist, so the service stops
                        // waiting.
                        pendingPlaylistId = null;
                    }
                }
            } else if (state == State.Paused && playlist != null && track == playlist.getCurrentIndex()) {
                resume();
            } else {
                play(track);
            }
        } else if ((ACTION + "PAUSE").equals(action)) {
            pause();
        } else if ((ACTION + "STOP").equals(action)) {
            stop();
        } else if ((ACTION + "NEXT").equals(action)) {
            // Plays only when the playlist reports that it moved; at the end, the current track
            // keeps its state.
            if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) play(playlist.getCurrentIndex());
        } else if ((ACTION + "PREVIOUS").equals(action)) {
            if (playlist != null && playlist.previous()) play(playlist.getCurrentIndex());
        }
        // START_NOT_STICKY means the system does not restart the service with a null intent after
        // killing it; the null check above still covers a null intent.
        return START_NOT_STICKY;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public State getState() {
        return state;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isPrepared() { return prepared; }

    public boolean isPlaying() { return state == State.Playing; }

    public boolean isPaused() { return state == State.Paused; }

    public boolean isStopped() { return state == State.Stopped; }

    /** Whether the current track plays from the network rather than from a file. */
    public boolean isStreaming() { return streaming; }

    public int getDuration() {
        // -1 while a track is preparing or nothing is loaded.
        return prepared ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The title of the track playing, or its file name; empty while nothing is loaded. */
    public String getNowPlayingText() {
        // Empty once stopped, even though currentItem still holds the last track.
        if (currentItem == null || state == State.Stopped) return "";
        return currentItem.title != null && currentItem.title.length() > 0
                ? currentItem.title : AudioItem.getFileName(currentItem.uri);
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            // The broadcast is sent only for a prepared player; a seek before preparation is
            // ignored without notice.
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
        }
    }

    private void play(int index) {
        // With no playlist or an invalid index nothing changes, and any current track keeps
        // playing.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // The old player is released before the new one is built, so two tracks never play at
        // once.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // cachedPath gives null for any type other than a remote file, so assets and live
            // streams never use the cache.
            String cached = cachedPath(currentItem);
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // For example, folder "songs" and uri "a.mp3" give "songs/a.mp3"; with no folder,
                // the uri alone is used.
                String path = folder != null && folder.length() > 0 ? folder + "/" + currentItem.uri : currentItem.uri;
                // MediaPlayer keeps its own reference to the descriptor, so closing the descriptor
                // right after setDataSource does not stop playback.
                try (AssetFileDescriptor afd = getAssets().openFd(path)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                streaming = false;
            } else if (cached != null) {
                player.setDataSource(cached);
                streaming = false;
            } else {
                player.setDataSource(currentItem.uri);
                streaming = true;
            }
            // Preparing is announced before prepareAsync, so listeners receive it before the
            // Playing state that onPrepared sends.
            setState(State.Preparing);
            broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED").putExtra(PREFIX + "extra.TRACK_INDEX", index));
            broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                    .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any failure while setting the source ends in Stopped with an ERROR broadcast; a null
            // message falls back to the exception's toString.
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /** The downloaded copy of the item in the audio cache, or null. */
    static String cachedPath(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(AUDIO_CACHE_FILENAME);
        // Null when the loader has not yet registered the map under AUDIO_CACHE_FILENAME, so the
        // track is streamed instead.
        if (cache == null || !item.isDownloadable()) return null;
        CacheItem cached = cache.getItem(item.uri);
        // Needs both the downloaded flag and an existing file, so a copy deleted from disk falls
        // back to streaming.
        return cached.downloaded && new File(cached.path).exists() ? cached.path : null;
    }

    private void resume() {
        // Before preparation this does nothing, and the state stays as it was.
        if (prepared) {
            player.start();
            setState(State.Playing);
        }
    }

    private void pause() {
        // Pausing works only from Playing; a pause during Preparing is ignored, and the track
        // still starts once prepared.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
    }

    private void releasePlayer() {
        // prepared is cleared first, so the getters stop using the player being released.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        // The state is copied into the playlist so it stays in step with the service;
        // onPlaylistExpanded copies it the same way.
        if (playlist != null) playlist.state = newState;
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
    }

    private void fail(String message) {
        releasePlayer();
        setState(State.Stopped);
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // The player starts as soon as it is prepared, so a pause requested during Preparing has
        // no effect.
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When next reports no further track, the service stops and releases the player.
        if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.error_playing_track, what, extra));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and move to the next track.
        return true;
    }
}
