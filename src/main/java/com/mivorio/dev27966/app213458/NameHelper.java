/*
 * Resolves the app's display name from the manifest label, falling back to the label the system
 * loads when no resource id is given.
 */
package com.mivorio.dev27966.app213458;

import android.content.Context;

/**
 * The name the app is shown under, used in "listening to ..." texts. A screen keeps the
 * resource id of that name: each variant of the app has its own name.
 */
public final class NameHelper {
    private NameHelper() {
    }

    /** The resource id of the app's name (its label), 0 when it has none. */
    public static int getAppNameId(Context context) {
        // labelRes is 0 when the manifest label is a literal string rather than a resource.
        return context.getApplicationInfo().labelRes;
    }

    /** The name with the given id; for 0 or -1 the app's label as the system shows it. */
    public static String getName(Context context, int labelRes) {
        if (labelRes != 0 && labelRes != -1) {
            return context.getString(labelRes);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
