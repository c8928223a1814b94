package cn.drabeto.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.drabeto.sdk.config.GlobalConfig;
import cn.drabeto.sdk.entity.GuildBaseInfo;
import cn.drabeto.sdk.floatwindow.FloatWindowService;
import cn.drabeto.sdk.floatwindow.MyWindowManager;
import cn.drabeto.sdk.login.LoginViewActivity;
import cn.drabeto.sdk.login.utils.DBHelper;
import cn.drabeto.sdk.login.view.LoginView;
import cn.drabeto.sdk.utils.CommMessage;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.ql.sdk.listener.LoginResultParam;
import com.ql.sdk.listener.OnLoginCallback;
import com.ql.sdk.tudou.QILINSDK;

import org.robolectric.Robolectric;

import standin.StandInServer;

/** Starts the stand-in server and drives screens as a player would. */
public final class TestSupport {
    private TestSupport() {
    }

    /** The stand-in on the API_URL port, and an SDK without the previous test's state. */
    public static StandInServer startServer() throws Exception {
        mountStorage();
        for (Class<?> c : new Class<?>[]{DBHelper.class, GuildBaseInfo.class, FancyManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        MyWindowManager.removeFloatBall();
        CommMessage.sLoginCallback = null;
        CommMessage.havedlogin = false;
        CommMessage.sifReturnLoginView = false;
        CommMessage.sFindCode = null;
        LoginView.chooseCurrentUser = false;
        GlobalConfig.sRegCard = 0;
        GuildBaseInfo.isGuildLogin = false;
        FloatWindowService.canOpenUserCenter = true;
        FloatWindowService.userCenterShown = false;
        return StandInServer.fromManifest(new File("src/main/AndroidManifest.xml"));
    }

    /** The host's part: a game activity that drives QILINSDK as the aggregation SDK does. */
    public static class Game {
        public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        public final QILINSDK sdk = new QILINSDK();
        public final List<String> events = new ArrayList<String>();
        public LoginResultParam login;

        public Game() {
            sdk.initApplication(activity);
            sdk.onCreate(activity);
            sdk.setUserLogoutCallback(() -> events.add("logout"));
        }

        /** login() as the host calls it, and the login screen it opens. */
        public LoginViewActivity openLogin() {
            sdk.login(activity, false, new OnLoginCallback() {
                @Override
                public void onLoginSuccess(LoginResultParam param) {
                    login = param;
                    events.add("login " + param.getUsername());
                }

                @Override
                public void onLoginFailure(int code, String msg) {
                    events.add("fail " + code + " " + msg);
                }
            });
            Intent started = shadowOf(activity).getNextStartedActivity();
            org.junit.Assert.assertEquals(LoginViewActivity.class.getName(), started.getComponent().getClassName());
            return Robolectric.buildActivity(LoginViewActivity.class, started).setup().get();
        }

        /** Types the account on the login screen and taps 登录. */
        public LoginViewActivity loginAs(String name, String pass) {
            LoginViewActivity screen = openLogin();
            type(screen, "guild_login_account_et", name);
            type(screen, "guild_login_password_et", pass);
            tap(screen, "guild_login_btn");
            return screen;
        }
    }

    private static final List<View> COUNTDOWNS = new ArrayList<View>();

    /** Remembers the screen on top, whose resend countdown runs for 55 s on a timer. */
    public static void trackCountdown(Activity screen) {
        COUNTDOWNS.add(((ViewGroup) find(screen, "guild_login_content")).getChildAt(0));
    }

    /** Cancels the countdowns, so that no tick reaches a later test's main looper. */
    public static void stopCountdowns() throws Exception {
        for (View view : COUNTDOWNS) {
            Field f = view.getClass().getDeclaredField("timer");
            f.setAccessible(true);
            ((java.util.Timer) f.get(view)).cancel();
        }
        COUNTDOWNS.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shared storage is there, as on a phone. */
    public static void mountStorage() {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
    }

    /** Runs the main looper until the condition holds, while requests go to the server. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    public static <T extends View> T find(Activity activity, String idName) {
        return activity.findViewById(activity.getResources().getIdentifier(idName, "id", activity.getPackageName()));
    }

    public static void type(Activity activity, String idName, String text) {
        TextView field = find(activity, idName);
        field.setText(text);
    }

    public static void tap(Activity activity, String idName) {
        View v = find(activity, idName);
        if (v == null) {
            fail("no view " + idName);
        }
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the positive button of the dialog on top. */
    public static void confirmDialog() {
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
                .getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
