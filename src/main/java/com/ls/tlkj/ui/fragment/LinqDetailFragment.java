/*
 * Shows one community post with its header (author, role, text, time, photos, counts) above a list
 * of replies, and lets the user add a reply or mark agreement. The post passed in as argument
 * "item" supplies the bbsid used by every request. fillDataFromNet loads the post into linq,
 * creates a LocalLinq row for it if none exists, fills the header and then calls
 * fillCommentsFromNet, which replaces the list adapter with the returned replies. Posting a reply
 * and pull-to-refresh both reload only the replies. A successful agree raises the shown count and
 * sets the LocalLinq isAgree flag, so a later tap is refused locally.
 */
package com.ls.tlkj.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.google.gson.annotations.SerializedName;
import com.loopj.android.http.RequestParams;
import com.ls.tlkj.R;
import com.ls.tlkj.async.AsyncHttpHelper;
import com.ls.tlkj.async.HandyResponseHandler;
import com.ls.tlkj.async.ProgressResponseHandler;
import com.ls.tlkj.data.PreferenceManager;
import com.ls.tlkj.data.model.BaseModel;
import com.ls.tlkj.data.model.LocalLinq;
import com.ls.tlkj.data.model.User;
import com.ls.tlkj.ui.adapter.BaseListAdapter;
import com.ls.tlkj.ui.view.PhotoPagerUtils;
import com.ls.tlkj.util.CircleTransformation;
import com.ls.tlkj.util.GsonUtils;
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.util.List;

public class LinqDetailFragment extends BaseFragment {
    /**
     * Post handed in by the caller; its bbsid is sent with the detail, reply-list, reply and agree
     * requests, while linq holds the copy loaded from the server.
     */
    private HomeFragment.News item;
    private View progressContainer;
    private ImageView avatar;
    private TextView ifRent;
    private TextView name;
    private TextView time;
    private TextView content;
    private TextView agreesTev;
    private TextView commentsTev;
    private ListView listView;
    private View commentLayout;
    private View agreeLayout;

    private PhotoPagerUtils photoPagerUtils;

    View headerView;
    /**
     * uploadComment reads linq.bordid and uploadDataAgree reads linq.optint; both are reached only
     * from the click handlers, which check linq first.
     */
    private Linq linq;
    private SwipeRefreshLayout swipeRefreshLayout;

    public LinqDetailFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_linq_detail, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        progressContainer = getView().findViewById(R.id.progress_container);
        // The spinner is shown from the start and hidden by the detail response (success or
        // failure) or by a failed reply request, each time only while no reply adapter is set.
        progressContainer.setVisibility(View.VISIBLE);
        // Inflated without a parent, so its root layout parameters from XML are not applied; the
        // view is attached to the list as a header below.
        headerView = getActivity().getLayoutInflater().inflate(R.layout.view_linq_header, null);
        ifRent = (TextView) headerView.findViewById(R.id.shenfen);
        avatar = (ImageView) headerView.findViewById(R.id.avatar);
        name = (TextView) headerView.findViewById(R.id.name);
        time = (TextView) headerView.findViewById(R.id.time);
        content = (TextView) headerView.findViewById(R.id.content);
        commentsTev = (TextView) headerView.findViewById(R.id.comments);
        agreesTev = (TextView) headerView.findViewById(R.id.agrees);
        commentLayout = headerView.findViewById(R.id.comment_layout);
        agreeLayout = headerView.findViewById(R.id.agree_layout);

        // The caller must put a HomeFragment.News under the key "item"; without it item is null
        // and item.bbsid throws in the first request.
        item = (HomeFragment.News) getArguments().getSerializable("item");

        initSwipeRefreshLayout();
        listView = (ListView) getView().findViewById(R.id.listView);
        // The header is added before any adapter exists; on older Android versions ListView
        // accepts headers only before setAdapter, and fillCommentsFromNet sets the adapter later.
        listView.addHeaderView(headerView);
        // The comment and agree handlers below read linq, which is set only when this request
        // returns a valid result; until then they do nothing.
        fillDataFromNet();
        //评论
        commentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (linq == null) {
                    return;
                }
                LayoutInflater factory = LayoutInflater.from(getActivity());
                final View textEntryView = factory.inflate(R.layout.alert_dialog_text_entry2, null);
                final EditText edit1 = (EditText) textEntryView.findViewById(R.id.edit1);
                AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(getActivity());
                builder.setTitle("评论:")
                        .setView(textEntryView)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Trimmed before the emptiness check, so input of only spaces is
                                // rejected with a toast and no request is sent.
                                String comment = edit1.getText().toString().trim();
                                if (TextUtils.isEmpty(comment)) {
                                    Toast.makeText(getActivity(), "内容不能为空", Toast.LENGTH_LONG).show();
                                } else {
                                    uploadComment(comment);
                                }
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).create().show();
            }
        });
        //认同
        agreeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (linq == null) {
                    return;
                }
                // The agree state is kept per post in the local LocalLinq table, keyed by bbsid. A
                // row with isAgree 1 blocks the request; a missing row or any other value lets it
                // go to the server.
                LocalLinq localLinq = new Select().from(LocalLinq.class).where("bbsid=?", linq.bbsid).executeSingle();
                if (localLinq != null && localLinq.isAgree == 1) {
                    Toast.makeText(getActivity(), "您已经认同过啦...", Toast.LENGTH_SHORT).show();
                } else {
                    uploadDataAgree();
                }

            }
        });
    }

    private void initSwipeRefreshLayout() {
        swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_container);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh reloads only the replies; the header and linq keep the values from the
                // detail load.
                fillCommentsFromNet();
            }
        });
    }

    /**
     * Posts a reply with the typed text, the board id from linq and the post id from item as
     * replyto. Any parsed response shows the server message and reloads the replies, accepted or
     * not; an unparsable response (null result) does nothing.
     */
    void uploadComment(String content) {
        RequestParams params = new RequestParams();
        params.put("ukey", User.getUserFromDb().uid);
        params.put("xmid", PreferenceManager.getXMID(getActivity()));
        params.put("bordid", linq.bordid);
        params.put("content", content);
        params.put("replyto", item.bbsid);
        AsyncHttpHelper.post("api/post_linqbbs_add.ashx",
                params, new ProgressResponseHandler(getActivity()) {
                    @Override
                    public void onResponseString(String responseString) {
                        Log.d("LinqDetailFragment", "uploadComment=" + responseString);
                        BaseModel result = GsonUtils.fromJson(responseString, BaseModel.class);
                        if (result != null) {
                            Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                            fillCommentsFromNet();
                        }
                    }
                });
    }

    /**
     * Sends the agree for item.bbsid; the local isAgree flag and the shown count change only after
     * the server marks the result valid.
     */
    void uploadDataAgree() {
        RequestParams params = new RequestParams();
        params.put("ukey", User.getUserFromDb().uid);
        params.put("xmid", PreferenceManager.getXMID(getActivity()));
        params.put("toid", item.bbsid);
        AsyncHttpHelper.post("api/post_linqBBsdingG.ashx",
                params, new ProgressResponseHandler(getActivity()) {
                    @Override
                    public void onResponseString(String responseString) {
                        Log.d("LinqDetailFragment", "uploadDataAgree=" + responseString);
                        BaseModel result = GsonUtils.fromJson(responseString, BaseModel.class);
                        if (result != null) {
                            Toast.makeText(getActivity(), result.message, Toast.LENGTH_SHORT).show();
                            // A refused agree changes neither the count nor the local flag.
                            if (!result.isValid()) {
                                return;
                            }
                            // The new count is linq.optint from the detail load plus one, and
                            // linq.optint itself is not changed; a post loaded with 4 shows 5
                            // after a valid agree.
                            int agreeCount = linq.optint + 1;
                            agreesTev.setText(agreeCount + "认同");
                            LocalLinq localLinq = new Select().from(LocalLinq.class).where("bbsid=?", linq.bbsid).executeSingle();
                            // The flag is stored only if the row exists; with no row nothing is
                            // saved, and the local check will not block a later tap.
                            if (localLinq != null) {
                                localLinq.isAgree = 1;
                                localLinq.save();
                            }
                        }
                    }
                });
    }

    /**
     * Loads the post for item.bbsid; this is the only place that assigns linq, and only a valid
     * response continues to the header, photos and replies.
     */
    private void fillDataFromNet() {
        RequestParams params = new RequestParams();
        params.put("ukey", User.getUserFromDb().uid);
        params.put("xmid", PreferenceManager.getXMID(getActivity()));
        params.put("bbsid", item.bbsid);
        AsyncHttpHelper.post(getActivity(), "api/get_linqbbs-detail.ashx",
                params, new HandyResponseHandler() {
                    @Override
                    public void onResponseString(String responseString) {
                        // The response can arrive after the fragment has left its activity, when
                        // getActivity() returns null, so nothing is touched then.
                        if (!isAdded()) {
                            return;
                        }
                        Log.d("LinqDetailFragment", "" + responseString);
                        if (swipeRefreshLayout.isRefreshing()) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        // The spinner is hidden only while no reply adapter is set yet, whatever
                        // the reply holds; once replies are shown this check is skipped.
                        if (listView.getAdapter() == null && progressContainer.getVisibility() == View.VISIBLE) {
                            progressContainer.setVisibility(View.GONE);
                        }
                        Linq.LinqResult result = GsonUtils.fromJson(responseString, Linq.LinqResult.class);
                        if (result != null) {
                            if (!result.isValid()) {
                                Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                            } else {
                                // Only the first entry of result.list is read, here and for the
                                // header and photos below.
                                linq = result.list.get(0);
                                if (linq != null) {
                                    // Creates the local row for this post the first time it is
                                    // opened, with only bbsid set, so the agree handlers find a
                                    // row to check and update.
                                    LocalLinq localLinq = new Select().from(LocalLinq.class).where("bbsid=?", linq.bbsid).executeSingle();
                                    if (localLinq == null) {
                                        localLinq = new LocalLinq();
                                        localLinq.bbsid = linq.bbsid;
                                        localLinq.save();
                                    }
                                }
                                initHeaderInfoView(result.list.get(0));
                                // Only the small variant of each picture goes to the pager; a post
                                // with 3 pictures yields a 3-element photos array. The pager and
                                // its strip are made visible only on this path.
                                int picCount = result.list.get(0).picarray.size();
                                if (picCount > 0) {
                                    String[] photos = new String[picCount];
                                    for (int i = 0; i < picCount; i++) {
                                        photos[i] = result.list.get(0).picarray.get(i).small;
                                    }
                                    ViewPager viewPager = (ViewPager) headerView.findViewById(R.id.viewPager);
                                    HorizontalScrollView hsScrollView = (HorizontalScrollView) headerView.findViewById(R.id.hsScrollView);
                                    viewPager.setVisibility(View.VISIBLE);
                                    hsScrollView.setVisibility(View.VISIBLE);
                                    photoPagerUtils = new PhotoPagerUtils(getActivity(), viewPager, hsScrollView, photos);
                                }
                                // Replies are requested only after a valid post, so an invalid or
                                // failed detail response leaves the list without replies until the
                                // user pulls to refresh.
                                fillCommentsFromNet();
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
                        if (listView.getAdapter() == null && progressContainer.getVisibility() == View.VISIBLE) {
                            progressContainer.setVisibility(View.GONE);
                        }
                        Toast.makeText(getActivity(), "请检查网络连接...", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Requests replies from startindex 0 to endindex 100 for item.bbsid and replaces the previous
     * adapter on each call, so a refresh rebuilds the whole list instead of appending to it.
     */
    private void fillCommentsFromNet() {
        RequestParams params = new RequestParams();
        params.put("ukey", User.getUserFromDb().uid);
        params.put("xmid", PreferenceManager.getXMID(getActivity()));
        params.put("startindex", 0);
        params.put("endindex", 100);
        params.put("toid", item.bbsid);
        AsyncHttpHelper.post("api/get_linqbbs-replylist.ashx",
                params, new HandyResponseHandler() {
                    @Override
                    public void onResponseString(String responseString) {
                        if (!isAdded()) {
                            return;
                        }
                        Log.d("LinqDetailFragment", "fillCommentsFromNet" + responseString);
                        if (swipeRefreshLayout.isRefreshing()) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        NewsCommet.NewsCommetResult result = GsonUtils.fromJson(responseString, NewsCommet.NewsCommetResult.class);
                        if (result != null) {
                            if (!result.isValid()) {
                                Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                            } else {
                                LinqCommentAdapter adapter = new LinqCommentAdapter(getActivity(), result.list);
                                listView.setAdapter(adapter);
                                // Overwrites the count set from linq.replycount in
                                // initHeaderInfoView with the adapter's count for the returned
                                // list.
                                commentsTev.setText(adapter.getCount() + "评论");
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
                        // Hides the spinner only if no reply adapter was ever set, such as when
                        // the first reply request fails; later failures leave the current list in
                        // place.
                        if (listView.getAdapter() == null && progressContainer.getVisibility() == View.VISIBLE) {
                            progressContainer.setVisibility(View.GONE);
                        }
                        Toast.makeText(getActivity(), "请检查网络连接...", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Fills the header from a loaded post; Picasso loads the publisher photo asynchronously,
     * resizes it to 70 by 70, center-crops it and applies CircleTransformation before setting the
     * avatar.
     */
    private void initHeaderInfoView(Linq linq) {
        Picasso.with(getActivity()).
                load(linq.publisher.photo).resize(70, 70).centerCrop().transform(new CircleTransformation()).into(avatar);
        String role = null;
        // ifrent values 0, 1 and 3 have labels. Any other value leaves role null, and setText(null)
        // shows empty text.
        switch (linq.publisher.ifrent) {
            case 0:
                role = "业主";
                break;
            case 1:
                role = "租户";
                break;
            case 3:
                role = "管理员";
                break;
        }
        ifRent.setText(role);
        name.setText(linq.publisher.yzxm);
        content.setText(linq.content);
        time.setText(linq.pubdt_str);
        commentsTev.setText(linq.replycount + "评论");
        agreesTev.setText(linq.optint + "认同");
    }

    /**
     * Builds reply rows and reuses recycled views through the holder stored in each view's tag.
     * The role label uses the same 0, 1 and 3 mapping as the header, and other values leave it
     * empty; mInflater and getItem come from BaseListAdapter.
     */
    private class LinqCommentAdapter extends BaseListAdapter {

        public LinqCommentAdapter(Context context, List list) {
            super(context, list);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinqCommentHolder holder = null;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_linq, parent, false);
                holder = new LinqCommentHolder();
                holder.shenfen = (TextView) convertView.findViewById(R.id.shenfen);
                holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.content = (TextView) convertView.findViewById(R.id.content);
                holder.time = (TextView) convertView.findViewById(R.id.time);
                convertView.setTag(holder);
            } else {
                holder = (LinqCommentHolder) convertView.getTag();
            }
            NewsCommet item = (NewsCommet) getItem(position);
            String role = null;
            switch (item.ifrent) {
                case 0:
                    role = "业主";
                    break;
                case 1:
                    role = "租户";
                    break;
                case 3:
                    role = "管理员";
                    break;
            }
            holder.shenfen.setText(role);
            holder.name.setText(item.publishername);
            holder.time.setText(item.pubdt_str);
            holder.content.setText(item.content);
            return convertView;
        }
    }


    /**
     * View cache for one reply row, created once per inflated row and kept as that row's tag.
     */
    static class LinqCommentHolder {
        TextView shenfen;
        ImageView avatar;
        TextView name;
        TextView time;
        TextView content;
    }

    /**
     * Gson shape of one reply; NewsCommetResult maps the JSON field "result" to list and inherits
     * message and isValid from BaseModel.
     */
    public class NewsCommet implements Serializable {

        public class NewsCommetResult extends BaseModel {
            @SerializedName("result")
            public List<NewsCommet> list;
        }

        String bbsid;
        String bordopt1;
        String bordname;
        String tag;
        String title;
        String content;
        String pic;
        String pubdt_str;
        String optint;
        String replycount;
        String publishername;
        int ifrent;
    }

    /**
     * Gson shape of the post detail; optint is the agree count shown in the header and raised by
     * one after a valid agree, and picarray holds the pictures, of which only small is used.
     */
    public class Linq implements Serializable {

        public class LinqResult extends BaseModel {
            @SerializedName("result")
            public List<Linq> list;
        }

        public String bbsid;
        public String bordopt1;
        public String bordname;
        public String tag;
        public String title;
        public String content;
        public String pic;
        public String pubdt_str;
        public int optint;
        public String replycount;
        public List<Picarray> picarray;
        public Publisher publisher;
        public String bordid;
    }

    /**
     * Author of the post; only photo, yzxm and ifrent are read in this fragment.
     */
    private class Publisher {
        int yzid;
        String yzxm;
        String yzzh;
        int ldbh;
        String sex;
        String tel;
        String email;
        String roomid;
        String photo;
        int unitid;
        int ifrent;
        int state;
        int xmid;
        String regdt;
        String note;
    }

    private class Picarray {
        String small;
        String big;
    }
}
