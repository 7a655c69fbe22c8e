/*
 * Adds a fixed bottom inset, in pixels set once at construction, to every row of a RecyclerView.
 */
package com.taldeza.musicloaderomega.recyclerview.itemdecorators;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Leaves a gap of the given height in pixels below each row.
 */
public class VerticalSpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final int _verticalSpaceHeight;

    public VerticalSpaceItemDecoration(int verticalSpaceHeight) {
        _verticalSpaceHeight = verticalSpaceHeight;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Only the bottom is set, so the last row also gets the gap and none appears above the
        // first; left, top and right keep what RecyclerView passed in.
        outRect.bottom = _verticalSpaceHeight;
    }
}
