package cn.drabeto.sdk.baseview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A screen of the login flow: its layout inflated into this view, pushed on the activity's stack.
 */
public class BaseView extends LinearLayout implements View.OnClickListener {
    /** A screen with a view id ends the login flow when back is pressed on it. */
    public String viewId = null;

    public BaseView(Context context, int layoutId) {
        super(context);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(layoutId, this, true);
    }

    public BaseView(Context context) {
        super(context);
    }

    /** Stops the screen's running request. */
    public void stopSyncTask(boolean interrupt) {
    }

    @Override
    public void onClick(View v) {
    }
}
