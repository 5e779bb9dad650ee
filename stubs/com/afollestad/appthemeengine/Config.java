// Stand-in for the App Theme Engine library (not served): the colours of each theme key.
package com.afollestad.appthemeengine;

import android.content.Context;
import android.graphics.Color;

public final class Config {

    public static int accentColor(Context context, String key) {
        // A fixed colour for every key and context here, where the library reads the accent colour
        // stored for the key; the other colours here follow only whether the key is "dark_theme".
        return 0xFFFF9800;
    }

    public static int textColorPrimary(Context context, String key) {
        return "dark_theme".equals(key) ? Color.WHITE : Color.BLACK;
    }

    public static int textColorSecondary(Context context, String key) {
        return "dark_theme".equals(key) ? 0xB3FFFFFF : 0x8A000000;
    }

    static int backgroundColor(String key) {
        return "dark_theme".equals(key) ? 0xFF212121 : Color.WHITE;
    }
}
