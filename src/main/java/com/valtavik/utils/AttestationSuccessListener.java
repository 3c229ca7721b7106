/*
 * Passes the JWS result of a finished SafetyNet attestation to SafetyNetHelper's listener, if any.
 */
package com.valtavik.utils;

import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnSuccessListener;

public class AttestationSuccessListener implements OnSuccessListener<SafetyNetApi.AttestationResponse> {
    private final SafetyNetHelper.Listener listener;

    public AttestationSuccessListener(SafetyNetHelper.Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(SafetyNetApi.AttestationResponse response) {
        if (listener != null) {
            listener.onSucceed(response != null ? response.getJwsResult() : null);
        }
    }
}
