/*
 * Completes login by letting the user pick a project. The project list, uid and password arrive as
 * intent extras, and one radio button is built per project, with each button's click storing its
 * index. On commit, the user's data for that project is requested. On success, the stored users
 * are replaced by the returned ones, the project id is saved and HomeActivity opens. Leaving
 * through the toolbar deletes the stored user instead.
 */
package com.ls.tlkj.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.ls.tlkj.R;
import com.ls.tlkj.async.AsyncHttpHelper;
import com.ls.tlkj.async.ProgressResponseHandler;
import com.ls.tlkj.data.model.User;
import com.ls.tlkj.util.GsonUtils;

import java.util.List;

public class SelectProjectActivity extends ToolbarActivity {
    /**
     * Index into projects of the chosen radio button; -1 means nothing is chosen yet and blocks
     * the commit.
     */
    private int selectNO = -1;
    private List<LoginActivity.Project> projects;
    private Button mButton;
    private String uid;
    private String pwd;
    private RadioGroup mRadioGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_project);
        // The caller must supply the projects extra, since initView iterates it to build the
        // buttons.
        projects= (List<LoginActivity.Project>) getIntent().getSerializableExtra("projects");
        uid=getIntent().getStringExtra("uid");
        pwd=getIntent().getStringExtra("pwd");
        initView();

    }

    private void initView() {
        Toolbar mToolbar= (Toolbar) findViewById(R.id.toolbar);
        // A Toolbar keeps only one navigation listener, so this replaces the plain finish listener
        // ToolbarActivity may have set during setContentView; this one also deletes the stored
        // user.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //返回操作取消登录
                User.deleteUser();
                finish();
            }
        });
        mButton= (Button) findViewById(R.id.commit_but);
        mRadioGroup= (RadioGroup) findViewById(R.id.radiogroup);
        for (int i=0;i<projects.size();i++){
            // Buttons are added in list order, so the captured finalI indexes the matching entry
            // in projects.
            RadioButton tempButton=new RadioButton(this);
            tempButton.setTextSize(24);
            tempButton.setPadding(80,0,0,0);
            tempButton.setText(projects.get(i).title);
            final int finalI = i;
            tempButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectNO= finalI;
                }
            });
            mRadioGroup.addView(tempButton,RadioGroup.LayoutParams.MATCH_PARENT,RadioGroup.LayoutParams.WRAP_CONTENT);
        }
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(selectNO==-1){
                    Toast.makeText(mContext,"请选择项目...",Toast.LENGTH_LONG).show();
                }else {
                    RequestParams params=new RequestParams();
                    params.add("ukey",uid);
                    // The request pairs the uid from the extras with the chosen project's id.
                    params.add("xmid",projects.get(selectNO).id);
                    AsyncHttpHelper.post("api/get_users_msg.ashx", params, new ProgressResponseHandler(mContext) {
                        @Override
                        public void onResponseString(String responseString) {
                            User.UserResult userResult=GsonUtils.fromJson(responseString, User.UserResult.class);
                            if(userResult!=null){
                                if (!userResult.isValid()) {
                                    Toast.makeText(mContext, userResult.message, Toast.LENGTH_LONG).show();

                                } else {
                                    // Existing user rows are deleted first, so the database holds
                                    // only this response's users, each saved with the password
                                    // from the extras as localPwd.
                                    User.deleteUser();
                                    for (int i=0;i<userResult.list.size();i++){
                                        Log.d("LoginActivity","uid="+userResult.list.get(i).uid);
                                        Log.d("LoginActivity","name="+userResult.list.get(i).name);
                                        User user = userResult.list.get(i);
                                        user.localPwd = pwd;
                                        // 逐条保存
                                        user.save();
                                    }
                                    Log.d("LoginActivity","db="+ User.getUserFromDb().name);
                                    // The project id goes to the private "xmid" preferences file;
                                    // commit() writes synchronously, so the id is stored before
                                    // HomeActivity starts.
                                    SharedPreferences sp=mContext.getSharedPreferences("xmid",MODE_PRIVATE);
                                    SharedPreferences.Editor editor=sp.edit();
                                    editor.putString("xmid",projects.get(selectNO).id);
                                    editor.commit();
                                    startActivity(new Intent(mContext, HomeActivity.class));
                                    // finish() removes this screen, so pressing back from the home
                                    // screen does not return to project selection.
                                    finish();
                                }

                            }

                        }
                    });
                }

            }
        });
    }
}
