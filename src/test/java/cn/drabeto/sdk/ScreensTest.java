/*
 * Checks that two SDK screens build under Robolectric with the expected content. Each test runs
 * startServer only for its reset of SDK singletons and static flags, then inits FancyManager on a
 * plain host activity. The login test gathers the texts of the login screen's views and looks for
 * 登录. The pay test follows GuildPayActivity.start's intent into the pay activity and reads the
 * first four payment names from its list.
 */
package cn.drabeto.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import cn.drabeto.sdk.login.LoginViewActivity;
import cn.drabeto.sdk.pay.GuildPayActivity;
import cn.drabeto.example.GameExample;
import cn.drabeto.sdk.pay.entity.ChargeListsResultEntity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void loginActivityShowsTheLoginScreen() throws Exception {
        // Only startServer's reset of SDK state is kept; the server itself is stopped at once.
        TestSupport.startServer().stop();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        FancyManager.getInstance().init(game, "1001", "dm-login-key", null);
        LoginViewActivity login = Robolectric.buildActivity(LoginViewActivity.class).setup().get();
        List<String> texts = new ArrayList<String>();
        GameExample.texts(login.getWindow().getDecorView(), texts);
        assertTrue(texts.contains("登录"));
    }

    @Test
    public void payActivityListsTheFourMethods() throws Exception {
        TestSupport.startServer().stop();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        FancyManager.getInstance().init(game, "1001", "dm-login-key", null);
        // Robolectric records the intent that start launches without running it, so the intent is
        // taken from the host's shadow and built into GuildPayActivity.
        GuildPayActivity.start(game, "p1", 600, "钻石", "order", "cp", null);
        Intent started = Shadows.shadowOf(game).getNextStartedActivity();
        GuildPayActivity pay = Robolectric.buildActivity(GuildPayActivity.class, started).setup().get();
        ListView list = TestSupport.find(pay, "guild_paylist");
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            names.append(((ChargeListsResultEntity) list.getAdapter().getItem(i)).getPaymentName()).append(' ');
        }
        // Each of the four names is followed by one space, so the joined string ends in a space.
        assertEquals("支付宝 支付宝扫码 微信 微信扫码 ", names.toString());
    }
}
