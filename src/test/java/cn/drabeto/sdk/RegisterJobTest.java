/*
 * Drives the SDK's registration flows end to end under Robolectric, tapping real screens while a
 * local StandInServer answers requests and records what it received. Each test opens the login
 * screen through the host's QILINSDK login call and switches to a register screen by tapping a
 * link id. It then fills fields and confirms, and polls with TestSupport.waitFor until the login
 * callback fills game.login. Server switches such as forceBind and forceReal decide which
 * follow-up screen appears after registering. Server accounts, sent codes and reports are checked
 * afterwards, and every countdown started by sending a code is tracked so tearDown can cancel it.
 */
package cn.drabeto.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import cn.drabeto.sdk.login.LoginViewActivity;
import cn.drabeto.sdk.login.utils.AccountHelper;
import cn.drabeto.sdk.login.utils.DBHelper;
import cn.drabeto.sdk.pay.WebViewActivity;
import cn.drabeto.sdk.utils.TipMessSingle;

import com.ql.sdk.bean.RoleInfo;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RegisterJobTest {
    /**
     * Created by setUp for each test and stopped in tearDown.
     */
    private StandInServer server;
    /**
     * Host activity plus QILINSDK; its login field is set by the login callback, and tests set it
     * back to null before waiting for a new login.
     */
    private TestSupport.Game game;

    @Before
    public void setUp() throws Exception {
        // startServer has to run before the Game is built, because it clears the DBHelper,
        // GuildBaseInfo and FancyManager singletons and the static login flags. The Game's SDK
        // setup then starts from that cleared state.
        server = TestSupport.startServer();
        game = new TestSupport.Game();
    }

    @After
    public void tearDown() throws Exception {
        // Countdown timers keep ticking after a test, so they are cancelled and the main looper
        // drained before the server stops.
        TestSupport.stopCountdowns();
        server.stop();
    }

    /**
     * Opens the login screen through the SDK and taps the given link. The returned activity is
     * that same login screen, now showing the chosen sub-screen, so later finds and taps use it.
     */
    private LoginViewActivity open(String link) {
        LoginViewActivity screen = game.openLogin();
        TestSupport.tap(screen, link);
        return screen;
    }

    private void loginWorksAgain(String name, String pass) {
        // Cleared first so that the wait below cannot pass on a login left from an earlier step.
        game.login = null;
        game.loginAs(name, pass);
        TestSupport.waitFor("login with the new account", () -> game.login != null);
        // The username the game receives is the server's account id, not the typed name.
        assertEquals(server.account(name).id, game.login.getUsername());
    }

    /**
     * Account-only register screen: the name goes in guild_login_username_et and the password in
     * guild_normal_regist_mess. The screen is returned so callers can go on with the bind or
     * real-name screen shown after it.
     */
    private LoginViewActivity registerNoPhone(String name, String pass) {
        LoginViewActivity screen = open("guild_to_register_nophone");
        TestSupport.type(screen, "guild_login_username_et", name);
        TestSupport.type(screen, "guild_normal_regist_mess", pass);
        TestSupport.tap(screen, "guild_login_confirm_me");
        return screen;
    }

    private void sendCode(LoginViewActivity screen, String phoneField, String sendButton, String phone) {
        TestSupport.type(screen, phoneField, phone);
        TestSupport.tap(screen, sendButton);
        // Both must hold: the server has stored a code for this phone, and the send button is
        // disabled, which marks the start of the resend countdown.
        TestSupport.waitFor("code sent", () -> server.sentCode(phone) != null
                && !TestSupport.find(screen, sendButton).isEnabled());
        // Recorded so that tearDown can cancel this countdown's timer.
        TestSupport.trackCountdown(screen);
    }

    @Test
    public void accountRegisterLogsInAtOnceAndTheAccountLogsInLater() {
        registerNoPhone("newplayer1", "secret01");
        // Registering alone logs in; no login tap happens before this wait.
        TestSupport.waitFor("login after register", () -> game.login != null);
        assertEquals(server.account("newplayer1").id, game.login.getUsername());
        TestSupport.waitFor("register report", () -> server.registerReports.size() == 1);
        // Exactly one register report is expected, carrying code "0" and no user_id key.
        assertEquals("0", server.registerReports.get(0).get("code"));
        assertFalse(server.registerReports.get(0).containsKey("user_id"));
        // The same name and password then log in again from a fresh login screen.
        loginWorksAgain("newplayer1", "secret01");
    }

    @Test
    public void phoneRegisterWithTheSentCodeBindsThePhoneAndBecomesTheCurrentAccount() throws Exception {
        // An existing account logs in first, so there is a current account that the phone
        // registration has to replace.
        server.addAccount("oldplayer1", "secret01");
        game.loginAs("oldplayer1", "secret01");
        TestSupport.waitFor("login of the previous account", () -> game.login != null);
        // Cleared so the wait after registering only passes on the new account's login.
        game.login = null;
        LoginViewActivity screen = open("guild_to_register_phone");
        TestSupport.type(screen, "et_account", "phoneuser1");
        TestSupport.type(screen, "et_pass", "secret01");
        sendCode(screen, "et_phone", "bb_code_send", "13800000001");
        // The code the server recorded for this phone is typed back, so the registration has to
        // pass the code check.
        TestSupport.type(screen, "et_iden", server.sentCode("13800000001"));
        Thread.sleep(1600);
        TestSupport.tap(screen, "bb_register_confirm");
        TestSupport.waitFor("login after register", () -> game.login != null);
        // The phone typed on the register screen ends up stored on the new account.
        assertEquals("13800000001", server.account("phoneuser1").phone);
        RoleInfo role = new RoleInfo();
        // With roleEvent 1 and a null callback, updateGameRoleData sends a role report. The
        // report's user_id shows which account the SDK now treats as current, and it must be
        // phoneuser1's id rather than oldplayer1's.
        role.roleEvent = 1;
        game.sdk.updateGameRoleData(game.activity, role, null);
        TestSupport.waitFor("role report", () -> server.roleReports.size() == 1);
        assertEquals(server.account("phoneuser1").id, server.roleReports.get(0).get("user_id"));
        loginWorksAgain("phoneuser1", "secret01");
    }

    @Test
    public void quickRegisterMakesThePhoneTheAccount() throws Exception {
        // The phone number itself becomes the account name, as the final login with 13800000002
        // and secret02 shows.
        LoginViewActivity screen = open("guild_to_quick_register");
        TestSupport.type(screen, "guild_mobile_regist_user", "13800000002");
        TestSupport.tap(screen, "guild_mobile_send_message"); // with the tap in sendCode, a double tap
        // sendCode types the same phone and taps the send button again. The toast count below then
        // shows that the two taps produced only one toast.
        sendCode(screen, "guild_mobile_regist_user", "guild_mobile_send_message", "13800000002");
        Thread.sleep(1600);
        // Runs pending main-looper work so that any toast from either tap is shown before they are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount()); // one code sent
        TestSupport.type(screen, "guild_mobile_regist_mess", server.sentCode("13800000002"));
        TestSupport.type(screen, "guild_mobile_login_password", "secret02");
        TestSupport.tap(screen, "guild_login_confirm_me");
        TestSupport.waitFor("login after register", () -> game.login != null);
        loginWorksAgain("13800000002", "secret02");
    }

    @Test
    public void forcedBindPhoneRefusesAWrongCodeThenBindsAndLogsIn() {
        // With forceBind 2, a bind-phone screen follows registration, and no login happens until
        // the phone is bound.
        server.forceBind = 2;
        LoginViewActivity screen = registerNoPhone("bindplayer", "secret01");
        // The bind screen only appears after the register request returns, hence the wait.
        TestSupport.waitFor("bind screen", () -> TestSupport.find(screen, "guild_bindmobile_confirm_main") != null);
        sendCode(screen, "guild_bindmobile_mobile_main", "guild_bindmobile_send_message_main", "13800000003");
        // While the resend countdown runs, the send button's text ends in 秒后重试.
        TestSupport.waitFor("countdown", () -> ((TextView) TestSupport.find(screen, "guild_bindmobile_send_message_main"))
                .getText().toString().endsWith("秒后重试"));
        // Picks a code that is sure to differ from the sent one: 000000, or 111111 when the server
        // happened to send 000000.
        TestSupport.type(screen, "guild_bindmobile_mess_main", "000000".equals(server.sentCode("13800000003")) ? "111111" : "000000");
        TestSupport.tap(screen, "guild_bindmobile_confirm_main");
        // The wrong code must bring the 验证码错误或已过期 toast and leave the game without a login.
        TestSupport.waitFor("refusal", () -> "验证码错误或已过期".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(game.login);

        // The right code on the same screen then binds the phone and completes the login.
        TestSupport.type(screen, "guild_bindmobile_mess_main", server.sentCode("13800000003"));
        TestSupport.tap(screen, "guild_bindmobile_confirm_main");
        TestSupport.waitFor("login after bind", () -> game.login != null);
        assertEquals("13800000003", server.account("bindplayer").phone);
    }

    @Test
    public void closingBindPhoneFollowsItsFlags() {
        server.forceBind = 2;
        LoginViewActivity must = registerNoPhone("mustbind01", "secret01");
        TestSupport.waitFor("bind screen", () -> TestSupport.find(must, "guild_bindmobile_cancle_main") != null);
        // guild_webus starts an activity whose custombrowserurl extra is the chat page on the
        // local server address.
        TestSupport.tap(must, "guild_webus");
        assertEquals("http://127.0.0.1:18080/service/chat", shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getStringExtra("custombrowserurl"));
        // With forceBind 2, closing the bind screen goes back to the login screen (guild_login_btn
        // is present) and nobody is logged in.
        TestSupport.tap(must, "guild_bindmobile_cancle_main");
        assertNotNull(TestSupport.find(must, "guild_login_btn"));
        assertNull(game.login);

        // With forceBind 1, the same close button logs in, and the account keeps no phone.
        server.forceBind = 1;
        LoginViewActivity may = registerNoPhone("maybind001", "secret01");
        TestSupport.waitFor("bind screen", () -> TestSupport.find(may, "guild_bindmobile_cancle_main") != null);
        TestSupport.tap(may, "guild_bindmobile_cancle_main");
        TestSupport.waitFor("login without binding", () -> game.login != null);
        assertNull(server.account("maybind001").phone);
    }

    @Test
    public void forcedRealNameNeedsANameThenRecordsItAndLogsIn() {
        // With forceReal 2, a real-name screen follows registration and has to be filled before
        // the login completes.
        server.forceReal = 2;
        LoginViewActivity screen = registerNoPhone("realplayer", "secret01");
        TestSupport.waitFor("real-name screen", () -> TestSupport.find(screen, "guild_real_confirm") != null);
        TestSupport.type(screen, "guild_real_idcard_et", "11010519491231002X");
        TestSupport.tap(screen, "guild_real_confirm");
        // An id card with no name is refused with the TipMessSingle.six_namenil toast.
        assertEquals(TipMessSingle.six_namenil, ShadowToast.getTextOfLatestToast());

        TestSupport.type(screen, "guild_real_name_et", "张三");
        TestSupport.tap(screen, "guild_real_confirm");
        TestSupport.waitFor("login after real name", () -> game.login != null);
        // Both the name and the id card are stored on the server account.
        assertEquals("张三", server.account("realplayer").realName);
        assertEquals("11010519491231002X", server.account("realplayer").idCard);

        // Second part: an account added directly on the server meets the same real-name screen
        // when it logs in normally.
        server.addAccount("realplayer2", "secret01");
        game.login = null;
        LoginViewActivity login = game.loginAs("realplayer2", "secret01");
        TestSupport.waitFor("real-name screen after login", () -> TestSupport.find(login, "guild_real_confirm") != null);
        TestSupport.type(login, "guild_real_name_et", "王五");
        TestSupport.type(login, "guild_real_idcard_et", "110105194912310021");
        TestSupport.tap(login, "guild_real_confirm");
        TestSupport.waitFor("login after real name", () -> game.login != null);
        // The token handed to the game is the server's ticket for that account.
        assertEquals(server.account("realplayer2").ticket, game.login.getToken());
    }

    @Test
    public void realNameScreenSubmitsForAnExistingAccountAndDeletesSavedOnes() {
        server.addAccount("oldplayer1", "secret01");
        game.loginAs("oldplayer1", "secret01");
        TestSupport.waitFor("login", () -> game.login != null);

        // The real-name screen opened from the login screen comes prefilled with the username of
        // the account logged in above.
        LoginViewActivity screen = open("guild_to_real_main");
        assertEquals("oldplayer1", ((TextView) TestSupport.find(screen, "guild_usernmae_main_line")).getText().toString());
        TestSupport.type(screen, "guild_real_main_line", "李四");
        TestSupport.type(screen, "guild_real_main_prople", "110105194912310021");
        // Confirm sends the name and id card for that already existing account.
        TestSupport.tap(screen, "guild_real_main_confirm");
        TestSupport.waitFor("recorded", () -> "李四".equals(server.account("oldplayer1").realName));

        // guild_login_down opens a popup list of saved accounts. Clicking row 0 picks oldplayer1,
        // whose name and password then fill the real-name screen after cancel and reopen.
        TestSupport.tap(screen, "guild_login_down");
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // getView builds a fresh view for row 0, and performItemClick passes it to the list's
        // item-click handling with position 0.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        TestSupport.tap(screen, "guild_real_main_cancle");
        TestSupport.tap(screen, "guild_to_real_main");
        assertEquals("oldplayer1", ((TextView) TestSupport.find(screen, "guild_usernmae_main_line")).getText().toString());
        assertEquals("secret01", ((TextView) TestSupport.find(screen, "guild_password_main_line")).getText().toString());

        TestSupport.tap(screen, "guild_login_down");
        list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The row's guild_account_dele button asks for confirmation, and confirmDialog then taps
        // the positive button.
        list.getAdapter().getView(0, null, list).findViewById(screen.getResources()
                .getIdentifier("guild_account_dele", "id", screen.getPackageName())).performClick();
        TestSupport.confirmDialog();
        // After the deletion, both the DBHelper store and AccountHelper's list of local accounts
        // are empty.
        assertTrue(DBHelper.getInstance(screen).getAllValidAccounts().isEmpty());
        assertTrue(AccountHelper.getLocalAccountsAsArrayList(true).isEmpty());
    }

    @Test
    public void daimiaoPlatformAsksForTheAgreementAndLinksIt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .applicationInfo.metaData.putString("API_URL", "http://daimiao@127.0.0.1:18080");
        LoginViewActivity screen = registerNoPhone("agreeuser1", "secret01");
        // With the agreement box not ticked, registering only shows a toast and no account reaches
        // the server.
        assertEquals("请先确认已阅读《游戏服务协议》", ShadowToast.getTextOfLatestToast());
        assertNull(server.account("agreeuser1"));

        TestSupport.tap(screen, "link_agreement");
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // The agreement link is API_URL, then WebViewActivity.AGREEMENT_URL, then 1001.
        assertEquals("http://daimiao@127.0.0.1:18080" + WebViewActivity.AGREEMENT_URL + "1001", web.getStringExtra("url"));
        assertEquals("用户协议与隐私政策", web.getStringExtra("title"));

        // Ticking cb_agreement lets the same register tap go through.
        TestSupport.tap(screen, "cb_agreement");
        Thread.sleep(1600);
        TestSupport.tap(screen, "guild_login_confirm_me");
        TestSupport.waitFor("login after register", () -> game.login != null);
    }

    @Test
    public void badFieldsToastTheirTextAndSendNothing() {
        // abc as a username is refused with four_usernil.
        registerNoPhone("abc", "secret01");
        assertEquals(TipMessSingle.four_usernil, ShadowToast.getTextOfLatestToast());

        LoginViewActivity quick = open("guild_to_quick_register");
        // 12345 as a phone is refused with five_mobilenil.
        TestSupport.type(quick, "guild_mobile_regist_user", "12345");
        TestSupport.tap(quick, "guild_mobile_send_message");
        assertEquals(TipMessSingle.five_mobilenil, ShadowToast.getTextOfLatestToast());

        LoginViewActivity phone = open("guild_to_register_phone");
        TestSupport.type(phone, "et_account", "phoneuser2");
        TestSupport.type(phone, "et_pass", "secret01");
        TestSupport.type(phone, "et_phone", "13800000004");
        // Confirming phone registration with no code typed gives five_codenil.
        TestSupport.tap(phone, "bb_register_confirm");
        assertEquals(TipMessSingle.five_codenil, ShadowToast.getTextOfLatestToast());

        server.forceBind = 2;
        LoginViewActivity bind = registerNoPhone("badbind001", "secret01");
        TestSupport.waitFor("bind screen", () -> TestSupport.find(bind, "guild_bindmobile_send_message_main") != null);
        // On the bind screen, 999 is refused with three_mobilenil and no code is stored for it,
        // while the account registered just before stays on the server under its name.
        TestSupport.type(bind, "guild_bindmobile_mobile_main", "999");
        TestSupport.tap(bind, "guild_bindmobile_send_message_main");
        assertEquals(TipMessSingle.three_mobilenil, ShadowToast.getTextOfLatestToast());
        assertFalse(server.sentCode("999") != null);
        assertEquals(List.of("badbind001"), List.of(server.account("badbind001").name));
    }
}
