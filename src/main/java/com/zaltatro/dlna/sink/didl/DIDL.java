package com.zaltatro.dlna.sink.didl;

/**
 * The first item of a DIDL-Lite document. A missing element leaves its field null.
 */
public class DIDL {
    /** upnp:class, e.g. "object.item.videoItem". */
    public String upnpClass;
    /** dc:title */
    public String dcTitle;
    /** upnp:album */
    public String album;
    /** upnp:artist */
    public String mediaArtist;
    /** upnp:albumArtURI */
    public String albumArtURI;
    /** connectId, set by ByteCast senders. */
    public String connectId;
}
