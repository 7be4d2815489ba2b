/*
 * A grid layout manager that can raise its column count to fit the width of the attached
 * RecyclerView. When the view is attached, the span count is recomputed from the base count. If
 * the view has no width yet, a one-shot layout listener repeats the computation after layout.
 * DisplayUtils decides whether columns adapt at all and what width they aim for.
 */
package com.ixlerel.dev739608.app921747;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
   protected int columns;
   /**
    * A weak reference does not keep the view reachable. It holds null whenever the manager is not
    * attached.
    */
   protected WeakReference<RecyclerView> recyclerViewRef;

   public ColumnGridLayoutManager(Context context, int spanCount) {
      super(context, spanCount);
      this.recyclerViewRef = new WeakReference<>(null);
   }

   /**
    * Returns the base count when there is no view, no measured width or adaptive columns are off.
    * Otherwise it returns the best count found from base up to base plus eight.
    */
   protected final int computeSpanCount(int baseSpanCount) {
      RecyclerView recyclerView = this.recyclerViewRef.get();
      int spanCount;
      if(recyclerView == null) {
         spanCount = baseSpanCount;
      }
      else if(recyclerView.getWidth() == 0) {
         // The view has not been laid out yet. The listener recomputes the count once it has been,
         // and the base count is used in the meantime.
         recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
         spanCount = baseSpanCount;
      }
      else {
         Context context = recyclerView.getContext();
         if(DisplayUtils.useAdaptiveColumns(context)) {
            int width = recyclerView.getWidth();
            int bestSpanCount = baseSpanCount;
            int bestDiff = Integer.MAX_VALUE;
            int previousDiff = Integer.MAX_VALUE;
            // Example: with width 1080, reference width 720 and base 2, the target is 360. Two
            // columns give 540 (diff 180), three give 360 (diff 0), and four give 270 (diff 90,
            // larger than before). The loop stops there and uses 3.
            int targetColumnWidth = DisplayUtils.getReferenceWidth(context) / baseSpanCount;
            // pick the span count whose column width comes closest to the target column width
            int extra = 0;
            while(extra < 9) {
               int candidate = baseSpanCount + extra;
               int columnWidth = width / candidate;
               int diff = Math.abs(columnWidth - targetColumnWidth);
               // Only a strictly smaller difference replaces the best, so on a tie the smaller
               // count wins. The search stops as soon as the difference starts to grow.
               if(diff < bestDiff) {
                  bestDiff = diff;
                  bestSpanCount = candidate;
               }
               else if(diff > previousDiff) {
                  break;
               }
               extra += 1;
               previousDiff = diff;
            }
            spanCount = bestSpanCount;
         }
         else {
            spanCount = baseSpanCount;
         }
      }

      return spanCount;
   }

   @Override
   public void onAttachedToWindow(RecyclerView view) {
      super.onAttachedToWindow(view);
      this.recyclerViewRef = new WeakReference<>(view);
      // columns holds the count given to the constructor, so every recomputation starts from it.
      this.setSpanCount(this.computeSpanCount(this.columns));
   }

   @Override
   public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
      super.onDetachedFromWindow(view, recycler);
      // Cleared so that a later computeSpanCount falls back to the base count.
      this.recyclerViewRef = new WeakReference<>(null);
   }

   @Override
   public void setSpanCount(int spanCount) {
      super.setSpanCount(spanCount);
      // The first count, set from the constructor, stays the base; later changes, including the
      // ones made by SpanCountUpdater, leave it.
      if (this.columns == 0) {
         this.columns = spanCount;
      }
   }

   protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
      private RecyclerView recyclerView;

      public SpanCountUpdater(RecyclerView recyclerView) {
         this.recyclerView = recyclerView;
      }

      @Override
      public final void onGlobalLayout() {
         // The listener removes itself first, so it runs for a single layout pass. Versions before
         // Jelly Bean have only the older method name.
         ViewTreeObserver observer = this.recyclerView.getViewTreeObserver();
         if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            observer.removeGlobalOnLayoutListener(this);
         }
         else {
            observer.removeOnGlobalLayoutListener(this);
         }

         ((GridLayoutManager)this.recyclerView.getLayoutManager()).setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.columns));
      }
   }
}
