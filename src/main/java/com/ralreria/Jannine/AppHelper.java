package com.ralreria.Jannine;

import android.content.Context;

/**
 * The app's name for texts such as "listening to ...".
 */
public final class AppHelper {
    private AppHelper() {
    }

    /** The resource id of the app's label, which getAppName takes. */
    public static int getDefaultAccentColor(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int labelResId) {
        // A zero id, as for a label given as a plain string, falls back to the label the package
        // manager loads.
        return labelResId != 0 ? context.getString(labelResId)
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
