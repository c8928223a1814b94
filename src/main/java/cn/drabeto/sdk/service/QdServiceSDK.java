/*
 * Opens the customer service chat URL, read from the DM_SERVICE_URL meta setting, in
 * FloatWindowActivityDetail with the script bridge turned on.
 */
package cn.drabeto.sdk.service;

import android.content.Context;
import android.content.Intent;

import cn.drabeto.sdk.entity.GuildBaseInfo;
import cn.drabeto.sdk.floatwindow.FloatWindowActivityDetail;

/**
 * Customer service: the H5 chat page, whose script reaches the app through QdJSLinker.
 */
public class QdServiceSDK {

    public void startChatPage(Context context) {
        Intent intent = new Intent(context, FloatWindowActivityDetail.class);
        intent.putExtra(FloatWindowActivityDetail.EXTRA_URL, GuildBaseInfo.getInstance().getMetaUrl("DM_SERVICE_URL"));
        intent.putExtra(FloatWindowActivityDetail.EXTRA_JS_LINKER, true);
        // Needed because the caller may pass a non-Activity context, such as the base context that
        // ResetPassView passes.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
