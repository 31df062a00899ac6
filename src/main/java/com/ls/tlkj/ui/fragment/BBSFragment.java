/*
 * Switches between two question lists on one screen and posts new questions. The two tab buttons
 * track the shown position in mCurrentPosition, restyle themselves and call addFragment.
 * addFragment hides every child fragment, then shows the one cached under its tag or creates it
 * with a rec argument. mCurrentFragment records the list last shown, so uploadBBS can reload it
 * after a post. addFragment(0) runs once the activity exists, so the first list is visible before
 * any click.
 */
package com.ls.tlkj.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.ls.tlkj.R;
import com.ls.tlkj.async.AsyncHttpHelper;
import com.ls.tlkj.async.ProgressResponseHandler;
import com.ls.tlkj.data.PreferenceManager;
import com.ls.tlkj.data.model.BaseModel;
import com.ls.tlkj.data.model.User;
import com.ls.tlkj.util.GsonUtils;

import java.util.List;

/**
 * Hosts two BBSListFragment tabs in R.id.content_frame. Position 0, the recommended questions,
 * belongs to the complain button and position 1, all questions, to complain_list.
 */
public class BBSFragment extends BaseFragment {
    /**
     * Starts at 0, matching the list added in onActivityCreated, so a first click on the recommend
     * button is ignored.
     */
    private int mCurrentPosition;
    public Fragment mCurrentFragment;
    private TextView mRecommendBut;
    private TextView mAllBut;
    public final String FRAGMENT_TAG_FORMAT = "Fragment_%s";

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_bbs, container, false);

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are found through getView(), which is set by now because onCreateView has already
        // returned.
        initViews();
        addFragment(0);
    }

    private void initViews(){
        mRecommendBut = (TextView)getView().findViewById(R.id.complain);
        mAllBut = (TextView)getView().findViewById(R.id.complain_list);

        mRecommendBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reselecting the current tab does nothing, so neither the restyle nor a
                // transaction runs.
                if(mCurrentPosition != 0) {
                    mCurrentPosition = 0;
                    mRecommendBut.setBackgroundResource(R.drawable.btn_common_tab_orange);
                    mRecommendBut.setTextColor(getActivity().getResources().getColor(android.R.color.white));
                    mAllBut.setBackgroundColor(getActivity().getResources().getColor(android.R.color.transparent));
                    mAllBut.setTextColor(getActivity().getResources().getColor(R.color.colorPrimary));
                    addFragment(0);
                }
            }
        });

        mAllBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mCurrentPosition != 1) {
                    mCurrentPosition = 1;
                    mAllBut.setBackgroundResource(R.drawable.btn_common_tab_orange2);
                    mAllBut.setTextColor(getActivity().getResources().getColor(android.R.color.white));
                    mRecommendBut.setBackgroundColor(getActivity().getResources().getColor(android.R.color.transparent));
                    mRecommendBut.setTextColor(getActivity().getResources().getColor(R.color.colorPrimary));
                    addFragment(1);
                }
            }
        });

    }

    /**
     * Sends the text with the stored user's uid as ukey and the saved xmid; on a parsed reply it
     * shows the server message and reloads the list currently shown.
     */
    public void uploadBBS(String content){

            RequestParams params = new RequestParams();
            params.put("ukey", User.getUserFromDb().uid);
            params.put("content", content);
            params.put("xmid", PreferenceManager.getXMID(getActivity()));

            AsyncHttpHelper.post("api/post_qaskadd.ashx", params, new ProgressResponseHandler(getActivity()) {
                @Override
                public void onResponseString(String responseString) {
                    BaseModel result = GsonUtils.fromJson(responseString, BaseModel.class);
                    // A null parse result skips both the toast and the reload; any parsed reply
                    // triggers both, whatever its message.
                    if (result != null) {
                        Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                        // The cast holds because addFragment only ever adds fragments built by
                        // createFragment.
                        BBSListFragment fragment = (BBSListFragment) mCurrentFragment;
                        fragment.fillDataFromNet();
                    }
                }
            });

    }

    public Fragment createFragment(int position) {
        Fragment fragment = new BBSListFragment();
        Bundle args = new Bundle();
        // Position 0 sends rec "2" and any other position an empty rec, which BBSListFragment
        // passes to the server as given.
        if(position == 0){
            args.putString("rec", "2");
        }
        else{
            args.putString("rec", "");
        }

        fragment.setArguments(args);
        return fragment;
    }

    public void addFragment(int position) {
        // Position 0 is tagged Fragment_1 and position 1 Fragment_2, so each tab maps to one
        // cached fragment.
        final String tag = String.format(FRAGMENT_TAG_FORMAT, position + 1);
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Hiding every existing child first leaves only the chosen one visible; getFragments can
        // return null before anything is added, hence the check.
        List<Fragment> fs = fm.getFragments();
        if (fs != null) {
            for (Fragment f : fs) {
                ft.hide(f);
            }
        }
        // Reusing the tagged fragment keeps its loaded list instead of building a new one and
        // fetching again.
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = createFragment(position);
            ft.add(R.id.content_frame, fragment, tag);
        } else {
            ft.show(fragment);
        }
        ft.commit();
        // Set right after commit, although the commit itself is carried out later by the
        // FragmentManager.
        mCurrentFragment = fragment;
    }


}
