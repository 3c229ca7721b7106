/*
 * Runs a SafetyNet attestation for a caller-supplied nonce and reports back through a two-method
 * listener. It first resolves the "google_api_key" string resource and checks that Google Play
 * services are available. Each missing prerequisite is reported through onFailed, followed by a
 * return. Otherwise it starts the attestation task and attaches success and failure listeners tied
 * to the current Unity activity.
 */
package com.valtavik.utils;

import android.app.Activity;
import android.content.res.Resources;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.Task;
import com.unity3d.player.UnityPlayer;

import java.nio.charset.StandardCharsets;

public class SafetyNetHelper {
    public interface Listener {
        void onSucceed(String response);
        void onFailed(String message);
    }

    public static void attest(String nonce, final Listener listener) {
        final Activity activity = UnityPlayer.currentActivity;
        // Encoded as US-ASCII, so characters outside that range are replaced rather than kept as
        // given.
        final byte[] nonceBytes = nonce.getBytes(StandardCharsets.US_ASCII);
        final String packageName = activity.getPackageName();
        final Resources resources = activity.getResources();
        final int id = resources.getIdentifier("google_api_key", "string", packageName);
        // Each failure path checks the listener for null, so a null listener turns the early exits
        // into silent returns.
        if (id == 0) {
            if (listener != null) {
                listener.onFailed("google_api_key not found");
            }
            return;
        }
        String googleAPIKey = resources.getString(id);
        if (googleAPIKey.isEmpty()) {
            if (listener != null) {
                listener.onFailed("google_api_key is empty");
            }
            return;
        }

        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (listener != null) {
                listener.onFailed("GooglePlayServices not available, code " + resultCode);
            }
            return;
        }

        // Listeners registered with an activity are removed when that activity stops, so a result
        // arriving after that is not delivered.
        Task<SafetyNetApi.AttestationResponse> task = SafetyNet.getClient(activity).attest(nonceBytes, googleAPIKey);
        task.addOnSuccessListener(activity, new AttestationSuccessListener(listener));
        task.addOnFailureListener(activity, new AttestationFailureListener(listener));
    }
}
