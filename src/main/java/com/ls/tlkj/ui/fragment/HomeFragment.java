/*
 * Builds the home screen: a two-column grid of posts fetched from the server, with a slider above
 * it showing up to three notices and a link to the full notice list. onActivityCreated binds the
 * views, shows the progress view and the refresh spinner, and starts both requests at once.
 * Pull-to-refresh repeats only the post request. Each successful post reply replaces the grid's
 * adapter with a new one, and the first reply, success or failure, hides the progress view. Every
 * reply handler returns early when the fragment is no longer added, since its views and activity
 * are then gone.
 */
package com.ls.tlkj.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.google.gson.annotations.SerializedName;
import com.loopj.android.http.RequestParams;
import com.ls.tlkj.R;
import com.ls.tlkj.async.AsyncHttpHelper;
import com.ls.tlkj.async.HandyResponseHandler;
import com.ls.tlkj.data.PreferenceManager;
import com.ls.tlkj.data.model.BaseModel;
import com.ls.tlkj.data.model.User;
import com.ls.tlkj.ui.activity.LinqDetailActivity;
import com.ls.tlkj.ui.activity.MessageItemActivity;
import com.ls.tlkj.ui.activity.MessageListActivity;
import com.ls.tlkj.ui.adapter.SimpleRecyclerAdapter;
import com.ls.tlkj.util.CustomTextSliderView;
import com.ls.tlkj.util.GsonUtils;
import com.ls.tlkj.util.Utils;
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.util.List;

public class HomeFragment extends BaseFragment {

    SliderLayout mSliderLayout;
    TextView mMoreTextView;

    /**
     * Stays visible until the first post reply arrives.
     */
    private View progressContainer;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        progressContainer=getView().findViewById(R.id.progress_container);
        progressContainer.setVisibility(View.VISIBLE);

        mSliderLayout = (SliderLayout) getView().findViewById(R.id.slider);
        mMoreTextView=(TextView)getView().findViewById(R.id.message_more);

        initSwipeRefreshLayout();
        initRecyclerView();

        // Turning the spinner on by code does not call onRefresh, so the loads are started
        // directly. The post reply turns the spinner off.
        swipeRefreshLayout.setRefreshing(true);
        fillDataFromNet();
        fillHeaderDataFromNet();
    }

    private void initSwipeRefreshLayout() {
        swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_container);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Only the post list is reloaded; notices are fetched once, when the view is
                // created.
                fillDataFromNet();
            }
        });
    }

    private void initRecyclerView() {
        recyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
    }

    /**
     * Requests posts with startindex 0 and endindex 100 and shows the reply through a new adapter.
     * It is public, so it can also be called from outside the fragment.
     */
    public void fillDataFromNet() {
        RequestParams params = new RequestParams();
        params.put("ukey", User.getUserFromDb().uid);
        params.put("xmid", PreferenceManager.getXMID(getActivity()));
        params.put("startindex", "0");
        params.put("endindex", "100");

        AsyncHttpHelper.post("api/get_linqbbs.ashx", params, new HandyResponseHandler() {
            @Override
            public void onResponseString(String responseString) {
                // The reply can arrive after the fragment was detached, when getActivity() returns
                // null; nothing is touched then.
                if (!isAdded()) {
                    return;
                }
                // Stops the spinner whether this load came from a swipe or from onActivityCreated.
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                // Having no adapter means this is the first load, so the progress view is hidden
                // only once, whatever the reply holds.
                if (recyclerView.getAdapter() == null && progressContainer.getVisibility() == View.VISIBLE) {
                    progressContainer.setVisibility(View.GONE);
                }
                Log.d("HomeFragment", "fillDataFromNet=" + responseString);
                News.NewsResult result = GsonUtils.fromJson(responseString, News.NewsResult.class);

                // A reply that does not parse gives null and leaves the grid as it was; an invalid
                // one shows the server message.
                if (result != null) {
                    if (!result.isValid()) {
                        Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    } else {
                        NewsAdapter adapter = new NewsAdapter(getActivity(), result.list);
                        recyclerView.setAdapter(adapter);
                    }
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
                if (recyclerView.getAdapter() == null && progressContainer.getVisibility() == View.VISIBLE) {
                    progressContainer.setVisibility(View.GONE);
                }
                Toast.makeText(getActivity(), "请检查网络连接...", Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Requests notices with startindex 0 and endindex 20 and hands a nonempty list to
     * addHeaderText. It runs only from onActivityCreated, so the slider is filled once.
     */
    private void fillHeaderDataFromNet(){
        RequestParams params =new RequestParams();
        params.put("ukey", User.getUserFromDb().uid);
        params.put("xmid", PreferenceManager.getXMID(getActivity()));
        params.put("startindex", "0");
        params.put("endindex", "20");

        AsyncHttpHelper.post("api/get_notice.ashx", params, new HandyResponseHandler(){
            @Override
            public void onResponseString(String responseString) {
                if (!isAdded()) {
                    return;
                }
                Log.d("HomeFragment", "fillHeaderDataFromNet=" + responseString);
                NewsHeader.NewsHeaderResult result=GsonUtils.fromJson(responseString,NewsHeader.NewsHeaderResult.class);

                if(result!=null){
                    if(!result.isValid()){
                        Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    }else {
                        int size = result.list.size();
                        // An empty notice list leaves the slider without slides and the "more"
                        // link without a click listener.
                        if(size==0){
                            return;
                        }else {
                            addHeaderText(result.list);
                        }
                    }
                }
            }
        });
    }

    /**
     * Adds one text slide for each of the first three notices and wires the "more" link to the
     * whole list. For example, 5 notices give 3 slides, while the link passes all 5. Slides are
     * appended, so a second call would add more after the existing ones.
     */
    void addHeaderText(final List<NewsHeader> newsList){
        int size=newsList.size();
        if(size==0){
            return;
        }else {
            if(size>3){
                size=3;
            }
            for(int i=0;i<size;i++){
                CustomTextSliderView textSlider=new CustomTextSliderView(getActivity());

                // The slide text is the title, a blank line and three tabs, followed by pubdt_str
                // run through Utils.formatDisplayTime with the given pattern.
                textSlider.description(newsList.get(i).title+"\n\n\t\t\t"+ Utils.formatDisplayTime(newsList.get(i).pubdt_str, "yyyy-MM-dd HH:mm:ss"));

                // Copied into a final local so each listener opens its own notice.
                final NewsHeader header=newsList.get(i);

                textSlider.setOnSliderClickListener(new BaseSliderView.OnSliderClickListener(){
                    @Override
                    public void onSliderClick(BaseSliderView baseSliderView){
                        Intent intent=new Intent(getActivity(), MessageItemActivity.class);
                        Bundle bundle=new Bundle();
                        // The notice travels under "messageitem"; this is why NewsHeader is
                        // Serializable.
                        bundle.putSerializable("messageitem",header);
                        intent.putExtra("title", "详情");
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                });
                mSliderLayout.addSlider(textSlider);
            }
            // The indicator and animation are set after all slides are added and apply to the
            // whole slider.
            mSliderLayout.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
            mSliderLayout.setCustomAnimation(new DescriptionAnimation());
            mMoreTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent(getActivity(),MessageListActivity.class);
                    Bundle bundle=new Bundle();
                    // The cast works only if the list's runtime class is Serializable, as Gson's
                    // default ArrayList is.
                    bundle.putSerializable("messagelist",(Serializable)newsList);
                    intent.putExtra("title","更多");
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
        }
    }



    /**
     * Binds News items to item_home cards; mInflater, mList and mContext come from
     * SimpleRecyclerAdapter.
     */
    private class NewsAdapter extends SimpleRecyclerAdapter {
        public NewsAdapter(Context context, List list) {
            super(context, list);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.item_home, parent, false);
            return new NewsViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            NewsViewHolder viewHolder = (NewsViewHolder) holder;
            // Items are cast to News, so the list given to the constructor must hold only News
            // objects.
            final News item = (News) mList.get(position);
            viewHolder.content.setText(item.content);
            viewHolder.time.setText(Utils.formatDisplayTime(item.pubdt_str, "yyyy-MM-dd HH:mm:ss"));
            // replycount is a String, so setText shows it as text rather than treating it as a
            // resource id.
            viewHolder.comment.setText(item.replycount);
            viewHolder.tag.setText(item.bordname);

            // bordopt1 carries the tag colour as a string Color.parseColor accepts, such as
            // #RRGGBB. An empty value falls back to the blue resource, and a nonempty value it
            // can't parse throws.
            if(!TextUtils.isEmpty(item.bordopt1)){
                viewHolder.tag.setBackgroundColor(Color.parseColor(item.bordopt1));
            }else {
                viewHolder.tag.setBackgroundColor(getResources().getColor(R.color.blue));
            }

            // The image is resized to 346 by 120 pixels and centre-cropped to fill that box;
            // banner3 shows until it loads.
            Picasso.with(mContext).load(item.pic)
                    .placeholder(R.drawable.banner3)
                    .resize(346, 120)
                    .centerCrop()
                    .into(viewHolder.pic);
            viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent(getActivity(),LinqDetailActivity.class);
                    intent.putExtra("title","帖子详情");
                    // The whole News item is passed as a Serializable extra.
                    intent.putExtra("item", item);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Holds a card's views, looked up once for each created holder.
     */
    private class NewsViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        View itemLayout;
        TextView content;
        ImageView pic;
        TextView tag;
        TextView time;
        TextView comment;


        public NewsViewHolder(View itemView) {
            super(itemView);
            itemLayout=itemView.findViewById(R.id.item_layout);
            pic=(ImageView)itemView.findViewById(R.id.pic);
            tag = (TextView) itemView.findViewById(R.id.tag);
            comment=(TextView)itemView.findViewById(R.id.comment);
            content = (TextView) itemView.findViewById(R.id.content);
            time = (TextView) itemView.findViewById(R.id.time);
        }
    }

    /**
     * One post as parsed from the "result" array; Serializable so it can be put into an Intent.
     */
    public class News implements Serializable{

        public String bbsid;
        public String bordname;
        public String bordopt1;
        public String content;
        public String optint;
        public String pic;
        public String pubdt_str;
        public String title;
        public String tag;
        public String replycount;

        /**
         * Parse target for the post reply: list is filled from the JSON "result" array, and
         * isValid and message come from BaseModel.
         */
        public class NewsResult extends BaseModel {

            @SerializedName("result")
            public List<News> list;

        }

    }

    /**
     * One notice; Serializable so it can go into the slide and list extras.
     */
    public class NewsHeader implements Serializable{

        public String id;
        public String xmid;
        public String noticeid;
        public String yzzh;
        public String ifread;
        public String readtime_str;
        public String unitid;
        public String author;
        public String title;
        public String content;
        public String pubdt_str;

        /**
         * Parse target for the notice reply: list is filled from the JSON "result" array, and
         * isValid and message come from BaseModel.
         */
        public class NewsHeaderResult extends BaseModel {

            @SerializedName("result")
            public List<NewsHeader> list;

        }

    }
}
