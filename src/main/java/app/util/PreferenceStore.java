/*
 * Reads and writes long and string values in one private SharedPreferences file, and createDefault
 * opens the one named "basic_main_sp". Each put opens its own editor and calls apply. New values
 * are visible in memory immediately, while the disk write happens asynchronously.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {
    public final SharedPreferences prefs;

    public PreferenceStore(Context context, String spName) {
        prefs = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
    }

    public long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    public void putLong(String key, long value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.apply();
    }


    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }


    public static PreferenceStore createDefault(Context context) {
        return new PreferenceStore(context, "basic_main_sp");
    }

    public void putString(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }
}
