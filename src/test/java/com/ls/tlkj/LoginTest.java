/*
 * Robolectric tests for the launcher, the login form, project choice and the login screen's web
 * pages, checking both the screens and what gets stored: the User row read by User.getUserFromDb
 * and the chosen project in the "xmid" preferences. Steps within a method share that stored state,
 * so a later launch of the launcher sees what an earlier login saved.
 */
package com.ls.tlkj;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.support.v7.widget.Toolbar;

import com.ls.tlkj.data.PreferenceManager;
import com.ls.tlkj.data.model.User;
import com.ls.tlkj.ui.activity.DefaultWebViewActivity;
import com.ls.tlkj.ui.activity.HomeActivity;
import com.ls.tlkj.ui.activity.LoginActivity;
import com.ls.tlkj.ui.activity.SelectProjectActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * App start, log in with one project or several, and the login screen's web pages.
 */
public class LoginTest extends AppTestBase {

    /**
     * The project id saved at login, or an empty string when none is saved.
     */
    private static String xmid() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("xmid", Context.MODE_PRIVATE).getString("xmid", "");
    }

    @Test
    public void startShowsTheLoginFormFilledFromTheSavedUserOnlyWhenSavePasswordIsOn() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ProManagerApp);
        // With no stored user, the launcher opens LoginActivity with an empty name.
        Activity first = launch(launcher());
        assertTrue(first instanceof LoginActivity);
        assertEquals("", text(first, R.id.name));

        User user = new User();
        user.uid = "13800000001";
        user.localPwd = "123456";
        // A saved user alone does not fill the password: the save-password flag must also be on,
        // and then the name, the password and the checkbox all come filled.
        user.save();
        assertEquals("", text(launch(launcher()), R.id.pwd));
        PreferenceManager.setSavePwd(RuntimeEnvironment.getApplication(), true);
        Activity filled = launch(launcher());
        assertEquals("13800000001", text(filled, R.id.name));
        assertEquals("123456", text(filled, R.id.pwd));
        assertTrue(((CheckBox) filled.findViewById(R.id.save_pwd_check)).isChecked());
    }

    @Test
    public void logInWithOneProjectSavesTheUserAndProjectAndOpensHome() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.name, "13800000001");
        tap(login, R.id.login);
        // An empty password is refused on the device, so the toast is checked without waiting.
        assertEquals("用户名或密码不能为空...", ShadowToast.getTextOfLatestToast());

        type(login, R.id.pwd, "wrong");
        tap(login, R.id.login);
        // A wrong password needs the server's answer; the wait is for the second toast, and no
        // user is stored.
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("密码"));
        assertNull(User.getUserFromDb());

        type(login, R.id.pwd, "123456");
        ((CheckBox) login.findViewById(R.id.save_pwd_check)).setChecked(true);
        tap(login, R.id.login);
        // The user saved on success keeps the typed password because the box is checked; the
        // single project, 12, is saved, and the form finishes.
        assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
        User user = User.getUserFromDb();
        assertEquals("13800000001", user.uid);
        assertEquals("123456", user.localPwd);
        assertEquals("12", xmid());
        assertTrue(PreferenceManager.isSavePwd(login));
        assertTrue(login.isFinishing());

        // A second account logging in from the launcher's form becomes the stored user.
        Activity second = launch(launcher());
        // Only the name is typed, so the login uses the password the launcher filled in from the
        // saved user.
        type(second, R.id.name, "13800000009");
        tap(second, R.id.login);
        assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("13800000009", User.getUserFromDb().uid);
    }

    @Test
    public void logInWithSeveralProjectsAsksForOne() {
        logIn("13800000001", "123456");
        Activity form = launch(launcher());
        type(form, R.id.name, "13800000002");
        type(form, R.id.pwd, "123456");
        tap(form, R.id.login);
        SelectProjectActivity select = launch(nextStarted());
        RadioGroup group = (RadioGroup) select.findViewById(R.id.radiogroup);
        // A user with two projects gets one radio button per project.
        assertEquals(2, group.getChildCount());
        assertEquals("示例名苑", ((RadioButton) group.getChildAt(1)).getText().toString());

        // Committing before choosing is refused; choosing button 1 saves its project, 15.
        tap(select, R.id.commit_but);
        assertEquals("请选择项目...", ShadowToast.getTextOfLatestToast());
        group.getChildAt(1).performClick();
        tap(select, R.id.commit_but);
        assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("13800000002", User.getUserFromDb().uid);
        assertEquals("15", xmid());

        // Back from the project list cancels the login.
        SelectProjectActivity again = logIn("13800000002", "123456");
        Toolbar toolbar = (Toolbar) again.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertNull(User.getUserFromDb());
        assertTrue(again.isFinishing());
    }

    @Test
    public void loginLinksOpenTheirPagesAndBackLeavesThePageThenTheScreen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The first two links point at pages on the test server's port.
        String base = "http://127.0.0.1:" + server.port() + "/";
        int[] links = {R.id.forget_pwd, R.id.register, R.id.visitor};
        String[] urls = {base + "Account/resetpassword.aspx", base + "Account/Register.aspx", "http://127.0.0.1:8193/index_app.aspx"};
        for (int i = 0; i < links.length; i++) {
            tap(login, links[i]);
            Intent intent = nextStarted();
            assertEquals(DefaultWebViewActivity.class.getName(), intent.getComponent().getClassName());
            DefaultWebViewActivity page = launch(intent);
            assertEquals(urls[i], shadowOf(findWebView(page)).getLastLoadedUrl());
        }

        // A fresh page opened from an explicit intent with title and url extras is checked for its
        // back handling.
        assertBackGoesBackInThePageThenCloses(launch(new Intent(login, DefaultWebViewActivity.class)
                .putExtra("title", "注册").putExtra("url", urls[1])));
    }
}
