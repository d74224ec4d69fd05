/*
 * Stand-in for the ad service the screens show content ads from; not part of the app's own code.
 * It makes no network calls and leaves the ad container as it is (the screens' layouts keep it
 * empty). Compiled with the app: stubs/ads is an extra main source root (pom.xml).
 */
package com.mivorio.dev27966.app213458;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {
    private AdHelper() {
    }

    /** Would load a content ad into the container; the stand-in leaves it as it is. */
    public static void load(Activity activity, LinearLayout container) {
    }

    /** Would resume the ads after the screen comes back; the stand-in has none. */
    public static void resume() {
    }
}
