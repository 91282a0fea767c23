// Stand-in for the UPnP device stack: a service state variable. Setting the value of an evented
// variable sends a NOTIFY to the service's subscribers.
package com.zaltatro.cast.linkcommon.cybergarage.upnp;

public class StateVariable {
    private final Service service;
    private final String name;
    private volatile boolean sendEvents;
    private volatile String value = "";

    StateVariable(Service service, String name, boolean sendEvents) {
        this.service = service;
        this.name = name;
        this.sendEvents = sendEvents;
    }

    String getName() {
        return name;
    }

    /**
     * "" until a value is set.
     */
    public String getValue() {
        return value;
    }

    /**
     * A change of an evented variable's value is sent to the subscribers.
     */
    public void setValue(String value) {
        String old = this.value;
        this.value = value == null ? "" : value;
        if (sendEvents && !old.equals(this.value)) {
            service.sendEvent(this, this.value);
        }
    }

    public void setSendEvents(boolean sendEvents) {
        this.sendEvents = sendEvents;
    }
}
