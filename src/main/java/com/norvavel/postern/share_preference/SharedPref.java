/*
 * Stores and reads proxy settings, login details and first-run state, each under its own fixed key
 * in the shared "proxy_config" preferences file via BaseSharePreference. Each setter writes one
 * value through commit, so the value is saved before it returns, and the matching getter gives a
 * fixed default when the key is absent.
 */
package com.norvavel.postern.share_preference;

import android.content.Context;

public  class SharedPref {
    //是否第一次初始化
    public static void setFirst(Context context, boolean value) {
        BaseSharePreference.setBoolean(context, "proxy_first", value);
    }

    public static boolean getFirst(Context context) {
        // Returns false until setFirst has stored a value, so a fresh install and an explicit
        // false read the same.
        return BaseSharePreference.getBoolean(context, "proxy_first", false);
    }

    //用户名
    public static void setUName(Context context, String value) {
        BaseSharePreference.setString(context, "proxy_uname", value);
    }

    public static String getUName(Context context) {
        // The empty-string default means callers cannot tell an unset name from one saved as "".
        return BaseSharePreference.getString(context, "proxy_uname", "");
    }

    //密码
    public static void setUPass(Context context, String value) {
        BaseSharePreference.setString(context, "proxy_upass", value);
    }

    public static String getUPass(Context context) {
        return BaseSharePreference.getString(context, "proxy_upass", "");
    }

    //代理地区
    public static void setCountry(Context context, String value) {
        BaseSharePreference.setString(context, "proxy_country", value);
    }

    public static String getCountry(Context context) {
        return BaseSharePreference.getString(context, "proxy_country", "");
    }

    //超时时间
    public static void setTimeOut(Context context, String value) {
        BaseSharePreference.setString(context, "proxy_timeout", value);
    }

    public static String getTimeOut(Context context) {
        // The timeout is kept as a String, not a number, so callers must parse it; "5" is returned
        // when nothing has been saved.
        return BaseSharePreference.getString(context, "proxy_timeout", "5");
    }

    //城市code
    public static void setCityCode(Context context, String value) {
        BaseSharePreference.setString(context, "proxy_citycode", value);
    }

    public static String getCityCode(Context context) {
        return BaseSharePreference.getString(context, "proxy_citycode", "");
    }

    //出口ip
    public static void setSelfip(Context context, String value) {
        BaseSharePreference.setString(context, "proxy_selfip", value);
    }

    public static String getSelfip(Context context) {
        return BaseSharePreference.getString(context, "proxy_selfip", "");
    }

    //ip类型
    public static void setIpTypePosition(Context context, int value) {
        BaseSharePreference.setInt(context, "proxy_iptype_pos", value);
    }

    public static int getIpTypePosition(Context context) {
        // Returns 0 when unset, the same as a stored 0, so position 0 doubles as the default
        // choice.
        return BaseSharePreference.getInt(context, "proxy_iptype_pos", 0);
    }

    //ip精准度
    public static void setIpAccuratePosition(Context context, int value) {
        BaseSharePreference.setInt(context, "proxy_ipaccurate_pos", value);
    }

    public static int getIpAccuratePosition(Context context) {
        return BaseSharePreference.getInt(context, "proxy_ipaccurate_pos", 0);
    }

    //是否自动获取ip
    public static void setAutoGetIp(Context context, boolean value) {
        BaseSharePreference.setBoolean(context, "proxy_auto_get_ip", value);
    }

    public static boolean getAutoGetIp(Context context) {
        // Automatic IP fetching reads as off until setAutoGetIp stores true.
        return BaseSharePreference.getBoolean(context, "proxy_auto_get_ip", false);
    }



}
