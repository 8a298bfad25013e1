/*
 * Keeps one CCM channel per configured organization in an eagerly created singleton. Each channel
 * is WebSocket or gRPC, chosen by the app.ccm.connection setting. startChannels first blocks until
 * a TCP connection to the CCM host succeeds, unless proxy servers are configured. It then runs
 * init, callHome and startHeartbeat on each channel in that order. stopChannels stops each
 * heartbeat before deinit, and fixBrokenChannels runs that stop-then-start sequence only on
 * disconnected channels. An SSLException while building the channels ends the process.
 */
package com.evbenex.tcc.tfcloud.ccm;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.manager.OrganizationAffiliationConfigParser;
import com.evbenex.tcc.tfcloud.ccm.grpc.CcmGrpcChannel;
import com.evbenex.tcc.tfcloud.ccm.ws.CcmWsChannel;
import com.evbenex.tcc.tfcloud.proxy.ProxyServerConfigurationHolder;

import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;

import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates a CCM channel for each configured organization and manages
 * starting, stopping and repairing those channels.
 */
public class CCMDiscoveryService {
    private static final Logger logger = LoggerFactory.getLogger(CCMDiscoveryService.class);
    /**
     * Read once at class initialization, so MainVerticle.appConfig must be loaded before this
     * class is first used. The value is host[:port] without a scheme.
     */
    private static final String CCM_URL = MainVerticle.appConfig.getString("ccm.url", "localhost:8080");

    /**
     * Built during class initialization, so the constructor, and its possible System.exit, runs on
     * the first reference to this class.
     */
    private static CCMDiscoveryService inst = new CCMDiscoveryService();

    /**
     * One channel per organization, filled only by the constructor and iterated in insertion order
     * by the start, stop and fix methods.
     */
    private final Collection<CcmChannel> connectors = new ArrayList<>();

    private CCMDiscoveryService() {
        try {
            Collection<String> organizationIds = OrganizationAffiliationConfigParser.getAllOrganizations();
            for (String organizationId : organizationIds) {
                // Only "ws" in any letter case selects WebSocket; any other value selects gRPC.
                if (MainVerticle.appConfig.getString("app.ccm.connection", "ws").equalsIgnoreCase("ws")) {
                    connectors.add(new CcmWsChannel(CCM_URL, organizationId));
                } else {
                    connectors.add(new CcmGrpcChannel(CCM_URL, organizationId));
                }
            }
        } catch (SSLException e) {
            logger.error("Fatal error: Stopping TCC as Failed to connect to CCM: {}", CCM_URL, e);
            // Exit code -1; channels built for earlier organizations are dropped with the process.
            System.exit(-1);
        }
    }

    public static CCMDiscoveryService getInstance() {
        return inst;
    }

    public void startChannels() throws Exception {

        // The direct socket probe is used only when no proxy servers are configured.
        if (ProxyServerConfigurationHolder.getProxyServers().isEmpty()) {
            initializeHealthCheck();
        } else {
            logger.info("Proxy is being used, not doing health checks.");
        }

        // If any step throws for one channel, the loop stops and the later channels are left
        // unstarted.
        for (CcmChannel connector : connectors) {
            connector.init();
            connector.callHome();
            connector.startHeartbeat();
        }
    }

    public void stopChannels() {
        logger.info("Stopping CCM channels");
        for (CcmChannel connector : connectors) {
            logger.info("Stopping heartbeat for org {}", connector.organizationId);
            // The heartbeat is stopped first, waiting up to 60 s, so no scheduled callHome runs
            // while the channel is being deinitialized.
            connector.stopHeartbeat();
            logger.info("Deinit CCM channel for org {}", connector.organizationId);
            connector.deinit();
        }
    }

    /**
     * Returns the organization IDs of the channels found disconnected, in channel order. Connected
     * channels are left alone, and an exception part-way loses the list.
     */
    public ArrayList<String> fixBrokenChannels() throws Exception {
        logger.info("Fixing broken channels");
        ArrayList<String> brokenChannels = new ArrayList<>();
        for (CcmChannel connector : connectors) {
            if (!connector.isConnected()) {
                brokenChannels.add(connector.organizationId);
                logger.info("Stopping heartbeat for org {}", connector.organizationId);
                connector.stopHeartbeat();
                logger.info("Deinit CCM channel for org {}", connector.organizationId);
                connector.deinit();
                logger.info("Init CCM channel for org {}", connector.organizationId);
                connector.init();
                logger.info("Call home for org {}", connector.organizationId);
                connector.callHome();
                logger.info("Start heartbeat for org {}", connector.organizationId);
                connector.startHeartbeat();
            } else {
                logger.info("Channel was already connected {}", connector.organizationId);
            }
        }
        return brokenChannels;
    }


    private void initializeHealthCheck() throws URISyntaxException, InterruptedException {
        testCcmAvailability();
    }


    private void testCcmAvailability() throws InterruptedException, URISyntaxException {
        long sleepTime = 500L;
        long backoffTime = 500L;
        boolean status;
        // Loops until the port answers, with no upper limit. The first probe is immediate and the
        // waits then grow by 500 ms each time: 1000, 1500, 2000 ms, and so on.
        while (true) {
            status = checkPortOpen();
            if (status) {
                logger.info("CCM is available.");
                return;
            }
            sleepTime += backoffTime;
            Thread.sleep(sleepTime);
        }
    }

    private boolean checkPortOpen() {
        String host = null;
        int port = -1;
        try {
            URI uri = new URI("http://" + CCM_URL);
            port = uri.getPort();
            host = uri.getHost();
        } catch (URISyntaxException e) {
            // On a parse error the host stays null and the port becomes 443, and a Socket given a
            // null host connects to the loopback address.
            logger.error("CCM url is empty {}. Continue setup ", CCM_URL);
        }

        if (port < 0) {
            port = 443;
        }

        // Opening and at once closing a TCP connection counts as available; any exception counts
        // as unavailable.
        try (Socket s = new Socket(host, port)) {
            return true;
        } catch (Exception e) {
            logger.error("CCM is unavailable: {}", CCM_URL);
        }
        return false;
    }

}
