/*
 * Drives the SDK's game-facing calls through TestSupport.Game against a StandInServer that is
 * started fresh for each test and stopped afterwards. Role reports are checked only through what
 * the server records in roleReports. The exit prompt is checked only through the dialog
 * Robolectric captures.
 */
package cn.drabeto.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import com.ql.sdk.bean.RoleInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class GameJobTest {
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
     * Builds a role whose server and role fields stay fixed, so only the event code and the level
     * differ between reports.
     */
    private RoleInfo role(int event, String level) {
        RoleInfo role = new RoleInfo();
        role.serverId = "s9";
        role.serverName = "九区";
        role.roleId = "r42";
        role.roleName = "剑客";
        role.roleLevel = level;
        role.roleEvent = event;
        return role;
    }

    @Test
    public void roleDataIsReportedAfterLoginOnly() {
        // Before any login the call only shows a toast; the isEmpty check after login shows that
        // no report reached the server.
        game.sdk.updateGameRoleData(game.activity, role(1, "1"), null);
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());

        server.addAccount("roleplay01", "secret01");
        game.loginAs("roleplay01", "secret01");
        TestSupport.waitFor("login", () -> game.login != null);
        assertTrue(server.roleReports.isEmpty());
        game.sdk.updateGameRoleData(game.activity, role(1, "1"), null);
        game.sdk.updateGameRoleData(game.activity, role(3, "1"), null);
        game.sdk.updateGameRoleData(game.activity, role(2, "2"), null);
        // Reports arrive off the test thread, so the test polls until all three are there.
        TestSupport.waitFor("three reports", () -> server.roleReports.size() == 3);
        List<String> events = new ArrayList<String>();
        for (Map<String, String> r : server.roleReports) {
            events.add(r.get("event") + " " + r.get("roleLevel"));
            // Every report must carry the same role fields, plus the logged-in username as
            // user_id.
            assertEquals("s9|九区|r42|剑客|" + game.login.getUsername(), r.get("serverId") + "|" + r.get("serverName")
                    + "|" + r.get("roleId") + "|" + r.get("rolename") + "|" + r.get("user_id"));
        }
        // Sorting makes the check independent of arrival order. Event 2 is the only one sent with
        // level "2" and comes back as roleLevelUp, while events 1 and 3 come back as enter and
        // roleCreate.
        events.sort(null);
        assertEquals(List.of("enter 1", "roleCreate 1", "roleLevelUp 2"), events);
    }

    @Test
    public void exitAsksAndCancelKeepsTheGame() {
        game.sdk.exit(game.activity, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定退出？", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs any work the click posted, so the dialog and activity states
        // are settled before the asserts.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(game.activity.isFinishing());
    }
}
