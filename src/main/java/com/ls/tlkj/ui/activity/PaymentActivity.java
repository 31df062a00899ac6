/*
 * Shows payment records: a tab strip and pager get one page per fee type fetched from the server,
 * and a row of seven single-character text views shows an outstanding-amount figure from a second
 * request. onCreate binds the views first and then fires both requests, whose callbacks write into
 * those views when they return, in either order. Each page is a PaymentListFragment given its type
 * id. Picking a date in the dialog passes the formatted date to every fragment the fragment
 * manager holds, so all loaded pages reload for that day.
 */
package com.ls.tlkj.ui.activity;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.annotations.SerializedName;
import com.loopj.android.http.RequestParams;
import com.ls.tlkj.R;
import com.ls.tlkj.async.AsyncHttpHelper;
import com.ls.tlkj.async.HandyResponseHandler;
import com.ls.tlkj.async.ProgressResponseHandler;
import com.ls.tlkj.data.PreferenceManager;
import com.ls.tlkj.data.model.BaseModel;
import com.ls.tlkj.data.model.User;
import com.ls.tlkj.ui.fragment.PaymentListFragment;
import com.ls.tlkj.util.GsonUtils;
import com.whl.handytabbar.HandyTabBar;
import com.whl.handytabbar.TabBarStyle;
import com.whl.handytabbar.tablayout.BaseTabLayout;

import java.util.Calendar;
import java.util.List;

/**
 * 缴费记录
 */

public class PaymentActivity extends ToolbarActivity {

    private ViewPager mViewPager;
    private HandyTabBar mHandyTabBar;
    /**
     * Seven single-character digit slots, with mNumber1Text the leftmost; the initNumber methods
     * right-align the amount into them and pad unused left slots with "0".
     */
    private TextView mNumber1Text;
    private TextView mNumber2Text;
    private TextView mNumber3Text;
    private TextView mNumber4Text;
    private TextView mNumber5Text;
    private TextView mNumber6Text;
    private TextView mNumber7Text;


    /**
     * initViews must run before the two requests, because their callbacks dereference the fields
     * it sets.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        initViews();
        fillTabDataFromNet();
        fillCountDataFromNet();
    }

    private void fillCountDataFromNet() {
        // The count request is keyed by the stored user's uid as ukey and by the project id from
        // preferences as xmid.
        RequestParams params = new RequestParams("ukey", User.getUserFromDb().uid);
        params.put("xmid", PreferenceManager.getXMID(mContext));
        AsyncHttpHelper.post("api/get_ownerFeeTotal.ashx", params, new HandyResponseHandler() {

            @Override
            public void onResponseString(String responseString) {
                // A null parse result is dropped silently, an invalid one shows the server's
                // message, and a valid one with no rows shows a no-data toast.
                PaymentCount.PaymentCountResult result = GsonUtils.fromJson(responseString, PaymentCount.PaymentCountResult.class);
                if (null == result) {
                    return;
                }
                if (!result.isValid()) {
                    Toast.makeText(mContext, result.message, Toast.LENGTH_SHORT).show();
                } else {
                    if (result.list == null || result.list.size() == 0) {
                        Toast.makeText(mContext, "暂无数据", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Only the first row is read; its uncash string is split into characters and
                    // dispatched by length.
                    PaymentCount mPayCount = result.list.get(0);
                    char[] numChar = mPayCount.uncash.toCharArray();
                    int length = numChar.length;
                    // Strings of nine or more characters are ignored and the slots keep what they
                    // showed before, since mappings exist only for lengths 1 to 8.
                    if (numChar == null || length == 0||length>=9) {
                        return;
                    }
                    // In every mapper the last two characters go to slots 6 and 7, the character
                    // third from the end is not shown, and the remaining leading characters fill
                    // leftwards from slot 5 with zeros ahead. For example "1234567" fills the
                    // slots as 0 1 2 3 4 6 7, leaving out the "5".
                    if (length == 8) {
                        initNumber(numChar);
                    }
                    if (length == 7) {
                        initNumber7(numChar);
                    }
                    if (length == 6) {
                        initNumber6(numChar);
                    }
                    if (length == 5) {
                        initNumber5(numChar);
                    }
                    if (length == 4) {
                        initNumber4(numChar);
                    }
                    if (length == 3) {
                        initNumber3(numChar);
                    }
                    if (length == 2) {
                        initNumber2(numChar);
                    }
                    if (length == 1) {
                        initNumber1(numChar);
                    }
                }
            }
        });
    }

    /**
     * Eight characters: indexes 0 to 4 fill slots 1 to 5, index 5 is skipped, and indexes 6 and 7
     * fill slots 6 and 7, so no zero padding remains.
     */
    public void initNumber(char[] numChar) {
        mNumber1Text.setText(String.valueOf(numChar[0]));
        mNumber2Text.setText(String.valueOf(numChar[1]));
        mNumber3Text.setText(String.valueOf(numChar[2]));
        mNumber4Text.setText(String.valueOf(numChar[3]));
        mNumber5Text.setText(String.valueOf(numChar[4]));
        mNumber6Text.setText(String.valueOf(numChar[6]));
        mNumber7Text.setText(String.valueOf(numChar[7]));
    }

    /**
     * Seven characters: one leading zero, indexes 0 to 3 in slots 2 to 5, index 4 skipped, and
     * indexes 5 and 6 in the last two slots.
     */
    public void initNumber7(char[] numChar) {
        mNumber1Text.setText("0");
        mNumber2Text.setText(String.valueOf(numChar[0]));
        mNumber3Text.setText(String.valueOf(numChar[1]));
        mNumber4Text.setText(String.valueOf(numChar[2]));
        mNumber5Text.setText(String.valueOf(numChar[3]));
        mNumber6Text.setText(String.valueOf(numChar[5]));
        mNumber7Text.setText(String.valueOf(numChar[6]));
    }

    /**
     * Six characters: two leading zeros, indexes 0 to 2 in slots 3 to 5, index 3 skipped, and
     * indexes 4 and 5 in the last two slots.
     */
    public void initNumber6(char[] numChar) {
        mNumber1Text.setText("0");
        mNumber2Text.setText("0");
        mNumber3Text.setText(String.valueOf(numChar[0]));
        mNumber4Text.setText(String.valueOf(numChar[1]));
        mNumber5Text.setText(String.valueOf(numChar[2]));
        mNumber6Text.setText(String.valueOf(numChar[4]));
        mNumber7Text.setText(String.valueOf(numChar[5]));
    }

    /**
     * Five characters: three leading zeros, indexes 0 and 1 in slots 4 and 5, index 2 skipped, and
     * indexes 3 and 4 at the end.
     */
    public void initNumber5(char[] numChar) {
        mNumber1Text.setText("0");
        mNumber2Text.setText("0");
        mNumber3Text.setText("0");
        mNumber4Text.setText(String.valueOf(numChar[0]));
        mNumber5Text.setText(String.valueOf(numChar[1]));
        mNumber6Text.setText(String.valueOf(numChar[3]));
        mNumber7Text.setText(String.valueOf(numChar[4]));
    }

    /**
     * Four characters: four leading zeros, index 0 in slot 5, index 1 skipped, and indexes 2 and 3
     * at the end.
     */
    public void initNumber4(char[] numChar) {
        mNumber1Text.setText("0");
        mNumber2Text.setText("0");
        mNumber3Text.setText("0");
        mNumber4Text.setText("0");
        mNumber5Text.setText(String.valueOf(numChar[0]));
        mNumber6Text.setText(String.valueOf(numChar[2]));
        mNumber7Text.setText(String.valueOf(numChar[3]));
    }

    /**
     * Three characters: slots 1 to 5 are zero and index 0 is skipped, so only indexes 1 and 2
     * appear; "789" shows as 0 0 0 0 0 8 9.
     */
    public void initNumber3(char[] numChar) {
        mNumber1Text.setText("0");
        mNumber2Text.setText("0");
        mNumber3Text.setText("0");
        mNumber4Text.setText("0");
        mNumber5Text.setText("0");
        mNumber6Text.setText(String.valueOf(numChar[1]));
        mNumber7Text.setText(String.valueOf(numChar[2]));
    }


    /**
     * Two characters: nothing is skipped, and both go to slots 6 and 7 behind five zeros.
     */
    public void initNumber2(char[] numChar) {
        mNumber1Text.setText("0");
        mNumber2Text.setText("0");
        mNumber3Text.setText("0");
        mNumber4Text.setText("0");
        mNumber5Text.setText("0");
        mNumber6Text.setText(String.valueOf(numChar[0]));
        mNumber7Text.setText(String.valueOf(numChar[1]));
    }

    /**
     * One character: it is shown in slot 7 alone, and all other slots are zero.
     */
    public void initNumber1(char[] numChar) {
        mNumber1Text.setText("0");
        mNumber2Text.setText("0");
        mNumber3Text.setText("0");
        mNumber4Text.setText("0");
        mNumber5Text.setText("0");
        mNumber6Text.setText("0");
        mNumber7Text.setText(String.valueOf(numChar[0]));
    }

    private void fillTabDataFromNet() {
        // The fee-type request carries no parameters, and the number of rows in its response
        // decides how many pages the pager gets.
        AsyncHttpHelper.get("api/get_ownerFeeType.ashx", null, new ProgressResponseHandler(this) {

            @Override
            public void onResponseString(String responseString) {
                // result is final so the adapter methods below can keep reading result.list after
                // this callback has returned.
                final PaymentTab.PaymentTabResult result = GsonUtils.fromJson(responseString, PaymentTab.PaymentTabResult.class);
                if (null == result) {
                    return;
                }
                if (!result.isValid()) {
                    Toast.makeText(mContext, result.message, Toast.LENGTH_SHORT).show();
                } else {
                    if (result.list == null || result.list.size() == 0) {
                        Toast.makeText(mContext, "暂无数据", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Keeps up to three pages on either side of the current one alive, so
                    // neighbouring pages are not torn down while swiping.
                    mViewPager.setOffscreenPageLimit(3);
                    mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

                        @Override
                        public Fragment getItem(int position) {
                            // FragmentPagerAdapter calls getItem only when it has no fragment for
                            // that position yet; each new fragment's only argument is the tab's
                            // typeid.
                            PaymentListFragment fragment = new PaymentListFragment();
                            Bundle bundle = new Bundle();
                            bundle.putString("typeid", result.list.get(position).typeid);
                            fragment.setArguments(bundle);
                            return fragment;
                        }

                        @Override
                        public int getCount() {
                            return result.list.size();
                        }

                        @Override
                        public CharSequence getPageTitle(int position) {
                            return result.list.get(position).title;
                        }
                    });
                    // The tab bar is attached only after the adapter is set, and PaymentTabLayout
                    // draws each tab.
                    mHandyTabBar.attachToViewPager(mViewPager, new PaymentTabLayout(), new TabBarStyle.Builder(mContext).setDrawIndicator(1).build());
                }
            }
        });
    }

    private void initViews() {
        mHandyTabBar = (HandyTabBar) findViewById(R.id.tab_bar);
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mNumber1Text = (TextView) findViewById(R.id.number1);
        mNumber2Text = (TextView) findViewById(R.id.number2);
        mNumber3Text = (TextView) findViewById(R.id.number3);
        mNumber4Text = (TextView) findViewById(R.id.number4);
        mNumber5Text = (TextView) findViewById(R.id.number5);
        mNumber6Text = (TextView) findViewById(R.id.number6);
        mNumber7Text = (TextView) findViewById(R.id.number7);
        // Tapping the date area opens a picker preset to the current day.
        findViewById(R.id.date_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);
                int monthOfYear = calendar.get(Calendar.MONTH);
                int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog dialog = new DatePickerDialog(PaymentActivity.this, new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // DatePicker months are zero-based, hence the +1; the parts are not
                        // zero-padded, so month index 2 and day 5 end the string in "-3-5".
                        String chooseDate = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
                        Log.d("DatePickerDialog", "chooseDate=" + chooseDate);
                        // The date goes to each fragment the manager currently holds; before any
                        // page exists, nothing happens.
                        List<Fragment> fragments = getSupportFragmentManager().getFragments();
                        if (null == fragments || fragments.size() <= 0) {
                            return;
                        }
                        for (int i = 0; i < fragments.size(); i++) {
                            // Every fragment held by the manager must be a PaymentListFragment for
                            // this cast to succeed.
                            PaymentListFragment fragment = (PaymentListFragment) fragments.get(i);
                            fragment.fillDataFromNet(chooseDate);
                        }
                    }
                }, year, monthOfYear, dayOfMonth);
                dialog.show();
            }
        });
    }

    /**
     * Tab views for the HandyTabBar: each tab is the item_payment_tab layout with its text set to
     * the page title, and it is restyled when selection changes.
     */
    private class PaymentTabLayout extends BaseTabLayout {

        @Override
        public View createView(LayoutInflater inflater, int position, ViewGroup container, CharSequence title) {
            View view = inflater.inflate(R.layout.item_payment_tab, container, false);
            TextView textView = (TextView) view.findViewById(R.id.text);
            textView.setText(title);
            return view;
        }

        /**
         * A selected tab gets the orange background with white text; the others get a transparent
         * background with the dark primary colour.
         */
        @Override
        public void onTabState(View v, boolean isSelected, int position) {
            TextView textView = (TextView) v.findViewById(R.id.text);
            if (isSelected) {
                textView.setBackgroundResource(R.drawable.btn_common_tab_orange3);
                textView.setTextColor(mContext.getResources().getColor(android.R.color.white));
            } else {
                textView.setBackgroundColor(mContext.getResources().getColor(R.color.transparent));
                textView.setTextColor(mContext.getResources().getColor(R.color.colorPrimaryDark));
            }
        }
    }

    /**
     * Gson model for one fee type: typeid is passed to the page fragment and title becomes the tab
     * label, while showorder is not read here.
     */
    private class PaymentTab {
        public String typeid;
        public String title;
        public String showorder;

        /**
         * Response wrapper: the JSON "result" array maps to list, and BaseModel supplies the
         * isValid() check and the message shown above.
         */
        public class PaymentTabResult extends BaseModel {

            @SerializedName("result")
            public List<PaymentTab> list;

        }

    }

    /**
     * Gson model for the amount row; only uncash is read, as the string spread over the digit
     * slots.
     */
    private class PaymentCount {
        public String uncash;

        public class PaymentCountResult extends BaseModel {

            @SerializedName("result")
            public List<PaymentCount> list;

        }

    }

}
