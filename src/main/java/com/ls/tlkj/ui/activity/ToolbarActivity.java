/*
 * Gives subclasses a toolbar that is set up whenever they set their layout. The override calls
 * setupToolbar right after inflation so the toolbar view can be found, and the navigation button
 * then closes the activity.
 */
package com.ls.tlkj.ui.activity;

import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.ls.tlkj.R;

public abstract class ToolbarActivity extends BaseActivity {

    public Toolbar mToolbar;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        setupToolbar();
    }

    public void setupToolbar() {
        String title = getIntent().getStringExtra("title");
        // Runs only when the intent has a non-empty "title" extra; otherwise mToolbar stays null
        // and no action bar is installed.
        if (!TextUtils.isEmpty(title)) {
            mToolbar = (Toolbar) findViewById(R.id.toolbar);
            TextView titleTextView = (TextView) mToolbar.findViewById(R.id.titleText);
            titleTextView.setText(title);

            setSupportActionBar(mToolbar);
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The built-in title is blanked so that only the custom titleText view shows the
            // title.
            getSupportActionBar().setTitle("");
        }
    }
}
