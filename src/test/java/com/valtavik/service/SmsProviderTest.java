/*
 * Checks that SmsProvider.showSMSComposer starts an SMS compose intent with the recipient in an
 * smsto: URI and the text in sms_body. A null recipient gives a bare smsto:, and no activity is
 * started once the TelephonyManager says the device cannot send SMS.
 */
package com.valtavik.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.valtavik.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SmsProviderTest {
    @Test
    public void composerOpensWithRecipientAndBodyOnlyWhereSmsWorks() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        new SmsProvider().showSMSComposer("5551234", "Join me");
        Intent sent = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertEquals("smsto:5551234", sent.getDataString());
        assertEquals("Join me", sent.getStringExtra("sms_body"));

        // A null recipient still opens the composer, just with no number.
        new SmsProvider().showSMSComposer(null, "x");
        assertEquals("smsto:", shadow.getNextStartedActivity().getDataString());

        // Turning off SMS capability makes the same call start nothing.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setIsSmsCapable(false);
        new SmsProvider().showSMSComposer("5551234", "Join me");
        assertNull(shadow.getNextStartedActivity());
    }
}
