/*
 * Supplies a RecyclerView with a fixed seven cells, each a view inflated from item_home and
 * wrapped in a HomeGridViewHolder.
 */
package com.ls.tlkj.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ls.tlkj.R;

public class HomeGridAdapter extends RecyclerView.Adapter<HomeGridAdapter.HomeGridViewHolder> {

    private final Context mContext;
    private final LayoutInflater mLayoutInflater;

    public HomeGridAdapter(Context context) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public HomeGridViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false leaves attaching the view to the RecyclerView while the parent still
        // supplies layout params.
        View view = mLayoutInflater.inflate(R.layout.item_home, parent, false);
        return new HomeGridViewHolder(view);
    }

    @Override
    public void onBindViewHolder(HomeGridViewHolder holder, int position) {

    }

    @Override
    public int getItemCount() {
        // The count is constant, so the grid always shows seven cells.
        return 7;
    }

    public class HomeGridViewHolder extends RecyclerView.ViewHolder {

        public ImageView imageView;
        public TextView typeText;

        public HomeGridViewHolder(View itemView) {
            super(itemView);
        }
    }
}
