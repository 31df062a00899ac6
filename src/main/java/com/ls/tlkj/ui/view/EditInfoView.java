/*
 * Labelled row of two TextViews, a name and a content, found by id once inflation finishes. Its
 * setters and getters only read and write their text, so none may be called before
 * onFinishInflate.
 */
package com.ls.tlkj.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ls.tlkj.R;

public class EditInfoView extends LinearLayout {
    TextView mNameTev;
    TextView mContentTev;

    public EditInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mNameTev = (TextView) findViewById(R.id.name);
        mContentTev = (TextView) findViewById(R.id.content);
    }

    public void setName(String name) {
        mNameTev.setText(name);
    }

    public void setContent(String content) {
        mContentTev.setText(content);
    }

    public String getName() {
        return mNameTev.getText().toString();
    }

    /**
     * Unlike getName, the content is trimmed.
     */
    public String getContent(){
        return mContentTev.getText().toString().trim();
    }
}
