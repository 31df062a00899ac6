/*
 * Form screen for posting a titled text entry with a chosen type and optional images.
 * onActivityCreated wires the views in initViews, then fetches the type list, and the first type
 * is preselected when it arrives. Tapping the type label opens a picker dialog. Two text watchers
 * colour the submit button according to whether both fields have text. Submitting posts the form;
 * on code "1" it reads a targetid and uploads each image selected through MainFragment. A shared
 * counter compares successful uploads with photoCount to decide when to close the activity.
 */
package com.ls.tlkj.ui.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.google.gson.annotations.SerializedName;
import com.loopj.android.http.RequestParams;
import com.ls.tlkj.R;
import com.ls.tlkj.async.AsyncHttpHelper;
import com.ls.tlkj.async.HandyResponseHandler;
import com.ls.tlkj.async.ProgressResponseHandler;
import com.ls.tlkj.data.PreferenceManager;
import com.ls.tlkj.data.model.BaseModel;
import com.ls.tlkj.data.model.User;
import com.ls.tlkj.util.GsonUtils;
import com.ls.tlkj.util.ImageCompressUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import me.nereo.multi_image_selector.MainFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PraiseFragment extends MainFragment {
    public static final int REQUEST_CODE_TAKE_PICTURE = 1000;
    public static final int REQUEST_CODE_ATTACH_PICTURE = 2000;

    private static final String TAG = "ComplainFragment";

    private TextView mTypeTev;
    private EditText mTitleEdit;
    private EditText mContentEdit;
    private Button mButton;

    /**
     * Stays null until the type request answers; mCurrentPosition indexes into it and is used by
     * uploadDataFromNet.
     */
    private List<Type> mTypeList;
    private int mCurrentPosition;

    /**
     * photoCount is the index of the last image (size - 1), and threadCount counts successes
     * before the final one. Example: with 3 images, photoCount is 2. The first two successes raise
     * threadCount to 1 and then 2, and the third sees 2 == 2 and closes the screen. Any success
     * counts, whichever file it belongs to.
     */
    private int photoCount;
    private int threadCount = 0;

    /**
     * Each flag is 1 when its field (title or content) has text; the button turns primary only
     * when both are 1.
     */
    private int mBtnCount1 = 0;
    private int mBtnCount2 = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_praise, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initViews();
        fillDataFromNet();
    }

    private void initViews(){
        mButton = (Button)getView().findViewById(R.id.commit);
        mTypeTev = (TextView)getView().findViewById(R.id.type);
        mTitleEdit = (EditText)getView().findViewById(R.id.title);
        mContentEdit = (EditText)getView().findViewById(R.id.content);

        mTypeTev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The type list has not arrived yet, or came back empty.
                if (mTypeList == null || mTypeList.size() == 0){
                    Toast.makeText(getActivity(), "未获取到类型...", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Items are built in list order, so the dialog's which index also indexes
                // mTypeList.
                final String[] arr = new String[mTypeList.size()];
                for (int i = 0; i < mTypeList.size(); i++){
                    Type repType = mTypeList.get(i);
                    arr[i] = repType.name;
                }

                AlertDialogWrapper.Builder b = new AlertDialogWrapper.Builder(getActivity()).setTitle("选择类型:")
                        .setItems(arr, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                mTypeTev.setText(arr[which]);
                                // Remembers the choice so the upload sends this type's name.
                                mCurrentPosition = which;
                            }
                        })
                        .setNegativeButton("", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                b.create().show();
            }
        });

        mTitleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0){
                    mBtnCount1 = 1;
                }else {
                    mBtnCount1 = 0;
                }

                // Each watcher updates its own flag and then tests both, so the fields can be
                // filled in any order.
                if (mBtnCount1 == 1 && mBtnCount2 == 1){
                    mButton.setBackgroundResource(R.color.colorPrimary);
                }else{
                    mButton.setBackgroundResource(R.color.light_gray);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mContentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0){
                    mBtnCount2 = 1;
                }else {
                    mBtnCount2 = 0;
                }

                if (mBtnCount1 == 1 && mBtnCount2 == 1){
                    mButton.setBackgroundResource(R.color.colorPrimary);
                }else{
                    mButton.setBackgroundResource(R.color.light_gray);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only logs the selected image paths.
                for (int i = 0; i < mSelectPath.size(); i++){
                    String path = mSelectPath.get(i);
                    Log.d(TAG, "path="+path);
                }

                // The button colour is visual only; this check is what stops an empty title or
                // content from being sent.
                if (TextUtils.isEmpty(mTitleEdit.getText().toString()) || TextUtils.isEmpty(mContentEdit.getText().toString())) {
                    Toast.makeText(getActivity(), "标题或者内容不能为空...", Toast.LENGTH_SHORT).show();
                    return;
                }

                uploadDataFromNet();
            }
        });
    }

    private void fillDataFromNet() {
        AsyncHttpHelper.get("api/get_SuggestionType.ashx", null, new HandyResponseHandler() {
            @Override
            public void onResponseString(String responseString) {
                Type.TypeResult typeResult = GsonUtils.fromJson(responseString, Type.TypeResult.class);
                if (typeResult != null) {
                    if (!typeResult.isValid()) {
                        Toast.makeText(getActivity(), typeResult.message, Toast.LENGTH_LONG).show();
                    } else {
                        // Preselects the first type so a post carries a type even if the dialog is
                        // never opened.
                        mTypeList = typeResult.list;
                        if (mTypeList != null && mTypeList.size() > 0) {
                            mTypeTev.setText(mTypeList.get(0).name);
                            mCurrentPosition = 0;
                        }
                    }
                }
            }
        });
    }

    private void uploadDataFromNet(){
        String title = mTitleEdit.getText().toString();
        String content = mContentEdit.getText().toString();
        RequestParams params = new RequestParams();
        // ukey is the stored user's uid and xmid comes from preferences; uploadFiles sends the
        // same pair.
        params.put("ukey", User.getUserFromDb().uid);
        params.put("xmid", PreferenceManager.getXMID(getActivity()));
        params.put("bordid", "1a317cb7-e8c5-4b10-950d-68d5e40b1c18");
        // The type parameter is left out when no type list was loaded.
        if (mTypeList != null && mTypeList.size() > 0) {
            params.put("type", mTypeList.get(mCurrentPosition).name);
        }
        params.put("title", title);
        params.put("content", content);

        AsyncHttpHelper.post("api/post_linqbbs_add.ashx", params, new ProgressResponseHandler(getActivity(), "正在提交..") {
            @Override
            public void onResponseString(String responseString) {
                if (!TextUtils.isEmpty(responseString)) {
                    try {
                        JSONObject obj = new JSONObject(responseString);
                        String code = obj.optString("code");
                        // optString turns a numeric code into text, so a JSON 1 also matches "1".
                        if (code.equals("1")) {
                            JSONArray ja = obj.optJSONArray("result");
                            // Keeps the targetid of the last element in "result"; an empty array
                            // leaves it "".
                            String targetid = "";
                            for (int i = 0; i < ja.length(); i++) {
                                JSONObject jo = ja.getJSONObject(i);
                                targetid = jo.optString("targetid");
                            }
                            int size = mSelectPath.size();

                            // With no images selected, the post alone is a success and closes the
                            // screen.
                            if (size == 0) {
                                Toast.makeText(getActivity(), "发送成功...", Toast.LENGTH_LONG).show();
                                getActivity().finish();
                            } else {
                                photoCount = size - 1;
                                threadCount = 0;
                                // When isYuantu is set, the selected paths are uploaded as they
                                // are. Otherwise each path goes through ImageCompressUtils.getFile
                                // and the resulting file's path is sent.
                                if (isYuantu) {
                                    for (int i = 0; i < mSelectPath.size(); i++) {
                                        String path = mSelectPath.get(i);
                                        // All uploads start at once, and their responses may come
                                        // back in any order.
                                        uploadFiles(targetid, path);
                                    }
                                } else {
                                    for (int i = 0; i < mSelectPath.size(); i++) {
                                        String path = mSelectPath.get(i);
                                        String compressedPath = ImageCompressUtils.getFile(getActivity(), path).getAbsolutePath();
                                        uploadFiles(targetid, compressedPath);
                                    }
                                }
                            }
                        } else {
                            // For any code other than "1", the server message is shown and the
                            // screen stays open.
                            String msg = obj.optString("message");
                            Toast.makeText(getActivity(), "" + msg, Toast.LENGTH_LONG).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Uploads one image as the multipart field LinqBbsImg, tied to the post by targetid. If the
     * file cannot be opened, the error is logged and nothing is sent, so that image never adds to
     * threadCount.
     */
    private void uploadFiles(String targetid, String local) {
        RequestParams params = new RequestParams();
        params.put("ukey", User.getUserFromDb().uid);
        params.put("xmid", PreferenceManager.getXMID(getActivity()));
        params.put("targetid", targetid);
        try {
            params.put("LinqBbsImg", new File(local), "application/octet-stream");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }
        // The body is marked repeatable so the library can resend it, and JSON streaming is off so
        // the file goes as multipart.
        params.setHttpEntityIsRepeatable(true);
        params.setUseJsonStreamer(false);
        AsyncHttpHelper.post("Account/UserUpload.ashx", params, new HandyResponseHandler() {
            @Override
            public void onResponseString(String responseString) {
                try {
                    JSONObject obj = new JSONObject(responseString);
                    String code = obj.optString("code");
                    if (code.equals("1")) {
                        // The success that finds threadCount equal to photoCount closes the
                        // activity. A failure shows the message and is not counted.
                        if (threadCount == photoCount) {
                            Toast.makeText(getActivity(), "发送成功...", Toast.LENGTH_LONG).show();
                            getActivity().finish();
                        } else {
                            threadCount++;
                        }
                        Log.d(TAG, "count=" + threadCount);

                    } else {
                        String msg = obj.optString("message");
                        Toast.makeText(getActivity(), "" + msg, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Only passes the result on to MainFragment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Gson fills these fields from each object in the "result" array; only name is read here.
     */
    public class Type{
        public String id;
        public String name;
        public String title;

        /**
         * Wraps the "result" array of types; message and isValid come from BaseModel.
         */
        public class TypeResult extends BaseModel {
            @SerializedName("result")
            public List<Type> list;
        }
    }
}
