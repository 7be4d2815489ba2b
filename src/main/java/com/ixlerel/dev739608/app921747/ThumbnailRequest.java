/*
 * An immutable pair given to ThumbnailLoader.load; the loader reads both fields on the main thread
 * once the decode ends.
 */
package com.ixlerel.dev739608.app921747;

import android.widget.ImageView;

/**
 * An image view waiting for the asset at assetPath. The loader fills it only while the view's tag
 * still names that asset.
 */
public class ThumbnailRequest {
    final ImageView view;
    final String assetPath;

    public ThumbnailRequest(ImageView view, String assetPath) {
        this.view = view;
        this.assetPath = assetPath;
    }
}
