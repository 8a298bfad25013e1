// Stand-in for a Cisco Finesse server (UCCX; UCCE with "deploymentType": "UCCE" in the data file), which can't be
// had here: the REST API that RestClient and UcceRestClient call (SystemInfo, Users, User state changes, reason codes,
// wrap-up reasons, teams, queues, phone books and contacts, Dialogs: list, make call, call control actions) on plain HTTP
// with basic authentication, read from finesse-data.json beside this file and held in memory; and, through
// FinesseXmpp, the matching user and dialog notifications on the agents' XMPP pubsub nodes. The calls' other
// parties are played with the same API: POST /standin/Dialogs (<Dialog><fromAddress/><toAddress/></Dialog>) rings an
// agent from outside, and PUT /finesse/api/Dialog/{id} with the party's number as targetMediaAddress answers or drops
// for it.
package com.evbenex.tcc.stubs.finesse;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Keeps all users and calls in memory and serves every request through the one synchronized handle
 * method, so requests run one at a time. Each change is handed to FinesseXmpp, as an Update on the
 * agents' user or dialogs node, before the HTTP answer is written. Every user starts in LOGOUT,
 * whatever the data file holds.
 */
public class FinesseStandIn {

    private static final Logger logger = LoggerFactory.getLogger(FinesseStandIn.class);
    private static final String API = "/finesse/api";
    private static final String DROPPED = "DROPPED";

    private final JSONObject data;
    private final String domain;
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, Dialog> dialogs = new LinkedHashMap<>();
    private final AtomicInteger nextDialogId = new AtomicInteger(16800001);
    private FinesseXmpp xmpp;

    /** A party of a call, as a Participant of the Dialog. */
    private static class Party {
        String address;
        String type;
        String state;
        String since = Instant.now().toString();

        Party(String address, String type, String state) {
            this.address = address;
            this.type = type;
            this.state = state;
        }
    }

    /** A call. The consult call of another names it in associated. */
    private static class Dialog {
        String id;
        String from;
        String to;
        String callType;
        String dialedNumber;
        String state = "ALERTING";
        String associated = "";
        String secondaryId = "";
        List<Party> parties = new ArrayList<>();
    }

    public FinesseStandIn(JSONObject data) {
        this.data = data;
        this.domain = data.getJSONObject("system").getString("xmppDomain");
        for (Object u : data.getJSONArray("users")) {
            JSONObject user = (JSONObject) u;
            user.put("state", "LOGOUT").put("reasonCodeId", "");
            users.put(user.getString("id"), user);
        }
    }

    public static void main(String[] args) throws Exception {
        int http = 18082;
        int xmppPort = 5222;
        String dataFile = "stubs/finesse/com/evbenex/tcc/stubs/finesse/finesse-data.json";
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--http": http = Integer.parseInt(args[i + 1]); break;
                case "--xmpp": xmppPort = Integer.parseInt(args[i + 1]); break;
                case "--data": dataFile = args[i + 1]; break;
                default: throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        FinesseStandIn standIn = new FinesseStandIn(new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)));
        Map<String, String> agents = new LinkedHashMap<>();
        standIn.users.forEach((id, user) -> agents.put(id, user.getString("password")));
        standIn.xmpp = new FinesseXmpp(standIn.domain, xmppPort, new File(System.getProperty("java.io.tmpdir"), "finesse-standin-xmpp"));
        standIn.xmpp.start(agents);

        HttpServer server = HttpServer.create(new InetSocketAddress(http), 0);
        server.createContext("/", standIn::handle);
        server.start();
        logger.info("Finesse stand-in: REST on http://localhost:{}{}, XMPP on port {}", http, API, xmppPort);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getQuery() == null ? "" : ex.getRequestURI().getQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int code = 200;
        String answer;
        try {
            String principal = principal(ex);
            logger.info("{} {} {} by {}", method, ex.getRequestURI(), body, principal);
            // events of an agent's own requests carry a requestId, the others (administrator, stand-in) none
            String requestId = users.containsKey(principal) ? UUID.randomUUID().toString() : "";
            Matcher m;
            if (principal == null) {
                code = 401;
                answer = apiError("Authorization Failure", "UNAUTHORIZED", "");
            } else if (method.equals("GET") && path.equals(API + "/SystemInfo")) {
                answer = systemInfo();
            } else if (method.equals("GET") && path.equals(API + "/Users")) {
                StringBuilder sb = new StringBuilder("<Users>");
                users.values().forEach(u -> sb.append(userXml(u)));
                answer = sb.append("</Users>").toString();
            } else if ((m = match(API + "/User/([^/]+)", path)) != null) {
                JSONObject user = user(m.group(1));
                if (method.equals("PUT")) {
                    changeState(user, xml(body), requestId);
                    code = 202;
                }
                answer = userXml(user);
            } else if (method.equals("GET") && (path.equals(API + "/ReasonCodes") || match(API + "/User/[^/]+/ReasonCodes", path) != null)) {
                // The user-specific path ignores the user and gives the same list as the global
                // one, with every code marked forAll, whereas Finesse also gives the codes
                // assigned to the agent's team.
                answer = reasonCodes(query.replaceFirst(".*category=([A-Z_]+).*", "$1"));
            } else if (method.equals("GET") && path.equals(API + "/WrapUpReasons")) {
                StringBuilder sb = new StringBuilder("<WrapUpReasons>");
                for (Object o : data.getJSONArray("wrapUpReasons")) {
                    JSONObject r = (JSONObject) o;
                    sb.append("<WrapUpReason>").append(el("uri", API + "/WrapUpReason/" + r.getString("id")))
                      .append(el("label", r.getString("label"))).append(el("forAll", "true")).append("</WrapUpReason>");
                }
                answer = sb.append("</WrapUpReasons>").toString();
            } else if (method.equals("GET") && path.equals(API + "/PhoneBooks")) {
                StringBuilder sb = new StringBuilder("<PhoneBooks>");
                for (Object o : data.getJSONArray("phoneBooks")) {
                    JSONObject b = (JSONObject) o;
                    String uri = API + "/PhoneBook/" + b.getString("id");
                    sb.append("<PhoneBook>").append(el("uri", uri)).append(el("name", b.getString("name")))
                      .append(el("type", "GLOBAL")).append(el("contacts", uri + "/Contacts")).append("</PhoneBook>");
                }
                answer = sb.append("</PhoneBooks>").toString();
            } else if (method.equals("GET") && (m = match(API + "/PhoneBook/([^/]+)/Contacts", path)) != null) {
                answer = contacts(m.group(1));
            } else if (method.equals("GET") && (m = match(API + "/User/([^/]+)/Dialogs", path)) != null) {
                String extension = user(m.group(1)).getString("extension");
                StringBuilder sb = new StringBuilder("<Dialogs>");
                dialogs.values().stream().filter(d -> d.parties.stream().anyMatch(p -> p.address.equals(extension))).forEach(d -> sb.append(dialogXml(d)));
                answer = sb.append("</Dialogs>").toString();
            } else if (method.equals("GET") && (m = match(API + "/User/([^/]+)/Queues", path)) != null) {
                StringBuilder sb = new StringBuilder("<Queues>");
                for (Object id : user(m.group(1)).getJSONArray("queues")) {
                    sb.append("<Queue>").append(el("uri", API + "/Queue/" + id)).append(el("name", data.getJSONObject("queues").getString((String) id)))
                      .append("</Queue>");
                }
                answer = sb.append("</Queues>").toString();
            } else if (method.equals("GET") && (m = match(API + "/Team/([^/]+)", path)) != null) {
                String teamId = m.group(1);
                StringBuilder sb = new StringBuilder("<Team>").append(el("uri", API + "/Team/" + teamId)).append(el("id", teamId))
                    .append(el("name", data.getJSONObject("teams").getString(teamId))).append("<users>");
                users.values().stream().filter(u -> teamId.equals(u.optString("teamId"))).forEach(u -> sb.append(userXml(u)));
                answer = sb.append("</users></Team>").toString();
            } else if (method.equals("POST") && (m = match(API + "/User/([^/]+)/Dialogs", path)) != null) {
                Document d = xml(body);
                if (!"MAKE_CALL".equals(field(d, "requestedAction"))) {
                    throw new IllegalArgumentException("requestedAction must be MAKE_CALL");
                }
                answer = dialogXml(makeCall(field(d, "fromAddress"), field(d, "toAddress"), null, "", requestId));
                code = 202;
            } else if (method.equals("POST") && path.equals("/standin/Dialogs")) {
                Document d = xml(body);
                answer = dialogXml(makeCall(field(d, "fromAddress"), field(d, "toAddress"), null, "", ""));
                code = 202;
            } else if ((m = match(API + "/Dialog/([^/]+)", path)) != null) {
                Dialog dialog = dialogs.get(m.group(1));
                if (dialog == null) {
                    throw new IllegalStateException("Dialog " + m.group(1) + " not found");
                }
                if (method.equals("PUT")) {
                    Document d = xml(body);
                    dialogAction(dialog, field(d, "requestedAction"), field(d, "targetMediaAddress"), field(d, "toAddress"), requestId);
                    code = 202;
                }
                answer = dialogXml(dialog);
            } else {
                code = 404;
                answer = apiError("Not Found", "NOT_FOUND", path);
            }
        } catch (IllegalStateException e) {
            code = 404;
            answer = apiError("Not Found", e.getMessage(), path);
        } catch (IllegalArgumentException e) {
            code = 400;
            answer = apiError("Invalid Input", e.getMessage(), path);
        } catch (Exception e) {
            logger.warn("{} {} failed", method, path, e);
            code = 500;
            answer = apiError("Internal Server Error", String.valueOf(e.getMessage()), path);
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/xml");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- users ----

    /** The user id of the basic authentication (the login name or id and password of a user), "admin", or null. */
    private String principal(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String[] credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        JSONObject admin = data.getJSONObject("admin");
        if (credentials.length < 2) {
            return null;
        }
        if (admin.getString("username").equals(credentials[0]) && admin.getString("password").equals(credentials[1])) {
            return "admin";
        }
        for (JSONObject u : users.values()) {
            if ((credentials[0].equals(u.getString("id")) || credentials[0].equals(u.getString("loginName")))
                && credentials[1].equals(u.getString("password"))) {
                return u.getString("id");
            }
        }
        return null;
    }

    /** The user of that id or login name. */
    private JSONObject user(String idOrLoginName) {
        for (JSONObject u : users.values()) {
            if (idOrLoginName.equals(u.getString("id")) || idOrLoginName.equals(u.getString("loginName"))) {
                return u;
            }
        }
        throw new IllegalStateException("User " + idOrLoginName + " not found");
    }

    /** The user whose extension that is, or null. */
    private JSONObject userOfExtension(String extension) {
        return users.values().stream().filter(u -> extension.equals(u.getString("extension"))).findFirst().orElse(null);
    }

    /**
     * LOGIN (on the extension given) puts the agent in NOT_READY, as Finesse does; other states are taken as sent. A
     * LOGIN on an extension that is no agent's fails, told on the agent's node as an API error notification.
     */
    private void changeState(JSONObject user, Document request, String requestId) throws Exception {
        String state = field(request, "state");
        String id = user.getString("id");
        if (state.isEmpty()) {
            throw new IllegalArgumentException("state is missing");
        }
        String extension = field(request, "extension");
        if (state.equals("LOGIN") && !extension.isEmpty() && userOfExtension(extension) == null) {
            xmpp.publish(FinesseXmpp.userNode(id), update("PUT", "<apiErrors><apiError>" + el("errorType", "Invalid Device")
                    + el("errorMessage", "CF_INVALID_LOGON_DEVICE_SPECIFIED") + el("errorData", extension)
                    + "</apiError></apiErrors>", requestId, API + "/User/" + id));
            return;
        }
        if (state.equals("LOGIN")) {
            if (!extension.isEmpty()) {
                user.put("extension", extension);
            }
            state = "NOT_READY";
        }
        // The reasonCodeId is stored as sent, without a lookup in the data file's reasonCodes,
        // whereas Finesse rejects a code it does not know.
        user.put("state", state).put("reasonCodeId", field(request, "reasonCodeId"));
        xmpp.publish(FinesseXmpp.userNode(id), update("PUT", userXml(user), requestId, API + "/User/" + id));
    }

    private String userXml(JSONObject u) {
        String id = u.getString("id");
        String teamId = u.optString("teamId");
        // stateChangeTime is the time of this answer, not the time of the user's last state change
        // as Finesse reports it, and the role is always Agent only.
        return "<User>" + el("uri", API + "/User/" + id) + el("loginId", id) + el("loginName", u.getString("loginName"))
               + el("firstName", u.getString("firstName")) + el("lastName", u.getString("lastName"))
               + el("extension", u.getString("extension")) + el("state", u.getString("state"))
               + el("stateChangeTime", Instant.now().toString()) + el("reasonCodeId", u.getString("reasonCodeId"))
               + el("teamId", teamId) + el("teamName", data.getJSONObject("teams").optString(teamId))
               + el("dialogs", API + "/User/" + id + "/Dialogs") + "<roles><role>Agent</role></roles></User>";
    }

    // ---- configuration ----

    private String systemInfo() {
        JSONObject s = data.getJSONObject("system");
        return "<SystemInfo>" + el("currentTimestamp", Instant.now().toString()) + el("deploymentType", s.getString("deploymentType"))
               + el("ctiVersion", s.getString("ctiVersion")) + el("status", "IN_SERVICE") + el("systemAuthMode", "NON_SSO")
               + "<primaryNode>" + el("host", domain) + "</primaryNode>" + el("uri", API + "/SystemInfo")
               + el("xmppDomain", domain) + el("xmppPubSubDomain", "pubsub." + domain) + "</SystemInfo>";
    }

    private String reasonCodes(String category) {
        StringBuilder sb = new StringBuilder("<ReasonCodes>");
        for (Object o : data.getJSONArray("reasonCodes")) {
            JSONObject r = (JSONObject) o;
            if (r.getString("category").equals(category)) {
                sb.append("<ReasonCode>").append(el("uri", API + "/ReasonCode/" + r.getString("id"))).append(el("category", category))
                  .append(el("code", r.getString("code"))).append(el("label", r.getString("label"))).append(el("forAll", "true"))
                  .append("</ReasonCode>");
            }
        }
        return sb.append("</ReasonCodes>").toString();
    }

    private String contacts(String phoneBookId) {
        for (Object o : data.getJSONArray("phoneBooks")) {
            JSONObject b = (JSONObject) o;
            if (b.getString("id").equals(phoneBookId)) {
                StringBuilder sb = new StringBuilder("<Contacts>");
                JSONArray contacts = b.getJSONArray("contacts");
                for (int i = 0; i < contacts.length(); i++) {
                    JSONObject c = contacts.getJSONObject(i);
                    sb.append("<Contact>").append(el("uri", API + "/PhoneBook/" + phoneBookId + "/Contact/" + (i + 1)))
                      .append(el("firstName", c.getString("firstName"))).append(el("lastName", c.getString("lastName")))
                      .append(el("phoneNumber", c.getString("phoneNumber"))).append(el("description", c.optString("description")))
                      .append("</Contact>");
                }
                return sb.append("</Contacts>").toString();
            }
        }
        throw new IllegalStateException("PhoneBook " + phoneBookId + " not found");
    }

    // ---- calls ----

    /**
     * A new call from one number to another, alerting the called party: OUT from an agent, AGENT_INSIDE between
     * agents, ACD_IN from outside, or the type given (CONSULT).
     */
    private Dialog makeCall(String from, String to, String callType, String dialedNumber, String requestId) throws Exception {
        if (from.isEmpty() || to.isEmpty()) {
            throw new IllegalArgumentException("fromAddress and toAddress are needed");
        }
        boolean fromAgent = userOfExtension(from) != null;
        boolean toAgent = userOfExtension(to) != null;
        Dialog d = new Dialog();
        d.id = String.valueOf(nextDialogId.getAndIncrement());
        d.from = from;
        d.to = to;
        d.callType = callType != null ? callType : fromAgent ? (toAgent ? "AGENT_INSIDE" : "OUT") : "ACD_IN";
        d.dialedNumber = dialedNumber;
        d.parties.add(new Party(from, fromAgent ? "AGENT_DEVICE" : "", "INITIATED"));
        d.parties.add(new Party(to, toAgent ? "AGENT_DEVICE" : "", "ALERTING"));
        dialogs.put(d.id, d);
        publishDialog(d, new LinkedHashSet<>(), requestId);
        return d;
    }

    /** A requestedAction of the party of targetMediaAddress on the call. */
    private void dialogAction(Dialog d, String action, String target, String toAddress, String requestId) throws Exception {
        Party party = d.parties.stream().filter(p -> p.address.equals(target) && !p.state.equals(DROPPED)).findFirst()
                               .orElseThrow(() -> new IllegalArgumentException("No participant " + target + " in dialog " + d.id));
        Set<String> before = agents(d);
        switch (action) {
            case "ANSWER":
                d.parties.stream().filter(p -> p.state.equals("ALERTING") || p.state.equals("INITIATED")).forEach(p -> setState(p, "ACTIVE"));
                d.state = "ACTIVE";
                break;
            case "HOLD":
                setState(party, "HELD");
                break;
            case "RETRIEVE":
                setState(party, "ACTIVE");
                break;
            case "DROP":
                setState(party, DROPPED);
                if (d.parties.stream().filter(p -> !p.state.equals(DROPPED)).count() < 2) {
                    if (d.callType.equals("CONFERENCE")) {
                        // a conference is left party by party: the leaving agent is told before the call clears
                        publishDialog(d, before, requestId);
                        before = agents(d);
                    }
                    d.parties.forEach(p -> setState(p, DROPPED));
                    d.state = DROPPED;
                }
                break;
            case "TRANSFER_SST":
                if (toAddress.isEmpty()) {
                    throw new IllegalArgumentException("toAddress is missing");
                }
                setState(party, DROPPED);
                d.parties.add(new Party(toAddress, userOfExtension(toAddress) != null ? "AGENT_DEVICE" : "", "ALERTING"));
                // the call is now offered to the new party
                d.callType = "OFFERED";
                d.to = toAddress;
                d.state = "ALERTING";
                break;
            case "CONSULT_CALL":
                setState(party, "HELD");
                publishDialog(d, before, requestId);
                makeCall(target, toAddress, "CONSULT", toAddress, requestId).associated = d.id;
                return;
            case "TRANSFER":
            case "CONFERENCE":
                joinConsult(d, party, action.equals("TRANSFER"), requestId);
                return;
            default:
                throw new IllegalArgumentException("Unknown requestedAction " + action);
        }
        publishDialog(d, before, requestId);
    }

    /**
     * Ends the consult call of the agent and brings its other party into the held call, which the agent leaves
     * (TRANSFER) or stays in (CONFERENCE).
     */
    private void joinConsult(Dialog d, Party agent, boolean transfer, String requestId) throws Exception {
        Dialog primary = d.associated.isEmpty() ? d : dialogs.get(d.associated);
        Dialog consult = primary == d
            ? dialogs.values().stream().filter(c -> c.associated.equals(d.id)).findFirst().orElse(null)
            : d;
        if (primary == null || consult == null) {
            throw new IllegalArgumentException("Dialog " + d.id + " has no consult call to join");
        }
        Set<String> primaryBefore = agents(primary);
        Set<String> consultBefore = agents(consult);
        for (Party p : consult.parties) {
            if (!p.address.equals(agent.address) && !p.state.equals(DROPPED)) {
                primary.parties.add(new Party(p.address, p.type, "ACTIVE"));
            }
        }
        consult.parties.forEach(p -> setState(p, DROPPED));
        consult.state = DROPPED;
        primary.parties.stream().filter(p -> p.address.equals(agent.address))
               .forEach(p -> setState(p, transfer ? DROPPED : "ACTIVE"));
        primary.parties.stream().filter(p -> !p.state.equals(DROPPED)).forEach(p -> setState(p, "ACTIVE"));
        primary.state = "ACTIVE";
        primary.callType = transfer ? "TRANSFER" : "CONFERENCE";
        primary.secondaryId = consult.id;
        publishDialog(consult, consultBefore, requestId);
        publishDialog(primary, primaryBefore, requestId);
        if (transfer) {
            // the transferred call is then the new party's own, as an update of it
            publishDialog(primary, agents(primary), requestId);
        }
    }

    private static void setState(Party p, String state) {
        if (!p.state.equals(state)) {
            p.state = state;
            p.since = Instant.now().toString();
        }
    }

    /** The agents (user ids) still on the call. */
    private Set<String> agents(Dialog d) {
        Set<String> ids = new LinkedHashSet<>();
        for (Party p : d.parties) {
            JSONObject u = userOfExtension(p.address);
            if (u != null && !p.state.equals(DROPPED)) {
                ids.add(u.getString("id"));
            }
        }
        return ids;
    }

    /**
     * Tells the agents of the call about it on their dialogs node: POST to those it was added for, DELETE to those
     * who left it, PUT to the others. An ended call is forgotten, the parties who left a going one are removed.
     */
    private void publishDialog(Dialog d, Set<String> before, String requestId) throws Exception {
        Set<String> now = agents(d);
        Set<String> all = new LinkedHashSet<>(before);
        all.addAll(now);
        for (String id : all) {
            String method = !before.contains(id) ? "POST" : !now.contains(id) ? "DELETE" : "PUT";
            String payload = method.equals("PUT") ? dialogXml(d) : "<dialogs>" + dialogXml(d) + "</dialogs>";
            String source = method.equals("PUT") ? API + "/Dialog/" + d.id : API + "/User/" + id + "/Dialogs";
            xmpp.publish(FinesseXmpp.dialogsNode(id), update(method, payload, requestId, source));
        }
        if (d.state.equals(DROPPED)) {
            dialogs.remove(d.id);
        } else {
            d.parties.removeIf(p -> p.state.equals(DROPPED));
        }
    }

    private String dialogXml(Dialog d) {
        StringBuilder sb = new StringBuilder("<Dialog>").append(el("uri", API + "/Dialog/" + d.id)).append(el("id", d.id))
            .append(el("associatedDialogUri", d.associated.isEmpty() ? "" : API + "/Dialog/" + d.associated))
            .append(el("fromAddress", d.from)).append(el("toAddress", d.to)).append(el("mediaType", "Voice")).append(el("state", d.state));
        if (!d.secondaryId.isEmpty()) {
            sb.append(el("secondaryId", d.secondaryId));
        }
        // Every dialog carries the same call variables, taken from the data file, whereas Finesse
        // gives each call its own; outboundClassification is always empty.
        sb.append("<mediaProperties>").append(el("DNIS", d.to)).append(el("callType", d.callType)).append(el("dialedNumber", d.dialedNumber))
          .append(el("outboundClassification", "")).append("<callvariables>");
        JSONObject variables = data.getJSONObject("callVariables");
        for (String name : variables.keySet()) {
            sb.append("<CallVariable>").append(el("name", name)).append(el("value", variables.getString(name))).append("</CallVariable>");
        }
        sb.append("</callvariables></mediaProperties><participants>");
        for (Party p : d.parties) {
            // startTime and stateChangeTime both come from since, which setState moves on each
            // change, so startTime follows the last state change rather than staying at the moment
            // the participant joined, as it does in Finesse.
            sb.append("<Participant>").append(el("mediaAddress", p.address)).append(el("mediaAddressType", p.type))
              .append(el("startTime", p.since)).append(el("state", p.state)).append(el("stateCause", ""))
              .append(el("stateChangeTime", p.since)).append("</Participant>");
        }
        return sb.append("</participants></Dialog>").toString();
    }

    // ---- XML ----

    private static String update(String method, String data, String requestId, String source) {
        return "<Update><data>" + data + "</data>" + el("event", method) + el("requestId", requestId) + el("source", source) + "</Update>";
    }

    private static String apiError(String type, String message, String errorData) {
        return "<ApiErrors><ApiError>" + el("ErrorType", type) + el("ErrorMessage", message) + el("ErrorData", errorData)
               + "</ApiError></ApiErrors>";
    }

    private static String el(String name, String value) {
        String v = value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + name + ">" + v + "</" + name + ">";
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static Document xml(String body) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
    }

    private static String field(Document doc, String name) {
        NodeList nodes = doc.getElementsByTagName(name);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }
}
