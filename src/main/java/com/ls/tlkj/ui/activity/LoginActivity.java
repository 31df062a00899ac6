/*
 * Runs the sign-in screen: it checks the entered account and password, posts them to the login
 * endpoint and routes the user by how many projects come back. On start, init wires the buttons
 * and refills the form from the stored user when the save-password flag is set. login parses the
 * reply into ProjectResult. With several projects, it hands them to SelectProjectActivity along
 * with the credentials. With exactly one project, it makes a second request for the user's
 * details, replaces the stored users, saves the project id and opens HomeActivity.
 */
package com.ls.tlkj.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.annotations.SerializedName;
import com.loopj.android.http.RequestParams;
import com.ls.tlkj.R;
import com.ls.tlkj.async.AsyncHttpHelper;
import com.ls.tlkj.async.ProgressResponseHandler;
import com.ls.tlkj.data.PreferenceManager;
import com.ls.tlkj.data.model.BaseModel;
import com.ls.tlkj.data.model.User;
import com.ls.tlkj.util.GsonUtils;

import java.io.Serializable;
import java.util.List;

public class LoginActivity extends BaseActivity {
    private EditText mUserIdEdit;
    private EditText mPwdEdit;
    private CheckBox mSavePwdBox;
    /**
     * User loaded from the local database in init, used only to refill the account and password
     * fields.
     */
    private User mUser;
    /**
     * Last parsed login reply; it is overwritten on every login response.
     */
    private Project.ProjectResult projectResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        init();
    }

    private void init() {
        mUserIdEdit = (EditText) findViewById(R.id.name);
        mPwdEdit = (EditText) findViewById(R.id.pwd);
        Button mLoginBtn = (Button) findViewById(R.id.login);
        mSavePwdBox = (CheckBox) findViewById(R.id.save_pwd_check);

        // Both fields are required: if either is empty, a toast is shown and no request is sent.
        mLoginBtn.setOnClickListener(v -> {
            String uid = mUserIdEdit.getText().toString();
            String pwd = mPwdEdit.getText().toString();

            if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(pwd)) {
                Toast.makeText(mContext, "用户名或密码不能为空...", Toast.LENGTH_SHORT).show();
            } else {
                login(uid, pwd);
            }
        });
        // The forget-password, visitor and register buttons all open DefaultWebViewActivity with
        // "title" and "url" extras. Forget-password and register resolve their paths through
        // getAbsoluteUrl, while visitor builds its URL from the host and port 8193.
        findViewById(R.id.forget_pwd).setOnClickListener(v -> {
            Intent intent = new Intent(mContext,DefaultWebViewActivity.class);
            intent.putExtra("title","忘记密码");
            intent.putExtra("url", AsyncHttpHelper.getAbsoluteUrl("Account/resetpassword.aspx"));
            startActivity(intent);
        });
        findViewById(R.id.visitor).setOnClickListener(v -> {
            Intent intent = new Intent(mContext,DefaultWebViewActivity.class);
            intent.putExtra("title","示例街区");
            intent.putExtra("url", "http://" + AsyncHttpHelper.getHost() + ":8193/index_app.aspx");
            startActivity(intent);
        });
        findViewById(R.id.register).setOnClickListener(v -> {
            Intent intent = new Intent(mContext,DefaultWebViewActivity.class);
            intent.putExtra("url", AsyncHttpHelper.getAbsoluteUrl("Account/Register.aspx"));
            intent.putExtra("title","注册");
            startActivity(intent);
        });

        // The fields are refilled only when the save flag is on and a stored user exists.
        // Otherwise they are cleared explicitly, so the form starts empty.
        boolean savePwd = PreferenceManager.isSavePwd(mContext);
        mUser = User.getUserFromDb();
        if (savePwd && mUser != null) {
            mSavePwdBox.setChecked(true);
            mUserIdEdit.setText(mUser.uid);
            mPwdEdit.setText(mUser.localPwd);
        } else {
            mSavePwdBox.setChecked(false);
            mUserIdEdit.setText("");
            mPwdEdit.setText("");
        }
    }

    /**
     * Sends name and pwd to the login handler. A valid reply with projects leads on to either
     * project selection or a second request for user details.
     */
    private void login(final String uid, final String pwd) {
        final RequestParams params = new RequestParams();
        params.add("name", uid);
        params.add("pwd", pwd);

        AsyncHttpHelper.post("Account/UserLogin.ashx", params, new ProgressResponseHandler(mContext) {
            //登录
            @Override
            public void onResponseString(String response) {
                Log.d("Login",""+response);
                // If the reply cannot be parsed (null), nothing happens: no toast is shown and the
                // screen stays open.
                projectResult = GsonUtils.fromJson(response, Project.ProjectResult.class);
                if (projectResult != null) {
                    if (!projectResult.isValid()) {
                        Toast.makeText(mContext, projectResult.message, Toast.LENGTH_LONG).show();
                    } else if (projectResult.list == null || projectResult.list.isEmpty()) {
                        Toast.makeText(mContext, "该账号尚未绑定项目...", Toast.LENGTH_LONG).show();
                    } else {
                        List<Project> mProjects = projectResult.list;
                        // The checkbox state is saved once login has returned at least one
                        // project, before branching, so both the multi-project and single-project
                        // paths keep it.
                        PreferenceManager.setSavePwd(mContext, mSavePwdBox.isChecked());
                        // For example, two projects in the list open the selection screen, while
                        // one project skips it and fetches that project's user data directly.
                        if (mProjects.size() > 1) {
                            Intent it = new Intent(mContext, SelectProjectActivity.class);
                            Bundle bundle = new Bundle();
                            // The list is cast so it can be stored in the bundle under the key
                            // "projects".
                            bundle.putSerializable("projects", (Serializable) mProjects);
                            it.putExtra("title", "选择项目");
                            it.putExtra("uid", uid);
                            it.putExtra("pwd", pwd);
                            it.putExtras(bundle);
                            startActivity(it);
                            // Finishing here removes the login screen from the back stack.
                            finish();

                        } else {
                            final RequestParams params = new RequestParams();
                            //obtain users_msg
                            params.add("ukey", uid);//this uid, is the mUserId
                            // Index 0 is the only project on this path, because size() is exactly
                            // 1 here.
                            params.add("xmid", mProjects.get(0).id);//project id
                            AsyncHttpHelper.post("api/get_users_msg.ashx",
                                    params, new ProgressResponseHandler(mContext) {
                                        @Override
                                        public void onResponseString(String response) {
                                            User.UserResult userResult = GsonUtils.fromJson(response, User.UserResult.class);

                                            if (userResult != null) {
                                                if (!userResult.isValid()){
                                                    Toast.makeText(mContext, userResult.message, Toast.LENGTH_LONG).show();
                                                }
                                                else {
                                                    // Stored users are deleted first, so the table holds
                                                    // only this reply's users. Each one gets the typed
                                                    // password as localPwd, which init reads back to
                                                    // refill the form.
                                                    User.deleteUser();
                                                    for (int i =0;i < userResult.list.size();i++){
                                                        Log.d("LoginActivity","uid="+userResult.list.get(i).uid);
                                                        Log.d("LoginActivity","name="+userResult.list.get(i).name);
                                                        User user = userResult.list.get(i);
                                                        user.localPwd = pwd;
                                                        user.save();
                                                    }
                                                    Log.d("LoginActivity","db="+User.getUserFromDb().name);
                                                    // The chosen project id is written to the private
                                                    // preferences file "xmid" under the key "xmid"
                                                    // before HomeActivity starts.
                                                    SharedPreferences sp = mContext.getSharedPreferences("xmid", Activity.MODE_PRIVATE);
                                                    SharedPreferences.Editor editor = sp.edit();
                                                    editor.putString("xmid",mProjects.get(0).id);
                                                    editor.commit();
                                                    Intent it = new Intent(mContext, HomeActivity.class);
                                                    startActivity(it);
                                                    finish();
                                                }
                                            }
                                        }
                                    });

                        }
                    }
                }
            }
        });
    }

    /**
     * One project from the login reply, holding an id and a title. It is Serializable so a list of
     * these can travel in an Intent bundle.
     */
    public class Project implements Serializable {
        public String id;
        public String title;

        /**
         * Gson maps the reply's "result" array to list. isValid() and message, used by login, come
         * from BaseModel.
         */
        public class ProjectResult extends BaseModel {
            @SerializedName("result")
            public List<Project> list;
        }
    }

}
