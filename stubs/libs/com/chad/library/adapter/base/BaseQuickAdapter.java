/*
 * Stand-in written for this app in place of BaseRecyclerViewAdapterHelper's BaseQuickAdapter
 * (com.chad.library), which no registry serves. Only the members the app calls: a RecyclerView
 * adapter over the caller's own list, one header row, item clicks that do not count the header,
 * and load-more with a small footer row.
 */
package com.chad.library.adapter.base;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseQuickAdapter<T, K extends BaseViewHolder> extends RecyclerView.Adapter<K> {

    public interface OnItemClickListener {
        void onItemClick(BaseQuickAdapter adapter, View view, int position);
    }

    public interface RequestLoadMoreListener {
        void onLoadMoreRequested();
    }

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_HEADER = 0x111;
    private static final int TYPE_FOOTER = 0x222;

    private static final int STATE_READY = 0;
    private static final int STATE_LOADING = 1;
    private static final int STATE_FAIL = 2;
    private static final int STATE_END = 3;

    private final int layoutResId;
    private final List<T> data;
    private View headerView;
    private OnItemClickListener onItemClickListener;

    private RequestLoadMoreListener loadMoreListener;
    private RecyclerView recyclerView;
    private boolean loadMoreEnabled;
    private int loadMoreState = STATE_READY;
    private TextView footerText;

    private final Runnable layoutCheck = new Runnable() {
        @Override
        public void run() {
            checkLoadMore(false);
        }
    };
    private final Runnable scrollCheck = new Runnable() {
        @Override
        public void run() {
            checkLoadMore(true);
        }
    };

    public BaseQuickAdapter(int layoutResId, List<T> data) {
        this.layoutResId = layoutResId;
        this.data = data == null ? new ArrayList<T>() : data;
    }

    protected abstract void convert(K helper, T item);

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    /** The adapter has one header: this replaces any earlier one. */
    public void addHeaderView(View header) {
        setHeaderView(header);
    }

    public void setHeaderView(View header) {
        if (header.getLayoutParams() == null) {
            header.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        headerView = header;
        notifyDataSetChanged();
    }

    public void setOnLoadMoreListener(RequestLoadMoreListener listener, RecyclerView view) {
        loadMoreListener = listener;
        loadMoreEnabled = true;
        loadMoreState = STATE_READY;
        if (recyclerView != view) {
            recyclerView = view;
            view.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView rv, int dx, int dy) {
                    post(dx != 0 || dy != 0 ? scrollCheck : layoutCheck);
                }
            });
        }
        notifyDataSetChanged();
    }

    /**
     * Turning load-more on or off also makes it ready again after an end or a failure; a load
     * still in flight stays loading until it completes, ends or fails.
     */
    public void setEnableLoadMore(boolean enable) {
        int before = footerCount();
        loadMoreEnabled = enable;
        if (loadMoreState != STATE_LOADING) {
            loadMoreState = STATE_READY;
        }
        updateFooter();
        if (before != footerCount()) {
            notifyDataSetChanged();
        }
    }

    public void loadMoreComplete() {
        setLoadMoreState(STATE_READY);
    }

    public void loadMoreEnd() {
        setLoadMoreState(STATE_END);
    }

    public void loadMoreFail() {
        setLoadMoreState(STATE_FAIL);
    }

    private void setLoadMoreState(int state) {
        loadMoreState = state;
        updateFooter();
        if (state == STATE_READY) {
            post(layoutCheck);
        }
    }

    private int headerCount() {
        return headerView == null ? 0 : 1;
    }

    private int footerCount() {
        return loadMoreListener != null && loadMoreEnabled && !data.isEmpty() ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        return headerCount() + data.size() + footerCount();
    }

    @Override
    public int getItemViewType(int position) {
        if (position < headerCount()) {
            return TYPE_HEADER;
        }
        if (position < headerCount() + data.size()) {
            return TYPE_ITEM;
        }
        return TYPE_FOOTER;
    }

    @SuppressWarnings("unchecked")
    @Override
    public K onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == TYPE_HEADER) {
            view = headerView;
        } else if (viewType == TYPE_FOOTER) {
            // This stub's footer is a plain text row with no click handling, so after a failure
            // only a scroll asks again. In the library, tapping the load-more view while it shows
            // a failure starts loading again.
            TextView text = new TextView(parent.getContext());
            int pad = (int) (12 * parent.getResources().getDisplayMetrics().density);
            text.setPadding(pad, pad, pad, pad);
            text.setGravity(Gravity.CENTER);
            text.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            view = text;
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        }
        return (K) new BaseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final K holder, int position) {
        int type = getItemViewType(position);
        if (type == TYPE_HEADER) {
            return;
        }
        if (type == TYPE_FOOTER) {
            footerText = (TextView) holder.itemView;
            updateFooter();
            post(layoutCheck);
            return;
        }
        convert(holder, data.get(position - headerCount()));
        if (onItemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = holder.getAdapterPosition() - headerCount();
                    if (onItemClickListener != null && index >= 0 && index < data.size()) {
                        onItemClickListener.onItemClick(BaseQuickAdapter.this, v, index);
                    }
                }
            });
        }
    }

    private void updateFooter() {
        if (footerText != null) {
            footerText.setText(loadMoreState == STATE_END ? "没有更多了"
                    : loadMoreState == STATE_FAIL ? "加载失败" : "加载中…");
        }
    }

    private void post(Runnable check) {
        if (recyclerView != null) {
            recyclerView.removeCallbacks(check);
            recyclerView.post(check);
        }
    }

    /**
     * Asks for more once the last row (the footer) is in view. After a failure only a scroll
     * asks again; layout alone does not.
     */
    private void checkLoadMore(boolean byScroll) {
        if (loadMoreListener == null || footerCount() == 0 || recyclerView == null
                || recyclerView.getAdapter() != this
                || loadMoreState == STATE_LOADING || loadMoreState == STATE_END
                || (loadMoreState == STATE_FAIL && !byScroll)) {
            return;
        }
        if (lastVisiblePosition() < getItemCount() - 1) {
            return;
        }
        loadMoreState = STATE_LOADING;
        updateFooter();
        loadMoreListener.onLoadMoreRequested();
    }

    private int lastVisiblePosition() {
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) manager).findLastVisibleItemPosition();
        }
        int last = RecyclerView.NO_POSITION;
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            last = Math.max(last, recyclerView.getChildLayoutPosition(recyclerView.getChildAt(i)));
        }
        return last;
    }
}
