// Stand-in for the App Theme Engine library (not served): paints an activity from a theme key.
package com.afollestad.appthemeengine;

import android.app.Activity;

public final class ATE {

    public static void apply(Activity activity, String key) {
        // Only the window background is painted here, unlike the library, which also colours the
        // status bar and toolbar from the key's settings.
        activity.getWindow().getDecorView().setBackgroundColor(Config.backgroundColor(key));
    }
}
