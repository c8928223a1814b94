/*
 * Opens a plain list dialog of the given amounts; tapping a row writes that row's text into the
 * target view, and the dialog closes as AlertDialog item lists do.
 */
package cn.drabeto.sdk.pay.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import java.util.List;

/**
 * Lets the player pick one of the amounts; the pick is shown in the given text view.
 */
public class AmountDialogHelper {
    private final Activity activity;
    private final List<String> amounts;
    private final TextView target;

    public AmountDialogHelper(Activity activity, List<String> amounts, TextView target) {
        this.activity = activity;
        this.amounts = amounts;
        this.target = target;
    }

    public void show() {
        // A fresh array is made on each show, so the click reads the same items that the dialog
        // listed.
        final String[] items = amounts.toArray(new String[0]);
        new AlertDialog.Builder(activity).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped row's index into items.
                target.setText(items[which]);
            }
        }).show();
    }
}
