// Stand-in for ch.ecma.csta.binding.ConnectionListItem of Avaya's DMCC Java library: one connection of a transferred
// or conferenced call.
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class ConnectionListItem extends CastorObject {
    private ConnectionID newConnection;
    private Endpoint endpoint;

    public ConnectionID getNewConnection() { return newConnection; }
    public void setNewConnection(ConnectionID newConnection) { this.newConnection = newConnection; }
    public Endpoint getEndpoint() { return endpoint; }
    public void setEndpoint(Endpoint endpoint) { this.endpoint = endpoint; }
}
