// Stand-in for com.avaya.cmapi.ServiceProvider of Avaya's DMCC Java library: opens a session with the AES server
// (here the in-process stand-in switch of com.evbenex.tcc.stubs.avaya, fed by avaya-data.json) from the cmapi.*
// properties and gives its services.
package com.avaya.cmapi;

import ch.ecma.csta.errors.CstaException;

import com.evbenex.tcc.stubs.avaya.DmccSession;

import java.util.Properties;

public class ServiceProvider {
    private final DmccSession session;

    private ServiceProvider(DmccSession session) {
        this.session = session;
    }

    public static ServiceProvider getServiceProvider(Properties properties) throws CstaException {
        return new ServiceProvider(new DmccSession(properties));
    }

    public Object getService(String serviceName) throws CstaException {
        return session.getService(serviceName);
    }

    public String getNegotiatedAPIVersion() {
        return session.getApiVersion();
    }

    /** The in-process stand-in has no server connection to lose, so a listener is never told anything. */
    public void addServiceProviderListener(ServiceProviderListener listener) {
    }

    public void removeServiceProviderListener(ServiceProviderListener listener) {
    }

    public void disconnect(boolean cleanupSession) {
        session.disconnect(cleanupSession);
    }

    public void reconnect() throws CstaException {
        session.reconnect();
    }
}
