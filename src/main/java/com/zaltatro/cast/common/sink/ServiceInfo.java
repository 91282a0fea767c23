/*
 * Holds only the sender's ip, passed with each onMessage.
 */
package com.zaltatro.cast.common.sink;

/**
 * The sender a message came from.
 */
public class ServiceInfo {
    public String ip;

    @Override
    public String toString() {
        return "ServiceInfo{ip=" + ip + "}";
    }
}
