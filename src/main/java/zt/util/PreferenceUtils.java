/*
 * Reads and writes string values in the app's private "splash" preferences.
 */
package zt.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtils {
    public static String getString(Context context, String key) {
        // An unset key reads as "", which callers test with length or equals.
        return preferences(context).getString(key, "");
    }

    public static void putString(Context context, String key, String value) {
        // apply saves in the background, but a following getString already sees the value.
        preferences(context).edit().putString(key, value).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("splash", Context.MODE_PRIVATE);
    }
}
