/*
 * Shows a community phone directory split into seven category sections, and lets the user add,
 * dial or delete numbers. After the views are bound, fillDataFromNet fetches the whole list once;
 * initData sorts the entries by their type string into per-category lists and rebuilds each
 * section's rows. Five sections have an add icon that opens a dialog and posts the new number.
 * Rows in those five sections offer dial or delete, while the first two sections only dial. Each
 * add or delete response triggers a full reload, so the server's list is the only source of what
 * is shown.
 */
package com.ls.tlkj.ui.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.google.gson.annotations.SerializedName;
import com.loopj.android.http.RequestParams;
import com.ls.tlkj.R;
import com.ls.tlkj.async.AsyncHttpHelper;
import com.ls.tlkj.async.ProgressResponseHandler;
import com.ls.tlkj.data.PreferenceManager;
import com.ls.tlkj.data.model.BaseModel;
import com.ls.tlkj.data.model.User;
import com.ls.tlkj.util.GsonUtils;

import java.util.ArrayList;
import java.util.List;

public class PhoneManager2Fragment extends BaseFragment {

    /**
     * Section containers filled by initData; each is emptied and rebuilt on every reload.
     */
    private LinearLayout mWuYeLayout;
    private LinearLayout mJuweihuiLayout;
    private LinearLayout mKuaidiLayout;
    private LinearLayout mDingshuiLayout;
    private LinearLayout mShoufeipinLayout;
    private LinearLayout mKaisuoLayout;
    private LinearLayout mQitaLayout;

    /**
     * Add buttons exist only for five sections; the "物业" and "居委会" sections have none, so users
     * cannot add entries to them from here.
     */
    private ImageView mKuaidiAdd;
    private ImageView mDingshuiAdd;
    private ImageView mShoufeipinAdd;
    private ImageView mKaisuoAdd;
    private ImageView mQitaAdd;

    /**
     * Per-category buckets. initData clears and refills them from each server response, so they
     * never carry entries over between reloads.
     */
    private List<Phone> wuyeData = new ArrayList<Phone>();
    private List<Phone> juweihuiData = new ArrayList<Phone>();
    private List<Phone> kuaidiData = new ArrayList<Phone>();
    private List<Phone> dingshuiData = new ArrayList<Phone>();
    private List<Phone> shoufeipinData = new ArrayList<Phone>();
    private List<Phone> kaisuoData = new ArrayList<Phone>();
    private List<Phone> qitaData = new ArrayList<Phone>();

    /**
     * The inflated layout is what getView() returns later, and initView's lookups depend on it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_phone_manager2, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initView must run before fillDataFromNet, because the asynchronous response calls
        // initData, which uses the layout fields set here.
        initView();
        fillDataFromNet();
    }

    private void initView() {
        mWuYeLayout = (LinearLayout)getView().findViewById(R.id.layoutPro);
        mJuweihuiLayout = (LinearLayout)getView().findViewById(R.id.layoutJuweihui);
        mKuaidiLayout = (LinearLayout)getView().findViewById(R.id.layoutKuaidi);
        mDingshuiLayout = (LinearLayout)getView().findViewById(R.id.layoutDingshui);
        mShoufeipinLayout = (LinearLayout)getView().findViewById(R.id.layoutShoufeipin);
        mKaisuoLayout = (LinearLayout)getView().findViewById(R.id.layoutKaisuo);
        mQitaLayout = (LinearLayout)getView().findViewById(R.id.layoutQita);

        mKuaidiAdd = (ImageView)getView().findViewById(R.id.kuaidi_icon_add);
        mDingshuiAdd = (ImageView)getView().findViewById(R.id.dingshui_icon_add);
        mShoufeipinAdd = (ImageView)getView().findViewById(R.id.shoufeipin_icon_add);
        mKaisuoAdd = (ImageView)getView().findViewById(R.id.kaisuo_icon_add);
        mQitaAdd = (ImageView)getView().findViewById(R.id.qita_icon_add);

        // Each add button passes the same literal that initData matches on, so a newly added
        // number appears in the section it was added from.
        mKuaidiAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddDialog("快递");
            }
        });

        mDingshuiAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddDialog("定水");
            }
        });

        mShoufeipinAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddDialog("收废品");
            }
        });

        mKaisuoAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddDialog("开锁");
            }
        });

        mQitaAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddDialog("其他");
            }
        });
    }

    /**
     * Builds a two-field dialog: edit1 holds the label and edit2 holds the number. The chosen
     * category is captured as type for the upload.
     */
    private void showAddDialog(final String type) {
        View textEntryView = LayoutInflater.from(getActivity()).inflate(
                R.layout.alert_dialog_text_entry, null);
        final EditText edit1 = (EditText)textEntryView.findViewById(R.id.edit1);
        final EditText edit2 = (EditText)textEntryView.findViewById(R.id.edit2);
        AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(getActivity());
        builder.setTitle("添加号码:")
                .setView(textEntryView)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String title = edit1.getText().toString();
                        String number = edit2.getText().toString();

                        // The label is checked before the number, so if both are empty only the
                        // label toast appears. TextUtils.isEmpty checks only the length, so
                        // whitespace-only input passes and is uploaded.
                        if (TextUtils.isEmpty(title)) {
                            Toast.makeText(getActivity(), "内容不能为空", Toast.LENGTH_LONG).show();
                        } else if (TextUtils.isEmpty(number)) {
                            Toast.makeText(getActivity(), "号码不能为空", Toast.LENGTH_LONG).show();
                        } else {
                            uploadData(type, title, number);
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .create()
                .show();
    }

    /**
     * Posts an "add" action tagged with the current user's uid and the stored xmid.
     */
    private void uploadData(String type, String title, String number) {
        RequestParams params = new RequestParams();
        params.put("ukey", User.getUserFromDb().uid);
        params.put("xmid", PreferenceManager.getXMID(getActivity()));
        params.put("action", "add");
        params.put("title", title);
        params.put("telnum", number);
        params.put("type", type);
        AsyncHttpHelper.post("api/post_tels.ashx", params, new ProgressResponseHandler(getActivity()) {
            @Override
            public void onResponseString(String responseString) {
                // The response is only logged and never parsed, so the reload runs whether or not
                // the server accepted the number.
                Log.d("PhoneManagerFragment", "uploadData" + responseString);
                fillDataFromNet();
            }
        });
    }

    /**
     * Requests entries from index 0 to 100 in a single call with an empty type, and splits the
     * result into categories on the client.
     */
    private void fillDataFromNet() {
        RequestParams params = new RequestParams();
        params.put("ukey", User.getUserFromDb().uid);
        params.put("xmid", PreferenceManager.getXMID(getActivity()));
        params.put("startindex", 0);
        params.put("endindex", 100);
        params.put("type", "");
        AsyncHttpHelper.post("api/get_tels.ashx", params, new ProgressResponseHandler(getActivity()) {
            @Override
            public void onResponseString(String responseString) {
                Log.d("PhoneManagerFragment", "fillDataFromNet=" + responseString);
                // Gson maps the JSON onto PhoneResult, whose list field is read from the "result"
                // key.
                Phone.PhoneResult phoneResult = GsonUtils.fromJson(responseString, Phone.PhoneResult.class);
                // A null parse result is ignored silently, so the sections keep their previous
                // rows. A result that parses but is not valid shows the server's message instead.
                if (phoneResult != null) {
                    if (phoneResult.isValid()) {
                        initData(phoneResult.list);
                    } else {
                        Toast.makeText(getActivity(), phoneResult.message, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * Expects a non-null list whose entries each have a non-null type, since it calls
     * dataList.size() and phone.type.equals directly.
     */
    private void initData(List<Phone> dataList) {
        // Emptying the containers first stops a reload after an add or delete from stacking a
        // second copy of every row.
        mWuYeLayout.removeAllViews();
        mJuweihuiLayout.removeAllViews();
        mKuaidiLayout.removeAllViews();
        mDingshuiLayout.removeAllViews();
        mShoufeipinLayout.removeAllViews();
        mKaisuoLayout.removeAllViews();
        mQitaLayout.removeAllViews();

        wuyeData.clear();
        juweihuiData.clear();
        kuaidiData.clear();
        dingshuiData.clear();
        shoufeipinData.clear();
        kaisuoData.clear();
        qitaData.clear();

        // One counter is shared by the bucketing loop and all seven render loops. Each for
        // statement resets it to 0.
        int i = 0;
        for(i = 0; i < dataList.size(); i++) {
            Phone phone = dataList.get(i);
            // Matching is exact string equality. An entry whose type matches none of the seven
            // literals is dropped without being shown.
            if (phone.type.equals("物业")) {
                wuyeData.add(phone);
            }
            else if (phone.type.equals("居委会")) {
                juweihuiData.add(phone);
            }
            else if (phone.type.equals("快递")) {
                kuaidiData.add(phone);
            }
            else if (phone.type.equals("定水")) {
                dingshuiData.add(phone);
            }
            else if (phone.type.equals("收废品")) {
                shoufeipinData.add(phone);
            }
            else if (phone.type.equals("开锁")) {
                kaisuoData.add(phone);
            }
            else if (phone.type.equals("其他")) {
                qitaData.add(phone);
            }
        }

        // Every row uses the same item layout and shows "title:telnum". For example, title "A" and
        // telnum "123" display as "A:123".
        for (i = 0; i < wuyeData.size(); i++) {
            Phone phone = wuyeData.get(i);
            // Passing the parent with attachToRoot false applies the container's layout params
            // without attaching the row. addView attaches it afterwards.
            View itemView  = getActivity().getLayoutInflater().inflate(R.layout.item_phone_manager_sub, mWuYeLayout, false);
            TextView textView = (TextView)itemView.findViewById(R.id.text);
            textView.setText(phone.title + ":" + phone.telnum);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener captures this iteration's phone, so each row dials its own number
                    // even though the loop variable i is shared.
                    phoneOnlyCall(phone.telnum);
                }
            });
            mWuYeLayout.addView(itemView);
        }

        // Like the previous section, these rows can only be dialed and offer no delete option.
        for (i = 0; i < juweihuiData.size(); i++) {
            Phone phone = juweihuiData.get(i);
            View itemView  = getActivity().getLayoutInflater().inflate(R.layout.item_phone_manager_sub, mJuweihuiLayout, false);
            TextView textView = (TextView)itemView.findViewById(R.id.text);
            textView.setText(phone.title + ":" + phone.telnum);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    phoneOnlyCall(phone.telnum);
                }
            });
            mJuweihuiLayout.addView(itemView);
        }

        // From here on, each section's rows open phoneClick. The row's telid is captured alongside
        // the number so the delete option can refer to that entry.
        for (i = 0; i < kuaidiData.size(); i++) {
            Phone phone = kuaidiData.get(i);
            View itemView  = getActivity().getLayoutInflater().inflate(R.layout.item_phone_manager_sub, mKuaidiLayout, false);
            TextView textView = (TextView)itemView.findViewById(R.id.text);
            textView.setText(phone.title + ":" + phone.telnum);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    phoneClick(phone.telnum, phone.telid);
                }
            });
            mKuaidiLayout.addView(itemView);
        }

        // Same pattern as the previous section, using the "定水" bucket and container.
        for (i = 0; i < dingshuiData.size(); i++) {
            Phone phone = dingshuiData.get(i);
            View itemView  = getActivity().getLayoutInflater().inflate(R.layout.item_phone_manager_sub, mDingshuiLayout, false);
            TextView textView = (TextView)itemView.findViewById(R.id.text);
            textView.setText(phone.title + ":" + phone.telnum);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    phoneClick(phone.telnum, phone.telid);
                }
            });
            mDingshuiLayout.addView(itemView);
        }

        // Same pattern, using the "收废品" bucket and container.
        for (i = 0; i < shoufeipinData.size(); i++) {
            Phone phone = shoufeipinData.get(i);
            View itemView  = getActivity().getLayoutInflater().inflate(R.layout.item_phone_manager_sub, mShoufeipinLayout, false);
            TextView textView = (TextView)itemView.findViewById(R.id.text);
            textView.setText(phone.title + ":" + phone.telnum);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    phoneClick(phone.telnum, phone.telid);
                }
            });
            mShoufeipinLayout.addView(itemView);
        }

        // Same pattern, using the "开锁" bucket and container.
        for (i = 0; i < kaisuoData.size(); i++) {
            Phone phone = kaisuoData.get(i);
            View itemView  = getActivity().getLayoutInflater().inflate(R.layout.item_phone_manager_sub, mKaisuoLayout, false);
            TextView textView = (TextView)itemView.findViewById(R.id.text);
            textView.setText(phone.title + ":" + phone.telnum);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    phoneClick(phone.telnum, phone.telid);
                }
            });
            mKaisuoLayout.addView(itemView);
        }

        // Same pattern, using the "其他" bucket and container.
        for (i = 0; i < qitaData.size(); i++) {
            Phone phone = qitaData.get(i);
            View itemView  = getActivity().getLayoutInflater().inflate(R.layout.item_phone_manager_sub, mQitaLayout, false);
            TextView textView = (TextView)itemView.findViewById(R.id.text);
            textView.setText(phone.title + ":" + phone.telnum);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    phoneClick(phone.telnum, phone.telid);
                }
            });
            mQitaLayout.addView(itemView);
        }
    }

    /**
     * Shows a two-item list dialog for a deletable row. Item index 0 dials the number, and the
     * only other index, 1, deletes the entry with the given telid.
     */
    void phoneClick(final String number, final String telid) {
        AlertDialogWrapper.Builder  builder = new AlertDialogWrapper.Builder(getActivity());
        builder.setTitle("提示:")
                .setItems(
                        new String[]{"拨打该电话", "删除该号码"},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    // ACTION_DIAL opens the dialer with the number filled in but
                                    // does not place the call, so no call permission is needed.
                                    Intent intent = new Intent(Intent.ACTION_DIAL,
                                            Uri.parse("tel:" + number));
                                    startActivity(intent);
                                } else {
                                    deletePhoneNumber(telid);
                                }
                            }
                        })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .create()
                .show();
    }

    /**
     * Posts a "del" action for one entry. The id goes under the key "telId", unlike "telnum" and
     * "title" in the add request.
     */
    private void deletePhoneNumber(String telid) {
        RequestParams params = new RequestParams();
        params.put("ukey", User.getUserFromDb().uid);
        params.put("xmid", PreferenceManager.getXMID(getActivity()));
        params.put("action", "del");
        params.put("telId", telid);
        AsyncHttpHelper.post("api/post_tels.ashx", params, new ProgressResponseHandler(getActivity()) {
            @Override
            public void onResponseString(String responseString) {
                // As with adding, the response is only logged and the full list is reloaded
                // whatever the server answered.
                Log.d("PhoneManagerFragment", "uploadData" + responseString);
                fillDataFromNet();
            }
        });
    }

    /**
     * Dial-only path used by rows in the first two sections. It opens the dialer exactly as item 0
     * of phoneClick does.
     */
    void phoneOnlyCall(String number) {
        Intent intent = new Intent(Intent.ACTION_DIAL,
                Uri.parse("tel:" + number));
        startActivity(intent);
    }


    /**
     * Gson target for one directory entry. Its field names serve directly as the JSON keys. This
     * fragment reads only type, title, telnum and telid.
     */
    private class Phone {
        /**
         * Response wrapper. isValid and message come from BaseModel, and fillDataFromNet uses them
         * to decide between rendering the list and showing a toast.
         */
        public class PhoneResult extends BaseModel {
            @SerializedName("result")
            public List<Phone> list;
        }
        int xmid;
        String opt;
        int optint;
        String type;
        String title;
        String telnum;
        String mark;
        int status;
        String yzzh;
        String telid;
    }
}
