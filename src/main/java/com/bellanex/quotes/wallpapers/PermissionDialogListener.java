/*
 * Handles the storage-permission rationale dialog shown by Gallery126542: OK requests
 * WRITE_EXTERNAL_STORAGE under the activity's permissionRequestCode so the result reaches its
 * onRequestPermissionsResult, while Cancel does nothing.
 */
package com.bellanex.quotes.wallpapers;

import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

final class PermissionDialogListener implements DialogInterface.OnClickListener {
    final Gallery126542 activity;

    PermissionDialogListener(Gallery126542 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, final int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(activity, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, activity.permissionRequestCode);
                break;
        }
    }
}
