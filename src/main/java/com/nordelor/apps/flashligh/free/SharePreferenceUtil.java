/*
 * Stores booleans and ints under string keys in one private preferences file, "ivy_cool", that
 * every method opens. Missing keys read as false or 0.
 */
package com.nordelor.apps.flashligh.free;

import android.content.Context;
import android.content.SharedPreferences;

public class SharePreferenceUtil {

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("ivy_cool", Context.MODE_PRIVATE);
    }

    public static void saveState(Context context, String key, boolean state) {
        // apply() commits in the background, but a read made straight after still sees the new
        // value.
        getPreferences(context).edit().putBoolean(key, state).apply();
    }

    public static boolean getState(Context context, String key) {
        return getPreferences(context).getBoolean(key, false);
    }

    public static void saveInt(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    // 未保存时为0: 透明着色不改变图片
    public static int getInt(Context context, String key) {
        return getPreferences(context).getInt(key, 0);
    }
}
