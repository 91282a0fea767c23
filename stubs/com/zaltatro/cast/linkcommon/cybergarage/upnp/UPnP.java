// Stand-in for the UPnP device stack: switches of the original stack. Nothing here needs one, so
// setEnable does nothing.
package com.zaltatro.cast.linkcommon.cybergarage.upnp;

public class UPnP {
    /**
     * Kept for callers; this stack has no optional features to switch on.
     */
    public static void setEnable(int value) {
    }
}
