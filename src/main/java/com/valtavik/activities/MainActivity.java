/*
 * The Unity activity and the app's start. It shows the Unity player as its content, which makes
 * it UnityPlayer.currentActivity, holds the PermissionManager that runtime permission requests go
 * through, and forwards the system's permission results to it.
 */
package com.valtavik.activities;

import android.app.Activity;
import android.os.Bundle;

import com.valtavik.utils.PermissionManager;
import com.unity3d.player.UnityPlayer;

public class MainActivity extends Activity {
    private UnityPlayer unityPlayer;
    private PermissionManager permissionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        unityPlayer = new UnityPlayer(this);
        permissionManager = new PermissionManager(this);
        setContentView(unityPlayer);
        unityPlayer.requestFocus();
    }

    public PermissionManager getPermissionManager() {
        return permissionManager;
    }

    public void requestFocusToPlayer() {
        unityPlayer.requestFocus();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionManager.onRequestPermissionsResult(requestCode, permissions);
    }
}
