/*
 * Shows a confirmation with delete and cancel buttons; cancel only closes it, and the stored
 * action runs only when the user confirms.
 */
package cn.drabeto.sdk.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import cn.drabeto.sdk.login.view.RealMainCompleteView;

/**
 * Asks before a saved account is removed from a drop-down. Type 3 is the real-name screen's,
 * which deletes through RealMainCompleteView.deleteUser; the others call their DeleteCallback.
 */
public class DeleteUserDialog {
    /**
     * Consulted only when no callback was given, so LoginView, which passes type 2 with a
     * callback, never reaches it.
     */
    public static final int TYPE_REAL_MAIN = 3;

    public interface DeleteCallback {
        void onDelete();
    }

    private final Activity activity;
    private final int type;
    private final DeleteCallback callback;

    public DeleteUserDialog(Activity activity, int type, DeleteCallback callback) {
        this.activity = activity;
        this.type = type;
        this.callback = callback;
    }

    /**
     * Without a callback, a confirmed delete does something only for TYPE_REAL_MAIN.
     */
    public DeleteUserDialog(Activity activity, int type) {
        this(activity, type, null);
    }

    public void show() {
        new AlertDialog.Builder(activity)
                .setMessage("确定删除该账号记录吗？")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A callback wins over the type: type 3 with a callback still runs the
                        // callback, and any other type without one does nothing.
                        if (callback != null) {
                            callback.onDelete();
                        } else if (type == TYPE_REAL_MAIN) {
                            // Acts on whatever instance RealMainCompleteView.current holds at the
                            // moment of the tap.
                            RealMainCompleteView.deleteUser(RealMainCompleteView.current);
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
