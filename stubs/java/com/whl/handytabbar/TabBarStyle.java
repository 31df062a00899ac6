// Stand-in for HandyTabBar (not served by any registry): how the tab bar draws its indicator.
package com.whl.handytabbar;

import android.content.Context;

public class TabBarStyle {
    private static final int DEFAULT_INDICATOR_COLOR = 0xFF33B5E5;

    private final int mDrawIndicator;
    private final int mIndicatorColor;
    private final int mIndicatorHeight;

    private TabBarStyle(Builder builder) {
        mDrawIndicator = builder.mDrawIndicator;
        mIndicatorColor = builder.mIndicatorColor;
        mIndicatorHeight = builder.mIndicatorHeight;
    }

    boolean isDrawIndicator() {
        return mDrawIndicator != 0;
    }

    int getIndicatorColor() {
        return mIndicatorColor;
    }

    int getIndicatorHeight() {
        return mIndicatorHeight;
    }

    public static class Builder {
        private int mDrawIndicator;
        private final int mIndicatorColor;
        private final int mIndicatorHeight;

        /**
         * The indicator is 2dp high.
         */
        public Builder(Context context) {
            mIndicatorColor = DEFAULT_INDICATOR_COLOR;
            mIndicatorHeight = Math.max(1, Math.round(2 * context.getResources().getDisplayMetrics().density));
        }

        /**
         * Non-zero draws a line under the selected tab.
         */
        public Builder setDrawIndicator(int drawIndicator) {
            mDrawIndicator = drawIndicator;
            return this;
        }

        public TabBarStyle build() {
            return new TabBarStyle(this);
        }
    }
}
