/*
 * Shows the stored user's profile as labelled rows plus a round avatar, and lets the user edit
 * fields or replace the photo. onActivityCreated binds the rows, fills them from
 * User.getUserFromDb() and creates the AvatarUtils that handles camera and gallery results. Row
 * clicks open edit screens. When EditInfoActivity returns OK, or an avatar upload reports success,
 * updateUser re-fetches the user from the server, replaces the stored record and calls
 * setupUserData to redraw the rows. Every activity result passes through onActivityResult, which
 * hands it to AvatarUtils first.
 */
package com.ls.tlkj.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.loopj.android.http.RequestParams;
import com.ls.tlkj.R;
import com.ls.tlkj.async.AsyncHttpHelper;
import com.ls.tlkj.async.ProgressResponseHandler;
import com.ls.tlkj.data.PreferenceManager;
import com.ls.tlkj.data.model.User;
import com.ls.tlkj.ui.activity.EditInfoActivity;
import com.ls.tlkj.ui.activity.EditListActivity;
import com.ls.tlkj.ui.activity.EditPwdActivity;
import com.ls.tlkj.ui.view.EditInfoView;
import com.ls.tlkj.util.AvatarUtils;
import com.ls.tlkj.util.CircleTransformation;
import com.ls.tlkj.util.GsonUtils;
import com.ls.tlkj.util.Utils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Request code for EditInfoActivity launches; onActivityResult refreshes the user only when a
     * result with this code comes back OK.
     */
    private static final int EDIT_INFO = 0x6f;
    private View mAvatarView;
    private EditInfoView mNameView;
    private EditInfoView mScoreView;
    private EditInfoView mAddressView;
    private EditInfoView mPwdView;
    private EditInfoView mContactView;
    private EditInfoView mEmailView;
    private EditInfoView mLdmcView;
    private EditInfoView mUnitcountView;
    private EditInfoView mRoomidView;
    private ImageView mAvatar;
    /**
     * Created at the end of onActivityCreated; the photo dialog and onActivityResult both
     * dereference it, so they rely on that having run.
     */
    private AvatarUtils mAvatarUtils;

    public UserProfileFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates without attaching to the container; the rows are looked up later through
        // getView() in initViews.
        return inflater.inflate(R.layout.fragment_user, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initViews must run first, because setupUserData writes into the rows it binds.
        initViews();
        setupUserData();
        mAvatarUtils = new AvatarUtils(this);
    }

    /**
     * Binds every row, gives each its label, routes all clicks to this fragment's onClick, then
     * starts loading the avatar.
     */
    private void initViews() {
        mAvatarView = getView().findViewById(R.id.avatar_layout);
        mAvatar = (ImageView) getView().findViewById(R.id.avatar);
        mNameView = (EditInfoView) getView().findViewById(R.id.name_layout);
        mScoreView = (EditInfoView) getView().findViewById(R.id.score_layout);
        mAddressView = (EditInfoView) getView().findViewById(R.id.address_layout);
        mPwdView = (EditInfoView) getView().findViewById(R.id.password_layout);
        mContactView = (EditInfoView) getView().findViewById(R.id.contact_layout);
        mEmailView = (EditInfoView) getView().findViewById(R.id.email_layout);
        mLdmcView = (EditInfoView) getView().findViewById(R.id.ldmc_layout);
        mUnitcountView = (EditInfoView) getView().findViewById(R.id.unitcount_layout);
        mRoomidView = (EditInfoView) getView().findViewById(R.id.roomid_layout);
        mNameView.setName("姓名");
        mScoreView.setName("积分");
        mAddressView.setName("我的地址");
        mPwdView.setName("更改密码");
        mContactView.setName("联系方式");
        mEmailView.setName("邮箱");
        mLdmcView.setName("楼栋号");
        mUnitcountView.setName("单元号");
        mRoomidView.setName("房间号");
        mAvatarView.setOnClickListener(this);
        mNameView.setOnClickListener(this);
        mScoreView.setOnClickListener(this);
        mAddressView.setOnClickListener(this);
        mPwdView.setOnClickListener(this);
        mContactView.setOnClickListener(this);
        mEmailView.setOnClickListener(this);
        mLdmcView.setOnClickListener(this);
        mUnitcountView.setOnClickListener(this);
        mRoomidView.setOnClickListener(this);
        // Resolves the stored photo path to an absolute URL. Picasso shows a placeholder while
        // loading and the launcher icon on error, and resizes the image to a square of the avatar
        // dimension, center-cropped and cut to a circle.
        Picasso.with(getActivity()).load(AsyncHttpHelper.getAbsoluteUrl(User.getUserFromDb().photo)).placeholder(R.drawable.img_circle_placeholder)
                .error(R.drawable.ic_launcher).resize(getResources().getDimensionPixelSize(R.dimen.global_menu_avatar_size), getResources().getDimensionPixelSize(R.dimen.global_menu_avatar_size))
                .centerCrop().transform(new CircleTransformation()).into(mAvatar);
    }

    private void setupUserData() {
        // A null user leaves every row as the layout defined it.
        User user = User.getUserFromDb();
        if (user != null) {
            // The avatar is reloaded only when a photo path is present; otherwise the image
            // started in initViews stays.
            if (!TextUtils.isEmpty(user.photo)) {
                Picasso.with(getActivity()).load(AsyncHttpHelper.getAbsoluteUrl(User.getUserFromDb().photo)).placeholder(R.drawable.img_circle_placeholder).error(R.drawable.ic_launcher)
                        .resize(getResources().getDimensionPixelSize(R.dimen.global_menu_avatar_size), getResources().getDimensionPixelSize(R.dimen.global_menu_avatar_size))
                        .centerCrop().transform(new CircleTransformation()).into(mAvatar);
            }
            mNameView.setContent(user.name);
            mScoreView.setContent(user.Score);
            // Joins four fields with no separator except the literal 单元 after the unit; for
            // example, xmmc "A", ldmc "3", unitid "2" and roomid "101" give "A32单元101".
            mAddressView.setContent(user.xmmc + user.ldmc + user.unitid + "单元" + user.roomid);
            // The password row never shows a value; clicking it only opens EditPwdActivity.
            mPwdView.setContent("");
            mContactView.setContent(user.tel);
            mEmailView.setContent(user.email);
            mLdmcView.setContent(user.ldmc);
            mUnitcountView.setContent(user.unitid);
            mRoomidView.setContent(user.roomid);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.avatar_layout: {
                pickPhotoDialog();
                break;
            }
            case R.id.password_layout: {
                Intent pwdIntent = new Intent(getActivity(), EditPwdActivity.class);
                pwdIntent.putExtra("title", "修改密码");
                // Started without a request code, so returning from the password screen triggers
                // no refresh here.
                startActivity(pwdIntent);
                break;
            }
            case R.id.contact_layout: {
                // The key tells EditInfoActivity which field it edits; the row's trimmed text is
                // passed as the starting content.
                intentToEditInfo(mContactView.getName(), mContactView.getContent(), "tel");
                break;
            }
            case R.id.email_layout: {
                intentToEditInfo(mEmailView.getName(), mEmailView.getContent(), "email");
                break;
            }
            // The building and unit rows use plain startActivity, so their edits never reach the
            // EDIT_INFO refresh in onActivityResult.
            case R.id.ldmc_layout: {
                Intent ldmcIntent = new Intent(getActivity(), EditListActivity.class);
                ldmcIntent.putExtra("title", mLdmcView.getName());
                startActivity(ldmcIntent);
                break;
            }
            case R.id.unitcount_layout: {
                Intent unitcountIntent = new Intent(getActivity(), EditListActivity.class);
                unitcountIntent.putExtra("title", mUnitcountView.getName());
                // The unit row also passes the stored user's ldbh; the building row sends only the
                // title.
                unitcountIntent.putExtra("ldbh", User.getUserFromDb().ldbh);
                startActivity(unitcountIntent);
                break;
            }
            case R.id.roomid_layout: {
                intentToEditInfo(mRoomidView.getName(), mRoomidView.getContent(), "room");
                break;
            }
        }
    }

    /**
     * Item 0 is the camera and item 1 the gallery. Both first need an SD card; without one, a long
     * toast is shown and nothing is launched.
     */
    private void pickPhotoDialog() {
        new AlertDialogWrapper.Builder(getActivity())
                .setTitle("提示:")
                .setItems(new String[]{"相机", "图库"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!Utils.isHasSDCard()) {
                            Toast.makeText(getActivity(), "未检测到存储卡...", Toast.LENGTH_LONG).show();
                        } else if (which == 0) {
                            mAvatarUtils.intentToCapture();
                        } else if (which == 1) {
                            mAvatarUtils.intentToGallery();
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    // Cancel only dismisses the dialog.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create()
                .show();
    }

    /**
     * Opens EditInfoActivity under EDIT_INFO, passing the row label as title, its current text and
     * the field key.
     */
    private void intentToEditInfo(String name, String content, String key) {
        Intent intent = new Intent(getActivity(), EditInfoActivity.class);
        intent.putExtra("title", name);
        intent.putExtra("content", content);
        intent.putExtra("key", key);
        startActivityForResult(intent, EDIT_INFO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("UserFragment", "onActivityResult");
        // Every result is offered to AvatarUtils before the EDIT_INFO check, whatever its request
        // code.
        mAvatarUtils.handleActivityResult(requestCode, resultCode, data);
        // The crop callback uploads the cropped file; it is registered again on each call.
        mAvatarUtils.setCropImageCallback(new AvatarUtils.CropImageCallback() {
            @Override
            public void onCropImage(File cropPhotoFile, Intent data) {
                uploadAvatarFile(cropPhotoFile);
            }
        });
        // This unbraced if guards the whole switch, so a cancelled edit makes no network call.
        if (resultCode == Activity.RESULT_OK)
        switch (requestCode) {
            case EDIT_INFO:
                // Refreshes with the stored uid and local password; updateUser writes that
                // password back onto the fresh records.
                updateUser(getActivity(),User.getUserFromDb().uid, User.getUserFromDb().localPwd);
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Posts the cropped avatar as a multipart form file with the user key and the stored xmid;
     * nothing is sent if the file does not exist.
     */
    private void uploadAvatarFile(File file) {
        Log.d("uploadAvatarFile", file.getAbsolutePath() + "");
        if (file.exists()) {
            RequestParams params = new RequestParams();
            params.put("ukey", User.getUserFromDb().uid);
            params.put("xmid", PreferenceManager.getXMID(getActivity()));
            params.put("targetid", 0);
            try {
                params.put("faceimg", file, "application/octet-stream");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // If the file cannot be opened after the exists check, the upload is abandoned
                // without a message.
                return;
            }
            // A repeatable entity lets the client resend the body if the request is retried.
            params.setHttpEntityIsRepeatable(true);
            params.setUseJsonStreamer(false);
            AsyncHttpHelper.post(
                    "Account/UserUpload.ashx",
                    params,
                    new ProgressResponseHandler(getActivity(), "正在上传...") {
                        @Override
                        public void onResponseString(String responseString) {
                            Log.d("UserP", "" + responseString);
                            try {
                                final JSONObject response = new JSONObject(responseString);
                                // optString returns an empty string when code is absent, so only
                                // an explicit "1" counts as success. Success then refreshes the
                                // user so the new photo path is drawn.
                                if (response.optString("code").equals("1")) {
                                    Toast.makeText(getActivity(), "修改成功...", Toast.LENGTH_SHORT).show();
                                    updateUser(getActivity(),User.getUserFromDb().uid, User.getUserFromDb().localPwd);
                                } else {
                                    String message = response.optString("message");
                                    Toast.makeText(getActivity(), "" + message, Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                // A response that is not valid JSON is reported as a failed
                                // change.
                                e.printStackTrace();
                                Toast.makeText(getActivity(), "修改失败...", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
            );
        }
    }
    /**
     * Fetches the user list for uid and the stored xmid. A null parse result does nothing, and an
     * invalid result shows its message. A valid result replaces every stored User with the
     * returned ones, then redraws the rows.
     */
    public void updateUser(final Context context, String uid, final String pwd) {
        RequestParams params = new RequestParams();
        params.add("ukey", uid);
        params.add("xmid", PreferenceManager.getXMID(getActivity()));
        AsyncHttpHelper.post("api/get_users_msg.ashx", params, new ProgressResponseHandler(context) {
            @Override
            public void onResponseString(String responseString) {
                User.UserResult userResult = GsonUtils.fromJson(responseString, User.UserResult.class);
                if (userResult != null) {
                    if (!userResult.isValid()) {
                        Toast.makeText(context, userResult.message, Toast.LENGTH_LONG).show();
                    } else {
                        // Old records are deleted before saving so getUserFromDb reads only the
                        // fresh data. pwd is copied onto each saved user so the local password
                        // survives the replacement.
                        User.deleteUser();
                        for (int i = 0; i < userResult.list.size(); i++) {
                            Log.d("", "uid=" + userResult.list.get(i).uid);
                            Log.d("", "name=" + userResult.list.get(i).name);
                            User user = userResult.list.get(i);
                            user.localPwd = pwd;
                            user.save();
                        }
                        Log.d("", "db=" + User.getUserFromDb().name);
                        // Redraws from the database rather than from userResult directly.
                        setupUserData();
                    }
                }
            }
        });
    }

}
