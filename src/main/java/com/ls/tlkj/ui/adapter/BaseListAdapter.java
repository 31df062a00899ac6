package com.ls.tlkj.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * ListView adapter over a raw List; subclasses write getView and cast each element to their own
 * type.
 */
public abstract class BaseListAdapter extends BaseAdapter {
    protected List mList;
    protected LayoutInflater mInflater;

    public BaseListAdapter(Context context, List list) {
        mList = list;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
