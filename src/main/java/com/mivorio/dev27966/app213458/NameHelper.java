package com.mivorio.dev27966.app213458;

import android.content.Context;

/**
 * The name the app is shown under, used in "listening to ..." texts. A screen keeps the
 * resource id of that name as its colour scheme: each variant of the app has its own name.
 */
public final class NameHelper {
    private NameHelper() {
    }

    /** The resource id of the app's name (its label), 0 when it has none. */
    public static int getColorScheme(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The name with the given id; for 0 or -1 the app's label as the system shows it. */
    public static String getName(Context context, int colorScheme) {
        if (colorScheme != 0 && colorScheme != -1) {
            return context.getString(colorScheme);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
