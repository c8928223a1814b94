package cn.drabeto.sdk.floatwindow;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs while the float ball is on. Holds the game's context and the user center's state.
 */
public class FloatWindowService extends Service {
    /** The game's activity: the ball and the popup notice show over it. */
    public static Context gameContext;
    /** True while the user center is open. */
    public static boolean userCenterShown = false;
    /** False while a tap on the ball may not open the user center. */
    public static boolean canOpenUserCenter = true;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        MyWindowManager.removeFloatBall();
        super.onDestroy();
    }
}
