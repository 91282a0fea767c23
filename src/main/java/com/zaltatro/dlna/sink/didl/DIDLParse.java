/*
 * Turns DIDL-Lite metadata text into a DIDL: the JDK DOM parser builds the document and six
 * elements of its first item are read. parse() turns every parser failure into null. The private
 * text() helper looks up one element by local name.
 */
package com.zaltatro.dlna.sink.didl;

import android.text.TextUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public final class DIDLParse {

    private DIDLParse() {
    }

    /**
     * Reads the first item of a DIDL-Lite document. Elements are matched by local name, whatever
     * their prefix. Returns null for null or empty text, text that does not parse as XML, and a
     * document without an item.
     */
    public static DIDL parse(String didl) {
        if (TextUtils.isEmpty(didl)) {
            return null;
        }
        Element item;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // getElementsByTagNameNS needs this to see local names; without it, a prefixed name
            // like dc:title would not match "title".
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // DefaultHandler ignores warnings and recoverable errors and rethrows fatal ones,
            // which the catch below turns into null.
            builder.setErrorHandler(new DefaultHandler());
            // Trimming matters because an XML declaration must come first; whitespace before
            // "<?xml" is a fatal error.
            NodeList items = builder.parse(new InputSource(new StringReader(didl.trim())))
                .getElementsByTagNameNS("*", "item");
            if (items.getLength() == 0) {
                return null;
            }
            item = (Element) items.item(0);
        } catch (Exception e) {
            return null;
        }
        DIDL result = new DIDL();
        // Each lookup searches all descendants of the item, so title matches dc:title and class
        // matches upnp:class.
        result.dcTitle = text(item, "title");
        result.upnpClass = text(item, "class");
        result.album = text(item, "album");
        result.mediaArtist = text(item, "artist");
        result.albumArtURI = text(item, "albumArtURI");
        result.connectId = text(item, "connectId");
        return result;
    }

    private static String text(Element item, String localName) {
        NodeList nodes = item.getElementsByTagNameNS("*", localName);
        if (nodes.getLength() == 0) {
            return null;
        }
        Node node = nodes.item(0);
        // Joins the text of all descendants and trims it, so an empty element gives "" rather than
        // null.
        return node.getTextContent().trim();
    }
}
