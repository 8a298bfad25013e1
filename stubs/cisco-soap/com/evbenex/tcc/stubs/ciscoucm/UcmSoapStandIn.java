// Stand-in for the SOAP services of a Cisco UCM cluster that TCC's Cisco UCM adapter calls over HTTP, which can't
// be had here: AXL (executeSQLQuery, listApplicationServer) on /axl/, RIS (selectCmDevice) on
// /realtimeservice2/services/RISService70 and the IM and Presence server's Presence Web Service on
// /presence-service/soap. It answers from the data file the JTAPI stand-in reads (stubs/cisco-jtapi/ucm-data.json),
// re-read when it changes. AXL and RIS want the application user's basic authentication; AXL answers HTTP 599 to a
// "SOAPAction: CUCM:DB ver=x" whose version is not in "axlVersions".
//   java -cp target/tcc-fat.jar com.evbenex.tcc.stubs.ciscoucm.UcmSoapStandIn [port=8443] [data file]
package com.evbenex.tcc.stubs.ciscoucm;

import static com.evbenex.tcc.stubs.ciscoucm.SoapPort.children;
import static com.evbenex.tcc.stubs.ciscoucm.SoapPort.first;
import static com.evbenex.tcc.stubs.ciscoucm.SoapPort.text;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class UcmSoapStandIn {
    private static final Logger logger = LoggerFactory.getLogger(UcmSoapStandIn.class);

    /** One SOAP operation: reads the request's operation element, writes the reply body. */
    private interface Operation {
        void answer(HttpExchange exchange, SOAPElement operation, SOAPBody reply) throws Exception;
    }

    /** An answer that is no SOAP message but an HTTP status. */
    private static final class HttpStatus extends Exception {
        final int status;

        HttpStatus(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final Path dataFile;
    private final PresenceStandIn presence = new PresenceStandIn();
    private long loadedModified = -1;
    private JSONObject data;
    private AxlSql sql;

    private UcmSoapStandIn(Path dataFile) {
        this.dataFile = dataFile;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        UcmSoapStandIn standIn = new UcmSoapStandIn(Paths.get(args.length > 1 ? args[1] : "stubs/cisco-jtapi/ucm-data.json"));
        standIn.reloadIfChanged();
        // This is plain HTTP on 8443. A real UCM serves AXL and RIS over HTTPS on that port, so
        // clients must use http URLs against this stub.
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/axl/", exchange -> standIn.serve(exchange, true, standIn::axl));
        server.createContext("/realtimeservice2/services/RISService70", exchange -> standIn.serve(exchange, true, standIn::ris));
        server.createContext("/presence-service/soap", exchange -> standIn.serve(exchange, false, standIn::presence));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        logger.info("UCM SOAP stand-in (AXL, RIS, Presence) listening on port {} with data {}", port, standIn.dataFile);
    }

    private void serve(HttpExchange exchange, boolean basicAuth, Operation operation) throws IOException {
        try {
            byte[] answer;
            int status = 200;
            synchronized (this) {
                reloadIfChanged();
                if (basicAuth && !authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Cisco UCM stand-in\"");
                    throw new HttpStatus(401, "Unauthorized");
                }
                MimeHeaders headers = new MimeHeaders();
                headers.addHeader("Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"));
                SOAPMessage request = MessageFactory.newInstance().createMessage(headers, exchange.getRequestBody());
                SOAPMessage reply = MessageFactory.newInstance().createMessage();
                try {
                    operation.answer(exchange, first(request.getSOAPBody(), null), reply.getSOAPBody());
                } catch (RuntimeException e) {
                    logger.warn("SOAP fault for {}: {}", exchange.getRequestURI(), e.getMessage());
                    reply.getSOAPBody().removeContents();
                    // Real AXL faults carry an axlError detail with an error code. This stub sends
                    // only the Server fault code and the exception's message, with no detail
                    // element.
                    reply.getSOAPBody().addFault(new QName(SOAPConstants.URI_NS_SOAP_ENVELOPE, "Server"),
                            String.valueOf(e.getMessage()));
                    status = 500;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                reply.writeTo(out);
                answer = out.toByteArray();
            }
            send(exchange, status, "text/xml; charset=utf-8", answer);
        } catch (HttpStatus e) {
            send(exchange, e.status, "text/plain", e.getMessage().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            logger.error("Failed to answer {}", exchange.getRequestURI(), e);
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private boolean authorized(String authorization) {
        JSONObject appUser = data.getJSONObject("appUser");
        String expected = appUser.getString("name") + ":" + appUser.getString("password");
        return authorization != null && authorization.startsWith("Basic ") && expected.equals(
                new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8));
    }

    // ---- AXL

    private void axl(HttpExchange exchange, SOAPElement operation, SOAPBody reply) throws Exception {
        String action = exchange.getRequestHeaders().getFirst("SOAPAction");
        JSONArray versions = data.optJSONArray("axlVersions");
        if (action != null && action.contains("ver=") && versions != null) {
            String version = action.substring(action.indexOf("ver=") + 4).replace("\"", "").trim();
            if (!versions.toList().contains(version)) {
                throw new HttpStatus(599, "AXL version " + version + " is not served");
            }
        }
        SOAPElement response = reply.addBodyElement(
                new QName(operation.getNamespaceURI(), operation.getLocalName() + "Response", "ns"));
        SOAPElement result = response.addChildElement("return");
        switch (operation.getLocalName()) {
            case "executeSQLQuery":
                for (Map<String, String> row : sql.query(text(operation, "sql"))) {
                    SOAPElement rowElement = result.addChildElement("row");
                    for (Map.Entry<String, String> column : row.entrySet()) {
                        rowElement.addChildElement(column.getKey()).addTextNode(
                                column.getValue() == null ? "" : column.getValue());
                    }
                }
                break;
            case "listApplicationServer":
                // A real AXL answers with only the tags asked for in returnedTags. This stub
                // ignores returnedTags and always gives appServerType, name and ipAddress.
                String pattern = text(first(operation, "searchCriteria"), "name");
                JSONArray servers = data.optJSONArray("applicationServers");
                for (int i = 0; servers != null && i < servers.length(); i++) {
                    JSONObject server = servers.getJSONObject(i);
                    if (pattern == null || server.getString("name").matches(pattern.replace("%", ".*"))) {
                        SOAPElement element = result.addChildElement("applicationServer");
                        element.addChildElement("appServerType").addTextNode(server.getString("appServerType"));
                        element.addChildElement("name").addTextNode(server.getString("name"));
                        element.addChildElement("ipAddress").addTextNode(server.getString("ipAddress"));
                    }
                }
                break;
            default:
                throw new IllegalArgumentException("Unsupported AXL request " + operation.getLocalName());
        }
    }

    // ---- RIS

    private void ris(HttpExchange exchange, SOAPElement operation, SOAPBody reply) throws Exception {
        if (!operation.getLocalName().equals("selectCmDevice")) {
            throw new IllegalArgumentException("Unsupported RIS request " + operation.getLocalName());
        }
        SOAPElement criteria = first(operation, "CmSelectionCriteria");
        // A real RIS also selects by directory number, IP address and other keys. This stub
        // answers only selection by Name and faults on any other.
        if (!"Name".equalsIgnoreCase(text(criteria, "SelectBy"))) {
            throw new IllegalArgumentException("Selection by " + text(criteria, "SelectBy") + " is not served");
        }
        String deviceClass = text(criteria, "DeviceClass");
        Set<String> names = children(first(criteria, "SelectItems"), "item").stream()
                .map(item -> text(item, "Item")).collect(Collectors.toSet());
        List<JSONObject> registered = new ArrayList<>();
        JSONArray devices = data.getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.getJSONObject(i);
            boolean phone = device.optString("type", "phone").equals("phone");
            // Only DeviceClass Phone filters here. Status, Model, NodeName and MaxReturnedDevices
            // are ignored, and items match names exactly, with no wildcard. Every match is
            // reported Registered, whereas a real RIS also reports unregistered or rejected
            // devices.
            if (names.contains(device.getString("name")) && device.optBoolean("inService", true)
                    && (!"Phone".equalsIgnoreCase(deviceClass) || phone)) {
                registered.add(device);
            }
        }
        SOAPElement result = reply.addBodyElement(new QName(operation.getNamespaceURI(), "selectCmDeviceResponse", "ns"))
                .addChildElement("selectCmDeviceReturn").addChildElement("SelectCmDeviceResult");
        result.addChildElement("TotalDevicesFound").addTextNode(String.valueOf(registered.size()));
        // All devices go under one CmNodes item, where a real cluster reports one item per node.
        SOAPElement node = result.addChildElement("CmNodes").addChildElement("item");
        node.addChildElement("Name").addTextNode(data.optString("ucmNode", "cucm-stand-in"));
        SOAPElement cmDevices = node.addChildElement("CmDevices");
        for (JSONObject device : registered) {
            SOAPElement cmDevice = cmDevices.addChildElement("item");
            cmDevice.addChildElement("Name").addTextNode(device.getString("name"));
            cmDevice.addChildElement("Status").addTextNode("Registered");
            SOAPElement ip = cmDevice.addChildElement("IPAddress").addChildElement("item");
            ip.addChildElement("IP").addTextNode(device.getString("ip"));
            ip.addChildElement("IPAddrType").addTextNode(device.getString("ip").contains(":") ? "ipv6" : "ipv4");
        }
    }

    // ---- Presence

    /** The session key travels in the session-key SOAP header. */
    private void presence(HttpExchange exchange, SOAPElement operation, SOAPBody reply) throws Exception {
        SOAPHeader header = ((SOAPEnvelope) operation.getParentElement().getParentElement()).getHeader();
        String sessionKey = null;
        if (header != null) {
            Iterator<?> keys = header.getChildElements(new QName(PresenceStandIn.NAMESPACE, "session-key"));
            sessionKey = keys.hasNext() ? ((SOAPElement) keys.next()).getValue() : null;
        }
        presence.answer(operation, sessionKey, reply);
    }

    // ---- data

    private void reloadIfChanged() throws IOException {
        long modified = Files.getLastModifiedTime(dataFile).toMillis();
        if (modified == loadedModified) {
            return;
        }
        loadedModified = modified;
        data = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        sql = new AxlSql(tables(data));
        Map<String, String> userPresence = new LinkedHashMap<>();
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            userPresence.put(users.getJSONObject(i).getString("userid"), users.getJSONObject(i).optString("presence", "Available"));
        }
        JSONObject appUser = data.getJSONObject("appUser");
        presence.load(appUser.getString("name"), appUser.getString("password"), userPresence);
        logger.info("Loaded {}", dataFile);
    }

    /** The UCM database tables the AXL queries read, from the data file. */
    private static Map<String, List<Map<String, String>>> tables(JSONObject data) {
        Map<String, Map<String, Map<String, String>>> tables = new HashMap<>();
        for (String table : new String[] {"enduser", "numplan", "device", "typeproduct", "typedeviceprofile",
                "devicenumplanmap", "enduserdevicemap", "endusernumplanmap", "applicationuser",
                "applicationuserdevicemap", "voicemessagingprofile", "voicemessagingpilot"}) {
            tables.put(table, new LinkedHashMap<>());
        }
        // Rows are keyed by pkid and the first row wins, so a DN listed twice gives one numplan
        // row. Real UCM keys rows by UUID pkids and can hold the same DN in several partitions,
        // which these tables have no column for.
        BiConsumer<String, Map<String, String>> insert = (table, row) -> tables.get(table).putIfAbsent(
                row.containsKey("pkid") ? row.get("pkid") : String.valueOf(tables.get(table).size()), row);
        JSONArray lines = data.optJSONArray("lines");
        for (int i = 0; lines != null && i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            String pilot = line.optString("voicemailPilot", null);
            String profile = pilot == null ? null : "vmp-" + line.optString("voicemailProfile", pilot);
            if (pilot != null) {
                insert.accept("voicemessagingpilot", row("pkid", "vmpilot-" + pilot, "directorynumber", pilot));
                insert.accept("voicemessagingprofile", row("pkid", profile, "name",
                        line.optString("voicemailProfile", pilot), "fkvoicemessagingpilot", "vmpilot-" + pilot));
            }
            insert.accept("numplan", numplan(line.getString("dn"), "2", profile));
        }
        JSONArray hunts = data.optJSONArray("huntPilots");
        for (int i = 0; hunts != null && i < hunts.length(); i++) {
            insert.accept("numplan", numplan(hunts.getJSONObject(i).getString("pilot"), "7", null));
        }
        insert.accept("applicationuser", row("pkid", "app-1", "name", data.getJSONObject("appUser").getString("name")));
        JSONArray devices = data.getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.getJSONObject(i);
            String pkid = "dev-" + device.getString("name");
            String product = device.optString("moniker");
            String profile = device.optString("profile", "DEVICE_PROFILE_REAL_DEVICE");
            insert.accept("typeproduct", row("pkid", product, "enum", product, "moniker", product,
                    "name", device.optString("product")));
            insert.accept("typedeviceprofile", row("pkid", profile, "enum", profile, "moniker", profile));
            insert.accept("device", row("pkid", pkid, "name", device.getString("name"), "tkproduct", product,
                    "tkdeviceprofile", profile));
            JSONArray deviceLines = device.optJSONArray("lines");
            for (int j = 0; deviceLines != null && j < deviceLines.length(); j++) {
                insert.accept("numplan", numplan(deviceLines.getString(j), "2", null));
                insert.accept("devicenumplanmap", row("pkid", pkid + "-" + (j + 1), "fkdevice", pkid,
                        "fknumplan", "np-" + deviceLines.getString(j), "numplanindex", String.valueOf(j + 1)));
            }
            if (device.optBoolean("cti", true)) {
                insert.accept("applicationuserdevicemap", row("fkapplicationuser", "app-1", "fkdevice", pkid));
            }
        }
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            String pkid = "eu-" + user.getString("userid");
            insert.accept("enduser", row("pkid", pkid, "userid", user.getString("userid"),
                    "firstname", user.optString("firstname"), "lastname", user.optString("lastname"),
                    "mailid", user.optString("mailid")));
            for (Object device : user.optJSONArray("devices") == null ? new JSONArray() : user.getJSONArray("devices")) {
                insert.accept("enduserdevicemap", row("fkenduser", pkid, "fkdevice", "dev-" + device));
            }
            for (Object line : user.optJSONArray("lines") == null ? new JSONArray() : user.getJSONArray("lines")) {
                insert.accept("numplan", numplan(line.toString(), "2", null));
                insert.accept("endusernumplanmap", row("fkenduser", pkid, "fknumplan", "np-" + line));
            }
        }
        Map<String, List<Map<String, String>>> result = new HashMap<>();
        tables.forEach((table, rows) -> result.put(table, new ArrayList<>(rows.values())));
        return result;
    }

    private static Map<String, String> numplan(String dn, String patternUsage, String voicemailProfile) {
        return row("pkid", "np-" + dn, "dnorpattern", dn, "tkpatternusage", patternUsage,
                "fkvoicemessagingprofile", voicemailProfile);
    }

    private static Map<String, String> row(String... columnsAndValues) {
        Map<String, String> row = new LinkedHashMap<>();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            row.put(columnsAndValues[i], columnsAndValues[i + 1]);
        }
        return row;
    }
}
