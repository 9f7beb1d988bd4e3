/*
 * Item decoration for a linear RecyclerView that reserves space for the theme's list divider and
 * draws it before chosen items. getItemOffsets and onDraw both ask shouldDrawDivider, which lets a
 * ViewHolder implementing DividerProvider decide for each item. Offsets also add an inset before
 * the first content item and after the last item. Because a header row is assumed, the first
 * content item is position 1.
 */
package com.MelroLio.EricThomasMotivationalApp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * Allows more control over divider display in RecyclerView's.
 * Use DividerProvider to programmatically enable/disable dividers.
 */
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;
    private int orientation;
    private int dividerInset;
    private boolean showDividerByDefault;
    private boolean hasHeader;
    private int basePadding;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // The divider is the theme's android.R.attr.listDivider drawable, and its intrinsic size
        // sets the divider thickness.
        final TypedArray arr = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        this.divider = arr.getDrawable(0);
        arr.recycle();

        // Only LinearLayoutManager orientations are accepted; anything else throws
        // IllegalArgumentException.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL)
            throw new IllegalArgumentException("invalid orientation");
        this.orientation = orientation;
        this.hasHeader = true;

        this.basePadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        this.dividerInset = basePadding;
    }

    /**
     * <p>Returns true if the dividers should be displayed around the ViewHolder
     * {@link android.support.v7.widget.RecyclerView.ViewHolder}. Returns false by default.</p>
     * <p>If the item in the View is a DividerProvider,
     * the implementation of DividerProvider#isDividerEnabled() is used instead.</p>
     *
     * @param view          the view in the RecyclerView
     * @param recyclerView  the RecyclerView
     * @return              true if the divider should be shown around the item.
     */
    private boolean shouldDrawDivider(View view, RecyclerView recyclerView) {
        final RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(view);
        if (viewHolder instanceof DividerProvider) {
            return ((DividerProvider) viewHolder).isDividerEnabled();
        }
        // showDividerByDefault is never assigned in this class, so holders that are not a
        // DividerProvider get no divider.
        return this.showDividerByDefault;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView recyclerView, RecyclerView.State state) {
        int position = recyclerView.getChildLayoutPosition(view);
        int itemCount = recyclerView.getAdapter().getItemCount();

        int topInset = 0;
        int bottomInset = 0;

        // With hasHeader set, the first content row is position 1. A list whose only row is
        // position 0 therefore gets the bottom inset there.
        if (position == (hasHeader ? 1 : 0)) {
            topInset = dividerInset;
        } else if (position == (recyclerView.getAdapter().getItemCount() - 1))
            bottomInset = dividerInset;

        // Position 0 never gets divider space. Example with padding 16, divider height 2 and five
        // items: position 1 gets top 2+16+16=34, and position 4 gets top 18 and bottom 16.
        // Horizontal mode puts the same values on left and right.
        if (position > 0 && shouldDrawDivider(view, recyclerView)) {
            int additionalPadding = basePadding + topInset;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, divider.getIntrinsicHeight() + additionalPadding, 0, bottomInset);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(divider.getIntrinsicWidth() + additionalPadding, 0, bottomInset, 0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                // Items without a divider keep only their edge insets.
                outRect.set(0, topInset, 0, bottomInset);
            } else {
                outRect.set(topInset, 0, bottomInset, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();
            final int childCount = parent.getChildCount();
            final int dividerHeight = divider.getIntrinsicHeight();

            // The loop starts at index 1, so the first attached child never gets a divider,
            // whatever its adapter position.
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                    // Adding 0.5 before truncating rounds non-negative translations, so dividers
                    // follow animating children to the nearest pixel.
                    final int translationY = (int) (child.getTranslationY() + 0.5f);
                    // The divider starts at the child's top edge less its top margin and spans the
                    // parent's width inside its padding.
                    final int top = child.getTop() - params.topMargin + translationY;
                    final int bottom = top + dividerHeight;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();
            final int childCount = parent.getChildCount();
            final int dividerWidth = divider.getIntrinsicWidth();

            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                    final int translationX = (int) (child.getTranslationX() + 0.5f);
                    // Horizontal mode mirrors this, using the child's left edge and the parent's
                    // vertical padding.
                    final int left = child.getLeft() - params.leftMargin + translationX;
                    final int right = left + dividerWidth;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }

    /**
     * A ViewHolder implements this to decide, item by item, whether the divider is shown.
     */
    public interface DividerProvider {
        boolean isDividerEnabled();
    }
}
