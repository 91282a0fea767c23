/*
 * onMessage gets one-way messages with the sender's address, and onMessageSync returns the reply
 * text.
 */
package com.zaltatro.cast.common.sink;

/**
 * Messages sent by cast clients.
 */
public interface IMessageListener {
    void onMessage(ServiceInfo serviceInfo, String message);

    /**
     * Answers a message that waits for a reply.
     */
    String onMessageSync(String messageRequest);
}
