/*
 * Collects a real name and ID number, sends them to the server and then finishes the login, or
 * lets the player skip or back out of the step. The constructor finds the two inputs and registers
 * onClick on the confirm and close buttons. onClick validates the inputs and calls send, which
 * starts a GuildRequest whose answer goes to completeLogin. A QdLoginResult handed in at
 * construction is reused as the final result; without one, the result is built from the server's
 * answer. realTask keeps the running request so stopSyncTask can cancel it.
 */
package cn.drabeto.sdk.login.view;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.drabeto.sdk.baseview.BaseView;
import cn.drabeto.sdk.baseview.IActivityManager;
import cn.drabeto.sdk.common.utils.LoginSwitchManage;
import cn.drabeto.sdk.common.utils.NetworkImpl;
import cn.drabeto.sdk.common.utils.ResUtil;
import cn.drabeto.sdk.config.GlobalConfig;
import cn.drabeto.sdk.entity.GuildBaseInfo;
import cn.drabeto.sdk.login.QdLoginResult;
import cn.drabeto.sdk.login.utils.GuildRequest;
import cn.drabeto.sdk.utils.TipMessSingle;

import java.util.Map;

import org.json.JSONObject;

/**
 * The real-name step after register, bind phone or login: records the real name and ID number of
 * the account that is logging in, then completes the login.
 */
public class RealViewMust extends BaseView {
    private final Context mContext;
    private final IActivityManager activityMgr;
    private final Activity ownerActivity;
    /**
     * When true, the close button finishes the login instead of sending the player back to the
     * login screen.
     */
    private final boolean canSkip;
    /**
     * Null unless the QdLoginResult constructor was used; when set, it is passed to completeLogin
     * in place of the server's id and ticket.
     */
    private QdLoginResult loginResult;
    private EditText nameInput;
    private EditText idCardInput;
    private GuildRequest realTask;

    public RealViewMust(Activity owner, IActivityManager activityMgr) {
        this(owner, activityMgr, false);
    }

    public RealViewMust(Activity owner, IActivityManager activityMgr, boolean canSkip) {
        super(owner.getBaseContext(), ResUtil.getLayoutId(owner.getBaseContext(), "guild_real_must"));
        mContext = owner.getBaseContext();
        this.activityMgr = activityMgr;
        ownerActivity = owner;
        this.canSkip = canSkip;
        nameInput = (EditText) findViewById(ResUtil.getId(mContext, "guild_real_name_et"));
        idCardInput = (EditText) findViewById(ResUtil.getId(mContext, "guild_real_idcard_et"));
        findViewById(ResUtil.getId(mContext, "guild_real_confirm")).setOnClickListener(this);
        findViewById(ResUtil.getId(mContext, "guild_real_close")).setOnClickListener(this);
    }

    public RealViewMust(Activity owner, IActivityManager activityMgr, QdLoginResult loginResult) {
        // Skipping is allowed only when GlobalConfig.sRegCard equals 1; any other value makes the
        // step compulsory.
        this(owner, activityMgr, GlobalConfig.sRegCard == 1);
        this.loginResult = loginResult;
    }

    @Override
    public void onClick(View v) {
        // Read before the branch because both the set_idcard request and the skip-time login need
        // the stored name and password.
        Map<String, String> auth = GuildBaseInfo.getInstance().GetLoginAuMess();
        if (v.getId() == ResUtil.getId(mContext, "guild_real_confirm")) {
            String realName = nameInput.getText().toString().trim();
            String idCard = idCardInput.getText().toString().trim();
            // Checks run in the order name, ID, network, so only the first failure is toasted and
            // nothing is sent.
            if (TextUtils.isEmpty(realName)) {
                Toast.makeText(mContext, TipMessSingle.six_namenil, Toast.LENGTH_LONG).show();
            } else if (TextUtils.isEmpty(idCard)) {
                Toast.makeText(mContext, TipMessSingle.six_numbernil, Toast.LENGTH_LONG).show();
            } else if (!NetworkImpl.isNetworkConnected(mContext)) {
                Toast.makeText(mContext, TipMessSingle.ten_networkerr, Toast.LENGTH_LONG).show();
            } else {
                send(GuildBaseInfo.getInstance().realParamReq(mContext, auth.get("plat_user_name"),
                        auth.get("password"), realName, idCard, "set_idcard"));
            }
        } else if (canSkip && loginResult != null) {
            // Every click that is not confirm reaches this chain; the constructor wires confirm
            // and close to this listener.
            completeLogin(loginResult);
        } else if (canSkip) {
            // Skipped without a result: log the account in to get its token.
            send(GuildBaseInfo.getInstance().getOneKeyMaybeNoPassParamGuild(mContext,
                    auth.get("plat_user_name"), auth.get("password"), "login"));
        } else {
            // When the step can't be skipped, this clears the pending login data, drops this view
            // and puts a fresh LoginView on the stack.
            GuildBaseInfo.getInstance().clearLogMap();
            activityMgr.NewpopViewFromStack();
            activityMgr.pushViewToStack(new LoginView(ownerActivity, activityMgr));
        }
    }

    /** Both set_idcard and login answer with the account's id and ticket. */
    private void send(Map<String, String> params) {
        // Held in realTask so stopSyncTask can cancel the request.
        realTask = new GuildRequest(ownerActivity, activityMgr, params) {
            @Override
            protected void onAnswer(JSONObject data) {
                // optInt gives 0 when expires_in is absent, which becomes "0". The user name comes
                // from the stored auth map, not from the answer.
                completeLogin(loginResult != null ? loginResult : new QdLoginResult(data.optString("id"),
                        GuildBaseInfo.getInstance().GetLoginAuMess().get("plat_user_name"),
                        data.optString("ticket"), String.valueOf(data.optInt("expires_in")), "0", "1"));
            }
        }.start();
    }

    private void completeLogin(QdLoginResult result) {
        // The success callback runs before the popup notice and before the dialog or activity is
        // finished.
        activityMgr.notifyLoginSuccess(result);
        LoginSwitchManage.getInstance().showPopupNotice(ownerActivity);
        activityMgr.finishDialogOrActivity();
    }

    @Override
    public void stopSyncTask(boolean interrupt) {
        if (realTask != null) {
            realTask.cancel(interrupt);
        }
    }
}
