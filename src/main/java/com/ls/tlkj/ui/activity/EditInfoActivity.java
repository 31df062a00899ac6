/*
 * Edits one text value from the intent and works in two modes, chosen by the "content" extra. In
 * the visitor mode it asks for a 10-digit card number, saves it in private SharedPreferences and
 * opens GuestActivity. Otherwise it pre-fills the current value and posts the trimmed new value to
 * Account/UserUpdate.ashx, under the field name given in the "key" extra. A successful "room"
 * change logs the user out; any other successful change returns RESULT_OK to the caller.
 */
package com.ls.tlkj.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.ls.tlkj.R;
import com.ls.tlkj.async.AsyncHttpHelper;
import com.ls.tlkj.async.ProgressResponseHandler;
import com.ls.tlkj.data.PreferenceManager;
import com.ls.tlkj.data.model.BaseModel;
import com.ls.tlkj.data.model.User;
import com.ls.tlkj.util.GsonUtils;

public class EditInfoActivity extends ToolbarActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_info);

        String content = getIntent().getStringExtra("content");
        final EditText editText = (EditText) findViewById(R.id.edit_info);
        Button commitBut = (Button)findViewById(R.id.commit_but);

        // This mode is chosen only when content equals that exact label; every other value,
        // including null, takes the plain edit path.
        if("访客到访".equals(content)){
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            editText.setHint("首次使用本功能，请先输入您的业主信息卡号");
            commitBut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String mYezhuKahao = editText.getText().toString();
                    if (TextUtils.isEmpty(mYezhuKahao)) {
                        Toast.makeText(mContext, "请输入业主信息卡号", Toast.LENGTH_LONG).show();
                    } else {
                        // Only the character count is checked; the numeric input type only limits
                        // the keyboard. For example, "123456789" (9 characters) is rejected and
                        // "0123456789" is accepted.
                        if (mYezhuKahao.length() != 10) {
                            Toast.makeText(mContext, "业主信息卡号为10位数字，请核实！", Toast.LENGTH_LONG).show();
                        } else {
                            SharedPreferences sp = mContext.getSharedPreferences("yezhuxinxikahao", MODE_PRIVATE);
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putString("kahao", mYezhuKahao);
                            // commit() writes synchronously, so the number is stored before
                            // GuestActivity starts.
                            editor.commit();

                            Intent fangkeIntent = new Intent(mContext, GuestActivity.class);
                            fangkeIntent.putExtra("title", "访客到访");
                            fangkeIntent.putExtra("kahao", mYezhuKahao);
                            startActivity(fangkeIntent);
                            finish();
                        }
                    }
                }
            });
        }else {
            if (!TextUtils.isEmpty(content)) {
                editText.setText(content);
            }

            // The "title" extra must be set in this mode, because equals is called on it directly.
            // The contact-details title switches to a numeric keyboard.
            if(getIntent().getStringExtra("title").equals("联系方式")){
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            }

            commitBut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The value is trimmed, so input made only of spaces counts as empty and is
                    // never sent.
                    String data = editText.getText().toString().trim();
                    if (!TextUtils.isEmpty(data)) {
                        updateUserData(data);
                    } else {
                        Toast.makeText(mContext, "您还没有输入任何内容...", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    private void updateUserData(final String data){
        final String key = getIntent().getStringExtra("key");
        // With an empty or missing key extra the click does nothing: no request is sent and no
        // message is shown.
        if(!TextUtils.isEmpty(key)){
            RequestParams params = new RequestParams();
            params.put("ukey", User.getUserFromDb().uid);
            params.put("xmid", PreferenceManager.getXMID(mContext));
            params.put(key, data);

            AsyncHttpHelper.post("Account/UserUpdate.ashx", params, new ProgressResponseHandler(mContext){
                @Override
                public void onResponseString(String responseString) {
                    BaseModel baseModel = GsonUtils.fromJson(responseString, BaseModel.class);
                    if(baseModel!=null){
                        if(baseModel.isValid()){
                            Toast.makeText(mContext, "修改成功", Toast.LENGTH_LONG).show();
                            // A successful room change deletes the local user and, after a 1000 ms
                            // delay that leaves the success toast visible, opens LoginActivity
                            // with FLAG_ACTIVITY_CLEAR_TOP. Other fields just return RESULT_OK so
                            // the caller can refresh.
                            if(key.equals("room")){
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
                                setResult(RESULT_OK);
                                finish();
                            }
                        }else{
                            // The empty-string concatenation turns a null message into the text
                            // "null". A response that does not parse as BaseModel produces no
                            // feedback at all.
                            Toast.makeText(mContext, "" + baseModel.message, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
        }
    }
}
