/*
 * Base response handler that logs the raw reply text and forwards it to subclasses. A successful
 * reply goes to onResponseString only when its body is non-empty. A failed reply always goes to
 * onResponseFailure, which does nothing unless a subclass overrides it.
 */
package com.ls.tlkj.async;

import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;

public abstract class HandyResponseHandler extends TextHttpResponseHandler {

    private static final String TAG =  "HandyResponseHandler";
    
    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        // The failure hook runs before the empty check, so subclasses also hear about failures
        // with a null or empty body.
        onResponseFailure(responseString);
        if (!TextUtils.isEmpty(responseString)) {
            Log.d(TAG, "onFailure  responseString=" + responseString);
        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString) {
        // An empty or null body on success is dropped without calling the subclass.
        if (!TextUtils.isEmpty(responseString)) {
            Log.d(TAG, "onSuccess  responseString=" + responseString);
            onResponseString(responseString);
        }
    }

    public abstract void onResponseString(String responseString);

    public void onResponseFailure(String responseString) {}

}
