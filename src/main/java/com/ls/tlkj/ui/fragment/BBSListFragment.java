/*
 * Loads a question list from the server and shows it in a RecyclerView with pull-to-refresh.
 * onActivityCreated shows a spinner, wires the refresh gesture and the layout manager, then calls
 * fillDataFromNet. The refresh gesture and BBSFragment call that same method. Each valid reply
 * builds a new adapter over the returned list, and both reply paths stop the refresh indicator and
 * hide the first-load spinner. Tapping a row opens BBSItemActivity with the tapped item as a
 * serializable extra.
 */
package com.ls.tlkj.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.annotations.SerializedName;
import com.loopj.android.http.RequestParams;
import com.ls.tlkj.R;
import com.ls.tlkj.async.AsyncHttpHelper;
import com.ls.tlkj.async.HandyResponseHandler;
import com.ls.tlkj.data.PreferenceManager;
import com.ls.tlkj.data.model.BaseModel;
import com.ls.tlkj.data.model.User;
import com.ls.tlkj.ui.activity.BBSItemActivity;
import com.ls.tlkj.ui.adapter.SimpleRecyclerAdapter;
import com.ls.tlkj.util.CircleTransformation;
import com.ls.tlkj.util.GsonUtils;
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.util.List;

public class BBSListFragment extends BaseFragment {

    private RecyclerView mRecyclerView;
    private View progressContainer;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_bbs_list, container, false);

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        progressContainer = getView().findViewById(R.id.progress_container);
        // The spinner stays until the first reply of either kind arrives.
        progressContainer.setVisibility(View.VISIBLE);
        initSwipeRefreshLayout();
        initView();
        fillDataFromNet();
    }

    private void initSwipeRefreshLayout() {
        swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_container);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary,
                R.color.colorPrimaryDark);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fillDataFromNet();
            }
        });
    }

    private void initView(){
        mRecyclerView = (RecyclerView)getView().findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    public void fillDataFromNet(){
        // rec comes from the arguments set in BBSFragment.createFragment, so this fragment must be
        // created with arguments or getArguments() is null here.
        String rec = getArguments().getString("rec");
        RequestParams params = new RequestParams();
        params.put("ukey", User.getUserFromDb().uid);
        params.put("xmid", PreferenceManager.getXMID(getActivity()));
        // The same fixed index window is sent on every load, so a refresh reloads the list rather
        // than paging further.
        params.put("startindex", "0");
        params.put("endindex", "100");
        params.put("rec", rec);

        AsyncHttpHelper.post("api/get_qasklist.ashx", params, new HandyResponseHandler() {
            @Override
            public void onResponseString(String responseString) {
                // A reply can arrive after the fragment is detached; returning then avoids
                // touching getActivity() and views that are gone.
                if (!isAdded()) {
                    return;
                }
                // The pull indicator and the first load's spinner stop whether or not the reply
                // turns out usable.
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                // The spinner only matters before any adapter is set; later loads run under the
                // refresh indicator instead.
                if (mRecyclerView.getAdapter() == null) {
                    if (progressContainer.getVisibility() == View.VISIBLE) {
                        progressContainer.setVisibility(View.GONE);
                    }
                }
                Bbs.BbsResult result = GsonUtils.fromJson(responseString, Bbs.BbsResult.class);
                if (result != null) {
                    // An invalid result shows the server message and keeps whatever adapter is
                    // already set.
                    if(!result.isValid()){
                        Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A new adapter each time replaces the whole list rather than merging into it.
                    mRecyclerView.setAdapter(new BBSListAdapter(getActivity(), result.list));
                }
            }

            @Override
            public void onResponseFailure(String responseString) {
                if (!isAdded()) {
                    return;
                }
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                if (mRecyclerView.getAdapter() == null) {
                    if (progressContainer.getVisibility() == View.VISIBLE) {
                        progressContainer.setVisibility(View.GONE);
                    }
                }
                // Failure also ends both indicators above before asking the user to check the
                // network connection.
                Toast.makeText(getActivity(), "请检查网络连接...", Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Binds Bbs items from the list given at construction; mList holds raw objects, so each is
     * cast to Bbs.
     */
    private class BBSListAdapter extends SimpleRecyclerAdapter {

        public BBSListAdapter(Context context, List list) {
            super(context, list);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.item_bbs, parent, false);
            return new BBSListViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            BBSListViewHolder viewHolder = (BBSListViewHolder) holder;
            final Bbs item = (Bbs) this.mList.get(position);
            viewHolder.name.setText(item.publisher);
            viewHolder.time.setText(item.pubdt_str);
            viewHolder.content.setText(item.content);
            viewHolder.onclickLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v){
                    Intent intent = new Intent(getActivity(), BBSItemActivity.class);
                    Bundle bundle = new Bundle();
                    // The item itself travels in the bundle, which is why Bbs implements
                    // Serializable.
                    bundle.putSerializable("bbsitem", item);
                    // The title extra is the same fixed string for every row.
                    intent.putExtra("title", "我的提问");
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
            // Loads the photo of the user stored in the database, resized to the menu avatar size,
            // center-cropped and clipped to a circle; the placeholder shows while loading and the
            // launcher icon on error.
            Picasso.with(getActivity()).load(AsyncHttpHelper.getAbsoluteUrl(User.getUserFromDb().photo)).placeholder(
                    R.drawable.img_circle_placeholder).
                    error(R.drawable.ic_launcher).resize(
                    getResources().getDimensionPixelSize(R.dimen.global_menu_avatar_size),
                    getResources().getDimensionPixelSize(R.dimen.global_menu_avatar_size)
            ).centerCrop().transform(new CircleTransformation()).into(viewHolder.avatar);
        }
    }

    /**
     * Looks up each row's views once at creation, so binding only calls setters.
     */
    private class BBSListViewHolder extends RecyclerView.ViewHolder {
        LinearLayout onclickLayout;
        TextView name;
        TextView content;
        ImageView avatar;
        TextView time;

        public BBSListViewHolder(View itemView) {
            super(itemView);
            onclickLayout = (LinearLayout)itemView.findViewById(R.id.bbs_list_item);
            name = (TextView)itemView.findViewById(R.id.name);
            content = (TextView)itemView.findViewById(R.id.content);
            time = (TextView)itemView.findViewById(R.id.time);
            avatar = (ImageView)itemView.findViewById(R.id.avatar);
        }
    }

    /**
     * One question as parsed from the reply; Gson maps each field by its own name unless
     * annotated.
     */
    public class Bbs implements Serializable {
        /**
         * Wraps the whole reply: the JSON key result holds the question list, and BaseModel
         * supplies the message and the isValid check.
         */
        public class BbsResult extends BaseModel {
            @SerializedName("result")
            public List<Bbs> list;
        }

        public String ansdt_str;
        public String ansperson;
        public String answer;
        public String content;
        public String mark;
        public String optint;
        public String pubdt_str;
        public String publisher;
        /**
         * The only numeric field, so the JSON value must parse as an int.
         */
        public int recommand;
        public String title;
        public String id;
    }
}
