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
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioPlayerTest {
    private static final String P = "com.ixlerel.dev739608.app921747.";
    private Context app;
    private ServiceHost host;
    private ActivityController<Audioplayer_1600267925_fd8e1986da> controller;
    private Audioplayer_1600267925_fd8e1986da player;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        new Broadcasts();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(125000, 0));
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        Audioplayer_1600267925_fd8e1986da_PlaylistManager.setCurrentPlaylist(null);
        app.getSharedPreferences(P + "Audioplayer_1600267925_fd8e1986da.PlaylistManager", 0).edit().clear().commit();
    }

    /** Starts the player from its launcher entry, with the host running its services. */
    private void open() {
        host = new ServiceHost();
        host.bindable(new Intent(P + "audio.action.START").setClass(app, AudioService.class));
        host.bindable(new Intent(app, AudioCacheService.class));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        String entry = app.getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo.name;
        assertEquals(Audioplayer_1600267925_fd8e1986da.class.getName(), entry);
        controller = Robolectric.buildActivity(Audioplayer_1600267925_fd8e1986da.class, launcher.setClassName(app, entry)).setup();
        player = controller.get();
        host.settle(600);
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private RecyclerView list() {
        return player.findViewById(R.id.recycler);
    }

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

    private String[] longPress(int position) {
        list().getChildAt(position).performLongClick();
        host.settle(40);
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        String[] titles = new String[items.getCount()];
        for (int i = 0; i < titles.length; i++) titles[i] = items.getItemAtPosition(i).toString();
        return titles;
    }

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
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertTrue(app.getFileStreamPath("Audioplayer_1600267925_fd8e1986da_playlist.json").exists());

        list().getChildAt(1).performClick();
        host.settle(100);
        assertTrue(audio().isPlaying());
        assertEquals("Second Track", text(R.id.track_title));
        assertEquals("2:05", text(R.id.time_total));
        assertEquals("Second Track|Another placeholder track with tags|current", row(1));
        SeekBar seekBar = player.findViewById(R.id.seekbar);
        assertEquals(125000, seekBar.getMax());
        snapshot("target/screen-player-playing.png");

        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        host.settle(40);
        assertTrue(audio().getCurrentPosition() >= 61000 && audio().getCurrentPosition() < 62000);
        assertEquals("1:01", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(audio().isPaused());
        assertEquals(View.VISIBLE, player.findViewById(R.id.play).getVisibility());
        View time = player.findViewById(R.id.time_current);
        int before = time.getVisibility();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(before != time.getVisibility());
        click(R.id.play);
        assertTrue(audio().isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.next);
        assertEquals("Third Track", audio().getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Second Track", audio().getCurrentItem().title);
        shadowOf(player).clickMenuItem(R.id.stop);
        host.settle(100);
        assertTrue(audio().isStopped());
        assertEquals("0:00", text(R.id.time_current));
    }

    private void snapshot(String file) throws Exception {
        View root = player.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
