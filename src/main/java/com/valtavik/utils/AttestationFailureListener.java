/*
 * Passes the message of a failed SafetyNet attestation to SafetyNetHelper's listener, if any.
 */
package com.valtavik.utils;

import com.google.android.gms.tasks.OnFailureListener;

public class AttestationFailureListener implements OnFailureListener {
    private final SafetyNetHelper.Listener listener;

    public AttestationFailureListener(SafetyNetHelper.Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onFailure(Exception e) {
        Log.e("[SafetyNetHelper] attest failed: " + e);
        if (listener != null) {
            listener.onFailed(e.getMessage());
        }
    }
}
