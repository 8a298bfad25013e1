/*
 * Base class for an organization's CCM channel: subclasses supply init, deinit, callHome and
 * isConnected. This class adds a one-thread heartbeat that calls callHome on a fixed schedule, and
 * builds the CloudConnectInfo status report sent to the platform.
 */
package com.evbenex.tcc.tfcloud.ccm;

import com.cronutils.utils.StringUtils;
import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.TccStatus;
import com.evbenex.tcc.tfcloud.Ccm;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CcmChannel {

    private static final Logger logger = LoggerFactory.getLogger(CcmChannel.class);

    protected final String organizationId;
    protected final String tccIdentifier;
    /**
     * Replaced on each startHeartbeat call, so startHeartbeat must run before stopHeartbeat.
     */
    private ScheduledExecutorService scheduler;

    public abstract void init() throws Exception;
    public abstract void deinit();
    public abstract void callHome();
    public abstract boolean isConnected();

    public CcmChannel(String organizationId) {
        this.organizationId = organizationId;
        // Instance ID from the app.instanceid setting, empty when unset, and sent as the report's
        // id.
        this.tccIdentifier = MainVerticle.appConfig.getString("app.instanceid", "");
    }

    public void startHeartbeat() {
        logger.info("Starting Heartbeat");
        Runnable callHome = () -> callHome();
        scheduler = Executors.newScheduledThreadPool(1);
        // The first callHome runs after a fixed 30 s delay, then every ccm.heartbeat.interval
        // seconds (default 30). An interval of 10 gives calls at 30, 40 and 50 s; the single
        // thread keeps calls from overlapping.
        scheduler.scheduleAtFixedRate(callHome, 30, MainVerticle.appConfig.getInt("ccm.heartbeat.interval", 30), TimeUnit.SECONDS);
    }

    public void stopHeartbeat() {
        logger.info("Stopping Heartbeat");
        // shutdown stops new runs, and awaitTermination waits up to 60 s for a running callHome.
        // An interrupt is logged but not rethrown.
        scheduler.shutdown();
        try {
            scheduler.awaitTermination(60, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            logger.error("Stopping Heartbeat failed", ex);
        }
    }

    protected Ccm.CloudConnectInfo getCcInfo() {
        // When the tag is empty, the version falls back to the local host IP address, and to a
        // fixed placeholder if that lookup fails.
        String tccVersion = TccVersionExtractor.getTccTag();
        if (StringUtils.isEmpty(tccVersion)) {
            try {
                tccVersion = InetAddress.getLocalHost().getHostAddress();
            } catch (UnknownHostException e) {
                logger.warn("Failed to find the TCC version. Will default a placeholder value.", e);
                tccVersion = "PLACEHOLDER_TCC_VERSION";
            }
       }

        logger.info("TCC Version that will be reported out to Example Platform: {}", tccVersion);
        // Operating system name from the standard os.name system property.
        String installedOs = System.getProperty("os.name");
        Ccm.CloudConnectInfo ccInfo = Ccm.CloudConnectInfo.newBuilder().setCcVersion(tccVersion).setOrganizationId(organizationId).setId(
            tccIdentifier).setInstalledOs(installedOs)
            .setCloudConnectStatus(TccStatus.getCloudConnectStatus()).build();
        return ccInfo;
    }
}
