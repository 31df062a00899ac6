/*
 * Hosts a repair-request form whose lower area switches between two child fragments, a camera one
 * and a recorder one, chosen by two tab buttons. On start it loads the repair types from the
 * server, selects the first, and lets the user pick another from a dialog. Submitting checks the
 * content and posts the record. It then reads the server's targetid from the reply and hands it to
 * whichever child is showing, so that child uploads its files. Text watchers on the title and
 * content fields tell the current child how to colour its submit button, and activity results are
 * forwarded to that child too.
 */
package com.ls.tlkj.ui.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.loopj.android.http.RequestParams;
import com.ls.tlkj.R;
import com.ls.tlkj.async.AsyncHttpHelper;
import com.ls.tlkj.async.HandyResponseHandler;
import com.ls.tlkj.async.ProgressResponseHandler;
import com.ls.tlkj.data.PreferenceManager;
import com.ls.tlkj.data.model.User;
import com.ls.tlkj.ui.activity.DefaultWebViewActivity;
import com.ls.tlkj.util.GsonUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RepairFragment extends BaseFragment {
    private static final String TAG = "RepairFragment";
    private TextView mTypeTev;
    private EditText mTitleEdit;
    private EditText mContentEdit;
    private Button mButton;
    private TextView mCameraBut;
    private TextView mRecorderBut;
    private Button mRecorderHistoryBut;

    public RepairFragment() {

    }

    /**
     * Which child tab is showing: 0 for RepairCameraFragment2, 1 for RepairRecorderFragment. It
     * comes from the "position" argument, or stays 0 when no arguments are set.
     */
    private int mCurrentPosition;
    /**
     * Index into mTypeList of the chosen repair type; mCurrentPosition is the camera/recorder tab.
     */
    private int mTypePosition;

    /**
     * Children are tagged with position plus one, so position 0 becomes "Fragment_1" and position
     * 1 becomes "Fragment_2". addFragment finds an already added child again by this tag.
     */
    private final String FRAGMENT_TAG_FORMAT = "Fragment_%s";
    /**
     * mBtnCount1 is 1 while the title field has text, and mBtnCount2 is 1 while the content field
     * has text. Only when both are 1 does the current child get setBtnColor(0).
     */
    private int mBtnCount1=0;
    private int mBtnCount2=0;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rapair, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mCameraBut = (TextView) view.findViewById(R.id.camera_but);
        mRecorderBut = (TextView) view.findViewById(R.id.recorder_but);
        mRecorderHistoryBut = (Button) view.findViewById(R.id.recorder_history_but);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getArguments() != null) {
            mCurrentPosition = getArguments().getInt("position");
        }
        // Adding the child here sets mCurrentFragment before any text watcher, submit or activity
        // result can reach it.
        addFragment(mCurrentPosition);

        initViews();
        // The type request runs after initViews has looked up mTypeTev, because its reply writes
        // into that view.
        fillDataFromNet();
    }

    private void initViews() {
        mTypeTev = (TextView) getView().findViewById(R.id.type);
        mTitleEdit = (EditText) getView().findViewById(R.id.title);
        mContentEdit = (EditText) getView().findViewById(R.id.content);
        mTitleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Example: typing in the title while the content is already non-empty sets both
                // flags to 1 and calls setBtnColor(0). Clearing either field afterwards calls
                // setBtnColor(1).
                if (s.length() > 0) {
                    mBtnCount1 = 1;
                } else {
                    mBtnCount1 = 0;
                }
                if (mBtnCount1 == 1 && mBtnCount2 == 1) {
                    setBtnColor(0);
                } else {
                    setBtnColor(1);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        mContentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    mBtnCount2 = 1;
                } else {
                    mBtnCount2 = 0;
                }
                if (mBtnCount1 == 1 && mBtnCount2 == 1) {
                    setBtnColor(0);
                } else {
                    setBtnColor(1);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        // The camera tab starts out drawn as the selected one.
        mCameraBut.setBackgroundResource(R.drawable.btn_common_tab_orange);
        mCameraBut.setTextColor(getActivity().getResources().getColor(android.R.color.white));
        mCameraBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the tab that is already showing does nothing, so addFragment is not run
                // again for it.
                if (mCurrentPosition != 0) {
                    mCurrentPosition = 0;
                    mCameraBut.setBackgroundResource(R.drawable.btn_common_tab_orange);
                    mCameraBut.setTextColor(getActivity().getResources().getColor(android.R.color.white));
                    mRecorderBut.setBackgroundColor(getActivity().getResources().getColor(android.R.color.transparent));
                    mRecorderBut.setTextColor(getActivity().getResources().getColor(R.color.colorPrimary));

                    addFragment(0);
                }

            }
        });

        mRecorderBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCurrentPosition != 1) {
                    mCurrentPosition = 1;
                    mRecorderBut.setBackgroundResource(R.drawable.btn_common_tab_orange2);
                    mRecorderBut.setTextColor(getActivity().getResources().getColor(android.R.color.white));
                    mCameraBut.setBackgroundColor(getActivity().getResources().getColor(android.R.color.transparent));
                    mCameraBut.setTextColor(getActivity().getResources().getColor(R.color.colorPrimary));
                    addFragment(1);
                }
            }
        });

        mTypeTev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no loaded list there is nothing to offer, so only a toast is shown.
                if (mTypeList == null || mTypeList.size() == 0) {
                    Toast.makeText(getActivity(), "未获取到类型...", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Dialog rows follow the list order, so the tapped index is also the index into
                // mTypeList that uploadDataFromNet reads.
                final String[] arr = new String[mTypeList.size()];
                for (int i = 0; i < mTypeList.size(); i++) {
                    arr[i] = mTypeList.get(i).title;
                }
                new AlertDialogWrapper.Builder(getActivity())
                        .setTitle("选择类型:")
                        .setItems(arr, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mTypeTev.setText(arr[which]);
                                mTypePosition = which;
                            }
                        }).setNegativeButton("", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).create().show();
            }
        });

        mRecorderHistoryBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), DefaultWebViewActivity.class);
                intent.putExtra("title", "我的报修记录");
                // The history page is a server URL built from the stored user's uid and the saved
                // xmid, and it opens in a web view activity.
                intent.putExtra("url", AsyncHttpHelper.getAbsoluteUrl("Repair/?ukey=" + User.getUserFromDb().uid + "&xmid=" + PreferenceManager.getXMID(getActivity())));
                startActivity(intent);
            }
        });


    }

    /**
     * Only the two known child types receive the call. The index is passed through unchanged, and
     * any other current fragment is ignored.
     */
    public void setBtnColor(int index) {
        if (mCurrentFragment instanceof RepairCameraFragment2) {
            ((RepairCameraFragment2) mCurrentFragment).setBtnColor(index);
        } else if (mCurrentFragment instanceof RepairRecorderFragment) {
            ((RepairRecorderFragment) mCurrentFragment).setBtnColor(index);
        }

    }

    /**
     * 点击菜单后往上框架里添加Fragment
     */
    public void addFragment(int position) {
        String tag = String.format(FRAGMENT_TAG_FORMAT, position + 1);
        Log.d(TAG, "tag=" + tag);
        FragmentManager manager = getChildFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // Every existing child is hidden first, so only the requested one is visible after the
        // commit. Children are hidden rather than removed, so each keeps its state across tab
        // switches.
        List<Fragment> mFragments = manager.getFragments();
        if (mFragments != null)
            for (Fragment f : mFragments) {
                transaction.hide(f);
            }

        // A child already added under this tag is shown again. Otherwise a new one is created and
        // added into content_layout.
        Fragment fragment = manager.findFragmentByTag(tag);
        if (fragment == null) {//当前tag的Fragment不存在
            fragment = createFragment(position);
            transaction.add(R.id.content_layout, fragment, tag);
        } else {
            transaction.show(fragment);
        }

        transaction.commit();
        // mCurrentFragment is the child that setBtnColor, uploadDataFromNet and onActivityResult
        // all address.
        mCurrentFragment = fragment;
    }

    public Fragment mCurrentFragment;

    /**
     * 创建不同的Fragment
     */
    public Fragment createFragment(int position) {
        // Only positions 0 and 1 map to a fragment.
        Fragment fragment = null;
        switch (position) {
            case 0:
                fragment = new RepairCameraFragment2();
                break;
            case 1:
                fragment = new RepairRecorderFragment();
                break;
        }
        return fragment;
    }

    /**
     * Repair types reuse ComplainFragment.Type. The list stays null until the type request returns
     * a valid result.
     */
    private List<ComplainFragment.Type> mTypeList;

    private void fillDataFromNet() {
        //获取类型
        AsyncHttpHelper.get("api/get_getRepairType.ashx", null, new HandyResponseHandler() {
            @Override
            public void onResponseString(String responseString) {
                ComplainFragment.Type.TypeResult typeResult = GsonUtils.fromJson(responseString, ComplainFragment.Type.TypeResult.class);
                // A null parse result is ignored and an invalid one shows the server message. A
                // valid one replaces the list and, if it is non-empty, selects its first entry.
                if (typeResult != null) {
                    if (!typeResult.isValid()) {
                        Toast.makeText(getActivity(), typeResult.message, Toast.LENGTH_LONG).show();
                    } else {
                        mTypeList = typeResult.list;
                        if (mTypeList != null && mTypeList.size() > 0) {
                            mTypeTev.setText(mTypeList.get(0).title);
                            mTypePosition = 0;
                        }

                    }
                }
            }
        });
    }

    /**
     * Only the content field has to be non-empty to submit.
     */
    private boolean canCommit() {
        if (TextUtils.isEmpty(mContentEdit.getText().toString())) {
            Toast.makeText(getActivity(), "内容不能为空...", Toast.LENGTH_SHORT).show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Two-step submit: the repair record is created first, and the server's targetid links the
     * child's file upload to it. Without a loaded type list only a toast is shown.
     */
    public void uploadDataFromNet() {
        if (!canCommit())
            return;
        if (mTypeList == null || mTypeList.size() == 0) {
            Toast.makeText(getActivity(), "未获取到类型...", Toast.LENGTH_SHORT).show();
            return;
        }
        User user = User.getUserFromDb();
        String content = mContentEdit.getText().toString();
        RequestParams params = new RequestParams();
        params.put("ukey", user.uid);
        params.put("xmid", PreferenceManager.getXMID(getActivity()));
        // mTypePosition is 0 after loading, or the index picked in the dialog, so it points into
        // the current list.
        params.put("type", mTypeList.get(mTypePosition).id);
        params.put("content", content);
        params.put("tel", user.uid);
        params.put("contacts", user.name);
        AsyncHttpHelper.post("api/post_addRepairInfo.ashx", params, new ProgressResponseHandler(getActivity(), "正在提交..") {
            @Override
            public void onResponseString(String responseString) {
                if (!TextUtils.isEmpty(responseString)) {
                    JSONObject response = null;
                    try {
                        response = new JSONObject(responseString);
                        // A code of "1" marks success; any other code shows the server's message
                        // instead.
                        if (response.optString("code").equals("1")) {
                            JSONArray jsonArray = response.optJSONArray("result");
                            String targetid = "";
                            // If the result array has several entries, the last targetid wins.
                            // With no entries, targetid keeps its initial value and is still
                            // passed on.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject json = jsonArray.getJSONObject(i);
                                targetid = json.optString("targetid");
                            }

                            // The upload goes to whichever child is current when the reply
                            // arrives, so switching tabs during the request decides whether the
                            // camera or the recorder child uploads.
                            if (mCurrentFragment instanceof RepairCameraFragment2) {
                                ((RepairCameraFragment2) mCurrentFragment).startUploadFiles(targetid);
                            } else if (mCurrentFragment instanceof RepairRecorderFragment) {
                                ((RepairRecorderFragment) mCurrentFragment).uploadFileFromNet(targetid);
                            }

                        } else {
                            String message = response.optString("message");
                            Toast.makeText(getActivity(), "" + message, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        });
    }

    /**
     * Setting empty text fires both watchers, which sets both flags to 0 and calls setBtnColor(1)
     * on the current child.
     */
    public void clearData() {
        mTitleEdit.setText("");
        mContentEdit.setText("");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");
        // The current child handles the result first, and the base handling runs after it.
        mCurrentFragment.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
