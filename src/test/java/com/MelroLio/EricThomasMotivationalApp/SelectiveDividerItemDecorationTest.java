/*
 * One test lays out four 40-pixel rows in a 300-pixel-wide RecyclerView using
 * SelectiveDividerItemDecoration, then checks each row's top, the list's measured height and where
 * dividers are drawn. Rows opt in to a divider through DividerProvider, and the adapter turns it
 * on for every position but 2. A Canvas subclass records the top of each drawRect(RectF, Paint)
 * call, so the draw pass yields the divider positions.
 */
package com.MelroLio.EricThomasMotivationalApp;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SelectiveDividerItemDecorationTest {
    /**
     * The view holder is what the decoration asks, through isDividerEnabled(), whether its row
     * gets a divider.
     */
    static class Row extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerProvider {
        boolean divider;

        Row(View view) {
            super(view);
        }

        @Override
        public boolean isDividerEnabled() {
            return divider;
        }
    }

    @Test
    public void selectedRowsGetDividerAndPaddingOthersOnlyTheEndInsets() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity, null);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<Row>() {
            @Override
            public Row onCreateViewHolder(ViewGroup parent, int viewType) {
                TextView view = new TextView(parent.getContext());
                view.setHeight(40);
                return new Row(view);
            }

            @Override
            public void onBindViewHolder(Row holder, int position) {
                // Set on each bind, so positions 0, 1 and 3 report true and position 2 false.
                holder.divider = position != 2;
            }

            @Override
            public int getItemCount() {
                return 4;
            }
        });
        list.addItemDecoration(new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL));
        // An UNSPECIFIED height lets the list measure to its content, so the measured height
        // includes the decoration's offsets.
        list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.UNSPECIFIED));
        list.layout(0, 0, 300, list.getMeasuredHeight());
        final List<Float> dividerTops = new ArrayList<>();
        // Only drawRect(RectF, Paint) is recorded, and the final assertion expects just the two
        // divider rectangles.
        list.draw(new Canvas(Bitmap.createBitmap(300, 600, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(RectF rect, Paint paint) {
                dividerTops.add(rect.top);
            }
        });

        // Were the padding 16 px, tops would be 0, 73, 113 and 170 and the height 170 + 40 + 16 =
        // 226.
        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        int divider = 1; // the theme's list divider
        // Row 0 (the header) has nothing; row 1 (first item, selected) gets divider, padding and
        // the top inset; row 2 (not selected) nothing; row 3 (last, selected) divider, padding and
        // the bottom inset.
        int[] tops = { 0, 40 + divider + 2 * padding, 80 + divider + 2 * padding, 120 + 2 * divider + 3 * padding };
        for (int i = 0; i < tops.length; i++) {
            assertEquals("row " + i, tops[i], list.getChildAt(i).getTop());
        }
        assertEquals(tops[3] + 40 + padding, list.getMeasuredHeight());
        // Each divider's top equals the top of the row it belongs to, rows 1 and 3.
        assertEquals(Arrays.asList((float) tops[1], (float) tops[3]), dividerTops);
    }
}
