// Stand-in for the UPnP device stack: one service of the device, read from its service
// description (actions with their arguments, state variables), with its URLs and its event
// subscriptions.
package com.zaltatro.cast.linkcommon.cybergarage.upnp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Service {
    final Device device;
    final String serviceType;
    final String serviceId;
    /** Paths on the device's HTTP server, each starting with "/". */
    final String scpdPath;
    final String controlPath;
    final String eventSubPath;
    /** The service description file, served as read. */
    byte[] scpd;
    /** Declared arguments by action name. */
    final Map<String, List<Argument>> actions = new LinkedHashMap<>();
    final Map<String, StateVariable> stateVariables = new LinkedHashMap<>();
    /** Subscriptions by SID. */
    final Map<String, Subscription> subscriptions = new ConcurrentHashMap<>();

    Service(Device device, String serviceType, String serviceId, String scpdPath, String controlPath,
            String eventSubPath) {
        this.device = device;
        this.serviceType = serviceType;
        this.serviceId = serviceId;
        this.scpdPath = scpdPath;
        this.controlPath = controlPath;
        this.eventSubPath = eventSubPath;
    }

    /**
     * null when the service declares no variable of that name.
     */
    public StateVariable getStateVariable(String name) {
        return stateVariables.get(name);
    }

    /**
     * A new request of the named action, with fresh copies of its declared arguments; null when
     * the service does not declare the action.
     */
    Action newAction(String name, String requestHostAddress) {
        List<Argument> declared = actions.get(name);
        if (declared == null) {
            return null;
        }
        List<Argument> arguments = new ArrayList<>();
        for (Argument argument : declared) {
            arguments.add(argument.copy());
        }
        return new Action(name, arguments, requestHostAddress);
    }

    void sendEvent(StateVariable stateVar, String value) {
        for (Subscription subscription : subscriptions.values()) {
            device.queueNotify(subscription, stateVar.getName(), value);
        }
    }

    /**
     * One subscriber: its SID, callback URL and the SEQ of its next NOTIFY.
     */
    static class Subscription {
        final String sid;
        final String callback;
        int seq;

        Subscription(String sid, String callback) {
            this.sid = sid;
            this.callback = callback;
        }
    }
}
