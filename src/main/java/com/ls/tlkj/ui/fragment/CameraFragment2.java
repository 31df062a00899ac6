/*
 * Lets the user write a post with a title, content, a type fetched from the server and any images
 * in the inherited mSelectPath list, then sends it in two stages. onActivityCreated wires the
 * views and loads the type list into mTypeList, whose first entry becomes the default selection
 * held in mCurrentPosition. Pressing the commit button posts the text fields first. Only when that
 * reply has code "1" does the fragment read a targetid from it and upload each image separately,
 * tagged with that targetid. The fields photoCount and threadCount are shared by every upload
 * callback: they are reset before the uploads start and count completions, so the home screen is
 * shown after the last image finishes.
 */
package com.ls.tlkj.ui.fragment;

import android.app.ProgressDialog;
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
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.loopj.android.http.RequestParams;
import com.ls.tlkj.R;
import com.ls.tlkj.async.AsyncHttpHelper;
import com.ls.tlkj.async.HandyResponseHandler;
import com.ls.tlkj.async.ProgressResponseHandler;
import com.ls.tlkj.data.PreferenceManager;
import com.ls.tlkj.data.model.BaseModel;
import com.ls.tlkj.data.model.User;
import com.ls.tlkj.ui.activity.ComplainActivity;
import com.ls.tlkj.ui.activity.HomeActivity;
import com.ls.tlkj.util.GsonUtils;
import com.ls.tlkj.util.ImageCompressUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import me.nereo.multi_image_selector.MainFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraFragment2 extends MainFragment {
    public static final int REQUEST_CODE_TAKE_PICTURE = 1000;
    public static final int REQUEST_CODE_ATTACH_PICTURE = 2000;

    private EditText mTitleEdit;
    private EditText mContentEdit;
    private TextView mTypeTev;
    private Button mButton;
    /**
     * Types received from the server. It stays null until fillDataFromNet gets a valid reply, and
     * the picker refuses to open while it is null or empty.
     */
    private List<Type> mTypeList;
    /**
     * Index into mTypeList of the chosen type. It is set to 0 when the list loads and to the
     * tapped row in the picker, and uploadDataFromNet reads it to send that type's id.
     */
    private int mCurrentPosition;

    /**
     * Set to 1 while the title box (mBtnCount1) or the content box (mBtnCount2) holds text, and 0
     * otherwise. The commit button turns colorPrimary only when both are 1. The colour is only a
     * hint, because the click handler checks the text again.
     */
    private int mBtnCount1 = 0;
    private int mBtnCount2 = 0;
    private static final String TAG = "CameraFragment";
    private ProgressDialog mProgressDialog;
    /**
     * Counts finished image uploads in the current submission. It is compared with photoCount,
     * which holds the image count minus one, so the last completion is the one that finds them
     * equal.
     */
    private int threadCount = 0;
    private int photoCount;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_camera2, container, false);
    }

    /**
     * Views are looked up here rather than in onCreateView because initViews reads getView(),
     * which is set only after onCreateView has returned. The type request starts once the
     * listeners are in place.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        mProgressDialog = new ProgressDialog(getActivity());
        fillDataFromNet();
    }

    private void initViews() {
        mButton = (Button) getView().findViewById(R.id.commit);
        mTypeTev = (TextView) getView().findViewById(R.id.type);
        mContentEdit = (EditText) getView().findViewById(R.id.content);
        mTitleEdit = (EditText) getView().findViewById(R.id.title);

        // 选择类型操作
        mTypeTev.setOnClickListener(new View.OnClickListener() {
            // Picker rows are built from each type's title in list order, so a row index equals a
            // list index and can be stored directly in mCurrentPosition.
            @Override
            public void onClick(View v) {
                if (mTypeList == null || mTypeList.size() == 0) {
					Toast.makeText(getActivity(), "未获取到类型...", Toast.LENGTH_LONG).show();
					return;
				}
                final String arr[] = new String[mTypeList.size()];
                for (int i = 0; i < mTypeList.size(); i++) {
                    arr[i] = mTypeList.get(i).title;
                }
                new AlertDialogWrapper.Builder(getActivity())
                        .setTitle("选择类型:")
                        .setItems(arr, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The "投诉建议" entry is never selected. It opens ComplainActivity
                                // and leaves the shown type and mCurrentPosition unchanged.
                                if (arr[which].equals("投诉建议")) {
                                    Intent complainIntent = new Intent(getActivity(), ComplainActivity.class);
                                    complainIntent.putExtra("title", "投诉建议");
                                    startActivity(complainIntent);
                                } else {
                                    mTypeTev.setText(arr[which]);
                                    mCurrentPosition = which;
                                }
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

            // Runs on every edit of the title. An empty box drops the flag back to 0, so deleting
            // all the text greys the button again.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    mBtnCount1 = 1;
                } else {
                    mBtnCount1 = 0;
                }

                if (mBtnCount1 ==1 && mBtnCount2 == 1){
                    mButton.setBackgroundResource(R.color.colorPrimary);
                }else {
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

            // Mirrors the title watcher for the content box: it updates mBtnCount2 and recomputes
            // the same combined colour.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    mBtnCount2 = 1;
                } else {
                    mBtnCount2 = 0;
                }

                if (mBtnCount1 ==1 && mBtnCount2 == 1){
                    mButton.setBackgroundResource(R.color.colorPrimary);
                }else {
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

                // Each selected path is logged before validation, so the paths are logged even
                // when the submission is then rejected.
                for (int i=0;i<mSelectPath.size();i++){
                    String path = mSelectPath.get(i);
                    Log.d(TAG, "path=" + path);
                }

                // Title and content must both be non-empty before anything is sent. The type is
                // not checked here, since uploadDataFromNet leaves out bordid when no types
                // loaded.
                if (TextUtils.isEmpty(mTitleEdit.getText().toString())
                        || TextUtils.isEmpty(mContentEdit.getText().toString())) {
                    Toast.makeText(getActivity(), "标题或者内容不能为空...", Toast.LENGTH_LONG).show();
                    return;
                }
                uploadDataFromNet();
            }
        });
    }

    private void fillDataFromNet() {
        // Called once, when the fragment's activity is created. A reply that fails isValid shows
        // the server's message and leaves mTypeList as it was, and a null parse result is ignored.
        AsyncHttpHelper.get("api/get_linqbbstype.ashx", null,
                new ProgressResponseHandler(getActivity()) {
                    @Override
                    public void onResponseString(String responseString) {
                        Log.d(TAG, "" + responseString);
                        Type.TypeResult typeResult = GsonUtils.fromJson(responseString, Type.TypeResult.class);
                        if (typeResult != null) {
                            if (!typeResult.isValid()) {
								Toast.makeText(getActivity(), typeResult.message, Toast.LENGTH_LONG).show();
							} else {

								// The list is stored even when it is empty. In that case the type
								// label keeps its layout text and the picker shows the "no types"
								// toast.
								mTypeList = typeResult.list;
								if (mTypeList != null && mTypeList.size() > 0) {
									mTypeTev.setText(mTypeList.get(0).title);
                                    mCurrentPosition = 0;
								}
							}
						}
                    }
                });
    }

    private void uploadDataFromNet() {
        String title = mTitleEdit.getText().toString();
        String content = mContentEdit.getText().toString();
        RequestParams params = new RequestParams();
        params.put("ukey", User.getUserFromDb().uid);
        params.put("xmid", PreferenceManager.getXMID(getActivity()));
        // bordid is sent only when types are loaded, and it takes the id of the entry at
        // mCurrentPosition.
        if (mTypeList != null && mTypeList.size() > 0) {
            params.put("bordid", mTypeList.get(mCurrentPosition).id);
        }
        params.put("title", title);
        params.put("content", content);

        // 传递都信息行
        AsyncHttpHelper.post("api/post_linqbbs_add.ashx", params,
                new HandyResponseHandler() {
                    @Override
                    public void onResponseString(String responseString) {
                        if (!TextUtils.isEmpty(responseString)) {
                            JSONObject response = null;
                            try {
                                response = new JSONObject(responseString);
                                // Success is signalled by the string code "1". Any other code
                                // shows the server's message, and no images are sent.
                                if (response.optString("code").equals("1")) {

                                    // Each element of result overwrites targetid, so the id in the
                                    // last element is the one used. An empty array leaves it as
                                    // the empty string.
                                    JSONArray jsonArray = response.optJSONArray("result");
                                    String targetid = "";
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                                        targetid = jsonObject.optString("targetid");
                                    }

                                    // With no images the post is already complete, so the fragment
                                    // reports success and goes straight to the home screen instead
                                    // of starting uploads.
                                    int size = mSelectPath.size();
                                    if (size == 0) {
                                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                            mProgressDialog.cancel();
                                        }
                                        Toast.makeText(getActivity(), "发送成功...", Toast.LENGTH_LONG).show();
                                        switchToHomeFragment();
                                        return;
                                    }
                                    // photoCount is the index of the last upload, not the total.
                                    // With 3 images it is 2, and the completions find threadCount
                                    // at 0, 1 and then 2, so the third one matches. threadCount is
                                    // reset here so that counts from an earlier submission do not
                                    // carry over.
                                    photoCount = size - 1;
                                    threadCount = 0;

                                    // When isYuantu is true, each path is uploaded as it stands.
                                    // Otherwise ImageCompressUtils.getFile turns it into a file
                                    // whose absolute path is uploaded instead. All uploads start
                                    // in this loop and may finish in any order.
                                    if (isYuantu) {
                                        for (int i = 0; i < mSelectPath.size(); i++) {
                                            String s = mSelectPath.get(i);
                                            uploadFilesWithIon(targetid, s);
                                            Log.d(TAG, targetid + "....." + s);
                                        }
                                    } else {
                                        for (int i = 0; i < mSelectPath.size(); i++) {
                                            String s = mSelectPath.get(i);
                                            File file = ImageCompressUtils.getFile(getActivity(), s);
                                            String absolutePath = file.getAbsolutePath();
                                            uploadFilesWithIon(targetid, absolutePath);
                                            Log.d(TAG, "压缩后的+++" + targetid + "....." + absolutePath);
                                        }
                                    }

                                } else {
                                    String message = response.optString("message");
                                    Toast.makeText(getActivity(), "" + message, Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }

                    // A transport failure shows a network toast and cancels mProgressDialog if it
                    // is showing. No images are uploaded.
                    @Override
                    public void onResponseFailure(String responseString) {
                        Toast.makeText(getActivity(), "请检查网络连接...", Toast.LENGTH_LONG).show();
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.cancel();
                        }
                    }
                });
    }

    private void switchToHomeFragment() {
        // The host must be a HomeActivity, or the cast throws. The null and isAdded checks skip
        // the switch once the fragment has left its activity.
        HomeActivity homeActivity = (HomeActivity) getActivity();
        if (homeActivity !=null && isAdded()) {
            homeActivity.addFragment(2,true);
            // 切换到首页后刷新数据
            HomeFragment homeFragment = (HomeFragment) homeActivity.getSupportFragmentManager().getFragments().get(0);
            if (homeFragment != null) {
                homeFragment.fillDataFromNet();
            }
        }
    }

    /*异步图片上传*/
    private void uploadFilesWithIon(String targetid, String filePath) {
        // Each image gets its own horizontal progress dialog. Ion updates it through
        // uploadProgressDialog, and the callback cancels it when that upload completes.
        final ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.show();
        // The multipart body repeats ukey and xmid, adds the post's targetid and attaches the file
        // under the LinqBbsImg field.
        Ion.with(this)
                .load("POST", AsyncHttpHelper.getAbsoluteUrl("Account/UserUpload.ashx"))
                .setLogging("Ion", Log.VERBOSE)

                .uploadProgressDialog(dialog)
                .setMultipartParameter("ukey", User.getUserFromDb().uid)
                .setMultipartParameter("xmid",PreferenceManager.getXMID(getActivity()))
                .setMultipartParameter("targetid", targetid)
                .setMultipartFile("LinqBbsImg", "application/octet-stream", new File(filePath))
                .asString()

                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        Log.d(TAG, "onCompleted  result=" + result);
                        dialog.cancel();
                        // An image counts as sent only when there was no exception, the body
                        // parses and BaseModel.isValid passes. Each image shows its own success or
                        // failure toast.
                        BaseModel sent = e == null ? GsonUtils.fromJson(result, BaseModel.class) : null;
                        Toast.makeText(getActivity(), sent != null && sent.isValid() ? "发送成功..." : "发送失败...", Toast.LENGTH_LONG).show();
                        // threadCount rises on every completion, failed or not, so the screen
                        // switches home after the last upload ends even if some failed. The
                        // comparison uses the value from before the increment.
                        if (threadCount++ == photoCount) {
                            switchToHomeFragment();
                        }
                    }
                });
    }

    /**
     * Uploads one image through AsyncHttpHelper instead of Ion, with the same multipart fields. A
     * file that cannot be opened is logged and returns early without touching threadCount.
     */
    private void uploadFiles(String targetid, String filePath) {
        RequestParams params = new RequestParams();
        params.put("ukey",User.getUserFromDb().uid);
        params.put("xmid",PreferenceManager.getXMID(getActivity()));
        params.put("targetid", targetid);

        try {
            params.put("LinqBbsImg", new File(filePath), "application/octet-stream");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }
        // Marking the entity repeatable lets the HTTP client resend the body if the request is
        // retried.
        params.setHttpEntityIsRepeatable(true);
        // 禁止自动转化成json格式
        params.setUseJsonStreamer(false);
        // 传递图片文件信息行
        AsyncHttpHelper.post("Account/UserUpload.ashx", params,
                new HandyResponseHandler() {
                    @Override
                    public void onResponseString(String responseString) {
                        try {
                            JSONObject response = new JSONObject(responseString);
                            // Here the counter is compared before it is incremented, and only on
                            // success. With photoCount 2, the successes see 0, 1 and then 2, so
                            // the third one finishes. A reply with another code shows its message
                            // and is not counted, so the finish never fires if any image is
                            // rejected.
                            if (response.optString("code").equals("1")) {
                                if (threadCount == photoCount) {
                                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                        mProgressDialog.cancel();
                                    }
                                    switchToHomeFragment();
                                    Toast.makeText(getActivity(), "发送成功...", Toast.LENGTH_LONG).show();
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
                        }
                    }

                    // Network failures are not counted either. They only toast and cancel
                    // mProgressDialog.
                    @Override
                    public void onResponseFailure(String responseString) {
                        Toast.makeText(getActivity(), "请检查网络连接...", Toast.LENGTH_LONG).show();
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.cancel();
                        }
                    }
                });
    }

    /**
     * Gson model of one type entry: the picker shows title, and the post sends id.
     */
    public class Type {
        public String id;
        public String name;
        public String title;

        /**
         * Wraps the type reply. The JSON key result fills list, while validity and message come
         * from BaseModel.
         */
        public class TypeResult extends BaseModel {
            @SerializedName("result")
            public List<Type> list;
        }
    }
}
