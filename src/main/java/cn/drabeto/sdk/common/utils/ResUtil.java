/*
 * Resolves resource ids by name and type with getIdentifier in the context's package, one thin
 * getter per resource type. Each getter returns 0 when no resource has that name.
 */
package cn.drabeto.sdk.common.utils;

import android.content.Context;

/**
 * Looks resources up by name in the host app's package, so the SDK needs no R class.
 */
public class ResUtil {

    private static int get(Context context, String name, String type) {
        // The package is the context's own, so names are resolved in the host app's resources. For
        // example, getLayoutId(ctx, "guild_waiting_dialog") looks up layout/guild_waiting_dialog.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getId(Context context, String name) {
        return get(context, name, "id");
    }

    public static int getLayoutId(Context context, String name) {
        return get(context, name, "layout");
    }

    public static int getDrawableId(Context context, String name) {
        return get(context, name, "drawable");
    }

    public static int getStringId(Context context, String name) {
        return get(context, name, "string");
    }

    public static int getStyleId(Context context, String name) {
        return get(context, name, "style");
    }

    public static int getAnimId(Context context, String name) {
        return get(context, name, "anim");
    }
}
