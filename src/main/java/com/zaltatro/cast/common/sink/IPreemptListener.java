/*
 * The test grants every request by calling notifyPreempt(true, clientInfo) inside onPreempt.
 */
package com.zaltatro.cast.common.sink;

/**
 * Asked whether a new cast may take over; answered with SinkDevice.notifyPreempt.
 */
public interface IPreemptListener {
    void onPreempt(ClientInfo clientInfo);
}
