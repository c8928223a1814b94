/*
 * Runs the login screen end to end against a StandInServer. Typed credentials go to the server,
 * and the result reaches the game through TestSupport.Game's login field and its events list.
 * Accounts that logged in successfully are saved, and they appear as the prefilled name and in the
 * drop-down on the next login screen. Each test starts its own server and game and stops the
 * server afterwards.
 */
package cn.drabeto.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {
    private StandInServer server;
    private TestSupport.Game game;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        game = new TestSupport.Game();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Opens the saved-account drop-down by tapping its arrow, then reads the names from the newest
     * popup; each adapter item is a String array whose first entry is the account name.
     */
    private List<String> dropDown(LoginViewActivity screen) {
        TestSupport.tap(screen, "guild_login_down");
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListAdapter adapter = ((ListView) popup.getContentView()).getAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((String[]) adapter.getItem(i))[0]);
        }
        return names;
    }

    @Test
    public void twoAccountsLogInWithTheirIdAndTokenAndAreSavedForNextTime() {
        StandInServer.Account first = server.addAccount("player01", "secret01");
        StandInServer.Account second = server.addAccount("player02", "secret02");

        game.loginAs("player01", "secret01");
        TestSupport.waitFor("first login", () -> game.login != null);
        // The server's account id becomes the username handed to the game, and its ticket becomes
        // the token.
        assertEquals(first.id, game.login.getUsername());
        assertEquals(first.ticket, game.login.getToken());

        // Clearing the field means the next wait only ends on the second login's result.
        game.login = null;
        LoginViewActivity screen = game.loginAs("player02", "secret02");
        TestSupport.waitFor("second login", () -> game.login != null);
        assertEquals(second.id, game.login.getUsername());
        assertEquals(second.ticket, game.login.getToken());
        assertTrue(screen.isFinishing());

        LoginViewActivity next = game.openLogin();
        assertEquals("player02", TestSupport.<android.widget.EditText>find(next, "guild_login_account_et").getText().toString());
        // The last account used is prefilled, and the drop-down lists the newest first: player02,
        // then player01.
        assertEquals(List.of("player02", "player01"), dropDown(next));
    }

    @Test
    public void wrongPasswordToastsTheServersMessageAndEmptyAccountSendsNothing() {
        server.addAccount("player01", "secret01");
        LoginViewActivity screen = game.loginAs("player01", "wrongpass");
        TestSupport.waitFor("the answer", () -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // The events list stays empty, so the wrong password sent no login event to the game; only
        // the server's message was shown.
        assertTrue(game.events.isEmpty());

        TestSupport.type(screen, "guild_login_account_et", "");
        TestSupport.tap(screen, "guild_login_btn");
        // An empty account name is caught on the screen with a local tip, and again no event
        // reaches the game.
        assertEquals(TipMessSingle.one_usernil, ShadowToast.getTextOfLatestToast());
        assertTrue(game.events.isEmpty());
    }

    @Test
    public void backOnTheLoginScreenCancelsTheLogin() {
        LoginViewActivity screen = game.openLogin();
        screen.onBackPressed();
        // Back on the first screen reports a failure with code -1 to the game and finishes the
        // screen.
        assertEquals(List.of("fail -1 用户取消登录"), game.events);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backWithTheRealReturnFlagDropsTwoScreensThenQuits() {
        LoginViewActivity screen = game.openLogin();
        TestSupport.tap(screen, "guild_to_register_nophone");
        TestSupport.tap(screen, "guild_mobile_regist1");
        // The flag is set before each back press. With it set, the first press lands back on the
        // login view, shown by its login button, and the second press closes the screen.
        CommMessage.sifRealReturnLoginView = true;
        screen.onBackPressed();
        assertTrue(TestSupport.find(screen, "guild_login_btn") != null);
        CommMessage.sifRealReturnLoginView = true;
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void logoutAfterLoginCallsBackAndBeforeLoginToasts() {
        game.sdk.logout(game.activity);
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());

        server.addAccount("player01", "secret01");
        game.loginAs("player01", "secret01");
        TestSupport.waitFor("login", () -> game.login != null);
        game.sdk.logout(game.activity);
        // After login, the logout callback arrives asynchronously, so the test polls for the
        // event.
        TestSupport.waitFor("logout callback", () -> game.events.contains("logout"));
    }

    @Test
    public void deletingASavedAccountRemovesItFromTheDropDown() {
        server.addAccount("player01", "secret01");
        server.addAccount("player02", "secret02");
        game.loginAs("player01", "secret01");
        TestSupport.waitFor("login", () -> game.login != null);
        game.login = null;
        game.loginAs("player02", "secret02");
        TestSupport.waitFor("login", () -> game.login != null);

        LoginViewActivity screen = game.openLogin();
        dropDown(screen);
        ListView list = (ListView) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Row 1 is player01, because the drop-down lists the most recently used account first.
        android.view.View row = list.getAdapter().getView(1, null, list);
        row.findViewById(screen.getResources().getIdentifier("guild_account_dele", "id", screen.getPackageName())).performClick();
        // The delete asks for confirmation, which TestSupport.confirmDialog accepts.
        TestSupport.confirmDialog();

        assertEquals(List.of("player02"), dropDown(screen));
        // A fresh login screen also lacks player01, so the deletion is stored and not only removed
        // from the open list.
        assertFalse(dropDown(game.openLogin()).contains("player01"));
    }
}
