/*
 * Wraps the Finesse REST API. Each public method builds a path under /finesse/api and passes it to
 * send, which makes one HTTP request with basic authentication from the given Ccm.User. Reads are
 * parsed by getXml and turned into users, statuses, queues, phone books or contacts through the
 * text, elements and toUser helpers. Commands are XML bodies sent by PUT or POST, and their
 * answers are dropped. The only state is the base URL, every request opens its own connection, and
 * any answer outside 2xx becomes an IOException.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse;

import com.evbenex.tcc.manager.AgentStatusType;
import com.evbenex.tcc.manager.TfQueue;
import com.evbenex.tcc.manager.TfQueueParticipant;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.SystemInfo;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.CiscoFinesseCall;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.Contact;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.PhoneBook;
import com.evbenex.tcc.tfcloud.Ccm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Client of the Finesse REST API (XML over HTTP with basic authentication): system info, users, agent states,
 * reason codes, dialogs (call control), teams and phone books. The user ID in the URIs is the login name on
 * UCCX; UcceRestClient uses the numeric agent ID of UCCE.
 */
public class RestClient {

    private static final Logger logger = LoggerFactory.getLogger(RestClient.class);
    private static final String API = "/finesse/api";

    private final String url;

    public RestClient(String url) {
        this.url = StringUtils.removeEnd(url, "/");
    }

    /** The ID of the user in the Finesse URIs. */
    public String getUserID(Ccm.User user) {
        // setState, logoutUser, getUserStatus and the queue and dialog URIs take the ID from here,
        // but getUser builds its path from the username directly.
        return user.getUsername();
    }

    public SystemInfo getSysInfo(Ccm.User admin) throws IOException {
        // This is the one read that skips getXml: the raw answer goes to SystemInfo.parseXml.
        return SystemInfo.parseXml(send("GET", API + "/SystemInfo", admin, null));
    }

    /** The user of that login name, read with the administrator's credentials. */
    public Ccm.User getUser(Ccm.User user, Ccm.User admin) throws ParserConfigurationException, SAXException, IOException {
        // The given user supplies only the login name; every field of the result comes from the
        // server's answer.
        return toUser(getXml(API + "/User/" + user.getUsername(), admin).getDocumentElement());
    }

    public Collection<Ccm.User> getUsers(Ccm.User admin) throws ParserConfigurationException, SAXException, IOException {
        Collection<Ccm.User> users = new ArrayList<>();
        // elements searches the whole document by tag name, so every User element at any depth is
        // turned into a user.
        for (Element e : elements(getXml(API + "/Users", admin), "User")) {
            users.add(toUser(e));
        }
        return users;
    }

    public Collection<Ccm.Extension> getExtensions(Ccm.User admin) throws ParserConfigurationException, SAXException, IOException {
        Collection<Ccm.Extension> extensions = new ArrayList<>();
        for (Ccm.User user : getUsers(admin)) {
            // A user without an extension element adds nothing here, because toUser leaves its
            // extension list empty.
            extensions.addAll(user.getExtensionsList());
        }
        return extensions;
    }

    /** The users by their extension number. */
    public HashMap<String, Ccm.User> getUsersHashMap(Ccm.User admin) throws ParserConfigurationException, SAXException, IOException {
        HashMap<String, Ccm.User> users = new HashMap<>();
        for (Ccm.User user : getUsers(admin)) {
            for (Ccm.Extension extension : user.getExtensionsList()) {
                // When two users share an extension number, the later user in the server's list
                // replaces the earlier one.
                users.put(extension.getNumber(), user);
            }
        }
        return users;
    }

    /** The users of a team with their current state. */
    public Collection<Ccm.User> getAgentsWithStatusForTeamId(String teamId, Ccm.User user) throws ParserConfigurationException, SAXException, IOException {
        Collection<Ccm.User> agents = new ArrayList<>();
        // The team is read with the credentials of the given user, not the administrator's, and
        // each user's state comes from its own state element.
        for (Element e : elements(getXml(API + "/Team/" + teamId, user), "User")) {
            agents.add(toUser(e));
        }
        return agents;
    }

    /** The queues of all users (Finesse lists them per user), each with the IDs of its users. */
    public HashMap<TfQueue, Collection<TfQueueParticipant>> getQueues(Ccm.User admin) throws ParserConfigurationException, SAXException, IOException {
        HashMap<TfQueue, Collection<TfQueueParticipant>> queues = new HashMap<>();
        for (Ccm.User user : getUsers(admin)) {
            // One request for the user list plus one per user, so 50 users cost 51 requests.
            for (Element e : elements(getXml(API + "/User/" + getUserID(user) + "/Queues", admin), "Queue")) {
                TfQueue queue = new TfQueue(text(e, "name"));
                // The queue ID is the last segment of its URI, e.g. ".../Queue/42" gives "42".
                queue.setId(lastSegment(text(e, "uri")));
                // Users are grouped under queues by computeIfAbsent, so how entries merge depends
                // on TfQueue's equality. The participant ID is the loginId that toUser stored as
                // the user ID.
                queues.computeIfAbsent(queue, q -> new ArrayList<>()).add(new TfQueueParticipant(user.getId()));
            }
        }
        return queues;
    }

    /** Signs the user in on its extension. */
    public void loginUser(Ccm.User user) throws IOException {
        // For extension 1001 the body is
        // "<User><state>LOGIN</state><extension>1001</extension></User>", sent with the user's own
        // credentials by setState.
        setState(user, "<User><state>" + CiscoFinesseStatuses.Status.LOGIN + "</state><extension>" + extension(user)
                       + "</extension></User>");
    }

    /** Signs the user out, with its own credentials when it has them, else with the administrator's. */
    public void logoutUser(Ccm.User user, Ccm.User admin) throws IOException {
        // An empty password sends the logout with the administrator's credentials, but the URI
        // still names the agent.
        Ccm.User auth = StringUtils.isEmpty(user.getPassword()) ? admin : user;
        send("PUT", API + "/User/" + getUserID(user), auth,
             "<User><state>" + CiscoFinesseStatuses.Status.LOGOUT + "</state></User>");
    }

    /** The Finesse state of the user (READY, NOT_READY, TALKING, ...). */
    public String getUserStatus(Ccm.User user) throws ParserConfigurationException, SAXException, IOException {
        // The read uses the user's own credentials and gives "" when the answer has no state
        // element.
        return text(getXml(API + "/User/" + getUserID(user), user).getDocumentElement(), "state");
    }

    /**
     * Sets the agent state named by the status (Available/READY, Busy/NOT_READY, Logout/LOGOUT, or a Finesse state
     * as is); the reason code label, if any, is turned into the ID of the user's reason code of that category.
     */
    public void setUserStatus(Ccm.User user, Ccm.UserStatus status) throws ParserConfigurationException, SAXException, IOException {
        // Tenfold names are mapped to Finesse states, e.g. "Busy" becomes "NOT_READY". Unknown
        // names pass through unchanged.
        String state = finesseState(status.getStatus());
        StringBuilder body = new StringBuilder("<User><state>").append(state).append("</state>");
        // No reason code is added for READY. For other states the user's own reason codes are
        // listed with the Finesse state as category, e.g. ReasonCodes?category=NOT_READY.
        if (!StringUtils.isEmpty(status.getReasonCode()) && !state.equals(CiscoFinesseStatuses.Status.READY.toString())) {
            Document codes = getXml(API + "/User/" + getUserID(user) + "/ReasonCodes?category=" + state, user);
            for (Element code : elements(codes, "ReasonCode")) {
                // Labels must match exactly. The first match wins, and with no match the state is
                // sent without a reasonCodeId.
                if (status.getReasonCode().equals(text(code, "label"))) {
                    // The ID is the last URI segment, e.g. ".../ReasonCode/5" gives "5".
                    body.append("<reasonCodeId>").append(lastSegment(text(code, "uri"))).append("</reasonCodeId>");
                    break;
                }
            }
        }
        setState(user, body.append("</User>").toString());
    }

    /** The reason codes of a category (NOT_READY, LOGOUT) as statuses of that name labelled with the reason. */
    public Collection<Ccm.UserStatus> getUserReasonCodesForStatus(Ccm.User admin, String category) throws ParserConfigurationException, SAXException, IOException {
        Collection<Ccm.UserStatus> statuses = new ArrayList<>();
        for (Element code : elements(getXml(API + "/ReasonCodes?category=" + category, admin), "ReasonCode")) {
            // The status name is the category exactly as passed; it is not mapped through
            // finesseState.
            statuses.add(Ccm.UserStatus.newBuilder().setStatus(category).setReasonCode(text(code, "label")).build());
        }
        return statuses;
    }

    public Collection<Ccm.UserStatus> getUserWrapupReasons(Ccm.User admin) throws ParserConfigurationException, SAXException, IOException {
        Collection<Ccm.UserStatus> statuses = new ArrayList<>();
        for (Element reason : elements(getXml(API + "/WrapUpReasons", admin), "WrapUpReason")) {
            // Every wrap-up reason is reported under the WRAPUP status name, labelled with the
            // reason.
            statuses.add(Ccm.UserStatus.newBuilder().setStatus(AgentStatusType.WRAPUP.getName()).setReasonCode(text(reason, "label")).build());
        }
        return statuses;
    }

    public Collection<PhoneBook> getPhonebooksList(Ccm.User admin) throws ParserConfigurationException, SAXException, IOException {
        Collection<PhoneBook> phoneBooks = new ArrayList<>();
        for (Element book : elements(getXml(API + "/PhoneBooks", admin), "PhoneBook")) {
            // The URI is kept whole, because getContactsListForPhonebook appends "/Contacts" to
            // it.
            phoneBooks.add(new PhoneBook(text(book, "name"), text(book, "uri")));
        }
        return phoneBooks;
    }

    /** The contacts of the phone book at that URI (/finesse/api/PhoneBook/{id}). */
    public ArrayList<Contact> getContactsListForPhonebook(Ccm.User admin, String phonebookUri) throws ParserConfigurationException, SAXException, IOException {
        ArrayList<Contact> contacts = new ArrayList<>();
        // send prefixes the base URL, so phonebookUri must be a server path starting with "/",
        // such as the uri element read in getPhonebooksList.
        for (Element contact : elements(getXml(phonebookUri + "/Contacts", admin), "Contact")) {
            contacts.add(new Contact(text(contact, "firstName"), text(contact, "lastName"), text(contact, "phoneNumber")));
        }
        return contacts;
    }

    /** Makes a call from the user's extension. */
    public void originateCall(Ccm.User user, String dialledNumber) throws IOException {
        // The call is created by POST on the user's Dialogs collection, from the user's first
        // extension.
        send("POST", API + "/User/" + getUserID(user) + "/Dialogs", user,
             "<Dialog><requestedAction>MAKE_CALL</requestedAction><fromAddress>" + extension(user) + "</fromAddress><toAddress>"
             + dialledNumber + "</toAddress></Dialog>");
    }

    public void answerCall(Ccm.User user, CiscoFinesseCall call) throws IOException {
        dialogAction(user, call, "ANSWER", null);
    }

    public void holdCall(Ccm.User user, CiscoFinesseCall call) throws IOException {
        dialogAction(user, call, "HOLD", null);
    }

    public void retrieveCall(Ccm.User user, CiscoFinesseCall call) throws IOException {
        dialogAction(user, call, "RETRIEVE", null);
    }

    public void hangupCall(Ccm.User user, CiscoFinesseCall call) throws IOException {
        dialogAction(user, call, "DROP", null);
    }

    /** Single step transfer of the call to the extension. */
    public void blindTransfer(Ccm.User user, CiscoFinesseCall call, Ccm.Extension extension) throws IOException {
        dialogAction(user, call, "TRANSFER_SST", extension.getNumber());
    }

    /** Consult call to the number, which holds the call. */
    public void consultCallOnly(Ccm.User user, CiscoFinesseCall call, String number) throws IOException {
        dialogAction(user, call, "CONSULT_CALL", number);
    }

    /** Joins the held call and the consult call (made to the number) into a conference. */
    public void conferenceCallSetAfterConsult(Ccm.User user, CiscoFinesseCall call, String number) throws IOException {
        logger.debug("Conference of call {} with consulted number {}", call.getId(), number);
        // The number is only logged; the CONFERENCE action acts on the dialog of call.getId().
        dialogAction(user, call, "CONFERENCE", null);
    }

    /** Transfers the held call to the consulted party. */
    public void transferAfterConsultCall(Ccm.User user, CiscoFinesseCall call, Ccm.Extension extension) throws IOException {
        logger.debug("Transfer of call {} to consulted extension {}", call.getId(), extension.getNumber());
        // The extension is only logged; TRANSFER acts on the dialog of call.getId().
        dialogAction(user, call, "TRANSFER", null);
    }

    private void dialogAction(Ccm.User user, CiscoFinesseCall call, String action, String toAddress) throws IOException {
        StringBuilder body = new StringBuilder("<Dialog><requestedAction>").append(action).append("</requestedAction>");
        // toAddress is sent only by actions that name a target, such as TRANSFER_SST and
        // CONSULT_CALL.
        if (toAddress != null) {
            body.append("<toAddress>").append(toAddress).append("</toAddress>");
        }
        // targetMediaAddress is always the user's first extension, so the user needs at least one
        // extension.
        body.append("<targetMediaAddress>").append(extension(user)).append("</targetMediaAddress></Dialog>");
        // Dialog actions go to /Dialog/{id}, not under /User, but still authenticate as the user.
        send("PUT", API + "/Dialog/" + call.getId(), user, body.toString());
    }

    private void setState(Ccm.User user, String body) throws IOException {
        // Every state change authenticates as the user itself, so the user's password must be set.
        send("PUT", API + "/User/" + getUserID(user), user, body);
    }

    private static String finesseState(String status) {
        switch (status) {
            case "Available":
            case "READY":
                return CiscoFinesseStatuses.Status.READY.toString();
            case "Busy":
            case "NOT_READY":
            case "NOTREADY":
                return CiscoFinesseStatuses.Status.NOT_READY.toString();
            case "Logout":
            case "LOGOUT":
                return CiscoFinesseStatuses.Status.LOGOUT.toString();
            default:
                // States with no mapping, such as "TALKING" or "WORK", are sent to Finesse
                // unchanged.
                return status;
        }
    }

    private static String extension(Ccm.User user) {
        // getExtensions(0) throws when the user has no extension, so callers must pass users with
        // at least one.
        return user.getExtensions(0).getNumber();
    }

    private static Ccm.User toUser(Element e) {
        // The ID comes from loginId and the username from loginName; missing elements become "".
        Ccm.User.Builder builder = Ccm.User.newBuilder()
                                           .setId(text(e, "loginId"))
                                           .setUsername(text(e, "loginName"))
                                           .setFirstName(text(e, "firstName"))
                                           .setLastName(text(e, "lastName"));
        String extension = text(e, "extension");
        // The extension and status are added only when present, which leaves the extension list
        // empty for users without one.
        if (!extension.isEmpty()) {
            builder.addExtensions(Ccm.Extension.newBuilder().setNumber(extension));
        }
        String state = text(e, "state");
        if (!state.isEmpty()) {
            builder.setStatus(Ccm.UserStatus.newBuilder().setStatus(state));
        }
        return builder.build();
    }

    /** Text of the first child element of that name, or "". */
    private static String text(Element parent, String name) {
        // Only direct children are searched, unlike elements, so a nested element of the same name
        // is not matched.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getNodeName())) {
                return n.getTextContent().trim();
            }
        }
        return "";
    }

    private static List<Element> elements(Document doc, String name) {
        List<Element> list = new ArrayList<>();
        // getElementsByTagName returns descendants in document order, which keeps the server's
        // order for users, queues and codes.
        NodeList nodes = doc.getElementsByTagName(name);
        for (int i = 0; i < nodes.getLength(); i++) {
            list.add((Element) nodes.item(i));
        }
        return list;
    }

    private static String lastSegment(String uri) {
        // Without a slash lastIndexOf gives -1, so the whole string is returned.
        return uri.substring(uri.lastIndexOf('/') + 1);
    }

    private Document getXml(String path, Ccm.User auth) throws ParserConfigurationException, SAXException, IOException {
        String xml = send("GET", path, auth, null);
        // A new default DocumentBuilderFactory is made for each read.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /** Sends the request and returns the body of the answer; an answer other than 2xx is an IOException. */
    private String send(String method, String path, Ccm.User auth, String body) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url + path).openConnection();
        con.setRequestMethod(method);
        // Credentials are "username:password" in UTF-8, Base64-encoded after "Basic ".
        String credentials = auth.getUsername() + ":" + auth.getPassword();
        con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        if (body != null) {
            // setDoOutput must come before getOutputStream. It is set only when there is a body,
            // so GET requests carry none.
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/xml");
            try (OutputStream out = con.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getResponseCode sends the request if it has not been sent yet, then waits for the
        // status.
        int code = con.getResponseCode();
        String answer;
        // For 4xx and 5xx answers the error stream is read. It may be null, and then the answer is
        // "".
        try (InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream()) {
            answer = in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
        }
        logger.debug("{} {} {} -> {} {}", method, path, body == null ? "" : body, code, answer);
        // Only 2xx passes: 204 returns, while 302 or 404 throw with the status, method, path and
        // answer text in the message.
        if (code / 100 != 2) {
            throw new IOException(String.format("Finesse answered %d to %s %s: %s", code, method, path, answer));
        }
        return answer;
    }
}
