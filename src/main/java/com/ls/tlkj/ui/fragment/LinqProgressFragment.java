/*
 * Shows the processing history of one post: the fragment reads a serialized HomeFragment.News from
 * its arguments, posts its bbsid as "toid" with the current user key and stored xmid to
 * api/get_sugProcessHis.ashx, and binds the parsed records to a ListView. Gson parses the reply
 * into LinqProgressResult, whose "result" array becomes a list of LinqProgress rows, and
 * LinqProgressAdapter renders each row through a recycled LinqProgressHolder. The list field is
 * assigned in onActivityCreated before fillDataFromNet runs, because the asynchronous callback
 * writes to it.
 */
package com.ls.tlkj.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.annotations.SerializedName;
import com.loopj.android.http.RequestParams;
import com.ls.tlkj.R;
import com.ls.tlkj.async.AsyncHttpHelper;
import com.ls.tlkj.async.ProgressResponseHandler;
import com.ls.tlkj.data.PreferenceManager;
import com.ls.tlkj.data.model.BaseModel;
import com.ls.tlkj.data.model.User;
import com.ls.tlkj.ui.adapter.BaseListAdapter;
import com.ls.tlkj.util.GsonUtils;

import java.util.List;

public class LinqProgressFragment extends BaseFragment {

    private ListView listView;

    private HomeFragment.News item;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_linq_progress, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The layout is inflated in onCreateView, so getView() returns it by the time this
        // callback runs.
        listView = (ListView) getView().findViewById(R.id.listView);

        // The arguments must hold a HomeFragment.News under "item", because its bbsid is read when
        // the request is built.
        item = (HomeFragment.News) getArguments().getSerializable("item");

        fillDataFromNet();
    }

    private void fillDataFromNet() {
        RequestParams params = new RequestParams();
        params.put("ukey", User.getUserFromDb().uid);
        params.put("xmid", PreferenceManager.getXMID(getActivity()));
        // Asks for the history window from index 0 to 100.
        params.put("startindex", 0);
        params.put("endindex", 100);

        params.put("toid", item.bbsid);
        AsyncHttpHelper.post("api/get_sugProcessHis.ashx", params, new ProgressResponseHandler(getActivity()) {
            @Override
            public void onResponseString(String responseString) {
                // The reply can arrive after the fragment has been detached, when getActivity()
                // returns null, so returning early keeps it away from the toast and the adapter.
                if (!isAdded()) {
                    return;
                }
                Log.d("LinqProgressFragment", "fillDataFromNet=" + responseString);
                LinqProgress.LinqProgressResult result = GsonUtils.fromJson(responseString, LinqProgress.LinqProgressResult.class);
                // If Gson cannot parse the reply, the result is null and the list is left as it
                // was.
                if(result != null) {
                    if(!result.isValid()) {
                        Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                    } else {
                        // Each successful reply builds a new adapter, which replaces any earlier
                        // one.
                        LinqProgressAdapter adapter = new LinqProgressAdapter(getActivity(), result.list);
                        listView.setAdapter(adapter);
                    }
                }
            }
        });
    }

    private class LinqProgressAdapter extends BaseListAdapter {

        public LinqProgressAdapter(Context context, List list) {
            super(context, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinqProgressHolder holder;
            // The ListView reuses row views, so the holder is built once for each inflated row and
            // stored as its tag, and later binds skip findViewById.
            if(convertView == null) {
                convertView = mInflater.inflate(R.layout.item_linq_progress, parent, false);
                holder = new LinqProgressHolder();
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.content = (TextView) convertView.findViewById(R.id.content);
                holder.time = (TextView) convertView.findViewById(R.id.time);
                holder.title = (TextView) convertView.findViewById(R.id.title);

                convertView.setTag(holder);
            } else {
                holder = (LinqProgressHolder) convertView.getTag();
            }

            LinqProgress item = (LinqProgress) getItem(position);

            // Each field gets a fixed label in front, so a publisher "X" shows as "姓名：X".
            holder.name.setText("姓名：" + item.publisher);
            holder.time.setText("时间：" + item.pubdt_str);
            holder.title.setText("标题：" + item.title);
            holder.content.setText("内容：" + item.content);

            return convertView;
        }
    }

    private class LinqProgressHolder {
        TextView name;
        TextView time;
        TextView title;
        TextView content;
    }

    private class LinqProgress {
        public String hisid;
        public String sugid;
        public String title;
        public String content;
        public String publisher;
        public String pubdt_str;
        public String mark;

        public class LinqProgressResult extends BaseModel {

            /**
             * Maps the JSON key "result" onto list, while message and isValid come from BaseModel.
             */
            @SerializedName("result")
            public List<LinqProgress> list;
        }
    }
}
