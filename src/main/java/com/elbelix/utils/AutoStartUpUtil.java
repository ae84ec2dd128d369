/*
 * Picks a settings screen from the device maker's name and starts it for a result under
 * REQUEST_CODE. The host activity must then pass the returned result code to onActivityResult,
 * which forwards it to the callback. The activity and callback are fixed at construction, so one
 * instance can serve repeated openings.
 */
package com.elbelix.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;

/**
 * Opens the phone maker's auto-start settings screen for the activity it is made for, or the app's
 * details screen where no maker's screen is known or none resolves, and hands the result code of
 * that screen to the callback it was made with.
 */
public class AutoStartUpUtil {
    /**
     * The host activity's onActivityResult must recognise this code and call onActivityResult
     * here; this class never checks the request code itself.
     */
    public static final int REQUEST_CODE = 1002;

    public interface Callback {
        void onResult(int resultCode);
    }

    private final Activity activity;
    private final Callback callback;

    public AutoStartUpUtil(Activity activity, Callback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void openAutoStartSettings() {
        Intent intent = makerIntent();
        // A known maker whose screen is not installed fails to resolve and falls back here too,
        // instead of starting an intent nothing answers.
        if (intent == null || activity.getPackageManager().resolveActivity(intent, 0) == null) {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName()));
        }
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    private static Intent makerIntent() {
        String pkg;
        String cls;
        // Lower-cased with Locale.ROOT so that a device locale such as Turkish cannot change the
        // letters being matched; a mixed-case maker name still reaches its case.
        switch (Build.MANUFACTURER.toLowerCase(Locale.ROOT)) {
            case "xiaomi":
                pkg = "com.miui.securitycenter";
                cls = "com.miui.permcenter.autostart.AutoStartManagementActivity";
                break;
            // Both names share one screen.
            case "huawei":
            case "honor":
                pkg = "com.huawei.systemmanager";
                cls = "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity";
                break;
            case "oppo":
                pkg = "com.coloros.safecenter";
                cls = "com.coloros.safecenter.permission.startup.StartupAppListActivity";
                break;
            case "vivo":
                pkg = "com.vivo.permissionmanager";
                cls = "com.vivo.permissionmanager.activity.BgStartUpManagerActivity";
                break;
            case "meizu":
                pkg = "com.meizu.safe";
                cls = "com.meizu.safe.permission.SmartBGActivity";
                break;
            // Any other maker gets null, which openAutoStartSettings turns into the app details
            // screen.
            default:
                return null;
        }
        return new Intent().setComponent(new ComponentName(pkg, cls));
    }

    public void onActivityResult(int resultCode) {
        callback.onResult(resultCode);
    }
}
