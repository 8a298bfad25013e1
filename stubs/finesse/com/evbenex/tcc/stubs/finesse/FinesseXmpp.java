// Stand-in for the Cisco Finesse Notification Service (the XMPP pubsub server of a Finesse node), which can't be
// had here: it runs a real XMPP server with pubsub, Prosody from Debian's packages (`apt-get install -y prosody`),
// with a configuration of its own in a work folder, registers the agents (JID {user id}@{xmppDomain}, their
// Finesse password), creates their nodes /finesse/api/User/{id} and /finesse/api/User/{id}/Dialogs on
// pubsub.{xmppDomain}, subscribes each agent to its own nodes as Finesse does, and publishes the notifications
// (the Update XML, XML-encoded inside a notification element) with Smack as the server's own account.
package com.evbenex.tcc.stubs.finesse;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.pubsub.LeafNode;
import org.jivesoftware.smackx.pubsub.PayloadItem;
import org.jivesoftware.smackx.pubsub.PubSubManager;
import org.jivesoftware.smackx.pubsub.SimplePayload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FinesseXmpp {

    private static final Logger logger = LoggerFactory.getLogger(FinesseXmpp.class);
    private static final String SERVICE_USER = "finesse";
    private static final String PUBSUB_NS = "http://jabber.org/protocol/pubsub";

    private final String domain;
    private final int port;
    private final File workDir;
    private Process prosody;
    private XMPPConnection connection;
    private PubSubManager pubsub;

    public FinesseXmpp(String domain, int port, File workDir) {
        this.domain = domain;
        this.port = port;
        this.workDir = workDir;
    }

    /** Starts Prosody with the agents (user id -> password) and gives each its user and dialogs node. */
    public void start(Map<String, String> agents) throws IOException, InterruptedException, XMPPException {
        // Each start wipes the work folder, so accounts and items of an earlier run are gone. Only
        // the agents passed here get an account and their user and dialogs nodes. Finesse has
        // other nodes as well, such as those of teams, and they are not created here.
        FileUtils.deleteDirectory(workDir);
        new File(workDir, "data").mkdirs();
        new File(workDir, "certs").mkdirs();
        Path config = workDir.toPath().resolve("prosody.cfg.lua");
        Files.write(config, String.join("\n",
            "admins = { \"" + SERVICE_USER + "@" + domain + "\" }",
            "run_as_root = true",
            "pidfile = \"" + workDir.getAbsolutePath() + "/prosody.pid\"",
            "data_path = \"" + workDir.getAbsolutePath() + "/data\"",
            "log = { info = \"*console\" }",
            "modules_enabled = { \"saslauth\", \"disco\", \"roster\", \"ping\" }",
            "modules_disabled = { \"s2s\" }",
            "-- Smack 3 knows PLAIN but not SCRAM, and Finesse's plain port 5222 has no TLS",
            "authentication = \"internal_plain\"",
            "allow_unencrypted_plain_auth = true",
            "c2s_require_encryption = false",
            "c2s_ports = { " + port + " }",
            "VirtualHost \"" + domain + "\"",
            "Component \"pubsub." + domain + "\" \"pubsub\"", "").getBytes(StandardCharsets.UTF_8));

        String servicePassword = UUID.randomUUID().toString();
        register(config, SERVICE_USER, servicePassword);
        for (Map.Entry<String, String> agent : agents.entrySet()) {
            register(config, agent.getKey(), agent.getValue());
        }

        prosody = new ProcessBuilder("prosody", "--config", config.toString(), "-F")
            .redirectErrorStream(true)
            .redirectOutput(new File(workDir, "prosody.log"))
            .start();
        Runtime.getRuntime().addShutdownHook(new Thread(this::stop));
        waitForPort();

        ConnectionConfiguration cc = new ConnectionConfiguration("localhost", port, domain);
        cc.setReconnectionAllowed(false);
        connection = new XMPPConnection(cc);
        connection.connect();
        connection.login(SERVICE_USER, servicePassword, "standin");
        pubsub = new PubSubManager(connection, "pubsub." + domain);
        for (String id : agents.keySet()) {
            for (String node : new String[] {userNode(id), dialogsNode(id)}) {
                pubsub.createNode(node).subscribe(id + "@" + domain);
            }
        }
        logger.info("XMPP pubsub of Finesse on port {}, domain {}, nodes for {}", port, domain, agents.keySet());
    }

    public static String userNode(String id) {
        return "/finesse/api/User/" + id;
    }

    public static String dialogsNode(String id) {
        return userNode(id) + "/Dialogs";
    }

    /** Publishes the Update XML on the node, encoded inside a notification element as Finesse sends it. */
    public void publish(String node, String update) throws XMPPException {
        String escaped = update.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        String payload = "<notification xmlns='" + PUBSUB_NS + "'>" + escaped + "</notification>";
        LeafNode leaf = (LeafNode) pubsub.getNode(node);
        leaf.send(new PayloadItem<>(UUID.randomUUID().toString(), new SimplePayload("notification", PUBSUB_NS, payload)));
        logger.info("Published on {}: {}", node, update);
    }

    public void stop() {
        if (connection != null && connection.isConnected()) {
            connection.disconnect();
        }
        if (prosody != null && prosody.isAlive()) {
            prosody.destroy();
        }
    }

    private void register(Path config, String user, String password) throws IOException, InterruptedException {
        Process p = new ProcessBuilder("prosodyctl", "--config", config.toString(), "register", user, domain, password)
            .redirectErrorStream(true)
            .redirectOutput(new File(workDir, "prosodyctl.log"))
            .start();
        if (p.waitFor() != 0) {
            throw new IOException("prosodyctl register " + user + " failed, see " + workDir + "/prosodyctl.log");
        }
    }

    private void waitForPort() throws IOException, InterruptedException {
        for (int i = 0; i < 100; i++) {
            if (!prosody.isAlive()) {
                throw new IOException("Prosody stopped, see " + workDir + "/prosody.log");
            }
            try (Socket ignored = new Socket("localhost", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IOException("Prosody does not listen on port " + port);
    }
}
