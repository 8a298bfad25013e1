/*
 * Wraps a JAX-WS presence SOAP port so the program can log users in and out, register a
 * notification endpoint, subscribe to and poll presence, and set a user's status. A shared
 * application login, the CTI session key, is made during init and used for endpoint calls, while
 * each end user gets its own session key, stored under the domain-suffixed username. Each port
 * call is preceded by setupSessionHeader, which records a key in a field; the inner SessionHandler
 * reads that field while the message is built and writes it into a session-key SOAP header.
 * Subscriptions are tracked in two maps, id to user and user to id, which subscribeUserPresence
 * and unsubscribeUserPresence update together.
 */
package com.evbenex.tcc.phonesystem.ciscoucm;

import cisco.cup.presence.soap.BasicPresenceList;
import cisco.cup.presence.soap.Contact;
import cisco.cup.presence.soap.ContactListType;
import cisco.cup.presence.soap.ContactStatusType;
import cisco.cup.presence.soap.Login;
import cisco.cup.presence.soap.LoginResponse;
import cisco.cup.presence.soap.PresenceInfoType;
import cisco.cup.presence.soap.PresenceResponse;
import cisco.cup.presence.soap.PresenceSoapPortType;
import cisco.cup.presence.soap.PresenceSoapService;
import cisco.cup.presence.soap.UnsubscribeRequest;

import java.io.ByteArrayOutputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Holder;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PresenceClient {
    private static final Logger logger = LoggerFactory.getLogger(PresenceClient.class);

    private final String host;
    private final String user;
    /**
     * Kept as a char array and turned into a String only when the CTI login request is built.
     */
    private final char[] password;
    private final PresenceSoapPortType presenceSoapPortType;
    private final String customDomain;
    /**
     * Stays null until loginCTIUser gets a key back; registerEndpoint retries that login while it
     * is empty.
     */
    private String ctiSessionKey = null;
    /**
     * Read by SessionHandler when a message passes through it; null or empty means the message
     * goes out with no SOAP header at all.
     */
    private String sessionKey = null;
    /**
     * Filled by registerEndPoint through the JAX-WS out-parameter; a non-null value means an
     * endpoint is registered, and unregisterEndpoint sets it back to null.
     */
    private final Holder<Integer> endpointIdHolder = new Holder<>();
    /**
     * Keys are the names returned by suffixIfNeeded, so callers may pass either the bare or the
     * suffixed name and reach the same entry.
     */
    private final Map<String, String> endUserSessionKeys = new HashMap<>();

    /**
     * Reverse lookup used when only a subscription id is known, as in getSubscribedPresence and
     * unsubscribeAllSubscriptions.
     */
    private final Map<Integer, String> subscriptionIdUser = new HashMap<>();
    private final Map<String, Integer> userSubscriptionId = new HashMap<>();

    /**
     * Only creates the port; no endpoint address, TLS setup or handler is in place until init has
     * run.
     */
    public PresenceClient(String host, String user, char[] password, String customDomain) {
        this.host = host;
        this.user = user;
        this.password = password;
        this.customDomain = customDomain;

        final PresenceSoapService presenceSoapService = new PresenceSoapService();
        this.presenceSoapPortType = presenceSoapService.getPresenceSoapPort();
    }

    /**
     * Must be called once before any other method: it points the port at the host, installs the
     * header handler and then logs in the CTI user, which needs both of those already set.
     */
    public void init() throws NoSuchAlgorithmException, SOAPException, KeyManagementException {
        TrustManager[] mytm = null;

        // Trust decisions are passed to the platform's default X509 trust manager.
        X509TrustManager xtm = new MyTrustManager();

        mytm = new TrustManager[] { xtm };

        SSLContext ctx = SSLContext.getInstance("TLS");

        ctx.init(null, mytm, null);

        SSLSocketFactory sf = ctx.getSocketFactory();

        SOAPConnectionFactory scf = SOAPConnectionFactory.newInstance();
        scf.createConnection();

        // This replaces the JVM-wide default, so every HttpsURLConnection created afterwards in
        // the process uses this TLS context, not only this client.
        HttpsURLConnection.setDefaultSSLSocketFactory(sf);

        BindingProvider bindingProvider = (BindingProvider) this.presenceSoapPortType;
        // The host value is used as given and should hold the scheme and authority, with no
        // trailing slash, for the path to join correctly.
        String presenceServiceURL = String.format("%s/presence-service/soap", host);
        logger.debug("Setting Endpoint address {}", presenceServiceURL);
        bindingProvider.getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, presenceServiceURL);
        // JAX-WS hands back a copy of the chain, so the handler only takes effect once the list is
        // written back with setHandlerChain.
        List<Handler> handlerChain = bindingProvider.getBinding().getHandlerChain();
        handlerChain.add(new SessionHandler());
        bindingProvider.getBinding().setHandlerChain(handlerChain);

        loginCTIUser();
    }

    /**
     * A failed login only logs an error and leaves ctiSessionKey unchanged, so callers find out
     * through an empty key later.
     */
    private void loginCTIUser() {
        logger.info("Login CTI user");
        // Login must go out without a session-key header, so the shared key is cleared first.
        setupSessionHeader(null);

        Login login = new Login();
        login.setUsername(this.user);
        login.setPassword(new String(this.password));
        login.setForce(false);
        LoginResponse loginResponse = this.presenceSoapPortType.login(login);
        Optional<String> sessionKeyOptional = Optional.ofNullable(loginResponse)
                .map(LoginResponse::getSuccess)
                .map(LoginResponse.Success::getSessionKey);
        if (sessionKeyOptional.isPresent()) {
            this.ctiSessionKey = sessionKeyOptional.get();
        } else {
            logger.error("Failed login CTI user");
        }
    }

    /**
     * Logs an end user in under the CTI key and stores the returned session key. With customDomain
     * "dom", the name "user1" becomes "user1@dom" as the map key, while the login request carries
     * only "user1". Returns false, with nothing stored, when no key comes back.
     */
    public boolean loginEndUser(String username, boolean force) {
        logger.info("Login end user {}", username);
        username = suffixIfNeeded(username);

        setupSessionHeader(null);
        Login loginEndUser = new Login();
        // Only the part before the first '@' is sent as the login name; a name without '@' is sent
        // whole.
        String[] split = username.split("@");
        String userLogin = split[0];
        loginEndUser.setUsername(userLogin);
        logger.debug("Setup username from {} to {}", username, userLogin);

        // The end-user login is tied to the application session through the CTI key; if the CTI
        // login failed this is null.
        loginEndUser.setAppSessionId(this.ctiSessionKey);
        loginEndUser.setForce(force);

        LoginResponse loginResponse = this.presenceSoapPortType.login(loginEndUser);
        Optional<String> sessionKeyOptional = Optional.ofNullable(loginResponse)
                .map(LoginResponse::getSuccess)
                .map(LoginResponse.Success::getSessionKey);
        if (sessionKeyOptional.isPresent()) {
            logger.debug("Save end user {} with session key {}", username, sessionKeyOptional.get());
            this.endUserSessionKeys.put(username, sessionKeyOptional.get());
            return true;
        } else {
            logger.error("Failed login {} user", username);
            return false;
        }
    }

    /**
     * Returns false without contacting the server when no session key is known for the user.
     */
    public boolean logoutEndUser(String username) {
        logger.info("Logout end user {}", username);
        username = suffixIfNeeded(username);

        String sessionKey = this.endUserSessionKeys.get(username);
        if (StringUtils.isEmpty(sessionKey)) {
            logger.error("Failed to logout user {}. Unknown session key = {}", username, sessionKey);
            return false;
        }

        // Unsubscribing runs before logout because unsubscribeUserPresence needs the user's
        // session key, which is still in the map at this point; any failure there is only logged
        // so the logout still happens.
        try {
            boolean isUnsubscribe = unsubscribeUserPresence(username);
            if (isUnsubscribe) {
                logger.info("Successful unsubscribe presence status for user: {}", username);
            } else {
                logger.warn("Failed to unsubscribe presence status for user: {}", username);
            }
        } catch (Exception e) {
            logger.error("Failed to unsubscribe presence status for user: {}", username, e);
        }

        // Set again because the unsubscribe step may have returned early without setting a header.
        setupSessionHeader(sessionKey);
        String logoutStatus = this.presenceSoapPortType.logout();
        // The key is dropped only on a case-insensitive "SUCCESS" reply, so after a failed logout
        // the user still counts as logged in.
        boolean isSuccess = StringUtils.isNotEmpty(logoutStatus) && logoutStatus.equalsIgnoreCase("SUCCESS");
        if (isSuccess) {
            this.endUserSessionKeys.remove(username);
        }
        return isSuccess;
    }

    /**
     * Registers at most once: while endpointIdHolder holds an id, that id is returned without
     * calling the server.
     */
    public Integer registerEndpoint(String url) {
        Integer endpointId = this.endpointIdHolder.value;
        if (endpointId != null) {
            logger.info("Endpoint is registered.");
            return endpointId;
        }

        logger.info("Registering endpoint for {}", url);
        // Tries the CTI login again if init did not obtain a key.
        if (StringUtils.isEmpty(this.ctiSessionKey)) {
            loginCTIUser();
        }
        setupSessionHeader(this.ctiSessionKey);
        this.presenceSoapPortType.registerEndPoint(url, this.endpointIdHolder, 86400);

        // Null if the server did not fill in an id, in which case the next call will try to
        // register again.
        return this.endpointIdHolder.value;
    }

    /**
     * If the user has no session key, a forced login is tried once; when that fails too, false is
     * returned and nothing is subscribed.
     */
    public boolean subscribeUserPresence(String username, int endpoint) {
        logger.info("Subscribe presence user {} to endpoint {}", username, endpoint);
        username = suffixIfNeeded(username);

        String sessionKey = this.endUserSessionKeys.get(username);
        if (sessionKey == null) {
            logger.debug("Session key is null for user {}. Try login user again", username);

            loginEndUser(username, true);
            sessionKey = this.endUserSessionKeys.get(username);
        }

        if (sessionKey == null) {
            logger.error("Failed create subscription for user {}. Reason: session key is null", username);
            return false;
        }
        setupSessionHeader(sessionKey);

        ContactListType contactListType = new ContactListType();
        Contact contact = new Contact();
        // Already suffixed above, so this second call leaves the name unchanged.
        contact.setContactURI(suffixIfNeeded(username));
        contactListType.getContact().add(contact);

        Holder<Integer> subscriptionIdHolder = new Holder<>();
        this.presenceSoapPortType.subscribe(contactListType, "PRESENCE_NOTIFICATION", 86400, endpoint, subscriptionIdHolder);
        Integer subscriptionId = subscriptionIdHolder.value;
        // Both maps are written only when the server returns an id, so a failed subscribe leaves
        // the tracking untouched.
        if (subscriptionId != null) {
            this.subscriptionIdUser.put(subscriptionIdHolder.value, username);
            this.userSubscriptionId.put(username, subscriptionIdHolder.value);
            return true;
        }
        return false;
    }

    /**
     * Needs both a known subscription id and a session key for the user; if either is missing it
     * returns false with no server call.
     */
    public boolean unsubscribeUserPresence(String username) {
        logger.info("Unsubscribe presence status for user: {}", username);
        username = suffixIfNeeded(username);
        Integer subscriptionId = this.userSubscriptionId.get(username);
        if (subscriptionId == null) {
            logger.error("Failed to unsubscribe presence status for user: {}. Reason: Unable to find subscriptionId", username);
            return false;
        }
        String sessionKey = this.endUserSessionKeys.get(username);
        if (StringUtils.isEmpty(sessionKey)) {
            logger.error("Failed to unsubscribe presence status for user: {}. Reason: Unable to find sessionKey for this user", username);
            return false;
        }
        setupSessionHeader(sessionKey);

        UnsubscribeRequest unsubscribeRequest = new UnsubscribeRequest();
        unsubscribeRequest.setSubscriptionID(subscriptionId);
        Contact contact = new Contact();
        // Unlike unsubscribe and pollPresenceStatus, the contact here is the suffixed name as
        // stored, not rewritten to customDomain.
        contact.setContactURI(username);
        ContactListType contactListType = new ContactListType();
        contactListType.getContact().add(contact);
        unsubscribeRequest.setContactsList(contactListType);

        String result = presenceSoapPortType.unsubscribe(unsubscribeRequest);
        boolean isSuccess = StringUtils.isNotEmpty(result) && result.equalsIgnoreCase("SUCCESS");
        // Both tracking maps are cleared together, only on a case-insensitive "SUCCESS" reply.
        if (isSuccess) {
            userSubscriptionId.remove(username);
            subscriptionIdUser.remove(subscriptionId);
        }
        return isSuccess;
    }

    /**
     * Finds the user through subscriptionIdUser and sends the request under that user's session
     * key; returns null when the id is unknown or the user has no key.
     */
    public PresenceResponse getSubscribedPresence(Integer subscriptionId) {
        logger.info("Get subscribed presence for subscription id = {}", subscriptionId);
        String username = this.subscriptionIdUser.get(subscriptionId);
        if (!StringUtils.isEmpty(username)) {
            logger.debug("Found username = {} for subscription id = {}", username, subscriptionId);

            String sessionKey = this.endUserSessionKeys.get(username);
            if (StringUtils.isEmpty(sessionKey)) {
                logger.error("Failed find session key for user {}", username);
                return null;
            }

            setupSessionHeader(sessionKey);

            return this.presenceSoapPortType.getSubscribedPresence(subscriptionId, "BASIC_PRESENCE");
        }

        logger.error("Failed determinate username for subscription id = {}", subscriptionId);
        return null;
    }

    /**
     * The session key check comes before the status check, so a missing key is reported even for
     * an invalid status.
     */
    public void setUserStatus(String username, String status) {
        logger.info("Set user {} status to {}", username, status);
        username = suffixIfNeeded(username);

        String sessionKey = this.endUserSessionKeys.get(username);

        if (StringUtils.isEmpty(sessionKey)) {
            logger.error("Failed set status {} for user {}. Reason: user session key is null", status, username);
            return;
        }

        setupSessionHeader(sessionKey);

        String[] validStatuses = new String[] {"AVAILABLE", "BUSY", "DND", "AWAY", "UNAVAILABLE", "VACATION"};
        // Matching ignores case: "busy" becomes "BUSY" and passes the check below.
        status = status.toUpperCase();
        if(!Arrays.asList(validStatuses).contains(status)) {
            logger.error("Can't set user {} status. Reason: Invalid status. Status should be {}", username, StringUtils.join(validStatuses, ","));
            return;
        }

        PresenceInfoType presenceInfoType = new PresenceInfoType();
        presenceInfoType.setBasicPresence(status);
        // Override is set for every allowed status except AVAILABLE; with "DND" it is true, with
        // "available" it is false.
        presenceInfoType.setOverride(!status.equalsIgnoreCase("AVAILABLE"));

        // The result is only logged; callers get no indication of success.
        String result = this.presenceSoapPortType.setPresence("BASIC_PRESENCE", presenceInfoType, 86400);
        logger.info("Result set status {} for user {} - {}", status, username, result);
    }

    /**
     * Returns the presence status text of the last contact in the reply, or null when there is no
     * session key or the reply has no contact list.
     */
    public String pollPresenceStatus(String username) {
        String result = null;
        username = suffixIfNeeded(username);
        String sessionKey = this.endUserSessionKeys.get(username);

        if (StringUtils.isEmpty(sessionKey)) {
            logger.error("Failed poll status for user {}. Reason: user session key is null", username);
            return result;
        }

        setupSessionHeader(sessionKey);
        ContactListType contactListType = new ContactListType();
        Contact contact = new Contact();
        // With a custom domain the contact URI keeps the local part and swaps the domain:
        // "user1@other" and domain "dom" give "user1@dom".
        if (!StringUtils.isEmpty(this.customDomain)) {
            String[] split = username.split("@");
            String customUserName = String.format("%s@%s", split[0], this.customDomain);
            contact.setContactURI(customUserName);
            logger.debug("Change username from {} to {}", username, customUserName);
        } else {
            contact.setContactURI(username);
        }
        contactListType.getContact().add(contact);
        PresenceResponse polledPresence = this.presenceSoapPortType.getPolledPresence(contactListType, "BASIC_PRESENCE");
        Optional<List<ContactStatusType>> contactStatusTypes = Optional.ofNullable(polledPresence)
                .map(PresenceResponse::getBasicPresenceList)
                .map(BasicPresenceList::getContact);
        if (contactStatusTypes.isPresent()) {
            // Only one contact is requested, so in practice this loop picks that contact's status.
            for (ContactStatusType contactStatusType : contactStatusTypes.get()) {
                result = contactStatusType.getPresenceStatus().value();
            }
        } else {
            logger.error("Failed get status for user {}", username);
        }
        return result;
    }

    /**
     * unsubscribe does not change either tracking map, so iterating the key set here does not
     * modify it; the entries are still present afterwards.
     */
    public void unsubscribeAllSubscriptions() {
        for (Integer subscriptionId : this.subscriptionIdUser.keySet()) {
            String username = this.subscriptionIdUser.get(subscriptionId);
            this.unsubscribe(username, subscriptionId);
        }
    }

    /**
     * Sends the unsubscribe under the user's session key and only logs the reply; unlike
     * unsubscribeUserPresence it leaves both tracking maps as they are.
     */
    public void unsubscribe(String username, Integer subscriptionId) {
        logger.debug("Unsubscribe subscription {} for user {}", subscriptionId, username);
        username = suffixIfNeeded(username);
        String sessionKey = this.endUserSessionKeys.get(username);

        if (StringUtils.isEmpty(sessionKey)) {
            logger.error("Failed unsubscribe for user {}. Reason: user session key is null", username);
            return;
        }

        setupSessionHeader(sessionKey);
        UnsubscribeRequest unsubscribeRequest = new UnsubscribeRequest();
        unsubscribeRequest.setSubscriptionID(subscriptionId);
        ContactListType contactListType = new ContactListType();
        Contact contact = new Contact();
        // Same domain rewrite as in pollPresenceStatus.
        if (!StringUtils.isEmpty(this.customDomain)) {
            String[] split = username.split("@");
            String customUserName = String.format("%s@%s", split[0], this.customDomain);
            contact.setContactURI(customUserName);
            logger.debug("Change username from {} to {}", username, customUserName);
        } else {
            contact.setContactURI(username);
        }
        contactListType.getContact().add(contact);
        unsubscribeRequest.setContactsList(contactListType);

        String unsubscribeResponse = this.presenceSoapPortType.unsubscribe(unsubscribeRequest);

        logger.debug("Unsubscribe user status response {}", unsubscribeResponse);
    }

    /**
     * Uses the CTI key; the holder is cleared whatever the reply, so the next registerEndpoint
     * call registers a new endpoint.
     */
    public void unregisterEndpoint() {
        logger.debug("Unregister endpoint");

        setupSessionHeader(this.ctiSessionKey);
        String response = this.presenceSoapPortType.unregisterEndPoint(this.endpointIdHolder.value);
        this.endpointIdHolder.value = null;

        logger.debug("Unregister endpoint result {}", response);
    }

    /**
     * Sets the key the handler will attach to the next message; because it is a single shared
     * field, it must be set immediately before the port call it belongs to.
     */
    private void setupSessionHeader(String sessionKey) {
        logger.debug("Set session key header to {}", sessionKey);
        this.sessionKey = sessionKey;
    }

    /**
     * Appends "@" plus customDomain only when the name is non-empty, a custom domain is set, and
     * the name has no '@' and does not already contain the domain. "user1" with "dom" gives
     * "user1@dom"; "user1@other", null and empty names come back unchanged.
     */
    private String suffixIfNeeded(String contactURI) {
        if (StringUtils.isNotEmpty(contactURI) && StringUtils.isNotEmpty(this.customDomain) && !contactURI.contains("@") && !contactURI.contains(this.customDomain)) {
            return String.format("%s@%s", contactURI, this.customDomain);
        }
        return contactURI;
    }

    /**
     * Inner class, so it reads the enclosing client's current sessionKey each time a message
     * passes through.
     */
    private class SessionHandler implements SOAPHandler<SOAPMessageContext> {

        @Override
        public boolean handleMessage(SOAPMessageContext context) {
            logger.debug("Handle SOAP Message. Session key: {}", sessionKey);
            try {
                SOAPMessage message = context.getMessage();
                if (sessionKey != null && !StringUtils.isEmpty(sessionKey)) {
                    logger.debug("Session key is present: {}. Adding session-key header", sessionKey);
                    SOAPHeader header = message.getSOAPHeader();
                    SOAPEnvelope envelope = message.getSOAPPart().getEnvelope();
                    if (header == null) {
                        header = envelope.addHeader();
                    }
                    QName sessionKeyQName = new QName("urn:cisco:cup:presence:soap", "session-key");
                    SOAPHeaderElement sessionKeyHeader = header.addHeaderElement(sessionKeyQName);
                    sessionKeyHeader.addTextNode(sessionKey);

                    // Commits the header change to the message before it leaves the handler.
                    message.saveChanges();
                } else {
                    logger.debug("Session key is not present: {}. Detach headers", sessionKey);
                    SOAPHeader header = message.getSOAPHeader();
                    if (header != null) {
                        header.detachNode();
                    }
                }

                logger.debug("Handle Message: \n{}", prettyLogSoapMessage(message));
            } catch (SOAPException e) {
                logger.error("Failed handle message", e);
            }

            return true;
        }

        @Override
        public boolean handleFault(SOAPMessageContext context) {
            logger.error("Handle message fault");
            SOAPMessage message = context.getMessage();
            logger.debug("Fault soap message: \n{}", prettyLogSoapMessage(message));
            return false;
        }

        @Override
        public void close(MessageContext context) {
        }

        @Override
        public Set<QName> getHeaders() {
            return null;
        }

        /**
         * Runs an identity transform over the SOAP part to get indented XML for the logs; any
         * error is logged and an empty string returned.
         */
        private String prettyLogSoapMessage(SOAPMessage message) {
            String resultMessage = "";
            try {
                TransformerFactory tff = TransformerFactory.newInstance();
                Transformer tf = tff.newTransformer();
                // Formatted output
                tf.setOutputProperty(OutputKeys.INDENT, "yes");
                // Output property understood by the JDK's built-in transformer, which sets a
                // two-space indent.
                tf.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
                Source sc = message.getSOAPPart().getContent();
                ByteArrayOutputStream streamOut = new ByteArrayOutputStream();
                StreamResult result = new StreamResult(streamOut);
                tf.transform(sc, result);
                resultMessage = streamOut.toString();
            } catch (Exception e) {
                logger.error("Failed make pretty string Soap Message", e);
            }
            return resultMessage;
        }
    }

    /**
     * Delegates all three checks to the platform default X509 trust manager, which is built from
     * the default trust store.
     */
    public class MyTrustManager implements X509TrustManager {

        private final X509TrustManager delegate;

        MyTrustManager() {
            this.delegate = defaultTrustManager();
        }

        /**
         * Initialising with a null KeyStore makes the factory load the default trust store; the
         * first X509 manager found is used, otherwise an IllegalStateException is thrown, which
         * fails init.
         */
        private X509TrustManager defaultTrustManager() {
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);
                for (TrustManager tm : tmf.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        return (X509TrustManager) tm;
                    }
                }
            } catch (NoSuchAlgorithmException | KeyStoreException e) {
                throw new IllegalStateException("Failed to initialize trust manager", e);
            }
            throw new IllegalStateException("No X509TrustManager available");
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            delegate.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            delegate.checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return delegate.getAcceptedIssuers();
        }
    }
}
