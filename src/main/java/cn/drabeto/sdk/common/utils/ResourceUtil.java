/*
 * Reads a string resource by id. An unknown id makes getString throw Resources.NotFoundException.
 */
package cn.drabeto.sdk.common.utils;

import android.content.Context;

public class ResourceUtil {

    public static String getStringFromRes(Context context, int id) {
        return context.getResources().getString(id);
    }
}
