/*
 * A process-wide singleton that keeps only the application context, so it holds no activity. load
 * answers from the LruCache or starts a decode on the shared thread pool. decode samples the image
 * down and stores it in the cache. The task then sets the image only on a view still waiting for
 * that asset.
 */
package com.ixlerel.dev739608.app921747;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes images from the app's assets off the main thread and keeps them in a memory cache.
 */
public class ThumbnailLoader {
    private static final int MAX_SIDE = 1024;
    private static ThumbnailLoader instance;

    private final Context context;
    /**
     * Bounded by bytes, not entries: one eighth of the heap limit, with sizeOf counting each
     * bitmap's bytes; for example, a 256 MB limit allows 32 MB of images.
     */
    private final LruCache<String, BitmapDrawable> cache = new LruCache<String, BitmapDrawable>(
            (int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, BitmapDrawable value) {
            return value.getBitmap().getByteCount();
        }
    };

    private ThumbnailLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so that two threads cannot each build an instance; the context of the first
     * caller is the one kept.
     */
    public static synchronized ThumbnailLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ThumbnailLoader(context);
        }
        return instance;
    }

    /**
     * Returns the image at once when it is cached. Otherwise returns null, decodes it in the
     * background and sets it into the request's view if the view's tag still names the asset.
     */
    public BitmapDrawable load(String assetPath, final ThumbnailRequest request) {
        BitmapDrawable cached = cache.get(assetPath);
        if (cached != null) {
            return cached;
        }
        // Two loads of the same uncached asset made before either finishes both decode it, and the
        // later put replaces the earlier one.
        new AsyncTask<String, Void, BitmapDrawable>() {
            @Override
            protected BitmapDrawable doInBackground(String... paths) {
                return decode(paths[0]);
            }

            @Override
            protected void onPostExecute(BitmapDrawable drawable) {
                // The tag check drops a result when the view was reused for another asset
                // meanwhile; clearing the tag afterwards means a second result for the same path
                // no longer matches.
                if (drawable != null && request != null && request.view != null
                        && request.assetPath.equals(request.view.getTag())) {
                    request.view.setImageDrawable(drawable);
                    request.view.setTag(null);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, assetPath);
        return null;
    }

    private BitmapDrawable decode(String assetPath) {
        Resources resources = context.getResources();
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = context.getAssets().open(assetPath)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // Doubles the sample size until the longer side fits 1024; for a 3000 by 2000 image,
            // 3000/2 is 1500 and 3000/4 is 750, so inSampleSize ends at 4.
            while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_SIDE) {
                options.inSampleSize *= 2;
            }
            Bitmap bitmap;
            // The asset is opened again because the bounds pass used up the first stream.
            try (InputStream in = context.getAssets().open(assetPath)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            if (bitmap == null) {
                return null;
            }
            BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
            cache.put(assetPath, drawable);
            return drawable;
        } catch (IOException e) {
            return null;
        }
    }
}
