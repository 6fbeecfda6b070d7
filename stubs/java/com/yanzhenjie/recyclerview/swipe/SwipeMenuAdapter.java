package com.yanzhenjie.recyclerview.swipe;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the swipe library's adapter base, which the served 1.1.4 no longer has: the content
 * view made by onCreateContentView is handed to onCompatCreateViewHolder.
 */
public abstract class SwipeMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public abstract View onCreateContentView(ViewGroup parent, int viewType);

    public abstract RecyclerView.ViewHolder onCompatCreateViewHolder(View realContentView, int viewType);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // No swipe menu layout is wrapped around the content view here, unlike the library's
        // adapter.
        return onCompatCreateViewHolder(onCreateContentView(parent, viewType), viewType);
    }
}
