// Stand-in for HandyTabBar (not served by any registry): makes the tab views and styles them.
package com.whl.handytabbar.tablayout;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseTabLayout {

    /**
     * The view of the tab at position; container is the tab row (do not attach to it).
     */
    public abstract View createView(LayoutInflater inflater, int position, ViewGroup container, CharSequence title);

    /**
     * Called for every tab when the selected page changes, and once when attached.
     */
    public abstract void onTabState(View view, boolean isSelected, int position);
}
