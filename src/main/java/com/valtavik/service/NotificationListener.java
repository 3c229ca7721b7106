/*
 * Receiver of push payloads that arrive while the game is in the foreground; the game implements it
 * and registers it with NotificationUtility.setNotificationListener.
 */
package com.valtavik.service;

public interface NotificationListener {
    /**
     * Receives the whole push payload as JSON text.
     */
    void invoke(String payload);
}
