/*
 * Stand-in for the support library's LinearLayoutManager (no registry serves the support
 * library): the orientation the RecyclerView stand-in lays its rows out in, scrolling to a
 * row and finding the first row shown whole, on the framework view's scroll position.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    private final int orientation = VERTICAL;
    private int pendingScrollPosition = RecyclerView.NO_POSITION;

    public LinearLayoutManager(Context context) {
    }

    public int getOrientation() {
        return orientation;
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
                    return;
                }
                pendingScrollPosition = RecyclerView.NO_POSITION;
                View row = recyclerView.getChildAt(position);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) row.getLayoutParams();
                if (orientation == VERTICAL) {
                    recyclerView.scrollTo(0, row.getTop() - params.topMargin - params.decorInsets.top - recyclerView.getPaddingTop());
                } else {
                    recyclerView.scrollTo(row.getLeft() - params.leftMargin - params.decorInsets.left - recyclerView.getPaddingLeft(), 0);
                }
            }
        });
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) {
            return RecyclerView.NO_POSITION;
        }
        int start = orientation == VERTICAL ? recyclerView.getScrollY() : recyclerView.getScrollX();
        int end = start + (orientation == VERTICAL ? recyclerView.getHeight() : recyclerView.getWidth());
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View row = recyclerView.getChildAt(i);
            int rowStart = orientation == VERTICAL ? row.getTop() : row.getLeft();
            int rowEnd = orientation == VERTICAL ? row.getBottom() : row.getRight();
            if (rowStart >= start && rowEnd <= end && rowEnd > rowStart) {
                return recyclerView.getChildLayoutPosition(row);
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
