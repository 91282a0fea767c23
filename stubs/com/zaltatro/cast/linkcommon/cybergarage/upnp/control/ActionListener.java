// Stand-in for the UPnP device stack: the callback that answers a SOAP action.
package com.zaltatro.cast.linkcommon.cybergarage.upnp.control;

import com.zaltatro.cast.linkcommon.cybergarage.upnp.Action;

public interface ActionListener {
    /**
     * Called on an HTTP worker thread for each SOAP action. Output arguments set on the action are
     * sent back when this returns true; false answers a UPnP fault 501 "Action Failed".
     */
    boolean actionControlReceived(Action action);
}
