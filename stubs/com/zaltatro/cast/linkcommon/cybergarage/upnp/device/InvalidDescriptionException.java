// Stand-in for the UPnP device stack: thrown when a device or service description cannot be read.
package com.zaltatro.cast.linkcommon.cybergarage.upnp.device;

public class InvalidDescriptionException extends Exception {
    public InvalidDescriptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
