package com.ls.tlkj.ui.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.ls.tlkj.R;

/**
 * A toolbar screen that shows one of its fragments at a time in R.id.content_frame.
 */
public abstract class CommonFragmentActivity extends ToolbarActivity {
    /**
     * Tags are 1-based: index 0 gives "Fragment_1".
     */
    private static final String FRAGMENT_TAG_FORMAT = "Fragment_%s";
    public Fragment mCurrentFragment;

    public abstract Fragment createFragment(int index);

    /**
     * Hides every fragment, then shows the one of this index, created by createFragment the first
     * time and found again by its tag afterwards, so switching back keeps its state.
     */
    public void addFragment(int index) {
        String tag = String.format(FRAGMENT_TAG_FORMAT, index + 1);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        for (Fragment f : fm.getFragments()) {
            ft.hide(f);
        }
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = createFragment(index);
            ft.add(R.id.content_frame, fragment, tag);
        } else {
            ft.show(fragment);
        }
        ft.commit();
        mCurrentFragment = fragment;
    }
}
