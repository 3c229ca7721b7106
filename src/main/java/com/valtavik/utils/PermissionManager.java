/*
 * Bridges Android runtime permission requests to callers that name permissions by integer id and
 * receive the outcome as an int state (0 undetermined, 1 denied, 2 granted). A request adds the
 * listener to a per-permission list, then either asks the system or, if the check already reports
 * PERMISSION_GRANTED, answers at once. The host activity must forward the system result to
 * onRequestPermissionsResult, which computes the state, marks the permission as asked in shared
 * preferences, and notifies and drops every queued listener. That stored "asked before" flag lets
 * getPermissionState tell a refused permission apart from one never requested.
 */
package com.valtavik.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionManager {

    /**
     * Listeners receive getValue() as a plain int, not the enum, so these numbers are the
     * contract. PermissionListener turns GRANTED's value into true.
     */
    private enum PermissionState {
        UNDETERMINED(0),
        DENIED(1),
        GRANTED(2);

        private final int value;

        PermissionState(int value) {
            this.value = value;
        }

        private int getValue() {
            return value;
        }
    }

    /**
     * Maps caller ids to Android permission strings. NONE is the fallback for any unknown id.
     */
    public enum PermissionType {
        NONE(-1, ""),
        MICROPHONE(0, android.Manifest.permission.RECORD_AUDIO);

        private final int id;
        private final String permission;

        PermissionType(int id, String permission) {
            this.id = id;
            this.permission = permission;
        }

        private int getId() {
            return this.id;
        }

        private String getPermission() {
            return this.permission;
        }

        /**
         * Linear search by id. An id with no match, such as 5, yields NONE rather than null, so
         * callers always get a constant back.
         */
        public static PermissionType fromInt(int id) {
            PermissionType[] values = values();
            for (PermissionType item : values) {
                if (item.getId() == id) {
                    return item;
                }
            }

            return NONE;
        }
    }

    /**
     * Receives one of the PermissionState int values.
     */
    public interface IPermissionListener {
        void onSuccess(int state); //Granted: Equal PermissionState.GRANTED
    }

    /**
     * Every request uses this one code, and onRequestPermissionsResult ignores results carrying
     * any other code.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 1;

    private final Activity activity;
    /**
     * Listeners waiting on each permission name. Several requests for the same permission made
     * before the result arrives share one list, and the list is removed once it has been notified.
     */
    private final Map<String, List<IPermissionListener>> listenersByPermission;

    public PermissionManager(Activity activity) {
        this.activity = activity;
        this.listenersByPermission = new HashMap<>();
    }

    //Check Permission at AndroidSettings
    //Denied - Settings each Permission Denied
    //Undetermined - Not setting each Permission Denied
    private int getPermissionState(String permission) {
        // Three-way decision when the check does not return PERMISSION_GRANTED. If no rationale is
        // to be shown and the preference flag is already cleared, the state is DENIED. If a
        // rationale is to be shown, or the permission was never through a result, the state is
        // UNDETERMINED. A granted check gives GRANTED.
        if(ContextCompat.checkSelfPermission(this.activity, permission) != PackageManager.PERMISSION_GRANTED) {
            if(!ActivityCompat.shouldShowRequestPermissionRationale(this.activity, permission)) {
                // Before any request, shouldShowRequestPermissionRationale is false too. The flag
                // still defaults to true, so a permission that was never asked reports
                // UNDETERMINED rather than DENIED.
                if(!isFirstRequest(this.activity, permission)) {
                    return PermissionState.DENIED.getValue();
                }
                else {
                    return PermissionState.UNDETERMINED.getValue();
                }
            }
            else {
                return PermissionState.UNDETERMINED.getValue();
            }
        }
        else {
            return PermissionState.GRANTED.getValue();
        }
    }

    /**
     * Returns the raw PermissionState value for a PermissionType id. For example, id 0 checks
     * RECORD_AUDIO.
     */
    public int checkPermissionGranted(int managedPermission) {
        String permission = PermissionType.fromInt(managedPermission).getPermission();
        return getPermissionState(permission);
    }

    // Callback from Application
    public void onRequestPermissionsResult(int requestCode, String[] permissions) {
        // Results with another request code are skipped entirely, and their listeners stay queued.
        if(requestCode == PERMISSIONS_REQUEST_CODE) {
            for(String permissionName : permissions) {

                //Check Permission
                int state = getPermissionState(permissionName);

                // The state is computed before the flag is cleared. So on the very first result, a
                // denial with no rationale still reports UNDETERMINED, while later checks of the
                // same permission report DENIED.
                resetPermissionFlag(this.activity, permissionName);
                // Every listener queued for this permission receives the same state, and null
                // entries are skipped.
                for(IPermissionListener handle : listenersByPermission.get(permissionName)) {
                    if(handle != null) {
                        handle.onSuccess(state);
                    }
                }

                // Removing the list means a later request for this permission starts a fresh one.
                listenersByPermission.remove(permissionName);
            }
        }
    }

    //Open Permission Settings Application
    public void openPermissionAppSettings() {
        // Opens the system app-details screen for the package of UnityPlayer.currentActivity, not
        // of the activity held here. It starts as a new task so the user can change permissions by
        // hand.
        Uri packageUri = Uri.parse("package:" + UnityPlayer.currentActivity.getPackageName());
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        UnityPlayer.currentActivity.startActivity(intent);
    }

    /**
     * Resolves the id through PermissionType.fromInt and delegates to the string overload.
     */
    public void requestPermission(int managedPermission, IPermissionListener handle) {
        String permission = PermissionType.fromInt(managedPermission).getPermission();
        requestPermission(permission, handle);
    }

    // Request permission to enable manipulation of permissions checks in unity code.
    public void requestPermission(String permissionName, IPermissionListener handle) {
        Log.d("[PermissionManager] Request permission: " + permissionName);

        // Runtime permissions exist only from API level 23
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // On these levels the listener is answered at once with GRANTED and is never queued,
            // so no system dialog or result callback follows.
            Log.d("[PermissionManager] Permission \"" + permissionName + "\" granted.");
            handle.onSuccess(PermissionState.GRANTED.getValue());
            return;
        }

        List<IPermissionListener> list;

        // Reuses the pending list if a request for the same permission is already waiting, so one
        // system result answers all of them.
        if(listenersByPermission.containsKey(permissionName)) {
            list = listenersByPermission.get(permissionName);
        }
        else {
            list = new ArrayList<>();
            listenersByPermission.put(permissionName, list);
        }

        // The listener is queued before dispatch so it is present when onRequestPermissionsResult
        // looks the permission up.
        list.add(handle);

        // Check self permission
        dispatchRequest(permissionName);
    }

    /**
     * Either asks the system, with the answer arriving later through onRequestPermissionsResult,
     * or, when the check already returns PERMISSION_GRANTED, answers every handle pending for the
     * permission, the one just queued among them, and removes the list.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void dispatchRequest(String permissionName) {
        if(ContextCompat.checkSelfPermission(this.activity, permissionName) != PackageManager.PERMISSION_GRANTED) {
            //Request Permission
            ActivityCompat.requestPermissions(
                    this.activity,
                    new String[] { permissionName },
                    PERMISSIONS_REQUEST_CODE);
        }
        else {
            Log.d("[PermissionManager] Permission \"" + permissionName + "\" granted.");
            // Listeners queued by earlier requests for the permission are answered too.
            for(IPermissionListener queued : listenersByPermission.remove(permissionName)) {
                if(queued != null) {
                    queued.onSuccess(PermissionState.GRANTED.getValue());
                }
            }
        }
    }


    /// Permission Setting Preferences Control

    private static boolean isFirstRequest(Activity activity, String permission) {
        // Flags live in the private "preference_permission" file, keyed by permission name. A
        // missing key defaults to true, meaning the permission has not yet been through a request
        // result.
        SharedPreferences preferences = activity.getSharedPreferences("preference_permission", Context.MODE_PRIVATE);
        return preferences.getBoolean(permission, true);
    }

    private static void resetPermissionFlag(Activity activity, String permission) {
        SharedPreferences preferences = activity.getSharedPreferences("preference_permission", Context.MODE_PRIVATE);
        // Written asynchronously with apply(). Nothing in this code sets the key back to true.
        preferences.edit().putBoolean(permission, false).apply();
    }

    //Utility
    public static abstract class PermissionListener implements IPermissionListener {

        /**
         * Adapts the int state to a boolean. Only GRANTED (2) gives true, so DENIED and
         * UNDETERMINED both arrive as false.
         */
        @Override
        public void onSuccess(int state) {
            onSuccess(state == PermissionState.GRANTED.getValue());
        }

        public abstract void onSuccess(boolean granted);
    }
}
