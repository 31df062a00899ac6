/*
 * Switches between two repair views with a pair of text tabs: position 0 shows a RepairFragment,
 * and position 1 shows a DefaultWebViewFragment that loads a server page for the current user and
 * project. mCurrentPosition records the active tab and drives both the tab styling and the back
 * key. The web fragment is captured as a back listener when it attaches, so back presses on tab 1
 * go to it instead of closing the screen.
 */
package com.ls.tlkj.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.ls.tlkj.R;
import com.ls.tlkj.async.AsyncHttpHelper;
import com.ls.tlkj.data.PreferenceManager;
import com.ls.tlkj.data.model.User;
import com.ls.tlkj.ui.fragment.BaseFragment;
import com.ls.tlkj.ui.fragment.DefaultWebViewFragment;
import com.ls.tlkj.ui.fragment.RepairFragment;

/**
 * 我要报修
 */
public class RepairActivity extends CommonFragmentActivity {

    /**
     * Starts at 0, matching the fragment added in onCreate.
     */
    private int mCurrentPosition;
    private TextView mRepairBut;
    private TextView mRepairListBut;
    private DefaultWebViewActivity.OnBackClickListener mOnBackClickListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repair);
        initViews();
        addFragment(0);
    }

    private void initViews() {
        mRepairBut = (TextView) findViewById(R.id.complain);
        mRepairListBut = (TextView) findViewById(R.id.complain_list);
        mRepairBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click on the tab that is already active is ignored, so its fragment is not
                // added again.
                if (mCurrentPosition != 0) {
                    mCurrentPosition = 0;
                    mRepairBut.setBackgroundResource(R.drawable.btn_common_tab_orange);
                    mRepairBut.setTextColor(mContext.getResources().getColor(android.R.color.white));
                    mRepairListBut.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
                    mRepairListBut.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
                    addFragment(0);
                }
            }
        });
        mRepairListBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCurrentPosition != 1) {
                    mCurrentPosition = 1;
                    mRepairListBut.setBackgroundResource(R.drawable.btn_common_tab_orange2);
                    mRepairListBut.setTextColor(mContext.getResources().getColor(android.R.color.white));
                    mRepairBut.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
                    mRepairBut.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
                    addFragment(1);
                }
            }
        });
    }

    @Override
    public Fragment createFragment(int position) {
        BaseFragment mFragment;
        if (position == 0) {
            mFragment = new RepairFragment();
        } else {
            mFragment = new DefaultWebViewFragment();
            Bundle bundle = new Bundle();
            // The web page URL carries the user's uid as ukey and the project id as xmid in its
            // query string.
            bundle.putString("url", AsyncHttpHelper.getAbsoluteUrl("Repair/?ukey=" + User.getUserFromDb().uid + "&xmid=" + PreferenceManager.getXMID(this)));
            mFragment.setArguments(bundle);
        }
        return mFragment;
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        if (fragment instanceof DefaultWebViewFragment) {
            // DefaultWebViewFragment must implement OnBackClickListener for this cast. The
            // reference is kept after switching back to tab 0, which is why onBackPressed also
            // checks mCurrentPosition.
            mOnBackClickListener = (DefaultWebViewActivity.OnBackClickListener) fragment;
        }
        super.onAttachFragment(fragment);
    }

    @Override
    public void onBackPressed() {
        // On tab 1 the web fragment handles back itself; on tab 0 the activity finishes.
        if (mOnBackClickListener != null && mCurrentPosition == 1) {
            mOnBackClickListener.onBackClick();
        } else {
            finish();
        }
    }
}
