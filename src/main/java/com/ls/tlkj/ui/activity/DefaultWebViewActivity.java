/*
 * Wraps a single DefaultWebViewFragment that opens the URL given in the intent extra "url". The
 * attached fragment also receives every back-key press through OnBackClickListener.
 */
package com.ls.tlkj.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.ls.tlkj.R;
import com.ls.tlkj.ui.fragment.DefaultWebViewFragment;

public class DefaultWebViewActivity extends CommonFragmentActivity {
    private OnBackClickListener mOnBackClickListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_default_webview);
        addFragment(0);
    }

    @Override
    public Fragment createFragment(int index) {
        DefaultWebViewFragment fragment = new DefaultWebViewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", getIntent().getStringExtra("url"));
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        // Every fragment attached to this activity must implement OnBackClickListener, or this
        // cast throws.
        mOnBackClickListener = (OnBackClickListener)fragment;
        super.onAttachFragment(fragment);
    }

    @Override
    public void onBackPressed() {
        // Back does not finish the activity here; the fragment decides what back does.
        mOnBackClickListener.onBackClick();
    }

    /**
     * Implemented by fragments that want to handle the back key themselves.
     */
    public interface OnBackClickListener{
        void onBackClick();
    }
}
