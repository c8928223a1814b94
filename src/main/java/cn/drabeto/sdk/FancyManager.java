package cn.drabeto.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import cn.drabeto.sdk.common.utils.SdkAsyncTask;
import cn.drabeto.sdk.entity.GuildBaseInfo;
import cn.drabeto.sdk.entity.Session;
import cn.drabeto.sdk.floatwindow.FloatWindowService;
import cn.drabeto.sdk.floatwindow.MyWindowManager;
import cn.drabeto.sdk.login.LoginViewActivity;
import cn.drabeto.sdk.login.QdLoginCallback;
import cn.drabeto.sdk.login.utils.HttpReq;
import cn.drabeto.sdk.pay.GuildPayActivity;
import cn.drabeto.sdk.pay.QdPayCallback;
import cn.drabeto.sdk.service.QdServiceSDK;
import cn.drabeto.sdk.utils.IntCallback;
import cn.drabeto.sdk.utils.SpMmkvUtils;

import java.util.Map;

/**
 * The SDK's front: what the game (through its channel adapter) calls.
 */
public class FancyManager {
    private static final long FLOAT_TIMER_PERIOD = 5000;
    private static FancyManager instance;
    public final QdServiceSDK serviceSDK = new QdServiceSDK();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Handler logoutHandler;
    private boolean floatOn = false;
    private boolean paused = false;

    /** While the float is on, puts the ball back when it is missing and the game is in front. */
    private final Runnable floatTimer = new Runnable() {
        @Override
        public void run() {
            if (floatOn && !paused) {
                MyWindowManager.createFloatBall(FloatWindowService.gameContext);
            }
            mainHandler.postDelayed(this, FLOAT_TIMER_PERIOD);
        }
    };

    public static synchronized FancyManager getInstance() {
        if (instance == null) {
            instance = new FancyManager();
        }
        return instance;
    }

    public void init(Activity activity, String gameId, String loginKey, IntCallback initCallback) {
        GuildBaseInfo.getInstance().init(activity, gameId, loginKey);
        FloatWindowService.gameContext = activity;
        boolean portrait = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        SpMmkvUtils.putValue(activity, SpMmkvUtils.KEY_VERTICAL_ORIENTATION,
                portrait ? SpMmkvUtils.KEY_VERTICAL_ORIENTATION : SpMmkvUtils.KEY_HORIZONTAL_ORIENTATION);
        SpMmkvUtils.putValue(activity, SpMmkvUtils.KEY_FLOAT_DISPLAY, GuildBaseInfo.getInstance().getMetaUrl("DM_FLOAT_DISPLAY"));
        if (initCallback != null) {
            initCallback.onResult(0);
        }
    }

    /** Message 0 goes to the handler when the player logs out. */
    public void setLogoutListen(Handler handler, Activity activity) {
        logoutHandler = handler;
    }

    public void login(Activity activity, QdLoginCallback callback) {
        LoginViewActivity.start(activity, callback);
    }

    public void logout(Context context) {
        Session.clear(context);
        closeTimer();
        if (logoutHandler != null) {
            logoutHandler.sendEmptyMessage(0);
        }
    }

    /** money in fen; the result reaches the callback from the pay screen. */
    public void pay(Context context, String productId, int money, String productDesc, String order, String cpData,
                    QdPayCallback callback) {
        GuildPayActivity.start(context, productId, money, productDesc, order, cpData, callback);
    }

    /** Reports a role event (roleCreate, enter, roleLevelUp, user_pay) with the role's bundle. */
    public void rolestatis(Context context, Bundle role, String event) {
        report(GuildBaseInfo.getInstance().roleParams(context, role, event));
    }

    /** Reports a finished registration: its code and the way the account was made. */
    public void CallRegister(int code, String method) {
        report(GuildBaseInfo.getInstance().registerReportParams(code, method));
    }

    private void report(final Map<String, String> params) {
        new SdkAsyncTask<String>() {
            @Override
            protected String doInBackground() {
                return HttpReq.doGuildRequest(params);
            }

            @Override
            public Activity getOwnerActivity() {
                return null;
            }
        }.execute();
    }

    /**
     * Runs the ball's work on the main thread: at once when called there, else posted, as the user
     * center's page calls its bridge on a thread of its own.
     */
    private void onMainThread(Runnable work) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            work.run();
        } else {
            mainHandler.post(work);
        }
    }

    /**
     * Shows the float ball over the game and starts the timer that keeps it there. No user center
     * is open while the ball shows, so a tap on it opens one.
     */
    public void showFloat(final Context context) {
        onMainThread(new Runnable() {
            @Override
            public void run() {
                floatOn = true;
                FloatWindowService.canOpenUserCenter = true;
                FloatWindowService.userCenterShown = false;
                context.startService(new Intent(context, FloatWindowService.class));
                MyWindowManager.createFloatBall(FloatWindowService.gameContext);
                mainHandler.removeCallbacks(floatTimer);
                mainHandler.postDelayed(floatTimer, FLOAT_TIMER_PERIOD);
            }
        });
    }

    /** Stops the float timer and takes the ball away until showFloat runs again. */
    public void closeTimer() {
        onMainThread(new Runnable() {
            @Override
            public void run() {
                floatOn = false;
                mainHandler.removeCallbacks(floatTimer);
                MyWindowManager.removeFloatBall();
            }
        });
    }

    public void onPause(Context context) {
        onMainThread(new Runnable() {
            @Override
            public void run() {
                paused = true;
                MyWindowManager.removeFloatBall();
            }
        });
    }

    public void onResume(Context context) {
        onMainThread(new Runnable() {
            @Override
            public void run() {
                paused = false;
                if (floatOn && GuildBaseInfo.isGuildLogin) {
                    MyWindowManager.createFloatBall(FloatWindowService.gameContext);
                }
            }
        });
    }

    public void onDestroy() {
        closeTimer();
        Context context = FloatWindowService.gameContext;
        if (context != null) {
            context.stopService(new Intent(context, FloatWindowService.class));
        }
    }
}
