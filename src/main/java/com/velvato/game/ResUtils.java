package com.velvato.game;

import android.content.Context;

public class ResUtils {
    /**
     * The id of the string resource with this name in the app's own package, 0 when there is none.
     */
    public static int getStringResIDByName(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }
}
