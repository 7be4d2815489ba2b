/*
 * Serves the app's bundled assets through content URIs, mapping a URI's path to an asset name.
 * onCreate must run first because it sets the AssetManager that every read uses. openAssetFile and
 * openTypedAssetFile return a descriptor for the asset, while query opens the same asset only to
 * report its length in a one-row cursor. Every asset is reported as image/jpeg, and delete, insert
 * and update change nothing.
 */
package com.ixlerel.dev739608.app921747;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileAssetProvider extends ContentProvider {

    /**
     * Set once in onCreate; read by the open and query methods.
     */
    private AssetManager assetManager;

    /**
     * Builds the FileNotFoundException text shared by both open methods, with the URI filled into
     * the string resource.
     */
    private static String buildErrorMessage(Uri uri) {
        return AndromoApplication.getInstance().getString(R.string.unable_to_open_file, uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Fixed type for every URI, matching the mime_type column that query reports.
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        assetManager = getContext().getAssets();
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        // Returning null here leaves openAssetFile and openTypedAssetFile as the paths that yield
        // data.
        return null;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // Drops the leading slash, so a URI whose path is "/images/a.jpg" opens the asset
        // "images/a.jpg"; a null or empty path becomes null and is rejected below.
        final String path = TextUtils.isEmpty(uri.getPath()) ? null : uri.getPath().substring(1);

        if (path == null) {
            throw new FileNotFoundException(buildErrorMessage(uri));
        }
        try {
            // AssetManager.openFd works only for assets stored uncompressed in the package; a
            // compressed asset throws here and is reported as not found.
            return assetManager.openFd(path);
        } catch (IOException e) {
            throw new FileNotFoundException(buildErrorMessage(uri));
        }
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        // Same path mapping and errors as openAssetFile; the requested type filter and options do
        // not affect which asset is opened.
        String path = TextUtils.isEmpty(uri.getPath()) ? null : uri.getPath().substring(1);

        if (path == null) {
            throw new FileNotFoundException(buildErrorMessage(uri));
        }
        try {
            return assetManager.openFd(path);
        } catch (IOException e) {
            throw new FileNotFoundException(buildErrorMessage(uri));
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        // Projection, selection and sort order are ignored; the result always describes just the
        // asset named by the path.
        String path = TextUtils.isEmpty(uri.getPath()) ? null : uri.getPath().substring(1);

        // Stays 0 when the path is empty, the asset cannot be opened or the asset is really empty,
        // and all three cases drop the _size column.
        long size = 0;
        if (path != null) {
            try {
                AssetFileDescriptor afd = assetManager.openFd(path);
                if (afd != null) {
                    size = afd.getLength();
                    // The descriptor is opened only to read its length, so it is closed at once.
                    afd.close();
                }
            } catch (IOException e) {
                // size stays as far as it was read
            }
        }

        // the size column is only reported when a size is known
        String[] columns;
        if (size == 0) {
            columns = new String[]{
                    "_display_name",
                    "mime_type",
                    "_data"
            };
        } else {
            columns = new String[]{
                    "_display_name",
                    "_size",
                    "mime_type",
                    "_data"
            };
        }

        MatrixCursor c = new MatrixCursor(columns);

        // Row values must follow the column order chosen above; _data holds only the last segment,
        // so "/images/a.jpg" reports "a.jpg" for both name and data.
        if (size == 0) {
            c.addRow(new Object[]{
                    uri.getLastPathSegment(),
                    "image/jpeg",
                    uri.getLastPathSegment()
            });
        } else {
            c.addRow(new Object[]{
                    uri.getLastPathSegment(),
                    size,
                    "image/jpeg",
                    uri.getLastPathSegment()
            });
        }

        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
