/*
 * Lists posts fetched from api/get_linqbbs.ashx for the current user and project, sending the
 * "mine" argument along as a filter, and opens LinqDetailActivity for a tapped post.
 * fillDataFromNet posts the request, and on a valid, non-empty reply it wraps the parsed
 * HomeFragment.News list in MyPostAdapter. The click listener later reads items back from that
 * same adapter. Each row shows the board name on a coloured tag, the content, and the part of the
 * publish time before the first space.
 */
package com.ls.tlkj.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.ls.tlkj.R;
import com.ls.tlkj.async.AsyncHttpHelper;
import com.ls.tlkj.async.ProgressResponseHandler;
import com.ls.tlkj.data.PreferenceManager;
import com.ls.tlkj.data.model.User;
import com.ls.tlkj.ui.activity.LinqDetailActivity;
import com.ls.tlkj.ui.adapter.BaseListAdapter;
import com.ls.tlkj.util.GsonUtils;

import java.util.List;

public class MyPostListFragment extends BaseFragment{

    private ListView mListView;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_post_list,container,false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initView();
        // The request is asynchronous, so the click listener below is attached before any rows
        // exist, and it only gets clicks once an adapter has been set.
        fillDataFromNet();

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast holds because MyPostAdapter is the only adapter this fragment sets on
                // the list.
                MyPostAdapter adapter = (MyPostAdapter) mListView.getAdapter();
                Intent intent = new Intent(getActivity(), LinqDetailActivity.class);
                intent.putExtra("title", "帖子详情");
                // The tapped News goes into the intent whole, under the "item" key.
                HomeFragment.News item = (HomeFragment.News) adapter.getItem(position);
                intent.putExtra("item", item);
                startActivity(intent);
            }
        });
    }

    private void initView() {
        mListView= (ListView) getView().findViewById(R.id.list);
    }

    private void fillDataFromNet() {

        // This is null when the caller set no "mine" argument, and the value is sent exactly as
        // given.
        String mine = getArguments().getString("mine");

        RequestParams params = new RequestParams();
        params.put("ukey", User.getUserFromDb().uid);
        params.put("xmid", PreferenceManager.getXMID(getActivity()));
        // Here the index bounds are sent as strings, asking for the window from 0 to 100.
        params.put("startindex", "0");
        params.put("endindex", "100");

        params.put("mine", mine);

        AsyncHttpHelper.post("api/get_linqbbs.ashx", params, new ProgressResponseHandler(getActivity()) {
            @Override
            public void onResponseString(String responseString) {
                Log.d("MyPostListFragment","onResponseString="+responseString);
                HomeFragment.News.NewsResult result = GsonUtils.fromJson(responseString, HomeFragment.News.NewsResult.class);
                if(result != null) {
                    if(!result.isValid()) {
                        Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    }else {
                        // A valid but empty reply shows a toast and leaves any current adapter in
                        // place.
                        if(result.list == null || result.list.size()==0){
                            Toast.makeText(getActivity(),"未获取到信息...",Toast.LENGTH_LONG).show();
                        }else{
                            MyPostAdapter adapter = new MyPostAdapter(getActivity(), result.list);
                            mListView.setAdapter(adapter);
                        }
                    }
                }
            }
        });
    }

    private class MyPostAdapter extends BaseListAdapter{

        public MyPostAdapter(Context context, List list) {
            super(context, list);
        }

        @Override
        public View getView(int position,View convertView,ViewGroup parent){
            MyPostViewHolder viewHolder;
            if (convertView==null){
                convertView=mInflater.inflate(R.layout.item_my_post,parent,false);
                viewHolder=new MyPostViewHolder(convertView);
                convertView.setTag(viewHolder);
            }else {
                viewHolder= (MyPostViewHolder) convertView.getTag();
            }
            HomeFragment.News item= (HomeFragment.News) getItem(position);
            viewHolder.tag.setText(item.bordname);
            // Only the text before the first space is shown, so "A B" shows "A", and a value with
            // no space shows whole.
            String[] timeArr = item.pubdt_str.split(" ");
            viewHolder.time.setText(timeArr[0]);
            // When present, bordopt1 must be a colour string that Color.parseColor accepts, such
            // as "#3366FF". When it is empty, the tag falls back to the blue colour resource.
            if (!TextUtils.isEmpty(item.bordopt1)) {
                viewHolder.tag.setBackgroundColor(Color.parseColor(item.bordopt1));
            } else {
                viewHolder.tag.setBackgroundColor(getResources().getColor(R.color.blue));
            }
            viewHolder.content.setText(item.content);
            return convertView;
        }

    }

    /**
     * Static, so it keeps no reference to the fragment. It holds a row's three views, found once
     * when the row is inflated.
     */
    static class MyPostViewHolder{

        public TextView tag;
        public TextView content;
        public TextView time;

        public MyPostViewHolder(View itemView) {
            tag= (TextView) itemView.findViewById(R.id.tag);
            content= (TextView) itemView.findViewById(R.id.content);
            time= (TextView) itemView.findViewById(R.id.time);
        }
    }
}
