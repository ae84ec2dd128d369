// Stand-in for the settings of Tencent's push SDK (not served here): keeps what it is given in the
// app's "tpush" preferences; the badge count is kept there as "badgeNum".
package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;

public class XGPushConfig {

    static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences("tpush", Context.MODE_PRIVATE);
    }

    private static void put(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    private static void put(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).apply();
    }

    /**
     * Only stores the flag here, while Tencent's SDK uses it to turn on its debug logging.
     */
    public static void enableDebug(Context context, boolean debug) {
        put(context, "debug", debug);
    }

    public static void setOppoPushAppId(Context context, String appId) {
        put(context, "oppoAppId", appId);
    }

    public static void setOppoPushAppKey(Context context, String appKey) {
        put(context, "oppoAppKey", appKey);
    }

    public static void setMzPushAppId(Context context, String appId) {
        put(context, "mzAppId", appId);
    }

    public static void setMzPushAppKey(Context context, String appKey) {
        put(context, "mzAppKey", appKey);
    }

    public static void setMiPushAppId(Context context, String appId) {
        put(context, "miAppId", appId);
    }

    public static void setMiPushAppKey(Context context, String appKey) {
        put(context, "miAppKey", appKey);
    }

    public static void enableOtherPush(Context context, boolean enable) {
        put(context, "otherPush", enable);
    }

    /**
     * Only writes zero to the stored count, while Tencent's SDK also clears the launcher badge.
     */
    public static void resetBadgeNum(Context context) {
        preferences(context).edit().putInt("badgeNum", 0).apply();
    }
}
