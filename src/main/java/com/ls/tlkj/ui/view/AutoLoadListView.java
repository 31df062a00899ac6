/*
 * The footer's state works as the load gate. onScroll moves it from Idle to Loading when the end
 * is reached and then calls the listener. Any adapter data change moves Loading back to Idle.
 * Callers set TheEnd through setState, and this class never leaves that state, so no further loads
 * fire.
 */
package com.ls.tlkj.ui.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that asks for the next page when its last row comes into view while its footer is
 * idle. The footer shows Loading until the adapter's data changes, or TheEnd once set.
 */
public class AutoLoadListView extends ListView implements AbsListView.OnScrollListener {
    private final LoadingFooter mLoadingFooter;
    private OnLoadNextListener mOnLoadNextListener;

    public AutoLoadListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLoadingFooter = new LoadingFooter(context);
        addFooterView(mLoadingFooter);
        setOnScrollListener(this);
    }

    public void setOnLoadNextListener(OnLoadNextListener listener) {
        mOnLoadNextListener = listener;
    }

    public void setState(LoadingFooter.State state) {
        mLoadingFooter.setState(state);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // The adapter must be non-null, because the observer is registered on it directly.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // Only Loading is reset, so TheEnd survives later data changes.
                if (mLoadingFooter.getState() == LoadingFooter.State.Loading) {
                    setState(LoadingFooter.State.Idle);
                }
            }
        });
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The count test stops header and footer rows alone from triggering a load: with no header
        // and one footer, a total of 1 is not greater than 1. The end test fires when, for
        // example, 5 + 6 >= 11. State becomes Loading before the listener runs, so repeated scroll
        // callbacks call it only once.
        if (mOnLoadNextListener != null && mLoadingFooter.getState() == LoadingFooter.State.Idle
                && totalItemCount > getHeaderViewsCount() + getFooterViewsCount() && firstVisibleItem + visibleItemCount >= totalItemCount) {
            setState(LoadingFooter.State.Loading);
            mOnLoadNextListener.onLoadNext();
        }
    }

    public interface OnLoadNextListener {
        void onLoadNext();
    }
}
