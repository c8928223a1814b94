/*
 * Runs the pay flow against a StandInServer that holds one account. A game-side pay call starts
 * GuildPayActivity, where a picked method becomes a charge that the server records. Depending on
 * the payment id, the charge continues either in a QR dialog or in a wallet activity started for
 * result. The outcome reaches the game only through OnPayCallback, whose calls are gathered as
 * strings in results. Tests change server settings or manifest metadata before calling login().
 */
package cn.drabeto.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.drabeto.sdk.pay.GuildPayActivity;
import cn.drabeto.sdk.utils.MoneyDiscountHelper;

import com.ql.sdk.listener.OnPayCallback;
import com.ql.sdk.listener.PayParam;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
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
public class PayJobTest {
    private StandInServer server;
    private TestSupport.Game game;
    /**
     * Each pay callback is stored as "success" or "error" followed by its code and message, so
     * tests compare plain strings.
     */
    private final List<String> results = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        server.addAccount("payer00001", "secret01");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The Game is built here, after a test has prepared the server, and the method waits until the
     * login callback fills game.login.
     */
    private void login() {
        game = new TestSupport.Game();
        game.loginAs("payer00001", "secret01");
        TestSupport.waitFor("login", () -> game.login != null);
    }

    private PayParam param(String money) {
        PayParam p = new PayParam();
        p.money = money;
        p.productName = "p100";
        p.productDesc = "100钻石";
        p.attach = "cp-order-1";
        p.roleId = "r1";
        p.serverid = "s1";
        return p;
    }

    private void pay(String money) {
        game.sdk.pay(game.activity, param(money), new OnPayCallback() {
            @Override
            public void paySuccess(int code, String msg) {
                results.add("success " + code + " " + msg);
            }

            @Override
            public void payError(int code, String msg) {
                results.add("error " + code + " " + msg);
            }
        });
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call sees the pay screen
     * started by the latest pay call.
     */
    private Intent payIntent() {
        TestSupport.waitFor("pay screen", () -> shadowOf(game.activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(game.activity).getNextStartedActivity();
        assertEquals(GuildPayActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private GuildPayActivity openPay(String money) {
        pay(money);
        return Robolectric.buildActivity(GuildPayActivity.class, payIntent()).setup().get();
    }

    private void pick(GuildPayActivity screen, int position) {
        ListView list = TestSupport.find(screen, "guild_paylist");
        // Passing the row view built by the adapter lets the list's item click listener run as it
        // would for a real tap.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private String text(Activity screen, String id) {
        return ((TextView) TestSupport.find(screen, id)).getText().toString();
    }

    /** Confirms the method at the position and hands the wallet's result back, or agrees on the QR dialog. */
    private Dialog confirm(GuildPayActivity screen, int position, boolean paid) {
        pick(screen, position);
        // The charge count is taken before the tap, so the wait ends on exactly one new charge.
        int before = server.charges().size();
        TestSupport.tap(screen, "guild_paydetail_confirm");
        TestSupport.waitFor("charge", () -> server.charges().size() == before + 1);
        // The newest unpaid charge is the one with the highest number after the first two
        // characters of its order id. Comparing as numbers ranks 12 above 9, which string order
        // would not.
        StandInServer.Charge charge = server.charges().stream().filter(c -> !c.paid)
                .reduce((a, b) -> Integer.parseInt(a.orderId.substring(2)) > Integer.parseInt(b.orderId.substring(2)) ? a : b).get();
        if (paid) {
            server.markPaid(charge.orderId);
        }
        // Payment ids 7 and 8 continue in a QR dialog, which is accepted through its agree view;
        // other ids start a wallet activity instead.
        if (charge.paymentId == 7 || charge.paymentId == 8) {
            TestSupport.waitFor("QR dialog", () -> ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().findViewById(screen.getResources()
                    .getIdentifier("tv_agree", "id", screen.getPackageName())) != null);
            Dialog scan = ShadowDialog.getLatestDialog();
            scan.findViewById(screen.getResources().getIdentifier("tv_agree", "id", screen.getPackageName())).performClick();
            return scan;
        }
        Intent[] wallet = new Intent[1];
        TestSupport.waitFor("wallet", () -> {
            // Started-for-result intents are drained until one carries this charge's order id in
            // its data. String.valueOf turns a null data string into "null", so contains cannot
            // fail.
            for (Intent i; wallet[0] == null && (i = nextStartedForResult(screen)) != null; ) {
                wallet[0] = String.valueOf(i.getDataString()).contains(charge.orderId) ? i : null;
            }
            return wallet[0] != null;
        });
        // The wallet's answer goes back with RESULT_OK and result code 9000; null is returned
        // because no dialog was involved.
        shadowOf(screen).receiveResult(wallet[0], Activity.RESULT_OK, new Intent().putExtra("resultCode", "9000"));
        return null;
    }

    private static Intent nextStartedForResult(Activity screen) {
        org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
        return next == null ? null : next.intent;
    }

    @Test
    public void payShowsTheAmountAndTheDiscountedPrice() throws Exception {
        server.gameDiscount = 85;
        login();
        GuildPayActivity screen = openPay("6");
        pick(screen, 0);
        assertEquals("6.0元", text(screen, "guild_paydetail_money"));
        // A gameDiscount of 85 shows as 8.5, and the price as 6 × 0.85 = 5.1 yuan.
        assertEquals("8.5折", text(screen, "guild_paydetail_cardtype"));
        assertEquals("5.1元", text(screen, "guild_paydetail_cardmoney"));
        // The pay flow also sends one role report, with event user_pay.
        TestSupport.waitFor("user_pay report", () -> server.roleReports.size() == 1);
        assertEquals("user_pay", server.roleReports.get(0).get("event"));

        // An empty game_discount value turns discounting off.
        MoneyDiscountHelper.applyDiscountValue(screen, new JSONObject().put("game_discount", ""));
        assertFalse(MoneyDiscountHelper.needDiscount(screen));
    }

    @Test
    public void eachMethodReachesBillingAndStaysUnpaid() {
        login();
        GuildPayActivity screen = openPay("6");
        for (int position = 0; position < 4; position++) {
            // Resetting the toasts lets each position's wait see its own unpaid message instead of
            // the previous one.
            ShadowToast.reset();
            Dialog scan = confirm(screen, position, false);
            TestSupport.waitFor("unpaid", () -> "订单未支付".equals(ShadowToast.getTextOfLatestToast()));
            if (scan != null) {
                int id = screen.getResources().getIdentifier("tv_title_money", "id", screen.getPackageName());
                // The QR dialog shows the amount after the fullwidth yuan sign with two decimals,
                // and its image view holds a bitmap.
                assertEquals("\uffe56.00", ((TextView) scan.findViewById(id)).getText().toString());
                ImageView qr = scan.findViewById(screen.getResources().getIdentifier("iv_scan_view", "id", screen.getPackageName()));
                assertNotNull(((BitmapDrawable) qr.getDrawable()).getBitmap());
            }
        }
        List<Integer> methods = new ArrayList<Integer>();
        server.charges().forEach(c -> methods.add(c.paymentId));
        methods.sort(null);
        // The four positions map to payment ids 5 through 8 in some order, with one charge each.
        assertEquals(List.of(5, 6, 7, 8), methods);
        // No charge was paid, so no callback fires and the pay screen stays open.
        assertTrue(results.isEmpty());
        assertTrue(!screen.isFinishing());
    }

    @Test
    public void aPaidChargeEndsInSuccessDialogAndPaySuccess() {
        login();
        GuildPayActivity screen = openPay("6");
        confirm(screen, 1, true);
        int button = screen.getResources().getIdentifier("guild_success_btn", "id", screen.getPackageName());
        TestSupport.waitFor("success dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(button) != null);
        // The success dialog comes first. paySuccess with code 1 is called only when its button is
        // tapped, and that tap also closes the pay screen.
        assertTrue(results.isEmpty());
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        assertEquals(List.of("success 1 支付成功"), results);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withDmProductIdTheOrderComesFirst() throws Exception {
        // With DM_productId set in the manifest metadata, the pay screen gets the goods the server
        // maps to the amount, and the order is recorded on the server.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .applicationInfo.metaData.putBoolean("DM_productId", true);
        server.goods.put("6", new String[]{"g600", "六元礼包"});
        login();
        pay("6");
        Intent withGoods = payIntent();
        assertEquals("g600", withGoods.getStringExtra(GuildPayActivity.EXTRA_PROPSID));
        assertEquals("六元礼包", withGoods.getStringExtra(GuildPayActivity.EXTRA_ITEM_DESC));
        // The recorded order carries the game id and, as third_userid, the logged-in username.
        assertEquals("3001", server.orders.get(0).get("gameid"));
        assertEquals(game.login.getUsername(), server.orders.get(0).get("third_userid"));

        pay("3");
        Intent fallback = payIntent();
        // No goods entry exists for 3, so the product name and description from PayParam are used
        // instead.
        assertEquals("p100", fallback.getStringExtra(GuildPayActivity.EXTRA_PROPSID));
        assertEquals("100钻石", fallback.getStringExtra(GuildPayActivity.EXTRA_ITEM_DESC));

        pay("0");
        TestSupport.waitFor("order refused", () -> results.size() == 1);
        // An amount of 0 is refused: no pay screen opens, and payError is called with code -1.
        assertEquals("error -1 订单金额错误", results.get(0));
    }

    @Test
    public void reopeningSelectsTheLastMethod() {
        login();
        GuildPayActivity first = openPay("6");
        pick(first, 3);
        // A tap on the line under the methods leaves the pick as it was.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The footer is the list's last child. The touch lands on its top edge, down and then up
        // 20 ms later.
        ListView list = TestSupport.find(first, "guild_paylist");
        View footer = list.getChildAt(list.getChildCount() - 1);
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, footer.getTop(), 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 5, footer.getTop(), 0));
        // Idling for one second lets any delayed work from the pick and the tap run before the
        // screen is closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        first.finish();
        GuildPayActivity again = openPay("6");
        TestSupport.tap(again, "guild_paydetail_confirm");
        TestSupport.waitFor("charge", () -> server.charges().size() == 1);
        // The second screen confirms without a pick and charges payment id 7, the method picked at
        // position 3 on the first screen.
        assertEquals(7, server.charges().get(0).paymentId);
    }
}
