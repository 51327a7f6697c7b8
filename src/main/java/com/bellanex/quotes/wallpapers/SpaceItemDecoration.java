/*
 * Converts the dp gap to whole pixels once, using the display density and truncating, then insets
 * each item by that amount on all four sides. At density 2.0, 3.3 dp gives 6 px, so two
 * neighbouring items sit 12 px apart.
 */
package com.bellanex.quotes.wallpapers;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

/**
 * Puts the same gap around every grid item, given in dp.
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    private final int space;

    public SpaceItemDecoration(Context context, float dp) {
        space = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(space, space, space, space);
    }
}
