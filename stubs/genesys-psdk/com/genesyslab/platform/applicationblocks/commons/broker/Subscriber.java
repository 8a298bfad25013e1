// Stand-in for the Genesys Platform SDK (applicationblocks.commons.broker.Subscriber): receives the
// notifications a service publishes.
package com.genesyslab.platform.applicationblocks.commons.broker;

public interface Subscriber<T> {
    void handle(T message);
}
