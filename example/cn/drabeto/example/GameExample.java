/*
 * Drives the SDK from start to exit under Robolectric in a JUnit test, and main can also run that
 * test by itself. play starts a StandInServer from the manifest and builds GameActivity, whose
 * onCreate initialises the SDK and logs in. It then reports a role, pays, logs out, makes the
 * lifecycle calls and exits, in that order, printing a label before each step. After a step that
 * may start an SDK screen, screens builds each started activity and prints its visible texts
 * through texts. toast idles the main looper and prints the newest toast.
 */
package cn.drabeto.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ql.sdk.bean.RoleInfo;
import com.ql.sdk.listener.LoginResultParam;
import com.ql.sdk.listener.OnLoginCallback;
import com.ql.sdk.listener.OnPayCallback;
import com.ql.sdk.listener.PayParam;
import com.ql.sdk.tudou.QILINSDK;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * The README's start. It plays the host's part, a game activity that calls QILINSDK as the QILIN
 * aggregation SDK would, under Robolectric, against the stand-in server. It prints each callback,
 * each toast and each SDK screen that opens with its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    public static void main(String[] args) {
        // Robolectric's usePreinstrumentedJars property is set to false before the run starts, so
        // the setting is in place for every test.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // JUnitCore runs the annotated test class directly. Each failure's stack trace is printed,
        // and the exit code is 0 only when every test passed.
        Result result = new JUnitCore().run(GameExample.class);
        for (Failure f : result.getFailures()) {
            System.out.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The game: its activity creates the SDK and logs in, as a game does at start. */
    public static class GameActivity extends Activity {
        /**
         * The SDK object is created with the activity, so each GameActivity has its own. play
         * reaches it as game.sdk for every later step.
         */
        final QILINSDK sdk = new QILINSDK();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // initApplication and onCreate run before any other SDK call. The logout callback is
            // set before login so that it is already in place when play later calls logout.
            sdk.initApplication(this);
            sdk.onCreate(this);
            sdk.setUserLogoutCallback(() -> say("callback: logout onSuccess"));
            sdk.login(this, false, new OnLoginCallback() {
                @Override
                public void onLoginSuccess(LoginResultParam param) {
                    say("callback: onLoginSuccess user=" + param.getUsername() + " token=" + param.getToken());
                }

                @Override
                public void onLoginFailure(int code, String msg) {
                    say("callback: onLoginFailure " + code + " " + msg);
                }
            });
        }
    }

    static void say(String line) {
        System.out.println(line);
    }

    /** The texts a player sees on the screen, in order. */
    public static void texts(View v, List<String> out) {
        // A view that is not VISIBLE is skipped together with its whole subtree, so no text from a
        // hidden or gone panel is collected.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only TextViews with non-empty text are added. Buttons and EditTexts extend TextView, so
        // their labels and contents are collected too.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        // Children are visited depth-first in child-index order, so the list follows the layout
        // tree.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Opens each screen the SDK started and prints its class and texts. */
    private static void screens(Activity game) throws Exception {
        Intent next;
        // Each call pops one recorded Intent and returns null when none is left, which ends the
        // loop.
        while ((next = shadowOf(game).getNextStartedActivity()) != null) {
            // The component's class name is loaded by reflection and narrowed to Activity.
            // Robolectric can then build the screen with that same intent, so the screen reads its
            // own extras.
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // setup runs the screen through create, start, resume and visible, so its decor view
            // holds the inflated layout before the texts are read.
            Activity screen = Robolectric.buildActivity(cls, next).setup().get();
            // Idling runs any work that was posted to the main looper during setup before the
            // texts are collected.
            shadowOf(Looper.getMainLooper()).idle();
            List<String> out = new ArrayList<String>();
            texts(screen.getWindow().getDecorView(), out);
            // If the intent has a money extra, the amount is appended after the class name, read
            // as an int with 0 as the fallback. Any other screen gets an empty suffix.
            String money = next.hasExtra("money") ? " (money " + next.getIntExtra("money", 0) + " fen)" : "";
            say("screen: " + cls.getSimpleName() + money + " " + out);
        }
    }

    private static void toast() {
        // The looper is idled first so any posted work that shows a toast has run. The toast is
        // then cleared with reset so the next call cannot print it again.
        shadowOf(Looper.getMainLooper()).idle();
        if (ShadowToast.getTextOfLatestToast() != null) {
            say("toast: " + ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
    }

    @Test
    public void play() throws Exception {
        // The manifest path is relative to the working directory, so the example must be run from
        // the project root.
        StandInServer server = StandInServer.fromManifest(new File("src/main/AndroidManifest.xml"));
        say("stand-in server on " + server.baseUrl());
        try {
            say("game: login()");
            // setup runs onCreate, which initialises the SDK and calls login. The following
            // screens call prints the screen that login started.
            GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
            screens(game);

            say("game: updateGameRoleData(roleCreate)");
            RoleInfo role = new RoleInfo();
            role.serverId = "1";
            role.serverName = "一区";
            role.roleId = "1001";
            role.roleName = "勇者";
            role.roleLevel = "1";
            role.roleEvent = 1;
            // The callback argument is null, so no result comes back from this call. Only a toast
            // it may show gets printed.
            game.sdk.updateGameRoleData(game, role, null);
            toast();

            say("game: pay(6 元)");
            PayParam pay = new PayParam();
            // The amount is given as text. The amount the pay screen actually receives shows up in
            // the money extra that screens prints.
            pay.money = "6";
            pay.productName = "diamond60";
            pay.productDesc = "60钻石";
            pay.attach = "game-order-1";
            game.sdk.pay(game, pay, new OnPayCallback() {
                @Override
                public void paySuccess(int code, String msg) {
                    say("callback: paySuccess " + code + " " + msg);
                }

                @Override
                public void payError(int code, String msg) {
                    say("callback: payError " + code + " " + msg);
                }
            });
            // Prints the screen or screens that pay started.
            screens(game);

            say("game: logout()");
            game.sdk.logout(game);
            toast();
            say("game: onPause() onResume() onDestroy()");
            // These lifecycle calls go straight to the SDK rather than through Robolectric's
            // activity controller, so the game activity itself stays resumed.
            game.sdk.onPause(game);
            game.sdk.onResume(game);
            game.sdk.onDestroy(game);

            say("game: exit()");
            game.sdk.exit(game, null);
            // exit was called with a null callback. Its confirmation is read from Robolectric's
            // record of the most recently shown AlertDialog.
            AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
            // AlertDialog shows its message in the view with id android.R.id.message. The message
            // is printed together with the positive and negative button labels.
            say("dialog: " + ((TextView) exit.findViewById(android.R.id.message)).getText() + " ["
                    + exit.getButton(AlertDialog.BUTTON_POSITIVE).getText() + ", "
                    + exit.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
            // The negative button is tapped and the looper idled, so any work the click posts has
            // run before isFinishing is checked.
            exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            say("game: tapped 取消, still running: " + !game.isFinishing());
        } finally {
            // The server is stopped in finally, so it goes down even when a step throws.
            server.stop();
        }
    }
}
