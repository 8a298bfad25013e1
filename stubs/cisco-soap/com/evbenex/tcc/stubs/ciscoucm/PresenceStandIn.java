// Part of the stand-in for the Presence Web Service of Cisco's IM and Presence server (UcmSoapStandIn): sessions of
// the application user and of end users, notification endpoints, subscriptions and the basic presence of the users
// of the data file. A changed presence (setPresence, or a changed "presence" in the data file) is posted to the
// endpoint of each subscription that watches the user as <presenceNotification><subscriptionID>n</..></..>.
package com.evbenex.tcc.stubs.ciscoucm;

import static com.evbenex.tcc.stubs.ciscoucm.SoapPort.children;
import static com.evbenex.tcc.stubs.ciscoucm.SoapPort.first;
import static com.evbenex.tcc.stubs.ciscoucm.SoapPort.text;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every operation but login finds its caller by session key, and login hands back a user's
 * existing key unless force is true, in which case the old key stops working. Endpoint and
 * subscription ids share one counter that starts at 1, so the first endpoint registered is 1 and a
 * subscription made right after it is 2. Presence is looked up by the part of a contact URI before
 * '@', and a user never set reads as Unavailable. Notifications queue on one background thread, so
 * answer returns before they are sent, and a failed post is only logged.
 */
final class PresenceStandIn {
    private static final Logger logger = LoggerFactory.getLogger(PresenceStandIn.class);
    static final String NAMESPACE = "urn:cisco:cup:presence:soap";
    private static final List<String> STATUSES = Arrays.asList("Available", "Busy", "DND", "Away", "Unavailable", "Vacation");

    private static final class Subscription {
        final String owner;
        final int endpoint;
        final Set<String> contacts = new LinkedHashSet<>();

        Subscription(String owner, int endpoint) {
            this.owner = owner;
            this.endpoint = endpoint;
        }
    }

    private final Map<String, String> sessionUsers = new HashMap<>();
    private final Map<String, String> userSessions = new HashMap<>();
    private final Map<Integer, String> endpoints = new HashMap<>();
    private final Map<Integer, Subscription> subscriptions = new HashMap<>();
    private final Map<String, String> presence = new HashMap<>();
    private final Map<String, String> filePresence = new HashMap<>();
    private final ExecutorService notifier = Executors.newSingleThreadExecutor();
    private String appUser;
    private String appPassword;
    private Set<String> users = new LinkedHashSet<>();
    private int nextId = 1;

    /** Takes the users of the data file; a presence the file changed is notified. */
    void load(String appUser, String appPassword, Map<String, String> userPresence) {
        this.appUser = appUser;
        this.appPassword = appPassword;
        this.users = userPresence.keySet();
        userPresence.forEach((user, value) -> {
            String status = status(value);
            if (!status.equals(filePresence.put(user, status))) {
                presence.put(user, status);
                notifyWatchers(user);
            }
        });
    }

    void answer(SOAPElement operation, String sessionKey, SOAPBody reply) throws SOAPException {
        String name = operation.getLocalName();
        SOAPElement response = reply.addBodyElement(new QName(NAMESPACE, name + "Response", "ns"));
        if (name.equals("login")) {
            SOAPElement success = response.addChildElement("success", "ns");
            success.addChildElement("sessionKey", "ns").addTextNode(login(operation));
            return;
        }
        String user = sessionUsers.get(sessionKey);
        if (user == null) {
            throw new IllegalArgumentException("Invalid or missing session key");
        }
        switch (name) {
            case "logout":
                sessionUsers.remove(sessionKey);
                userSessions.remove(user);
                response.addTextNode("SUCCESS");
                break;
            case "registerEndPoint":
                int endpoint = nextId++;
                endpoints.put(endpoint, text(operation, "url"));
                response.addChildElement("endPointID", "ns").addTextNode(String.valueOf(endpoint));
                break;
            case "unregisterEndPoint":
                Integer removed = Integer.valueOf(text(operation, "endPointID"));
                if (endpoints.remove(removed) == null) {
                    throw new IllegalArgumentException("Unknown endpoint " + removed);
                }
                subscriptions.values().removeIf(s -> s.endpoint == removed);
                response.addTextNode("SUCCESS");
                break;
            case "subscribe":
                int subscribedEndpoint = Integer.parseInt(text(operation, "endPointID"));
                if (!endpoints.containsKey(subscribedEndpoint)) {
                    throw new IllegalArgumentException("Unknown endpoint " + subscribedEndpoint);
                }
                Subscription subscription = new Subscription(user, subscribedEndpoint);
                subscription.contacts.addAll(contacts(operation));
                int id = nextId++;
                subscriptions.put(id, subscription);
                response.addChildElement("subscriptionID", "ns").addTextNode(String.valueOf(id));
                break;
            case "unsubscribe":
                Subscription unsubscribed = subscription(operation);
                unsubscribed.contacts.removeAll(contacts(operation));
                if (unsubscribed.contacts.isEmpty()) {
                    subscriptions.values().remove(unsubscribed);
                }
                response.addTextNode("SUCCESS");
                break;
            case "getSubscribedPresence":
                addPresence(response, subscription(operation).contacts);
                break;
            case "getPolledPresence":
                addPresence(response, new LinkedHashSet<>(contacts(operation)));
                break;
            case "setPresence":
                presence.put(user, status(text(first(operation, "presenceInfo"), "basicPresence")));
                notifyWatchers(user);
                response.addTextNode("SUCCESS");
                break;
            default:
                throw new IllegalArgumentException("Unsupported presence request " + name);
        }
    }

    /** The application user logs in with its password, an end user of the data with the application's session. */
    private String login(SOAPElement operation) {
        String username = text(operation, "username");
        String appSession = text(operation, "appSessionId");
        if (appSession == null ? !appUser.equals(username) || !appPassword.equals(text(operation, "password"))
                : !appUser.equals(sessionUsers.get(appSession)) || !users.contains(username)) {
            throw new IllegalArgumentException("Login refused for " + username);
        }
        String key = userSessions.get(username);
        if (key == null || Boolean.parseBoolean(text(operation, "force"))) {
            sessionUsers.remove(key);
            key = UUID.randomUUID().toString();
            sessionUsers.put(key, username);
            userSessions.put(username, key);
        }
        return key;
    }

    private Subscription subscription(SOAPElement operation) {
        Integer id = Integer.valueOf(text(operation, "subscriptionID"));
        Subscription subscription = subscriptions.get(id);
        if (subscription == null) {
            throw new IllegalArgumentException("Unknown subscription " + id);
        }
        return subscription;
    }

    private static List<String> contacts(SOAPElement operation) {
        return children(first(operation, "contactsList"), "contact").stream()
                .map(contact -> text(contact, "contactURI")).collect(Collectors.toList());
    }

    private void addPresence(SOAPElement response, Set<String> contactURIs) throws SOAPException {
        SOAPElement list = response.addChildElement("basicPresenceList", "ns");
        for (String contactURI : contactURIs) {
            SOAPElement contact = list.addChildElement("contact", "ns");
            contact.addChildElement("contactURI", "ns").addTextNode(contactURI);
            contact.addChildElement("presenceStatus", "ns").addTextNode(
                    presence.getOrDefault(StringUtils.substringBefore(contactURI, "@"), "Unavailable"));
        }
    }

    private static String status(String value) {
        return STATUSES.stream().filter(s -> s.equalsIgnoreCase(value)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Invalid presence status " + value));
    }

    private void notifyWatchers(String user) {
        subscriptions.forEach((id, subscription) -> {
            boolean watches = subscription.contacts.stream().anyMatch(c -> StringUtils.substringBefore(c, "@").equals(user));
            String url = endpoints.get(subscription.endpoint);
            if (watches && url != null) {
                String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><presenceNotification xmlns=\"" + NAMESPACE
                        + "\"><subscriptionID>" + id + "</subscriptionID></presenceNotification>";
                notifier.execute(() -> post(url, body));
            }
        });
    }

    private static void post(String url, String body) {
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            try (OutputStream out = http.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            logger.info("Presence notification to {}: HTTP {}", url, http.getResponseCode());
        } catch (Exception e) {
            logger.warn("Presence notification to {} failed: {}", url, e.toString());
        }
    }
}
