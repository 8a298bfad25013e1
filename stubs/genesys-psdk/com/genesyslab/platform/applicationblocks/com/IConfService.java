// Stand-in for the Genesys Platform SDK (applicationblocks.com.IConfService): reads Configuration Server
// objects and publishes the changes of the subscribed object types.
package com.genesyslab.platform.applicationblocks.com;

import com.genesyslab.platform.applicationblocks.commons.broker.Subscriber;

import java.util.Collection;

public interface IConfService {
    /** The objects of this class that match the query; empty when none does. */
    <T extends CfgObject> Collection<T> retrieveMultipleObjects(Class<T> type, CfgQuery query)
            throws ConfigException, InterruptedException;

    void register(Subscriber<ConfEvent> subscriber);

    void subscribe(NotificationQuery query) throws ConfigException;
}
