/*
 * A two-tab screen for one post. The complain and complain_list views act as the tab buttons, and
 * selectTab restyles them before calling the inherited addFragment. addFragment creates each
 * fragment once through createFragment and reuses it by tag afterwards. mCurrentPosition starts at
 * 0, which matches the addFragment(0) in onCreate.
 */
package com.ls.tlkj.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.ls.tlkj.R;
import com.ls.tlkj.ui.fragment.LinqDetailFragment;
import com.ls.tlkj.ui.fragment.LinqProgressFragment;

/**
 * One post: the detail tab (LinqDetailFragment) and the progress tab (LinqProgressFragment), both
 * given the "item" extra (a HomeFragment.News) as their "item" argument.
 */
public class LinqDetailActivity extends CommonFragmentActivity {
    private int mCurrentPosition;
    private TextView mDetailBut;
    private TextView mProgressBut;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_linq_detail);
        mDetailBut = (TextView) findViewById(R.id.complain);
        mProgressBut = (TextView) findViewById(R.id.complain_list);
        mDetailBut.setOnClickListener(v -> selectTab(0));
        mProgressBut.setOnClickListener(v -> selectTab(1));
        addFragment(0);
    }

    private void selectTab(int position) {
        // A tap on the tab already shown returns early, so neither the styles nor the fragment
        // transaction are redone.
        if (mCurrentPosition == position) {
            return;
        }
        mCurrentPosition = position;
        TextView selected = position == 0 ? mDetailBut : mProgressBut;
        TextView other = position == 0 ? mProgressBut : mDetailBut;
        // Each tab has its own orange drawable when selected, while the tab that is not selected
        // gets a transparent background and colorPrimary text.
        selected.setBackgroundResource(position == 0 ? R.drawable.btn_common_tab_orange : R.drawable.btn_common_tab_orange2);
        selected.setTextColor(getResources().getColor(android.R.color.white));
        other.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        other.setTextColor(getResources().getColor(R.color.colorPrimary));
        addFragment(position);
    }

    @Override
    public Fragment createFragment(int position) {
        Fragment fragment = position == 0 ? new LinqDetailFragment() : new LinqProgressFragment();
        Bundle bundle = new Bundle();
        // The extra is read again for each fragment; if it is missing, the argument is null.
        bundle.putSerializable("item", getIntent().getSerializableExtra("item"));
        fragment.setArguments(bundle);
        return fragment;
    }
}
