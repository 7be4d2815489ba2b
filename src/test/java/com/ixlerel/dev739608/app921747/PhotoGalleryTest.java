/*
 * Exercises the photo grid and the full-screen viewer as activities under Robolectric. It covers
 * grid layout and navigation, the long-press menus for wallpaper and sharing, the storage
 * permission flow, and the files and intents each action produces. Both content providers are
 * registered before every test. The media authority is served by a small provider defined here, so
 * the export step can insert a file path. Helpers open the activities, read and pick items in the
 * latest dialog, and idle the looper so image loading and dialogs settle.
 */
package com.ixlerel.dev739608.app921747;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotoGalleryTest {
    private static final String DIR = "Photogallery_1600267931_20ed83a9e9/gallery_1/";

    @Before
    public void registerProvider() {
        // The share URIs the grid builds point at this authority, so it must be registered before
        // the grid reads them.
        Robolectric.setupContentProvider(FileAssetProvider.class,
                "com.ixlerel.dev739608.app921747.provider.FileAssetProvider");
        // Registering under "media" replaces Robolectric's media provider for the whole test.
        Robolectric.setupContentProvider(PathMediaProvider.class, "media");
    }

    private static Photogallery_1600267931_20ed83a9e9 openGrid() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), Photogallery_1600267931_20ed83a9e9.class.getName());
        // Resolving the launcher intent checks that the manifest exposes the grid as a launcher
        // activity.
        assertNotNull(launcher.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()));
        // setup runs the create, start and resume steps; the following idle gives thumbnails time
        // to load.
        Photogallery_1600267931_20ed83a9e9 grid = Robolectric.buildActivity(Photogallery_1600267931_20ed83a9e9.class, launcher).setup().get();
        Broadcasts.idle(200);
        return grid;
    }

    private static Photogallery_1600267931_20ed83a9e9_Content openViewer(Intent intent) {
        Photogallery_1600267931_20ed83a9e9_Content viewer = Robolectric.buildActivity(Photogallery_1600267931_20ed83a9e9_Content.class, intent).setup().get();
        Broadcasts.idle(200);
        return viewer;
    }

    /** Long-presses a view and returns the titles of the context menu shown. */
    private static String[] longPress(View view) {
        view.performLongClick();
        Broadcasts.idle(200);
        // The context menu is expected to be the newest AlertDialog on screen.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();
        String[] titles = new String[items.getCount()];
        for (int i = 0; i < titles.length; i++) titles[i] = items.getItemAtPosition(i).toString();
        return titles;
    }

    /**
     * Position 0 is "Set as wallpaper" and position 1 is "Share", as longPress returns them.
     */
    private static void choose(int position) {
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        items.performItemClick(items.getChildAt(position), position, position);
        Broadcasts.idle(200);
    }

    @Test
    public void gridShowsSquareThumbnailsAndOpensTheViewerAtTheTappedPhoto() {
        Photogallery_1600267931_20ed83a9e9 grid = openGrid();
        assertEquals("Photos", grid.getSupportActionBar().getTitle().toString());
        RecyclerView recycler = grid.findViewById(R.id.recycler);
        assertEquals(4, recycler.getAdapter().getItemCount());
        // 320 x 470 dp screen: cells of 106 px, rounded up to 4 columns of 80 px
        assertEquals(4, ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount());
        ImageView thumbnail = recycler.getChildAt(2).findViewById(R.id.thumbnail);
        assertEquals(80, thumbnail.getLayoutParams().width);
        assertEquals(80, thumbnail.getLayoutParams().height);
        assertNotNull(thumbnail.getDrawable());
        // The gap between the first two cells must be 4 px.
        assertEquals(2, recycler.getChildAt(1).getLeft() - recycler.getChildAt(0).getRight() - 2);

        // Up leads to the audio player, the class activity_000_classes names
        assertNotNull(((android.support.v7.widget.Toolbar) grid.findViewById(R.id.toolbar)).getNavigationIcon());
        // Home must start the audio player activity and finish the grid.
        shadowOf(grid).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(grid).getNextStartedActivity();
        assertEquals(Audioplayer_1600267925_fd8e1986da.class.getName(), up.getComponent().getClassName());
        assertTrue(grid.isFinishing());

        // Tapping the third cell must pass its position 2 as index_position.
        recycler.getChildAt(2).performClick();
        Intent started = shadowOf(grid).getNextStartedActivity();
        assertEquals(Photogallery_1600267931_20ed83a9e9_Content.class.getName(), started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra("index_position", -1));

        Photogallery_1600267931_20ed83a9e9_Content viewer = openViewer(started);
        PhotoViewPager pager = viewer.findViewById(R.id.pager);
        // The viewer opens on the index it was given, here the photo titled Blue.
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Blue", currentPageText(viewer, R.id.photo_title));
        assertNotNull(((ImageView) currentPage(viewer).findViewById(R.id.photo)).getDrawable());
        // This photo's caption view is hidden.
        assertEquals(View.GONE, currentPage(viewer).findViewById(R.id.photo_caption).getVisibility());
        // Moving the pager to 3 must show the page titled Yellow.
        pager.setCurrentItem(3);
        Broadcasts.idle(200);
        assertEquals("Yellow", currentPageText(viewer, R.id.photo_title));
    }

    private static View currentPage(Photogallery_1600267931_20ed83a9e9_Content viewer) {
        PhotoViewPager pager = viewer.findViewById(R.id.pager);
        // instantiateItem on the current index returns that page's fragment, whose view holds the
        // title, photo and caption.
        return ((PhotoViewerFragment) viewer.adapter.instantiateItem(pager, pager.getCurrentItem())).getView();
    }

    private static String currentPageText(Photogallery_1600267931_20ed83a9e9_Content viewer, int id) {
        return ((TextView) currentPage(viewer).findViewById(id)).getText().toString();
    }

    @Test
    public void wallpaperFromTheGridAsksForStorageThenExportsAndOffersSetAs() throws Exception {
        Photogallery_1600267931_20ed83a9e9 grid = openGrid();
        RecyclerView recycler = grid.findViewById(R.id.recycler);
        assertArrayEquals(new String[]{"Set as wallpaper", "Share"}, longPress(recycler.getChildAt(1)));

        // without the permission, the rationale comes first; OK asks for it
        shadowOf(grid.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        choose(0);
        android.support.v7.app.AlertDialog rationale = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Storage access is needed to save the photo.",
                ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Broadcasts.idle(200);
        // The permission request is made with request code 2, which the result below must repeat.
        assertEquals(2, shadowOf(grid).getLastRequestedPermission().requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant result is delivered by hand; 0 is PERMISSION_GRANTED. The export then writes
        // into a subfolder of the public Pictures directory.
        grid.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Rihanna Songs");
        // The exported file of the long-pressed photo must have exactly this length.
        assertEquals(199, new File(folder, "wallpaper.png").length());
        Intent chooser = shadowOf(grid).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        // The ATTACH_DATA target is the media URI returned by PathMediaProvider's insert.
        assertTrue(attach.getData().toString().startsWith("content://media/external/images/media"));

        // a second export does not overwrite the first
        longPress(recycler.getChildAt(0));
        choose(0);
        // With wallpaper.png taken, the second export gets the name wallpaper1.png.
        assertTrue(new File(folder, "wallpaper1.png").exists());

        // Only the first WALLPAPER_CHANGED after an export shows a toast; a second one leaves the
        // toast count unchanged.
        grid.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        Broadcasts.idle(200);
        assertEquals("Wallpaper set successfully", ShadowToast.getTextOfLatestToast());
        int toasts = ShadowToast.shownToastCount();
        grid.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        Broadcasts.idle(200);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void shareFromTheGridStreamsTheAssetThroughTheProvider() throws Exception {
        Photogallery_1600267931_20ed83a9e9 grid = openGrid();
        RecyclerView recycler = grid.findViewById(R.id.recycler);
        // The fourth cell is the yellow photo. Share sends its asset path through
        // FileAssetProvider as image/jpeg, and the streamed bytes must equal the asset.
        longPress(recycler.getChildAt(3));
        choose(1);
        Intent chooser = shadowOf(grid).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.ixlerel.dev739608.app921747.provider.FileAssetProvider/" + DIR + "yellow.png", stream.toString());
        assertArrayEquals(read(grid.getAssets().open(DIR + "yellow.png")), read(grid.getContentResolver().openInputStream(stream)));
    }

    @Test
    public void viewerSharesACopyThroughTheFileProviderAndSetsWallpaperFromItsMenus() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Photogallery_1600267931_20ed83a9e9_Content.class)
                .putExtra("index_position", 1);
        Photogallery_1600267931_20ed83a9e9_Content viewer = openViewer(intent);
        assertArrayEquals(new String[]{"Set as wallpaper", "Share"}, longPress(currentPage(viewer).findViewById(R.id.photo)));
        choose(1);
        Intent send = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The viewer shares a copy under the app's files provider path and grants read access to
        // the receiver.
        assertTrue(stream.toString().startsWith("content://com.ixlerel.dev739608.app921747.provider/files/"));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(read(viewer.getAssets().open(DIR + "green.png")), read(viewer.getContentResolver().openInputStream(stream)));

        // The Share toolbar action also opens a chooser.
        shadowOf(viewer).clickMenuItem(R.id.share);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(viewer).getNextStartedActivity().getAction());

        // With the permission already granted, the wallpaper action exports at once without a
        // rationale.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(viewer).clickMenuItem(R.id.set_as_wallpaper);
        Intent attach = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Rihanna Songs");
        // The exported wallpaper.png must hold the same bytes as the green asset.
        assertArrayEquals(read(viewer.getAssets().open(DIR + "green.png")), read(new java.io.FileInputStream(new File(folder, "wallpaper.png"))));
        // Only the one chooser was started, and the viewer stays open after setting the wallpaper.
        assertNull(shadowOf(viewer).getNextStartedActivity());
        assertFalse(viewer.isFinishing());
    }

    /**
     * The media provider of a device where the app may name a file path: Robolectric's own refuses
     * _data on insert, which is the path that the export flow records.
     */
    public static class PathMediaProvider extends android.content.ContentProvider {
        /**
         * A path's list position plus 1 is its row id, so ids start at 1.
         */
        private final java.util.List<String> paths = new java.util.ArrayList<>();

        @Override public boolean onCreate() { return true; }

        @Override
        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[]{"_id"});
            // Looks up the first selection argument as a path and returns a single _id row, or an
            // empty cursor when the path was never inserted; the projection and selection are not
            // read.
            int id = paths.indexOf(args[0]);
            if (id >= 0) cursor.addRow(new Object[]{id + 1});
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, android.content.ContentValues values) {
            // The returned URI ends in the new list size, so the first insert gives id 1, which
            // matches the id that query reports for the same path.
            paths.add(values.getAsString("_data"));
            return Uri.withAppendedPath(uri, String.valueOf(paths.size()));
        }

        /**
         * The remaining operations do nothing and report no type and no changed rows.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Reads the whole stream and always closes it, including when reading fails.
     */
    private static byte[] read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }
}
