/*
 * Shows fee records for one fee type. The fragment adds a header view to its list, then posts the
 * user key, xmid, the "typeid" argument and a date filter to api/get_ownerfee.ashx. Gson parses a
 * valid, non-empty reply into OwnerFee rows, which PaymentListAdapter binds, filling in each row's
 * title, fee and log date. fillDataFromNet is public, so it can be called again with another date
 * to replace the list.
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

public class PaymentListFragment extends BaseFragment {

    private ListView mListView;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_view, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mListView = (ListView) getView().findViewById(R.id.list_view);

        // The header is added before any adapter is set, because older Android versions reject
        // addHeaderView after setAdapter. It sits above the first row and is not part of the
        // adapter's data.
        View headerView = getActivity().getLayoutInflater().inflate(R.layout.view_payment_header, null);
        mListView.addHeaderView(headerView);

        // The first load sends an empty date.
        fillDataFromNet("");
    }

    public void fillDataFromNet(String date) {
        RequestParams params = new RequestParams();
        params.put("ukey", User.getUserFromDb().uid);
        params.put("xmid", PreferenceManager.getXMID(getActivity()));
        params.put("startindex", "0");
        params.put("endindex", "100");
        // The fee type comes from the "typeid" argument set when the fragment was created.
        params.put("typeid", getArguments().getString("typeid"));
        params.put("date", date);

        AsyncHttpHelper.post("api/get_ownerfee.ashx", params, new ProgressResponseHandler(getActivity(), "正在请求..") {
            @Override
            public void onResponseString(String responseString) {
                Log.d("PaymentListFragment", "result=" + responseString);

                OwnerFee.OwnerFeeResult result = GsonUtils.fromJson(responseString, OwnerFee.OwnerFeeResult.class);
                if (result != null) {
                    if (!result.isValid()) {
                        Toast.makeText(getActivity(), result.message, Toast.LENGTH_SHORT).show();
                    } else {
                        // A null or empty list leaves the current adapter unchanged, so rows from
                        // an earlier date stay in place and nothing tells the user.
                        if (result.list != null && result.list.size() != 0) {
                            Log.d("PaymentListFragment", "result.size=" + result.list.size());
                            PaymentListAdapter adapter = new PaymentListAdapter(getActivity(), result.list);
                            mListView.setAdapter(adapter);
                        }
                    }
                }
            }
        });

    }

    private class PaymentListAdapter extends BaseListAdapter {

        public PaymentListAdapter(Context context, List list) {
            super(context, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_payment, null);
                holder = new Holder();
                holder.status = (TextView) convertView.findViewById(R.id.status);
                holder.detail = (TextView) convertView.findViewById(R.id.detail);
                holder.money = (TextView) convertView.findViewById(R.id.money);
                holder.date = (TextView) convertView.findViewById(R.id.date);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            // When a header is present, ListView wraps this adapter, so the position here already
            // leaves out the header.
            OwnerFee item = (OwnerFee) getItem(position);

            holder.detail.setText(item.Title);
            // Fee is a String, so String.valueOf shows it unchanged, or shows "null" if the JSON
            // had no such field.
            holder.money.setText(String.valueOf(item.Fee));
            holder.date.setText(item.logDt_STR);

            return convertView;
        }
    }

    private class Holder {
        public TextView status;
        public TextView detail;
        public TextView money;
        public TextView date;
    }

    private class OwnerFee {
        /**
         * Gson matches these fields by their exact names, capitals included, such as the JSON keys
         * "Fee" and "logDt_STR".
         */
        public String Fee;
        public String Title;
        public String logDt_STR;

        public class OwnerFeeResult extends BaseModel {

            @SerializedName("result")
            public List<OwnerFee> list;
        }
    }

}
