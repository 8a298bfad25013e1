/*
 * Drives the XMPP session with the Finesse notification service through Smack. The constructor
 * only copies host, port, credentials and domain from the config. initialize must run next to
 * build the connection, create the publish-subscribe manager for "pubsub." plus the domain, and
 * connect. Only then can loginUser log in and attach the shared item listener to the user's User
 * and Dialogs nodes. The team methods attach a logging listener to a team's Users node and
 * subscribe or unsubscribe a JID. disconnect closes the connection.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.xmpp;

import com.evbenex.tcc.phonesystem.ciscofinesse.CiscoFinesseConfig;

import com.evbenex.tcc.tfcloud.Ccm;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.lang3.StringUtils;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.pubsub.Item;
import org.jivesoftware.smackx.pubsub.ItemPublishEvent;
import org.jivesoftware.smackx.pubsub.Node;
import org.jivesoftware.smackx.pubsub.PayloadItem;
import org.jivesoftware.smackx.pubsub.PubSubManager;
import org.jivesoftware.smackx.pubsub.listener.ItemEventListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is in charge of everything that has to do with the communication
 * through XMPP. Starts and connects to the server, once connected subscribes to notifications.
 * Finally ends and disconnects from the server.
 */
public class XmppClient {
    private static final Logger logger = LoggerFactory.getLogger(XmppClient.class);
    private String host;
    private int port;

    private String username;
    private char[] password;

    private XMPPConnection connection;
    /**
     * Stays null until initialize runs, so loginUser and both team methods must only be called
     * after it.
     */
    private volatile PubSubManager subscriptionManager = null;

    private XmppItemEventListener listener;
    /**
     * Forms both the publish-subscribe service name and the JIDs used for team subscriptions.
     */
    String xmppDomain = "";
    /**
     * Only stored and returned through setTeamId and getTeamId; the team methods take their team
     * id as an argument instead.
     */
    String teamId = "";


    public XmppClient(CiscoFinesseConfig config, XmppItemEventListener listener) throws MalformedURLException {
        // Only the host part of the primary host URL is kept; the port comes from the separate
        // XMPP port setting, not from the URL. A value without a protocol makes the URL
        // constructor throw MalformedURLException.
        URL url = new URL(config.getPrimaryHost());
        this.host = url.getHost();
        this.port = config.getXmppPort();
        this.username = config.getUsername();
        this.password = config.getPassword();

        // next Values are specific to finesse using XMPP PubSub Service
        this.xmppDomain = config.getXmppDomain();
        this.listener = listener;

    }

    public void initialize() throws XMPPException {

        logger.info("Initializing XMPP Client.");

        ConnectionConfiguration config = new ConnectionConfiguration(host, port);
        config.setSASLAuthenticationEnabled(true);
        // With reconnection disabled, Smack does not reconnect by itself after the connection
        // drops.
        config.setReconnectionAllowed(false);

        // If we know we are on a secure XMPP connection (i.e. port 5223)
        // Use the platform's default SSL socket factory.
        if (port == 5223) {
            config.setSocketFactory(SSLSocketFactory.getDefault());
        }
        connection = new XMPPConnection(config);

        // For example, a domain of d gives the service name pubsub.d; the manager is created
        // before connecting but is only used after login.
        String subManager = "pubsub." + xmppDomain;
        this.subscriptionManager = new PubSubManager(connection, subManager);

        connection.connect();
        logger.info("Successfully connected via XMPP: {}:{}", host, port);

    }

    /**
     * Login Finesse User and subscribe to its user and dialog nodes.
     *
     * @param username           - Finesse username
     * @param password           - Finesse password
     * @param connectedExtension - Extension that the current login session is authenticated with
     */
    public void loginUser(String username, String password, String connectedExtension) throws XMPPException {

        logger.info("loginUser(): username: {}, extension: {}", username, connectedExtension);

        // The third argument is the XMPP resource, so the session's resource is the connected
        // extension.
        connection.login(username, password, connectedExtension);

        logger.info("loginUser(): username: {}, extension: {} is logged in xmpp server", username, connectedExtension);

        // The node paths are built from whatever name was passed in, which is the user id when
        // loginUser(Ccm.User) finds one.
        Node userNode = subscriptionManager.getNode("/finesse/api/User/" + username);
        Node dialogNode = subscriptionManager.getNode("/finesse/api/User/" + username + "/Dialogs");

        // Add the listener to the node, which will be passed the events
        userNode.addItemEventListener(listener);
        // The same listener instance is attached to both nodes, so user and dialog updates reach a
        // single handler.
        dialogNode.addItemEventListener(listener);

        logger.info("Successfully logged in via XMPP: {} extension:{}", username, connectedExtension);
        logger.info("Successfully subscribed to receive XMPP Notifications");
    }

    /**
     * Disconnects from the XMPP server.
     *
     * @param username Agent Username
     */
    public void disconnect(String username) {

        logger.info("disconnect(): username: {}", username);
        try {
            // Any failure, including one caused by initialize never having run, is caught and
            // logged without its stack trace.
            connection.disconnect();
        } catch (Exception exception) {
            logger.error("Exception while disconnecting user: {}", username);
        }

    }

    /**
     * Logs in with the user's first extension, so the user must have at least one extension. The
     * user id is used as the login name when it is neither null nor empty, and the username is
     * used otherwise.
     */
    public void loginUser(Ccm.User user) throws XMPPException {
        String username = user.getUsername();
        String password = user.getPassword();

        String extension = user.getExtensions(0).getNumber();

        String userId = user.getId();

        if (StringUtils.isEmpty(userId)) {
            this.loginUser(username, password, extension);
        } else {
            this.loginUser(userId, password, extension);
        }
    }


    public void waitForResponse(String user, String requestId) {
    }


    /**
     * Each call attaches a new logging listener to the team node before unsubscribing, so repeated
     * calls on the same node add more listeners. Errors from the unsubscribe are printed and other
     * errors are logged, so no exception reaches the caller.
     */
    public void unSubscribeToTeamsNode(final String usernameU, String teamId) throws Exception {
        try {
            logger.info("unSubscribeToTeamsNode(): teamId: {}", teamId);

            String teamNodeUrl = "/finesse/api/Team/" + teamId + "/Users";

            Node teamNode = subscriptionManager.getNode(teamNodeUrl);

            ItemEventListener<Item> listenerTeams = new ItemEventListener<Item>() {
                @Override
                public void handlePublishedItems(ItemPublishEvent<Item> itemsPublished) {
                    List<Item> items = itemsPublished.getItems();
                    for (Item item : items) {
                        try {
                            // A non-payload item makes this cast throw; the exception is caught
                            // per item, so the remaining items are still logged.
                            PayloadItem pi = (PayloadItem) item;
                            logger.info("teamitem: {}", item);

                            String xml = pi.toXML();
                            logger.info("team item in xml: {}", xml);
                            System.out.println("looping teams");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            };
            teamNode.addItemEventListener(listenerTeams);
            // For example, username agent1 with domain d gives the JID agent1@d.
            String jid = usernameU + "@" + getXmppDomain();
            try {
                teamNode.unsubscribe(jid);
            } catch (Exception e) {
                System.out.println("unsubscribed to team failed:" + e);
            }

        } catch (Exception e) {
            logger.error("Error unsubscribing to teams node:", e);
        }

    }

    /**
     * Mirrors unSubscribeToTeamsNode but subscribes: it adds another logging listener on every
     * call, and it catches every exception, printing subscribe failures and logging the rest.
     */
    public void subscribeToTeamsNode(final String usernameS, String teamId) throws Exception {
        try {
            logger.info("subscribeToTeamsNode(): teamId: {}", teamId);

            String teamNodeUrl = "/finesse/api/Team/" + teamId + "/Users";

            Node teamNode = subscriptionManager.getNode(teamNodeUrl);

            ItemEventListener<Item> listenerTeams = new ItemEventListener<Item>() {
                @Override
                public void handlePublishedItems(ItemPublishEvent<Item> itemsPublished) {
                    List<Item> items = itemsPublished.getItems();
                    for (Item item : items) {
                        try {
                            PayloadItem pi = (PayloadItem) item;

                            logger.info("teamitem: {}", item);

                            String xml = pi.toXML();
                            logger.info("team item in xml: {}", xml);

                            System.out.println("looping teams");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            teamNode.addItemEventListener(listenerTeams);
            String jid = usernameS + "@" + getXmppDomain();
            try {
                teamNode.subscribe(jid);
            } catch (Exception e) {
                System.out.println("subscribed to team failed:" + e);
            }
        } catch (Exception e) {
            logger.error("Error subscribing to teams node:", e);
        }
    }

    public String getXmppDomain() {
        return xmppDomain;
    }

    public String getTeamId() {
        return teamId;
    }

    public int getXmppPort() {
        return port;
    }


    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }


}
