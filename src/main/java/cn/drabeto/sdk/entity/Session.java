package cn.drabeto.sdk.entity;

import android.content.Context;

import cn.drabeto.sdk.utils.CommMessage;

/**
 * The login session: clearing it forgets the logged-in account.
 */
public class Session {

    public static void clear(Context context) {
        GuildBaseInfo.getInstance().clearLogMap();
        GuildBaseInfo.isGuildLogin = false;
        CommMessage.havedlogin = false;
    }
}
