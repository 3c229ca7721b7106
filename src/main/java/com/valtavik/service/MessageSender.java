/*
 * Sends one queued statistics event (HostSender tries the hosts in turn). When it was delivered,
 * the event leaves the queue, the queue file is rewritten and the next queued event is sent; an
 * undelivered event stays queued and is tried again with the next enqueued event.
 */
package com.valtavik.service;

import com.valtavik.utils.Log;

import java.util.List;

class MessageSender extends StatisticsManager.HostSender {
    /** Position of the sent message in StatisticsManager's queue. */
    private final int index;

    MessageSender(int index) {
        this.index = index;
    }

    @Override
    protected void onPostExecute(Boolean delivered) {
        StatisticsManager.sendTask = null;
        if (delivered == null || !delivered) {
            Log.w("[StatisticsManager] event not delivered, kept in the queue");
            return;
        }
        List<String> messages = StatisticsManager.getMessages();
        if (index < messages.size()) {
            messages.remove(index);
        }
        StatisticsManager.flushMessages();
        if (index < messages.size()) {
            String next = messages.get(index);
            Log.d("[StatisticsManager] trying to push event " + next);
            StatisticsManager.sendTask = new MessageSender(index).execute(next);
        }
    }
}
