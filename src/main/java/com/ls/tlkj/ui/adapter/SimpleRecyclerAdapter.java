/*
 * Base adapter that keeps a raw list, an inflater and the context for subclasses, which supply
 * view creation and binding while the item count follows the list.
 */
package com.ls.tlkj.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;

import java.util.List;

public abstract class SimpleRecyclerAdapter extends RecyclerView.Adapter {
    protected List mList;
    protected LayoutInflater mInflater;
    protected Context mContext;

    /**
     * Private, so every subclass must pass a list through the public constructor.
     */
    private SimpleRecyclerAdapter(Context context) {
        this.mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public SimpleRecyclerAdapter(Context context, List list) {
        this(context);
        this.mList = list;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty rather than throwing.
        return mList == null ? 0 : mList.size();
    }
}
