/*
 * Switches a fragment between a progress indicator, an empty or error message, and its data view.
 * Subclasses supply the data view through getDataView and may override onRetryClick, which runs
 * when the message text is tapped. setLoadState may only be called after onViewCreated has found
 * the indicator and message views, or those fields are still null.
 */
package com.ls.tlkj.ui.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ls.tlkj.R;

public abstract class LoadingFragment extends BaseFragment {
    View progressWheel;
    TextView errorText;

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        progressWheel = v.findViewById(R.id.progress_container);
        errorText = (TextView) v.findViewById(R.id.errorText);
        // The message text is also the retry button in both the EMPTY and the ERROR state.
        errorText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRetryClick();
            }
        });
    }

    /**
     * Does nothing unless a subclass overrides it.
     */
    public void onRetryClick() {

    }

    public void setLoadState(LoadState state){
        switch (state) {
            case EMPTY:
                progressWheel.setVisibility(View.GONE);
                getDataView().setVisibility(View.GONE);
                errorText.setVisibility(View.VISIBLE);
                errorText.setText("暂无数据,点击重试...");
                break;

            case ERROR:
                progressWheel.setVisibility(View.GONE);
                getDataView().setVisibility(View.GONE);

                errorText.setVisibility(View.VISIBLE);
                errorText.setText("加载失败，点击重试...");
                break;

            case LOADING:
                getDataView().setVisibility(View.GONE);
                errorText.setVisibility(View.GONE);
                progressWheel.setVisibility(View.VISIBLE);
                break;

            case DATA:
                errorText.setVisibility(View.GONE);
                progressWheel.setVisibility(View.GONE);
                getDataView().setVisibility(View.VISIBLE);
                break;

            // RETRY shows the same views as LOADING, with only the progress indicator visible.
            case RETRY:
                getDataView().setVisibility(View.GONE);
                errorText.setVisibility(View.GONE);
                progressWheel.setVisibility(View.VISIBLE);
                break;

        }

    }

    public enum LoadState {
        EMPTY, ERROR, LOADING, DATA, RETRY
    }

    /**
     * Called on every state change, so it must return a non-null view once the fragment's view
     * exists.
     */
    public abstract View getDataView();

}
