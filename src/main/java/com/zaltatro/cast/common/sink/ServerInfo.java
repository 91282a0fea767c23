/*
 * Holds just the service's name, printed by toString for logs.
 */
package com.zaltatro.cast.common.sink;

/**
 * The running service, as reported with onStart.
 */
public class ServerInfo {
    public String name;

    @Override
    public String toString() {
        return "ServerInfo{name=" + name + "}";
    }
}
