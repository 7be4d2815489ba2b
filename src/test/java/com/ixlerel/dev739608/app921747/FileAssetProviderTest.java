/*
 * Registers the asset content provider and checks three things through a ContentResolver: the
 * metadata row a query returns, the bytes an opened descriptor yields, and the error for an asset
 * that does not exist. It compares the provider's bytes with the same asset read directly from the
 * AssetManager.
 */
package com.ixlerel.dev739608.app921747;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class FileAssetProviderTest {
    private static final String PREFIX = "content://com.ixlerel.dev739608.app921747.provider.FileAssetProvider/";
    private static final String ASSET = "Photogallery_1600267931_20ed83a9e9/gallery_1/red.png";

    @Test
    public void servesAnAssetAndRefusesAMissingOne() throws Exception {
        Robolectric.setupContentProvider(FileAssetProvider.class,
                "com.ixlerel.dev739608.app921747.provider.FileAssetProvider");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // This is the reference copy, read without the provider.
        byte[] expected = readAll(RuntimeEnvironment.getApplication().getAssets().open(ASSET));

        try (Cursor c = resolver.query(Uri.parse(PREFIX + ASSET), null, null, null, null)) {
            // A query for one asset returns exactly one row, holding the display name, the size in
            // bytes and the MIME type.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("red.png", c.getString(c.getColumnIndex("_display_name")));
            assertEquals(expected.length, c.getLong(c.getColumnIndex("_size")));
            assertEquals("image/jpeg", c.getString(c.getColumnIndex("mime_type")));
        }
        try (AssetFileDescriptor afd = resolver.openAssetFileDescriptor(Uri.parse(PREFIX + ASSET), "r")) {
            byte[] read = readAll(afd.createInputStream());
            assertEquals(expected.length, read.length);
            assertTrue(java.util.Arrays.equals(expected, java.util.Arrays.copyOf(read, expected.length)));
        }
        try {
            // A missing path must raise FileNotFoundException whose message carries the full
            // requested URI.
            resolver.openAssetFileDescriptor(Uri.parse(PREFIX + "missing.png"), "r");
            fail();
        } catch (FileNotFoundException e) {
            assertEquals("Unable to open file: " + PREFIX + "missing.png", e.getMessage());
        }
    }

    /**
     * Reads the whole stream and always closes it, including when reading fails.
     */
    private static byte[] readAll(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }
}
