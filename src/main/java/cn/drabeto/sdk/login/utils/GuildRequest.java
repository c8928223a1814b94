/*
 * Subclasses supply onAnswer. start runs the post on SdkAsyncTask and shows the screen's waiting
 * dialog, and onPostExecute closes the dialog before it inspects the answer. onAnswer is reached
 * only for a well-formed answer whose state code is 1.
 */
package cn.drabeto.sdk.login.utils;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import cn.drabeto.sdk.baseview.IActivityManager;
import cn.drabeto.sdk.common.utils.SdkAsyncTask;
import cn.drabeto.sdk.utils.TipMessSingle;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A platform request sent from a login screen under its waiting dialog. A code 1 answer hands its
 * data on; any other code toasts the server's message, and no answer toasts the network error.
 */
public abstract class GuildRequest extends SdkAsyncTask<String> {
    private final Activity owner;
    private final IActivityManager activityMgr;
    private final Map<String, String> params;

    public GuildRequest(Activity owner, IActivityManager activityMgr, Map<String, String> params) {
        this.owner = owner;
        this.activityMgr = activityMgr;
        this.params = params;
    }

    protected abstract void onAnswer(JSONObject data) throws JSONException;

    public GuildRequest start() {
        execute();
        // Shown right after the task is queued; onPostExecute cancels it on every path.
        activityMgr.showWaitingDialog();
        return this;
    }

    @Override
    protected String doInBackground() {
        return HttpReq.doGuildRequest(params);
    }

    @Override
    protected void onPostExecute(String result) {
        activityMgr.cancelWaitingDialog();
        // HttpReq returns "" on any failure, so an empty result means no answer arrived.
        if (TextUtils.isEmpty(result)) {
            Toast.makeText(owner, TipMessSingle.ten_networkerr, Toast.LENGTH_LONG).show();
            return;
        }
        try {
            JSONObject root = new JSONObject(result);
            // A missing state object or code throws and is caught below: it is only printed, with
            // no toast and no onAnswer.
            JSONObject state = root.getJSONObject("state");
            // Any code other than 1, for example 0, toasts the server's msg instead of continuing.
            if (state.getInt("code") != 1) {
                Toast.makeText(owner, state.optString("msg"), Toast.LENGTH_LONG).show();
                return;
            }
            JSONObject data = root.optJSONObject("data");
            // A missing data object becomes an empty one, so onAnswer can use the opt getters
            // without null checks.
            onAnswer(data == null ? new JSONObject() : data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Activity getOwnerActivity() {
        return owner;
    }
}
