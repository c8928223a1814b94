/*
 * Drives a password-recovery screen in which the user types a phone number, asks for an SMS code,
 * and then confirms the code to fetch the accounts bound to that phone. Each request runs on an
 * SdkAsyncTask with a waiting dialog. The code reply starts a one-second countdown that a Timer
 * posts to a Handler, and the account-list reply swaps this view for AccountListViewNew, whose
 * callback pushes ResetPassView for the chosen account. On construction and on every attach, a
 * remembered password is copied into static fields shared with other views, taken from the
 * database, the local account list or an older SDK record.
 */
package cn.drabeto.sdk.login.view;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.drabeto.sdk.FancyManager;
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
import cn.drabeto.sdk.utils.IntCallback;
import cn.drabeto.sdk.utils.TipMessSingle;

import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 找回密码界面
 */
public class FindPassMain extends BaseView implements AdapterView.OnItemClickListener {
	private Context mContext;
	private DBHelper dbHelper;
	private EditText phone_input;
	private EditText code_input;
	private TextView mSendMess;
	/**
	 * Set from the trimmed code field when confirm is tapped, then sent by userListReq and kept in
	 * CommMessage.sFindCode on success.
	 */
	private String ucode = "";
	/**
	 * Holds only the latest request, because each new request overwrites it.
	 */
	private SdkAsyncTask<String> findPassAsyncTask = null;
	private IActivityManager activityMgr;
	private Activity ownerActivity;
	private DeleteUserDialog deleteDialog;

	private ArrayList<Account> acctArray = new ArrayList<Account>();
	private ArrayList<DBHelper.SDK_ACCOUNT> db_valid_accts = new ArrayList<DBHelper.SDK_ACCOUNT>();// 数据库里的有效账号
	ArrayList<AccountHelper.Local_Account> local_valid_accts = new ArrayList<AccountHelper.Local_Account>();
	private AccountShowAdapter adapter = null;
	private PopupWindow popupWindow = null;
	private LayoutInflater inflater;
	public static String staticusername;
	public static String staticpassword = "";
	public static String staticdeleteusername;
	public static String savepoint;
	/**
	 * Points to the most recently constructed instance.
	 */
	public static FindPassMain current;
	private static String temppass;
	/**
	 * Recreated for each successful code request, and the handler cancels it when the countdown
	 * reaches zero.
	 */
	private Timer timer;
	private Handler handler;

	/**
	 * Set to 1 when the delete control on row 1 is tapped and to 0 otherwise, and read by onDelete
	 * to pick which remaining account supplies the password.
	 */
	private static int deletedPosition;

	public FindPassMain(Activity context, IActivityManager activityMgr) {
		super(context.getBaseContext(), ResUtil.getLayoutId(context.getBaseContext(), "guild_find_password"));
		mContext = context.getBaseContext();
		// Created on the constructing thread's looper, so Timer ticks from a background thread
		// update mSendMess there, with msg.what carrying the seconds left.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what > 0) {
					mSendMess.setText(String.format("请%02d秒后重试", msg.what));
				} else {
					mSendMess.setText("重新获取");
					mSendMess.setEnabled(true);
					timer.cancel();
				}
			}
		};
		this.activityMgr = activityMgr;
		this.ownerActivity = context;
		inflater = LayoutInflater.from(getContext());
		dbHelper = DBHelper.getInstance(getContext());
		// The views must be looked up before the handler or any click can touch mSendMess.
		initView();
		savepoint = "0";
		current = this;

		// A failure while loading remembered accounts is only printed, so the screen still opens.
		try {
			initAccount();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Picks a password by priority: the first valid database account, else the last local account,
	 * else the older SDK's last login. For example, with no database rows and two local accounts,
	 * the second local account's password is used.
	 */
	private void initAccount() {
		db_valid_accts = dbHelper.getAllValidAccounts();
		local_valid_accts = AccountHelper.getLocalAccountsAsArrayList(true);
		AccountHelper.Local_Account old_acct = AccountHelper.getLastestLoginAccountFromOldSdk();
		if (db_valid_accts.size() > 0) {
			staticpassword = db_valid_accts.get(0).user_password;
		} else if (local_valid_accts.size() > 0) {
			staticpassword = local_valid_accts.get(local_valid_accts.size() - 1).password;
		} else {
			// With no older account name, the password is blanked; otherwise that account is
			// timestamped, marked valid and written back locally before its password is used.
			if (old_acct.username == null || "".equals(old_acct.username)) {
				staticpassword = "";
			} else {
				old_acct.last_login_time = System.currentTimeMillis();
				old_acct.isValid = AccountHelper.ACCOUNT_VALID;
				AccountHelper.updateLocalAccounts(old_acct);
				staticpassword = old_acct.password;
			}
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		updateAccount();

	}

	/**
	 * Runs on every attach, so a choice made elsewhere through LoginView.chooseCurrentUser and
	 * CommMessage wins over stored accounts; if nothing is stored, the previous static values are
	 * kept.
	 */
	private void updateAccount() {
		db_valid_accts = dbHelper.getAllValidAccounts();
		if (LoginView.chooseCurrentUser) {
			staticpassword = CommMessage.currentPassword;
			temppass = CommMessage.currentPassword;
		} else {

			if (db_valid_accts.size() > 0) {
				DBHelper.SDK_ACCOUNT s_acct = db_valid_accts.get(0);
				staticpassword = s_acct.user_password;
				temppass = s_acct.user_password;
			} else {
				local_valid_accts = AccountHelper.getLocalAccountsAsArrayList(true);
				if (local_valid_accts.size() > 0) {
					AccountHelper.Local_Account old_acct = local_valid_accts.get(local_valid_accts.size() - 1);
					staticpassword = old_acct.password;
					temppass = old_acct.password;
				}
			}
		}
	}

	private void initView() {
		phone_input = (EditText) findViewById(ResUtil.getId(mContext, "guild_findpass_main_phone"));
		phone_input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		code_input = (EditText) findViewById(ResUtil.getId(mContext, "guild_findpass_main_mess"));
		code_input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		findViewById(ResUtil.getId(mContext, "guild_findpass_main_confirm")).setOnClickListener(this);
		findViewById(ResUtil.getId(mContext, "guild_findpass_main_cancle")).setOnClickListener(this);
		mSendMess = (TextView) findViewById(ResUtil.getId(mContext, "guild_findpass_main_send_mess"));
		mSendMess.setOnClickListener(this);
		mSendMess.setClickable(true);
		findViewById(ResUtil.getId(mContext, "guild_webus")).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Resource ids are resolved by name on each click and compared with the clicked view's id.
		int id = v.getId();
		if (id == ResUtil.getId(mContext, "guild_webus")) {
			FancyManager.getInstance().serviceSDK.startChatPage(getContext());
		} else if (id == ResUtil.getId(mContext, "guild_findpass_main_send_mess")) {
			getCodeReq();
		} else if (id == ResUtil.getId(mContext, "guild_findpass_main_confirm")) {
			ucode = code_input.getText().toString().trim();
			userListReq();
		} else if (id == ResUtil.getId(mContext, "guild_findpass_main_cancle")) {
			// Cancelling replaces this view on the stack with a fresh LoginView.
			activityMgr.NewpopViewFromStack();
			activityMgr.pushViewToStack(new LoginView(ownerActivity, activityMgr));// 取消后重新跳转登录界面。
		}
	}

	/**
	 * 获取验证码
	 */
	public void getCodeReq() {
		// Empty phone input, no network or unbuildable parameters each show a toast and return
		// before any request is sent.
		final String phoneNumber = phone_input.getText().toString().trim();

		if (TextUtils.isEmpty(phoneNumber)) {
			Toast.makeText(mContext, TipMessSingle.two_mobilenil, Toast.LENGTH_LONG).show();
			return;
		}

		if (!NetworkImpl.isNetworkConnected(getContext())) {
			Toast.makeText(mContext, TipMessSingle.ten_networkerr, Toast.LENGTH_LONG).show();
			return;
		}

		// Parameters are built with the "send_phone_verify" action, and null means they could not
		// be built.
		final Map<String, String> params = GuildBaseInfo.getInstance().getRegisterSmsCodeParamsGuide(getContext(), phoneNumber,
				"send_phone_verify");

		if (params == null) {
			Toast.makeText(mContext, "传入参数有误...", Toast.LENGTH_SHORT).show();
			return;
		}

		findPassAsyncTask = new SdkAsyncTask<String>() {

			@Override
			protected String doInBackground() {
				return HttpReq.doGuildRequest(params);
			}

			@Override
			protected void onPostExecute(String result) {
				// Dismisses the waiting dialog shown right after execute, whatever the outcome.
				activityMgr.cancelWaitingDialog();
				Log.e("findpassmainret", "findpassmainret");
				if (result == null)
					result = "";

				// Both a null and an empty reply count as a network error.
				if (result.equals("")) {
					Toast.makeText(mContext, TipMessSingle.ten_networkerr, Toast.LENGTH_LONG).show();
					return;
				}
				try {

					// The "state" field is a JSON string parsed a second time, and code 1 means
					// success; otherwise the server's msg is shown.
					JSONObject json = new JSONObject(result);
					String stateStr = json.getString("state");

					JSONObject stateObj = new JSONObject(stateStr);
					int stateCode = stateObj.getInt("code");
					String msg = stateObj.optString("msg");
					if (stateCode != 1) {
						Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
						return;
					}

					Log.e("findpasssfindmes", "findpasssfindmes");

					Toast.makeText(mContext, "获取成功，验证码有效时间为1小时", Toast.LENGTH_LONG).show();
					mSendMess.setEnabled(false);
					// Cancels any earlier countdown so that two timers never post to the handler
					// at once.
					if (timer != null) {
						timer.cancel();
					}
					timer = new Timer();
					// 每秒发送一次剩余秒数，用于倒计时显示
					TimerTask task = new TimerTask() {
						// Posts 55, 54 and so on, once per second starting immediately, so the
						// label reads "请55秒后重试" first; at the 56th tick, 55 seconds in, 0 arrives
						// and the handler re-enables the button and stops the timer.
						int i = 55;

						@Override
						public void run() {
							Message message = new Message();
							message.what = i--;
							handler.sendMessage(message);
						}
					};
					timer.schedule(task, 0, 1000);

				} catch (JSONException e) {
					Log.d("BindPhone", "Server returns error msg");
					e.printStackTrace();
				}
			}

			@Override
			public Activity getOwnerActivity() {
				return ownerActivity;
			}
		};
		findPassAsyncTask.execute();
		activityMgr.showWaitingDialog();
	}

	/**
	 * 根据手机号和验证码获取账号列表。
	 */
	public void userListReq() {
		// The empty check reads the raw code field, while the request uses the trimmed ucode saved
		// by onClick.
		if (code_input.getText().toString().equals("")) {
			Toast.makeText(mContext, TipMessSingle.two_codenil, Toast.LENGTH_LONG).show();
			return;
		}

		final String uphone = phone_input.getText().toString().trim();

		if (TextUtils.isEmpty(uphone)) {
			Toast.makeText(mContext, TipMessSingle.two_mobilenil, Toast.LENGTH_LONG).show();
			return;
		}

		if (!NetworkImpl.isNetworkConnected(getContext())) {
			Toast.makeText(mContext, TipMessSingle.ten_networkerr, Toast.LENGTH_LONG).show();
			return;
		}

		// Sends the phone number and ucode with the "phone_user_list" action.
		final Map<String, String> params = GuildBaseInfo.getInstance().getFindPassUserListParams(getContext(),
				uphone, ucode, "phone_user_list");

		if (params == null) {
			Toast.makeText(mContext, "传入参数有误...", Toast.LENGTH_SHORT).show();
			return;
		}
		findPassAsyncTask = new SdkAsyncTask<String>() {

			@Override
			protected String doInBackground() {
				Log.e("FindPasssParam", "FindPasssParam");
				return HttpReq.doGuildRequest(params);
			}

			@Override
			protected void onPostExecute(String result) {
				activityMgr.cancelWaitingDialog();
				Log.e("FindPasssrst", "FindPasssrst" + result);
				if (TextUtils.isEmpty(result)) {
					Toast.makeText(mContext, TipMessSingle.ten_networkerr, Toast.LENGTH_LONG).show();
					return;
				}

				try {
					JSONObject json = new JSONObject(result);
					String stateStr = json.getString("state");

					JSONObject stateObj = new JSONObject(stateStr);
					String msg = stateObj.optString("msg");
					// The server message is shown for both success and failure codes.
					Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
					int stateCode = stateObj.getInt("code");
					if (stateCode == 1){
						CommMessage.sFindCode = ucode;// 保存验证码，重置密码时再用
						String dataStr = json.getString("data");
						// Each array item must have "id" and "name"; a missing key throws and
						// aborts before the view changes, so ids and names stay index-aligned.
						JSONArray dataArray = new JSONArray(dataStr);
						final ArrayList<String> ids = new ArrayList<>();
						final ArrayList<String> names = new ArrayList<>();
						for (int i=0; i < dataArray.length();i++){
							JSONObject itemInfo = new JSONObject(dataArray.get(i).toString());
							ids.add(itemInfo.getString("id"));
							names.add(itemInfo.getString("name"));
						}
						// Replaces this view with the account list, and the callback's index reads
						// the same position from both lists.
						activityMgr.NewpopViewFromStack();
						activityMgr.pushViewToStack(new AccountListViewNew(ownerActivity, activityMgr, names, new IntCallback() {
							@Override
							public void onResult(int index) {//点击账号跳到修改密码界面。
								CommMessage.sFindUser = names.get(index);
								// Pushed on top of the list without popping it, so going back
								// returns to the account list.
								activityMgr.pushViewToStack(new ResetPassView(ownerActivity, activityMgr,uphone,ids.get(index),names.get(index)));
							}
						}));
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public Activity getOwnerActivity() {
				return ownerActivity;
			}
		};
		findPassAsyncTask.execute();
		activityMgr.showWaitingDialog();
	}

	/**
	 * Copies the chosen account's name and password into the shared statics and CommMessage and
	 * sets chooseCurrentUser, which updateAccount then prefers on the next attach.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Account selectedAcct = acctArray.get(position);
		final String accountName = selectedAcct.user_name;
		staticpassword = selectedAcct.user_password;
		temppass = selectedAcct.user_password;

		LoginView.chooseCurrentUser = true;
		CommMessage.currentUserName = accountName;
		CommMessage.currentPassword = staticpassword;
		popupWindow.dismiss();

	}

	/**
	 * Each row shows an account name plus a delete control that opens a confirmation dialog.
	 */
	public class AccountShowAdapter extends BaseAdapter {

		ArrayList<Account> array;

		public AccountShowAdapter(ArrayList<Account> array) {
			this.array = array;
		}

		@Override
		public int getCount() {
			return array.size();
		}

		@Override
		public Object getItem(int position) {
			return array.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			String acctName = array.get(position).user_name;
			ViewHolder holder = null;
			// Inflates and caches the views only for a new row, and recycled rows reuse the holder
			// stored in the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(ResUtil.getLayoutId(mContext, "guild_account_list_item"), null);
				holder.account = (TextView) convertView.findViewById(ResUtil.getId(mContext, "guild_account_name"));
				holder.delete = (RelativeLayout) convertView.findViewById(ResUtil.getId(mContext, "guild_account_dele"));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.account.setText(acctName);

			// The tag is split on commas when clicked. For "alice,2", userName becomes "alice",
			// the second field lands in temppassword and count stays "0"; a name containing a
			// comma shifts these fields.
			holder.delete.setTag(acctName + "," + position);

			holder.delete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (v != null) {
						String[] info = v.getTag().toString().split(",");
						String userName = "";
						String count = "0";
						String temppassword = "";
						for (int i = 0; i < info.length; i++) {
							if (i == 0) {
								userName = info[i];
							} else if (i == 1) {
								temppassword = info[i];
							} else if (i == 2) {
								count = info[i];
							}

						}
						staticdeleteusername = userName;
						savepoint = count;
						staticusername = userName;
						staticpassword = temppassword;

					}
					// onDelete runs only if the user confirms in the dialog.
					deleteDialog = new DeleteUserDialog((Activity) activityMgr, 1, new DeleteUserDialog.DeleteCallback() {

						@Override
						public void onDelete() {
							if (acctArray != null) {
								AccountHelper.Local_Account deletedAccount = new AccountHelper.Local_Account(staticusername, staticpassword, 0);
								acctArray.remove(savepoint);

								// If exactly one account remains, the login fields are cleared,
								// the account is invalidated and the method returns early; with
								// more, a neighbour's password is kept; with none, both passwords
								// are blanked.
								if (!acctArray.isEmpty()) {
									if (acctArray.size() == 1) {
										temppass = "";

										LoginView.editclear();

										dbHelper.setAccountInvalid(staticusername);
										AccountHelper.updateLocalAccounts(deletedAccount);
										popupWindow.dismiss();
										adapter.notifyDataSetChanged();
										CommMessage.currentPassword = "";
										CommMessage.currentUserName = "";
										return;
									} else {
										Account account = acctArray.get(1);
										// For example, deleting row 1 takes the password from
										// index 0, and any other row takes it from index 1.
										if (deletedPosition == 1) {
											account = acctArray.get(0);
										}
										staticpassword = account.user_password;
										temppass = account.user_password;
									}

								} else {
									staticpassword = "";
									temppass = "";
								}

								// Marks the account invalid in both the database and the local
								// list, so it no longer loads as a valid account.
								dbHelper.setAccountInvalid(staticusername);
								AccountHelper.updateLocalAccounts(deletedAccount);
								popupWindow.dismiss();
								adapter.notifyDataSetChanged();
								CommMessage.currentPassword = temppass;
							}

						}

					});
					deleteDialog.show();
					// Set after show() but before the user can confirm, so onDelete sees the value
					// for this row.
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

	/**
	 * Caches a row's name label and delete control so that recycled rows skip the id lookups.
	 */
	private class ViewHolder {

		TextView account;

		RelativeLayout delete;

	}

	private class Account {
		String user_name;
		String user_password;
		int is_valid;

		public Account(String user_name, String user_password, int is_valid) {
			super();
			this.user_name = user_name;
			this.user_password = user_password;
			this.is_valid = is_valid;
		}
	}

}
