/*
 * Drives the find-password flow on a login screen against the server: the phone, the sent code,
 * the list of accounts on that phone, and then the reset screen. setUp adds two accounts on PHONE
 * and one on another number, opens the login screen and switches to find-password. tearDown stops
 * the code countdowns before the server.
 */
package cn.drabeto.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.drabeto.sdk.login.LoginViewActivity;
import cn.drabeto.sdk.utils.CommMessage;
import cn.drabeto.sdk.utils.TipMessSingle;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FindPassJobTest {
    private static final String PHONE = "13900000001";
    private StandInServer server;
    private TestSupport.Game game;
    private LoginViewActivity screen;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        server.addAccount("findme0001", "oldpass01").phone = PHONE;
        server.addAccount("findme0002", "oldpass02").phone = PHONE;
        server.addAccount("otheruser1", "oldpass03").phone = "13900000009";
        game = new TestSupport.Game();
        screen = game.openLogin();
        TestSupport.tap(screen, "guild_to_find_pass");
    }

    @After
    public void tearDown() throws Exception {
        // Stops the countdowns registered through trackCountdown before the server goes away.
        TestSupport.stopCountdowns();
        server.stop();
    }

    private void askForAccounts(String code) {
        TestSupport.type(screen, "guild_findpass_main_phone", PHONE);
        TestSupport.tap(screen, "guild_findpass_main_send_mess");
        // The wait needs both the recorded code and a disabled send button, so the countdown has
        // started before it is tracked. Passing null for code types the code the server recorded
        // for PHONE; any other value is typed as given.
        TestSupport.waitFor("code", () -> server.sentCode(PHONE) != null
                && !TestSupport.find(screen, "guild_findpass_main_send_mess").isEnabled());
        TestSupport.trackCountdown(screen);
        TestSupport.type(screen, "guild_findpass_main_mess", code == null ? server.sentCode(PHONE) : code);
        TestSupport.tap(screen, "guild_findpass_main_confirm");
    }

    private ListView accountList() {
        // The list only appears after the server accepts the code, so it is polled rather than
        // read at once.
        TestSupport.waitFor("account list", () -> TestSupport.find(screen, "list_item") != null);
        return TestSupport.find(screen, "list_item");
    }

    @Test
    public void pickingTheSecondAccountResetsItsPassword() {
        askForAccounts(null);
        ListView list = accountList();
        ListAdapter adapter = list.getAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add((String) adapter.getItem(i));
        }
        // otheruser1 is on another phone and must not be listed.
        assertEquals(List.of("findme0001", "findme0002"), names);

        // Row 1 is findme0002; its phonetext view takes the click that picks it.
        adapter.getView(1, null, list).findViewById(screen.getResources()
                .getIdentifier("phonetext", "id", screen.getPackageName())).performClick();
        TestSupport.tap(screen, "guild_login_confirm_me");
        assertEquals("findme0002", ((TextView) TestSupport.find(screen, "guild_reset_account")).getText().toString());
        TestSupport.type(screen, "guild_reset_pass_et", "newpass02");
        TestSupport.type(screen, "guild_reset_pass_again_et", "newpass02");
        TestSupport.tap(screen, "guild_reset_confirm");
        TestSupport.waitFor("back on login", () -> TestSupport.find(screen, "guild_login_btn") != null);
        // The login screen comes back with the reset account filled in.
        assertEquals("findme0002", ((TextView) TestSupport.find(screen, "guild_login_account_et")).getText().toString());

        game.loginAs("findme0002", "oldpass02");
        // The old password is refused with the server's message and the new one logs in, so the
        // change reached the server, not just the device.
        TestSupport.waitFor("old password refused", () -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        game.loginAs("findme0002", "newpass02");
        TestSupport.waitFor("login with the new password", () -> game.login != null);
    }

    @Test
    public void aWrongCodeListsNothing() {
        // Whichever of 000000 and 111111 differs from the sent code is typed, so the code is
        // always wrong.
        askForAccounts("000000".equals(server.sentCode(PHONE)) ? "111111" : "000000");
        TestSupport.waitFor("refusal", () -> "验证码错误或已过期".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(TestSupport.find(screen, "list_item"));
    }

    @Test
    public void anEmptyPhoneToasts() {
        TestSupport.tap(screen, "guild_findpass_main_send_mess");
        assertEquals(TipMessSingle.two_mobilenil, ShadowToast.getTextOfLatestToast());
        // The phone check fails before any request, so the server records no code.
        assertNull(server.sentCode(PHONE));
    }

    @Test
    public void aShortOrMismatchedNewPasswordIsNotSent() {
        askForAccounts(null);
        accountList();
        TestSupport.tap(screen, "guild_login_confirm_me");
        TestSupport.type(screen, "guild_reset_pass_et", "abc");
        TestSupport.type(screen, "guild_reset_pass_again_et", "abc");
        TestSupport.tap(screen, "guild_reset_confirm");
        // The length rule is reported before the two fields are compared.
        assertEquals("密码长度须为6-20位", ShadowToast.getTextOfLatestToast());
        TestSupport.type(screen, "guild_reset_pass_et", "newpass01");
        TestSupport.type(screen, "guild_reset_pass_again_et", "newpass09");
        TestSupport.tap(screen, "guild_reset_confirm");
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
        // Neither attempt reaches the server: findme0001 keeps its old password and the reset
        // screen stays open.
        assertEquals("oldpass01", server.account("findme0001").password);
        assertNotNull(TestSupport.find(screen, "guild_reset_confirm"));
    }
}
