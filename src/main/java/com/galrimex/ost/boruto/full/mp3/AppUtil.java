package com.galrimex.ost.boruto.full.mp3;

import android.content.Context;

/**
 * The app's name for the fallback share text.
 */
public final class AppUtil {

    private AppUtil() {
    }

    /** The string id of the app's label, 0 when the label is not a resource. */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The string with the given id, or the app's label when the id is 0. */
    public static String getAppName(Context context, int id) {
        if (id != 0) {
            return context.getString(id);
        }
        else {
            return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
        }
    }
}
