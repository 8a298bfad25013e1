package com.evbenex.tcc.phonesystem.avaya;

import com.evbenex.tcc.manager.psevents.AgentStatusEvent;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Gets the states of a batch of agents over a CM API connection taken from the pool of CmapiXMLConnector
 * (for SimplePoll).
 */
public class AgentStatusCallable implements Callable<List<AgentStatusEvent>> {
    private static AvayaAdapter avayaAdapter;

    private final List<Ccm.User> users;

    public AgentStatusCallable(List<Ccm.User> users) {
        this.users = users;
    }

    public static void setAvayaAdapter(AvayaAdapter adapter) {
        avayaAdapter = adapter;
    }

    @Override
    public List<AgentStatusEvent> call() {
        CmapiXMLConnector connector = CmapiXMLConnector.getCmapiXMLConnector();
        try {
            connector.reset();
            return connector.getStatus(users);
        } finally {
            CmapiXMLConnector.releaseXMLConnectorMap(connector);
        }
    }
}
