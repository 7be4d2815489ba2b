/*
 * Checks that the grid layout manager derives its column count from the RecyclerView's width at
 * density 2. It also checks that attaching the manager twice still derives the count from the
 * constructor's base and does not carry over a count already applied.
 */
package com.ixlerel.dev739608.app921747;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    /** At density 2 the reference width is 720 px: 1080 px and base 2 give 3 columns, 720 px gives 2. */
    @Test
    @Config(qualifiers = "xhdpi")
    public void picksTheColumnCountClosestToTheReferenceColumnWidth() {
        assertEquals(3, spanCountAt(1080));
        assertEquals(2, spanCountAt(720));
        // A zero width gives the base count of 2.
        assertEquals(2, spanCountAt(0));
    }

    /** Attaching again starts from the constructor's count, not from the one applied last. */
    @Test
    @Config(qualifiers = "xhdpi")
    public void keepsTheColumnCountWhenAttachedAgain() {
        RecyclerView view = new RecyclerView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 1080, 100);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(RuntimeEnvironment.getApplication(), 2);
        view.setLayoutManager(manager);
        manager.onAttachedToWindow(view);
        // A second attach at 1080 px must still produce 3.
        manager.onAttachedToWindow(view);
        assertEquals(3, manager.getSpanCount());
    }

    private static int spanCountAt(int width) {
        RecyclerView view = new RecyclerView(RuntimeEnvironment.getApplication());
        // Laying out first gives the view its width before the manager reads it on attach.
        view.layout(0, 0, width, 100);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(RuntimeEnvironment.getApplication(), 2);
        view.setLayoutManager(manager);
        manager.onAttachedToWindow(view);
        return manager.getSpanCount();
    }
}
