// Stand-in for the UPnP device stack: a UPnP device served over HTTP. It reads the device
// description and its service descriptions, and once started serves them, answers SOAP control
// (actions and QueryStateVariable) through the listeners, and keeps GENA event subscriptions,
// sending each a NOTIFY when an evented state variable is set. There is no SSDP: nothing here sends
// multicast, so senders reach the device at its description URL.
package com.zaltatro.cast.linkcommon.cybergarage.upnp;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zaltatro.cast.linkcommon.cybergarage.upnp.control.ActionListener;
import com.zaltatro.cast.linkcommon.cybergarage.upnp.control.QueryListener;
import com.zaltatro.cast.linkcommon.cybergarage.upnp.device.InvalidDescriptionException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class Device {
    /** Path of the device description on the HTTP server. */
    private static final String DESCRIPTION_PATH = "/description.xml";
    /** System property naming the HTTP port; 49152 when unset. */
    private static final String PORT_PROPERTY = "cast.upnp.port";
    /** System property naming the address the HTTP server binds to; 0.0.0.0 when unset. */
    private static final String HOST_PROPERTY = "cast.upnp.host";

    private static final String CONTROL_NS = "urn:schemas-upnp-org:control-1-0";
    private static final String XML_TYPE = "text/xml; charset=\"utf-8\"";
    private static final String SUBSCRIPTION_TIMEOUT = "Second-1800";
    private static final int NOTIFY_TIMEOUT_MS = 3000;
    private static final Pattern CALLBACK_URL = Pattern.compile("<([^>]+)>");

    private final String descriptionText;
    private final List<Service> services = new ArrayList<>();
    private volatile String friendlyName;
    private volatile String udn;
    /** Kept as set: with no SSDP there is no announcement whose max-age it would give. */
    private int leaseTime;
    private volatile ActionListener actionListener;
    private volatile QueryListener queryListener;

    private final Object lock = new Object();
    private HttpServer server;
    private ExecutorService requestExecutor;
    /** Sends the NOTIFYs one after another, in the order the variables were set. */
    private ExecutorService notifier;

    /**
     * Reads the device description and, from the same folder, the service description that each
     * service's SCPDURL names.
     */
    public Device(String descriptionFile) throws InvalidDescriptionException {
        File file = new File(descriptionFile);
        try {
            byte[] bytes = Files.readAllBytes(file.toPath());
            descriptionText = new String(bytes, StandardCharsets.UTF_8);
            Element device = child(parse(bytes), "device");
            friendlyName = childText(device, "friendlyName");
            udn = childText(device, "UDN");
            for (Element element : children(child(device, "serviceList"), "service")) {
                Service service = new Service(this, childText(element, "serviceType"),
                    childText(element, "serviceId"), path(childText(element, "SCPDURL")),
                    path(childText(element, "controlURL")), path(childText(element, "eventSubURL")));
                readServiceDescription(service, new File(file.getParentFile(), service.scpdPath.substring(1)));
                services.add(service);
            }
        } catch (IOException | SAXException | ParserConfigurationException e) {
            throw new InvalidDescriptionException("cannot read " + descriptionFile, e);
        }
    }

    private static void readServiceDescription(Service service, File file)
            throws IOException, SAXException, ParserConfigurationException {
        service.scpd = Files.readAllBytes(file.toPath());
        Element scpd = parse(service.scpd);
        for (Element element : children(child(scpd, "serviceStateTable"), "stateVariable")) {
            String name = childText(element, "name");
            boolean sendEvents = "yes".equals(element.getAttribute("sendEvents"));
            service.stateVariables.put(name, new StateVariable(service, name, sendEvents));
        }
        for (Element action : children(child(scpd, "actionList"), "action")) {
            List<Argument> arguments = new ArrayList<>();
            for (Element argument : children(child(action, "argumentList"), "argument")) {
                arguments.add(new Argument(childText(argument, "name"),
                    "out".equals(childText(argument, "direction")),
                    service.getStateVariable(childText(argument, "relatedStateVariable"))));
            }
            service.actions.put(childText(action, "name"), arguments);
        }
    }

    public void setUDN(String udn) {
        this.udn = udn;
    }

    public void setFriendlyName(String name) {
        friendlyName = name;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setLeaseTime(int leaseTime) {
        this.leaseTime = leaseTime;
    }

    public void setActionListener(ActionListener listener) {
        actionListener = listener;
    }

    public void setQueryListener(QueryListener listener) {
        queryListener = listener;
    }

    /**
     * The service whose serviceId or serviceType is given; null when there is none.
     */
    public Service getService(String serviceIdOrType) {
        for (Service service : services) {
            if (serviceIdOrType.equals(service.serviceId) || serviceIdOrType.equals(service.serviceType)) {
                return service;
            }
        }
        return null;
    }

    /**
     * Starts the HTTP server on the address and port of the cast.upnp.host and cast.upnp.port
     * system properties. false when the port cannot be bound.
     */
    public boolean start() {
        synchronized (lock) {
            if (server != null) {
                return true;
            }
            String host = System.getProperty(HOST_PROPERTY, "0.0.0.0");
            int port = Integer.getInteger(PORT_PROPERTY, 49152);
            try {
                server = HttpServer.create(new InetSocketAddress(host, port), 0);
            } catch (IOException e) {
                // When the port is taken, this stub gives false at once, unlike the library it
                // stands in for, whose start moves on to the next port and tries again a set
                // number of times before it gives false.
                return false;
            }
            requestExecutor = Executors.newCachedThreadPool(daemon("upnp-http"));
            notifier = Executors.newSingleThreadExecutor(daemon("upnp-notify"));
            server.setExecutor(requestExecutor);
            server.createContext("/", this::handle);
            server.start();
            return true;
        }
    }

    /**
     * Closes the HTTP server and drops every subscription, with the NOTIFYs not yet sent.
     */
    public boolean stop() {
        synchronized (lock) {
            if (server != null) {
                server.stop(0);
                server = null;
                requestExecutor.shutdown();
                notifier.shutdownNow();
                notifier = null;
            }
            for (Service service : services) {
                service.subscriptions.clear();
            }
            return true;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            if (path.equals(DESCRIPTION_PATH) && method.equals("GET")) {
                send(exchange, 200, description().getBytes(StandardCharsets.UTF_8));
                return;
            }
            for (Service service : services) {
                if (path.equals(service.scpdPath) && method.equals("GET")) {
                    send(exchange, 200, service.scpd);
                    return;
                } else if (path.equals(service.controlPath) && method.equals("POST")) {
                    control(exchange, service);
                    return;
                } else if (path.equals(service.eventSubPath) && method.equals("SUBSCRIBE")) {
                    subscribe(exchange, service);
                    return;
                } else if (path.equals(service.eventSubPath) && method.equals("UNSUBSCRIBE")) {
                    unsubscribe(exchange, service);
                    return;
                }
            }
            send(exchange, 404, null);
        } catch (RuntimeException e) {
            // A listener failed: the request is answered 500, unless an answer has begun.
            e.printStackTrace();
            if (exchange.getResponseCode() == -1) {
                send(exchange, 500, null);
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * The description as read, with the current friendlyName and UDN.
     */
    private String description() {
        return descriptionText
            .replaceFirst("<friendlyName>[^<]*</friendlyName>",
                Matcher.quoteReplacement("<friendlyName>" + escape(friendlyName) + "</friendlyName>"))
            .replaceFirst("<UDN>[^<]*</UDN>", Matcher.quoteReplacement("<UDN>" + escape(udn) + "</UDN>"));
    }

    private void control(HttpExchange exchange, Service service) throws IOException {
        Element call;
        try {
            Element body = child(parse(exchange.getRequestBody().readAllBytes()), "Body");
            call = body == null ? null : firstChild(body);
        } catch (SAXException | ParserConfigurationException e) {
            call = null;
        }
        if (call == null) {
            send(exchange, 400, null);
            return;
        }
        String name = call.getLocalName();
        if (name.equals("QueryStateVariable") && CONTROL_NS.equals(call.getNamespaceURI())) {
            StateVariable stateVar = service.getStateVariable(childText(call, "varName"));
            if (stateVar == null) {
                fault(exchange, 404, "Invalid Var");
            } else if (queryListener == null || !queryListener.queryControlReceived(stateVar)) {
                fault(exchange, 501, "Action Failed");
            } else {
                soap(exchange, 200, "<u:QueryStateVariableResponse xmlns:u=\"" + CONTROL_NS + "\"><return>"
                    + escape(stateVar.getValue()) + "</return></u:QueryStateVariableResponse>");
            }
            return;
        }
        Action action = service.newAction(name, exchange.getRemoteAddress().toString());
        if (action == null) {
            fault(exchange, 401, "Invalid Action");
            return;
        }
        for (Element element : children(call, null)) {
            Argument argument = action.getArgument(element.getLocalName());
            if (argument != null && !argument.isOut()) {
                argument.setValue(element.getTextContent());
            }
        }
        if (actionListener == null || !actionListener.actionControlReceived(action)) {
            fault(exchange, 501, "Action Failed");
            return;
        }
        StringBuilder response = new StringBuilder("<u:").append(name).append("Response xmlns:u=\"")
            .append(service.serviceType).append("\">");
        for (Argument argument : action.getArguments()) {
            if (argument.isOut()) {
                response.append('<').append(argument.getName()).append('>').append(escape(argument.getValue()))
                    .append("</").append(argument.getName()).append('>');
            }
        }
        soap(exchange, 200, response.append("</u:").append(name).append("Response>").toString());
    }

    private static void fault(HttpExchange exchange, int errorCode, String description) throws IOException {
        soap(exchange, 500, "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring>"
            + "<detail><UPnPError xmlns=\"" + CONTROL_NS + "\"><errorCode>" + errorCode + "</errorCode>"
            + "<errorDescription>" + description + "</errorDescription></UPnPError></detail></s:Fault>");
    }

    private static void soap(HttpExchange exchange, int code, String body) throws IOException {
        String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
            + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
            + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
            + body + "</s:Body></s:Envelope>";
        send(exchange, code, envelope.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A new subscription (CALLBACK and NT: upnp:event) or the renewal of one (SID). Answers its SID
     * and TIMEOUT, or 412 Precondition Failed.
     */
    private static void subscribe(HttpExchange exchange, Service service) throws IOException {
        Headers headers = exchange.getRequestHeaders();
        String sid = headers.getFirst("SID");
        Service.Subscription subscription;
        if (sid != null) {
            subscription = service.subscriptions.get(sid);
        } else {
            String callback = headers.getFirst("CALLBACK");
            Matcher matcher = CALLBACK_URL.matcher(callback == null ? "" : callback);
            subscription = matcher.find() && "upnp:event".equals(headers.getFirst("NT"))
                ? new Service.Subscription("uuid:" + UUID.randomUUID(), matcher.group(1)) : null;
            if (subscription != null) {
                service.subscriptions.put(subscription.sid, subscription);
            }
        }
        if (subscription == null) {
            send(exchange, 412, null);
            return;
        }
        exchange.getResponseHeaders().set("SID", subscription.sid);
        exchange.getResponseHeaders().set("TIMEOUT", SUBSCRIPTION_TIMEOUT);
        send(exchange, 200, null);
    }

    private static void unsubscribe(HttpExchange exchange, Service service) throws IOException {
        String sid = exchange.getRequestHeaders().getFirst("SID");
        send(exchange, sid != null && service.subscriptions.remove(sid) != null ? 200 : 412, null);
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", XML_TYPE);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Queues a NOTIFY of one variable's value to one subscriber. Does nothing once stopped.
     */
    void queueNotify(Service.Subscription subscription, String variable, String value) {
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
            + "<e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\"><e:property><" + variable + ">"
            + escape(value) + "</" + variable + "></e:property></e:propertyset>";
        synchronized (lock) {
            if (notifier != null) {
                notifier.execute(() -> sendNotify(subscription, body));
            }
        }
    }

    /**
     * Sends one NOTIFY over a plain socket (HttpURLConnection refuses the method) and waits for the
     * status line. A subscriber that cannot be reached misses this event.
     */
    private static void sendNotify(Service.Subscription subscription, String body) {
        // Only the notifier thread touches seq.
        int seq = subscription.seq++;
        try {
            URI uri = new URI(subscription.callback);
            InetAddress address = InetAddress.getByName(uri.getHost());
            if (address.isMulticastAddress()) {
                return;
            }
            int port = uri.getPort() == -1 ? 80 : uri.getPort();
            String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
            if (uri.getRawQuery() != null) {
                path += "?" + uri.getRawQuery();
            }
            byte[] content = body.getBytes(StandardCharsets.UTF_8);
            String head = "NOTIFY " + path + " HTTP/1.1\r\n"
                + "HOST: " + uri.getHost() + ":" + port + "\r\n"
                + "CONTENT-TYPE: " + XML_TYPE + "\r\n"
                + "CONTENT-LENGTH: " + content.length + "\r\n"
                + "NT: upnp:event\r\n"
                + "NTS: upnp:propchange\r\n"
                + "SID: " + subscription.sid + "\r\n"
                + "SEQ: " + seq + "\r\n"
                + "CONNECTION: close\r\n\r\n";
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(address, port), NOTIFY_TIMEOUT_MS);
                socket.setSoTimeout(NOTIFY_TIMEOUT_MS);
                OutputStream out = socket.getOutputStream();
                out.write(head.getBytes(StandardCharsets.ISO_8859_1));
                out.write(content);
                out.flush();
                InputStream in = socket.getInputStream();
                int c;
                do {
                    c = in.read();
                } while (c != -1 && c != '\n');
            }
        } catch (IOException | URISyntaxException | IllegalArgumentException e) {
            // The subscriber is unreachable or its callback is not a URL: the event is lost for it.
        }
    }

    private static Element parse(byte[] xml) throws IOException, SAXException, ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
    }

    /**
     * The child elements of parent with this local name (every child element when name is null);
     * none when parent is null.
     */
    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        if (parent != null) {
            for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element && (name == null || name.equals(node.getLocalName()))) {
                    list.add((Element) node);
                }
            }
        }
        return list;
    }

    private static Element child(Element parent, String name) {
        List<Element> list = children(parent, name);
        return list.isEmpty() ? null : list.get(0);
    }

    private static Element firstChild(Element parent) {
        return child(parent, null);
    }

    /**
     * The trimmed text of the named child element; "" when there is none.
     */
    private static String childText(Element parent, String name) {
        Element element = child(parent, name);
        return element == null ? "" : element.getTextContent().trim();
    }

    /**
     * A URL of the description as a path on this server, starting with "/".
     */
    private static String path(String url) {
        return url.startsWith("/") ? url : "/" + url;
    }

    static String escape(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&apos;");
    }

    private static ThreadFactory daemon(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }
}
