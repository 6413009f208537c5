package com.zenlano.lib.managers;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A LinearLayoutManager that lays out extra space (one screen height by the callers) beyond the
 * visible rows, so the next rows are ready before they scroll in.
 */
public class PreCachingLayoutManager extends LinearLayoutManager {
    private int mExtraLayoutSpace;

    public PreCachingLayoutManager(Context context) {
        super(context);
    }

    public void setExtraLayoutSpace(int extraLayoutSpace) {
        mExtraLayoutSpace = extraLayoutSpace;
    }

    @Override
    protected void calculateExtraLayoutSpace(RecyclerView.State state, int[] extraLayoutSpace) {
        extraLayoutSpace[0] = mExtraLayoutSpace;
        extraLayoutSpace[1] = mExtraLayoutSpace;
    }
}
