/*
 * Follows the path from the player screen's preferences menu item to the preferences screen and
 * picks a play mode in its list dialog. It then checks that the choice is stored, that Up finishes
 * the screen without starting another, and that the player reads the new mode after restarting.
 */
package com.ixlerel.dev739608.app921747;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {
    @Test
    public void choosingAPlayModeStoresItAndUpCloses() {
        // Binds the audio and cache services to real instances first, so any bind the player makes
        // during setup reaches a real service binder.
        ServiceHost host = new ServiceHost();
        host.bindAppServices();
        ActivityController<Audioplayer_1600267925_fd8e1986da> player =
                Robolectric.buildActivity(Audioplayer_1600267925_fd8e1986da.class).setup();
        // The menu click only records the started intent, so the preferences activity is built
        // from that intent by hand next.
        shadowOf(player.get()).clickMenuItem(R.id.preferences);
        Intent intent = shadowOf(player.get()).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), intent.getComponent().getClassName());
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class, intent).setup().get();
        // Idling the main looper lets work posted during setup finish before the default mode is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // Before any choice is made, the stored default is STREAM.
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Preferences", toolbar.getTitle().toString());
        assertNotNull(toolbar.getNavigationIcon());

        RecyclerView list = ((PodcastPreferencesFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content)).getListView();
        // The first row of the preference list opens the play-mode dialog.
        list.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        android.widget.ListView choices = dialog.getListView();
        String[] shown = new String[choices.getCount()];
        for (int i = 0; i < shown.length; i++) shown[i] = choices.getItemAtPosition(i).toString();
        assertArrayEquals(new String[]{"STREAM", "DOWNLOAD"}, shown);
        // Clicks the second choice, position 1, which is DOWNLOAD.
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));

        // Up is the home menu item; it must finish the screen and start nothing else.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Pausing, stopping and restarting the player makes it read the stored mode again, which
        // is checked through its private playMode field.
        player.pause().stop().restart();
        assertEquals(PlayMode.DOWNLOAD, ReflectionHelpers.getField(player.get(), "playMode"));
    }
}
