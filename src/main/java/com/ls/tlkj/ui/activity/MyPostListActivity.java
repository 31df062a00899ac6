package com.ls.tlkj.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.ls.tlkj.R;
import com.ls.tlkj.ui.fragment.MyPostListFragment;

public class MyPostListActivity extends CommonFragmentActivity {
    private TextView mComplainBut, mComplainListBut;
    private int mCurrentPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_post);

        initViews();
        addFragment(0);
    }

    private void initViews() {
        mComplainBut = (TextView) findViewById(R.id.complain);
        mComplainListBut = (TextView) findViewById(R.id.complain_list);

        mComplainBut.setOnClickListener(v -> {
            if (mCurrentPosition != 0) {
                mCurrentPosition = 0;
                mComplainBut.setBackgroundResource(R.drawable.btn_common_tab_orange);
                mComplainBut.setTextColor(mContext.getResources().getColor(android.R.color.white));
                mComplainListBut.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
                mComplainListBut.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));

                addFragment(0);
            }
        });

        mComplainListBut.setOnClickListener(v -> {
            if (mCurrentPosition != 1) {
                mCurrentPosition = 1;
                mComplainListBut.setBackgroundResource(R.drawable.btn_common_tab_orange2);
                mComplainListBut.setTextColor(mContext.getResources().getColor(android.R.color.white));
                mComplainBut.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
                mComplainBut.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));

                addFragment(1);
            }
        });
    }

    @Override
    public Fragment createFragment(int position) {
        MyPostListFragment fragment = new MyPostListFragment();
        Bundle bundle = new Bundle();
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
