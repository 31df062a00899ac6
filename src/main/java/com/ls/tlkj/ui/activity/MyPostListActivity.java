/*
 * Shows the user's posts under two tabs, one for replies and one for sent posts. Both tabs use
 * MyPostListFragment, and createFragment tells them apart by the "mine" argument. The tab
 * listeners restyle both buttons and call addFragment with the tab's position.
 */
package com.ls.tlkj.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.ls.tlkj.R;
import com.ls.tlkj.ui.fragment.MyPostListFragment;

public class MyPostListActivity extends CommonFragmentActivity {
    private TextView mReplyBut, mSendBut;
    /**
     * Selected tab. It starts at 0, which matches the addFragment(0) call made in onCreate.
     */
    private int mCurrentPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_post);

        initViews();
        addFragment(0);
    }

    private void initViews() {
        mReplyBut = (TextView) findViewById(R.id.complain);
        mSendBut = (TextView) findViewById(R.id.complain_list);

        mReplyBut.setOnClickListener(v -> {
            // Tapping the tab that is already selected does nothing, so the fragment is not
            // rebuilt.
            if (mCurrentPosition != 0) {
                mCurrentPosition = 0;
                mReplyBut.setBackgroundResource(R.drawable.btn_common_tab_orange);
                mReplyBut.setTextColor(mContext.getResources().getColor(android.R.color.white));
                mSendBut.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
                mSendBut.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));

                addFragment(0);
            }
        });

        mSendBut.setOnClickListener(v -> {
            if (mCurrentPosition != 1) {
                mCurrentPosition = 1;
                mSendBut.setBackgroundResource(R.drawable.btn_common_tab_orange2);
                mSendBut.setTextColor(mContext.getResources().getColor(android.R.color.white));
                mReplyBut.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
                mReplyBut.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));

                addFragment(1);
            }
        });
    }

    @Override
    public Fragment createFragment(int position) {
        MyPostListFragment fragment = new MyPostListFragment();
        Bundle bundle = new Bundle();
        // Position 0 gets "reply". Every other position gets "send".
        if (position == 0){
            bundle.putString("mine","reply");
        }
        else{
            bundle.putString("mine","send");
        }
        fragment.setArguments(bundle);

        return fragment;
    }
}
