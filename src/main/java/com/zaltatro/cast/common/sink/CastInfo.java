/*
 * A plain mutable record the SDK fills for each cast report and hands to listeners. onCast reads
 * infoType to tell what happened, and onSetUrlSuccess gets one per accepted URI. The fields are
 * public and unchecked, and the stop and size parts start non-null.
 */
package com.zaltatro.cast.common.sink;

/**
 * One cast as the SDK reports it. Positions are milliseconds.
 */
public class CastInfo {
    /** 1 url cast, 2 mirror. */
    public int castType;
    /**
     * From the metadata's upnp:class or, without metadata, from the url's extension: 101 audio,
     * 102 video, 103 image, 104 article or other.
     */
    public int mimeType;
    public String url;
    public long startPosition;
    public boolean handleInside;
    public int protocol;
    public String clientID;
    /** 100 start, 101 cast (playing), 102 stop, 103 size changed, 107 paused. */
    public int infoType;
    /**
     * In the test, a connectId element in the sender's metadata arrives here unchanged.
     */
    public String connectID;
    /**
     * Taken from dc:title, as album, artist and album art are taken from their upnp elements.
     */
    public String mediaTitle;
    public String mediaAlbum;
    public String mediaArtist;
    public String mediaAlbumUrl;
    public ClientInfo clientInfo;
    /**
     * Starts as (0, 0) rather than null, so readers can read stopReason or width without a null
     * check.
     */
    public StopInfo stopInfo = new StopInfo(0, 0);
    public SizeInfo sizeInfo = new SizeInfo(0, 0);

    @Override
    public String toString() {
        // Leaves out handleInside, album, artist and album art url.
        return "CastInfo{castType=" + castType + ", mimeType=" + mimeType + ", url=" + url
            + ", startPosition=" + startPosition + ", protocol=" + protocol + ", clientID=" + clientID
            + ", infoType=" + infoType + ", connectID=" + connectID + ", mediaTitle=" + mediaTitle
            + ", clientInfo=" + clientInfo + ", stopInfo=" + stopInfo + ", sizeInfo=" + sizeInfo + "}";
    }

    public static class StopInfo {
        /** 1 normal stop; 2 and 3 errors. */
        public int stopReason;
        public int code;

        public StopInfo(int stopReason, int code) {
            this.stopReason = stopReason;
            this.code = code;
        }

        @Override
        public String toString() {
            return "StopInfo{stopReason=" + stopReason + ", code=" + code + "}";
        }
    }

    public static class SizeInfo {
        public int width;
        public int height;

        public SizeInfo(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public String toString() {
            // Prints, for example, SizeInfo{1280x720}.
            return "SizeInfo{" + width + "x" + height + "}";
        }
    }
}
