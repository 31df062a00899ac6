/*
 * Robolectric tests drive the home screen, the notice list, post detail, community questions and
 * the camera post against a local test server whose records live in server.state. Each test logs
 * in, waits on a condition until the asynchronous loads show up, then checks views and the
 * server's records. Tests that change data edit server.state inside a block synchronized on it,
 * then trigger a reload, usually through pull, and wait for the new count. The private helpers
 * collect TextViews by id, reach views that only exist once laid out or shown, and fill in the
 * most recent input dialog.
 */
package com.ls.tlkj;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ls.tlkj.ui.activity.BBSItemActivity;
import com.ls.tlkj.ui.activity.ComplainActivity;
import com.ls.tlkj.ui.activity.HomeActivity;
import com.ls.tlkj.ui.activity.LinqDetailActivity;
import com.ls.tlkj.ui.activity.LoginActivity;
import com.ls.tlkj.ui.activity.MessageItemActivity;
import com.ls.tlkj.ui.activity.MessageListActivity;
import com.ls.tlkj.ui.fragment.BBSFragment;
import com.ls.tlkj.ui.fragment.HomeFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import tlkjserver.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Home notices and posts, notice detail and list, post detail, community questions, camera post.
 */
public class HomeTest extends AppTestBase {

    /**
     * Walks the view tree depth first and returns every TextView carrying the id, the root
     * included, in the order met; a view with the id that is not a TextView is skipped, and a leaf
     * with another id yields an empty list.
     */
    private static List<TextView> texts(View root, int id) {
        List<TextView> out = new ArrayList<>();
        if (root.getId() == id && root instanceof TextView) {
            out.add((TextView) root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) root).getChildAt(i), id));
            }
        }
        return out;
    }

    /**
     * Captions of the slider's pages, read from their description views; the LinkedHashSet keeps
     * first-seen order and merges repeated captions, so size counts distinct captions rather than
     * views.
     */
    private static Set<String> slides(Activity home) {
        Set<String> out = new LinkedHashSet<>();
        for (TextView t : texts(home.findViewById(R.id.slider), R.id.description)) {
            out.add(t.getText().toString());
        }
        return out;
    }

    /** What the widget does when pulled far enough. */
    private static void pull(SwipeRefreshLayout layout) throws Exception {
        // Fetches the private listener by reflection and calls onRefresh on it, running the same
        // reload a finished drag would start without simulating touches; a different field name
        // throws NoSuchFieldException, and a layout with no listener set throws
        // NullPointerException.
        java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(layout)).onRefresh();
    }

    private static View gridItem(RecyclerView grid, int position) {
        // A RecyclerView only has holders for positions it has laid out, so the grid is scrolled
        // first and the wait lasts until a holder for that adapter position exists; a position
        // outside the adapter never gets one.
        grid.scrollToPosition(position);
        waitFor(() -> grid.findViewHolderForAdapterPosition(position) != null);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void typeInDialog(String text) {
        // Expects the latest dialog to be a MaterialDialog whose custom view holds edit1; the
        // positive button then submits the text, so a blank string still reaches the screen's own
        // check.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.getCustomView().findViewById(R.id.edit1)).setText(text);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    private static String footer(ListView listView) {
        // The adapter's last row is the list footer, a TextView whose text tells the loading
        // state; getView with no view to reuse builds a fresh row, so the list need not be
        // scrolled to it. This footer is why the tests compare getCount() - 1 with the number of
        // notices.
        return ((TextView) listView.getAdapter().getView(listView.getAdapter().getCount() - 1, null, listView)).getText().toString();
    }

    private static void pickType(TextView type, int index) {
        // Clicking the type field opens its chooser, and pickItem then takes the entry at index.
        type.performClick();
        pickItem(index);
    }

    private static RecyclerView shown(BBSFragment bbs) {
        // The community fragment shows one child fragment at a time; returning null until that
        // child has a view lets a wait call this repeatedly, and after a tab switch it returns the
        // new child's list.
        View v = bbs.mCurrentFragment.getView();
        return v == null ? null : (RecyclerView) v.findViewById(R.id.recycler_view);
    }

    @Test
    public void homeShowsThreeNoticeSlidesAndThePostGridAndAPullReloadsThePosts() throws Exception {
        // Post 101's time is set to yesterday, so the first grid cell shows the relative form, the
        // word for yesterday plus hh:mm, while cell 1, with an older date, shows the date alone.
        server.state.post("101").pubdt = java.time.LocalDate.now().minusDays(1) + " 10:30:00";
        HomeActivity home = logIn("13800000001", "123456");
        RecyclerView grid = home.findViewById(R.id.recycler_view);
        // Both the adapter and all three slides must be in before asserting; checking only one
        // could read a half-filled screen.
        waitFor(() -> grid.getAdapter() != null && slides(home).size() == 3);
        // Each caption is the title, a blank line and the tab-indented publish date; Set.of
        // compares without regard to order.
        assertEquals(Set.of("监控系统维护\n\n\t\t\t2025-05-25", "夏季用电安全\n\n\t\t\t2025-05-23", "业主大会筹备\n\n\t\t\t2025-05-21"), slides(home));
        assertEquals(5, grid.getAdapter().getItemCount());
        // Five posts, laid out two per row.
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        View first = gridItem(grid, 0);
        assertEquals("邻里互助", text(first, R.id.tag));
        assertEquals("周六上午九点小区球场，有兴趣的邻居一起来。", text(first, R.id.content));
        assertEquals("昨天 10:30", text(first, R.id.time));
        assertEquals("2", text(first, R.id.comment));
        assertEquals("2025-05-18", text(gridItem(grid, 1), R.id.time));
        assertEquals(View.GONE, home.findViewById(R.id.progress_container).getVisibility());

        // Removing post 105 under the lock on server.state keeps the change from racing the
        // server's own reads of that object.
        synchronized (server.state) {
            server.state.posts.removeIf(p -> p.bbsid.equals("105"));
        }
        // Reloading after the removal drops the count from 5 to 4, and the post that followed 105
        // moves up to position 1; the slides are still three.
        pull((SwipeRefreshLayout) home.findViewById(R.id.swipe_container));
        waitFor(() -> grid.getAdapter().getItemCount() == 4);
        assertEquals("九成新儿童自行车，价格面议。", text(gridItem(grid, 1), R.id.content));
        assertEquals(3, slides(home).size());
    }

    @Test
    public void slidesAndMoreOpenNoticesAndTheListLoadsOnToTheEndAndRefreshes() throws Exception {
        HomeActivity home = logIn("13800000001", "123456");
        waitFor(() -> slides(home).size() == 3);
        // The set comparison leaves slide order open, so the slide is found by its caption's
        // prefix; the click goes to the caption's grandparent, the slide's container, not to the
        // TextView.
        TextView slide = texts(home.findViewById(R.id.slider), R.id.description).stream()
                .filter(t -> t.getText().toString().startsWith("夏季用电安全")).findFirst().get();
        ((View) slide.getParent().getParent()).performClick();
        Intent intent = nextStarted();
        assertEquals(MessageItemActivity.class.getName(), intent.getComponent().getClassName());
        // The notice detail's content starts with two tabs, and its time keeps the seconds.
        MessageItemActivity item = launch(intent);
        assertEquals("夏季用电安全", text(item, R.id.message_item_title_text));
        assertEquals("2025-05-23 09:00:00", text(item, R.id.message_item_time_text));
        assertEquals("\t\t夏季用电安全：5月23日起，请留意。", text(item, R.id.message_item_content_text));
        assertEquals("花园物业", text(item, R.id.message_item_author_text));

        tap(home, R.id.message_more);
        MessageListActivity list = launch(nextStarted());
        ListView listView = list.findViewById(R.id.message_list);
        // 20 rows plus the footer make up the first page.
        assertEquals(20, listView.getAdapter().getCount() - 1);
        // Selecting the last loaded row, 19, reaches the end of the list and fetches the next
        // page; the wait expects 20 + 5 = 25 notices.
        listView.setSelection(19);
        waitFor(() -> listView.getAdapter().getCount() - 1 == 25);
        assertEquals("垃圾分类宣传", text(listView.getAdapter().getView(20, null, listView), R.id.message_list_title));
        // Selecting row 24 asks again; with no notices left the footer switches to the no-more
        // text and the count stays at 25.
        listView.setSelection(24);
        waitFor(() -> "没有更多了".equals(footer(listView)));
        assertEquals(25, listView.getAdapter().getCount() - 1);

        synchronized (server.state) {
            // Notice 1025 is removed before the pull, so a reload from the first page shows 24,
            // which shows the list was rebuilt rather than appended to.
            server.state.notices.removeIf(n -> n.id.equals("1025"));
        }
        pull((SwipeRefreshLayout) list.findViewById(R.id.swipe_container));
        waitFor(() -> listView.getAdapter().getCount() - 1 == 24);
        // Clicking row 0 starts an intent whose "messageitem" extra is the serialized NewsHeader
        // of that notice.
        listView.performItemClick(listView.getChildAt(0), 0, 0);
        assertEquals("夏季用电安全", ((HomeFragment.NewsHeader) nextStarted().getSerializableExtra("messageitem")).title);
    }

    @Test
    public void postDetailShowsThePostAndRepliesTakesACommentAndOneAgreeAndShowsTheProgress() {
        HomeActivity home = logIn("13800000001", "123456");
        RecyclerView grid = home.findViewById(R.id.recycler_view);
        waitFor(() -> grid.getAdapter() != null);
        // Cell 3 is post 102, as the later server checks show; the rest of the test reads and
        // replies to it.
        gridItem(grid, 3).findViewById(R.id.item_layout).performClick();
        Intent intent = nextStarted();
        assertEquals(LinqDetailActivity.class.getName(), intent.getComponent().getClassName());
        LinqDetailActivity detail = launch(intent);
        // The wait covers the agree count view, the comment count and the reply list's adapter
        // together, so no assert runs before any of them is set.
        waitFor(() -> detail.findViewById(R.id.agrees) != null && "2评论".equals(text(detail, R.id.comments))
                && ((ListView) detail.findViewById(R.id.listView)).getAdapter() != null);
        assertEquals("业主", text(detail, R.id.shenfen));
        assertEquals("张三", text(detail, R.id.name));
        assertEquals("2025-05-12 08:05:00", text(detail, R.id.time));
        assertEquals("3号楼旁垃圾桶已经两天没有清运，气味很大。", text(detail, R.id.content));
        assertEquals("5认同", text(detail, R.id.agrees));
        // The first child of hsScrollView is the thumbnail strip; each thumbnail matches a pager
        // page, and tapping thumbnail 1 moves the pager to page 1.
        ViewGroup strip = (ViewGroup) ((ViewGroup) detail.findViewById(R.id.hsScrollView)).getChildAt(0);
        ViewPager pager = detail.findViewById(R.id.viewPager);
        assertEquals(2, strip.getChildCount());
        assertEquals(2, pager.getAdapter().getCount());
        strip.getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
        ListView replies = detail.findViewById(R.id.listView);
        assertEquals(3, replies.getAdapter().getCount());
        assertEquals("已经清运了，谢谢。", text(replies.getAdapter().getView(2, null, replies), R.id.content));

        tap(detail, R.id.comment_layout);
        // Two spaces count as empty: the screen refuses with a toast and nothing is sent, so the
        // comment count stays at 2 for the next step.
        typeInDialog("  ");
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
        tap(detail, R.id.comment_layout);
        // A real comment raises the count from 2 to 3, and the server's newest post is the reply,
        // pointing at 102 and owned by the logged-in user.
        typeInDialog("谢谢物业");
        waitFor(() -> "3评论".equals(text(detail, R.id.comments)));
        assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
        synchronized (server.state) {
            State.Post reply = server.state.posts.get(server.state.posts.size() - 1);
            assertEquals("102", reply.replyto);
            assertEquals("13800000001", reply.uid);
            assertEquals("谢谢物业", reply.content);
        }

        synchronized (server.state) {
            // Marking the user as already agreeing on the server makes the first tap come back
            // refused, with the count left at 5.
            server.state.post("102").agreedBy.add("13800000001");
        }
        tap(detail, R.id.agree_layout);
        waitFor(() -> "您已经认同过啦".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("5认同", text(detail, R.id.agrees));
        synchronized (server.state) {
            // Clearing the mark lets the next tap succeed, so 5 becomes 6.
            server.state.post("102").agreedBy.clear();
        }
        tap(detail, R.id.agree_layout);
        waitFor(() -> "6认同".equals(text(detail, R.id.agrees)));
        assertEquals("认同成功", ShadowToast.getTextOfLatestToast());
        // The third tap is checked right after tapping, with no wait, so it must be refused on the
        // device itself; its toast differs from the server's refusal by the trailing dots, and
        // optint stays at 6.
        tap(detail, R.id.agree_layout);
        assertEquals("您已经认同过啦...", ShadowToast.getTextOfLatestToast());
        assertEquals(6, server.state.post("102").optint);

        // complain_list switches the detail to its progress fragment, a three-step list whose rows
        // prefix the title and the name with labels.
        tap(detail, R.id.complain_list);
        waitFor(() -> detail.mCurrentFragment.getView() != null);
        ListView steps = detail.mCurrentFragment.getView().findViewById(R.id.listView);
        waitFor(() -> steps.getAdapter() != null);
        assertEquals(3, steps.getAdapter().getCount());
        assertEquals("标题：已受理", text(steps.getAdapter().getView(0, null, steps), R.id.title));
        assertEquals("姓名：保洁班长", text(steps.getAdapter().getView(2, null, steps), R.id.name));
    }

    @Test
    public void aRefusedPostDetailHidesTheSpinnerAndAgreeAndCommentWaitForThePost() throws Exception {
        HomeActivity home = logIn("13800000001", "123456");
        RecyclerView grid = home.findViewById(R.id.recycler_view);
        waitFor(() -> grid.getAdapter() != null);
        // The post object is kept so the same record can be put back later.
        State.Post post = server.state.post("102");
        synchronized (server.state) {
            server.state.posts.remove(post);
        }
        gridItem(grid, 3).findViewById(R.id.item_layout).performClick();
        LinqDetailActivity detail = launch(nextStarted());
        // With 102 gone, the detail's first load is refused: the spinner hides and a toast reports
        // the post missing.
        waitFor(() -> detail.findViewById(R.id.progress_container).getVisibility() == View.GONE);
        assertEquals("帖子不存在或已删除", ShadowToast.getTextOfLatestToast());

        synchronized (server.state) {
            // Putting the post back and pulling reloads the detail.
            server.state.posts.add(post);
        }
        pull((SwipeRefreshLayout) detail.findViewById(R.id.swipe_container));
        waitFor(() -> detail.findViewById(R.id.agree_layout) != null);
        // The dialog current before the taps is remembered; comment would open an input dialog and
        // agree would change optint, so the same dialog and an optint of 5 show that both taps did
        // nothing while the post was not yet loaded.
        Dialog shown = ShadowDialog.getLatestDialog();
        tap(detail, R.id.agree_layout);
        tap(detail, R.id.comment_layout);
        assertSame(shown, ShadowDialog.getLatestDialog());
        assertEquals(5, server.state.post("102").optint);
    }

    @Test
    public void refusedFirstLoadsShowTheMessageAndHideTheSpinners() {
        // Logs in by hand instead of through logIn, so the server data can change between the
        // login and the start of HomeActivity.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.name, "13800000001");
        type(login, R.id.pwd, "123456");
        tap(login, R.id.login);
        Intent next = nextStarted();
        synchronized (server.state) {
            // Emptying the user's homes makes the home screen's first load come back refused with
            // the not-a-resident toast.
            server.state.user("13800000001").homes.clear();
        }
        HomeActivity home = launch(next);
        waitFor(() -> home.findViewById(R.id.progress_container).getVisibility() == View.GONE);
        assertEquals("您不是该项目的住户", ShadowToast.getTextOfLatestToast());
        // The community tab's child fragment must hide its own spinner too.
        tap(home, R.id.home_tab1);
        BBSFragment bbs = (BBSFragment) home.mCurrentFragment;
        waitFor(() -> bbs.mCurrentFragment.getView() != null
                && bbs.mCurrentFragment.getView().findViewById(R.id.progress_container).getVisibility() == View.GONE);
    }

    @Test
    public void screensLeftBeforeTheirRepliesArriveDoNotCrash() {
        HomeActivity first = logIn("13800000001", "123456");
        RecyclerView grid = first.findViewById(R.id.recycler_view);
        waitFor(() -> grid.getAdapter() != null);
        gridItem(grid, 3).findViewById(R.id.item_layout).performClick();
        Intent item = nextStarted();
        // The server answers nothing while the test holds its state.
        synchronized (server.state) {
            // Inside the lock both screens are created and start their loads, which cannot be
            // answered; idling runs what is queued, and then both are destroyed with their
            // requests still open.
            ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
            tap(home.get(), R.id.home_tab1);
            ActivityController<LinqDetailActivity> detail = Robolectric.buildActivity(LinqDetailActivity.class, item).setup();
            tap(detail.get(), R.id.complain_list);
            shadowOf(Looper.getMainLooper()).idle();
            home.pause().stop().destroy();
            detail.pause().stop().destroy();
        }
        // After the lock is released, the replies reach screens that are already destroyed; the
        // main looper is idled for one second of wall-clock time so those callbacks run, and the
        // test passes if none of them throws.
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void communityListsRecommendedAndAllQuestionsOpensOneAndAsksANewOne() {
        HomeActivity home = logIn("13800000001", "123456");
        Menu menu = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu();
        // The ask menu item is hidden on the home tab and becomes visible once the community tab
        // is shown.
        assertFalse(menu.findItem(R.id.action_ask).isVisible());
        tap(home, R.id.home_tab1);
        waitFor(() -> menu.findItem(R.id.action_ask).isVisible());
        BBSFragment bbs = (BBSFragment) home.mCurrentFragment;
        waitFor(() -> shown(bbs) != null && shown(bbs).getAdapter() != null);
        // The first child fragment lists two recommended questions; complain_list switches to the
        // full list of four.
        assertEquals(2, shown(bbs).getAdapter().getItemCount());
        tap(home, R.id.complain_list);
        waitFor(() -> shown(bbs).getAdapter() != null);
        RecyclerView all = shown(bbs);
        assertEquals(4, all.getAdapter().getItemCount());

        // Item 1 of the full list opens BBSItemActivity, showing the question, the answer and the
        // names.
        gridItem(all, 1).performClick();
        Intent intent = nextStarted();
        assertEquals(BBSItemActivity.class.getName(), intent.getComponent().getClassName());
        BBSItemActivity item = launch(intent);
        assertEquals("\t\t周末可以装修吗？", text(item, R.id.bbs_item_content));
        assertEquals("\t\t周末及节假日禁止噪音施工。", text(item, R.id.bbs_item_answer));
        assertEquals("物业客服小王", text(item, R.id.bbs_item_ansperson));
        assertEquals("张三", text(item, R.id.bbs_item_publisher));

        // The ask action opens the input dialog; sending a question adds it to the open list, 4 to
        // 5, and the server record carries the user and project 12, the project saved at login.
        shadowOf(home).clickMenuItem(R.id.action_ask);
        typeInDialog("小区几点关门？");
        waitFor(() -> all.getAdapter().getItemCount() == 5);
        assertEquals("提问成功，请等待物业回复", ShadowToast.getTextOfLatestToast());
        synchronized (server.state) {
            State.Question q = server.state.questions.get(server.state.questions.size() - 1);
            assertEquals("小区几点关门？", q.content);
            assertEquals("13800000001", q.uid);
            assertEquals("12", q.xmid);
        }
    }

    @Test
    public void cameraPostNeedsTitleAndContentThenUploadsThePhotoAndGoesBackHome() throws Exception {
        HomeActivity home = logIn("13800000001", "123456");
        RecyclerView grid = home.findViewById(R.id.recycler_view);
        waitFor(() -> grid.getAdapter() != null);
        // home_tab2 is the camera tab; once loaded, its type field shows the first type.
        tap(home, R.id.home_tab2);
        waitFor(() -> home.mCurrentFragment.getView() != null);
        View camera = home.mCurrentFragment.getView();
        TextView type = camera.findViewById(R.id.type);
        waitFor(() -> "邻里互助".equals(type.getText().toString()));
        // Type index 3 starts ComplainActivity instead of setting a type, while index 1 sets the
        // second-hand type.
        pickType(type, 3);
        assertEquals(ComplainActivity.class.getName(), nextStarted().getComponent().getClassName());
        pickType(type, 1);
        assertEquals("二手闲置", type.getText().toString());
        ((EditText) camera.findViewById(R.id.title)).setText("路灯坏了");
        // With only a title filled in, the commit is refused with a toast.
        camera.findViewById(R.id.commit).performClick();
        assertEquals("标题或者内容不能为空...", ShadowToast.getTextOfLatestToast());

        // createTempFile creates the file, and Files.copy without REPLACE_EXISTING throws if the
        // target exists, so the file is deleted first.
        File photo = File.createTempFile("pick", ".png");
        photo.delete();
        Files.copy(Paths.get("stubs/server/data/photos/p1.png"), photo.toPath());
        // The add button asks for content with ACTION_GET_CONTENT; the result hands back the
        // copied photo's file Uri.
        camera.findViewById(R.id.mis_add).performClick();
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ((EditText) camera.findViewById(R.id.content)).setText("3号楼门口路灯不亮。");
        camera.findViewById(R.id.commit).performClick();
        // After a commit the app returns to the home fragment and the grid grows from 5 to 6.
        waitFor(() -> home.mCurrentFragment instanceof HomeFragment && grid.getAdapter().getItemCount() == 6);
        synchronized (server.state) {
            // The newest post keeps the title and the type picked at index 1, stored as bordid
            // "b-trade"; its one picture is the first upload, linked to the post by targetid.
            State.Post post = server.state.posts.get(server.state.posts.size() - 1);
            assertEquals("路灯坏了", post.title);
            assertEquals("b-trade", post.bordid);
            assertEquals(1, post.pics.size());
            State.Upload upload = server.state.uploads.get(0);
            assertEquals("LinqBbsImg", upload.field);
            assertEquals(post.bbsid, upload.targetid);
        }
        // The new post sorts first and shows today's relative time.
        assertTrue(text(gridItem(grid, 0), R.id.time).startsWith("今天 "));

        // The picked original is gone before the next post: its upload fails and says so.
        photo.delete();
        tap(home, R.id.home_tab2);
        ((CompoundButton) camera.findViewById(R.id.mis_original)).setChecked(true);
        // With the original switch on, the commit still creates a post, so the grid grows from 6
        // to 7 before the toast is checked.
        camera.findViewById(R.id.commit).performClick();
        waitFor(() -> home.mCurrentFragment instanceof HomeFragment && grid.getAdapter().getItemCount() == 7);
        assertEquals("发送失败...", ShadowToast.getTextOfLatestToast());
    }
}
