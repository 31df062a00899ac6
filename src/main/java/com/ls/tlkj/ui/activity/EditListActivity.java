/*
 * Lets the user pick a new building (ldbh) or unit (dybh) from a list and saves the choice to the
 * server. fillDataFromNet fetches the building list for the stored user. Depending on the "title"
 * extra, it shows either the buildings themselves or the numbered units of the building given in
 * the "ldbh" extra. A tap asks for confirmation, then updateUserData posts the chosen value. On
 * success the local user is deleted and the login screen opens.
 */
package com.ls.tlkj.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.loopj.android.http.RequestParams;
import com.ls.tlkj.R;
import com.ls.tlkj.async.AsyncHttpHelper;
import com.ls.tlkj.async.ProgressResponseHandler;
import com.ls.tlkj.data.model.BaseModel;
import com.ls.tlkj.data.model.Ldbh;
import com.ls.tlkj.data.model.User;
import com.ls.tlkj.ui.adapter.BaseListAdapter;
import com.ls.tlkj.util.GsonUtils;

import java.util.ArrayList;
import java.util.List;

public class EditListActivity extends ToolbarActivity {
    private static final String TAG="EditListActivity";
    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_list);
        mListView = (ListView)findViewById(R.id.list);
        fillDataFromNet();
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                new AlertDialogWrapper.Builder(mContext)
                        .setTitle("提示:")
                        .setMessage("修改成功后，将会重新进行登录并审核，确定是否修改？")
                        .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The type of the current adapter tells which list is showing.
                                // That decides whether the item is a Ldbh object or a unit string,
                                // and which field name is sent.
                                if(mListView.getAdapter() instanceof EditListAdapter){
                                    Ldbh ldbh = (Ldbh)mListView.getAdapter().getItem(position);
                                    // Only the numeric ldbh id is sent, converted to text; the
                                    // display name ldmc is not.
                                    updateUserData("ldbh", String.valueOf(ldbh.ldbh));
                                }else{
                                    String unit = (String)mListView.getAdapter().getItem(position);
                                    updateUserData("dybh", unit);
                                }
                            }
                        })
                        .setPositiveButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).create().show();
            }
        });
    }

    private void fillDataFromNet(){
        // The query uses the stored user's uid. An invalid result shows the server message and
        // leaves the list empty.
        AsyncHttpHelper.get("api/get_ldbh.ashx?ukey=" + User.getUserFromDb().uid, null, new ProgressResponseHandler(mContext, "正在获取") {
            @Override
            public void onResponseString(String responseString) {
                Ldbh.LdbhResult ldbhResult = GsonUtils.fromJson(responseString, Ldbh.LdbhResult.class);
                if(ldbhResult!=null){
                    if(!ldbhResult.isValid()){
                        Toast.makeText(mContext, ldbhResult.message, Toast.LENGTH_LONG).show();
                    }else{
                        // The unit mode requires the "ldbh" extra, since equals is called on it in
                        // the loop below.
                        if(getIntent().getStringExtra("title").equals("单元号")){
                            String ldbh = getIntent().getStringExtra("ldbh");
                            Log.d(TAG, "ldbh=" + ldbh);
                            int count = 0;
                            // Ids are compared as strings because the extra is text. If several
                            // entries match, the last one wins. If none match, count stays 0 and
                            // the unit list is empty.
                            for(int i=0; i<ldbhResult.list.size(); i++){
                                if(ldbh.equals(String.valueOf(ldbhResult.list.get(i).ldbh))){
                                    count = ldbhResult.list.get(i).unitcount;
                                }
                            }

                            List<String> unitcountList = new ArrayList<String>();
                            // Builds the unit labels from 1 to count. For example, unitcount 3
                            // gives "1", "2" and "3", shown as "1单元", "2单元" and "3单元".
                            for(int i=0; i<count; i++){
                                String unit = String.valueOf(i+1);
                                unitcountList.add(unit);
                            }
                            EditList2Adapter adapter = new EditList2Adapter(mContext, unitcountList);
                            mListView.setAdapter(adapter);
                        }else {
                            EditListAdapter adapter = new EditListAdapter(mContext, ldbhResult.list);
                            mListView.setAdapter(adapter);
                        }
                    }
                }
            }
        });
    }

    private void updateUserData(final String key, final String data){
        RequestParams params = new RequestParams();
        params.put("ukey", User.getUserFromDb().uid);
        // Sends only ukey and the one chosen field, without an xmid.
        params.put(key, data);

        AsyncHttpHelper.post("Account/UserUpdate.ashx", params, new ProgressResponseHandler(mContext){
            @Override
            public void onResponseString(String responseString) {
                BaseModel baseModel = GsonUtils.fromJson(responseString, BaseModel.class);
                if(baseModel!=null){
                    if(baseModel.isValid()){
                        Toast.makeText(mContext, "修改成功", Toast.LENGTH_LONG).show();
                        // Every successful change here forces a fresh login. The stored user is
                        // removed at once, and the 1000 ms delay lets the toast show before
                        // LoginActivity opens with FLAG_ACTIVITY_CLEAR_TOP.
                        User.deleteUser();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(mContext, LoginActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                finish();
                            }
                        }, 1000);
                    }else{
                        Toast.makeText(mContext, "" + baseModel.message, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * View holder shared by both adapters. It is stored in the row's tag, so recycled rows skip
     * findViewById.
     */
    private class Holder{
        public TextView text;
    }

    private class EditListAdapter extends BaseListAdapter{

        public EditListAdapter(Context context, List list){
            super(context, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            if(convertView==null){
                convertView = mInflater.inflate(R.layout.item_edit_text, parent, false);
                holder = new Holder();
                holder.text = (TextView)convertView.findViewById(R.id.text);
                convertView.setTag(holder);
            }else{
                holder = (Holder)convertView.getTag();
            }

            // Items are cast to Ldbh, so this adapter must be given the Ldbh list from the server.
            Ldbh item = (Ldbh)getItem(position);
            holder.text.setText(item.ldmc);
            return convertView;
        }
    }

    private class EditList2Adapter extends BaseListAdapter{

        public EditList2Adapter(Context context, List list){
            super(context, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            if(convertView==null){
                convertView = mInflater.inflate(R.layout.item_edit_text, parent, false);
                holder = new Holder();
                holder.text = (TextView)convertView.findViewById(R.id.text);
                convertView.setTag(holder);
            }else{
                holder = (Holder)convertView.getTag();
            }

            String item = (String)getItem(position);
            // Items are plain unit number strings; the suffix is added only for display.
            holder.text.setText(item+"单元");
            return convertView;
        }
    }
}
