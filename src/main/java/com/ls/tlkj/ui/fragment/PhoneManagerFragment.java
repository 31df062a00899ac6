/*
 * Shows a list of phone entries parsed from a JSON string held inside fillDataFromNet, with no
 * request made. onActivityCreated looks up the ListView and then calls fillDataFromNet. That
 * method parses the string with GsonUtils into a PhoneResult. If the result is not valid, it shows
 * the result's message; otherwise it hands the list to PhoneManagerAdapter. The adapter sorts the
 * rows by type and builds a SectionIndexer index, mapping each distinct type to the position of
 * its first row.
 */
package com.ls.tlkj.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.annotations.SerializedName;
import com.ls.tlkj.R;
import com.ls.tlkj.data.model.BaseModel;
import com.ls.tlkj.ui.adapter.BaseListAdapter;
import com.ls.tlkj.util.GsonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class PhoneManagerFragment extends BaseFragment{
    /**
     * Assigned in onActivityCreated before fillDataFromNet runs, because fillDataFromNet sets its
     * adapter.
     */
    private ListView listView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_phone_manager, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView() is the layout inflated in onCreateView; this lookup must come before
        // fillDataFromNet, or setAdapter would run on a null field.
        listView = (ListView)getView().findViewById(R.id.listView);
        fillDataFromNet();
    }

    private void fillDataFromNet(){
        String str = "{\"code\":1,\"message\":\"成功!\",\"result\":[{\"telid\":\"b3b8a097-ae97-4365-92c7-12461ccc25bd\",\"title\":\"2\",\"xmid\":1,\"yzzh\":\"12345\",\"status\":2,\"type\":\"快递\",\"telnum\":\"3\",\"opt\":\"\",\"optint\":0,\"mark\":\"\"},{\"telid\":\"afa85e77-e827-4f11-8bfc-183f80152ea7\",\"title\":\"4\",\"xmid\":1,\"yzzh\":\"12345\",\"status\":2,\"type\":\"快递\",\"telnum\":\"4\",\"opt\":\"\",\"optint\":0,\"mark\":\"\"},{\"telid\":\"50f3c8e3-f87f-4890-9527-1e1104db1157\",\"title\":\"物业\",\"xmid\":1,\"yzzh\":\"\",\"status\":1,\"type\":\"物业\",\"telnum\":\"13801234567\",\"opt\":\"\",\"optint\":0,\"mark\":\"物业电话mark\"},{\"telid\":\"b6f9159e-42a4-434e-945d-26cda3c3bac8\",\"title\":\"3\",\"xmid\":1,\"yzzh\":\"12345\",\"status\":2,\"type\":\"快递\",\"telnum\":\"3\",\"opt\":\"\",\"optint\":0,\"mark\":\"\"},{\"telid\":\"bb818fe0-50a0-4b9e-93c6-30fc5f3c06fd\",\"title\":\"333\",\"xmid\":1,\"yzzh\":\"12345\",\"status\":2,\"type\":\"收废品\",\"telnum\":\"333\",\"opt\":\"\",\"optint\":0,\"mark\":\"\"},{\"telid\":\"72489eec-52d8-490b-aa6b-5001a30b3d3d\",\"title\":\"12\",\"xmid\":1,\"yzzh\":\"12345\",\"status\":2,\"type\":\"开锁\",\"telnum\":\"12\",\"opt\":\"\",\"optint\":0,\"mark\":\"\"},{\"telid\":\"70c058b1-5d23-4870-b41f-56e8978a6ae1\",\"title\":\"2\",\"xmid\":1,\"yzzh\":\"12345\",\"status\":2,\"type\":\"快递\",\"telnum\":\"2\",\"opt\":\"\",\"optint\":0,\"mark\":\"\"},{\"telid\":\"3da7b241-56fe-42cf-a80a-76ad0d8fb91a\",\"title\":\"2\",\"xmid\":1,\"yzzh\":\"12345\",\"status\":2,\"type\":\"快递\",\"telnum\":\"1\",\"opt\":\"\",\"optint\":0,\"mark\":\"\"},{\"telid\":\"d5e8f081-4201-4b3d-9339-7a8a9f86ddc8\",\"title\":\"5\",\"xmid\":1,\"yzzh\":\"12345\",\"status\":2,\"type\":\"快递\",\"telnum\":\"5\",\"opt\":\"\",\"optint\":0,\"mark\":\"\"},{\"telid\":\"bfc80340-458c-4ce1-8a40-7bf41ada84c5\",\"title\":\"123123\",\"xmid\":1,\"yzzh\":\"12345\",\"status\":2,\"type\":\"开锁\",\"telnum\":\"123123123\",\"opt\":\"\",\"optint\":0,\"mark\":\"\"},{\"telid\":\"df519de9-714c-4a25-9643-7f2e8283b639\",\"title\":\"123123\",\"xmid\":1,\"yzzh\":\"12345\",\"status\":2,\"type\":\"定水\",\"telnum\":\"123123123\",\"opt\":\"\",\"optint\":0,\"mark\":\"\"},{\"telid\":\"1b0d27a9-a8ce-4095-b6d9-a07aebf0023c\",\"title\":\"123123\",\"xmid\":1,\"yzzh\":\"12345\",\"status\":2,\"type\":\"定水\",\"telnum\":\"123123123123123\",\"opt\":\"\",\"optint\":0,\"mark\":\"\"},{\"telid\":\"b62f8cb7-6ec7-4020-9731-c654d533fe71\",\"title\":\"12312312312\",\"xmid\":1,\"yzzh\":\"12345\",\"status\":2,\"type\":\"开锁\",\"telnum\":\"222222\",\"opt\":\"\",\"optint\":0,\"mark\":\"\"},{\"telid\":\"31a080b4-fac0-48c2-b322-cb25b69f02cf\",\"title\":\"123123123\",\"xmid\":1,\"yzzh\":\"12345\",\"status\":2,\"type\":\"开锁\",\"telnum\":\"123123123\",\"opt\":\"\",\"optint\":0,\"mark\":\"\"},{\"telid\":\"c1a20b93-2ddd-4ebb-884a-dc709bd21c75\",\"title\":\"222\",\"xmid\":1,\"yzzh\":\"12345\",\"status\":2,\"type\":\"收废品\",\"telnum\":\"222\",\"opt\":\"\",\"optint\":0,\"mark\":\"\"},{\"telid\":\"ee21e75f-0501-4b60-bb84-e66e7eb58dbf\",\"title\":\"22\",\"xmid\":1,\"yzzh\":\"12345\",\"status\":2,\"type\":\"收废品\",\"telnum\":\"33\",\"opt\":\"\",\"optint\":0,\"mark\":\"\"}]}";
        // The parsed result can be null, and then nothing is shown: there is no toast and no
        // adapter.
        Phone.PhoneResult result = GsonUtils.fromJson(str, Phone.PhoneResult.class);
        if (result != null) {
            // When the result is not valid, the server message is shown and the list keeps no
            // adapter.
            if (!result.isValid()) {
                Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
            } else {
                // result.list is the JSON "result" array, and the adapter sorts it in place by
                // type.
                PhoneManagerAdapter adapter = new PhoneManagerAdapter(getActivity(), result.list);
                listView.setAdapter(adapter);
            }
        }
    }

    /**
     * Gson fills these fields by matching their names to the keys of each object in the "result"
     * array.
     */
    private class Phone{
        String telid;
        String title;
        int xmid;
        String yzzh;
        int status;
        String type;
        String telnum;
        String opt;
        int optint;
        String mark;

        /**
         * Wraps the "result" array; message and isValid come from BaseModel.
         */
        public class PhoneResult extends BaseModel {
            @SerializedName("result")
            public List<Phone> list;
        }
    }

    private class PhoneManagerAdapter extends BaseListAdapter implements SectionIndexer
    {
        /**
         * Maps each type string to the index of its first row in the sorted mList.
         */
        private HashMap<String, Integer> alphaIndexer;

        /**
         * The distinct types in sorted order; index k here is section k for getPositionForSection.
         */
        private String[] sections;

        public PhoneManagerAdapter(final Context ctx, final List data)
        {
            super(ctx, data);
            // mList is the data kept by BaseListAdapter; when it is null, alphaIndexer and
            // sections stay null.
            if (mList != null) {
                // Rows are grouped by type, in the order of the sorted sections below.
                Collections.sort(mList, (a, b) -> ((Phone) a).type.compareTo(((Phone) b).type));
                alphaIndexer = new HashMap<String, Integer>();
                for (int i = 0; i < mList.size(); i++) {
                    // 记录每个类型第一次出现的位置
                    Phone phone = (Phone) mList.get(i);

                    // Only the first index of each type is kept; with the rows grouped, every row
                    // of a type follows it.
                    if (!alphaIndexer.containsKey(phone.type))
                            alphaIndexer.put(phone.type, i);
                }
                // Example: sorted types A, A, B give the indexer {A:0, B:2}; sorting its keys
                // gives sections [A, B]. The keys use the same String ordering as the row sort, so
                // sections[k] names the k-th group of rows.
                Set<String> sectionLetters = alphaIndexer.keySet();
                ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
                // list按字母排序
                Collections.sort(sectionList);
                // 创建数组并倒入list的内容
                sections = new String[sectionList.size()];
                sectionList.toArray(sections);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Views are looked up once per inflated row and kept in the tag, so recycled rows skip
            // findViewById.
            PhoneManagerHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_phone_manager, parent, false);
                holder = new PhoneManagerHolder();
                holder.text = (TextView) convertView.findViewById(R.id.text);
                holder.iconAdd = (ImageView)convertView.findViewById(R.id.icon_add);
                convertView.setTag(holder);
            } else {
                holder = (PhoneManagerHolder) convertView.getTag();
            }

            Phone phone = (Phone)getItem(position);
            // The row text is the type and telnum joined with no separator.
            holder.text.setText(phone.type + phone.telnum);

            return convertView;
        }

        @Override
        public Object[] getSections()
        {
            return sections;
        }

        @Override
        public int getPositionForSection(int section)
        {
            // Returns the first row of the section's type; with the example above, section 1 maps
            // to "B" and then to 2.
            return alphaIndexer.get(sections[section]);
        }

        @Override
        public int getSectionForPosition(int position)
        {
            return 1;
        }
    }

    /**
     * Holds the row views found at inflation, for reuse through the row's tag.
     */
    private class PhoneManagerHolder{
        ImageView iconAdd;
        TextView text;
    }
}
