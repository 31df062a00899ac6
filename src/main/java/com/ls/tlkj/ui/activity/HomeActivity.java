/*
 * Hosts the five bottom tabs and switches between them. A tap on the HomeBarView gives a view id,
 * which is turned into its index in TAB_IDS. showTab then marks that bar, shows the fragment
 * through the inherited addFragment and rebuilds the options menu so the ask item follows the
 * visible fragment. Fragments come back to this screen through addFragment(position, backHome).
 * The ask dialog casts mCurrentFragment to BBSFragment, which holds only because its menu item is
 * visible only while that fragment is current.
 */
package com.ls.tlkj.ui.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.ls.tlkj.R;
import com.ls.tlkj.polling.NoticeService;
import com.ls.tlkj.ui.fragment.BBSFragment;
import com.ls.tlkj.ui.fragment.CameraFragment2;
import com.ls.tlkj.ui.fragment.HomeFragment;
import com.ls.tlkj.ui.fragment.LSServiceFragment;
import com.ls.tlkj.ui.fragment.UserProfileFragment;
import com.ls.tlkj.ui.view.HomeBarView;

/**
 * The main screen after login: five tabs on the HomeBarView at the bottom (home, community,
 * camera, services, profile), HomeFragment first. It also schedules the notice polling.
 */
public class HomeActivity extends CommonFragmentActivity {
    /**
     * An id's position in this array is the tab index used by setActiveBar and createFragment:
     * R.id.home_tab2 is at 2 and so gives CameraFragment2. Reordering the array remaps the tabs.
     */
    private static final int[] TAB_IDS = {R.id.home_tab0, R.id.home_tab1, R.id.home_tab2, R.id.home_tab3, R.id.home_tab4};
    private HomeBarView mHomeBarView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        mHomeBarView = (HomeBarView) findViewById(R.id.home_bar);
        // The listener scans every id in TAB_IDS, so an id that is not in the array shows nothing.
        mHomeBarView.setOnTabSelectedListener(id -> {
            for (int i = 0; i < TAB_IDS.length; i++) {
                if (TAB_IDS[i] == id) {
                    showTab(i);
                }
            }
        });
        // CameraFragment2 reads getFragments().get(0) as the HomeFragment, so it is added first.
        addFragment(0);
        // This runs on every onCreate. The intent and request code 0 stay the same and
        // FLAG_UPDATE_CURRENT is set, so the same PendingIntent comes back each time. AlarmManager
        // then replaces the earlier repeating alarm instead of adding another.
        schedulePolling();
    }

    @Override
    public Fragment createFragment(int index) {
        // Index 4 and any other unlisted value fall to the default, so 7 also gives
        // UserProfileFragment.
        switch (index) {
            case 0:
                return new HomeFragment();
            case 1:
                return new BBSFragment();
            case 2:
                return new CameraFragment2();
            case 3:
                return new LSServiceFragment();
            default:
                return new UserProfileFragment();
        }
    }

    /**
     * Called by the fragment of tab position when its work is done. With backHome (CameraFragment2
     * after a post) the home tab shows again, else tab position.
     */
    public void addFragment(int position, boolean backHome) {
        showTab(backHome ? 0 : position);
    }

    private void showTab(int index) {
        mHomeBarView.setActiveBar(index);
        // addFragment sets mCurrentFragment before the menu is invalidated, so
        // onPrepareOptionsMenu sees the newly shown fragment.
        addFragment(index);
        supportInvalidateOptionsMenu();
    }

    /**
     * NoticeService runs now and then every SYNC_INTERVAL seconds.
     */
    private void schedulePolling() {
        Intent intent = new Intent(mContext, NoticeService.class).setAction(NoticeService.ACTION);
        PendingIntent operation = PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device. The first run is due at once, and the
        // interval converts seconds to milliseconds, so 60 becomes 60000.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(),
                NoticeService.SYNC_INTERVAL * 1000, operation);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    /**
     * Asking a question belongs to the community tab.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // instanceof is false for a null mCurrentFragment, which hides the item.
        menu.findItem(R.id.action_ask).setVisible(mCurrentFragment instanceof BBSFragment);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_ask:
                askQuestion();
                return true;
            case R.id.action_my_post:
                startActivity(new Intent(mContext, MyPostListActivity.class).putExtra("title", "我的帖子"));
                return true;
            case R.id.action_my_qr:
                startActivity(new Intent(mContext, MyQRAcitivity.class).putExtra("title", "我的二维码"));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void askQuestion() {
        final View textEntryView = getLayoutInflater().inflate(R.layout.alert_dialog_text_entry2, null);
        final EditText edit1 = (EditText) textEntryView.findViewById(R.id.edit1);
        // The entered text is trimmed and passed on even when it ends up empty.
        new AlertDialogWrapper.Builder(mContext)
                .setTitle("我要提问:")
                .setView(textEntryView)
                .setPositiveButton("确定", (dialog, which) ->
                        ((BBSFragment) mCurrentFragment).uploadBBS(edit1.getText().toString().trim()))
                .setNegativeButton("取消", null)
                .create()
                .show();
    }
}
