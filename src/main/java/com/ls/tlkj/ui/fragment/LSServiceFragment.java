/*
 * Shows a three-column grid of service tiles and opens a different screen when a tile's icon is
 * tapped. The adapter reads each tile's label and icon from two parallel arrays by position, and
 * the click handler switches on that same position to pick the target activity. Every target gets
 * a "title" extra, and some also get a URL or a stored card value. The last entry first checks the
 * project id from PreferenceManager and a value in a private SharedPreferences file, then opens
 * either EditInfoActivity or GuestActivity.
 */
package com.ls.tlkj.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ls.tlkj.R;
import com.ls.tlkj.async.AsyncHttpHelper;
import com.ls.tlkj.data.PreferenceManager;
import com.ls.tlkj.ui.activity.ComplainActivity;
import com.ls.tlkj.ui.activity.DefaultWebViewActivity;
import com.ls.tlkj.ui.activity.EditInfoActivity;
import com.ls.tlkj.ui.activity.GuestActivity;
import com.ls.tlkj.ui.activity.PaymentActivity;
import com.ls.tlkj.ui.activity.PhoneManagerActivity;
import com.ls.tlkj.ui.activity.PraiseActivity;
import com.ls.tlkj.ui.activity.RepairActivity;
import com.ls.tlkj.ui.view.DividerItemDecoration;

public class LSServiceFragment extends BaseFragment {
    private RecyclerView recyclerView;

    public LSServiceFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ls_service, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initRecyclerView calls getView(), which returns the root built in onCreateView, so the
        // grid is wired here rather than in the constructor or onCreate.
        initRecyclerView();
    }

    private void initRecyclerView() {
        recyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);
        // Three columns, so the seven entries fill two full rows of three and leave one tile on a
        // third row.
        recyclerView.setLayoutManager(new
                GridLayoutManager(getActivity(), 3));
        recyclerView.addItemDecoration(new
                DividerItemDecoration(getActivity(), 2));
        recyclerView.setAdapter(new LSServiceAdapter(getActivity()));
    }

    /**
     * Caches the icon and label views of one tile so binding does not repeat findViewById; as a
     * non-static inner class each holder keeps a reference to the fragment.
     */
    public class LSServiceViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView text;

        public LSServiceViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            text = (TextView) itemView.findViewById(R.id.text);
        }
    }

    /**
     * Binds the tiles from items and resIds. Both arrays are read at the same index while
     * getItemCount uses only items.length, so both arrays must keep the same length and order, or
     * binding throws ArrayIndexOutOfBoundsException.
     */
    private class LSServiceAdapter extends RecyclerView.Adapter<LSServiceViewHolder> {
        private final Context mContext;
        private final LayoutInflater mLayoutInflater;
        private String[] items = {"报修服务", "投诉建议", "表扬物业", "物业账单", "通讯录", "示例地产", "访客到访"};
        /**
         * The drawable at each index is the icon for the label at the same index in items.
         */
        private int[] resIds = {R.drawable.icon_ls_1, R.drawable.icon_ls_2, R.drawable.icon_ls_3, R.drawable.icon_ls_5, R.drawable.icon_ls_4, R.drawable.icon_house, R.drawable.icon_ls_6};

        public LSServiceAdapter(Context context) {
            mContext = context;
            mLayoutInflater = LayoutInflater.from(context);
        }

        @Override
        public LSServiceViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = mLayoutInflater.inflate(R.layout.item_ls_service, viewGroup, false);
            return new LSServiceViewHolder(view);
        }

        @Override
        public void onBindViewHolder(LSServiceViewHolder lsServiceViewHolder, final int position) {
            lsServiceViewHolder.icon.setImageResource(resIds[position]);
            lsServiceViewHolder.text.setText(items[position]);
            // Only the icon gets a listener, so tapping the label does nothing. The listener
            // captures the bound position, and each rebind of a recycled holder replaces the
            // previous listener.
            lsServiceViewHolder.icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Case numbers are indexes into items, so reordering or inserting entries in
                    // the arrays requires renumbering these cases as well.
                    switch (position) {
                        case 0:
                            Intent repairIntent = new Intent(getActivity(), RepairActivity.class);
                            repairIntent.putExtra("title", "报修服务");
                            startActivity(repairIntent);
                            break;
                        case 1:
                            Intent complainIntent = new Intent(getActivity(), ComplainActivity.class);
                            complainIntent.putExtra("title", "投诉建议");
                            startActivity(complainIntent);
                            break;
                        case 2:
                            Intent praiseIntent = new Intent(getActivity(), PraiseActivity.class);
                            praiseIntent.putExtra("title", "我要表扬");
                            startActivity(praiseIntent);
                            break;
                        case 3:
                            Intent payIntent = new Intent(getActivity(), PaymentActivity.class);
                            payIntent.putExtra("title", "我的账单");
                            startActivity(payIntent);
                            break;
                        case 4:
                            Intent phoneIntent = new Intent(getActivity(), PhoneManagerActivity.class);
                            phoneIntent.putExtra("title", "号码通");
                            startActivity(phoneIntent);
                            break;
                        case 5:
                            Intent zhiyeIntent = new Intent(getActivity(), DefaultWebViewActivity.class);
                            zhiyeIntent.putExtra("title", "示例地产");
                            // The URL is built at click time from AsyncHttpHelper.getHost() with a
                            // fixed port 8094, so it follows whatever host the helper returns at
                            // that moment.
                            zhiyeIntent.putExtra("url", "http://" + AsyncHttpHelper.getHost() + ":8094/project/example.htm");
                            startActivity(zhiyeIntent);
                            break;
                        case 6:
                            // The visitor entry works only when the project id equals "12"; for
                            // any other id a long toast is shown and no screen opens.
                            if (!PreferenceManager.getXMID(mContext).equals("12")) {
                                Toast.makeText(mContext, "此模块使用于门禁配套信息化的对接项目", Toast.LENGTH_LONG).show();
                                return;
                            }
                            // Reads kahao from the private preferences file yezhuxinxikahao, with
                            // an empty string when the key is absent.
                            String kahao = mContext.getSharedPreferences("yezhuxinxikahao", Context.MODE_PRIVATE).getString("kahao", "");
                            // A missing or empty kahao sends the user to EditInfoActivity with the
                            // same text in the title, content and key extras. Otherwise
                            // GuestActivity receives the stored value as the kahao extra.
                            if (TextUtils.isEmpty(kahao)) {
                                Intent shouci = new Intent(getActivity(), EditInfoActivity.class);
                                shouci.putExtra("title", "访客到访");
                                shouci.putExtra("content", "访客到访");
                                shouci.putExtra("key", "访客到访");
                                startActivity(shouci);
                                return;
                            }
                            Intent fangkeIntent = new Intent(getActivity(), GuestActivity.class);
                            fangkeIntent.putExtra("title", "访客到访");
                            fangkeIntent.putExtra("kahao", kahao);
                            startActivity(fangkeIntent);
                            break;
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.length;
        }
    }
}
