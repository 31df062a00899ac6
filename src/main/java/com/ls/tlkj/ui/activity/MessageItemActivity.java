/*
 * Shows the full text of one notice, passed in as a serialized HomeFragment.NewsHeader under the
 * extra "messageitem". MessageListActivity sends it on an item click.
 */
package com.ls.tlkj.ui.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.ls.tlkj.R;
import com.ls.tlkj.ui.fragment.HomeFragment;

public class MessageItemActivity extends ToolbarActivity {
    TextView messageTitle;
    TextView messageTime;
    TextView messageContent;
    TextView messageAuthor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_item);
        HomeFragment.NewsHeader mNews = (HomeFragment.NewsHeader) getIntent().getSerializableExtra("messageitem");
        // The views must be looked up before the fields below are set.
        initView();
        messageTitle.setText(mNews.title);
        messageTime.setText(mNews.pubdt_str);
        // The two leading tabs indent the body text.
        messageContent.setText("\t\t" + mNews.content);
        messageAuthor.setText(mNews.author);
    }

    private void initView() {
        messageTitle = (TextView) findViewById(R.id.message_item_title_text);
        messageTime = (TextView) findViewById(R.id.message_item_time_text);
        messageContent = (TextView) findViewById(R.id.message_item_content_text);
        messageAuthor = (TextView) findViewById(R.id.message_item_author_text);
    }
}
