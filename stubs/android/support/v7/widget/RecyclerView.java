/*
 * Stand-in for the support library's RecyclerView (no registry serves the support library):
 * a framework ViewGroup that creates and binds a row for every item of its adapter, lays the
 * rows out one under another with the offsets its
 * item decorations give them, lets the decorations draw, and scrolls when dragged.
 */
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;

public class RecyclerView extends ViewGroup {
    public static final int NO_POSITION = -1;

    private Adapter adapter;
    private final ArrayList<ItemDecoration> itemDecorations = new ArrayList<>();
    private final State state = new State();
    private final int touchSlop;
    private float lastTouch;
    private boolean dragging;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Only a hint to the real library; every row is laid out here anyway. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    /**
     * Rows are stacked top to bottom whatever manager is set, or with none, whereas the library
     * lays out nothing without one and throws if the manager already belongs to another
     * RecyclerView.
     */
    public void setLayoutManager(LayoutManager layout) {
        if (layout != null) {
            layout.recyclerView = this;
        }
        requestLayout();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        this.adapter = adapter;
        removeAllViews();
        if (adapter != null) {
            adapter.recyclerView = this;
            bindRows();
        }
    }

    public void addItemDecoration(ItemDecoration decoration) {
        itemDecorations.add(decoration);
        requestLayout();
        invalidate();
    }

    public ViewHolder getChildViewHolder(View child) {
        return ((LayoutParams) child.getLayoutParams()).viewHolder;
    }

    public int getChildLayoutPosition(View child) {
        return getChildViewHolder(child).position;
    }

    /** Keeps a row per adapter item: existing rows are bound again, missing ones created. */
    @SuppressWarnings("unchecked")
    void bindRows() {
        int count = adapter.getItemCount();
        while (getChildCount() > count) {
            removeViewAt(getChildCount() - 1);
        }
        for (int i = 0; i < count; i++) {
            ViewHolder holder;
            if (i < getChildCount()) {
                holder = getChildViewHolder(getChildAt(i));
            } else {
                // The view type is always 0 here; the library passes getItemViewType for the
                // position.
                holder = adapter.onCreateViewHolder(this, 0);
                ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
                LayoutParams rowParams = params == null ? generateDefaultLayoutParams()
                        : params instanceof LayoutParams ? (LayoutParams) params : generateLayoutParams(params);
                rowParams.viewHolder = holder;
                addView(holder.itemView, rowParams);
            }
            holder.position = i;
            adapter.onBindViewHolder(holder, i);
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int length = 0;
        int breadth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            Rect insets = params.decorInsets;
            insets.setEmpty();
            for (ItemDecoration decoration : itemDecorations) {
                Rect offsets = new Rect();
                decoration.getItemOffsets(offsets, child, this, state);
                insets.left += offsets.left;
                insets.top += offsets.top;
                insets.right += offsets.right;
                insets.bottom += offsets.bottom;
            }
            int horizontalUsed = getPaddingLeft() + getPaddingRight() + insets.left + insets.right + params.leftMargin + params.rightMargin;
            int verticalUsed = getPaddingTop() + getPaddingBottom() + insets.top + insets.bottom + params.topMargin + params.bottomMargin;
            int unbounded = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            child.measure(getChildMeasureSpec(widthSpec, horizontalUsed, params.width),
                    getChildMeasureSpec(unbounded, verticalUsed, params.height));
            length += child.getMeasuredHeight() + verticalUsed - getPaddingTop() - getPaddingBottom();
            breadth = Math.max(breadth, child.getMeasuredWidth() + horizontalUsed);
        }
        int height = length + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(breadth, getSuggestedMinimumWidth()), widthSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int y = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            Rect insets = params.decorInsets;
            int left = getPaddingLeft() + insets.left + params.leftMargin;
            int top = y + insets.top + params.topMargin;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            y = child.getBottom() + params.bottomMargin + insets.bottom;
        }
        scrollTo(getScrollX(), getScrollY());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (ItemDecoration decoration : itemDecorations) {
            decoration.onDraw(canvas, this, state);
        }
    }

    /** Keeps the scroll inside the rows laid out. */
    @Override
    public void scrollTo(int x, int y) {
        // The library does not support scrollTo and only logs a warning; here x is dropped and y
        // is clamped to 0..endY, e.g. last bottom 900, bottom inset 10, bottom padding 8 and
        // height 500 give endY 418.
        View last = getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
        int endY = last == null ? 0 : last.getBottom() + ((LayoutParams) last.getLayoutParams()).decorInsets.bottom + getPaddingBottom() - getHeight();
        super.scrollTo(0, Math.max(0, Math.min(y, endY)));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        float position = event.getY();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastTouch = position;
            dragging = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(position - lastTouch) > touchSlop) {
            dragging = true;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float position = event.getY();
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Scrolling only follows the finger; the library also flings when the drag ends.
            scrollBy(0, (int) (lastTouch - position));
        }
        lastTouch = position;
        return true;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams params) {
        return params instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) params) : new LayoutParams(params);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams params) {
        return params instanceof LayoutParams;
    }

    public static class LayoutParams extends MarginLayoutParams {
        ViewHolder viewHolder;
        final Rect decorInsets = new Rect();

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        /**
         * Rebinds every row within this call, whereas the library only marks the data changed and
         * rebinds on its next layout pass.
         */
        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                recyclerView.bindRows();
            }
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;
    }

    public static class State {
    }

    public abstract static class ItemDecoration {
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            outRect.set(0, 0, 0, 0);
        }

        public void onDraw(Canvas c, RecyclerView parent, State state) {
        }
    }
}
