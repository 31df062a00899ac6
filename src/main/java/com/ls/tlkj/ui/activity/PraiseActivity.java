/*
 * Hosts one fragment screen: after setting the activity_user layout it adds fragment 0, and
 * createFragment returns a new PraiseFragment for any position.
 */
package com.ls.tlkj.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.ls.tlkj.R;
import com.ls.tlkj.ui.fragment.PraiseFragment;

/**
 * 表扬
 */
public class PraiseActivity extends CommonFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);
        addFragment(0);
    }

    @Override
    public Fragment createFragment(int position) {
        return new PraiseFragment();
    }

}
