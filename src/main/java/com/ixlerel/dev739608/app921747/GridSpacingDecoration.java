/*
 * Adds the same offset on all four sides of every grid cell. Spacing is converted from dp to
 * pixels once, when the decoration is built.
 */
package com.ixlerel.dev739608.app921747;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

/**
 * Puts an even gap, given in dp, around the cells of a grid: half of it on each side of a cell.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int halfSpacing;

    public GridSpacingDecoration(Context context, float spacingDp) {
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spacingDp,
                context.getResources().getDisplayMetrics());
        // Example: 8 dp on a display of density 2 is 16 px, so each side gets 8 px. Two
        // neighbouring cells are then 16 px apart, while the outer edge of the grid gets only 8
        // px.
        halfSpacing = Math.round(px / 2);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The offset is the same for every cell, whatever its position or the layout state.
        outRect.set(halfSpacing, halfSpacing, halfSpacing, halfSpacing);
    }
}
