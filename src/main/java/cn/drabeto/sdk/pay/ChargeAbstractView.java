package cn.drabeto.sdk.pay;

import android.view.View;

/**
 * A pane of the pay screen.
 */
public abstract class ChargeAbstractView {

    public abstract View createView();

    /** Binds the pane's controls once its views exist. */
    public abstract void activityCreated();
}
