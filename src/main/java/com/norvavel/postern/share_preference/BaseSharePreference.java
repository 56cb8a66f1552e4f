package com.norvavel.postern.share_preference;

import android.content.Context;
import android.content.SharedPreferences;

public  class BaseSharePreference {
    /**
     * Not final, so reassigning this redirects every later read and write in both classes to
     * another file; existing values stay behind in the old one.
     */
    static String PREFS_NAME = "proxy_config";

    public static SharedPreferences getAppPreferences(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app's user ID.
        SharedPreferences setting = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);

        return setting;
    }

    /**
     * 存储String数据类型
     *
     * @param context 上下文对象
     * @param obj     保存的key
     * @param value   保存的值
     */
    public static void setString(Context context, String obj, String value) {
        // Each setter opens its own editor, so every call is a separate synchronous write.
        // Batching several values means calling edit() once yourself.
        SharedPreferences mySharedPreferences = getAppPreferences(context);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putString(obj, value);
        // commit() blocks until the write hits disk. Its boolean result is ignored, so a failed
        // write goes unnoticed by callers.
        editor.commit();
    }

    /**
     * 存储boolean数据类型
     *
     * @param context 上下文对象
     * @param key     保存的key
     * @param value   保存的值
     */
    public static void setBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = getPreferenceEditor(context);
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * 存储Long数据类型
     *
     * @param context 上下文对象
     * @param key     保存的key
     * @param value   保存的值
     */
    public static void setLong(Context context, String key, long value) {
        android.content.SharedPreferences.Editor editor = getPreferenceEditor(context);
        editor.putLong(key, value);
        editor.commit();
    }

    /**
     * 存储Float数据类型
     *
     * @param context 上下文对象
     * @param key     保存的key
     * @param value   保存的值
     */
    public static void setFloat(Context context, String key, float value) {
        android.content.SharedPreferences.Editor editor = getPreferenceEditor(context);
        editor.putFloat(key, value);
        editor.commit();
    }

    /**
     * 存储int数据类型
     *
     * @param context 上下文对象
     * @param key     保存的key
     * @param value   保存的值
     */
    public static void setInt(Context context, String key, int value) {
        android.content.SharedPreferences.Editor editor = getPreferenceEditor(context);
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * 读取int
     *
     * @param context  上下文对象
     * @param key      key
     * @param defValue 默认值
     * @return Value
     */
    public static int getInt(Context context, String key, int defValue) {
        SharedPreferences spf = getAppPreferences(context);
        // Throws ClassCastException if the key was stored with another type. The default is
        // returned only when the key is absent.
        return spf.getInt(key, defValue);
    }

    /**
     * 读取Long
     *
     * @param context 上下文对象
     * @param key     key
     * @return Value
     */
    public static long getLong(Context context, String key, long defValue) {
        SharedPreferences spf = getAppPreferences(context);
        return spf.getLong(key, defValue);
    }

    /**
     * 读取Boolean
     *
     * @param context 上下文对象
     * @param key     key
     * @return Value
     */
    public static boolean getBoolean(Context context, String key, boolean defValue) {
        SharedPreferences spf = getAppPreferences(context);
        return spf.getBoolean(key, defValue);
    }

    /**
     * 读取Float
     *
     * @param context 上下文对象
     * @param key     key
     * @return Value
     */
    public static float getFloat(Context context, String key, float defValue) {
        SharedPreferences spf = getAppPreferences(context);
        return spf.getFloat(key, defValue);
    }

    /**
     * 读取String
     *
     * @param context 上下文对象
     * @param key     key
     * @return Value
     */
    public static String getString(Context context, String key, String defValue) {
        SharedPreferences spf = getAppPreferences(context);
        // A stored null or an absent key both fall back to defValue.
        return spf.getString(key, defValue);
    }

    /**
     * 获取编辑器
     */
    private static SharedPreferences.Editor getPreferenceEditor(Context context) {
        SharedPreferences spf = getAppPreferences(context);
        return spf.edit();
    }
}
