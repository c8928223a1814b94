/*
 * Takes a new password twice for one account found by phone, checks it, and sends it with the
 * phone, the user id and the code kept in CommMessage.sFindCode. On the server's answer,
 * savePassword writes the password into the account database, the device account list and the
 * logged-in info. The name and password are then left in CommMessage statics, and
 * LoginView.chooseCurrentUser is set before backToLogin replaces this view with a new LoginView.
 * Cancel goes back without a request, and guild_webus opens the customer service chat page.
 */
package cn.drabeto.sdk.login.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.drabeto.sdk.FancyManager;
import cn.drabeto.sdk.baseview.BaseView;
import cn.drabeto.sdk.baseview.IActivityManager;
import cn.drabeto.sdk.common.utils.NetworkImpl;
import cn.drabeto.sdk.common.utils.ResUtil;
import cn.drabeto.sdk.entity.GuildBaseInfo;
import cn.drabeto.sdk.login.utils.AccountHelper;
import cn.drabeto.sdk.login.utils.Checker;
import cn.drabeto.sdk.login.utils.DBHelper;
import cn.drabeto.sdk.login.utils.GuildRequest;
import cn.drabeto.sdk.utils.CommMessage;
import cn.drabeto.sdk.utils.TipMessSingle;

import org.json.JSONObject;

/**
 * Sets a new password for the account picked on the find-password screen.
 */
public class ResetPassView extends BaseView {
    private final Context mContext;
    private final IActivityManager activityMgr;
    private final Activity ownerActivity;
    private final String phone;
    private final String userId;
    private final String userName;
    private final EditText passInput;
    private final EditText againInput;
    private GuildRequest resetTask;

    public ResetPassView(Activity owner, IActivityManager activityMgr, String phone, String userId, String userName) {
        super(owner.getBaseContext(), ResUtil.getLayoutId(owner.getBaseContext(), "guild_reset_pass"));
        mContext = owner.getBaseContext();
        this.activityMgr = activityMgr;
        ownerActivity = owner;
        this.phone = phone;
        this.userId = userId;
        this.userName = userName;
        ((TextView) findViewById(ResUtil.getId(mContext, "guild_reset_account"))).setText(userName);
        passInput = (EditText) findViewById(ResUtil.getId(mContext, "guild_reset_pass_et"));
        againInput = (EditText) findViewById(ResUtil.getId(mContext, "guild_reset_pass_again_et"));
        findViewById(ResUtil.getId(mContext, "guild_reset_confirm")).setOnClickListener(this);
        findViewById(ResUtil.getId(mContext, "guild_reset_cancle")).setOnClickListener(this);
        findViewById(ResUtil.getId(mContext, "guild_webus")).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResUtil.getId(mContext, "guild_webus")) {
            FancyManager.getInstance().serviceSDK.startChatPage(getContext());
        } else if (id == ResUtil.getId(mContext, "guild_reset_cancle")) {
            backToLogin();
        } else if (id == ResUtil.getId(mContext, "guild_reset_confirm")) {
            String pass = passInput.getText().toString().trim();
            // Checker returns Checker.IS_OK or a message to toast. Only the first field is
            // checked, and the second only has to match it. For "abc" the length message wins over
            // any mismatch, as FindPassJobTest expects.
            String check = Checker.checkPassword(pass, mContext);
            if (!check.equals(Checker.IS_OK)) {
                Toast.makeText(mContext, check, Toast.LENGTH_LONG).show();
            } else if (!pass.equals(againInput.getText().toString().trim())) {
                Toast.makeText(mContext, "两次输入的密码不一致", Toast.LENGTH_LONG).show();
            } else if (!NetworkImpl.isNetworkConnected(mContext)) {
                Toast.makeText(mContext, TipMessSingle.ten_networkerr, Toast.LENGTH_LONG).show();
            } else {
                reset(pass);
            }
        }
    }

    /**
     * pass is final so the anonymous onAnswer can read it after the request returns.
     */
    private void reset(final String pass) {
        resetTask = new GuildRequest(ownerActivity, activityMgr, GuildBaseInfo.getInstance().resetPassParams(mContext,
                phone, userId, CommMessage.sFindCode, pass, "reset_password")) {
            @Override
            protected void onAnswer(JSONObject data) {
                savePassword(pass);
                Toast.makeText(mContext, "密码修改成功", Toast.LENGTH_LONG).show();
                CommMessage.currentUserName = userName;
                CommMessage.currentPassword = pass;
                // Set before backToLogin builds the LoginView; the find-password test then sees
                // the reset name in the login account field.
                LoginView.chooseCurrentUser = true;
                backToLogin();
            }
        }.start();
    }

    private void savePassword(String pass) {
        DBHelper dbHelper = DBHelper.getInstance(mContext);
        DBHelper.SDK_ACCOUNT account = new DBHelper.SDK_ACCOUNT();
        account.user_name = userName;
        account.user_password = pass;
        account.user_id = userId;
        // Only an account already in the database is updated; a missing one is not inserted.
        if (dbHelper.isAccountPresent(account)) {
            dbHelper.updateAccount(account);
        }
        // false lists invalid entries too (AccountStoreTest shows that true drops them), and every
        // entry with this name gets the new password.
        for (AccountHelper.Local_Account local : AccountHelper.getLocalAccountsAsArrayList(false)) {
            if (userName.equals(local.username)) {
                local.password = pass;
                AccountHelper.updateLocalAccounts(local);
            }
        }
        // The in-memory login data changes only when it belongs to the same account.
        if (userName.equals(GuildBaseInfo.getInstance().getUserName())) {
            GuildBaseInfo.getInstance().ResetPassword(pass);
        }
    }

    private void backToLogin() {
        // Pops this view before pushing, so the reset screen is not left under the login screen on
        // the stack.
        activityMgr.popViewFromStack();
        activityMgr.pushViewToStack(new LoginView(ownerActivity, activityMgr));
    }

    @Override
    public void stopSyncTask(boolean interrupt) {
        if (resetTask != null) {
            resetTask.cancel(interrupt);
        }
    }
}
