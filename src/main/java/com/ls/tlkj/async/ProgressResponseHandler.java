/*
 * Response handler that shows a blocking progress dialog while a request runs and passes a
 * non-empty successful body to the subclass. The dialog is created in onStart and closed by either
 * outcome. Failures only show a toast and log, without calling the subclass.
 */
package com.ls.tlkj.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;

public abstract class ProgressResponseHandler extends TextHttpResponseHandler {

    private static final String TAG =  "ProgressResponseHandler";
    /**
     * Created in onStart, so the failure and success callbacks depend on onStart having run first.
     */
    private ProgressDialog dialog;
    private String mes;
    private Context mContext;

    public ProgressResponseHandler(Context context) {
        this(context, null);
    }
    public ProgressResponseHandler(Context context, String message) {
        mContext = context;
        mes = message;
    }

    public void onStart() {
        // Overrides the handler's start callback and builds a fresh dialog for each request, using
        // the default text when no message was given.
        dialog = new ProgressDialog(mContext);
        if(!TextUtils.isEmpty(mes)){
            dialog.setMessage(mes);
        }
        else {
            dialog.setMessage("正在请求...");
        }

        //显示
        dialog.show();
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        dialog.cancel();//取消

        // The toast is skipped when no context was passed, but the dialog above still needs one.
        if(mContext !=null)
            Toast.makeText(mContext, "请检查网络连接...", Toast.LENGTH_SHORT).show();
        if (!TextUtils.isEmpty(responseString)) {
            Log.d(TAG, "onFailure  responseString=" + responseString);
        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString) {
        // The dialog is closed before the body check, so an empty reply still dismisses it.
        dialog.cancel();
        if (!TextUtils.isEmpty(responseString)) {
            Log.d(TAG, "onSuccess  responseString=" + responseString);
            onResponseString(responseString);
        }
    }

    public abstract void onResponseString(String responseString);

}
