/*
 * A ViewPager that carries one public field for the page view being acted on.
 */
package com.ixlerel.dev739608.app921747;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * The photo viewer's pager. activeItem is the page view being acted on; a page change clears it.
 */
public class PhotoViewPager extends ViewPager {
    /**
     * Public and unguarded, so whatever code moves between pages must clear or replace it itself.
     */
    public View activeItem;

    public PhotoViewPager(Context context) {
        super(context);
    }

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
