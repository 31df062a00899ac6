/*
 * Robolectric tests for the profile tab, the password change, the avatar upload, the QR card, the
 * user's own posts, notice polling and the map page, run against the local test server. Each test
 * logs in as the one user UID; profile() opens the profile tab, and open() checks and launches
 * whatever screen the last action started. Edits are checked on the server record returned by
 * home() or in server.state, and the room, unit and password edits end at the login screen, which
 * expectLogInAgain checks.
 */
package com.ls.tlkj;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ls.tlkj.data.model.User;
import com.ls.tlkj.polling.NoticeService;
import com.ls.tlkj.ui.activity.EditInfoActivity;
import com.ls.tlkj.ui.activity.EditListActivity;
import com.ls.tlkj.ui.activity.EditPwdActivity;
import com.ls.tlkj.ui.activity.HomeActivity;
import com.ls.tlkj.ui.activity.LinqDetailActivity;
import com.ls.tlkj.ui.activity.LoginActivity;
import com.ls.tlkj.ui.activity.MapWebViewActivity;
import com.ls.tlkj.ui.activity.MessageItemActivity;
import com.ls.tlkj.ui.activity.MyPostListActivity;
import com.ls.tlkj.ui.activity.MyQRAcitivity;
import com.ls.tlkj.ui.fragment.HomeFragment;
import com.ls.tlkj.ui.view.EditInfoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;

import tlkjserver.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Profile, my QR card, my posts, notice polling and the map page.
 */
public class ProfileTest extends AppTestBase {
    /**
     * The account every test logs in as.
     */
    private static final String UID = "13800000001";

    /**
     * The user's first home record on the server, where the room, unit and contact edits are
     * expected to land.
     */
    private State.Home home() {
        return server.state.user(UID).homes.get(0);
    }

    /**
     * Logs in, switches to tab 4 and waits for the name row, which only exists once the profile
     * fragment is shown.
     */
    private static HomeActivity profile() {
        HomeActivity home = logIn(UID, "123456");
        tap(home, R.id.home_tab4);
        waitFor(() -> home.findViewById(R.id.name_layout) != null);
        return home;
    }

    /**
     * Reads the value shown by an EditInfoView row.
     */
    private static String content(Activity activity, int id) {
        return ((EditInfoView) activity.findViewById(id)).getContent();
    }

    /**
     * Asserts that the next started intent targets type and then launches it, so a wrong screen
     * fails here rather than on a cast.
     */
    private static <T extends Activity> T open(Class<T> type) {
        Intent intent = nextStarted();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return launch(intent);
    }

    /**
     * The change first clears the stored user; the main looper's clock is then moved on one second
     * so tasks posted with a delay run, after which LoginActivity must have been started.
     */
    private static void expectLogInAgain() {
        waitFor(() -> User.getUserFromDb() == null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /**
     * Finds R.id.list under root and waits until it has an adapter.
     */
    private static ListView loadedList(View root) {
        ListView list = (ListView) root.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    /**
     * Builds a fresh row with no view to reuse, so the row need not be on screen.
     */
    private static String itemText(ListView list, int position, int textId) {
        View item = list.getAdapter().getView(position, null, list);
        return ((TextView) item.findViewById(textId)).getText().toString();
    }

    @Test
    public void profileShowsTheUserEditsTheContactAndAChangedRoomLogsInAgain() {
        HomeActivity home = profile();
        assertEquals("张三", content(home, R.id.name_layout));
        assertEquals("示例花园1号楼2单元201", content(home, R.id.address_layout));

        tap(home, R.id.contact_layout);
        Intent request = nextStarted();
        EditInfoActivity contact = launch(request);
        // The contact field starts with the account number and accepts digits only.
        EditText field = (EditText) contact.findViewById(R.id.edit_info);
        assertEquals(UID, field.getText().toString());
        assertEquals(InputType.TYPE_CLASS_NUMBER, field.getInputType());
        // A single space is refused as no input.
        type(contact, R.id.edit_info, " ");
        tap(contact, R.id.commit_but);
        assertEquals("您还没有输入任何内容...", ShadowToast.getTextOfLatestToast());
        type(contact, R.id.edit_info, "13900000000");
        tap(contact, R.id.commit_but);
        waitFor(contact::isFinishing);
        assertEquals("13900000000", home().tel);
        // The edit screen's result is handed back to the home activity by hand, with the edit
        // screen's own result code, so the profile reloads and shows the new number.
        shadowOf(home).receiveResult(request, shadowOf(contact).getResultCode(), null);
        waitFor(() -> "13900000000".equals(content(home, R.id.contact_layout)));

        // Changing the room sends the user back to login, and the server keeps 202.
        tap(home, R.id.roomid_layout);
        EditInfoActivity room = open(EditInfoActivity.class);
        type(room, R.id.edit_info, "202");
        tap(room, R.id.commit_but);
        expectLogInAgain();
        assertEquals("202", home().roomid);
    }

    @Test
    public void buildingAndUnitArePickedFromListsAndAChangeLogsInAgain() {
        HomeActivity home = profile();
        tap(home, R.id.ldmc_layout);
        // The building list has three entries, with row 2 reading the third building.
        ListView buildings = loadedList(open(EditListActivity.class).getWindow().getDecorView());
        assertEquals(3, buildings.getCount());
        assertEquals("3号楼", itemText(buildings, 2, R.id.text));

        tap(home, R.id.unitcount_layout);
        ListView units = loadedList(open(EditListActivity.class).getWindow().getDecorView());
        assertEquals(3, units.getCount());
        assertEquals("3单元", itemText(units, 2, R.id.text));
        // Choosing unit row 2 opens a confirm dialog whose negative button applies the choice; the
        // server's unit id becomes 3, one more than the row.
        units.performItemClick(null, 2, 2);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        expectLogInAgain();
        assertEquals("3", home().unitid);
    }

    @Test
    public void passwordChangeNeedsTheOldPasswordAndTheNewOneTwice() {
        HomeActivity home = profile();
        tap(home, R.id.password_layout);
        EditPwdActivity pwd = open(EditPwdActivity.class);
        // A wrong old password is refused before the new ones are checked, and mismatched new
        // passwords leave the server password unchanged.
        type(pwd, R.id.old_pwd, "654321");
        tap(pwd, R.id.commit_but);
        assertEquals("旧密码输入错误...", ShadowToast.getTextOfLatestToast());
        type(pwd, R.id.old_pwd, "123456");
        type(pwd, R.id.new_pwd, "abcdef");
        type(pwd, R.id.new_pwd2, "abcdeg");
        tap(pwd, R.id.commit_but);
        assertEquals("两次输入的密码不一致...", ShadowToast.getTextOfLatestToast());
        assertEquals("123456", server.state.user(UID).pwd);
        type(pwd, R.id.new_pwd2, "abcdef");
        tap(pwd, R.id.commit_but);
        expectLogInAgain();
        assertEquals("abcdef", server.state.user(UID).pwd);
    }

    @Test
    public void aGalleryPictureIsCroppedUploadedAndBecomesTheAvatar() throws Exception {
        // The picture is cropped to a file, so external storage must report mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HomeActivity home = profile();
        tap(home, R.id.avatar_layout);
        ListView items = ((MaterialDialog) ShadowDialog.getLatestDialog()).getListView();
        // Row 1 of the avatar dialog is the gallery choice, started as ACTION_GET_CONTENT.
        items.performItemClick(items.getAdapter().getView(1, null, items), 1, 1);
        Intent gallery = nextStarted();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        File picked = File.createTempFile("picked", ".png");
        Files.copy(Paths.get("stubs/server/data/photos/p1.png"), picked.toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(home).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        Intent crop = nextStarted();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(Uri.fromFile(picked), crop.getData());
        // Nothing performs the crop, so the test writes the crop output itself to the path named
        // by EXTRA_OUTPUT, creating its folder first, before returning RESULT_OK.
        File cropped = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        cropped.getParentFile().mkdirs();
        Files.copy(picked.toPath(), cropped.toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(home).receiveResult(crop, Activity.RESULT_OK, new Intent());

        // The wait ends when the stored photo differs from the initial path; that path must then
        // be the last upload's, sent as faceimg, and the local password must survive the user
        // update.
        waitFor(() -> User.getUserFromDb() != null && !"photos/u1.png".equals(User.getUserFromDb().photo));
        State.Upload upload = server.state.uploads.get(server.state.uploads.size() - 1);
        assertEquals("faceimg", upload.field);
        assertEquals(upload.path, User.getUserFromDb().photo);
        assertEquals("123456", User.getUserFromDb().localPwd);
    }

    @Test
    public void myQrCardTurnsATenDigitNumberIntoAQrImageKeepsItAndDeletesIt() throws Exception {
        HomeActivity home = logIn(UID, "123456");
        shadowOf(home).clickMenuItem(R.id.action_my_qr);
        MyQRAcitivity qr = open(MyQRAcitivity.class);
        // Nine digits are refused; the card number must have ten.
        type(qr, R.id.myqr_number, "123456789");
        tap(qr, R.id.myqr_btn);
        assertEquals("业主信息卡号为10位数字，请核实！", ShadowToast.getTextOfLatestToast());
        type(qr, R.id.myqr_number, "1234567890");
        tap(qr, R.id.myqr_btn);
        // The QR image decodes to the number followed by three pipes.
        assertEquals("1234567890|||", qrText((ImageView) qr.findViewById(R.id.myqr_img)));

        // Reopening shows the stored card with the input hidden; deleting it finishes the screen
        // and removes the key from its preferences.
        shadowOf(home).clickMenuItem(R.id.action_my_qr);
        MyQRAcitivity stored = open(MyQRAcitivity.class);
        assertEquals(View.GONE, stored.findViewById(R.id.myqr_number).getVisibility());
        assertEquals("1234567890|||", qrText((ImageView) stored.findViewById(R.id.myqr_img)));
        tap(stored, R.id.delete_cardid);
        assertTrue(stored.isFinishing());
        assertFalse(home.getSharedPreferences("yezhuxinxikahao", Context.MODE_PRIVATE).contains("kahao"));
    }

    @Test
    public void myPostsListsRepliedAndSentPostsAndOpensOne() {
        HomeActivity home = logIn(UID, "123456");
        shadowOf(home).clickMenuItem(R.id.action_my_post);
        MyPostListActivity posts = open(MyPostListActivity.class);
        // The first fragment lists the three posts the user replied to, post 104 first;
        // complain_list then switches to the two posts the user sent.
        ListView replied = loadedList(posts.mCurrentFragment.getView());
        assertEquals(3, replied.getCount());
        assertEquals("104", ((HomeFragment.News) replied.getItemAtPosition(0)).bbsid);

        tap(posts, R.id.complain_list);
        waitFor(() -> posts.mCurrentFragment.getView() != null);
        ListView sent = loadedList(posts.mCurrentFragment.getView());
        assertEquals(2, sent.getCount());
        assertEquals(server.state.post("103").content, itemText(sent, 0, R.id.content));
        // Clicking row 0 opens the detail with that post as the "item" extra.
        sent.performItemClick(null, 0, 0);
        Intent detail = nextStarted();
        assertEquals(LinqDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("103", ((HomeFragment.News) detail.getSerializableExtra("item")).bbsid);
    }

    @Test
    public void pollingAnnouncesEachNewNoticeOnceAndItsNotificationOpensIt() throws Exception {
        HomeActivity home = logIn(UID, "123456");
        // Login schedules a repeating alarm; SYNC_INTERVAL is in seconds, and the alarm interval
        // is in milliseconds.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) home.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(NoticeService.SYNC_INTERVAL * 1000, alarm.getIntervalMs());
        // The alarm's saved intent is used to start NoticeService by hand, as the alarm would.
        Intent poll = shadowOf(alarm.operation).getSavedIntent();
        NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);

        // The first run posts one notification, and its content intent opens the notice detail.
        Robolectric.buildService(NoticeService.class, poll).create().startCommand(0, 1);
        waitFor(() -> shadowOf(manager).size() == 1);
        Notification first = shadowOf(manager).getAllNotifications().get(0);
        Intent open = shadowOf(first.contentIntent).getSavedIntent();
        MessageItemActivity item = launch(open);
        assertEquals("监控系统维护", ((TextView) item.findViewById(R.id.message_item_title_text)).getText().toString());

        // A second run with no new notice gets one second of real time and must leave the same
        // notification object in place.
        Robolectric.buildService(NoticeService.class, poll).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertSame(first, shadowOf(manager).getAllNotifications().get(0));

        // A new notice for project 12 makes the next run replace the notification, leaving one
        // that carries the new title.
        State.Notice added = new State.Notice();
        added.id = "1026";
        added.xmid = "12";
        added.title = "新通知";
        added.pubdt = "2030-01-01 09:00:00";
        synchronized (server.state) {
            server.state.notices.add(added);
        }
        Robolectric.buildService(NoticeService.class, poll).create().startCommand(0, 1);
        waitFor(() -> shadowOf(manager).getAllNotifications().get(0) != first);
        List<Notification> now = shadowOf(manager).getAllNotifications();
        assertEquals(1, now.size());
        assertEquals("新通知", shadowOf(now.get(0)).getContentTitle().toString());
    }

    @Test
    public void mapPageLoadsItsUrlAndBackGoesBackThenCloses() {
        // The map page loads the url passed in its extras.
        String url = "http://127.0.0.1:" + server.port() + "/map";
        MapWebViewActivity map = launch(new Intent(RuntimeEnvironment.getApplication(), MapWebViewActivity.class)
                .putExtra("title", "地图").putExtra("url", url));
        assertEquals(url, shadowOf(findWebView(map)).getLastLoadedUrl());
        assertBackGoesBackInThePageThenCloses(map);
    }
}
