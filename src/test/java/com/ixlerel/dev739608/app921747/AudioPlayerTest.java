/*
 * Robolectric tests start the player activity from its launcher entry, with ServiceHost running
 * the app's services. They drive it as a user would, through row clicks, long-press menus, toolbar
 * items and the controls, then check views, toasts, started intents and the AudioService state.
 * Background work moves only when host.settle runs, so each action is followed by a settle. Checks
 * that wait on services go through settleUntil. setUp resets the static playlist, the cache-map
 * entry and the playlist preferences, so each test opens on the default list of three tracks.
 */
package com.ixlerel.dev739608.app921747;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioPlayerTest {
    /**
     * Package prefix used for a preference store name and an intent action.
     */
    private static final String P = "com.ixlerel.dev739608.app921747.";
    private Context app;
    private ServiceHost host;
    private ActivityController<Audioplayer_1600267925_fd8e1986da> controller;
    private Audioplayer_1600267925_fd8e1986da player;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        new Broadcasts();
        // Every media source reports 125000 ms, shown as 2:05 and used as the seek bar's maximum.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(125000, 0));
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // Mounted storage lets the set-as-sound path go ahead unless a test unmounts it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audioplayer_1600267925_fd8e1986da_PlaylistManager.setCurrentPlaylist(null);
        app.getSharedPreferences(P + "Audioplayer_1600267925_fd8e1986da.PlaylistManager", 0).edit().clear().commit();
    }

    /** Starts the player from its launcher entry, with the host running its services. */
    private void open() {
        host = new ServiceHost();
        // Services are bound into the host before the activity starts, so its bind calls reach
        // running instances.
        host.bindAppServices();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        String entry = app.getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo.name;
        // Fails unless the package's first launcher activity is the player.
        assertEquals(Audioplayer_1600267925_fd8e1986da.class.getName(), entry);
        controller = Robolectric.buildActivity(Audioplayer_1600267925_fd8e1986da.class, launcher.setClassName(app, entry)).setup();
        player = controller.get();
        host.settle(600);
        // Opening counts as done only once the recycler shows at least one row.
        settleUntil(() -> list().getChildCount() > 0);
    }

    /** Runs the host until the app's background work makes check hold, for at most about four seconds. */
    private void settleUntil(BooleanSupplier check) {
        // At most 100 rounds of 40 ms. It returns quietly when time runs out, so callers assert
        // the same condition afterwards to get a failure.
        for (int i = 0; i < 100 && !check.getAsBoolean(); i++) host.settle(40);
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private RecyclerView list() {
        return player.findViewById(R.id.recycler);
    }

    /**
     * Renders a shown row as title|description|marker, the marker being "current" or empty, e.g.
     * "Second Track|Another placeholder track with tags|".
     */
    private String row(int position) {
        View row = list().getChildAt(position);
        return ((TextView) row.findViewById(R.id.row_title)).getText() + "|"
                + ((TextView) row.findViewById(R.id.row_description)).getText() + "|"
                + (row.findViewById(R.id.row_current).getVisibility() == View.VISIBLE ? "current" : "");
    }

    private void click(int id) {
        player.findViewById(id).performClick();
        host.settle(100);
    }

    /**
     * Long-presses a row and returns the entries of the menu dialog it opens, in list order, for
     * comparing and then choosing from.
     */
    private String[] longPress(int position) {
        list().getChildAt(position).performLongClick();
        host.settle(40);
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        String[] titles = new String[items.getCount()];
        for (int i = 0; i < titles.length; i++) titles[i] = items.getItemAtPosition(i).toString();
        return titles;
    }

    /**
     * Clicks the entry of the latest menu dialog whose text equals title; an absent title fails
     * the test.
     */
    private void choose(String title) {
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i).toString().equals(title)) {
                items.performItemClick(items.getChildAt(i), i, i);
                host.settle(100);
                return;
            }
        }
        throw new AssertionError("no " + title);
    }

    private AudioService audio() {
        return host.service(AudioService.class);
    }

    @Test
    public void opensWithTheTrackListAndPlaysPausesSkipsAndSeeks() throws Exception {
        open();
        assertEquals("Songs", player.getSupportActionBar().getTitle().toString());
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("First Track|A placeholder track with tags|current", row(0));
        assertEquals("Second Track|Another placeholder track with tags|", row(1));
        // Row 0 is marked current while nothing is loaded in the player, so the title and both
        // times show the empty state.
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        // Opening writes the playlist file that saveList writes in other tests.
        assertTrue(app.getFileStreamPath("Audioplayer_1600267925_fd8e1986da_playlist.json").exists());

        list().getChildAt(1).performClick();
        host.settle(100);
        assertTrue(audio().isPlaying());
        assertEquals("Second Track", text(R.id.track_title));
        // 125000 ms is 125 s, that is 2 min 5 s, hence "2:05".
        assertEquals("2:05", text(R.id.time_total));
        assertEquals("Second Track|Another placeholder track with tags|current", row(1));
        SeekBar seekBar = player.findViewById(R.id.seekbar);
        assertEquals(125000, seekBar.getMax());
        snapshot(player.getWindow().getDecorView(), "target/screen-player-playing.png");

        // The seek goes through the bar's listener with fromUser true. Playback may move on by up
        // to a second, and 61000 ms shows as "1:01".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        host.settle(40);
        assertTrue(audio().getCurrentPosition() >= 61000 && audio().getCurrentPosition() < 62000);
        assertEquals("1:01", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(audio().isPaused());
        assertEquals(View.VISIBLE, player.findViewById(R.id.play).getVisibility());
        View time = player.findViewById(R.id.time_current);
        // While paused the elapsed time blinks: after 500 ms of main-looper time its visibility
        // has changed.
        int before = time.getVisibility();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(before != time.getVisibility());
        click(R.id.play);
        assertTrue(audio().isPlaying());
        // Resuming leaves the elapsed time visible.
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.next);
        assertEquals("Third Track", audio().getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Second Track", audio().getCurrentItem().title);
        // Stopping from the menu puts the elapsed time back to 0:00.
        shadowOf(player).clickMenuItem(R.id.stop);
        host.settle(100);
        assertTrue(audio().isStopped());
        assertEquals("0:00", text(R.id.time_current));
    }

    /** A saved list the player loads at start: the three asset tracks, a remote file and a live stream. */
    private void saveList(String remote, String live) throws Exception {
        AudioItem.Builder first = new AudioItem.Builder();
        first.uri = "track1.mp3";
        first.title = "First Track";
        first.description = "A placeholder track with tags";
        first.type = AudioItem.Type.ASSET;
        // The list belongs to the player's class name; its second and third entries point at the
        // remote and live URLs the caller passes.
        Playlist saved = AudioServiceTest.playlist(Audioplayer_1600267925_fd8e1986da.class.getName(), first.build(),
                AudioServiceTest.item(remote, "Remote Song", AudioItem.Type.REMOTE_FILE),
                AudioServiceTest.item(live, "Live Radio", AudioItem.Type.LIVE_STREAM));
        saved.timestamp = System.currentTimeMillis();
        new Playlist.PlaylistLoader(saved).save(app, "Audioplayer_1600267925_fd8e1986da_playlist.json");
    }

    @Test
    public void repeatAndShuffleStepWithToastsAndSurviveARestart() {
        open();
        android.widget.ImageView repeat = player.findViewById(R.id.indicator_repeat);
        // Each click on the repeat indicator steps ONE_TRACK, ALL_TRACKS, OFF with a toast.
        // ALL_TRACKS and OFF share an icon, so the toast and the mode tell them apart.
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
            assertEquals(modes[i], audio().getRepeatMode());
        }
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
        // These menu items set shuffle and repeat directly instead of stepping.
        shadowOf(player).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio().getShuffleMode());
        shadowOf(player).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(player).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());

        // The activity is destroyed and opened again; the last modes chosen, ALL_TRACKS and
        // SHUFFLE, are what the service holds after the restart.
        controller.pause().stop().destroy();
        host.settle(100);
        open();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
    }

    @Test
    public void shareSendsTheNowPlayingTextOrTheRowsText() {
        open();
        shadowOf(player).clickMenuItem(R.id.share);
        // With nothing playing, share uses the current row's title, First Track, in "Listening to
        // <title>".
        assertEquals("Listening to First Track", shadowOf(player).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // An asset row's menu has no download entries.
        assertArrayEquals(new String[]{"Track information", "Set as ringtone", "Set as notification sound",
                "Set as alarm sound", "Share", "Play", "Play from the start"}, longPress(2));
        choose("Share");
        Intent send = shadowOf(player).getNextStartedActivity();
        assertEquals("text/plain", send.getType());
        // Share from a row's menu names that row's track.
        assertEquals("Listening to Third Track", send.getStringExtra(Intent.EXTRA_TEXT));
        list().getChildAt(1).performClick();
        host.settle(100);
        shadowOf(player).clickMenuItem(R.id.share);
        // Once a track plays, the toolbar share names the playing track.
        assertEquals("Listening to Second Track", shadowOf(player).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTagsAndRemembersAStreamWithoutStatus() throws Exception {
        try (AudioServer server = new AudioServer(1000)) {
            // Both the remote and the live entry point at the local server, so fetching info for
            // the live row hits it.
            saveList(server.url("/song.mp3"), server.url("/page.mp3"));
            open();
            assertEquals("Live Radio", ((TextView) list().getChildAt(2).findViewById(R.id.row_title)).getText().toString());
            longPress(0);
            choose("Track information");
            Dialog info = ShadowDialog.getLatestDialog();
            assertTrue(info.isShowing());
            assertEquals("First Track", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
            assertEquals("Placeholder Artist", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
            assertEquals("Placeholder Album", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
            assertEquals("2020", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
            assertEquals("A placeholder track with tags", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
            // The shoutcast field is hidden for the asset track.
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            snapshot(info.getWindow().getDecorView(), "target/screen-player-info.png");
            ((android.support.v7.app.AlertDialog) info).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            host.settle(40);

            // the stream answers a page, not audio: the fetch fails and the URL is remembered
            longPress(2);
            choose("Track information");
            settleUntil(() -> "Unable to get track information".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("Unable to get track information", ShadowToast.getTextOfLatestToast());
            // lastBadHtml keeps the URL whose fetch answered a page instead of audio.
            assertEquals(server.url("/page.mp3"), player.lastBadHtml);
            // Robolectric prepares a managed dialog only when it creates it; a device prepares it at
            // every showing, so the next showing starts from a new dialog here
            player.removeDialog(2);
            longPress(2);
            choose("Track information");
            Dialog again = ShadowDialog.getLatestDialog();
            // Asking again for the same stream still opens the dialog, titled from the row.
            assertEquals("Live Radio", ((TextView) again.findViewById(R.id.title_text)).getText().toString());
        }
    }

    /** The system's "modify system settings" switch for this app (app op WRITE_SETTINGS). */
    private void allowWriteSettings(boolean allowed) {
        android.app.AppOpsManager ops = app.getSystemService(android.app.AppOpsManager.class);
        // MODE_ERRORED makes the op count as refused, MODE_ALLOWED as granted.
        shadowOf(ops).setMode(23, android.os.Process.myUid(), app.getPackageName(),
                allowed ? android.app.AppOpsManager.MODE_ALLOWED : android.app.AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void setAsSoundAsksForSettingsThenStorageThenSetsIt() {
        allowWriteSettings(false);
        open();
        longPress(0);
        choose("Set as notification sound");
        // Without write-settings access the menu choice first shows an explaining dialog; its
        // positive button opens the system settings screen for a result.
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Permission to change system settings is needed to set a sound.",
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle(40);
        Intent settings = shadowOf(player).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        allowWriteSettings(true);
        // Coming back with access granted makes the player ask for storage permission with request
        // code 2, answered here by hand after granting it.
        shadowOf(player).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        assertEquals(2, shadowOf(player).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        player.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        // With both in place one SetRingtoneService starts; the default notification sound is set
        // once it has run.
        assertEquals("[SetRingtoneService]", host.runStarted().toString());
        settleUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

        // With storage unmounted the choice ends in a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        longPress(1);
        choose("Set as alarm sound");
        assertEquals("Unable to set the alarm sound: no storage is available", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        longPress(1);
        android.telephony.TelephonyManager phone = (android.telephony.TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // A phone type of none makes "Set as ringtone" stop at a toast.
        shadowOf(phone).setPhoneType(android.telephony.TelephonyManager.PHONE_TYPE_NONE);
        choose("Set as ringtone");
        assertEquals("This device cannot ring", ShadowToast.getTextOfLatestToast());
        // Neither refusal started a service.
        assertTrue(host.runStarted().isEmpty());
    }

    @Test
    public void aLiveStreamCannotBeASound() throws Exception {
        // Both permissions are granted first, so the toast can only come from the row being a live
        // stream.
        allowWriteSettings(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        saveList("http://localhost/song.mp3", "http://localhost/live");
        open();
        longPress(2);
        choose("Set as alarm sound");
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshSpinsUntilTheListIsRebuiltAndSaved() {
        open();
        MenuItem refresh = ((android.support.v7.widget.Toolbar) player.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        shadowOf(player).clickMenuItem(R.id.refresh);
        // While the PlaylistManager rebuilds the list, the refresh item shows its expanded action
        // view. Once the status is SAVED it collapses and the list still holds three rows.
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        assertEquals("[Audioplayer_1600267925_fd8e1986da_PlaylistManager]", host.runStarted().toString());
        host.settle(200);
        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
        assertEquals(LoadStatus.SAVED, Audioplayer_1600267925_fd8e1986da_PlaylistManager.readStatus(player));
        assertEquals(3, list().getAdapter().getItemCount());
        shadowOf(player).clickMenuItem(R.id.goto_current_track);
        // With nothing playing, going to the current track only shows a toast.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowMenuCacheActionsReachTheCacheService() throws Exception {
        try (AudioServer server = new AudioServer(300000)) {
            String song = server.url("/song.mp3");
            saveList(song, "http://localhost/live");
            open();
            assertArrayEquals(new String[]{"Track information", "Set as ringtone", "Set as notification sound",
                    "Set as alarm sound", "Share", "Download and play", "Download", "Play", "Play from the start"}, longPress(1));
            choose("Download and play");
            AudioCacheService cache = host.service(AudioCacheService.class);
            // Waits until the file is cached and playback has begun.
            settleUntil(() -> cache.getItem(song).downloaded && audio().isPlaying());
            assertTrue(cache.getItem(song).downloaded);
            assertTrue(audio().isPlaying());
            // Playback comes from the cached file, not a stream.
            assertFalse(audio().isStreaming());
            assertEquals("Remote Song", audio().getCurrentItem().title);

            longPress(1);
            // While its track plays, the row's menu offers Pause and Stop.
            choose("Pause");
            assertTrue(audio().isPaused());
            longPress(1);
            choose("Play from the start");
            assertEquals(0, audio().getCurrentPosition());
            longPress(1);
            choose("Stop");
            assertTrue(audio().isStopped());

            // The cached path is read before the delete, so the file's absence can be checked
            // afterwards.
            String path = cache.getCachedPath(song);
            longPress(1);
            choose("Delete download");
            settleUntil(() -> !cache.getItem(song).downloaded);
            assertFalse(new File(path).exists());
            assertFalse(cache.getItem(song).downloaded);

            // a cold start brings the list in line with the disk: a saved download whose file is gone counts no more
            longPress(1);
            choose("Download");
            settleUntil(() -> cache.getItem(song).downloaded);
            // A save is asked for, then the saved file is read each round until it shows the item
            // downloaded; a read that fails while the file is written is retried.
            app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE").setClass(app, AudioCacheService.class));
            AudioCacheMap saved = new AudioCacheMap();
            for (int i = 0; i < 100 && !saved.getItem(song).downloaded; i++) {
                host.settle(40);
                try {
                    saved.load(app, "audio_cache.dat", new CancelFlag());
                } catch (IOException e) {
                    // the saver has not finished writing yet
                }
            }
            assertTrue(saved.getItem(song).downloaded);
            // Deleting the file behind the saved entry leaves a map that still calls it
            // downloaded.
            assertTrue(new File(cache.getCachedPath(song)).delete());
            controller.pause().stop().destroy();
            host.settle(40);
            // The host's services end, as in a stopped process.
            host.destroy();
            // the restarted process has the saved file read in before the list's single sync runs;
            // the loader's own thread does not promise that order
            ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
            // Clearing the static registry and then putting the saved map in stands for a new
            // process that has read audio_cache.dat.
            AudioCacheService.putCacheMap("audio_cache.dat", saved);
            // Without a current playlist the player loads its list again at open.
            Audioplayer_1600267925_fd8e1986da_PlaylistManager.setCurrentPlaylist(null);
            open();
            AudioCacheService restarted = host.service(AudioCacheService.class);
            // The list's sync finds the file missing and clears the downloaded flag, so the menu
            // offers Download again and not Delete download.
            settleUntil(() -> !restarted.getItem(song).downloaded);
            assertFalse(restarted.getItem(song).downloaded);
            List<String> items = Arrays.asList(longPress(1));
            assertTrue(items.contains("Download"));
            assertFalse(items.contains("Delete download"));
        }
    }

    /**
     * Draws a laid-out view into an ARGB_8888 bitmap of its size and writes it as PNG to file. It
     * relies on the class's native graphics mode, and createBitmap rejects a view with zero width
     * or height.
     */
    private static void snapshot(View root, String file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
