/*
 * Hosts the SDK login flow as an activity whose content area shows one BaseView at a time, taken
 * from a stack. start stores the caller's login callback in CommMessage and launches the activity.
 * onCreate then either goes straight to the login layout when an account change is under way, or
 * clears the session, sets up the start screen, and also switches to the login layout with a
 * LoginView pushed. Views push and pop themselves through the IActivityManager methods, and
 * onBackPressed reads CommMessage flags to decide how far to unwind. The caller hears the outcome
 * through the callback: code 0 with a result on success, or -2 on quit.
 */
package cn.drabeto.sdk.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.drabeto.sdk.FancyManager;
import cn.drabeto.sdk.baseview.BaseView;
import cn.drabeto.sdk.baseview.IActivityManager;
import cn.drabeto.sdk.common.utils.Logger;
import cn.drabeto.sdk.common.utils.NetworkImpl;
import cn.drabeto.sdk.common.utils.ResUtil;
import cn.drabeto.sdk.common.utils.ResourceUtil;
import cn.drabeto.sdk.common.utils.SdkAsyncTask;
import cn.drabeto.sdk.entity.GuildBaseInfo;
import cn.drabeto.sdk.entity.Session;
import cn.drabeto.sdk.floatwindow.FloatWindowService;
import cn.drabeto.sdk.floatwindow.MyWindowManager;
import cn.drabeto.sdk.login.view.LoginView;
import cn.drabeto.sdk.utils.CommMessage;
import cn.drabeto.sdk.utils.SpMmkvUtils;

import java.util.Stack;

import org.json.JSONObject;

public class LoginViewActivity extends Activity implements View.OnClickListener, IActivityManager {
    private static final String TAG = "LoginViewActivity";
    /**
     * Navigation history whose top element is the view shown in content. Pushing shows the new top
     * at once, but popping alone does not refresh the screen.
     */
    private Stack<BaseView> vStack = new Stack<BaseView>();
    private LayoutInflater inflater;
    private LinearLayout titleBar;
    private TextView titleDes;
    private LinearLayout titleSteps;
    private ScrollView content;

    /**
     * Shared parameters used each time a view is added to the scroll view, filling it in both
     * directions.
     */
    private FrameLayout.LayoutParams scrollViewLayoutParams =
            new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

    /**
     * At most one waiting dialog exists, because showWaitingDialog dismisses the previous one
     * first.
     */
    private Dialog waitingDialog = null;

    /**
     * startActivity returns before the new activity is created, so the callback is normally set by
     * the time onCreate runs.
     */
    public static void start(Context context, QdLoginCallback loginCallback) {
        Intent intent = new Intent(context, LoginViewActivity.class);
        context.startActivity(intent);
        CommMessage.sLoginCallback = loginCallback;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The orientation is requested before super.onCreate. Portrait is forced only when the
        // stored value equals the key string itself.
        if (SpMmkvUtils.getValue(this, "key_vertical_orientation").equals("key_vertical_orientation")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            Log.w(TAG, TAG + "setRequestedOrientation PORTRAIT");
        }
        super.onCreate(savedInstanceState);
        inflater = LayoutInflater.from(this);

        // During an account change the session is kept and the start screen is skipped.
        if (CommMessage.isChangingAccount) {
            setContentView(ResUtil.getLayoutId(this, "guild_login_activity"));
            initView();
            pushViewToStack(new LoginView(this, this));
            return;
        }
            // 清空会话，先加载启动视图
            Session.clear(this);
            // The start layout's views are looked up and kept in fields for init, which the
            // confirm button triggers.
            setContentView(ResUtil.getLayoutId(this, "guild_start_view"));
            startDisplayTv = findViewById(ResUtil.getId(this, "guild_start_display_tv"));
            TextView startHotlineTv = findViewById(ResUtil.getId(this, "guild_start_hotline_tv"));
            TextView startQqTv = findViewById(ResUtil.getId(this, "guild_start_qq_tv"));

            startConfirmBtn = findViewById(ResUtil.getId(this, "guild_start_confirm_btn"));
            startConfirmBtn.setOnClickListener(this);

            // 加载图片，动画，接着就可以直接进入到登陆视图了
            rotate_anim_img = this.findViewById(ResUtil.getId(this, "guild_start_img_rotate"));
            // Cleared here; only notifyLoginSuccess or staticnotifyLoginSuccess set it again.
            GuildBaseInfo.isGuildLogin = false;

            //企业信息设置
            String hotLine = "";
            String qqId = "";

            startHotlineTv.setText(hotLine);
            startQqTv.setText(qqId);

            //直接进入登录视图
            setContentView(ResUtil.getLayoutId(this, "guild_login_activity"));
            // initView has to follow the login layout's setContentView because it looks up that
            // layout's views; the start-screen views found above stay in fields but are no longer
            // on screen.
            initView();
            pushViewToStack(new LoginView(this, this));
    }

    /*
     * 按钮点击事件
     */
    @Override
    public void onClick(View v) {
        // IDs are resolved by resource name at run time through ResUtil, so each click is matched
        // against a looked-up name.
        if (v.getId() == ResUtil.getId(this, "guild_back")) {
            this.onBackPressed();
        } else if(v.getId() == ResUtil.getId(this, "guild_start_confirm_btn")){
            init();
        }
    }

    //    ------------------------初始化引导------------------------------
    private ImageView rotate_anim_img = null;
    private RotateAnimation rotate_anim = null;
    private TextView startDisplayTv;
    private Button startConfirmBtn;

    /**
     * Built once and reused: one full turn every 1.5 s about the view's centre, at constant speed,
     * repeating until clearAnimation is called.
     */
    private RotateAnimation getRotateAnim() {
        if (rotate_anim == null) {
            rotate_anim = new RotateAnimation(0, 360,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotate_anim.setDuration(1500);
            rotate_anim.setRepeatMode(RotateAnimation.RESTART);
            rotate_anim.setRepeatCount(RotateAnimation.INFINITE);
            rotate_anim.setInterpolator(new LinearInterpolator());
        }
        return rotate_anim;
    }

    /**
     * Reports -2 "quit" with no result, then finishes the activity even when no callback is
     * registered.
     */
    private void notifyLoginQuit() {
        if (CommMessage.sLoginCallback != null) {
            CommMessage.sLoginCallback.callback(-2, "quit", null);
        } else {
            Logger.print_red("logincallback is null");
        }
        this.finish();
        Logger.print_red("LoginActivity Finished");
    }

    /**
     * Sets the guild login flag before notifying. When a callback exists it also marks havedlogin,
     * shows a welcome toast, and shows the floating window only when key_float_display is "1".
     * This method does not finish the activity.
     */
    public void notifyLoginSuccess(QdLoginResult res) {

        GuildBaseInfo.isGuildLogin = true;
        if (CommMessage.sLoginCallback != null) {
            CommMessage.sLoginCallback.callback(0, "success", res);
            CommMessage.havedlogin = true;
            new ShowToastMsg().show(LoginViewActivity.this, res.userName + ", 登录成功 ~ ");
            if (SpMmkvUtils.getValue(LoginViewActivity.this, "key_float_display") != null) {
                if (SpMmkvUtils.getValue(LoginViewActivity.this, "key_float_display").equals("1")) {
                    FancyManager.getInstance().showFloat(LoginViewActivity.this);
                }
            }

        }else {
            Log.e("notify Login", "login callback is null");
        }
    }

    /**
     * The notice shows only when popup_notice is 1 and the URL is not empty. It is shown with
     * FloatWindowService.gameContext as the context.
     */
    public void showPopupNotice(JSONObject data) {

        String noticeUrl = "";
    // optInt returns 0 when the key is missing, so a missing flag means no notice.
    if (data.optInt("popup_notice")==1) {
        noticeUrl = data.optString("popup_notice_url");
    }
            if(noticeUrl!=null && !noticeUrl.isEmpty()){
                Log.d("showPopupNotice", "showPopupNotice "+noticeUrl);
                MyWindowManager.showFloatNotice(FloatWindowService.gameContext, noticeUrl);
            }

    }
    /**
     * Does the same as notifyLoginSuccess with a context from the caller, so no activity instance
     * is needed.
     */
    public static void staticnotifyLoginSuccess(QdLoginResult res, Context context) {

        GuildBaseInfo.isGuildLogin = true;
        if (CommMessage.sLoginCallback != null) {
            CommMessage.sLoginCallback.callback(0, "success", res);
            CommMessage.havedlogin = true;
            new ShowToastMsg().show(context, res.userName + ", 登录成功 ~ ");
            if (SpMmkvUtils.getValue(context, "key_float_display") != null) {
                if (SpMmkvUtils.getValue(context, "key_float_display").equals("1")) {
                    FancyManager.getInstance().showFloat(context);
                }
            }

        }else {
            Log.e("notify Login", "login callback is null");
        }
    }




    /*
     * 在start.xml按钮中的根据事件去初始化sdk
     */
    private SdkAsyncTask<String> initAsyncTask;

    /**
     * Runs from the start screen's confirm button. It hides the button and message and spins the
     * image; with no network it restores them with a local network error so the user can tap
     * again.
     */
    private void init() {

        // 隐藏确认按钮和文字
        startConfirmBtn.setVisibility(View.GONE);
        startDisplayTv.setVisibility(View.GONE);
        // 显示转圈图
        rotate_anim_img.setVisibility(View.VISIBLE);
        //开启动画
        rotate_anim_img.startAnimation(getRotateAnim());
        //检测当前是否有网络
        if (NetworkImpl.isNetworkConnected(LoginViewActivity.this) == false) {
            //停止动画，隐藏转圈图
            rotate_anim_img.clearAnimation();
            rotate_anim_img.setVisibility(View.GONE);
            //显示信息：本机网络异常
            startDisplayTv.setText(ResourceUtil.getStringFromRes(LoginViewActivity.this,
                    ResUtil.getStringId(LoginViewActivity.this,
                            "guild_sdk_init_local_network_error")));
            //显示信息和确定按钮
            startDisplayTv.setVisibility(View.VISIBLE);
            startConfirmBtn.setVisibility(View.VISIBLE);
            return;
        }
        // onPostExecute switches to the login layout only when the result is "ok". Any other
        // non-null result just restores the button and message, and null also shows the server
        // error text.
        initAsyncTask = new SdkAsyncTask<String>() {
            @Override
            protected String doInBackground() {
                return "";
            }

            @Override
            protected void onPostExecute(String result) {
                rotate_anim_img.clearAnimation();
                rotate_anim_img.setVisibility(View.GONE);
                if (result != null) {
                    if (result.equals("ok")) {
                        setContentView(ResUtil.getLayoutId(LoginViewActivity.this,
                                "guild_login_activity"));
                        initView();
                        pushViewToStack(new LoginView(LoginViewActivity.this,
                                LoginViewActivity.this));
                    }
                } else {
                    startDisplayTv.setText(ResourceUtil.getStringFromRes(LoginViewActivity.this,
                            ResUtil.getStringId(LoginViewActivity.this,
                                    "guild_sdk_init_network_server_error")));
                }

                startConfirmBtn.setVisibility(View.VISIBLE);
                startDisplayTv.setVisibility(View.VISIBLE);
            }

            @Override
            public Activity getOwnerActivity() {
                return LoginViewActivity.this;
            }
        };
        // Shown while the task runs; onPostExecute replaces it only in the null case.
        startDisplayTv.setText(ResourceUtil.getStringFromRes(LoginViewActivity.this,
                ResUtil.getStringId(LoginViewActivity.this,
                        "guild_sdk_init")));
        //执行初始化任务
        initAsyncTask.execute();
    }

    /**
     * Must run after the login layout is set; it also wires the back button to onClick.
     */
    private void initView() {
        titleBar = findViewById(ResUtil.getId(this, "guild_title_bar"));
        findViewById(ResUtil.getId(this, "guild_back")).setOnClickListener(this);
        titleDes = findViewById(ResUtil.getId(this, "guild_title_desc"));
        titleSteps = findViewById(ResUtil.getId(this, "guild_title_steps"));
        content = findViewById(ResUtil.getId(this, "guild_login_content"));
    }


    /**
     * Posted to the UI thread so views can call it from background callbacks; it replaces whatever
     * the scroll view held with cv.
     */
    private void updateContent(final View cv) {
        runOnUiThread(new Runnable() {
            public void run() {
                content.setVisibility(View.VISIBLE);
                content.removeAllViews();
                content.addView(cv, scrollViewLayoutParams);
            }
        });
    }

    @Override
    public void onBackPressed() {


        // The flags are checked in this order. While the login view itself is showing, the
        // activity just finishes and no quit callback is sent.
        if (CommMessage.sifLoginViewNow == true) {

            this.finish();

        } else if (CommMessage.sifRealReturnLoginView) {

            // Drops two screens and clears the one-shot flag. The new top is shown, or the login
            // quits when no screen remains.
            this.popViewFromStack();
            this.popViewFromStack();
            if (vStack.size() > 0) {
                this.updateContent(vStack.peek());
            } else {
                this.notifyLoginQuit();
            }

            CommMessage.sifRealReturnLoginView = false;

        } else if (CommMessage.sifReturnLoginView) {
            // Swaps the top view for a fresh LoginView; sifReturnLoginView is not cleared here.
            this.popViewFromStack();
            pushViewToStack(new LoginView(this, this));
        } else {

            // Default case: if the top view has a non-null viewId the whole stack is cleared, so
            // back from it quits the login. Otherwise one view is popped and the one below is
            // shown. Example: with stack [Login, Register] and null viewIds, back pops Register
            // and shows Login, and a further back leaves the stack empty, stops the spinner and
            // sends quit.
            synchronized (this) {
                if (vStack.peek().viewId != null) {
                    vStack.clear();
                }
                this.popViewFromStack();
                if (vStack.size() > 0) {
                    this.updateContent(vStack.peek());
                } else {
                    //停止动画
                    if (rotate_anim_img != null) {
                        rotate_anim_img.clearAnimation();
                    }
                    this.notifyLoginQuit();
                }
            }
        }
    }


    @Override
    public void showWaitingDialog() {
        // Dismisses any earlier dialog so only one is on screen.
        cancelWaitingDialog();

        View layout = inflater.inflate(ResUtil.getLayoutId(this,
                "guild_waiting_dialog"), null);

        // Only this inner body layout becomes the dialog's content, not the inflated root.
        LinearLayout bodyLayout = layout.findViewById(ResUtil.getId(this,
                "guild_waiting_dialog_layout"));
        ImageView imgView = layout.findViewById(ResUtil.getId(this,
                "guild_waiting_img"));



        Animation waitingAnimation = AnimationUtils.loadAnimation(this, ResUtil.getAnimId(this, "guild_waiting_anim"));
        imgView.startAnimation(waitingAnimation);

        waitingDialog = new Dialog(this, ResUtil.getStyleId(this,
                "guild_waiting_dialog"));

        waitingDialog.setCanceledOnTouchOutside(false);
        waitingDialog.setContentView(bodyLayout, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Touching outside does nothing, but back cancels the dialog, which stops the top view's
        // task through stopSyncTask(true).
        waitingDialog.setCancelable(true);
        waitingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (vStack.size() > 0) {
                    vStack.peek().stopSyncTask(true);
                }
            }
        });
        waitingDialog.show();
    }

    @Override
    public void cancelWaitingDialog() {
        try {
            // Only the IllegalArgumentException branch also drops the reference; any other
            // exception leaves waitingDialog set.
            if (waitingDialog != null && waitingDialog.isShowing()) {
                waitingDialog.dismiss();
            }

            waitingDialog = null;
        } catch (IllegalArgumentException e) {
            waitingDialog = null;
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showToastMsg(final String msg) {
        // Posted to the UI thread so callers on background threads can show a toast.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(LoginViewActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void pushViewToStack(BaseView view) {
        // The pushed view is shown at once through updateContent.
        vStack.push(view);
        updateContent(vStack.peek());
    }

    @Override
    public void popViewFromStack() {
        Log.i("popViewFromStack", "popViewFromStack");
        // Does nothing on an empty stack, and it does not refresh content, so callers show the new
        // top themselves.
        if (vStack.size() > 0) {
            vStack.pop();
            Log.e("popViewFromStack pop", "popViewFromStack pop");
        }
    }


    @Override
    public void showTitleBar(boolean isShow) {
        if (isShow) {
            if (titleBar != null) titleBar.setVisibility(View.VISIBLE);
        } else {
            if (titleBar != null) titleBar.setVisibility(View.GONE);
        }
    }


    @Override
    public void showLogoBar(int visibility) {
    }

    @Override
    public void setTitleDesc(int visibility, final String desc) {
        titleDes.setVisibility(visibility);
        if (desc != null) titleDes.setText(desc);
    }

    @Override
    public void showTitleSteps(int visibility, int step) {
        titleSteps.setVisibility(visibility);
    }

    @Override
    public void setTitleStep1Content(String content) {

    }

    @Override
    public void setTitleStep2Content(String content) {

    }

    @Override
    public void showMenuItems(int menu1Visibility, int menu2Visibility) {

    }

    @Override
    public void NewpopViewFromStack() {
        // Same as popViewFromStack, so the content is not refreshed here either.
        popViewFromStack();
    }


    @Override
    public void popViewFromStackWithUpdatedContent() {
    }

    @Override
    public void finishDialogOrActivity() {
        // Finishes without sending any login callback.
        this.finish();
    }


    @Override
    public void setMessBind(boolean isBind) {

    }


    @Override
    protected void onStop() {
        super.onStop();
        // Cancels the init task whenever the activity stops; the field is not cleared, so this
        // runs again on every later stop.
        if (initAsyncTask != null) {
            initAsyncTask.cancel(true);
        }
    }

}
