/*
 * A RecyclerView that drops its adapter when detached from its window, so the adapter no longer
 * drives it.
 */
package com.ixlerel.dev739608.app921747;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the current child views, and swapping in null
        // unregisters this view from the old adapter.
        swapAdapter(null, true);
    }
}
