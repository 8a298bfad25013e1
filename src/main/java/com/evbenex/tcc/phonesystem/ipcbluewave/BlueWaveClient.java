/*
 * Wraps the Bluewave XML-over-HTTP web API in typed calls that return Ccm protobuf objects,
 * resource ids or success flags. Every request goes through send. Once loginWebAPIUser has stored
 * a user, send adds that session id to each request, and it turns any failure into an empty
 * Optional. The read methods each replace one cache as a whole. getAllUsers looks extensions up in
 * extensionsByNumber, and getUserOnDevice reads usersByLogin and devicesById, so extensions should
 * be read before users, and users and devices before logon sessions. The data monitor id and the
 * CTI monitor ids by login are kept, so that duplicates are avoided and deletes know which id to
 * remove.
 */
package com.evbenex.tcc.phonesystem.ipcbluewave;

import com.evbenex.tcc.phonesystem.ipcbluewave.line.LineStatusHolder;
import com.evbenex.tcc.phonesystem.ipcbluewave.session.User;
import com.evbenex.tcc.tfcloud.Ccm;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import kong.unirest.HttpRequestWithBody;
import kong.unirest.HttpResponse;
import kong.unirest.Unirest;
import kong.unirest.UnirestException;
import kong.unirest.UnirestInstance;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client of the Bluewave web API (XML over HTTP, under bluewave.webapi.url). Signs in the web API user
 * (POST /login; the session id then goes in the X-Session-Id header of every request), reads the users, the
 * resource AORs (extensions), the devices and the logon sessions, creates and deletes the CTI monitors (one per end
 * user) and the data monitor, and drives the calls: POST /calls, POST /calls/{id}/answer|hold|retrieve,
 * DELETE /calls/{id}. Keeps the users, extensions and devices last read.
 */
public class BlueWaveClient {
    private static final Logger logger = LoggerFactory.getLogger(BlueWaveClient.class);
    private static final String XML = "application/xml";
    private static final String SESSION_HEADER = "X-Session-Id";

    private final BlueWaveConfig blueWaveConfig;
    private final XmlMapper xmlMapper = new XmlMapper();
    private final UnirestInstance unirest = Unirest.spawnInstance();
    private final String baseUrl;
    /**
     * Read once per request by send; until a login succeeds it is null and requests go out without
     * the session header.
     */
    private volatile User webApiUser;
    private volatile String dataMonitorId;
    /**
     * Login to CTI monitor id; only ids of monitors created successfully go in, and an entry
     * leaves only when its DELETE succeeds.
     */
    private final Map<String, String> ctiMonitorIds = new ConcurrentHashMap<>();
    /**
     * These three caches are never modified after they are published: each read builds a fresh map
     * and swaps it in, so readers see either the whole old map or the whole new one, and an empty
     * map before the first successful read.
     */
    private volatile Map<String, Ccm.User> usersByLogin = Collections.emptyMap();
    private volatile Map<String, Ccm.Extension> extensionsByNumber = Collections.emptyMap();
    private volatile Map<String, Ccm.Device> devicesById = Collections.emptyMap();

    public BlueWaveClient(BlueWaveConfig blueWaveConfig) {
        this.blueWaveConfig = blueWaveConfig;
        this.baseUrl = StringUtils.removeEnd(blueWaveConfig.getWebApiUrl(), "/");
        // Lets monitor events be bound to classes that lack some of the XML's elements; readTree,
        // used by send, is not affected.
        xmlMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    }

    public BlueWaveConfig getBlueWaveConfig() {
        return blueWaveConfig;
    }

    /** The mapper of the web API's XML, for the monitor events as well. */
    public ObjectMapper getObjectMapper() {
        return xmlMapper;
    }

    public Optional<User> loginWebAPIUser(String login, String password, String clientType) {
        logger.info("Login web api user {} with client type {} to {}", login, clientType, baseUrl);
        ObjectNode logonRequest = xmlMapper.createObjectNode()
                .put("login", login)
                .put("password", password)
                .put("clientType", clientType);
        // A failed request or an empty sessionId gives no user and leaves any earlier webApiUser,
        // and its session, in place.
        Optional<User> user = send("POST", "/login", "logonRequest", logonRequest)
                .map(session -> session.path("sessionId").asText())
                .filter(StringUtils::isNotEmpty)
                .map(sessionId -> new User(login, clientType, sessionId));
        user.ifPresent(u -> webApiUser = u);
        return user;
    }

    public Collection<Ccm.Extension> getAllExtensions() {
        Map<String, Ccm.Extension> extensions = new LinkedHashMap<>();
        send("GET", "/aors", null, null).ifPresent(aors -> {
            // list copes with one aor, several aors or none; lineAppearances falls back to "1"
            // when the element is absent.
            for (JsonNode aor : list(aors, "aor")) {
                Ccm.Extension extension = Ccm.Extension.newBuilder()
                        .setId(aor.path("resourceId").asText())
                        .setNumber(aor.path("number").asText())
                        .putExtensionDetailMap("type", aor.path("type").asText())
                        .putExtensionDetailMap("name", aor.path("name").asText())
                        .putExtensionDetailMap(LineStatusHolder.LINE_APPEARANCES_KEY, aor.path("lineAppearances").asText("1"))
                        .build();
                // Keyed by number, so a repeated number keeps the last aor, in the position of the
                // first.
                extensions.put(extension.getNumber(), extension);
            }
            // Only a successful read replaces the cache; after a failed request the method returns
            // an empty list while the cache keeps the earlier extensions.
            extensionsByNumber = extensions;
        });
        logger.info("Fetched {} extensions", extensions.size());
        return new ArrayList<>(extensions.values());
    }

    public Collection<Ccm.Device> getAllDevice() {
        Map<String, Ccm.Device> devices = new LinkedHashMap<>();
        send("GET", "/devices", null, null).ifPresent(deviceList -> {
            for (JsonNode node : list(deviceList, "device")) {
                Ccm.Device device = Ccm.Device.newBuilder()
                        .setId(node.path("resourceId").asText())
                        .setName(node.path("name").asText())
                        .setDisplayName(node.path("name").asText())
                        .putDeviceDetailMap("handsetSide", node.path("handsetSide").asText())
                        .putDeviceDetailMap("handset", node.path("handsetSide").asText())
                        .putDeviceDetailMap("audioDevice", node.path("audioDevice").asText())
                        .build();
                devices.put(device.getId(), device);
            }
            devicesById = devices;
        });
        logger.info("Fetched {} devices", devices.size());
        return new ArrayList<>(devices.values());
    }

    /** Reads the users, with the extensions (resource AORs) that appear on their lines. */
    public Collection<Ccm.User> getAllUsers() {
        Map<String, Ccm.User> users = new LinkedHashMap<>();
        send("GET", "/users", null, null).ifPresent(userList -> {
            for (JsonNode node : list(userList, "user")) {
                Ccm.User.Builder user = Ccm.User.newBuilder()
                        .setId(node.path("resourceId").asText())
                        .setUsername(node.path("login").asText())
                        .setFirstName(node.path("firstName").asText())
                        .setLastName(node.path("lastName").asText())
                        .setEmail(node.path("email").asText());
                // Each aor child holds just a number; a number not in extensionsByNumber, for
                // example when getAllExtensions has not run, becomes an extension carrying only
                // that number.
                for (JsonNode aor : list(node.path("aors"), "aor")) {
                    String number = aor.asText();
                    user.addExtensions(extensionsByNumber.getOrDefault(number, Ccm.Extension.newBuilder().setNumber(number).build()));
                }
                // Keyed by login, so getUserOnDevice finds users by the userLogin of a logon
                // session; a repeated login keeps the last user.
                users.put(user.getUsername(), user.build());
            }
            usersByLogin = users;
        });
        logger.info("Fetched {} users", users.size());
        return new ArrayList<>(users.values());
    }

    /** The users last read by {@link #getAllUsers()}. */
    public Collection<Ccm.User> getUsersFromCache() {
        // Returns a view of the current map's values, which is empty until getAllUsers has
        // succeeded.
        return usersByLogin.values();
    }

    /** The users logged on to a device now, each with that device. */
    public Collection<Ccm.User> getActiveLogonSessions() {
        List<Ccm.User> users = new ArrayList<>();
        send("GET", "/logonSessions", null, null).ifPresent(sessions -> {
            for (JsonNode session : list(sessions, "logonSession")) {
                // Sessions whose login is not in usersByLogin are dropped, so the count logged can
                // be lower than the sessions listed.
                getUserOnDevice(session.path("userLogin").asText(), session.path("deviceId").asText()).ifPresent(users::add);
            }
        });
        logger.info("Fetched {} active logon sessions", users.size());
        return users;
    }

    /** The user of that login, from the users last read, with the device of that id as the user's device. */
    public Optional<Ccm.User> getUserOnDevice(String userLogin, String deviceId) {
        Ccm.User user = usersByLogin.get(userLogin);
        if (user == null) {
            logger.warn("Unknown user {}", userLogin);
            return Optional.empty();
        }
        // clearDevices leaves the result with at most one device, the session's; with an unknown
        // device id the user comes back with none.
        Ccm.User.Builder builder = user.toBuilder().clearDevices();
        Ccm.Device device = devicesById.get(deviceId);
        if (device != null) {
            builder.addDevices(device);
        } else {
            logger.warn("Unknown device {} of user {}", deviceId, userLogin);
        }
        return Optional.of(builder.build());
    }

    public String createDataMonitor(String callbackUrl) {
        ObjectNode monitor = xmlMapper.createObjectNode().put("callbackUrl", callbackUrl);
        // A failed create stores null here, so deleteDataMonitor then has nothing to delete.
        dataMonitorId = send("POST", "/dataMonitors", "dataMonitor", monitor)
                .map(created -> created.path("resourceId").asText())
                .orElse(null);
        return dataMonitorId;
    }

    public void deleteDataMonitor() {
        String monitorId = dataMonitorId;
        if (StringUtils.isEmpty(monitorId)) {
            logger.info("No data monitor to delete");
            return;
        }
        if (send("DELETE", "/dataMonitors/" + monitorId, null, null).isPresent()) {
            // The id is kept when the DELETE fails, so a later call retries the same monitor.
            dataMonitorId = null;
            logger.info("Deleted data monitor {}", monitorId);
        }
    }

    /**
     * Creates the CTI monitor of an end user, posting the events of the user's calls to the callback URL. A user has
     * one CTI monitor: if this client made one for the user already, that one's id comes back.
     */
    public synchronized String createCTIMonitor(String userLogin, String callbackUrl) {
        // The method is synchronized, so two callers for one login cannot both pass this check and
        // POST two monitors.
        if (ctiMonitorIds.containsKey(userLogin)) {
            logger.info("User {} has CTI monitor {} already", userLogin, ctiMonitorIds.get(userLogin));
            return ctiMonitorIds.get(userLogin);
        }
        ObjectNode monitor = xmlMapper.createObjectNode()
                .put("userLogin", userLogin)
                .put("callbackUrl", callbackUrl);
        String monitorId = send("POST", "/ctiMonitors", "ctiMonitor", monitor)
                .map(created -> created.path("resourceId").asText())
                .orElse(null);
        // A failure or an empty resource id is not stored, so the next call for that login tries
        // to create the monitor again.
        if (StringUtils.isNotEmpty(monitorId)) {
            ctiMonitorIds.put(userLogin, monitorId);
        }
        return monitorId;
    }

    public boolean hasCTIMonitor(String userLogin) {
        return ctiMonitorIds.containsKey(userLogin);
    }

    public boolean deleteCTIMonitor(String userLogin) {
        String monitorId = ctiMonitorIds.get(userLogin);
        if (monitorId == null) {
            logger.warn("No CTI monitor for user {}", userLogin);
            return false;
        }
        boolean deleted = send("DELETE", "/ctiMonitors/" + monitorId, null, null).isPresent();
        if (deleted) {
            // The two-argument remove drops the entry only if it still maps to the id that was
            // deleted.
            ctiMonitorIds.remove(userLogin, monitorId);
        }
        return deleted;
    }

    /** @return the resource id of the new call, or null */
    public String originateCall(String userLogin, String aor, int lineAppearance, String destination,
                                String handsetSide, String audioDevice, boolean privateWire) {
        ObjectNode callRequest = callRequest(userLogin, handsetSide, audioDevice, privateWire)
                .put("aor", aor)
                .put("lineAppearance", lineAppearance)
                .put("destination", destination);
        // A success without a body yields an empty node, so the id is "" rather than null; null
        // means the request failed.
        return callResourceId(send("POST", "/calls", "callRequest", callRequest));
    }

    /** @return the resource id of the answered call, or null */
    public String answerCall(BlueWaveCall call, String handsetSide, String audioDevice, String userLogin, boolean privateWire) {
        return callResourceId(send("POST", "/calls/" + call.getResourceId() + "/answer", "callRequest",
                callRequest(userLogin, handsetSide, audioDevice, privateWire)));
    }

    public boolean holdCall(String callResourceId) {
        // True for any 2xx answer; the body is not looked at.
        return send("POST", "/calls/" + callResourceId + "/hold", null, null).isPresent();
    }

    /** @return the resource id of the retrieved call, or null */
    public String retrieveCall(BlueWaveCall call, String handsetSide, String audioDevice, String userLogin, boolean privateWire) {
        return callResourceId(send("POST", "/calls/" + call.getResourceId() + "/retrieve", "callRequest",
                callRequest(userLogin, handsetSide, audioDevice, privateWire)));
    }

    public boolean hangupCall(String callResourceId) {
        return send("DELETE", "/calls/" + callResourceId, null, null).isPresent();
    }

    private ObjectNode callRequest(String userLogin, String handsetSide, String audioDevice, boolean privateWire) {
        return xmlMapper.createObjectNode()
                .put("userLogin", userLogin)
                .put("handsetSide", handsetSide)
                .put("audioDevice", audioDevice)
                .put("privateWire", privateWire);
    }

    private static String callResourceId(Optional<JsonNode> call) {
        return call.map(node -> node.path("resourceId").asText()).orElse(null);
    }

    /**
     * Sends one request, with the body written as the XML element rootName, and reads the XML answer.
     * @return the answer (an empty node if it has no body), or empty if the request failed
     */
    private Optional<JsonNode> send(String method, String path, String rootName, ObjectNode body) {
        try {
            HttpRequestWithBody request = unirest.request(method, baseUrl + path).header("Accept", XML);
            // Reading the volatile field once keeps the header consistent even if a login runs
            // meanwhile.
            User user = webApiUser;
            if (user != null) {
                request.header(SESSION_HEADER, user.getSessionId());
            }
            HttpResponse<String> response;
            // Requests without a body also go without a Content-Type header.
            if (body == null) {
                response = request.asString();
            } else {
                // withRootName wraps the fields in that element: rootName "logonRequest" gives
                // <logonRequest><login>…</login>…</logonRequest>.
                response = request.header("Content-Type", XML)
                        .body(xmlMapper.writer().withRootName(rootName).writeValueAsString(body))
                        .asString();
            }
            // Non-2xx status codes are logged with their body and treated like a transport
            // failure.
            if (!response.isSuccess()) {
                logger.error("Bluewave answered {} {} with {}: {}", method, path, response.getStatus(), response.getBody());
                return Optional.empty();
            }
            String answer = response.getBody();
            // A blank body becomes an empty node, so callers that check isPresent still see
            // success.
            return Optional.of(StringUtils.isBlank(answer) ? xmlMapper.createObjectNode() : xmlMapper.readTree(answer));
        } catch (UnirestException | IOException e) {
            logger.error("Failed request {} {}", method, path, e);
            return Optional.empty();
        }
    }

    /** The child elements of that name: the XML tree gives an array for repeated elements, one node for a single one. */
    private static List<JsonNode> list(JsonNode parent, String name) {
        // One <aor> child reads as an object node, two or more as an array, and none as a missing
        // node.
        JsonNode node = parent.path(name);
        if (node.isArray()) {
            List<JsonNode> nodes = new ArrayList<>();
            node.forEach(nodes::add);
            return nodes;
        }
        // A missing node or a null node gives an empty list; any other single node gives a
        // one-element list.
        return node.isMissingNode() || node.isNull() ? Collections.emptyList() : Collections.singletonList(node);
    }
}
