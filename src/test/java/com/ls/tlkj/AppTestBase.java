package com.ls.tlkj;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.afollestad.materialdialogs.MaterialDialog;
import com.daimajia.slider.library.SliderLayout;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import com.ls.tlkj.data.PreferenceManager;
import com.ls.tlkj.ui.activity.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HexFormat;
import java.util.function.BooleanSupplier;

import tlkjserver.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against a fresh stand-in server on 127.0.0.1, with the app's server setting
 * pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StandInServer server;

    @Before
    public void startServer() throws Exception {
        // PreferenceManager keeps its preferences for the process's life; each test is a new app.
        for (String field : new String[]{"sEditor", "sSharedPreferences"}) {
            java.lang.reflect.Field f = PreferenceManager.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        }
        server = StandInServer.start(0);
        System.setProperty("tlkj.host", "127.0.0.1");
        System.setProperty("tlkj.port", String.valueOf(server.port()));
    }

    @After
    public void stopServer() {
        // A slider's auto-cycle timer outlives its test and would post into the next one.
        for (Stage stage : Stage.values()) {
            for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(stage)) {
                stopSliders(activity.getWindow().getDecorView());
            }
        }
        server.stop();
    }

    private static void stopSliders(View view) {
        if (view instanceof SliderLayout) {
            ((SliderLayout) view).stopAutoCycle();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                stopSliders(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Runs the main looper until the condition holds; replies arrive from other threads.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The next activity the app starts, once it has asked for one.
     */
    public static Intent nextStarted() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        waitFor(() -> app.peekNextStartedActivity() != null);
        return app.getNextStartedActivity();
    }

    /**
     * Builds, starts and shows the activity the intent names.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The text of the QR image shown in the view: the app writes it as hex of Base64 of the text.
     */
    public static String qrText(ImageView image) throws Exception {
        waitFor(() -> image.getDrawable() != null);
        Bitmap qr = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String hex = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        return new String(Base64.getDecoder().decode(HexFormat.of().parseHex(hex)), StandardCharsets.UTF_8);
    }

    public static WebView findWebView(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(R.id.content_frame)).getChildAt(0);
    }

    public static void assertBackGoesBackInThePageThenCloses(Activity page) {
        WebView webView = findWebView(page);
        shadowOf(webView).setCanGoBack(true);
        page.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(page.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        page.onBackPressed();
        assertTrue(page.isFinishing());
    }

    /**
     * What the launcher starts: the manifest's launcher activity.
     */
    public static Intent launcher() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Picks the item at index in the list of the dialog shown last.
     */
    public static void pickItem(int index) {
        ListView items = ((MaterialDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getAdapter().getView(index, null, items), index, index);
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void tap(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
    }

    /**
     * Logs in through the launcher's form as a user with one project, and opens the screen the
     * app goes to.
     */
    public static <T extends Activity> T logIn(String name, String pwd) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.name, name);
        type(login, R.id.pwd, pwd);
        tap(login, R.id.login);
        Intent next = nextStarted();
        if (next.getComponent().getClassName().endsWith("HomeActivity")) {
            assertEquals(name, com.ls.tlkj.data.model.User.getUserFromDb().uid);
        }
        return launch(next);
    }
}
