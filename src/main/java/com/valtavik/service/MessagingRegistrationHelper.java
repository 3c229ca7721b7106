/*
 * Relays the outcome of remote-notification registration to Unity, sending the given string to a
 * register-fail or register-success handler on one receiver object.
 */
package com.valtavik.service;

import com.valtavik.utils.HWUtils;

public class MessagingRegistrationHelper {

    public static void invokeFail( String result )
    {
        HWUtils.UnitySendMessage( "AndroidRemoteNotificationManager", "InvokeRegisterFail", result);
    }

    public static void invokeSuccess( String data ) {
        HWUtils.UnitySendMessage( "AndroidRemoteNotificationManager", "InvokeRegisterSuccess", data);
    }
}
