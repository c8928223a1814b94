/*
 * Handles download-complete broadcasts only for ids registered through addDownloadId. For each one
 * it opens the system installer for the downloaded file, as a new task with read permission on the
 * file's URI.
 */
package cn.drabeto.sdk.floatwindow;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Opens the installer for a finished APK download that the user center started.
 */
public class DownUpdateBroadcastReceiver extends BroadcastReceiver {
    /**
     * The set is synchronized because addDownloadId and onReceive may run on different threads.
     */
    private static final Set<Long> APK_IDS = Collections.synchronizedSet(new HashSet<Long>());

    public static void addDownloadId(long id) {
        APK_IDS.add(id);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            return;
        }
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        // remove returns false for an unknown id, including -1 when the extra is missing, so
        // downloads that were not registered are ignored. Each id is removed on first handling, so
        // a repeated broadcast does nothing.
        if (!APK_IDS.remove(id)) {
            return;
        }
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri apk = dm.getUriForDownloadedFile(id);
        // A download that did not succeed gives a null URI and stops here. Its id is already
        // removed, so it is not handled again.
        if (apk == null) {
            return;
        }
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(apk, "application/vnd.android.package-archive");
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(install);
    }
}
