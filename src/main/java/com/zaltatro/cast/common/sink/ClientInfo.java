/*
 * Two public strings, ip and name, with no checks; toString shows both.
 */
package com.zaltatro.cast.common.sink;

/**
 * A sender, or in a CastInfo the receiver's own name.
 */
public class ClientInfo {
    public String ip;
    public String name;

    @Override
    public String toString() {
        return "ClientInfo{ip=" + ip + ", name=" + name + "}";
    }
}
