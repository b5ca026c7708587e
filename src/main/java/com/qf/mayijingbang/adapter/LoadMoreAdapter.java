/*
 * Binds each row through the abstract bind method and raises load-more requests from two triggers:
 * binding of the last row, and a scroll listener that fires when the list can no longer scroll
 * down. requestMore gates both triggers on enabled, loading, a listener, an attached RecyclerView
 * and non-empty data, then sets loading and posts the callback. The caller must end each request
 * with loadMoreComplete, loadMoreEnd or loadMoreFail, because loading stays true until one of them
 * runs.
 */
package com.qf.mayijingbang.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * List adapter over the caller's list with the load-more protocol: the listener is asked for the next page
 * when the last row is bound, or the list is scrolled or dragged at its end, while loading is enabled and no page
 * is loading.
 */
public abstract class LoadMoreAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnLoadMoreListener {
        void onLoadMoreRequested();
    }

    private final int layoutResId;
    private final List<T> data;
    private OnLoadMoreListener loadMoreListener;
    private RecyclerView recyclerView;
    /**
     * False until setOnLoadMoreListener is called; loadMoreEnd turns it off again.
     */
    private boolean enabled;
    /**
     * Set by requestMore before the callback is posted, so a bind trigger and a scroll trigger in
     * the same pass produce only one request.
     */
    private boolean loading;

    protected LoadMoreAdapter(int layoutResId, List<T> data) {
        this.layoutResId = layoutResId;
        // The caller's list is kept by reference, so rows the caller adds show up once the adapter
        // is notified.
        this.data = data;
    }

    protected abstract void bind(View itemView, T item);

    /** Stores the listener and re-arms loading; the scroll trigger is attached to a list view once. */
    public void setOnLoadMoreListener(OnLoadMoreListener listener, RecyclerView rv) {
        loadMoreListener = listener;
        enabled = true;
        loading = false;
        // Compared by identity, so calling again with the same view adds no second scroll
        // listener; a different view gets its own, and the old view keeps its listener.
        if (recyclerView != rv) {
            recyclerView = rv;
            rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView view, int newState) {
                    // canScrollVertically(1) is false at the bottom, and also when the content is
                    // shorter than the view.
                    if (!view.canScrollVertically(1)) {
                        requestMore();
                    }
                }

                @Override
                public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
                    if (!view.canScrollVertically(1)) {
                        requestMore();
                    }
                }
            });
        }
    }

    /** A page arrived; more may follow. */
    public void loadMoreComplete() {
        loading = false;
    }

    /** The last page arrived: no more requests until the listener is set again. */
    public void loadMoreEnd() {
        loading = false;
        enabled = false;
    }

    /** The page failed: the next trigger asks again. */
    public void loadMoreFail() {
        loading = false;
    }

    private void requestMore() {
        // Empty data never triggers a request, so the first page has to be loaded some other way.
        if (!enabled || loading || loadMoreListener == null || recyclerView == null || data.isEmpty()) {
            return;
        }
        loading = true;
        OnLoadMoreListener listener = loadMoreListener;
        // Posting runs the callback after the current bind or scroll pass, so the listener can
        // change the data without doing it in the middle of layout. The listener is captured
        // first, so a later replacement does not change this request.
        recyclerView.post(listener::onLoadMoreRequested);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        // An anonymous subclass, because RecyclerView.ViewHolder is abstract; bind works on
        // itemView directly.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bind(holder.itemView, data.get(position));
        // Binding the last position, e.g. 19 of 20 rows, asks for the next page.
        if (position == data.size() - 1) {
            requestMore();
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
