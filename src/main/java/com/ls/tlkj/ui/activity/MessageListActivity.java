/*
 * Shows a paged list of notices. It starts from the list passed in the "messagelist" extra and
 * fetches further pages from get_notice.ashx when the list auto-loads its next page or the user
 * pulls to refresh. count carries the next start index between requests. Each reply is appended to
 * mNewsList, which the adapter reads directly. An empty reply puts the footer into the end state,
 * and a refresh resets count, empties the list and loads from index 0.
 */
package com.ls.tlkj.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.ls.tlkj.R;
import com.ls.tlkj.async.AsyncHttpHelper;
import com.ls.tlkj.async.HandyResponseHandler;
import com.ls.tlkj.data.PreferenceManager;
import com.ls.tlkj.data.model.User;
import com.ls.tlkj.ui.adapter.BaseListAdapter;
import com.ls.tlkj.ui.fragment.HomeFragment;
import com.ls.tlkj.ui.view.AutoLoadListView;
import com.ls.tlkj.ui.view.LoadingFooter;
import com.ls.tlkj.util.GsonUtils;

import java.util.ArrayList;
import java.util.List;

public class MessageListActivity extends ToolbarActivity {
    private AutoLoadListView mListView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Start index of the next request. Zero means "no page fetched yet".
     */
    private int count = 0;
    List<HomeFragment.NewsHeader> mNewsList = new ArrayList<>();
    MessageListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_list);
        initView();
        Intent intent = getIntent();

        // The activity expects this extra to hold a list, and it becomes the first page shown.
        mNewsList.addAll((List<HomeFragment.NewsHeader>) intent.getSerializableExtra("messagelist"));
        adapter = new MessageListAdapter(this, mNewsList);
        mListView.setAdapter(adapter);
        mListView.setOnLoadNextListener(new AutoLoadListView.OnLoadNextListener() {
            @Override
            public void onLoadNext() {
                // On the first load-more, count becomes the size of the initial list, then +1. For
                // example, with 10 items: count 11, request 11..31, then count 31. The next load
                // sends 32..52.
                if (count == 0) {
                    count = mNewsList.size();
                }
                count += 1;
                downLoad();
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Get the data item for this position
                HomeFragment.NewsHeader item = (HomeFragment.NewsHeader) parent.getItemAtPosition(position);

                Intent i = new Intent(MessageListActivity.this, MessageItemActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("messageitem", item);
                i.putExtra("title", "详情");
                i.putExtras(bundle);
                startActivity(i);

            }
        });

    }

    /**
     * Posts the user id, the project id from preferences and a window from count to count+20.
     * count is advanced before the reply arrives.
     */
    private void downLoad() {
        RequestParams params = new RequestParams();
        params.put("ukey", User.getUserFromDb().uid);
        params.put("xmid", PreferenceManager.getXMID(mContext));
        params.put("startindex", count);
        count += 20;
        params.put("endindex", count);
        AsyncHttpHelper.post("api/get_notice.ashx", params, new HandyResponseHandler() {
            @Override
            public void onResponseString(String response) {
                Log.d("MessageListActivity", "downLoad=" + response);
                HomeFragment.NewsHeader.NewsHeaderResult mResult = GsonUtils.fromJson(response, HomeFragment.NewsHeader.NewsHeaderResult.class);
                // The spinner is stopped on any reply, including error replies and unparseable
                // ones.
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                if (mResult != null) {

                    if (!mResult.isValid()) {
                        Toast.makeText(MessageListActivity.this, mResult.message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // No items means there are no more pages, so the footer switches to TheEnd.
                    if (mResult.list == null || mResult.list.size() == 0) {
                        mListView.setState(LoadingFooter.State.TheEnd);
                        return;
                    }
                    mNewsList.addAll(mResult.list);
                    adapter.notifyDataSetChanged();
                    return;
                }

            }
        });
    }

    /**
     * A refresh resets the footer to Idle, sets count to 0 and clears the list before reloading.
     * For example, the first request is then 0..20, and the next load-more asks for 21..41.
     */
    private void initSwipeRefreshLayout() {
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mListView.setState(LoadingFooter.State.Idle);
                count = 0;
                mNewsList.clear();
                adapter.notifyDataSetChanged();
                downLoad();
            }
        });
    }

    private void initView() {
        mListView = (AutoLoadListView) findViewById(R.id.message_list);
        initSwipeRefreshLayout();
    }

    /**
     * lists is the same List object as mNewsList, so items appended in downLoad show up after
     * notifyDataSetChanged without re-creating the adapter.
     */
    class MessageListAdapter extends BaseListAdapter {
        List<HomeFragment.NewsHeader> lists;

        public MessageListAdapter(Context context, List list) {
            super(context, list);
            lists = list;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HoldView mHoldView;
            // Recycled rows reuse the HoldView stored in the view's tag, so findViewById runs only
            // once per inflated row.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_message_list, null);
                mHoldView = new HoldView(convertView);
                convertView.setTag(mHoldView);
            } else {
                mHoldView = (HoldView) convertView.getTag();
            }
            mHoldView.title.setText(lists.get(position).title);
            mHoldView.time.setText(lists.get(position).pubdt_str);
            mHoldView.content.setText(lists.get(position).content);
            mHoldView.author.setText(lists.get(position).author);

            return convertView;
        }

        class HoldView {
            TextView title;
            TextView time;
            TextView content;
            TextView author;

            public HoldView(View view) {
                title = (TextView) view.findViewById(R.id.message_list_title);
                time = (TextView) view.findViewById(R.id.message_list_time);
                content = (TextView) view.findViewById(R.id.message_list_content);
                author = (TextView) view.findViewById(R.id.message_list_author);
            }


        }
    }
}
