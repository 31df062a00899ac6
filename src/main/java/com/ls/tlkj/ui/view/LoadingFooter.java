package com.ls.tlkj.ui.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

/**
 * AutoLoadListView's footer: says whether the next page is loading or the list has ended.
 */
public class LoadingFooter extends TextView {
    private State mState = State.Idle;

    public LoadingFooter(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setPadding(0, 24, 0, 24);
    }

    public State getState() {
        return mState;
    }

    public void setState(State state) {
        mState = state;
        setText(state == State.Loading ? "正在加载..." : state == State.TheEnd ? "没有更多了" : "");
    }

    public enum State {
        Idle, Loading, TheEnd
    }
}
