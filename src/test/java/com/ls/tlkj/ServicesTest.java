/*
 * Robolectric tests of the services grid and of each screen its tiles open, talking to a stub
 * server on a local port. The server's state (`server.state`, read and cleared under its lock)
 * seeds the types, fees and phone entries, and it records what the app posts. Helpers chain
 * together: `services` shows the grid tab, `tile` clicks an icon and captures the started intent
 * without launching it, and `open` logs in, does both and launches the screen. The form tests use
 * `pickPhotos` to feed image results and `pickDate` to drive date dialogs. They then check toasts
 * and the stored records, and they rely on the server handing out ids counting up from 9001.
 */
package com.ls.tlkj;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ls.tlkj.ui.activity.CommonFragmentActivity;
import com.ls.tlkj.ui.activity.ComplainActivity;
import com.ls.tlkj.ui.activity.DefaultWebViewActivity;
import com.ls.tlkj.ui.activity.EditInfoActivity;
import com.ls.tlkj.ui.activity.GuestActivity;
import com.ls.tlkj.ui.activity.HomeActivity;
import com.ls.tlkj.ui.activity.PaymentActivity;
import com.ls.tlkj.ui.activity.PhoneManagerActivity;
import com.ls.tlkj.ui.activity.PraiseActivity;
import com.ls.tlkj.ui.activity.RepairActivity;
import com.ls.tlkj.ui.activity.SelectProjectActivity;
import com.ls.tlkj.ui.fragment.LSServiceFragment;
import com.ls.tlkj.ui.fragment.RepairFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import tlkjserver.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The services grid and the screens its tiles open.
 */
public class ServicesTest extends AppTestBase {
    /**
     * Query string the list pages carry: the logged-in user's account and the project id 12 that
     * user works in.
     */
    private static final String PAGE = "ukey=13800000001&xmid=12";

    /**
     * Taps the third bottom tab and waits until the current fragment is the services fragment with
     * its view built, since the grid lives in that view.
     */
    private static HomeActivity services(HomeActivity home) {
        tap(home, R.id.home_tab3);
        waitFor(() -> home.mCurrentFragment instanceof LSServiceFragment && home.mCurrentFragment.getView() != null);
        return home;
    }

    /**
     * The grid binds its holders lazily, so this waits until the one at `position` exists. It then
     * clicks its icon and returns the intent that was started, leaving the home screen on the grid
     * so more tiles can be tried.
     */
    private static Intent tile(HomeActivity home, int position) {
        RecyclerView grid = home.mCurrentFragment.getView().findViewById(R.id.recycler_view);
        waitFor(() -> grid.findViewHolderForAdapterPosition(position) != null);
        grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.icon).performClick();
        return nextStarted();
    }

    /**
     * Each call logs in afresh as the first user before opening the tile.
     */
    private static <T extends Activity> T open(int position) {
        return launch(tile(services(logIn("13800000001", "123456")), position));
    }

    /**
     * Fragment views are created asynchronously; this waits until the view exists and returns it.
     */
    private static View shown(Fragment parent) {
        waitFor(() -> parent.getView() != null);
        return parent.getView();
    }

    private static View shown(CommonFragmentActivity activity) {
        return shown(activity.mCurrentFragment);
    }

    /**
     * Feeds `count` photos into a form's picker, copying stub photos p1.png, p2.png and so on in
     * turn. Each round clicks the add button, takes the picker intent the activity started for a
     * result, and answers it with RESULT_OK and the copied file's URI.
     */
    private static void pickPhotos(Activity activity, View form, int count) throws Exception {
        for (int i = 0; i < count; i++) {
            File photo = File.createTempFile("pick", ".png");
            // `createTempFile` creates the file, and `Files.copy` refuses an existing target, so
            // the empty file is removed first.
            photo.delete();
            Files.copy(Paths.get("stubs/server/data/photos/p" + (i + 1) + ".png"), photo.toPath());
            form.findViewById(R.id.mis_add).performClick();
            Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        }
    }

    /**
     * Acts on the most recent dialog, so it must follow the tap that opened a date picker. The
     * month is 0-based.
     */
    private static void pickDate(int year, int month, int day) {
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The fragment's root view is the `WebView`, and the URL comes from the last load recorded on
     * it.
     */
    private static String loadedUrl(Fragment fragment) {
        WebView web = (WebView) shown(fragment);
        return shadowOf(web).getLastLoadedUrl();
    }

    /**
     * Copies the matching uploads out while holding the lock, so assertions never iterate the live
     * list while the server adds to it.
     */
    private List<State.Upload> uploads(String field, String target) {
        List<State.Upload> out = new ArrayList<>();
        synchronized (server.state) {
            server.state.uploads.stream().filter(u -> u.field.equals(field) && u.targetid.equals(target)).forEach(out::add);
        }
        return out;
    }

    /** Lets replies still on their way arrive. */
    private static void settle() {
        // Spins for half a second running queued main-thread work. This lets late replies land
        // before a test checks that nothing more happened, such as an extra toast or the screen
        // closing.
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Back on the form tab, after the list tab was shown, closes the screen and leaves the page alone. */
    private static void assertBackOnTheFormTabCloses(CommonFragmentActivity activity) {
        // Takes the list page before switching back to the form tab. It marks that page as able to
        // go back, so a back press that consulted it would call `goBack`; zero calls together with
        // finishing show that back closed the screen.
        WebView page = (WebView) activity.mCurrentFragment.getView();
        shadowOf(page).setCanGoBack(true);
        tap(activity, R.id.complain);
        activity.onBackPressed();
        assertEquals(0, shadowOf(page).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    /**
     * The stub server's port is only known at run time, so the expected URLs are built from it.
     */
    private String base() {
        return "http://127.0.0.1:" + server.port() + "/";
    }

    @Test
    public void servicesGridTilesOpenTheirScreens() {
        // Positions 0 to 6 must map to these screens and titles in order. Because `tile` only
        // captures intents, the same home screen serves every position.
        HomeActivity home = services(logIn("13800000001", "123456"));
        Class<?>[] screens = {RepairActivity.class, ComplainActivity.class, PraiseActivity.class, PaymentActivity.class,
                PhoneManagerActivity.class, DefaultWebViewActivity.class, EditInfoActivity.class};
        String[] titles = {"报修服务", "投诉建议", "我要表扬", "我的账单", "号码通", "示例地产", "访客到访"};
        for (int i = 0; i < screens.length; i++) {
            Intent intent = tile(home, i);
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            assertEquals(titles[i], intent.getStringExtra("title"));
        }
        DefaultWebViewActivity page = launch(tile(home, 5));
        // The web tile loads this fixed address, not one on the stub server's port.
        assertEquals("http://127.0.0.1:8094/project/example.htm", loadedUrl(page.mCurrentFragment));
    }

    @Test
    public void repairSendsTheChosenTypeThenThePhotoOrTheClipAndShowsTheUsersRecords() throws Exception {
        // Built through a controller, rather than `launch`, so the test can later pause and resume
        // the screen.
        ActivityController<RepairActivity> screen = Robolectric.buildActivity(RepairActivity.class,
                tile(services(logIn("13800000001", "123456")), 0)).setup();
        RepairActivity repair = screen.get();
        RepairFragment form = (RepairFragment) repair.mCurrentFragment;
        View root = shown(form);
        TextView type = root.findViewById(R.id.type);
        // The first repair type shows once the types have arrived, and commits before that would
        // fall into the no-types check.
        waitFor(() -> "水电维修".equals(type.getText().toString()));
        // The commit button belongs to the inner recorder or camera fragment, not to the outer
        // form. With empty content nothing is sent.
        shown(form.mCurrentFragment).findViewById(R.id.commit).performClick();
        assertEquals("内容不能为空...", ShadowToast.getTextOfLatestToast());

        type.performClick();
        // The third type is picked, and the server stores it as "rt3".
        pickItem(2);
        root.findViewById(R.id.recorder_but).performClick();
        View recorder = shown(form.mCurrentFragment);
        recorder.findViewById(R.id.recorder_but).performClick();
        recorder.findViewById(R.id.stop_but).performClick();
        // Play works again after the screen is paused and resumed.
        recorder.findViewById(R.id.play_but).performClick();
        assertNotNull(recorder.findViewById(R.id.aw_play_pause));
        // Pausing removes the play control and resuming does not bring it back; the next play
        // click must create it again.
        screen.pause().resume();
        assertNull(recorder.findViewById(R.id.aw_play_pause));
        recorder.findViewById(R.id.play_but).performClick();
        assertNotNull(recorder.findViewById(R.id.aw_play_pause));
        ((EditText) root.findViewById(R.id.content)).setText("楼道灯不亮");
        recorder.findViewById(R.id.commit).performClick();
        // The test expects ids to go up by one per repair and per upload: repair 9001, its clip
        // 9002. The photo repair then gets 9003, its two photos 9004–9005, and the next repair
        // 9006.
        waitFor(() -> server.state.lastId == 9002);
        State.Repair voiced = server.state.repair("9001");
        assertEquals("rt3", voiced.type);
        assertEquals("楼道灯不亮", voiced.content);
        assertEquals("13800000001", voiced.tel);
        assertEquals("张三", voiced.contacts);
        assertEquals(1, uploads("audio", "9001").size());

        root.findViewById(R.id.camera_but).performClick();
        View camera = shown(form.mCurrentFragment);
        pickPhotos(repair, camera, 2);
        camera.findViewById(R.id.commit).performClick();
        // The form clears its content once the photo repair has been sent, so an empty field marks
        // completion. The chosen type carries over to this repair.
        waitFor(() -> "".equals(text(root, R.id.content)));
        assertEquals("rt3", server.state.repair("9003").type);
        assertEquals(2, uploads("repairimg", "9003").size());

        // A second repair with the same two photos reports once, after both.
        int toasts = ShadowToast.shownToastCount();
        ((EditText) root.findViewById(R.id.content)).setText("门锁坏了");
        camera.findViewById(R.id.commit).performClick();
        // Waits for both photo uploads of repair 9006 and a new toast. `settle` then gives a late
        // second toast time to show, and the count must still be up by exactly one.
        waitFor(() -> ShadowToast.shownToastCount() > toasts && uploads("repairimg", "9006").size() == 2);
        settle();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("发送成功...", ShadowToast.getTextOfLatestToast());

        // The history button starts a page for this user's repairs. The list tab loads the same
        // URL inside the screen.
        root.findViewById(R.id.recorder_history_but).performClick();
        Intent mine = nextStarted();
        assertEquals(base() + "Repair/?" + PAGE, mine.getStringExtra("url"));
        tap(repair, R.id.complain_list);
        assertEquals(base() + "Repair/?" + PAGE, loadedUrl(repair.mCurrentFragment));
        assertBackOnTheFormTabCloses(repair);
    }

    @Test
    public void complainNeedsPlaceAndContentThenPostsWithThePhotoAndCloses() throws Exception {
        // Tile 1 is the complaint screen; its list tab loads the suggestion page for the user and
        // project.
        ComplainActivity complain = open(1);
        tap(complain, R.id.complain_list);
        assertEquals(base() + "suggestion/?" + PAGE, loadedUrl(complain.mCurrentFragment));
        tap(complain, R.id.complain);
        View form = shown(complain);
        // Waits for the default type from the server before filling the form.
        waitFor(() -> "环境卫生".equals(text(form, R.id.type)));
        ((EditText) form.findViewById(R.id.content)).setText("垃圾没有清运");
        form.findViewById(R.id.commit).performClick();
        // A missing place (the title field) is refused before anything is posted.
        assertEquals("地点或者内容不能为空...", ShadowToast.getTextOfLatestToast());

        ((EditText) form.findViewById(R.id.title)).setText("3号楼");
        pickPhotos(complain, form, 1);
        form.findViewById(R.id.commit).performClick();
        waitFor(complain::isFinishing);
        State.Post post = server.state.post("9001");
        assertEquals("3号楼", post.title);
        assertEquals("垃圾没有清运", post.content);
        assertEquals("环境卫生", post.type);
        // Complaints are posted to this fixed board id; praise uses a different one.
        assertEquals("1109252b-b895-4ec7-84d1-b0abf5cc14a9", post.bordid);
        // The photo is stored against the new post's id 9001.
        assertEquals(1, uploads("LinqBbsImg", "9001").size());
    }

    @Test
    public void aComplaintSentAgainAfterAFailedPhotoStaysOpenAndBackOnTheFormCloses() throws Exception {
        ComplainActivity complain = open(1);
        View form = shown(complain);
        waitFor(() -> "环境卫生".equals(text(form, R.id.type)));
        ((EditText) form.findViewById(R.id.title)).setText("3号楼");
        ((EditText) form.findViewById(R.id.content)).setText("垃圾没有清运");
        ((CompoundButton) form.findViewById(R.id.mis_original)).setChecked(true);
        pickPhotos(complain, form, 1);
        // An empty file is picked as the second image; its upload is refused with "文件为空".
        File empty = File.createTempFile("empty", ".png");
        form.findViewById(R.id.mis_add).performClick();
        shadowOf(complain).receiveResult(shadowOf(complain).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(empty)));
        // Each send creates a post and uploads the good photo once. The first post is 9001 and its
        // photo takes 9002, so the resend's post is 9003. After each send the refused empty file
        // must leave the screen open.
        for (String post : new String[]{"9001", "9003"}) {
            form.findViewById(R.id.commit).performClick();
            waitFor(() -> uploads("LinqBbsImg", post).size() == 1 && "文件为空".equals(ShadowToast.getTextOfLatestToast()));
            settle();
            assertFalse(complain.isFinishing());
        }
        // Shows the list tab once, so the back check below covers returning from it.
        tap(complain, R.id.complain_list);
        shown(complain);
        assertBackOnTheFormTabCloses(complain);
    }

    @Test
    public void complainAndRepairWarnWhenTheServerHasNoTypes() {
        // Counts taken before the types are cleared, to prove below that neither form posted
        // anything.
        int posts = server.state.posts.size();
        int repairs = server.state.repairs.size();
        // Both type lists are emptied before login, so neither screen can load a type.
        synchronized (server.state) {
            server.state.suggestionTypes.clear();
            server.state.repairTypes.clear();
        }
        HomeActivity home = services(logIn("13800000001", "123456"));
        ComplainActivity complain = launch(tile(home, 1));
        View form = shown(complain);
        ((EditText) form.findViewById(R.id.title)).setText("3号楼");
        ((EditText) form.findViewById(R.id.content)).setText("垃圾没有清运");
        form.findViewById(R.id.commit).performClick();
        assertEquals("未获取到类型...", ShadowToast.getTextOfLatestToast());

        RepairActivity repair = launch(tile(home, 0));
        RepairFragment repairForm = (RepairFragment) repair.mCurrentFragment;
        ((EditText) shown(repairForm).findViewById(R.id.content)).setText("楼道灯不亮");
        // Both forms warn with the same text, so the toasts are reset to be sure the repair form
        // produced this one.
        ShadowToast.reset();
        shown(repairForm.mCurrentFragment).findViewById(R.id.commit).performClick();
        assertEquals("未获取到类型...", ShadowToast.getTextOfLatestToast());
        assertEquals(posts, server.state.posts.size());
        assertEquals(repairs, server.state.repairs.size());
    }

    @Test
    public void praiseNeedsTitleAndContentThenClosesAfterTheLastPhoto() throws Exception {
        PraiseActivity praise = open(2);
        View form = shown(praise);
        TextView type = form.findViewById(R.id.type);
        waitFor(() -> "环境卫生".equals(type.getText().toString()));
        type.performClick();
        // The third praise type is "服务态度", which the stored post must carry.
        pickItem(2);
        ((EditText) form.findViewById(R.id.title)).setText("感谢保安");
        form.findViewById(R.id.commit).performClick();
        // A title without content is refused with its own message.
        assertEquals("标题或者内容不能为空...", ShadowToast.getTextOfLatestToast());

        ((EditText) form.findViewById(R.id.content)).setText("帮忙找回了钱包。");
        pickPhotos(praise, form, 2);
        form.findViewById(R.id.commit).performClick();
        // The screen closes only after the last of the two photos is sent.
        waitFor(praise::isFinishing);
        assertEquals("1a317cb7-e8c5-4b10-950d-68d5e40b1c18", server.state.post("9001").bordid);
        assertEquals("服务态度", server.state.post("9001").type);
        assertEquals(2, uploads("LinqBbsImg", "9001").size());

        // Without photos the post alone closes the screen.
        PraiseActivity again = launch(new Intent(praise, PraiseActivity.class).putExtra("title", "我要表扬"));
        View second = shown(again);
        ((EditText) second.findViewById(R.id.title)).setText("感谢保洁");
        ((EditText) second.findViewById(R.id.content)).setText("楼道很干净。");
        second.findViewById(R.id.commit).performClick();
        waitFor(again::isFinishing);
        assertEquals("发送成功...", ShadowToast.getTextOfLatestToast());
        assertEquals("感谢保洁", server.state.posts.get(server.state.posts.size() - 1).title);
    }

    /**
     * Returns the detail texts of the list in the fee-type tab whose `typeid` argument matches and
     * whose view exists. Row 0 of the adapter is skipped, so only the entries after it are read.
     * With no adapter yet, or no such fragment, the list is empty, which lets callers poll.
     */
    private static List<String> fees(PaymentActivity pay, String typeid) {
        for (Fragment f : pay.getSupportFragmentManager().getFragments()) {
            if (typeid.equals(f.getArguments().getString("typeid")) && f.getView() != null) {
                ListView list = f.getView().findViewById(R.id.list_view);
                List<String> out = new ArrayList<>();
                if (list.getAdapter() == null) {
                    return out;
                }
                for (int i = 1; i < list.getAdapter().getCount(); i++) {
                    out.add(text(list.getAdapter().getView(i, null, list), R.id.detail));
                }
                return out;
            }
        }
        return List.of();
    }

    @Test
    public void billsShowTheUnpaidTotalAndOneTabPerFeeTypeThatADateReloads() {
        PaymentActivity pay = open(3);
        StringBuilder digits = new StringBuilder();
        int[] boxes = {R.id.number1, R.id.number2, R.id.number3, R.id.number4, R.id.number5, R.id.number6, R.id.number7};
        // The last box filling in means the total has arrived. The seeded unpaid fees come to
        // 537.05, shown as "0053705".
        waitFor(() -> text(pay.getWindow().getDecorView(), R.id.number7).equals("5"));
        for (int id : boxes) {
            digits.append(text(pay.getWindow().getDecorView(), id));
        }
        assertEquals("0053705", digits.toString());
        ViewGroup tabs = (ViewGroup) ((ViewGroup) pay.findViewById(R.id.tab_bar)).getChildAt(0);
        // One tab per fee type. The wait covers the third type's list so that all three have
        // loaded before they are read.
        waitFor(() -> tabs.getChildCount() == 3 && fees(pay, "3").size() == 2);
        assertEquals("水费", ((TextView) tabs.getChildAt(1)).getText().toString());
        assertEquals(List.of("2025年5月物业费", "2025年4月物业费", "2025年3月物业费"), fees(pay, "1"));
        assertEquals(List.of("2025年5月水费", "2025年4月水费"), fees(pay, "2"));

        tap(pay, R.id.date_layout);
        // Picks 5 April 2025 (month 3 counting from 0). Every tab reloads and then holds one
        // entry; the electricity tab's entry is April's.
        pickDate(2025, 3, 5);
        waitFor(() -> fees(pay, "1").size() == 1 && fees(pay, "2").size() == 1 && fees(pay, "3").size() == 1);
        assertEquals(List.of("2025年4月电费"), fees(pay, "3"));
    }

    /**
     * Opens the add dialog, fills the name (`edit1`) and number (`edit2`), and confirms.
     */
    private static void addTel(View book, String name, String number) {
        book.findViewById(R.id.kuaidi_icon_add).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.getCustomView().findViewById(R.id.edit1)).setText(name);
        ((EditText) dialog.getCustomView().findViewById(R.id.edit2)).setText(number);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    private static ViewGroup section(View book, int id) {
        return book.findViewById(id);
    }

    @Test
    public void phoneBookGroupsNumbersAddsAndDeletesOnTheServerAndDials() {
        PhoneManagerActivity phones = open(4);
        View book = shown(phones);
        int[] sections = {R.id.layoutPro, R.id.layoutJuweihui, R.id.layoutKuaidi, R.id.layoutDingshui,
                R.id.layoutShoufeipin, R.id.layoutKaisuo, R.id.layoutQita};
        // The first section holds two seeded entries and each other section one. Entries read
        // "name:number".
        waitFor(() -> section(book, R.id.layoutPro).getChildCount() == 2);
        for (int i = 1; i < sections.length; i++) {
            assertEquals(1, section(book, sections[i]).getChildCount());
        }
        assertEquals("24小时开锁:13900000014", ((TextView) section(book, R.id.layoutKaisuo).getChildAt(0)).getText().toString());

        // An empty name or an empty number is refused with its own toast, before anything reaches
        // the server.
        addTel(book, "", "13900000099");
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
        addTel(book, "韵达快递", "");
        assertEquals("号码不能为空", ShadowToast.getTextOfLatestToast());
        addTel(book, "韵达快递", "13900000099");
        waitFor(() -> section(book, R.id.layoutKuaidi).getChildCount() == 2);
        assertEquals("韵达快递:13900000099", ((TextView) section(book, R.id.layoutKuaidi).getChildAt(1)).getText().toString());
        // The server stores the new entry with the type of the section it was added to and the
        // user's account.
        State.Tel added = server.state.tels.get(server.state.tels.size() - 1);
        assertEquals("快递", added.type);
        assertEquals("13800000001", added.yzzh);

        // Tapping an entry in this section offers a list; its second item deletes the entry on the
        // server and removes it from the section.
        section(book, R.id.layoutKuaidi).getChildAt(0).performClick();
        pickItem(1);
        waitFor(() -> section(book, R.id.layoutKuaidi).getChildCount() == 1);
        assertTrue(server.state.tels.stream().noneMatch(t -> t.telid.equals("t11")));

        // An entry in the first section dials at once. The unlock entry instead offers a list,
        // whose first item dials.
        section(book, R.id.layoutPro).getChildAt(0).performClick();
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:010-66660000", dial.getDataString());
        section(book, R.id.layoutKaisuo).getChildAt(0).performClick();
        pickItem(0);
        assertEquals("tel:13900000014", nextStarted().getDataString());
    }

    @Test
    public void visitorQrAsksForTheCardOnceThenEncodesTheVisitAndSharesIt() throws Exception {
        HomeActivity home = services(logIn("13800000001", "123456"));
        EditInfoActivity card = launch(tile(home, 6));
        // The card number must be ten digits, so nine are refused.
        type(card, R.id.edit_info, "201500130");
        tap(card, R.id.commit_but);
        assertEquals("业主信息卡号为10位数字，请核实！", ShadowToast.getTextOfLatestToast());
        type(card, R.id.edit_info, "2015001300");
        tap(card, R.id.commit_but);
        Intent next = nextStarted();
        assertEquals(GuestActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("2015001300", next.getStringExtra("kahao"));
        // Once accepted, the card number is kept, and tile 6 then goes straight to the visitor
        // screen carrying it.
        assertEquals("2015001300", tile(home, 6).getStringExtra("kahao"));

        GuestActivity guest = launch(next);
        tap(guest, R.id.guest_btn2);
        // Sharing before a code exists is refused.
        assertEquals("请先生成二维码...", ShadowToast.getTextOfLatestToast());
        type(guest, R.id.guest_name, "王五");
        // A ten-digit visitor phone is refused; it must be eleven.
        type(guest, R.id.guest_phone, "1390000009");
        tap(guest, R.id.guest_btn1);
        assertEquals("访客手机号码应为11位，请核对！", ShadowToast.getTextOfLatestToast());
        type(guest, R.id.guest_phone, "13900000099");
        tap(guest, R.id.guest_time);
        pickDate(2025, 5, 1);
        assertEquals("20250601", text(guest.getWindow().getDecorView(), R.id.guest_time));
        tap(guest, R.id.guest_btn1);
        // The code encodes card, name, phone and date joined by '|'.
        assertEquals("2015001300|王五|13900000099|20250601", qrText((ImageView) guest.findViewById(R.id.guest_image)));

        // Sharing starts a chooser around a PNG image intent.
        tap(guest, R.id.guest_btn2);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("image/png", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    }

    @Test
    public void visitorQrIsOnlyForProject12() {
        // The second user has to choose a project. The second radio button leads to a project
        // where tile 6 only shows a toast and starts nothing.
        SelectProjectActivity select = logIn("13800000002", "123456");
        ((RadioGroup) select.findViewById(R.id.radiogroup)).getChildAt(1).performClick();
        tap(select, R.id.commit_but);
        HomeActivity home = services(launch(nextStarted()));
        RecyclerView grid = home.mCurrentFragment.getView().findViewById(R.id.recycler_view);
        waitFor(() -> grid.findViewHolderForAdapterPosition(6) != null);
        grid.findViewHolderForAdapterPosition(6).itemView.findViewById(R.id.icon).performClick();
        assertEquals("此模块使用于门禁配套信息化的对接项目", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
