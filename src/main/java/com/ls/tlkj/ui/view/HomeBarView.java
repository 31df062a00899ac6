/*
 * Bottom bar of five tabs that highlights the selected one and reports taps to a listener.
 * onFinishInflate binds each tab, icon and text, wires clicks to onClick and draws tab 0 as
 * selected. onClick and setActiveBar both store mCurrentTab and call the matching set…Active
 * method, which redraws all icons and texts at once. Only onClick notifies the listener, and only
 * when the tab actually changes. Tab 2 has an icon but no text field, so only its icon changes.
 */
package com.ls.tlkj.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ls.tlkj.R;

public class HomeBarView extends LinearLayout implements View.OnClickListener {

    private View mHomeTab0;
    private View mHomeTab1;
    private View mHomeTab2;
    private View mHomeTab3;
    private View mHomeTab4;
    /**
     * Index 0–4 of the highlighted tab; onClick compares against it to ignore taps on the tab
     * already selected.
     */
    private int mCurrentTab = 0;
    /**
     * May stay null; onClick checks it before calling.
     */
    private OnTabSelectedListener mOnTabSelectedListener;
    private ImageView mHomeTab0Icon;
    private ImageView mHomeTab1Icon;
    private ImageView mHomeTab2Icon;
    private ImageView mHomeTab3Icon;
    private ImageView mHomeTab4Icon;
    private TextView mHomeTab0Text;
    private TextView mHomeTab1Text;
    private TextView mHomeTab3Text;
    private TextView mHomeTab4Text;

    /**
     * The only constructor takes attributes, so the bar is built by inflating XML and its children
     * are looked up in onFinishInflate.
     */
    public HomeBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mHomeTab0 = findViewById(R.id.home_tab0);
        mHomeTab1 = findViewById(R.id.home_tab1);
        mHomeTab2 = findViewById(R.id.home_tab2);
        mHomeTab3 = findViewById(R.id.home_tab3);
        mHomeTab4 = findViewById(R.id.home_tab4);
        mHomeTab0Icon = (ImageView) findViewById(R.id.home_tab_icon0);
        mHomeTab1Icon = (ImageView) findViewById(R.id.home_tab_icon1);
        mHomeTab2Icon = (ImageView) findViewById(R.id.home_tab_icon2);
        mHomeTab3Icon = (ImageView) findViewById(R.id.home_tab_icon3);
        mHomeTab4Icon = (ImageView) findViewById(R.id.home_tab_icon4);
        mHomeTab0Text = (TextView) findViewById(R.id.home_tab_text0);
        mHomeTab1Text = (TextView) findViewById(R.id.home_tab_text1);
        mHomeTab3Text = (TextView) findViewById(R.id.home_tab_text3);
        mHomeTab4Text = (TextView) findViewById(R.id.home_tab_text4);

        mHomeTab0.setOnClickListener(this);
        mHomeTab1.setOnClickListener(this);
        mHomeTab2.setOnClickListener(this);
        mHomeTab3.setOnClickListener(this);
        mHomeTab4.setOnClickListener(this);
        // Initial drawing matches setFirstBarActive, with tab 0 selected.
        mCurrentTab = 0;
        mHomeTab0Icon.setImageResource(R.drawable.icon_tab_home_p);
        mHomeTab1Icon.setImageResource(R.drawable.icon_tab_bbs_n);
        mHomeTab2Icon.setImageResource(R.drawable.icon_tab_camera_n);
        mHomeTab3Icon.setImageResource(R.drawable.icon_tab_service_n);
        mHomeTab4Icon.setImageResource(R.drawable.tab_icon_life);
        mHomeTab0Text.setTextColor(getResources().getColor(R.color.colorPrimary));
        mHomeTab1Text.setTextColor(getResources().getColor(R.color.gray));
        mHomeTab3Text.setTextColor(getResources().getColor(R.color.gray));
        mHomeTab4Text.setTextColor(getResources().getColor(R.color.gray));
    }

    /**
     * Replaces any previous listener; passing null stops notifications.
     */
    public void setOnTabSelectedListener(OnTabSelectedListener onTabSelectedListener) {
        mOnTabSelectedListener = onTabSelectedListener;
    }

    /**
     * Changes the highlighted tab without notifying the listener. A value outside 0–4 is still
     * stored but redraws nothing, and a later tap on any tab then counts as a change.
     */
    public void setActiveBar(int currentTab) {
        mCurrentTab = currentTab;
        switch (mCurrentTab) {
            case 0:
                setFirstBarActive();
                break;
            case 1:
                setSecondBarActive();
                break;
            case 2:
                setThreeBarActive();
                break;
            case 3:
                setFourBarActive();
                break;
            case 4:
                setFiveBarActive();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Tapping the tab that is already selected returns early, skipping both the redraw and the
        // listener.
        switch (v.getId()) {
            case R.id.home_tab0: // 首页
                if (mCurrentTab == 0) {
                    return;
                }
                mCurrentTab = 0;
                setFirstBarActive();
                break;
            case R.id.home_tab1: // 社区
                if (mCurrentTab == 1) {
                    return;
                }
                mCurrentTab = 1;
                setSecondBarActive();
                break;
            case R.id.home_tab2: // 相机
                if (mCurrentTab == 2) {
                    return;
                }
                mCurrentTab = 2;
                setThreeBarActive();
                break;
            case R.id.home_tab3: // 服务
                if (mCurrentTab == 3) {
                    return;
                }
                mCurrentTab = 3;
                setFourBarActive();
                break;
            case R.id.home_tab4: // 生活
                if (mCurrentTab == 4) {
                    return;
                }
                mCurrentTab = 4;
                setFiveBarActive();
                break;
        }
        if (mOnTabSelectedListener != null) {
            // The listener gets the tapped view's resource id, not the 0–4 index; for example, a
            // tap on the third tab passes R.id.home_tab2.
            mOnTabSelectedListener.onTabSelected(v.getId());
        }
    }

    /**
     * Each set…Active method rewrites all five icons and four texts, so the result does not depend
     * on which tab was highlighted before.
     */
    private void setFirstBarActive() {
        mHomeTab0Icon.setImageResource(R.drawable.icon_tab_home_p);
        mHomeTab1Icon.setImageResource(R.drawable.icon_tab_bbs_n);
        mHomeTab2Icon.setImageResource(R.drawable.icon_tab_camera_n);
        mHomeTab3Icon.setImageResource(R.drawable.icon_tab_service_n);
        mHomeTab4Icon.setImageResource(R.drawable.tab_icon_life);
        mHomeTab0Text.setTextColor(getResources().getColor(R.color.colorPrimary));
        mHomeTab1Text.setTextColor(getResources().getColor(R.color.gray));
        mHomeTab3Text.setTextColor(getResources().getColor(R.color.gray));
        mHomeTab4Text.setTextColor(getResources().getColor(R.color.gray));
    }

    /**
     * Tab 1 gets the pressed bbs icon and primary text; all others get normal icons and gray text.
     */
    private void setSecondBarActive() {
        mHomeTab0Icon.setImageResource(R.drawable.icon_tab_home_n);
        mHomeTab1Icon.setImageResource(R.drawable.icon_tab_bbs_p);
        mHomeTab2Icon.setImageResource(R.drawable.icon_tab_camera_n);
        mHomeTab3Icon.setImageResource(R.drawable.icon_tab_service_n);
        mHomeTab4Icon.setImageResource(R.drawable.tab_icon_life);
        mHomeTab0Text.setTextColor(getResources().getColor(R.color.gray));
        mHomeTab1Text.setTextColor(getResources().getColor(R.color.colorPrimary));
        mHomeTab3Text.setTextColor(getResources().getColor(R.color.gray));
        mHomeTab4Text.setTextColor(getResources().getColor(R.color.gray));
    }

    /**
     * Only the icon marks tab 2 as selected, since it has no text field; all four texts turn gray.
     */
    private void setThreeBarActive() {
        mHomeTab0Icon.setImageResource(R.drawable.icon_tab_home_n);
        mHomeTab1Icon.setImageResource(R.drawable.icon_tab_bbs_n);
        mHomeTab2Icon.setImageResource(R.drawable.icon_tab_camera_p);
        mHomeTab3Icon.setImageResource(R.drawable.icon_tab_service_n);
        mHomeTab4Icon.setImageResource(R.drawable.tab_icon_life);
        mHomeTab0Text.setTextColor(getResources().getColor(R.color.gray));
        mHomeTab1Text.setTextColor(getResources().getColor(R.color.gray));
        mHomeTab3Text.setTextColor(getResources().getColor(R.color.gray));
        mHomeTab4Text.setTextColor(getResources().getColor(R.color.gray));
    }

    /**
     * Tab 3 gets the pressed service icon and primary text; the rest revert to normal icons and
     * gray.
     */
    private void setFourBarActive() {
        mHomeTab0Icon.setImageResource(R.drawable.icon_tab_home_n);
        mHomeTab1Icon.setImageResource(R.drawable.icon_tab_bbs_n);
        mHomeTab2Icon.setImageResource(R.drawable.icon_tab_camera_n);
        mHomeTab3Icon.setImageResource(R.drawable.icon_tab_service_p);
        mHomeTab4Icon.setImageResource(R.drawable.tab_icon_life);
        mHomeTab0Text.setTextColor(getResources().getColor(R.color.gray));
        mHomeTab1Text.setTextColor(getResources().getColor(R.color.gray));
        mHomeTab3Text.setTextColor(getResources().getColor(R.color.colorPrimary));
        mHomeTab4Text.setTextColor(getResources().getColor(R.color.gray));
    }
    /**
     * Tab 4 switches to tab_icon_life_p; every other set…Active method draws it with
     * tab_icon_life.
     */
    private void setFiveBarActive() {
        mHomeTab0Icon.setImageResource(R.drawable.icon_tab_home_n);
        mHomeTab1Icon.setImageResource(R.drawable.icon_tab_bbs_n);
        mHomeTab2Icon.setImageResource(R.drawable.icon_tab_camera_n);
        mHomeTab3Icon.setImageResource(R.drawable.icon_tab_service_n);
        mHomeTab4Icon.setImageResource(R.drawable.tab_icon_life_p);
        mHomeTab0Text.setTextColor(getResources().getColor(R.color.gray));
        mHomeTab1Text.setTextColor(getResources().getColor(R.color.gray));
        mHomeTab3Text.setTextColor(getResources().getColor(R.color.gray));
        mHomeTab4Text.setTextColor(getResources().getColor(R.color.colorPrimary));
    }

    /**
     * 选项卡切换按钮的监听接口
     */
    public interface OnTabSelectedListener {
        /**
         * Called with the clicked tab's view id, R.id.home_tab0 through R.id.home_tab4, and only
         * when the selection changed.
         */
        public void onTabSelected(int id);
    }
}
