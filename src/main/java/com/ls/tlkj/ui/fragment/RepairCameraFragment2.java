/*
 * Image-attachment child fragment nested in a RepairFragment. Its commit button asks the parent to
 * post the form. startUploadFiles takes the id of a created record and uploads every selected
 * image (from MainFragment), original or compressed depending on isYuantu. Successes are counted
 * as in PraiseFragment; the last one shows a toast and clears the parent's form through clearData.
 * setBtnColor lets a caller switch the button's colour.
 */
package com.ls.tlkj.ui.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.ls.tlkj.R;
import com.ls.tlkj.async.AsyncHttpHelper;
import com.ls.tlkj.async.HandyResponseHandler;
import com.ls.tlkj.data.PreferenceManager;
import com.ls.tlkj.data.model.User;
import com.ls.tlkj.util.ImageCompressUtils;

import java.io.File;
import java.io.FileNotFoundException;

import me.nereo.multi_image_selector.MainFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class RepairCameraFragment2 extends MainFragment {
    public static final int REQUEST_CODE_TAKE_PICTURE = 1000;
    public static final int REQUEST_CODE_ATTACH_PICTURE = 2000;

    private Button mCommitBut;
    private int photoCount;
    private int threadCount = 0;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // There is no onCreateView here, so the commit view comes from MainFragment's layout.
        mCommitBut = (Button)getView().findViewById(R.id.commit);
        mCommitBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast requires this fragment to sit inside a RepairFragment.
                RepairFragment fragment = (RepairFragment)getParentFragment();
                fragment.uploadDataFromNet();
            }
        });
    }

    /**
     * p of 0 makes the button primary and 1 makes it gray; any other value leaves it unchanged.
     */
    public void setBtnColor(int p){
        if (p == 0) {
            mCommitBut.setBackgroundResource(R.color.colorPrimary);
        } else if (p == 1) {
            mCommitBut.setBackgroundResource(R.color.light_gray);
        }
    }

    public void startUploadFiles(String targetid){
        int size = mSelectPath.size();

        // With no images, this reports success right away and does not call the parent's
        // clearData.
        if (size == 0) {
            Toast.makeText(getActivity(),"发送成功", Toast.LENGTH_SHORT).show();
        } else {
            // Example: 2 images give photoCount 1. The first success raises threadCount to 1, and
            // the second sees 1 == 1 and finishes.
            photoCount = size - 1;
            threadCount = 0;
            if (isYuantu) {
                for (int i = 0; i < mSelectPath.size(); i++) {
                    String path = mSelectPath.get(i);
                    uploadFiles(targetid, path);
                    Log.d("phototest", path);
                }
            }else{
                for (int i = 0; i < mSelectPath.size(); i++) {
                    String path = mSelectPath.get(i);
                    String compressedPath = ImageCompressUtils.getFile(getActivity(), path).getAbsolutePath();
                    uploadFiles(targetid, compressedPath);
                    Log.d("压缩phototest", compressedPath);
                }
            }
        }
    }

    /**
     * Uploads one image as multipart field repairimg. A file that cannot be opened is skipped,
     * with a toast, and never counted.
     */
    public void uploadFiles(String targetid, String local) {
        RequestParams params = new RequestParams();
        params.put("ukey", User.getUserFromDb().uid);
        params.put("xmid", PreferenceManager.getXMID(getActivity()));
        params.put("targetid", targetid);
        try {
            params.put("repairimg", new File(local), "application/octet-stream");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "图片不存在...", Toast.LENGTH_LONG).show();
            return;
        }
        params.setHttpEntityIsRepeatable(true);
        params.setUseJsonStreamer(false);
        AsyncHttpHelper.post("Account/UserUpload.ashx", params, new HandyResponseHandler() {
            @Override
            public void onResponseString(String responseString) {
                try {
                    JSONObject obj = new JSONObject(responseString);
                    String code = obj.optString("code");
                    if (code.equals("1")) {
                        // Only the final success clears the parent's form; earlier ones just
                        // count.
                        if (threadCount == photoCount) {
                            Toast.makeText(getActivity(), "发送成功...", Toast.LENGTH_LONG).show();
                            RepairFragment fragment = (RepairFragment)getParentFragment();
                            fragment.clearData();
                        } else {
                            threadCount++;
                        }
                        Log.d("RepairCameraFragment", "count=" + threadCount);

                    } else {
                        String msg = obj.optString("message");
                        Toast.makeText(getActivity(), "" + msg, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // A response that is not JSON shows a failure toast and leaves the counter
                    // unchanged.
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "发送失败...", Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
