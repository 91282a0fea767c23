/*
 * A test-side DLNA control point written against raw sockets. Every request is a single HTTP/1.1
 * exchange over a new Socket bound to the from address. The device description is fetched once, on
 * the first action or subscribe, and maps each service type to its control and event URLs. action
 * wraps the arguments in a SOAP envelope and reads the out arguments back from the response.
 * subscribe runs a small HTTP server of its own to collect NOTIFY bodies. didl builds the
 * CurrentURIMetaData that setUri sends.
 */
package testutil

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.concurrent.thread
import org.w3c.dom.Element

/** DIDL-Lite metadata of one item. */
fun didl(upnpClass: String, title: String = "Clip", more: String = "") =
    "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" " +
        "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item id=\"1\"><dc:title>$title</dc:title>" +
        "<upnp:class>$upnpClass</upnp:class>$more</item></DIDL-Lite>"

/**
 * A DLNA sender for tests: reads the renderer's /description.xml and talks to the services it
 * names (SOAP actions, event subscriptions) over plain HTTP from the local address [from]; another
 * loopback address such as 127.0.0.2 acts as a second sender.
 */
class DlnaSender(private val port: Int, private val from: String = "127.0.0.1") {

    /** serviceType to (controlURL, eventSubURL). */
    private val services by lazy {
        // The map is keyed by the full service type, such as
        // "urn:schemas-upnp-org:service:AVTransport:1". If the description cannot be fetched or
        // parsed, the failure shows up in the first call that needs a service.
        val list = parse(get("/description.xml").second).getElementsByTagNameNS("*", "service")
        (0 until list.length).map { list.item(it) as Element }
            .associate { text(it, "serviceType") to (text(it, "controlURL") to text(it, "eventSubURL")) }
    }

    /** GETs path: the status code and the body. */
    fun get(path: String): Pair<Int, String> = http("GET", path, emptyMap(), "")

    /**
     * Sends [action] with [args] to the service whose type names [service] (e.g. "AVTransport"):
     * the out arguments, or null when the action failed.
     */
    fun action(service: String, action: String, vararg args: Pair<String, String>): Map<String, String>? {
        // Fails with NoSuchElementException when no service type matches the name.
        val (type, urls) = service(service)
        // Argument values are XML-escaped, argument names are not.
        val argsXml = args.joinToString("") { (k, v) -> "<$k>${escape(v)}</$k>" }
        // The u namespace and the SOAPACTION header both carry the full service type. For example
        // "SetAVTransportURI" on AVTransport:1 is sent as
        // "urn:...:AVTransport:1#SetAVTransportURI".
        val body = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
            "<s:Body><u:$action xmlns:u=\"$type\">$argsXml</u:$action></s:Body></s:Envelope>"
        val headers = mapOf("Content-Type" to "text/xml; charset=\"utf-8\"", "SOAPACTION" to "\"$type#$action\"")
        val (status, response) = http("POST", urls.first, headers, body)
        // Any status other than 200, such as a SOAP fault, returns null and skips parsing.
        if (status != 200) return null
        // The response element is found by its local name "<action>Response" in any namespace. Its
        // element children become the out arguments, keyed by local name, and text nodes between
        // them are skipped.
        val out = parse(response).getElementsByTagNameNS("*", "${action}Response").item(0).childNodes
        return (0 until out.length).map { out.item(it) }.filterIsInstance<Element>().associate { it.localName to it.textContent }
    }

    /** [action] of instance 0 to the service a renderer answers it with. */
    fun av(action: String, vararg args: Pair<String, String>) = action(
        if (action.endsWith("Volume")) "RenderingControl" else if (action == "GetProtocolInfo") "ConnectionManager" else "AVTransport",
        action, "InstanceID" to "0", *args
    )

    /**
     * Without metadata, the URI is announced as a video item titled "Clip".
     */
    fun setUri(url: String, metadata: String = didl("object.item.videoItem")) =
        av("SetAVTransportURI", "CurrentURI" to url, "CurrentURIMetaData" to metadata)

    /** Subscribes to the service's events: the body of each NOTIFY arrives in the queue. */
    fun subscribe(service: String): BlockingQueue<String> {
        val events = LinkedBlockingQueue<String>()
        // Port 0 picks a free port on the from address. The renderer's NOTIFY requests therefore
        // come back to this sender's own loopback address.
        val server = ServerSocket(0, 10, InetAddress.getByName(from))
        thread(isDaemon = true) {
            // Each connection carries one NOTIFY. Its body is queued before the 200 reply is
            // written.
            while (true) server.accept().use {
                events.add(read(it.getInputStream()).second)
                it.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".toByteArray())
            }
        }
        // The callback URL is wrapped in angle brackets, and NT is upnp:event, as a GENA SUBSCRIBE
        // requires.
        val headers = mapOf("CALLBACK" to "<http://$from:${server.localPort}/>", "NT" to "upnp:event")
        // A refused subscription throws IllegalStateException instead of returning a queue that
        // never fills.
        check(http("SUBSCRIBE", service(service).second.second, headers, "").first == 200)
        return events
    }

    /**
     * The name is matched between colons. "AVTransport" matches
     * "urn:schemas-upnp-org:service:AVTransport:1"; when several types match, the first entry
     * wins.
     */
    private fun service(name: String) = services.entries.first { it.key.contains(":$name:") }.toPair()

    private fun http(method: String, path: String, headers: Map<String, String>, body: String) = Socket().use { socket ->
        socket.bind(InetSocketAddress(from, 0))
        socket.connect(InetSocketAddress("127.0.0.1", port), 5000)
        socket.soTimeout = 5000
        // Connection: close makes the server end the stream, which read relies on when a response
        // has no Content-Length.
        val head = StringBuilder("$method $path HTTP/1.1\r\nHost: 127.0.0.1:$port\r\nConnection: close\r\n")
        headers.forEach { (k, v) -> head.append("$k: $v\r\n") }
        val bytes = body.toByteArray()
        // Content-Length counts the encoded bytes, not the characters, so non-ASCII bodies are
        // sized correctly.
        socket.getOutputStream().write("${head}Content-Length: ${bytes.size}\r\n\r\n".toByteArray() + bytes)
        val (responseHead, content) = read(socket.getInputStream())
        // The status is the second word of the status line, so "HTTP/1.1 200 OK" gives 200.
        responseHead.split(" ")[1].toInt() to content
    }

    /** One HTTP message: its head, and its body of Content-Length bytes (or up to the end). */
    private fun read(input: InputStream): Pair<String, String> {
        val head = ByteArrayOutputStream()
        // Reads one byte at a time until the blank line that ends the head, and stops early at end
        // of stream. ISO-8859-1 maps each byte to exactly one character.
        while (!head.toString(Charsets.ISO_8859_1).endsWith("\r\n\r\n")) head.write(input.read().takeIf { it >= 0 } ?: break)
        val text = head.toString(Charsets.ISO_8859_1)
        // The lookup ignores case and works on every line, so a header written "content-length:
        // 12" is found as well.
        val length = Regex("(?im)^content-length:\\s*(\\d+)").find(text)?.groupValues?.get(1)?.toInt()
        // With a length, exactly that many bytes are read. Without one, reading continues to the
        // end of the stream. The body is decoded as UTF-8.
        return text to (if (length != null) input.readNBytes(length) else input.readBytes()).toString(Charsets.UTF_8)
    }

    private fun parse(xml: String): Element =
        DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder().parse(xml.byteInputStream()).documentElement

    /**
     * Takes the first element with that local name at any depth below parent. A missing element
     * throws rather than giving an empty string.
     */
    private fun text(parent: Element, name: String) = parent.getElementsByTagNameNS("*", name).item(0).textContent.trim()

    /**
     * & is replaced first so the entities added later are not escaped again: "a&b<c" becomes
     * "a&amp;b&lt;c".
     */
    private fun escape(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
}
