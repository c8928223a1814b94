/*
 * Shows a real-name verification screen: it fills username and password fields from saved
 * accounts, collects a real name and ID number, and sends them to the server in a background task.
 * Saved accounts come from DBHelper first and then from AccountHelper's local store; names found
 * in the database are not repeated from the local store. A dropdown PopupWindow lists the merged
 * accounts, and picking one fills the fields. Each row's delete button stores its details in
 * static fields and opens a DeleteUserDialog, and the static deleteUser then uses those fields.
 * The EditTexts and the current instance are static, so every instance shares state with the most
 * recently built one.
 */
package cn.drabeto.sdk.login.view;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.drabeto.sdk.baseview.BaseView;
import cn.drabeto.sdk.baseview.IActivityManager;
import cn.drabeto.sdk.common.utils.NetworkImpl;
import cn.drabeto.sdk.common.utils.ResUtil;
import cn.drabeto.sdk.common.utils.SdkAsyncTask;
import cn.drabeto.sdk.entity.GuildBaseInfo;
import cn.drabeto.sdk.login.DeleteUserDialog;
import cn.drabeto.sdk.login.utils.AccountHelper;
import cn.drabeto.sdk.login.utils.DBHelper;
import cn.drabeto.sdk.login.utils.HttpReq;
import cn.drabeto.sdk.utils.CommMessage;
import cn.drabeto.sdk.utils.TipMessSingle;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for taps on the confirm, cancel and dropdown buttons through onClick, and for taps on
 * dropdown rows through onItemClick.
 */
public class RealMainCompleteView extends BaseView implements AdapterView.OnItemClickListener {
    IActivityManager activityMgr;
    LayoutInflater inflater;
    private Activity ownerActivity;
    Context mContext;
    SdkAsyncTask<String> realSyncTask = null;
    /**
     * Static, so each new instance's initView replaces the field that every other instance and
     * deleteUser write to.
     */
    private static EditText userInput;
    private static EditText passInput;
    private ImageView eyeImg;

    private EditText nameInput;
    private EditText idCardInput;
    private DeleteUserDialog deleteDialog;
    /**
     * This list object is never replaced, only cleared and refilled, so the adapter that holds it
     * always sees the current rows.
     */
    private ArrayList<Account> acctArray = new ArrayList<>();
    private ArrayList<DBHelper.SDK_ACCOUNT> db_valid_accts = new ArrayList<DBHelper.SDK_ACCOUNT>();

    ArrayList<AccountHelper.Local_Account> local_valid_accts = new ArrayList<AccountHelper.Local_Account>();

    DBHelper dbHelper;
    /**
     * Reset to "0" by the constructor and overwritten by each delete-button click.
     */
    public static String savepoint;
    private RelativeLayout downImgLayout;
    private AccountShowAdapter adapter = null;

    private PopupWindow popupWindow = null;
    private ListView popListView = null;
    ClipboardManager clipboard;
    /**
     * Written by the delete listener as 1 when the tapped row had index 1 and as 0 otherwise.
     */
    private static int deletedPosition;
    public static String staticusername;
    public static String staticpassword;
    public static String staticdeleteusername;
    /**
     * Points at the most recently constructed instance, which callers can pass to deleteUser.
     */
    public static RealMainCompleteView current;


    public RealMainCompleteView(Activity activity, IActivityManager activityMgr) {
        // The layout is looked up by name through ResUtil, and the base context, not the Activity,
        // becomes the view's context.
        super(activity.getBaseContext(), ResUtil.getLayoutId(activity.getBaseContext(), "guild_realiden"));
        mContext = activity.getBaseContext();
        this.activityMgr = activityMgr;
        this.ownerActivity = activity;
        inflater = LayoutInflater.from(getContext());
        dbHelper = DBHelper.getInstance(getContext());
        clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        // Must run before initAccount, which writes into the EditTexts that initView looks up.
        initView();
        savepoint = "0";
        current = this;

        // Any exception while loading saved accounts is only printed, so the view is still built
        // and the fields may stay empty.
        try {
            initAccount();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Picks the account to prefill in priority order: the first valid database account, then the
     * last valid local account, then the account from the old SDK store.
     */
    private void initAccount() {
        db_valid_accts = dbHelper.getAllValidAccounts();

        local_valid_accts = AccountHelper.getLocalAccountsAsArrayList(true);
        AccountHelper.Local_Account oldAccount = AccountHelper.getLastestLoginAccountFromOldSdk();

        if (db_valid_accts.size() > 0) {
            DBHelper.SDK_ACCOUNT db_a = db_valid_accts.get(0);
            userInput.setText(db_a.user_name);
            passInput.setText(db_a.user_password);

        } else if (local_valid_accts.size() > 0) {
            // Takes the last entry of the local list, unlike the database branch, which takes the
            // first.
            AccountHelper.Local_Account la = local_valid_accts.get(local_valid_accts.size() - 1);
            userInput.setText(la.username);
            passInput.setText(la.password);
        } else if (oldAccount.username == null || "".equals(oldAccount.username)
                || oldAccount.password == null || "".equals(oldAccount.password)) {
            userInput.setText("");
            passInput.setText("");
        } else {
            // Marks the old-SDK account as valid and freshly used, then writes it to the local
            // store before showing it.
            oldAccount.last_login_time = System.currentTimeMillis();
            oldAccount.isValid = AccountHelper.ACCOUNT_VALID;
            AccountHelper.updateLocalAccounts(oldAccount);
            userInput.setText(oldAccount.username);
            passInput.setText(oldAccount.password);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        postInvalidate();
        // Refreshes the fields each time the view is attached, for example when it is shown again
        // from the view stack.
        updateAccount();

    }

    /**
     * Unlike initAccount, this has no old-SDK fallback and leaves the fields unchanged when no
     * saved account exists.
     */
    private void updateAccount() {
        db_valid_accts = dbHelper.getAllValidAccounts();
        // This flag is set when an item is picked from the dropdown. While it is set, the fields
        // come from the picked account (CommMessage.currentUserName / currentPassword) rather than
        // from the stored accounts.
        if (LoginView.chooseCurrentUser) {
            userInput.setText(CommMessage.currentUserName);
            passInput.setText(CommMessage.currentPassword);

        } else {
            // Same priority as initAccount: the first database account wins over the last local
            // account.
            if (db_valid_accts.size() > 0) {
                DBHelper.SDK_ACCOUNT db_a = db_valid_accts.get(0);
                userInput.setText(db_a.user_name);
                passInput.setText(db_a.user_password);
            } else {
                local_valid_accts = AccountHelper.getLocalAccountsAsArrayList(true);
                if (local_valid_accts.size() > 0) {
                    AccountHelper.Local_Account la = local_valid_accts.get(local_valid_accts.size() - 1);
                    userInput.setText(la.username);
                    passInput.setText(la.password);
                }
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

    }


    /**
     * Looks up every widget by resource name and wires this view as the click listener for the
     * confirm, cancel and dropdown buttons.
     */
    private void initView() {
        userInput = (EditText) findViewById(ResUtil.getId(mContext, "guild_usernmae_main_line"));
        userInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // The email-address variation gives the username field a keyboard that suits account
        // names.
        userInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        passInput = (EditText) findViewById(ResUtil.getId(mContext, "guild_password_main_line"));
        passInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        eyeImg = (ImageView) findViewById(ResUtil.getId(mContext, "guild_real_eye_img"));
        // Selected means the password is hidden; the click listener below relies on this starting
        // state.
        eyeImg.setSelected(true);
        eyeImg.setImageResource(ResUtil.getDrawableId(mContext, "guild_eye_on"));

        passInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);


        // Each tap flips the selected state, then swaps the icon and switches the input type
        // between visible password and hidden password.
        eyeImg.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                //眼睛模拟切换
                if (eyeImg.isSelected()) {
                    eyeImg.setSelected(false);
                    //显示密码
                    eyeImg.setImageResource(ResUtil.getDrawableId(mContext, "guild_eye_off"));
                    passInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    eyeImg.setSelected(true);
                    eyeImg.setImageResource(ResUtil.getDrawableId(mContext, "guild_eye_on"));
                    //隐藏密码
                    passInput.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });

        nameInput = (EditText) findViewById(ResUtil.getId(mContext, "guild_real_main_line"));
        nameInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        idCardInput = (EditText) findViewById(ResUtil.getId(mContext, "guild_real_main_prople"));
        idCardInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        // All three buttons share the onClick below, which tells them apart by resource id.
        findViewById(ResUtil.getId(mContext, "guild_real_main_confirm")).setOnClickListener(this);
        findViewById(ResUtil.getId(mContext, "guild_real_main_cancle")).setOnClickListener(this);

        findViewById(ResUtil.getId(mContext, "guild_login_down")).setOnClickListener(this);

        downImgLayout = (RelativeLayout) findViewById(ResUtil.getId(mContext, "usernamelayout"));

    }


    /**
     * Confirm starts verification, cancel pushes a new LoginView onto the stack, and the dropdown
     * button rebuilds the list and toggles the popup.
     */
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResUtil.getId(mContext, "guild_real_main_confirm")) {
            doRealNameRequest();

        } else if (id == ResUtil.getId(mContext, "guild_real_main_cancle")) {
            activityMgr.pushViewToStack(new LoginView(ownerActivity, activityMgr));
        } else if (id == ResUtil.getId(mContext, "guild_login_down")) {
            // Rebuilt on every tap, so the list reflects accounts added or removed since the last
            // tap.
            popupWindowInit();

            // Shows only when the popup is hidden and has at least one row; otherwise, including
            // an empty list, it dismisses.
            if (!popupWindow.isShowing() && acctArray.size() != 0) {
                popupWindow.showAsDropDown(findViewById(ResUtil.getId(mContext, "usernamelayout")), 0, -2);
            } else {
                popupWindow.dismiss();
            }

        }
    }

    /**
     * 初始化popWindw
     */
    private void popupWindowInit() {
        // The popup width is copied from the view named "layout" at the time of the tap.
        View myView = findViewById(ResUtil.getId(mContext, "layout"));
        int width = myView.getWidth();

        // Cleared before merging, so repeated taps do not add duplicate rows.
        acctArray.clear();

        db_valid_accts = dbHelper.getAllValidAccounts();

        local_valid_accts = AccountHelper.getLocalAccountsAsArrayList(true);

        //数据库
        int dbAdded = 0;
        // The username area is clickable whenever either source has accounts and non-clickable
        // only when both are empty.
        if (db_valid_accts.size() > 0) {
            downImgLayout.setClickable(true);
            for (int i = 0; i < db_valid_accts.size(); i++) {
                DBHelper.SDK_ACCOUNT dbAccount = db_valid_accts.get(i);
                acctArray.add(new Account(dbAccount.user_name, dbAccount.user_password, AccountHelper.ACCOUNT_VALID));
            }
            dbAdded = 1;
        } else {
            downImgLayout.setClickable(false);
        }

        //本地
        if (local_valid_accts.size() > 0) {
            downImgLayout.setClickable(true);
            for (int i = 0; i < local_valid_accts.size(); i++) {
                AccountHelper.Local_Account local = local_valid_accts.get(i);
                // 在数据库表中遍历如果表中包含该账号，跳过不加进去
                int k = 0;
                // Linear search by name; for example, with database names [a, b] and local names
                // [b, c], only c is added, giving rows [a, b, c].
                while (k < db_valid_accts.size() && !db_valid_accts.get(k).user_name.equals(local.username)) {
                    k++;
                }
                // k reaching the size means no database account had this name, so the local
                // account is added.
                if (k == db_valid_accts.size()) {
                    acctArray.add(new Account(local.username, local.password, AccountHelper.ACCOUNT_VALID));
                }
            }

        } else if (dbAdded == 0) {
            downImgLayout.setClickable(false);
        }
        // The adapter is created once; later calls hand it the same acctArray object again.
        if (adapter == null) {
            adapter = new AccountShowAdapter(acctArray);
        } else {
            adapter.setAdapterObj(acctArray);
        }

        // The ListView is also reused, but its divider, listener and adapter are set again on each
        // call.
        if (popListView == null) {
            popListView = new ListView(mContext);
        }

        popListView.setDivider(this.getResources().getDrawable(ResUtil.getDrawableId(mContext, "guild_img_line")));
        popListView.setDividerHeight(1);
        popListView.setCacheColorHint(0xffEFEEE8);
        popListView.setOnItemClickListener(this);
        popListView.setAdapter(adapter);

        if (popupWindow == null) {
            // Created only once, so the width is taken from "layout" on the first click and later
            // size changes are not applied.
            popupWindow = new PopupWindow(popListView, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        }

        // Focusable and outside-touchable with a background drawable, so a tap outside the popup
        // closes it.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(this.getResources().getDrawable(ResUtil.getDrawableId(mContext, "guild_input_down")));

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {


            }
        });
    }

    /**
     * Builds request parameters through GuildBaseInfo with the action "set_idcard", then runs the
     * HTTP call off the main thread and shows the server message.
     */
    public void commitPeopleMessage(String username, String password, String trueName, String idCardNum) {
        final Map<String, String> params = GuildBaseInfo.getInstance().realParamReq(mContext, username, password,
                trueName, idCardNum, "set_idcard");
        // Null parameters mean the request could not be built, so a toast is shown and no task
        // starts.
        if (params == null) {
            Toast.makeText(mContext, "传入参数有误...", Toast.LENGTH_SHORT).show();
            return;
        }
        // doInBackground performs the network call, and onPostExecute handles the result, where it
        // can show toasts.
        realSyncTask = new SdkAsyncTask<String>() {

            @Override
            protected String doInBackground() {
                return HttpReq.doGuildRequest(params);
            }

            @Override
            protected void onPostExecute(String rst) {
                // Closes the waiting dialog that commitPeopleMessage opens right after starting
                // the task, whatever the result.
                activityMgr.cancelWaitingDialog();
                Log.e("RealSyncTaskrst", "RealSyncTaskrst" + rst);
                if (TextUtils.isEmpty(rst)) {
                    //              返回空
                    Toast.makeText(mContext, TipMessSingle.ten_networkerr, Toast.LENGTH_LONG).show();
                } else {
                    JSONObject jsonObject;
                    String json;
                    int code;
                    String msg;
                    try {
                        // The response nests JSON: the "state" field holds a string that is parsed
                        // again to read "code" and "msg".
                        jsonObject = new JSONObject(rst);
                        json = jsonObject.getString("state");
                        jsonObject = new JSONObject(json);
                        code = jsonObject.getInt("code");
                        msg = jsonObject.getString("msg");
                        Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
                    } catch (JSONException e) {
                        // Malformed JSON is only printed, so the user sees no message in that
                        // case.
                        e.printStackTrace();
                    }

                }

            }

            @Override
            public Activity getOwnerActivity() {
                return ownerActivity;
            }
        };
        // The waiting dialog is requested after execute, and onPostExecute closes it.
        realSyncTask.execute();
        activityMgr.showWaitingDialog();
    }


    /**
     * Checks username, password, real name and ID number in that order, showing the tip for the
     * first empty one and stopping; it then checks the network before submitting.
     */
    public void doRealNameRequest() {
        String username = userInput.getText().toString().trim();
        String password = passInput.getText().toString().trim();
        String trueName = nameInput.getText().toString().trim();
        String idCardNum = idCardInput.getText().toString().trim();
        if (TextUtils.isEmpty(username)) {
            Toast.makeText(mContext, TipMessSingle.one_usernil, Toast.LENGTH_LONG).show();
            return;
        }
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(mContext, TipMessSingle.one_passnil, Toast.LENGTH_LONG).show();
            return;
        }
        if (TextUtils.isEmpty(trueName)) {
            Toast.makeText(mContext, TipMessSingle.six_namenil, Toast.LENGTH_LONG).show();
            return;
        }
        if (TextUtils.isEmpty(idCardNum)) {
            Toast.makeText(mContext, TipMessSingle.six_numbernil, Toast.LENGTH_LONG).show();
            return;
        }
        //网络
        if (!NetworkImpl.isNetworkConnected(getContext())) {
            // No connection shows the same network-error tip that an empty server response shows.
            Toast.makeText(mContext, TipMessSingle.ten_networkerr, Toast.LENGTH_LONG).show();
            return;
        }
        commitPeopleMessage(username, password, trueName, idCardNum);
    }

    /**
     * One dropdown row: the name and password that fill the fields when the row is picked.
     */
    private static class Account {

        String user_name;

        String user_password;

        /**
         * Every Account built in popupWindowInit gets AccountHelper.ACCOUNT_VALID.
         */
        int is_valid;

        Account(String user_name, String user_password, int is_valid) {
            this.user_name = user_name;
            this.user_password = user_password;
            this.is_valid = is_valid;
        }

    }

    /**
     * position indexes acctArray directly because the adapter shows that same list in order.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        Account acct = acctArray.get(position);

        String user_name = acct.user_name;
        String user_password = acct.user_password;
        userInput.setText(user_name);
        passInput.setText(user_password);
        //选择用户名后，下次登录选择该用户
        LoginView.chooseCurrentUser = true;
        // Together with chooseCurrentUser, these values make updateAccount show the picked account
        // the next time the view is attached.
        CommMessage.currentUserName = user_name;
        CommMessage.currentPassword = user_password;

        // Closes the dropdown once a choice has filled the fields.
        popupWindow.dismiss();
    }


    /**
     * Inner (non-static) class so that getView can use the outer inflater, context, owner activity
     * and delete dialog field.
     */
    public class AccountShowAdapter extends BaseAdapter {

        ArrayList<Account> array;

        public void setAdapterObj(ArrayList<Account> accounts) {
            // Stores the reference without copying, so later changes to the list appear after
            // notifyDataSetChanged.
            array = accounts;

        }

        public AccountShowAdapter(ArrayList<Account> accounts) {
            array = accounts;

        }

        public int getCount() {
            return array.size();
        }

        public Object getItem(int position) {
            return array.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Follows the ViewHolder pattern: a row is inflated only when convertView is null,
         * otherwise the holder stored in its tag is reused.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            Log.e("position", "" + position);
            final String username = array.get(position).user_name;
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(ResUtil.getLayoutId(mContext, "guild_account_list_item"), null);
                holder = new ViewHolder();
                holder.account = (TextView) convertView.findViewById(ResUtil.getId(mContext, "guild_account_name"));
                holder.delete = (RelativeLayout) convertView.findViewById(ResUtil.getId(mContext, "guild_account_dele"));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.account.setText(username);

            // The tag holds the row's username and index joined by a comma, for example "alice,2",
            // which the click listener splits again.
            holder.delete.setTag(username + "," + position);
            //删除当前账号
            holder.delete.setOnClickListener(new OnClickListener() {

                public void onClick(View view) {
                    String username = "";
                    String pointinfo = "0";
                    String pass = "";
                    if (view != null) {
                        // Splitting on commas means the first part is taken as the username, so a
                        // name containing a comma would be cut at that comma.
                        String[] info = view.getTag().toString().split(",");
                        for (int i = 0; i < info.length; i++) {
                            if (i == 0) {
                                username = info[i];
                            } else if (i == 1) {
                                pass = info[i];
                            } else if (i == 2) {
                                pointinfo = info[i];
                            }

                        }
                        staticdeleteusername = username;
                        savepoint = pointinfo;
                        staticusername = username;
                        staticpassword = pass;

                    }

                    // A new dialog is created on each tap, using the type TYPE_REAL_MAIN.
                    deleteDialog = new DeleteUserDialog(ownerActivity, DeleteUserDialog.TYPE_REAL_MAIN);

                    deleteDialog.show();
                    // deletedPosition only records whether the deleted row was index 1. deleteUser
                    // uses it to choose which remaining entry replaces the deleted name in the
                    // fields.
                    if (position == 1) {
                        deletedPosition = 1;
                    } else {
                        deletedPosition = 0;
                    }
                }
            });

            return convertView;
        }


    }

    private static class ViewHolder {

        TextView account;

        RelativeLayout delete;

    }

    /**
     * Relies on the static fields set by the most recent delete-button click (staticusername,
     * staticpassword, savepoint, deletedPosition), so it must run after that listener. It also
     * writes the static EditTexts, which belong to the most recently constructed view.
     */
    public static void deleteUser(RealMainCompleteView view) {
        // Returns without changes when no view is given.
        if (view == null || view.acctArray == null) {
            return;
        }
        //删除内存data.acctArray的账号
        AccountHelper.Local_Account account = new AccountHelper.Local_Account(staticusername, staticpassword, 0);
        view.acctArray.remove(savepoint);

        // The fields are changed only when they currently show the deleted account's name.
        String current_username = userInput.getText().toString().trim();

        if (current_username.equals(account.username)) {

            if (!view.acctArray.isEmpty()) {
                //删除前数据不为空的情况
                if (view.acctArray.size() == 1) {
                    // When the list has only one row, the fields and LoginView are cleared, the
                    // account is marked invalid in both stores, the shared current credentials are
                    // reset, and the method returns early.
                    userInput.setText("");
                    passInput.setText("");
                    LoginView.editclear();
                    //将账号在数据库中失效
                    view.dbHelper.setAccountInvalid(staticusername);
                    AccountHelper.updateLocalAccounts(account);
                    view.popupWindow.dismiss();
                    view.adapter.notifyDataSetChanged();
                    //重置当前窗口删除用户名

                    CommMessage.currentPassword = "";
                    CommMessage.currentUserName = "";
                    return;
                } else {
                    // Chooses the replacement row: index 1 by default, or index 0 when
                    // deletedPosition is 1, so a row other than index 1 is used.
                    Account nextAccount = view.acctArray.get(1);
                    if (deletedPosition == 1) {
                        nextAccount = view.acctArray.get(0);
                    }
                    userInput.setText(nextAccount.user_name);
                    passInput.setText(nextAccount.user_password);
                }

            } else {
                userInput.setText("");
                passInput.setText("");
            }
        }

        //将账号在数据库中失效
        view.dbHelper.setAccountInvalid(staticusername);
        AccountHelper.updateLocalAccounts(account);
        // Runs on every path that did not return early, after the account has been marked invalid
        // in the database and the local store.
        view.popupWindow.dismiss();
        view.adapter.notifyDataSetChanged();
        //重置当前窗口删除用户名

        CommMessage.currentUserName = userInput.getText().toString();
        // Copies whatever the fields now show, possibly the replacement account or empty text,
        // into the shared current credentials.
        CommMessage.currentPassword = passInput.getText().toString();
    }
}
