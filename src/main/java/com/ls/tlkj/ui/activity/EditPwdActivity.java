/*
 * Changes the user's password. The click handler checks, in order, that the old password is
 * non-empty and equals the locally stored localPwd, then that both new entries are non-empty and
 * identical. Each failed check shows a toast and stops there. modifyPwd then posts ukey and pwd to
 * Account/UserUpdate.ashx. A successful response deletes the local user and sends the app back to
 * LoginActivity after a short delay.
 */
package com.ls.tlkj.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.ls.tlkj.R;
import com.ls.tlkj.async.AsyncHttpHelper;
import com.ls.tlkj.async.ProgressResponseHandler;
import com.ls.tlkj.data.model.BaseModel;
import com.ls.tlkj.data.model.User;
import com.ls.tlkj.util.GsonUtils;

public class EditPwdActivity extends ToolbarActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_pwd);
        final EditText oldEdit = (EditText)findViewById(R.id.old_pwd);
        final EditText newEdit = (EditText)findViewById(R.id.new_pwd);
        final EditText newEdit2 = (EditText)findViewById(R.id.new_pwd2);
        Button commitBut = (Button)findViewById(R.id.commit_but);
        commitBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                User user = User.getUserFromDb();
                // All three fields are trimmed before checking, so " abc " and "abc" count as the
                // same password.
                String oldPwd = oldEdit.getText().toString().trim();
                if (TextUtils.isEmpty(oldPwd)) {
                    Toast.makeText(mContext, "旧密码不能为空...", Toast.LENGTH_LONG).show();
                } else {
                    // The old password is checked only against the copy saved with the local user;
                    // the server is not asked.
                    if (!oldPwd.equals(user.localPwd)) {
                        Toast.makeText(mContext, "旧密码输入错误...", Toast.LENGTH_LONG).show();
                    } else {
                        String newPwd = newEdit.getText().toString().trim();
                        String newPwd2 = newEdit2.getText().toString().trim();
                        if (TextUtils.isEmpty(newPwd) || TextUtils.isEmpty(newPwd2)) {
                            Toast.makeText(mContext, "新密码不能为空...", Toast.LENGTH_LONG).show();
                        } else {
                            // Only the two new entries are compared with each other. A new
                            // password equal to the old one passes.
                            if (!newPwd.equals(newPwd2)) {
                                Toast.makeText(mContext, "两次输入的密码不一致...", Toast.LENGTH_LONG).show();
                            } else {
                                modifyPwd(newPwd);
                            }
                        }
                    }
                }
            }
        });
    }

    private void modifyPwd(String pwd){
        RequestParams params = new RequestParams();
        params.put("ukey", User.getUserFromDb().uid);
        // Sends the new password text as entered after trimming, together with the user's uid.
        params.put("pwd", pwd);

        AsyncHttpHelper.post("Account/UserUpdate.ashx", params, new ProgressResponseHandler(mContext){
            @Override
            public void onResponseString(String responseString) {
                BaseModel baseModel = GsonUtils.fromJson(responseString, BaseModel.class);
                if(baseModel!=null){
                    if(baseModel.isValid()){
                        Toast.makeText(mContext, "修改成功", Toast.LENGTH_LONG).show();
                        // The local user is deleted at once. The 1000 ms delay lets the success
                        // toast show before LoginActivity opens with FLAG_ACTIVITY_CLEAR_TOP. A
                        // response that fails to parse produces no message.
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
}
