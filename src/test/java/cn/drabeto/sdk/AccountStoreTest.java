/*
 * Robolectric tests of account storage and input rules: the DBHelper database, the AccountHelper
 * device list, the account left in external storage by the old SDK, and Checker's messages. Every
 * test starts the server from TestSupport in setUp and stops it in tearDown, which lets the
 * old-SDK test open a working login screen.
 */
package cn.drabeto.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.TextView;

import cn.drabeto.sdk.common.utils.DevUtil;
import cn.drabeto.sdk.login.LoginViewActivity;
import cn.drabeto.sdk.login.utils.AccountHelper;
import cn.drabeto.sdk.login.utils.Checker;
import cn.drabeto.sdk.login.utils.DBHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AccountStoreTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds a DBHelper row. Fields left null don't disturb the name lookup or the update below,
     * as the assertions show.
     */
    private DBHelper.SDK_ACCOUNT account(String name, String pass, String id) {
        DBHelper.SDK_ACCOUNT a = new DBHelper.SDK_ACCOUNT();
        a.user_name = name;
        a.user_password = pass;
        a.user_id = id;
        return a;
    }

    @Test
    public void theDatabaseKeepsValidAccountsNewestFirst() throws Exception {
        DBHelper db = DBHelper.getInstance(RuntimeEnvironment.getApplication());
        db.insertNewAccount(account("first0001", "pass01", "11"));
        // The short sleeps give each write a later time, so write order decides the newest-first
        // order.
        Thread.sleep(5);
        db.insertNewAccount(account("second001", "pass02", "12"));
        assertTrue(db.isAccountPresent(account("first0001", null, null)));
        assertFalse(db.isAccountPresent(account("nobody001", null, null)));

        Thread.sleep(5);
        // Updating first0001 after second001 was inserted moves it to the front, and its id stays
        // 11 although the update passed null.
        db.updateAccount(account("first0001", "pass09", null));
        ArrayList<DBHelper.SDK_ACCOUNT> valid = db.getAllValidAccounts();
        assertEquals("first0001", valid.get(0).user_name);
        assertEquals("pass09", valid.get(0).user_password);
        assertEquals("11", valid.get(0).user_id);

        // An invalidated account stays out of getAllValidAccounts, leaving only second001.
        db.setAccountInvalid("first0001");
        valid = db.getAllValidAccounts();
        assertEquals(1, valid.size());
        assertEquals("second001", valid.get(0).user_name);
    }

    @Test
    public void theDeviceListKeepsOneEntryPerNameOldestFirst() {
        AccountHelper.updateLocalAccounts(new AccountHelper.Local_Account("alpha0001", "p1", AccountHelper.ACCOUNT_VALID, 1000));
        AccountHelper.updateLocalAccounts(new AccountHelper.Local_Account("beta00001", "p2", AccountHelper.ACCOUNT_VALID, 2000));
        // The second entry for alpha0001 replaces the first and takes the later time 3000, so
        // alpha moves behind beta. The list holds one entry per name, ordered by time, oldest
        // first.
        AccountHelper.updateLocalAccounts(new AccountHelper.Local_Account("alpha0001", "p3", AccountHelper.ACCOUNT_VALID, 3000));
        AccountHelper.updateLocalAccounts(new AccountHelper.Local_Account("gamma0001", "p4", 0, 4000));
        List<String> all = new ArrayList<String>();
        for (AccountHelper.Local_Account a : AccountHelper.getLocalAccountsAsArrayList(false)) {
            all.add(a.username + ":" + a.password);
        }
        assertEquals(List.of("beta00001:p2", "alpha0001:p3", "gamma0001:p4"), all);
        // gamma0001 has status 0 instead of ACCOUNT_VALID. It is listed with false and dropped
        // with true, which leaves 2.
        assertEquals(2, AccountHelper.getLocalAccountsAsArrayList(true).size());
    }

    @Test
    public void theOldSdksAccountIsReadFromStorageAndFillsTheLoginScreen() throws Exception {
        // With no old file, an account object still comes back; only its username is null.
        assertNull(AccountHelper.getLastestLoginAccountFromOldSdk().username);
        File old = new File(Environment.getExternalStorageDirectory(), DevUtil.OLD_ACCOUNT_PASSWORD_FILE);
        old.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(old);
        // The content is written the way the old SDK stored it, encoded with DevUtil.encode_old.
        out.write(DevUtil.encode_old("olduser01||oldpass01").getBytes("utf-8"));
        out.close();
        assertEquals("olduser01", AccountHelper.getLastestLoginAccountFromOldSdk().username);

        // The login screen opened afterwards fills both fields from that file.
        LoginViewActivity screen = new TestSupport.Game().openLogin();
        assertEquals("olduser01", ((TextView) TestSupport.find(screen, "guild_login_account_et")).getText().toString());
        assertEquals("oldpass01", ((TextView) TestSupport.find(screen, "guild_login_password_et")).getText().toString());
    }

    @Test
    public void checkerGivesOkOrTheReason() {
        // Each checker returns Checker.IS_OK or the text to show; a null context is enough for
        // these cases.
        assertEquals(Checker.IS_OK, Checker.checkUsername("player01", null));
        assertEquals("账号不能为空", Checker.checkUsername("", null));
        // The length bounds are 6 and 20: both five characters and twenty-two characters fail.
        assertEquals("账号长度须为6-20位", Checker.checkUsername("abc12", null));
        assertEquals("账号长度须为6-20位", Checker.checkUsername("a123456789012345678901", null));
        assertEquals("账号只能包含字母和数字", Checker.checkUsername("player_01", null));
        assertEquals(Checker.IS_OK, Checker.checkPassword("secret", null));
        // A null password counts as empty.
        assertEquals("密码不能为空", Checker.checkPassword(null, null));
        assertEquals("密码长度须为6-20位", Checker.checkPassword("12345", null));
        assertEquals(Checker.IS_OK, Checker.checkPhoneNumber("13800000000", null));
        assertEquals("手机号不能为空", Checker.checkPhoneNumber("", null));
        // Eleven digits alone are not enough: a number starting with 12 fails, and so does a
        // ten-digit one.
        assertEquals("手机号格式不正确", Checker.checkPhoneNumber("12800000000", null));
        assertEquals("手机号格式不正确", Checker.checkPhoneNumber("1380000000", null));
    }
}
