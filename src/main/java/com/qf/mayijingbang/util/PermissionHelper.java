/*
 * A small builder: with() starts a request, addPermission collects names, and request() asks the
 * system only for those not yet granted, all in one batch under code 100.
 */
package com.qf.mayijingbang.util;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the runtime permissions not yet granted.
 */
public class PermissionHelper {

    /**
     * The result comes back to the activity's onRequestPermissionsResult with this code.
     */
    private static final int REQUEST_CODE = 100;

    public static PermissionRequest with(Activity activity) {
        return new PermissionRequest(activity);
    }

    public static class PermissionRequest {

        private final Activity activity;
        private final List<String> permissions = new ArrayList<>();

        PermissionRequest(Activity activity) {
            this.activity = activity;
        }

        public PermissionRequest addPermission(String permission) {
            permissions.add(permission);
            return this;
        }

        public void request() {
            List<String> missing = new ArrayList<>();
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
            // When every permission is already granted no request is made, so
            // onRequestPermissionsResult is not called for this code.
            if (!missing.isEmpty()) {
                ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
            }
        }
    }
}
