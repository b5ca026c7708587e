/*
 * Grid layout manager that keeps RecyclerView layout errors from reaching the caller. An
 * IllegalArgumentException during prefetch is logged, and any exception during child layout is
 * printed. Predictive item animations are turned off.
 */
package com.qf.mayijingbang.show_picture;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class MyGridLayoutManager extends GridLayoutManager {
    public MyGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public MyGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void collectAdjacentPrefetchPositions(int widthSpec, int heightSpec, RecyclerView.State state, RecyclerView.LayoutManager.LayoutPrefetchRegistry result) {
        try{
            super.collectAdjacentPrefetchPositions(widthSpec, heightSpec, state, result);
        }catch (IllegalArgumentException e){
            Log.e("TAG", "catch exception");
        }
    }

    /**
     * Returning false means the RecyclerView runs no pre-layout pass for item animations, so
     * changes are laid out only in their final positions.
     */
    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
