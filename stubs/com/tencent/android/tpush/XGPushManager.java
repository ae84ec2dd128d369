// Stand-in for the registration of Tencent's push SDK and its push server (neither can be had
// here): the device token is made once on this device, kept, and handed back on every register.
package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class XGPushManager {

    public static void registerPush(Context context, XGIOperateCallback callback) {
        SharedPreferences preferences = XGPushConfig.preferences(context);
        String token = preferences.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("token", token).commit();
        }
        // This stub calls back before returning, while the real SDK answers later from its server.
        callback.onSuccess(token, 0);
    }
}
