// Stand-in for the UPnP device stack: the callback that answers a QueryStateVariable request.
package com.zaltatro.cast.linkcommon.cybergarage.upnp.control;

import com.zaltatro.cast.linkcommon.cybergarage.upnp.StateVariable;

public interface QueryListener {
    /**
     * true answers the variable's current value; false answers a UPnP fault.
     */
    boolean queryControlReceived(StateVariable stateVar);
}
