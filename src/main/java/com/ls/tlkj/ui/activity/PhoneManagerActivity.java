/*
 * Hosts one fragment screen: after setting the phone-number layout it adds fragment 0, and
 * createFragment returns a new PhoneManager2Fragment whatever position is asked.
 */
package com.ls.tlkj.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.ls.tlkj.R;
import com.ls.tlkj.ui.fragment.PhoneManager2Fragment;

public class PhoneManagerActivity extends CommonFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_number);
        addFragment(0);
    }

    @Override
    public Fragment createFragment(int position) {
        return new PhoneManager2Fragment();
    }
}
