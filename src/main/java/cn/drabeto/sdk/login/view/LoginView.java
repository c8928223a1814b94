/*
 * Fills its fields from the newest saved account, lets the user pick or delete saved accounts from
 * a drop-down, and posts the login through GuildRequest. A successful answer is saved both in the
 * app's DBHelper table and in the device-wide AccountHelper file, then published to CommMessage,
 * GuildBaseInfo and LoginSwitchManage. After that the screen either pushes a bind-phone or
 * real-name screen or tells the game the login succeeded. The other buttons push register,
 * find-password and real-name screens onto the same activity manager stack, and the static current
 * lets editclear reach the latest instance.
 */
package cn.drabeto.sdk.login.view;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.drabeto.sdk.baseview.BaseView;
import cn.drabeto.sdk.baseview.IActivityManager;
import cn.drabeto.sdk.common.utils.LoginSwitchManage;
import cn.drabeto.sdk.common.utils.NetworkImpl;
import cn.drabeto.sdk.common.utils.ResUtil;
import cn.drabeto.sdk.config.GlobalConfig;
import cn.drabeto.sdk.entity.GuildBaseInfo;
import cn.drabeto.sdk.login.DeleteUserDialog;
import cn.drabeto.sdk.login.QdLoginResult;
import cn.drabeto.sdk.login.utils.AccountHelper;
import cn.drabeto.sdk.login.utils.DBHelper;
import cn.drabeto.sdk.login.utils.GuildRequest;
import cn.drabeto.sdk.utils.CommMessage;
import cn.drabeto.sdk.utils.MoneyDiscountHelper;
import cn.drabeto.sdk.utils.SpMmkvUtils;
import cn.drabeto.sdk.utils.TipMessSingle;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The account login screen that every other screen returns to.
 */
public class LoginView extends BaseView {
    /** Set when an account was picked on another screen: the fields then show that account. */
    public static boolean chooseCurrentUser = false;
    /**
     * The most recently constructed instance; editclear writes into its fields.
     */
    private static LoginView current;

    private final Context mContext;
    private final IActivityManager activityMgr;
    private final Activity ownerActivity;
    private final DBHelper dbHelper;
    private EditText userInput;
    private EditText passInput;
    private ImageView eyeImg;
    private PopupWindow popupWindow;
    private GuildRequest loginTask;

    public LoginView(Activity owner, IActivityManager activityMgr) {
        super(owner.getBaseContext(), ResUtil.getLayoutId(owner.getBaseContext(), "guild_login_view"));
        mContext = owner.getBaseContext();
        this.activityMgr = activityMgr;
        ownerActivity = owner;
        viewId = "login";
        dbHelper = DBHelper.getInstance(mContext);
        // Set in the constructor, so editclear always targets the screen built last.
        current = this;
        // initView must come first, because fillLatestAccount writes into the fields it finds.
        initView();
        fillLatestAccount();
    }

    /** Empties the fields of the login screen, after its account was deleted elsewhere. */
    public static void editclear() {
        // Also resets chooseCurrentUser, so a later LoginView falls back to the stored accounts.
        chooseCurrentUser = false;
        if (current != null) {
            current.userInput.setText("");
            current.passInput.setText("");
        }
    }

    private void initView() {
        userInput = (EditText) findViewById(ResUtil.getId(mContext, "guild_login_account_et"));
        passInput = (EditText) findViewById(ResUtil.getId(mContext, "guild_login_password_et"));
        // Starts masked, matching the selected eye icon set just below.
        passInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        eyeImg = (ImageView) findViewById(ResUtil.getId(mContext, "guild_login_eye"));
        // Selected means masked; the eye branch in onClick flips the icon and the input type
        // together.
        eyeImg.setSelected(true);
        eyeImg.setImageResource(ResUtil.getDrawableId(mContext, "guild_eye_on"));
        // Every one of these buttons goes to onClick, which dispatches by id.
        for (String name : new String[]{"guild_login_eye", "guild_login_down", "guild_login_btn",
                "guild_to_register_nophone", "guild_to_register_phone", "guild_to_quick_register", "guild_to_find_pass",
                "guild_to_real_main"}) {
            findViewById(ResUtil.getId(mContext, name)).setOnClickListener(this);
        }
    }

    private void fillLatestAccount() {
        // An account chosen on another screen takes priority over anything stored.
        if (chooseCurrentUser) {
            setFields(CommMessage.currentUserName, CommMessage.currentPassword);
            return;
        }
        ArrayList<DBHelper.SDK_ACCOUNT> dbAccts = dbHelper.getAllValidAccounts();
        ArrayList<AccountHelper.Local_Account> localAccts = AccountHelper.getLocalAccountsAsArrayList(true);
        AccountHelper.Local_Account old = AccountHelper.getLastestLoginAccountFromOldSdk();
        // The order of preference is the newest database row, then the latest valid device-wide
        // entry, which is the last one because that list is oldest first. Failing both, it uses
        // the old SDK's account when its name and password are both non-empty, and copies it to
        // the device-wide file so it is found there next time. With none of these, the fields stay
        // empty.
        if (dbAccts.size() > 0) {
            setFields(dbAccts.get(0).user_name, dbAccts.get(0).user_password);
        } else if (localAccts.size() > 0) {
            AccountHelper.Local_Account la = localAccts.get(localAccts.size() - 1);
            setFields(la.username, la.password);
        } else if (!TextUtils.isEmpty(old.username) && !TextUtils.isEmpty(old.password)) {
            AccountHelper.updateLocalAccounts(old);
            setFields(old.username, old.password);
        }
    }

    private void setFields(String name, String pass) {
        userInput.setText(name);
        passInput.setText(pass);
    }

    /** The saved accounts: the database's first, then the device-wide ones it lacks. */
    private ArrayList<String[]> savedAccounts() {
        // Collects the database names so that the device-wide entries under the same names are
        // skipped.
        ArrayList<String[]> list = new ArrayList<String[]>();
        ArrayList<String> names = new ArrayList<String>();
        for (DBHelper.SDK_ACCOUNT a : dbHelper.getAllValidAccounts()) {
            list.add(new String[]{a.user_name, a.user_password});
            names.add(a.user_name);
        }
        ArrayList<AccountHelper.Local_Account> local = AccountHelper.getLocalAccountsAsArrayList(true);
        // Walks backwards, so the device-wide entries follow the database ones newest first: with
        // database [b] and file [a, b, c] by time, the list is b, c, a.
        for (int i = local.size() - 1; i >= 0; i--) {
            if (!names.contains(local.get(i).username)) {
                list.add(new String[]{local.get(i).username, local.get(i).password});
            }
        }
        return list;
    }

    private void showAccountList() {
        final ArrayList<String[]> accounts = savedAccounts();
        // Nothing saved means no drop-down is shown.
        if (accounts.isEmpty()) {
            return;
        }
        ListView listView = new ListView(ownerActivity);
        // Resource id 0 is never inflated, because getView builds each row itself.
        listView.setAdapter(new ArrayAdapter<String[]>(ownerActivity, 0, accounts) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // A reused row gets its text and delete listener set again for the new position.
                View row = convertView != null ? convertView : ownerActivity.getLayoutInflater()
                        .inflate(ResUtil.getLayoutId(mContext, "guild_account_list_item"), parent, false);
                ((TextView) row.findViewById(ResUtil.getId(mContext, "guild_account_name"))).setText(getItem(position)[0]);
                row.findViewById(ResUtil.getId(mContext, "guild_account_dele")).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Looks up the list as it was built when the popup opened; it is not
                        // rebuilt while the popup is showing.
                        deleteAccount(accounts.get(position));
                    }
                });
                return row;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setFields(accounts.get(position)[0], accounts.get(position)[1]);
                popupWindow.dismiss();
            }
        });
        View anchor = findViewById(ResUtil.getId(mContext, "usernamelayout"));
        // Takes the anchor's width at the moment of the tap; the focusable popup lets an outside
        // touch dismiss it.
        popupWindow = new PopupWindow(listView, anchor.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAsDropDown(anchor);
    }

    private void deleteAccount(final String[] account) {
        // Type 2 is ignored because a callback is passed, and the callback wins in
        // DeleteUserDialog.
        new DeleteUserDialog(ownerActivity, 2, new DeleteUserDialog.DeleteCallback() {
            @Override
            public void onDelete() {
                // Hides the account in both stores. The database row is marked invalid, and the
                // file entry is replaced by one with isValid 0 so
                // getLocalAccountsAsArrayList(true) drops it.
                dbHelper.setAccountInvalid(account[0]);
                AccountHelper.updateLocalAccounts(new AccountHelper.Local_Account(account[0], account[1], 0));
                // The fields are cleared only when they show the deleted name.
                if (account[0].equals(userInput.getText().toString().trim())) {
                    editclear();
                }
                popupWindow.dismiss();
            }
        }).show();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Ids are resolved by name on each click; an id that matches none of the branches is
        // ignored.
        if (id == ResUtil.getId(mContext, "guild_login_btn")) {
            startLogin();
        } else if (id == ResUtil.getId(mContext, "guild_login_down")) {
            showAccountList();
        } else if (id == ResUtil.getId(mContext, "guild_login_eye")) {
            // Flips between masked, when selected, and visible text, updating the icon to match.
            eyeImg.setSelected(!eyeImg.isSelected());
            eyeImg.setImageResource(ResUtil.getDrawableId(mContext, eyeImg.isSelected() ? "guild_eye_on" : "guild_eye_off"));
            passInput.setInputType(eyeImg.isSelected() ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                    : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else if (id == ResUtil.getId(mContext, "guild_to_register_nophone")) {
            activityMgr.pushViewToStack(new RegisterAccountNoPhoneView(ownerActivity, activityMgr));
        } else if (id == ResUtil.getId(mContext, "guild_to_register_phone")) {
            activityMgr.pushViewToStack(new RegisterAccountView(ownerActivity, activityMgr));
        } else if (id == ResUtil.getId(mContext, "guild_to_quick_register")) {
            activityMgr.pushViewToStack(new QuickRegisterView(ownerActivity, activityMgr));
        } else if (id == ResUtil.getId(mContext, "guild_to_find_pass")) {
            activityMgr.pushViewToStack(new FindPassMain(ownerActivity, activityMgr));
        } else if (id == ResUtil.getId(mContext, "guild_to_real_main")) {
            activityMgr.pushViewToStack(new RealMainCompleteView(ownerActivity, activityMgr));
        }
    }

    private void startLogin() {
        // Trimmed, so outer spaces are never sent and a name of only spaces counts as empty.
        final String uname = userInput.getText().toString().trim();
        final String upass = passInput.getText().toString().trim();
        if (TextUtils.isEmpty(uname)) {
            Toast.makeText(mContext, TipMessSingle.one_usernil, Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(upass)) {
            Toast.makeText(mContext, TipMessSingle.one_passnil, Toast.LENGTH_SHORT).show();
            return;
        }
        // Checked before the request is built, so no waiting dialog appears while offline.
        if (!NetworkImpl.isNetworkConnected(mContext)) {
            Toast.makeText(mContext, TipMessSingle.ten_networkerr, Toast.LENGTH_LONG).show();
            return;
        }
        // Kept so that stopSyncTask can cancel it; uname and upass are final so the answer handler
        // can use them.
        loginTask = new GuildRequest(ownerActivity, activityMgr,
                GuildBaseInfo.getInstance().getOneKeyMaybeNoPassParamGuild(mContext, uname, upass, "login")) {
            @Override
            protected void onAnswer(JSONObject data) {
                onLoginAnswer(uname, upass, data);
            }
        }.start();
    }

    private void onLoginAnswer(String uname, String upass, JSONObject data) {
        // optString gives "" when id is missing, never null.
        String uid = data.optString("id");
        // Only a non-empty URL replaces the stored float URL; otherwise the previous one stays.
        if (!TextUtils.isEmpty(data.optString("float_window_url"))) {
            SpMmkvUtils.putValue(ownerActivity, SpMmkvUtils.KEY_HTTPS_FLOAT_URL, data.optString("float_window_url"));
        }
        MoneyDiscountHelper.applyDiscountValue(ownerActivity, data);
        DBHelper.SDK_ACCOUNT account = new DBHelper.SDK_ACCOUNT();
        account.user_name = uname;
        account.user_password = upass;
        account.user_id = uid;
        // Checks before writing because user_name is the primary key. uid is never null here, so
        // the stored id is always overwritten, possibly with "".
        if (dbHelper.isAccountPresent(account)) {
            dbHelper.updateAccount(account);
        } else {
            dbHelper.insertNewAccount(account);
        }
        // Mirrors the login in the device-wide file with the current time, which makes it the
        // newest entry there too.
        AccountHelper.updateLocalAccounts(new AccountHelper.Local_Account(uname, upass, AccountHelper.ACCOUNT_VALID));
        CommMessage.currentUserName = uname;
        CommMessage.currentPassword = upass;
        CommMessage.setRealType("login");
        LoginSwitchManage sw = LoginSwitchManage.getInstance();
        // Clears the previous login's switch state before computing this one's; cm_flag defaults
        // to "0" when it is missing.
        sw.clearSwitch();
        sw.calculForSign(data.optInt("need_bind_flag"), data.optString("cm_flag", "0"), data.optInt("authenticate_flag"));
        sw.putPopupNotice(data);
        GlobalConfig.sRegCard = data.optInt("authenticate_flag");
        GuildBaseInfo.getInstance().SetLoginAuMess(uname, upass, String.valueOf(sw.result_authenticate));
        GuildBaseInfo.getInstance().setAccountInfo(uname, upass, uid);
        GuildBaseInfo.setAcctsInfo(uname, uid, upass);
        // The ticket becomes the token, and expires_in becomes a string, "0" when missing; the
        // last two fields are always "0".
        QdLoginResult loginResult = new QdLoginResult(uid, uname, data.optString("ticket"),
                String.valueOf(data.optInt("expires_in")), "0", "0");
        // Binding the phone comes first (result_need_bind 2 passes true), then real-name
        // verification. The game is told of the login only in the last branch; the pushed screens
        // receive loginResult.
        if (sw.result_need_bind != 0) {
            activityMgr.pushViewToStack(new BindPhoneMustView(ownerActivity, activityMgr,
                    sw.result_need_bind == 2, loginResult, upass, uid));
        } else if (sw.result_change_to_real) {
            activityMgr.pushViewToStack(new RealViewMust(ownerActivity, activityMgr, loginResult));
        } else {
            // The game is notified before the notice is shown and the dialog or activity is
            // closed.
            activityMgr.notifyLoginSuccess(loginResult);
            activityMgr.showPopupNotice(data);
            activityMgr.finishDialogOrActivity();
        }
    }

    @Override
    public void stopSyncTask(boolean interrupt) {
        // Null until the first login attempt, so the check avoids cancelling a task that was never
        // started.
        if (loginTask != null) {
            loginTask.cancel(interrupt);
        }
    }
}
