/*
 * Filters the requested permissions down to those not yet granted and asks only for those. It
 * remembers the request code so that the later result is matched to its own request and turned
 * into a single toast.
 */
package com.elbelix.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {

    /**
     * Asks for the permissions that are not granted yet, and tells the user which ones were
     * refused when the answer comes back.
     */
    public static class PermissionTool {
        /**
         * Stays -1 until a request is actually made; a call where everything is already granted
         * leaves it unchanged.
         */
        private int requestCode = -1;

        public void requestPermissions(Activity activity, String[] permissions, int requestCode) {
            List<String> missing = new ArrayList<>();
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
            if (!missing.isEmpty()) {
                this.requestCode = requestCode;
                ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
            }
        }

        public void onRequestPermissionResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
            // Results for other request codes belong to other callers and are ignored.
            if (requestCode != this.requestCode) {
                return;
            }
            StringBuilder refused = new StringBuilder();
            // Bounded by both arrays, so an empty answer, as the platform gives for an interrupted
            // request, shows no toast.
            for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    if (refused.length() > 0) {
                        refused.append("、");
                    }
                    // Keeps the part after the last dot, e.g.
                    // android.permission.ACCESS_FINE_LOCATION becomes ACCESS_FINE_LOCATION.
                    refused.append(permissions[i].substring(permissions[i].lastIndexOf('.') + 1));
                }
            }
            if (refused.length() > 0) {
                Toast.makeText(activity, "以下权限被拒绝：" + refused, Toast.LENGTH_LONG).show();
            }
        }
    }
}
