/*
 * Lets the user file a complaint with optional images. It loads a list of types from the server
 * and lets the user pick one in a dialog. It then posts the type name, title and content, and
 * after that uploads each image in the inherited mSelectPath, one request per file, tagged with
 * the targetid the post returns. The screen closes when the post succeeds with no images, or when
 * as many image uploads have replied with success as there are images. threadCount and photoCount
 * are shared between the post reply and the per-image replies to tell which successful reply is
 * the last one.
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

public class ComplainFragment extends MainFragment {

    public static final int REQUEST_CODE_TAKE_PICTURE = 1000;
    public static final int REQUEST_CODE_ATTACH_PICTURE = 2000;

    private static final String TAG = "ComplainFragment";

    private TextView mTypeTev;
    private EditText mTitleEdit;
    private EditText mContentEdit;
    private Button mButton;

    private List<Type> mTypeList;

    /**
     * Counts successful image replies. Each reply compares it with photoCount before incrementing,
     * so the reply that finds the two equal is the last one.
     */
    private int threadCount = 0;
    /**
     * Index of the last image: the selection size minus one, set just before a batch starts. With
     * 3 images it is 2, so the third successful reply finds threadCount at 2 and closes the
     * screen.
     */
    private int photoCount;  //执行上传任务的数目

    /**
     * Set to 1 while the title is nonempty and 0 otherwise. Together with mBtnCount2 it only
     * decides the button's background; clicks still go through the empty check in the click
     * handler.
     */
    private int mBtnCount1=0;   //标题计数
    private int mBtnCount2=0;   //编辑计数

    /**
     * Index into mTypeList of the chosen type. It starts at 0, is reset to 0 when the list loads,
     * and is read when the post is built.
     */
    private int mCurrentPosition; //当前选择item position

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_complain, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The views must be bound before fillDataFromNet runs, because its reply writes the first
        // type name into mTypeTev.
        initViews();
        fillDataFromNet();
    }


    private void initViews() {
        mButton = (Button) getView().findViewById(R.id.commit);

        mTypeTev = (TextView) getView().findViewById(R.id.type);
        mTitleEdit = (EditText) getView().findViewById(R.id.title);
        mContentEdit = (EditText) getView().findViewById(R.id.content);

        mTypeTev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing can be chosen before the type request has returned, or when it returned
                // no types.
                if (mTypeList == null || mTypeList.size() == 0) {
                    Toast.makeText(getActivity(), "未获取到类型...", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The dialog takes a plain array of names whose indexes match mTypeList, so the
                // picked index can be stored directly as mCurrentPosition.
                final String[] arr = new String[mTypeList.size()];
                for (int i = 0; i < mTypeList.size(); i++) {
                    arr[i] = mTypeList.get(i).name;
                }
                new AlertDialogWrapper.Builder(getActivity())
                        .setTitle("选择类型:")
                        .setItems(arr, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mTypeTev.setText(arr[which]);
                                mCurrentPosition = which;
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create().show();
            }
        });

        mTitleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each watcher updates only its own flag, then both check the pair. The button
                // therefore shows the primary colour only while title and content are both
                // nonempty, and clearing either turns it gray.
                if (s.length() > 0) {
                    mBtnCount1 = 1;
                } else {
                    mBtnCount1 = 0;
                }

                if (mBtnCount1 == 1 && mBtnCount2 == 1) {
                    mButton.setBackgroundResource(R.color.colorPrimary);
                } else {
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
                if (s.length() > 0) {
                    mBtnCount2 = 1;
                } else {
                    mBtnCount2 = 0;
                }

                if (mBtnCount1 == 1 && mBtnCount2 == 1) {
                    mButton.setBackgroundResource(R.color.colorPrimary);
                } else {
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
                // Only logs the selected image paths; nothing is sent here.
                for (int i = 0; i < mSelectPath.size(); i++) {
                    String path = mSelectPath.get(i);
                    Log.d(TAG, "path=" + path);
                }

                // Both fields must be nonempty before the post is sent. Whitespace-only text
                // passes, since TextUtils.isEmpty looks only at length.
                if (TextUtils.isEmpty(mTitleEdit.getText().toString()) || TextUtils.isEmpty(mContentEdit.getText().toString())) {
                    Toast.makeText(getActivity(), "地点或者内容不能为空...", Toast.LENGTH_SHORT).show();
                } else {
                    uploadDataFromNet();
                }
            }
        });
    }

    /**
     * Fetches the selectable types once and, on success, stores the list and preselects its first
     * entry. A reply that parses to null is ignored without a message, and an invalid one shows
     * the server message.
     */
    private void fillDataFromNet() {
        AsyncHttpHelper.get("api/get_SuggestionType.ashx", null, new HandyResponseHandler() {
            @Override
            public void onResponseString(String responseString) {
                Type.TypeResult typeResult = GsonUtils.fromJson(responseString, Type.TypeResult.class);

                if (typeResult != null) {

                    if (!typeResult.isValid()) {
                        Toast.makeText(getActivity(), typeResult.message, Toast.LENGTH_LONG).show();
                    } else {
                        // The list is stored even when empty, and the click handlers then still
                        // report that no types were received.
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

    /**
     * Without a loaded type list only a toast is shown. Only a response whose "code" is the string
     * "1" counts as success.
     */
    private void uploadDataFromNet() {
        if (mTypeList == null || mTypeList.size() == 0) {
            Toast.makeText(getActivity(), "未获取到类型...", Toast.LENGTH_SHORT).show();
            return;
        }
        String title = mTitleEdit.getText().toString();
        String content = mContentEdit.getText().toString();

        RequestParams params = new RequestParams();
        params.put("ukey", User.getUserFromDb().uid);
        params.put("xmid", PreferenceManager.getXMID(getActivity()));
        // This bordid value is the same for every post sent from this screen.
        params.put("bordid", "1109252b-b895-4ec7-84d1-b0abf5cc14a9");
        // The type goes to the server by its name, looked up from the chosen index.
        params.put("type", mTypeList.get(mCurrentPosition).name);
        params.put("title", title);
        params.put("content", content);

        AsyncHttpHelper.post("api/post_linqbbs_add.ashx", params, new ProgressResponseHandler(getActivity(), "正在提交..") {
            @Override
            public void onResponseString(String responseString) {
                // An empty body is ignored without any message to the user.
                if (!TextUtils.isEmpty(responseString)) {
                    try {
                        JSONObject response = new JSONObject(responseString);
                        if (response.optString("code").equals("1")) {
                            String targetid = "";
                            // If the result array holds several objects, the loop keeps the
                            // targetid of the last one. An empty array leaves targetid empty, and
                            // that empty id is still sent with each image.
                            JSONArray jsonArray = response.optJSONArray("result");

                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject object = jsonArray.getJSONObject(i);
                                targetid = object.optString("targetid");
                            }

                            //如果没有上传图片，直接提示成功，关闭界面
                            int size = mSelectPath.size();
                            if (size == 0) {
                                Toast.makeText(getActivity(), "发送成功...", Toast.LENGTH_SHORT).show();
                                getActivity().finish();
                            } else {
                                // Both counters are set before any upload starts, because the
                                // upload replies read them. With 2 images, photoCount is 1: the
                                // first success raises threadCount to 1, and the second finds the
                                // two equal and closes the screen.
                                photoCount = size - 1;
                                threadCount = 0;
                                // isYuantu comes from MainFragment. When it is true the selected
                                // files are sent as chosen; otherwise each is first replaced by
                                // the file ImageCompressUtils.getFile returns for it.
                                if (isYuantu) {
                                    for (int i = 0; i < mSelectPath.size(); i++) {
                                        String filePath = mSelectPath.get(i);
                                        // Uploads start one after another without waiting, so
                                        // their replies can arrive in any order; only the number
                                        // of successes matters.
                                        uploadFiles(targetid, filePath);
                                    }
                                } else {
                                    for (int i = 0; i < mSelectPath.size(); i++) {
                                        String filePath = mSelectPath.get(i);
                                        String path = ImageCompressUtils.getFile(getActivity(), filePath).getAbsolutePath();
                                        uploadFiles(targetid, path);
                                    }
                                }
                            }
                        } else {
                            // Any code other than "1" shows the server's message, and no images
                            // are uploaded.
                            String message = response.optString("message");
                            Toast.makeText(getActivity(), "" + message, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A body that is not valid JSON ends in a generic failure toast.
                        Toast.makeText(getActivity(), "发送失败...", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }


    /**
     * One request per image. If the file is missing, no request is sent and the user is told, so
     * that image never counts toward completion.
     */
    private void uploadFiles(String targetid, String filePath) {
        RequestParams params = new RequestParams();
        params.put("ukey", User.getUserFromDb().uid);
        params.put("xmid", PreferenceManager.getXMID(getActivity()));
        params.put("targetid", targetid);

        try {
            params.put("LinqBbsImg", new File(filePath), "application/octet-stream");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "图片不存在...", Toast.LENGTH_LONG).show();
            return;
        }
        // A repeatable entity lets the HTTP client resend the body. Turning off the JSON streamer
        // makes the file go as a multipart form part.
        params.setHttpEntityIsRepeatable(true);
        params.setUseJsonStreamer(false);

        AsyncHttpHelper.post("Account/UserUpload.ashx", params, new HandyResponseHandler(){
            @Override
            public void onResponseString(String responseString) {
                try {
                    JSONObject response = new JSONObject(responseString);
                    if (response.optString("code").equals("1")) {
                        // A success reply either closes the screen, when it is the last one, or
                        // adds itself to the count. A failure code or an unparseable body leaves
                        // threadCount unchanged, so the screen then stays open after the other
                        // uploads finish.
                        if (threadCount == photoCount) {
                            Toast.makeText(getActivity(), "发送成功...", Toast.LENGTH_LONG).show();
                            getActivity().finish();
                        } else {
                            threadCount++;
                        }
                        Log.d(TAG, "count=" + threadCount);

                    } else {
                        String message = response.optString("message");
                        Toast.makeText(getActivity(), "" + message, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "发送失败...", Toast.LENGTH_LONG).show();
                }
            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * One entry of the type list. Only name is read here, for the dialog and for the post.
     */
    public class Type {
        public String title;
        public String name;
        public String id;

        /**
         * Parse target for the type reply: the JSON "result" array fills list, and isValid and
         * message come from BaseModel.
         */
        public class TypeResult extends BaseModel {
            @SerializedName("result")
            public List<Type> list;
        }
    }
}
