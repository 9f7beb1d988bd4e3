/*
 * Stand-in for the support library's LinearLayoutManager (no registry serves the support
 * library): scrolling the RecyclerView stand-in's rows, laid out top to bottom, to a row and
 * finding the first row shown whole, on the framework view's scroll position.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    private int pendingScrollPosition = RecyclerView.NO_POSITION;

    public LinearLayoutManager(Context context) {
    }

    /** Brings the row at position to the start; before the rows are laid out, once they are. */
    public void scrollToPosition(final int position) {
        pendingScrollPosition = position;
        if (recyclerView == null) {
            return;
        }
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (recyclerView == null || pendingScrollPosition != position
                        || position < 0 || position >= recyclerView.getChildCount()) {
                    // Out of range, or rows not added yet: this scroll is dropped, where the
                    // support library applies it at the next layout.
                    return;
                }
                pendingScrollPosition = RecyclerView.NO_POSITION;
                View row = recyclerView.getChildAt(position);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) row.getLayoutParams();
                recyclerView.scrollTo(0, row.getTop() - params.topMargin - params.decorInsets.top - recyclerView.getPaddingTop());
            }
        });
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) {
            return RecyclerView.NO_POSITION;
        }
        int start = recyclerView.getScrollY();
        int end = start + recyclerView.getHeight();
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View row = recyclerView.getChildAt(i);
            int rowStart = row.getTop();
            int rowEnd = row.getBottom();
            if (rowStart >= start && rowEnd <= end && rowEnd > rowStart) {
                return recyclerView.getChildLayoutPosition(row);
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
