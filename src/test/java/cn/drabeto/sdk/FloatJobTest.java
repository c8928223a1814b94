/*
 * Robolectric tests of the floating ball and what it opens after a login: the user-center
 * FloatWebView dialog, its JSInterface bridge, the file chooser, popup notices and the customer
 * service page. The helpers find the ball among the children of the game activity's content view
 * and tap it with a down and an up touch. They return the latest dialog only when it is a showing
 * FloatWebView. fromPage calls the bridge from a separate HandlerThread and then runs the main
 * looper, so main-thread work posted by a bridge call has run before the assertions. Each test
 * starts the server with one account and stops it afterwards.
 */
package cn.drabeto.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.drabeto.sdk.floatwindow.FloatWebView;
import cn.drabeto.sdk.floatwindow.FloatWindowActivityDetail;
import cn.drabeto.sdk.floatwindow.fancy.DragLinearImageView;
import cn.drabeto.sdk.login.LoginViewActivity;
import cn.drabeto.sdk.login.utils.DBHelper;
import cn.drabeto.sdk.service.utils.QdJSLinker;

import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FloatJobTest {
    private StandInServer server;
    private TestSupport.Game game;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        server.addAccount("floater001", "secret01");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Uses a fresh Game for each login; waitFor polls until the login callback has filled
     * game.login.
     */
    private void login() {
        game = new TestSupport.Game();
        game.loginAs("floater001", "secret01");
        TestSupport.waitFor("login", () -> game.login != null);
    }

    private DragLinearImageView ball() {
        ViewGroup content = game.activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            // Matched by type, not id; null means no ball is attached right now.
            if (content.getChildAt(i) instanceof DragLinearImageView) {
                return (DragLinearImageView) content.getChildAt(i);
            }
        }
        return null;
    }

    private FloatWebView tapBall() {
        DragLinearImageView ball = ball();
        long t = SystemClock.uptimeMillis();
        // Down and up at the same point 20 ms apart, with no move between them.
        ball.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        ball.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 5, 5, 0));
        // Runs the main looper so the dialog shown in response exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest instanceof FloatWebView && latest.isShowing() ? (FloatWebView) latest : null;
    }

    private WebView page(Dialog dialog, String id) {
        // Views are found by resource name, as the SDK itself resolves them through ResUtil.
        return dialog.findViewById(game.activity.getResources().getIdentifier(id, "id", game.activity.getPackageName()));
    }

    private FloatWebView.JSInterface bridge(FloatWebView center) {
        // The page registers the bridge under the name JSInterface.
        return (FloatWebView.JSInterface) shadowOf(page(center, "guild_float_webview_page")).getJavascriptInterface("JSInterface");
    }

    /** Calls the bridge on a thread of its own, as the page's script does, then runs the main thread. */
    private void fromPage(Runnable call) throws Exception {
        HandlerThread page = new HandlerThread("JavaBridge");
        page.start();
        FutureTask<Void> task = new FutureTask<Void>(call, null);
        new Handler(page.getLooper()).post(task);
        // Blocks for up to 10 seconds; a timeout or an exception thrown by the call fails the test
        // through get.
        task.get(10, TimeUnit.SECONDS);
        // quitSafely lets anything already queued on the thread finish before the thread stops.
        page.quitSafely();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted() {
        // Each call takes the oldest activity start not yet read, so starts are checked in the
        // order they happened.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void theBallOpensTheUserCenterOnTheLoginsUrlAndAgainAfterItCloses() throws Exception {
        login();
        FloatWebView center = tapBall();
        assertNotNull(center);
        // The center page is the server's /float/center, with the logged-in username as uid.
        assertEquals(server.baseUrl() + "/float/center?uid=" + game.login.getUsername(),
                shadowOf(page(center, "guild_float_webview_page")).getLastLoadedUrl());
        // The ball is gone while the center is open.
        assertNull(ball());
        WebView web = page(center, "guild_float_webview_page");
        // Links on the server's own host load inside the page. Other hosts return true and are
        // handed to an activity that carries the URL.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.baseUrl() + "/float/gift"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.example.com/news"));
        assertEquals("https://www.example.com/news", nextStarted().getDataString());

        // closeFloat dismisses the dialog, and the next tap builds a new dialog instead of reusing
        // the old one.
        fromPage(bridge(center)::closeFloat);
        assertFalse(center.isShowing());
        FloatWebView second = tapBall();
        assertNotNull(second);
        assertNotSame(center, second);
    }

    @Test
    public void theBridgeActsAsThePageAsks() throws Exception {
        login();
        FloatWebView.JSInterface js = bridge(tapBall());
        // resetpassword writes the new password into the account database.
        fromPage(() -> js.resetpassword("floater001", "changed01"));
        assertEquals("changed01", DBHelper.getInstance(game.activity).getAllValidAccounts().get(0).user_password);

        fromPage(() -> js.copyPackageNumber("GIFT-2026"));
        ClipboardManager clip = (ClipboardManager) game.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("GIFT-2026", clip.getPrimaryClip().getItemAt(0).getText().toString());

        // openBrowser starts ACTION_VIEW on the URL, contactmobile starts ACTION_DIAL on a tel:
        // URI, and openCustomBrowser starts FloatWindowActivityDetail with the URL in
        // custombrowserurl.
        fromPage(() -> js.openBrowser("http://127.0.0.1:18080/news"));
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:18080/news", browser.getDataString());

        fromPage(() -> js.contactmobile("4008001234"));
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4008001234", dial.getDataString());

        fromPage(() -> js.openCustomBrowser("http://127.0.0.1:18080/event"));
        Intent custom = nextStarted();
        assertEquals(FloatWindowActivityDetail.class.getName(), custom.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18080/event", custom.getStringExtra("custombrowserurl"));

        // downloadfile queues exactly one DownloadManager request.
        fromPage(() -> js.downloadfile("http://127.0.0.1:18080/game.apk", "apk"));
        DownloadManager dm = (DownloadManager) game.activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());

        // loginOut reports logout to the game and takes the ball away. Clearing game.login lets
        // the next wait see only the new login, after which the ball is back.
        fromPage(js::loginOut);
        TestSupport.waitFor("logout callback", () -> game.events.contains("logout"));
        assertNull(ball());
        game.login = null;
        game.loginAs("floater001", "secret01");
        TestSupport.waitFor("login again", () -> game.login != null);
        assertNotNull(tapBall());
    }

    @Test
    public void thePagesFileChooserGetsThePickedFileBack() {
        login();
        WebView web = page(tapBall(), "guild_float_webview_page");
        android.net.Uri[][] chosen = new android.net.Uri[1][];
        // The chooser callback keeps the picked URIs in chosen[0].
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> chosen[0] = uris, null);
        // The file chooser call starts an activity; built as FloatWindowActivityDetail from that
        // intent, it asks for a result through ACTION_CHOOSER.
        FloatWindowActivityDetail picker = Robolectric.buildActivity(FloatWindowActivityDetail.class, nextStarted()).setup().get();
        Intent chooser = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        android.net.Uri picked = android.net.Uri.parse("content://media/external/images/7");
        // A RESULT_OK carrying one content URI hands that URI to the callback, and the picker
        // activity finishes.
        shadowOf(picker).receiveResult(chooser, android.app.Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, chosen[0][0]);
        assertTrue(picker.isFinishing());
    }

    @Test
    public void hideFloatHidesTheBallUntilShowFloat() throws Exception {
        login();
        fromPage(bridge(tapBall())::hideFloat);
        // Thirty seconds of main-looper time pass, so any delayed re-show within that time would
        // have run; the ball stays hidden until showFloat.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertNull(ball());
        FancyManager.getInstance().showFloat(game.activity);
        assertNotNull(tapBall());
    }

    @Test
    public void pauseResumeAndDestroyHideShowAndRemoveTheBall() {
        login();
        // onPause hides the ball and onResume shows it again; after onDestroy, onResume brings
        // nothing back.
        game.sdk.onPause(game.activity);
        assertNull(ball());
        game.sdk.onResume(game.activity);
        assertNotNull(ball());
        game.sdk.onDestroy(game.activity);
        assertNull(ball());
        game.sdk.onResume(game.activity);
        assertNull(ball());
    }

    @Test
    public void withTheSettingOffNoBallShows() {
        // DM_FLOAT_DISPLAY set to 0 in the app's meta-data before the login means no ball appears
        // after it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .applicationInfo.metaData.putString("DM_FLOAT_DISPLAY", "0");
        login();
        assertNull(ball());
    }

    @Test
    public void aPopupNoticeShowsItsPageOnlyWhenAsked() {
        login();
        // With popupNotice unset, no dialog is showing after the login.
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        // With popupNotice set to 1 on the server, the next login shows a dialog loading /notice
        // with the username as uid.
        server.popupNotice = 1;
        game.login = null;
        game.loginAs("floater001", "secret01");
        TestSupport.waitFor("login", () -> game.login != null);
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertEquals(server.baseUrl() + "/notice?uid=" + game.login.getUsername(),
                shadowOf(page(notice, "guild_notice_webview")).getLastLoadedUrl());
    }

    @Test
    public void contactUsOpensTheServicePageWhoseScriptReachesQdJsLinker() {
        game = new TestSupport.Game();
        LoginViewActivity screen = game.openLogin();
        TestSupport.tap(screen, "guild_to_find_pass");
        // guild_webus on the find-password screen starts an activity with the service chat URL in
        // custombrowserurl.
        TestSupport.tap(screen, "guild_webus");
        Intent service = nextStarted();
        assertEquals("http://127.0.0.1:18080/service/chat", service.getStringExtra("custombrowserurl"));

        FloatWindowActivityDetail page = Robolectric.buildActivity(FloatWindowActivityDetail.class, service).setup().get();
        // The page's WebView is the first child of the content view.
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://127.0.0.1:18080/service/chat", shadowOf(web).getLastLoadedUrl());
        ((QdJSLinker) shadowOf(web).getJavascriptInterface("QdJSLinker")).callNative("toastMessage", "客服已收到");
        // The toastMessage call above shows its text only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("客服已收到", ShadowToast.getTextOfLatestToast());
        assertTrue(page.findViewById(android.R.id.content).getVisibility() == View.VISIBLE);
    }
}
