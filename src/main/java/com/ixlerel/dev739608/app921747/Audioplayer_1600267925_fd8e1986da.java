/*
 * Runs a playlist screen for audio. It builds the playlist from resource arrays, or asks the
 * PlaylistManager service to load or expand it, and shows it in a RecyclerView. It binds to
 * AudioService for playback and to AudioCacheService for downloads, and listens to local
 * broadcasts from those services and from the playlist manager to update the seek bar, track
 * title, buttons and list rows. The activity's currentPlaylist is handed to AudioService and
 * compared with the service's own playlist. Shuffle and repeat modes are stored in shared
 * preferences. onStart binds the services and registers receivers, and onStop releases them again.
 * Setting a track as a ringtone first gets the write-settings permission, then the storage
 * permission, and then starts SetRingtoneService. Track info starts from a context-menu choice,
 * goes through a progress dialog whose preparation starts a fetch task, and ends in showTrackInfo,
 * which swaps in the info dialog.
 */
package com.ixlerel.dev739608.app921747;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for the player buttons and as the adapter's row-click and
 * context-menu callback, so playback, list and menu events all come back to this one object.
 */
public class Audioplayer_1600267925_fd8e1986da
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnCreateContextMenuListener {
    /**
     * Each value is used three ways: as the context-menu group id, as the permission request code,
     * and as the pendingRequest value. onRequestPermissionsResult and onContextItemSelected map
     * them back by these numbers, so they must stay apart from the other group ids 4, 6 and 11 to
     * 19.
     */
    private static final int RINGTONE = 1, NOTIFICATION_SOUND = 2, ALARM_SOUND = 3;
    /**
     * Managed dialog id for the info dialog, which onPrepareDialog fills from the trackInfo
     * fields.
     */
    static final int DIALOG_INFO = 2;
    /**
     * Managed dialog id for the "getting track info" spinner. Showing it is what starts the info
     * fetch, inside onPrepareDialog.
     */
    static final int DIALOG_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it to continue a
     * pending sound request.
     */
    private static final int CAN_WRITE_SETTINGS_RESULT = 50;
    /**
     * File name sent with every load, expand and save request to the playlist manager, so all
     * three use the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audioplayer_1600267925_fd8e1986da_playlist.json";
    /**
     * Path set on both the expand descriptor and the playlist built directly from resources.
     */
    private static final String PLAYLIST_FILE_PATH = "Audioplayer_1600267925_fd8e1986da/playlist_0";
    /**
     * Static, so every instance of this screen shares it; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.NavigationHelper activityHelper = new AndromoActivity.NavigationHelper();

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when the playlist comes through the playlist manager rather than straight from
     * resources. It decides whether onStop saves the playlist and whether onRestart reloads it,
     * and it is kept across recreation in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, a connected service with no autoplay request starts from track 0. Both the
     * service connection and refreshAdapter clear it after use.
     */
    private boolean resumeFromStart;
    /**
     * Set when the activity hands over a non-configuration instance, and cleared again in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item whose action view serves as the spinner. It is null before the menu
     * exists or when the refresh entry was removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * start the spinner once refreshItem is found.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps the refresh entry. It is set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * The one cache sync started for this bind. It stays non-null until onStop cancels it, which
     * is what keeps startCacheSync from running it twice.
     */
    private CacheSyncTask cacheSyncTask;

    private int toolbarColor;
    /**
     * Inflated once in onCreateDialog for DIALOG_INFO. onPrepareDialog looks up its sections, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog. It is saved with the other trackInfo texts so a recreated
     * dialog reopens at the same place, and reset to 0 for new info.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line station status text built by setTrackInfoFields. An empty string hides the
     * station section of the dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    String trackInfoComment;
    String trackInfoPath;
    /**
     * True from showTrackInfo until the info dialog is confirmed or cancelled. onPrepareDialog
     * fills the dialog only while it is true, and onCreate treats it as a reason to reload the
     * playlist at once.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched; non-null means a fetch is pending. It is saved as a
     * parcelable so a recreated activity restarts the fetch when the progress dialog is prepared
     * again.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch. Cancelling the progress dialog and onDestroy both cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile so a write from another thread is seen here. isNewBadHtml compares a stream uri
     * with it: a live stream whose uri equals it is shown with empty station data, without
     * resolving the stream first.
     */
    volatile String lastBadHtml;

    /**
     * The activity's playlist. After the service connects it may be the very object the service
     * plays, so changes to it can reach the service directly.
     */
    private Playlist currentPlaylist;
    private AudioCacheApi cacheApi;
    /**
     * cacheBindRequested marks a bindService call made in onStart, so onStop unbinds even when no
     * connection has arrived yet.
     */
    private boolean cacheServiceBound, cacheBindRequested;
    /**
     * Set when the cache service connects and cleared in onStop. Most cache actions fall back to
     * sending intents when it is null.
     */
    private AudioCacheService audioCacheService;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Stores the action and row first, because the permission result comes back later in
     * onRequestPermissionsResult, which reads pendingItemId. When the permission is already
     * granted, the sound is set at once and the pending values are cleared.
     */
    private void checkStoragePermission(final int whichAction, final int itemId) {
        pendingRequest = whichAction;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The system asks for a rationale after an earlier refusal, so the user first gets a
            // confirm dialog and is only then asked again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showConfirmDialog gives OK and Cancel the same listener, so the
                                // button code in which is the only way to tell them apart.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audioplayer_1600267925_fd8e1986da.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequest);
                                        break;
                                    }
                                    default: {
                                        // A refusal clears the pending request, so a later
                                        // write-settings result cannot resume it.
                                        pendingRequest = -1;
                                        pendingItemId = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Backing out of the dialog counts as a refusal.
                                pendingRequest = -1;
                                pendingItemId = -1;
                            }
                        }
                );
            } else {
                // When no rationale is needed, the system prompt appears directly with the action
                // as its request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        whichAction);
            }
        } else {
            // Permission is held, so the action constant is turned into the matching
            // RingtoneManager type. Any other value does nothing.
            switch (whichAction) {
                case RINGTONE: {
                    setItemAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case NOTIFICATION_SOUND: {
                    setItemAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case ALARM_SOUND: {
                    setItemAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequest = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Sends a LOAD request to the playlist manager service with the shared file name and an age
     * limit in milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver. onCreate passes 0 when info must be refreshed and
     * 86400000 (24 hours) otherwise.
     */
    private void startPlaylistLoad(final long maxAgeMillis) {
        final Intent loadIntent = new Intent("com.ixlerel.dev739608.app921747.Audioplayer_1600267925_fd8e1986da.PlaylistManager.action.LOAD", null,
                this, Audioplayer_1600267925_fd8e1986da_PlaylistManager.class);
        loadIntent.putExtra("com.ixlerel.dev739608.app921747.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.ixlerel.dev739608.app921747.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Called when a fetch finishes. It clears the fetch state and posts the dialog swap to the
     * handler, which was created on the thread that built the activity. There the spinner is
     * removed, the fields are filled, the scroll is reset and the info dialog is shown.
     */
    private void showTrackInfo(final AudioItem playlistItem, final ShoutcastInfo radioInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // removeDialog drops the managed progress dialog entirely, so the next info
                // request builds a fresh one and onPrepareDialog starts a new fetch.
                removeDialog(DIALOG_PROGRESS);
                setTrackInfoFields(playlistItem, radioInfo);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_INFO);
                isNewBadHtml(playlistItem.uri);
            }
        });
    }

    /**
     * Reads the station status of a stream the stream check (StreamSourceCallback) resolved. A
     * stream that did not resolve ends the fetch with the failure toast.
     */
    void startShoutcastInfo(final AudioItem nextItem, final ResolvedSource source) {
        // A stream that could not be resolved ends with the failure runnable, and trackInfoItem is
        // cleared so no restart happens after recreation.
        if (source == null) {
            trackInfoItem = null;
            handler.post(new TrackInfoFailure(this));
            return;
        }
        // When the station data arrives, it goes through showTrackInfo together with the item,
        // which replaces the spinner with the info dialog.
        TrackInfoTask.Listener shoutcastListener = new TrackInfoTask.Listener() {
            @Override
            public void onTrackInfoReady(ShoutcastInfo radioInfo) {
                showTrackInfo(nextItem, radioInfo);
            }
        };
        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(shoutcastListener);
        // Stored before the task starts so cancelling the progress dialog or onDestroy can cancel
        // it.
        trackInfoTask = shoutcastTask;
        shoutcastTask.execute(source.streamUrl);
    }

    /** The fetch has ended. This and the next two are steps TrackTagsListener and ShowTitleTrackInfo run. */
    void endTrackInfoFetch() {
        trackInfoTask = null;
    }

    /** The item's description and no station data, as setTrackInfoFields gives a track. */
    void setItemDescription() {
        trackInfoShoutcast = "";
        // With no pending item the description is empty, and the dialog then hides its description
        // section.
        trackInfoDescription = trackInfoItem != null ? trackInfoItem.description : "";
        trackInfoItem = null;
    }

    /** New info is shown from its top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Fills the trackInfo texts that onPrepareDialog shows. Artist, album and year are reset to
     * empty so values from an earlier track never show; station text is built only when real
     * station data is given.
     */
    private void setTrackInfoFields(final AudioItem playlistItem, final ShoutcastInfo radioInfo) {
        String titleParts;
        String eol = System.getProperty("line.separator");

        // Null and the empty() result both mean there is no station data, and that case takes the
        // else branch with an empty station section.
        if (radioInfo != null && radioInfo != ShoutcastInfo.empty()) {
            titleParts = playlistItem.title;
            // Adds the stream's current title below the item title, separated by a blank line. For
            // example, title "Morning Show" with stream title "Song A" gives "Morning Show", an
            // empty line, then "Song A".
            if (radioInfo.getStreamTitle().length() > 0) titleParts += eol + eol + radioInfo.getStreamTitle();
            StringBuilder info = new StringBuilder();
            // Any non-zero status counts as online. The later lines add listener counts, peaks,
            // maximum and bitrate, one per line, through formatted resource strings.
            String status = radioInfo.status != 0 ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline);
            info.append(status);
            info.append(eol);
            info.append(getString(R.string.metadata_current_listeners, radioInfo.currentListeners, radioInfo.uniqueListeners));
            info.append(eol);
            info.append(getString(R.string.metadata_peak_listeners, radioInfo.peakListeners));
            info.append(eol);
            info.append(getString(R.string.metadata_max_listeners, radioInfo.maxListeners));
            info.append(eol);
            info.append(getString(R.string.metadata_bitrate, radioInfo.bitrate));
            trackInfoShoutcast = info.toString();
        } else {
            titleParts = playlistItem.title;
            trackInfoShoutcast = "";
        }
        trackInfoTitle = titleParts;

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = playlistItem.description;
    }

    /**
     * Applies the mode to both the activity playlist and the service playlist, updates the icon,
     * stores the mode name and shows the optional toast. Switching to SHUFFLE reshuffles the
     * activity playlist first, so the service can take over that same order.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toast) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean reusedOrder = false;
                // The order is copied only when the service has no items or the sizes match. For
                // example, 10 service items with a 10-entry order are copied over, but with a
                // 9-entry order the service reshuffles on its own.
                if (currentPlaylist != null && currentPlaylist.shuffleOrder != null) {
                    // Reuse the shuffle order of the current playlist when it fits the service playlist.
                    if (servicePlaylist.items == null
                            || servicePlaylist.items.size() == 0
                            || currentPlaylist.shuffleOrder.size() == servicePlaylist.items.size()) {
                        // A new list, so a later reshuffle of one playlist leaves the other's
                        // order alone.
                        servicePlaylist.shuffleOrder = new ArrayList<>(currentPlaylist.shuffleOrder);
                        reusedOrder = true;
                    }
                }

                if (!reusedOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                // Stored by enum name; getSavedShuffleMode reads it back with valueOf, so renaming
                // an enum constant breaks earlier saved values.
                e.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes at once, so a getShuffleMode right after sees the new value.
                e.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Sets the mode on the service through its setter and on the activity playlist directly, then
     * updates the icon, stores the mode name under REPEAT_MODE and shows the optional toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toast) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (currentPlaylist != null)
            currentPlaylist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", repeatMode.name());
                e.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The same click listener serves OK and Cancel, and the cancel listener covers back or tapping
     * outside; callers clear their pending state in both paths.
     */
    private void showConfirmDialog(final String question,
                                   final DialogInterface.OnClickListener l,
                                   final DialogInterface.OnCancelListener cl) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(question)
                .setPositiveButton(android.R.string.ok, l)
                .setNegativeButton(android.R.string.cancel, l)
                .setOnCancelListener(cl)
                .create()
                .show();
    }

    private AudioService audioService;
    /**
     * serviceBound turns true only when the connection arrives. bindRequested is set as soon as
     * bindService is called, and onStop clears both.
     */
    private boolean serviceBound = false, bindRequested = false;
    /**
     * On connect, the UI is refreshed and the activity and service playlists are reconciled. An
     * empty service gets ours. A service holding the same playlist hands its object back, so both
     * share one instance. A service on another playlist is left alone. After that, any autoplay or
     * resume request is carried out.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A paused service on our playlist gets the blinking time, the same as the Paused
            // broadcast would give.
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.State.Paused) {
                startBlinker();
            }
            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else {
                    if (currentPlaylist.isSame(servicePlaylist)) {
                        // Adopting the service's instance keeps its position, order and state; the
                        // adapter is pointed at it so the rows show that state.
                        currentPlaylist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // The autoplay index from the launching intent wins over resumeFromStart. Both are
                // cleared so each is done once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumeFromStart = false;
                } else if (resumeFromStart) {
                    playTrackAt(0);
                    resumeFromStart = false;
                }
            }
            refreshModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy, and
            // isPlaylistPlaying keeps using it.
            serviceBound = false;
        }
    };

    /**
     * On connect, the service is switched to the "audio_cache.dat" cache. If it held another named
     * cache, that map is stored and saved first, so its entries are not lost. Then the playlist
     * sync runs, and a one-time merge of the initial cache file is started.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            String currentFilename = "audio_cache.dat";
            if (currentFilename.length() > 0) {
                if (audioCacheService.cacheMap != null) {
                    if (!currentFilename.equals(audioCacheService.currentFilename)) {
                        // No file name yet: switch with the flag true. With a name, the old data
                        // is persisted first and the flag is false.
                        if (audioCacheService.currentFilename == null || audioCacheService.currentFilename.length() <= 0) {
                            audioCacheService.switchCache(currentFilename, true);
                        } else {
                            // Keep the data of the previous cache file and persist it before switching.
                            AudioCacheService.putCacheMap(audioCacheService.currentFilename, audioCacheService.cacheMap);
                            audioCacheService.saveCache(audioCacheService.currentFilename);
                            audioCacheService.switchCache(currentFilename, false);
                        }
                    }
                } else {
                    // The service has no map loaded, so it switches without saving anything.
                    audioCacheService.switchCache(currentFilename, false);
                }
            }
            // Does nothing if the playlist is not ready yet; PlaylistManagerReceiver calls it
            // again once a playlist arrives.
            startCacheSync();
            String initialFilename = "Audioplayer_1600267925_fd8e1986da_cache.dat";
            if (initialFilename.length() > 0) {
                boolean knownMissing = false;
                SharedPreferences prefs = audioCacheService.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    // A "notfound_" flag for this file name in the service's own preferences skips
                    // the merge.
                    knownMissing = prefs.getBoolean("notfound_" + initialFilename, false);
                }
                // Merge the initial cache file into the current cache unless it is known to be missing.
                if (!knownMissing && !initialFilename.equals(audioCacheService.currentFilename)) {
                    // AudioCacheLoader is asked to merge the file and delete it, started from the
                    // service's context rather than the activity's.
                    Intent loadIntent = new Intent(audioCacheService, AudioCacheLoader.class);
                    loadIntent.putExtra("com.ixlerel.dev739608.app921747.extra.FILENAME", initialFilename);
                    loadIntent.putExtra("com.ixlerel.dev739608.app921747.extra.MERGE_AND_DELETE", true);
                    audioCacheService.startService(loadIntent);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioCacheService is left set here and cleared only in onStop.
            cacheServiceBound = false;
            cacheApi = null;
        }
    };

    /**
     * An active shuffle is tinted in the primary colour. Sequential resets the shuffle drawable
     * and uses the accent colour, so the on and off states differ by tint.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle == null) return;
        switch (shuffleMode) {
            case SHUFFLE: {
                indicatorShuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case SEQUENTIAL:
            default: {
                indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicatorShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Both repeat modes that are on use the primary tint, with the repeat-one drawable for
     * ONE_TRACK. OFF, and any other value, use the plain repeat drawable in the accent tint.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat == null) return;
        switch (repeatMode) {
            case ALL_TRACKS: {
                indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                int color = DisplayUtils.getThemeColor(this, R.attr.colorPrimary);
                indicatorRepeat.setColorFilter(color);
                indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ONE_TRACK: {
                indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case OFF:
            default: {
                indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Created while the activity is constructed, so its posts run on that thread. showTrackInfo
     * and onPrepareDialog use it to touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Each run flips the current-time label. blinkVisible starts false, so the first run hides the
     * time and the next shows it again.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    /**
     * Forces the label visible after stopping, so a stop during a hidden phase does not leave the
     * time blank.
     */
    private void stopTimeBlink() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The running flag keeps a second start from posting another chain of runs. The first run
     * comes one interval later.
     */
    private void startBlinker() {
        if (blinker != null) {
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.task, blinker.interval);
                blinker.running = true;
            }
        }
    }

    /**
     * Once a second, while the service reports playing, the seek bar and current time are updated
     * from the service position; a stopped or paused service ends the chain. A position of -1
     * shows as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;
            if (seekBar == null) return;
            int currentPos = audioService.getCurrentPosition();
            if (currentPos != -1) {
                seekBar.setProgress(currentPos);
                String curTime = formatTime(currentPos);
                setCurrentTime(curTime);
            } else {
                seekBar.setProgress(currentPos);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                // Posted on the seek bar view, so the next tick runs on the UI thread.
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Re-reads the seek bar every time, because onStop drops the cached one. When our playlist is
     * in the service, it sets the bar range, position, times, title and buttons and installs the
     * seek listener. Otherwise it puts every control into the idle "no track" state.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                // Duration and position only mean something once the service is prepared; before
                // that the bar just resets to 0.
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is re-read only when no title view is cached, no status was set,
                    // or the status is the no-track text. playTrackAt drops the cached view so a
                    // new track gets its title here, while an error message shown as the title is
                    // kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String nowPlayingText = audioService.getNowPlayingText();
                        setTrackTitle(nowPlayingText);
                    }
                    String curTime;
                    // The same variable now holds the current position in milliseconds, then the
                    // duration again further down.
                    duration = audioService.getCurrentPosition();
                    if (duration != -1) {
                        seekBar.setProgress(duration);
                        curTime = formatTime(duration);
                    } else {
                        seekBar.setProgress(0);
                        curTime = "0:00";
                    }
                    setCurrentTime(curTime);
                    duration = audioService.getDuration();
                    String totalTime = duration != -1 ? formatTime(duration) : "0:00";
                    setTotalTime(totalTime);
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) seekBar.postDelayed(progressRunnable, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Updates made by progressRunnable and broadcasts are not user moves, so
                        // they never send seeks back to the service.
                        if (!fromUser) return;
                        if (audioService == null) return;
                        // Seeks only when the service is playing our playlist, but the shown time
                        // follows the thumb in every case.
                        if (isPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(formatTime(progress));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                // Rows are redrawn so any playing or paused mark from the service disappears.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The last text given to setTrackTitle. It is kept even when the view is missing, saved in the
     * instance state, and compared with the no-track text to decide whether a title may be
     * replaced.
     */
    private String statusText;
    /**
     * -1 means not yet read; onCreate fills it from AppConfig once.
     */
    int themeColor = -1;
    /**
     * -1 in both means no permission flow is waiting.
     */
    private int pendingRequest = -1, pendingItemId = -1;
    /**
     * Re-read from preferences in each onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * One toast, reused, so quick repeated taps change its text instead of stacking new toasts.
     */
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int accentColor = -536870913;

    /**
     * Picks the primary colour from the swatch, or from the custom toolbar theme's text colour
     * when the swatch is -1; without such a theme, the earlier primary colour stays. The accent
     * starts as the primary and becomes the theme's secondary text colour when one exists.
     * Transport buttons and times get the primary tint, and the shuffle and repeat indicators get
     * the accent tint.
     */
    private void applyToolbarTheme(int swatchColor) {
        if (swatchColor == -1) {
            int customTheme = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (customTheme != 0) {
                swatchColor = DisplayUtils.getTextColor(DisplayUtils.obtainTheme(this, customTheme));
                primaryColor = swatchColor;
            }
        } else {
            primaryColor = swatchColor;
        }
        accentColor = primaryColor;
        int customTheme = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (customTheme != 0) {
            accentColor = DisplayUtils.getSecondaryTextColor(DisplayUtils.obtainTheme(this, customTheme), primaryColor);
        }

        ImageView playBtn = findViewById(R.id.play);
        if (playBtn != null) {
            playBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseBtn = findViewById(R.id.pause);
        if (pauseBtn != null) {
            pauseBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // These neutral tints can be replaced by updateShuffleIcon and updateRepeatIcon once the
        // modes are known.
        ImageView indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Only a read-write mount counts here, while CacheSyncTask also accepts a read-only mount for
     * checking files.
     */
    private static boolean hasExternalStorage() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Empty or null text shows nothing; the single toast is created lazily and its text replaced.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Gives the readable name used in the error toasts. Only the three RingtoneManager types are
     * accepted; anything else throws.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
    }

    /**
     * Checks, in this order: writable external storage, a playlist, a valid row, not a live
     * stream, and telephony for ringtones. Each failure shows its own long toast. If all pass,
     * SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setItemAsSound(final int trackIndex, final int type) {
        if (!hasExternalStorage()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (currentPlaylist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem playlistItem = currentPlaylist.isValidIndex(trackIndex) ? currentPlaylist.getItem(trackIndex) : null;
        if (playlistItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlistItem.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // A device whose phone type is none cannot use a ringtone, but notification and alarm
        // sounds are still allowed.
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
        ringtoneIntent.putExtra("com.ixlerel.dev739608.app921747.SetRingtoneService.AUDIO_ITEM", playlistItem);
        ringtoneIntent.putExtra("com.ixlerel.dev739608.app921747.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
        ringtoneIntent.putExtra("com.ixlerel.dev739608.app921747.SetRingtoneService.RINGTONE_TYPE", type);
        startService(ringtoneIntent);
    }

    private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true, shareEnabled = true;
    private boolean shareInActionBar = true;
    private boolean serviceStartPending;

    /**
     * The view is looked up once and cached. Unlike the seek bar, onStop does not clear this
     * cache.
     */
    private void setCurrentTime(final String currentTime) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
            timeCurrentView.setText(currentTime);
    }

    private void setTotalTime(final String totalTime) {
        if (timeTotalView == null) {
            timeTotalView = findViewById(R.id.time_total);
        }
        if (timeTotalView != null)
            timeTotalView.setText(totalTime);
    }

    /**
     * Moves the local current index even when nothing can be played. With a row item and a
     * connected service, it hands the playlist to the service, resets retries, turns off auto
     * resume and sends the play action with the index. It binds if needed, or refreshes the UI
     * right away.
     */
    private void playTrackAt(int position) {
        if (currentPlaylist != null)
            currentPlaylist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The row item comes from the adapter, so the position must be an adapter position, as it
        // is for row clicks and context-menu item ids.
        AudioItem playlistItem = adapter != null ? adapter.getItem(position) : null;
        if (playlistItem != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null,
                    this, audioService.getClass());
            playIntent.putExtra("com.ixlerel.dev739608.app921747.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Drops the cached title view so refreshPlaybackUi takes the new track's now-playing
            // text.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                // Binds with the play intent; the connection callback refreshes the UI once the
                // service is there.
                bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Row to play at once, read from the launching intent's "AutoPlayTrack" extra; -1 means none.
     * The service connection or refreshAdapter uses it once and resets it.
     */
    private int autoPlayTrack = -1;
    private int rotation = -1;

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row that is no longer in the adapter, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id picks the action, and the item id carries the row position for
     * onContextItemSelected. Group 6 is track info, the sound groups are the sound constants, and
     * group 4 is share. The ringtone entry needs telephony, matching setItemAsSound.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Invalid rows get no menu at all. Every entry uses the row position as its item id, and
        // onContextItemSelected reads it back from there.
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem playlistItem = currentPlaylist.getItem(position);
            if (playlistItem != null) {
                menu.setHeaderTitle(playlistItem.title);
                // Track info needs an item to fetch for, so it is offered only when the row has
                // one.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // The cache and playback actions onContextItemSelected handles as groups 11 to 19.
            if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                // Without the cache service the state counts as NONE, which offers the download
                // entries.
                CacheItem.State state = audioCacheService != null && audioCacheService.cacheMap != null
                        ? audioCacheService.cacheMap.getStatus(playlistItem.uri) : CacheItem.State.NONE;
                // A running or queued download can only be cancelled. A finished one can only be
                // deleted. Otherwise both "download and play" and plain "download" are offered.
                if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else if (audioCacheService != null && audioCacheService.getItem(playlistItem.uri).downloaded) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            // Pause and stop appear only for the row that is current in the playlist the service
            // is playing.
            if (isPlaylistPlaying() && currentPlaylist.isCurrentIndex(position)) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            menu.add(18, position, 0, R.string.audio_context_menu_restart);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1600267925_fd8e1986da_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Asks the shared static helper whether the parent screen can be reached for this screen's
     * "material" navigation style.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent screen class names come from a resource array rather than the code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A swatch colour of -1 leaves the controls' background as it is. The text colour always goes
     * to applyToolbarTheme, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Publishes an empty AUTOMATIC descriptor with this screen's path, id and current modes
     * through the manager's static holder. It then sends EXPAND with the resource ids of the four
     * track arrays and asks for the result to be saved. The spinner runs until PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent("com.ixlerel.dev739608.app921747.Audioplayer_1600267925_fd8e1986da.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audioplayer_1600267925_fd8e1986da_PlaylistManager.class);
        Playlist.Builder expander = new Playlist.Builder(this);
        expander.path = PLAYLIST_FILE_PATH;
        expander.type = Playlist.Type.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // Set before the EXPAND intent goes out, so the descriptor is in place when the request is
        // sent.
        Audioplayer_1600267925_fd8e1986da_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.ixlerel.dev739608.app921747.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1600267925_fd8e1986da_track_files);
        expandIntent.putExtra("com.ixlerel.dev739608.app921747.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1600267925_fd8e1986da_track_titles);
        expandIntent.putExtra("com.ixlerel.dev739608.app921747.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1600267925_fd8e1986da_track_descriptions);
        expandIntent.putExtra("com.ixlerel.dev739608.app921747.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1600267925_fd8e1986da_track_types);
        expandIntent.putExtra("com.ixlerel.dev739608.app921747.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.ixlerel.dev739608.app921747.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshSpinner();
    }

    /**
     * Fixed name, so every instance of this screen shares the stored shuffle and repeat modes.
     * This is a different file from the activity's own getPreferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlerel.dev739608.app921747.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stored preference first; because the stored read defaults to OFF, the playlist, service and
     * OFF fallbacks only matter when the preferences cannot be opened.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (currentPlaylist != null)
                repeatMode = currentPlaylist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the stored value, which defaults to SEQUENTIAL, and only
     * without preferences the playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (currentPlaylist != null)
                shuffleMode = currentPlaylist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws for a stored name that is not a RepeatMode constant.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws for a stored name that is not a ShuffleMode constant.
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        return shuffleMode;
    }

    /**
     * Reads the modes fresh through the getters, so the icons match what is stored.
     */
    private void refreshModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Gives a newly loaded playlist to the service while keeping its playing track. If the
     * service's playlist differs from ours and is not the same playlist as the received one,
     * nothing changes. Otherwise the playing item is found in the received list, first by equals,
     * then by case-insensitive uri, and becomes its current index. A service with no playlist
     * simply takes the received one.
     */
    private void applyPlaylist(Playlist receivedPlaylist) {
        if (audioService == null) return;
        if (receivedPlaylist == null) return;
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.ensureLoaded();
            boolean equal = true;
            // The same object counts as equal; otherwise every field must match, and a null
            // activity playlist counts as different.
            if (currentPlaylist != servicePlaylist) {
                if (currentPlaylist != null) {
                    if (!EqualsUtil.areEqual(servicePlaylist.title, currentPlaylist.title) ||
                            !EqualsUtil.areEqual(servicePlaylist.id, currentPlaylist.id) ||
                            !EqualsUtil.areEqual(servicePlaylist.type, currentPlaylist.type) ||
                            !EqualsUtil.areEqual(servicePlaylist.folder, currentPlaylist.folder) ||
                            !EqualsUtil.areEqual(servicePlaylist.shuffleMode, currentPlaylist.shuffleMode) ||
                            !EqualsUtil.areEqual(servicePlaylist.timestamp, currentPlaylist.timestamp) ||
                            !EqualsUtil.areEqual(servicePlaylist.repeatMode, currentPlaylist.repeatMode) ||
                            !EqualsUtil.areEqual(servicePlaylist.position, currentPlaylist.position) ||
                            !EqualsUtil.areEqual(servicePlaylist.items, currentPlaylist.items) ||
                            !EqualsUtil.areEqual(servicePlaylist.shuffleOrder, currentPlaylist.shuffleOrder)) {
                        equal = false;
                    }
                } else {
                    equal = false;
                }
            }
            if (!equal) {
                // The service is playing some other playlist, so it keeps it and the method
                // returns before setPlaylist.
                if (!servicePlaylist.isSame(receivedPlaylist)) return;
                // The service's own index is kept when the item there is the one the service is
                // playing; otherwise it is searched for. For example, if the playing item sits at
                // index 3 in the service but at index 1 in the received list, index 1 is used.
                int newTrackIndex = servicePlaylist.getCurrentIndex();
                if (newTrackIndex == -1
                        || !AudioItem.isSameItem(servicePlaylist.getItem(newTrackIndex), audioService.getCurrentItem())) {
                    AudioItem serviceItem = audioService.getCurrentItem();
                    int serviceTrackIndex = -1;
                    if (serviceItem != null) {
                        if (receivedPlaylist.items != null) {
                            int trackCount = receivedPlaylist.items.size();
                            for (int i = 0; i < trackCount; i++) {
                                if (serviceItem.equals(receivedPlaylist.items.get(i))) {
                                    serviceTrackIndex = i;
                                    break;
                                }
                            }
                        }

                        // The second pass compares only uris, ignoring case, to catch an item
                        // whose other fields changed.
                        if (serviceTrackIndex == -1) {
                            String serviceItemPath = serviceItem.uri;
                            if (receivedPlaylist.items != null && serviceItemPath != null) {
                                int trackCount = receivedPlaylist.items.size();
                                for (int i = 0; i < trackCount; i++) {
                                    String path = receivedPlaylist.items.get(i).uri;
                                    if (serviceItemPath.equalsIgnoreCase(path)) {
                                        serviceTrackIndex = i;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    newTrackIndex = serviceTrackIndex;
                }
                // An item that was not found leaves -1, which is not a valid index, so the
                // received playlist keeps its own current index.
                if (receivedPlaylist.isValidIndex(newTrackIndex))
                    receivedPlaylist.setCurrentIndex(newTrackIndex);
            }
            // Copies the service's playback state, so the rows show the right state after the
            // swap.
            receivedPlaylist.state = audioService.getState();
        }
        audioService.setPlaylist(receivedPlaylist);
        audioService.retryCount = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for the register and unregister calls in onStart and onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1600267925_fd8e1986da_activity_title);
        // Inflates the music controls in place of the stub. NO_ID leaves the inflated root with
        // its own id, which onToolbarSwatchReady later looks up.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // All transport and mode buttons share this activity's onClick, which tells them apart by
        // view id.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1)
            themeColor = AppConfig.getThemeColor(this);

        boolean needUpdate;
        // A restored state brings back the info dialog texts and flags. needUpdate becomes true
        // when the dialog was showing or a fetch was pending, which forces a fresh playlist load
        // below.
        if (savedInstanceState != null) {
            needUpdate = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = needUpdate;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null)
                needUpdate = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text shown before recreation, so an error or now-playing text is
            // not lost.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            needUpdate = false;
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // -1 when the intent has no autoplay row.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        resumeFromStart = false;

        // When the manager is busy, no new request is sent. The receivers registered in onStart
        // pick up its result instead.
        if (!Audioplayer_1600267925_fd8e1986da_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Fresh starts accept a stored playlist up to 86400000 ms (24 hours) old; with the
                // info dialog open or a fetch pending the limit is 0.
                startPlaylistLoad(!showingTrackInfo && !needUpdate ? 86400000L : 0L);
            } else {
                // A playlist that cannot be expanded is built here, synchronously, from four
                // parallel resource arrays: files, titles, descriptions and type names.
                Playlist.Builder loader = new Playlist.Builder(this);
                loader.path = PLAYLIST_FILE_PATH;
                loader.state = Playlist.Builder.State.LOADING;
                Resources resources = getResources();
                String[] trackFiles = resources.getStringArray(R.array.Audioplayer_1600267925_fd8e1986da_track_files);
                String[] trackTitles = resources.getStringArray(R.array.Audioplayer_1600267925_fd8e1986da_track_titles);
                String[] trackDescriptions = resources.getStringArray(R.array.Audioplayer_1600267925_fd8e1986da_track_descriptions);
                String[] trackTypes = resources.getStringArray(R.array.Audioplayer_1600267925_fd8e1986da_track_types);
                loader.items = null;
                loader.state = Playlist.Builder.State.LOADING;
                loadItems:
                {
                    // All four arrays must have the same length. For example, 5 files and 4 titles
                    // leave items null, and the playlist is still marked LOADED with a timestamp.
                    if (trackFiles != null && trackTitles != null && trackDescriptions != null && trackTypes != null
                            && trackFiles.length == trackTitles.length
                            && trackFiles.length == trackDescriptions.length
                            && trackFiles.length == trackTypes.length) {
                        loader.items = new ArrayList<>(trackFiles.length);
                        for (int i = 0; i < trackFiles.length; i++) {
                            // A cancelled builder keeps neither timestamp nor finished state.
                            if (loader.state == Playlist.Builder.State.CANCELLED) break loadItems;
                            // Type strings must be AudioItem.Type constant names; any other string
                            // throws.
                            AudioItem.Type type = AudioItem.Type.valueOf(trackTypes[i]);
                            AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.uri = trackFiles[i];
                            itemBuilder.title = trackTitles[i];
                            itemBuilder.description = trackDescriptions[i];
                            itemBuilder.type = type;
                            AudioItem item = itemBuilder.build();
                            loader.items.add(item);
                        }
                    }
                    loader.timestamp = System.currentTimeMillis();
                    loader.state = Playlist.Builder.State.LOADED;
                }
                loader.type = Playlist.Type.AUTOMATIC;
                loader.shuffleMode = getShuffleMode();
                loader.repeatMode = getRepeatMode();
                loader.id = getClass().getName();
                // Built with the stored modes and this class name as id, then shown through
                // refreshAdapter, which also handles autoplay.
                currentPlaylist = loader.build();
                refreshAdapter();
            }
        } else {
            // A restored activity keeps its saved flags; only a fresh start works them out again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            // Restarts the spinner for an expand that is still running, for example after a
            // rotation.
            if (Audioplayer_1600267925_fd8e1986da_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        // Volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();
        // -1 makes applyToolbarTheme take its colours from the theme until the toolbar swatch
        // arrives.
        applyToolbarTheme(-1);
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        // Play hands the activity playlist to the service and plays its current index, or index 0
        // without a playlist. Nothing happens before the service connects.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.retryCount = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.ixlerel.dev739608.app921747.extra.TRACK_INDEX",
                        currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                playIntent.putExtra("com.ixlerel.dev739608.app921747.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // While the service plays our playlist, the service moves the track. Otherwise only
            // the local index moves and the rows are redrawn, without starting playback.
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (currentPlaylist != null) {
                currentPlaylist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (currentPlaylist != null) {
                currentPlaylist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its toast.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Items without a row position are not from the row menu and go to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 records the item and shows the progress dialog. Preparing that dialog starts the
        // actual fetch.
        if (groupId == 6) {
            if (currentPlaylist != null) {
                AudioItem playlistItem = currentPlaylist.getItem(itemId);
                if (playlistItem != null) {
                    trackInfoItem = playlistItem;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            return true;
        }
        switch (groupId) {
            case RINGTONE:
                if (ringtoneEnabled) {
                    // Sound entries need the write-settings permission first and storage after it.
                    // Without write settings, that flow continues through onActivityResult.
                    if (canWriteSettings()) {
                        checkStoragePermission(RINGTONE, itemId);
                    } else {
                        checkWriteSettingsPermission(RINGTONE, itemId);
                    }
                }
                break;
            case NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(NOTIFICATION_SOUND, itemId);
                    } else {
                        checkWriteSettingsPermission(NOTIFICATION_SOUND, itemId);
                    }
                }
                break;
            case ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(ALARM_SOUND, itemId);
                    } else {
                        checkWriteSettingsPermission(ALARM_SOUND, itemId);
                    }
                }
                break;
            case 4: {
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (currentPlaylist != null) {
                        AudioItem playlistItem = currentPlaylist.getItem(itemId);
                        if (playlistItem != null) {
                            // Shares the "listening to" text for the item; the app name stands in
                            // only when that text is empty.
                            String shareMessage = buildNowPlayingText(playlistItem);
                            if (shareMessage.length() == 0)
                                shareMessage = getString(R.string.listening_to,
                                        AppConfig.getAppName(this, themeColor));
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }
            case 11: {
                if (currentPlaylist != null) {
                    AudioItem playlistItem = currentPlaylist.getItem(itemId);
                    if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                        // Separate request codes for the two PendingIntents, since the system
                        // would otherwise treat two requests with matching intents as the same
                        // PendingIntent.
                        int requestCode = RequestCodes.next();
                        Playlist playlist = currentPlaylist;
                        String title = playlistItem.title;
                        // The play intent carries the row, the player type, the playlist id, the
                        // manager's action prefix, the title, and a pending load intent for the
                        // playlist. The cache service receives it as the autoplay intent for when
                        // the download finishes.
                        Intent playIntent = new Intent("com.ixlerel.dev739608.app921747.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.ixlerel.dev739608.app921747.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ixlerel.dev739608.app921747.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.ixlerel.dev739608.app921747.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.ixlerel.dev739608.app921747.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1600267925_fd8e1986da_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlerel.dev739608.app921747.extra.TITLE", title);
                        }
                        Intent loadIntent = Audioplayer_1600267925_fd8e1986da_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_FILENAME);
                        playIntent.putExtra("com.ixlerel.dev739608.app921747.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // With the bound service the download is started directly; without it,
                            // a DOWNLOAD intent starts the service with the same autoplay data.
                            if (audioCacheService != null) {
                                audioCacheService.download(playlistItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.ixlerel.dev739608.app921747.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlerel.dev739608.app921747.extra.FROM_URI", playlistItem.uri);
                                downloadIntent.putExtra("com.ixlerel.dev739608.app921747.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlerel.dev739608.app921747.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            break;
                        }
                        // Reached only when no PendingIntent could be made, since the success path
                        // breaks out first.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case 12: {
                if (currentPlaylist != null) {
                    AudioItem playlistItem = currentPlaylist.getItem(itemId);
                    if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                        // Without a bound cache service, a DOWNLOAD intent with autoplay off
                        // starts it; otherwise the service starts the download directly.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.ixlerel.dev739608.app921747.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlerel.dev739608.app921747.extra.FROM_URI", playlistItem.uri);
                            downloadIntent.putExtra("com.ixlerel.dev739608.app921747.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            break;
                        }
                        audioCacheService.startDownload(playlistItem.uri);
                    }
                }
                break;
            }
            case 13: {
                if (currentPlaylist != null && audioCacheService != null) {
                    AudioItem playlistItem = currentPlaylist.getItem(itemId);
                    if (playlistItem != null) {
                        String uri = playlistItem.uri;
                        if (audioCacheService.cacheMap != null && uri != null && uri.length() > 0) {
                            CacheItem.State status = audioCacheService.cacheMap.getStatus(uri);
                            // The state is checked again, because the download may have finished
                            // since the menu was built. The cancel goes to FileDownloader with the
                            // uri, the current time and the cache file name.
                            if (status == CacheItem.State.QUEUED || status == CacheItem.State.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.ixlerel.dev739608.app921747.FileDownloader.action.CANCEL",
                                        null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.ixlerel.dev739608.app921747.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.ixlerel.dev739608.app921747.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.ixlerel.dev739608.app921747.extra.AUDIO_CACHE_FILENAME",
                                        audioCacheService.currentFilename);
                                audioCacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            }
            case 14:
            case 15: {
                playTrackAt(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop check again that the row is current in the service's playlist, since
            // playback may have moved on since the menu opened. Retries and auto resume are reset
            // first, so the service does not restart by itself.
            case 16: {
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSame(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSame(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 18: {
                if (audioService != null && currentPlaylist != null) {
                    boolean changed = false;
                    // Restart seeks to 0 on the playing row and resets its stored cache progress.
                    // For any other row only the stored progress is reset, which needs the cache
                    // service. The rows are redrawn only if something changed.
                    if (currentPlaylist.isSame(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(currentPlaylist.getItemPath(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(currentPlaylist.getItemPath(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                if (currentPlaylist != null) {
                    AudioItem playlistItem = currentPlaylist.getItem(itemId);
                    if (playlistItem != null) {
                        // Without a bound cache service, a DELETE intent starts it with the uri;
                        // otherwise the service deletes the cached file directly.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.ixlerel.dev739608.app921747.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlerel.dev739608.app921747.extra.FROM_URI", playlistItem.uri);
                            startService(deleteIntent);
                            break;
                        }
                        audioCacheService.deleteCache(playlistItem.uri);
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    // Reads the broadcasts of AudioService.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.ixlerel.dev739608.app921747.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.ixlerel.dev739608.app921747.extra.STATE");
                // The STATE extra must be an AudioService.State constant name, or valueOf throws.
                AudioService.State state = AudioService.State.valueOf(stateStr);
                switch (state) {
                    // Preparing shows the pause button and a zero position right away, before the
                    // service reports a duration.
                    case Preparing: {
                        if (audioService != null) {
                            String nowPlayingText = audioService.getNowPlayingText();
                            setTrackTitle(nowPlayingText);
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    // Paused keeps the position and blinks the time, instead of resetting it.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinker();
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // Clears a real title on stop but leaves the no-track text in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev739608.app921747.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.ixlerel.dev739608.app921747.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    String curTime = formatTime(seekPos);
                    setCurrentTime(curTime);
                }
            } else if ("com.ixlerel.dev739608.app921747.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixlerel.dev739608.app921747.extra.NOW_PLAYING_TEXT");
                // An empty text means nothing is playing. A stopped service that already shows a
                // real title gets a blank title instead of new text.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.State.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.ixlerel.dev739608.app921747.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.ixlerel.dev739608.app921747.broadcast.ERROR".equals(action)) {

                String errorMessage = intent.getStringExtra("com.ixlerel.dev739608.app921747.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Brings the cache entries of the playlist's items in line with the files on storage and with
     * playback, off the UI thread. It reads the activity's fields through the activity reference
     * that startCacheSync sets. The result says whether anything changed, and onPostExecute then
     * redraws the rows on the UI thread.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Audioplayer_1600267925_fd8e1986da activity;

        @Override
        protected void onPostExecute(final Boolean changed) {
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(final Object... params) {
            Playlist playlist = activity.currentPlaylist;
            boolean changed = false;
            if (playlist == null || activity.audioCacheService == null) {
                return changed;
            }

            String extStorageState = Environment.getExternalStorageState();
            // Read-only storage is enough here, because the files are only checked for existence.
            boolean hasExternalStorage = Environment.MEDIA_MOUNTED.equals(extStorageState)
                    || Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState);
            boolean networkAvail = NetworkStatus.isOnline();

            // With the service connected, playback marks and queued downloads are handled too;
            // without it, only the downloaded flags are checked.
            if (activity.audioService != null) {
                // True when the service holds this playlist, whether or not audio is playing.
                boolean serviceIsPlaying = activity.currentPlaylist.isSame(activity.audioService.getPlaylist());
                AudioItem playingItem;
                if (serviceIsPlaying) {
                    playingItem = activity.audioService.getCurrentItem();
                } else {
                    playingItem = AudioItem.empty();
                }
                int itemCount = activity.currentPlaylist.size();
                for (int n = 0; n < itemCount && !isCancelled(); n++) {
                    AudioItem item = activity.currentPlaylist.getItem(n);
                    if (item == null) continue;
                    String uri = item.uri;
                    boolean isPlayingItem;
                    if (playingItem != null && item.uri != null && playingItem.uri != null) {
                        // Matches the playing item by file name, ignoring case, so a cached copy
                        // and its source count as the same track.
                        isPlayingItem = AudioItem.getFileName(item.uri).equalsIgnoreCase(AudioItem.getFileName(playingItem.uri));
                    } else {
                        isPlayingItem = false;
                    }
                    if (activity.audioCacheService.isCached(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                        // A downloaded flag whose file is missing, or whose storage is not
                        // mounted, is cleared.
                        if (cacheItem.downloaded) {
                            if (!(hasExternalStorage && activity.isCachedFileExisting(uri))) {
                                activity.audioCacheService.setItemDownloaded(uri, false);
                                changed = true;
                            }
                        } else if (cacheItem.status == CacheItem.State.DOWNLOADED) {
                            if (hasExternalStorage && activity.isCachedFileExisting(uri)) {
                                activity.audioCacheService.setItemDownloaded(uri, true);
                            } else {
                                activity.audioCacheService.setItemState(uri, CacheItem.State.NONE);
                            }
                            changed = true;
                        }
                        CacheItem.State cacheState = cacheItem.status;
                        // Queued items start downloading once the network is available, but only
                        // when downloadable and not live.
                        if (networkAvail && cacheState == CacheItem.State.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.audioCacheService.startDownload(item.uri);
                            }
                        } else if ((cacheState == CacheItem.State.PLAYING || cacheState == CacheItem.State.STREAMING)
                                && (!serviceIsPlaying || !isPlayingItem)) {
                            activity.audioCacheService.setItemState(uri, CacheItem.State.STOPPED);
                            changed = true;
                        }
                    }
                    // The item the service is on gets STREAMING, PLAYING or PAUSED. In any other
                    // service state it is skipped and its mark is left as it is.
                    if (serviceIsPlaying && isPlayingItem) {
                        CacheItem.State newStatus;
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                newStatus = CacheItem.State.STREAMING;
                            } else {
                                newStatus = CacheItem.State.PLAYING;
                            }
                        } else {
                            if (!activity.audioService.isPaused()) {
                                continue;
                            }
                            newStatus = CacheItem.State.PAUSED;
                        }
                        activity.audioCacheService.setItemState(uri, newStatus);
                        changed = true;
                    }
                }
            } else {
                // Without the service only the downloaded flag and DOWNLOADED status are checked,
                // with the same rules as above.
                int itemCount = activity.currentPlaylist.size();
                for (int n = 0; n < itemCount && !isCancelled(); n++) {
                    AudioItem item = activity.currentPlaylist.getItem(n);
                    if (item == null) continue;
                    String uri = item.uri;
                    if (activity.audioCacheService.isCached(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                        if (cacheItem.downloaded) {
                            if (hasExternalStorage && activity.isCachedFileExisting(uri)) {
                                continue;
                            }
                            activity.audioCacheService.setItemDownloaded(uri, false);
                        } else {
                            if (cacheItem.status != CacheItem.State.DOWNLOADED) {
                                continue;
                            }
                            if (hasExternalStorage && activity.isCachedFileExisting(uri)) {
                                activity.audioCacheService.setItemDownloaded(uri, true);
                            } else {
                                activity.audioCacheService.setItemState(uri, CacheItem.State.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            }
            return changed;
        }
    }

    /**
     * Runs the cache sync once, as soon as both the cache service and a playlist are there.
     */
    private void startCacheSync() {
        // onStop cancels and nulls the task, so the next bind in onStart can sync once more.
        if (cacheSyncTask == null && currentPlaylist != null && cacheServiceBound) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Creates the adapter the first time, and on later calls swaps in the current playlist. It
     * restores the saved list position. Then, with a connected service, it carries out an autoplay
     * or resume request.
     */
    public void refreshAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, currentPlaylist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        restoreListIndex();
        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistInService = currentPlaylist.isSame(audioService.getPlaylist());
                // Plays only when the service is stopped, or paused on another playlist. For
                // example, a service paused on this same playlist keeps its paused track, and the
                // request is dropped.
                if (audioService.isStopped()
                        || audioService.isPaused() && !playlistInService) {
                    playTrackAt(autoPlayTrack);
                }
                // The autoplay row is cleared whether or not it was played, so later refreshes do
                // not replay it.
                autoPlayTrack = -1;
            } else if (resumeFromStart) {
                boolean playlistInService = currentPlaylist.isSame(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !playlistInService) {
                    playTrackAt(0);
                }
            } else {
                // With no request, resumeFromStart is left unchanged.
                return;
            }
            resumeFromStart = false;
        }
    }

    /**
     * False without the cache service or for an empty uri; otherwise asks the service for the
     * cached path and checks that the file exists.
     */
    private boolean isCachedFileExisting(String expectedFile) {
        if (audioCacheService == null) return false;
        if (expectedFile == null || expectedFile.length() == 0) return false;

        File cachedFile = new File(audioCacheService.getCachedPath(expectedFile));
        return cachedFile.exists();
    }

    /**
     * True for a non-null url that differs from lastBadHtml; with lastBadHtml null, every non-null
     * url counts as new.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Expands the refresh action view when the menu exists; otherwise the flag defers the spinner
     * to onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Also clears the deferred flag, so a menu built later does not start a spinner that is no
     * longer wanted.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenActionReady = false;
    }

    private boolean canWriteSettings() {
        boolean canWrite;
        // Since API 23, writing system settings is a separate user grant; before that, holding the
        // manifest permission is enough.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Without a TelephonyManager the device is assumed to have telephony; otherwise a phone
        // type of none means no telephony.
        if (tm == null) return hasTelephony;
        hasTelephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephony;
    }

    /**
     * Stores the action and row, then asks the user to allow writing settings. OK opens the system
     * screen for this package, and onActivityResult continues to the storage step. Cancel or back
     * clears the pending request.
     */
    private void checkWriteSettingsPermission(final int whichAction, final int itemId) {
        pendingRequest = whichAction;
        pendingItemId = itemId;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent manageWriteSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data uri names this app's package so the system screen opens
                                // on its own entry.
                                manageWriteSettingsIntent.setData(Uri.parse("package:com.ixlerel.dev739608.app921747"));
                                startActivityForResult(manageWriteSettingsIntent, CAN_WRITE_SETTINGS_RESULT);
                                break;
                            }
                            default: {
                                pendingRequest = -1;
                                pendingItemId = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequest = -1;
                        pendingItemId = -1;
                    }
                }
        );
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked submenu entries are set each time the menu is shown, so they follow mode
        // changes made with the buttons.
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem shuffleModeItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatModeItem = subMenu.findItem(repeatModeId);
                if (repeatModeItem != null)
                    repeatModeItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * With no title, the uri is used. A title with artist, album or year gets them in parentheses,
     * separated by commas. A shareable item also gets its uri after a space. The result is wrapped
     * in the listening_to string. For example, title "Blue", artist "A", year "1999", no album,
     * not shareable gives "Blue (A, 1999)".
     */
    private String buildNowPlayingText(AudioItem playlistItem) {
        String nowPlayingText = "";
        if (playlistItem != null) {
            String title = playlistItem.title;
            if (title == null || title.length() == 0) {
                String uri = playlistItem.uri;
                if (uri != null && uri.length() > 0)
                    nowPlayingText = playlistItem.uri;
            } else {
                String artist = playlistItem.artist;
                String album = playlistItem.album;
                String year = playlistItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else {
                        details += year;
                    }
                    title = details + ")";
                }
                nowPlayingText = playlistItem.isShareable()
                        ? (title.length() > 0 ? title + " " : title) + playlistItem.uri
                        : title;
            }
        }
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // The info dialog keeps its inflated view in trackInfoView for onPrepareDialog. OK and
        // cancel both clear showingTrackInfo, so the dialog is not refilled or restored.
        switch (id) {
            case DIALOG_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                alertBuilder.setTitle(R.string.track_info_dialog_title);
                return alertBuilder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner while a fetch runs stops the task and forgets the item,
                // so no info dialog follows.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when playing and the service holds
     * our playlist.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        boolean showPause = isPlaying && isPlaylistPlaying();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Runs on every show, including re-shows after recreation, so it refills from the
            // saved fields rather than from the view.
            case DIALOG_INFO: {
                if (!showingTrackInfo) break;
                if (trackInfoView == null) break;

                TextView title = trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Each section's heading, divider and text are shown together when its text is
                // non-empty and hidden together otherwise; the same pattern repeats for album,
                // year, station data and description.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Posted so the scroll happens after layout, restoring trackInfoScrollY,
                        // which is 0 for new info.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case DIALOG_PROGRESS: {
                // Preparing the spinner is what starts the fetch for trackInfoItem. A live stream
                // is resolved first, unless its uri matches lastBadHtml. An asset file is read
                // through its asset descriptor. Any other item is read from its uri.
                final AudioItem nextItem = trackInfoItem;
                if (nextItem != null) {
                    if (nextItem.type.isLiveStream()) {
                        if (isNewBadHtml(nextItem.uri)) {
                            trackInfoItem = nextItem;
                            new SourceResolver(new StreamSourceCallback(this, nextItem)).execute(nextItem.uri);
                            return;
                        }
                        showTrackInfo(nextItem, ShoutcastInfo.empty());
                        return;
                    }
                    trackInfoItem = nextItem;
                    if (nextItem.isAsset()) {
                        AssetId3InfoTask assetTask = new AssetId3InfoTask(new TrackTagsListener(this, nextItem));
                        trackInfoTask = assetTask;
                        try {
                            String fileName = nextItem.uri;
                            String folder = currentPlaylist.folder;
                            // The asset path has the playlist folder in front when there is one.
                            // For example, folder "music" and uri "intro.mp3" give
                            // "music/intro.mp3", and an empty folder gives "intro.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(getAssets().openFd(assetPath));
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            if (handler != null) {
                                handler.post(new ShowTitleTrackInfo(this, nextItem));
                            }
                            return;
                        }
                    }
                    Id3InfoTask id3Task = new Id3InfoTask(new TrackTagsListener(this, nextItem));
                    trackInfoTask = id3Task;
                    id3Task.execute(nextItem.uri);
                    return;
                }
                // Nothing to fetch, so the spinner is removed in a later post, after the current
                // show call has finished.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS);
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * Stores the text even without a view, so onSaveInstanceState and the no-track checks still
     * see it.
     */
    private void setTrackTitle(final String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    private static String formatTime(int time) {
        return TimeUtils.formatTime(time);
    }

    /**
     * Publishes the current playlist through the manager's static holder, then sends SAVE with the
     * shared file name.
     */
    private void savePlaylistState() {
        Intent saveIntent = new Intent("com.ixlerel.dev739608.app921747.Audioplayer_1600267925_fd8e1986da.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1600267925_fd8e1986da_PlaylistManager.class);
        saveIntent.putExtra("com.ixlerel.dev739608.app921747.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audioplayer_1600267925_fd8e1986da_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(saveIntent);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // A pending fetch item is saved so the recreated activity restarts the fetch when the
        // progress dialog is prepared again.
        if (trackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        // The keys here must match the ones onCreate reads, including "LastBad7Html" spelled
        // exactly this way.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view only while the info dialog is up.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, together with the
     * playlist state name and current track, to this activity's private preferences.
     */
    private void saveListState() {
        if (layoutManager == null) return;
        int topRow = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (topRow == RecyclerView.NO_POSITION) {
            topRow = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor e = prefs.edit();
        if (e == null) return;
        e.putInt("listIndex", topRow);
        if (currentPlaylist != null) {
            e.putString("playerState", currentPlaylist.state.name());
            int currentIndex = currentPlaylist.getCurrentIndex();
            e.putInt("currentTrack", currentIndex);
        }
        e.commit();
    }

    /**
     * Scrolls back to the saved row, or to the top when none was saved.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int topRow = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(topRow);
        }
    }

    private void resetProgress() {
        if (seekBar == null) seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Means the service holds a playlist that isSame reports as ours; it says nothing about
     * whether audio is playing.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null
                && currentPlaylist != null
                && currentPlaylist.isSame(audioService.getPlaylist());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position on every pause, so refreshAdapter can scroll back after
        // recreation or a reload.
        saveListState();
        configChanging = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving one.
        if (playlistExpandable && !Audioplayer_1600267925_fd8e1986da_PlaylistManager.isSaving(this)) {
            savePlaylistState();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A requested bind is released too, even before its connection arrived or after a
        // disconnect; bindRequested is cleared together with it, so onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            // The cache service reference is dropped here, so cache actions use intents until the
            // next bind connects.
            audioCacheService = null;
        }
        // Receivers are unregistered and nulled, so onStart registers fresh ones and no broadcast
        // reaches a stopped screen.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped and looked up again on next use.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // A running fetch is cancelled so its listener does not show a dialog on a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reads the default play mode again, so changes made in the preferences screen take
        // effect.
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        // Binds with a START intent and player type 0 unless a bind is already active or pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.ixlerel.dev739608.app921747.audio.action.START",
                    null,
                    this, AudioService.class);
            startIntent.putExtra("com.ixlerel.dev739608.app921747.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when onStop has cleared it, so one start
        // never registers twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev739608.app921747.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev739608.app921747.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev739608.app921747.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev739608.app921747.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev739608.app921747.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager
                        .registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev739608.app921747.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev739608.app921747.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager
                        .registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev739608.app921747.Audioplayer_1600267925_fd8e1986da.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev739608.app921747.Audioplayer_1600267925_fd8e1986da.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev739608.app921747.Audioplayer_1600267925_fd8e1986da.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev739608.app921747.Audioplayer_1600267925_fd8e1986da.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev739608.app921747.Audioplayer_1600267925_fd8e1986da.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager
                        .registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Shows the idle state until the service connects; the connection callback refreshes
        // again.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reloaded. The manager's status decides between a new
        // expand and a load of the saved file with the 24-hour limit.
        if (playlistExpandable) {
            AdLoader.resume();
            LoadStatus playlistStatus =
                    Audioplayer_1600267925_fd8e1986da_PlaylistManager.readStatus(this);
            if (playlistStatus == LoadStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == LoadStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is pinned to the action bar with its icon, or removed when not wanted there.
        if (shareInActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry is kept only for expandable playlists; a spinner requested before this
        // point starts now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Repeat entries count as handled only when a playlist exists; otherwise the base
            // class gets the item.
            case R.id.repeat_mode_all: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    isHandled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    isHandled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    isHandled = false;
                }
                break;
            }
            // Shuffle entries change the mode without a toast and still report unhandled, so the
            // base class also sees the item.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                isHandled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                isHandled = false;
                break;
            }
            case R.id.share: {
                String shareMessage = "";

                // A prepared service supplies the now-playing text, plus the item's uri when it is
                // shareable. Otherwise the activity's current item is described. The app name is
                // the fallback when both give nothing.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track)))
                        shareMessage = getString(R.string.listening_to, nowPlayingText);
                    AudioItem playlistItem = audioService.getCurrentItem();
                    if (playlistItem != null && playlistItem.isShareable()) {
                        if (shareMessage.length() > 0)
                            shareMessage += " ";
                        shareMessage += playlistItem.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    AudioItem playlistItem = currentPlaylist.getCurrentItem();
                    shareMessage = buildNowPlayingText(playlistItem);
                }
                if (shareMessage.length() == 0)
                    shareMessage = getString(R.string.listening_to,
                            AppConfig.getAppName(this, themeColor));

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(sendIntent);
                break;
            }
            case R.id.preferences: {
                startActivity(new Intent(this, PodcastPreferences.class));
                break;
            }
            default: {
                isHandled = false;
                break;
            }
        }
        return isHandled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        // Maps the request code back to a sound type and sets the sound for pendingItemId when the
        // first result is a grant. The pending values are cleared for every code, granted or not.
        switch (requestCode) {
            case RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequest = -1;
        pendingItemId = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the system screen, the grant is checked again; a granted one continues to the
        // storage check with the stored action, otherwise the request is dropped.
        if (requestCode == CAN_WRITE_SETTINGS_RESULT) {
            if (canWriteSettings()) {
                if (pendingRequest != -1 && pendingItemId != -1) {
                    checkStoragePermission(pendingRequest, pendingItemId);
                }
            } else {
                pendingRequest = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again into the same layout once the delayed load is due.
        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ixlerel.dev739608.app921747.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev739608.app921747.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Loaded and expanded playlists become currentPlaylist with the stored modes, go to
     * applyPlaylist, and refresh the adapter, cache sync and icons. A loaded playlist is also
     * saved again and refreshes the playback UI. A missing saved playlist starts an expand from
     * resources. An ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev739608.app921747.Audioplayer_1600267925_fd8e1986da.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced: true when the service has no
                // playlist or holds the old one, in which case the new playlist is handed straight
                // over.
                boolean serviceInSync = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(currentPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1600267925_fd8e1986da_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    applyPlaylist(currentPlaylist);

                    refreshAdapter();
                    startCacheSync();

                    refreshModeIcons();
                    savePlaylistState();
                    // Given to the service as well, so playback follows the reloaded list.
                    if (serviceInSync) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();

                    // A paused service on our playlist gets the blinking time again after the
                    // reload.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlinker();
                    }
                }
            } else if ("com.ixlerel.dev739608.app921747.Audioplayer_1600267925_fd8e1986da.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.ixlerel.dev739608.app921747.Audioplayer_1600267925_fd8e1986da.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceInSync = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(currentPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1600267925_fd8e1986da_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    applyPlaylist(currentPlaylist);

                    refreshAdapter();
                    startCacheSync();

                    refreshModeIcons();
                    if (serviceInSync) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops whether or not a playlist came back.
                stopRefreshSpinner();
            } else if ("com.ixlerel.dev739608.app921747.Audioplayer_1600267925_fd8e1986da.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlerel.dev739608.app921747.Audioplayer_1600267925_fd8e1986da.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ixlerel.dev739608.app921747.PlaylistManager.extra.STATUS");
                if (status != null) {
                    LoadStatus playlistStatus =
                            LoadStatus.valueOf(status);
                    // Only an expand error stops the spinner; other statuses leave the screen
                    // unchanged.
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
}
