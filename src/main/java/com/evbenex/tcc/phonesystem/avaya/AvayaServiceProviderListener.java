/*
 * Reacts to connection and session events from a ServiceProvider by setting the application status
 * to RED, reporting the event through the adapter, and trying to restore service. A dropped
 * connection with a non-zero code starts a blocking loop that retries the primary server every
 * five seconds and, while the primary stays down, brings up a secondary provider with its own
 * listener. Session events reuse the current provider, recreating the adapter's services and
 * recovering the old session. The status returns to ACTIVE only after a recovery sequence finishes
 * without an exception.
 */
package com.evbenex.tcc.phonesystem.avaya;

import ch.ecma.csta.errors.CstaException;
import ch.ecma.csta.errors.ResourceBusyException;

import com.avaya.api.sessionsvc.exceptions.SessionCleanedUpException;
import com.avaya.cmapi.ServiceProvider;
import com.avaya.cmapi.ServiceProviderListener;
import com.avaya.cmapi.evt.ServerConnectionDownEvent;
import com.avaya.cmapi.evt.ServerSessionNotActiveEvent;
import com.avaya.cmapi.evt.ServerSessionTerminatedEvent;
import com.evbenex.tcc.TccStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvayaServiceProviderListener implements ServiceProviderListener {
    private static final Logger logger = LoggerFactory.getLogger(AvayaServiceProviderListener.class);

    /**
     * Replaced with a new instance each time reconnectToPrimaryServerWithAllServices runs, so
     * getProvider can return a different object after a connection-down event.
     */
    private ServiceProvider provider;
    public ServiceProvider getProvider() {
        return provider;
    }

    private final AvayaAdapter adapter;
    /**
     * Set only while a secondary connection built in serverConnectionDown exists; null makes the
     * next failed primary attempt build a new one.
     */
    private ServiceProvider secondaryProvider;

    public AvayaServiceProviderListener(ServiceProvider provider, AvayaAdapter adapter) {
        this.provider = provider;
        this.adapter = adapter;
    }

    @Override
    public void serverConnectionDown(ServerConnectionDownEvent event) {
        logger.error("Server connection is down, , Reason: {}, code {}", event.getReason(), event.getCode());
        TccStatus.status = TccStatus.Status.RED;
        adapter.setAesStatus(String.format("serverConnectionDown reason: %s, code: %d",event.getReason(), event.getCode()));
        // A code of 0 skips recovery entirely; for any other code, the loop repeats only when the
        // generic Exception branch sets retry back to true.
        boolean retry = event.getCode() != 0;
        while(retry) {
            // Cleared first, so a successful reconnect or either of the two specific exception
            // branches ends the loop after one pass, whether or not its own recovery worked.
            retry = false;
            try {
                // An interrupt during this wait falls into the generic catch and counts as a
                // failed attempt.
                Thread.sleep(5000);
                logger.debug("Attempting to reconnect primary AES server");
                reconnectToPrimaryServerWithAllServices();
            }catch(SessionCleanedUpException ex) {
                try {
                    // Uses the provider field, which already points at the new instance if
                    // getServiceProvider returned before the failure.
                    adapter.recoverFromTerminatedSession(provider);
                }catch(Exception e) {
                    logger.error("Could not reconnect to old session with the server {}", e);
                }
            }catch(ResourceBusyException resource) {
                try {
                    logger.info("Stations are already assigned to primary server. Try to switch monitor");
                    // The current provider reconnects and any secondary is disconnected before one
                    // more full primary attempt; errors are only logged and the loop still ends.
                    provider.reconnect();
                    if (secondaryProvider != null) {
                        secondaryProvider.disconnect(true);
                    }
                    reconnectToPrimaryServerWithAllServices();

                }catch(Exception e) {
                    logger.error("Could not connect to the primary server {}",e);
                }
                
            }catch(Exception e) {
                try {
                    // At most one secondary is built per outage; while it is set, later failures
                    // only retry the primary.
                    if (secondaryProvider == null) {
                        logger.info("Attempting to reconnect secondary AES server");
                        secondaryProvider = ServiceProvider.getServiceProvider(adapter.getSecondaryAvayaAESServer().getServiceProperties());
                        adapter.createAllServices(secondaryProvider);
                        adapter.recoverFromTerminatedSession(secondaryProvider);
                        secondaryProvider.reconnect();
                        // A separate listener instance handles the secondary's own failures.
                        secondaryProvider.addServiceProviderListener(new AvayaServiceProviderListener(secondaryProvider, adapter));
                        logger.info("Connected");

                    }
                }catch(Exception ex) {
                    logger.error("Could not connect to the secondary server {}", ex);
                    secondaryProvider = null;
                }finally {
                    // keep retrying the primary server
                    logger.debug("Try to connect primary server");
                    retry = true;
                }
            }
        }

    }
    
    /**
     * The new provider is stored before any step that can throw, so a failure leaves the field on
     * a partly set-up instance. Only after reconnect succeeds is the status set to ACTIVE and the
     * secondary reference dropped; the secondary itself is not disconnected here.
     */
    private void reconnectToPrimaryServerWithAllServices() throws Exception{
        provider = ServiceProvider.getServiceProvider(adapter.getPrimaryAvayaAESServer().getServiceProperties());
        adapter.createAllServices(provider);
        adapter.recoverFromTerminatedSession(provider);
        provider.reconnect();
        logger.info("Reconnected to primary server");
        TccStatus.status = TccStatus.Status.ACTIVE;
        adapter.setAesStatus(TccStatus.Status.ACTIVE.getName());
        secondaryProvider = null;
    }

    /**
     * Keeps the same provider: disconnects it, waits five seconds, reconnects, and only then
     * recreates services and recovers the session. Any failure is logged once with no retry, and
     * the status stays RED.
     */
    @Override
    public void serverSessionNotActive(ServerSessionNotActiveEvent event) {
        logger.error("Server session is not active, Reason: {}, code {}",event.getReason(), event.getCode());
        TccStatus.status = TccStatus.Status.RED;
        adapter.setAesStatus(String.format("serverSessionNotActive reason: %s, code: %d",event.getReason(), event.getCode()));
        try {
            logger.info("Attempting to disconnect and reconnect.");
            provider.disconnect(false);
            Thread.sleep(5000);
            provider.reconnect();
            adapter.createAllServices(provider);
            adapter.recoverFromTerminatedSession(provider);
            TccStatus.status = TccStatus.Status.ACTIVE;
            adapter.setAesStatus(TccStatus.Status.ACTIVE.getName());

        }catch(Exception e) {
            logger.error("Could not disconnect and reconnect to the server {}",e);
        }

    }

    /**
     * Recovers only for a non-zero code, on the existing provider and without reconnecting;
     * CstaException is caught ahead of the general case only to log a different message.
     */
    @Override
    public void serverSessionTerminated(ServerSessionTerminatedEvent event) {
        logger.error("The server session has terminated, Reason: {}, code {}", event.getReason(), event.getCode());
        TccStatus.status = TccStatus.Status.RED;
        adapter.setAesStatus(String.format("serverSessionTerminated reason: %s, code: %d",event.getReason(), event.getCode()));
        if(event.getCode() != 0) {
            try {
                logger.info("Attempting to set up a new session.");
                adapter.createAllServices(provider);
                adapter.recoverFromTerminatedSession(provider);
                TccStatus.status = TccStatus.Status.ACTIVE;
                adapter.setAesStatus(TccStatus.Status.ACTIVE.getName());

            }catch(CstaException e) {
                logger.error("Could not restart the app {}", e);
            }catch(Exception e) {
                logger.error("Could not reestablish the session {}", e);
            }
             
        }
    }

}
