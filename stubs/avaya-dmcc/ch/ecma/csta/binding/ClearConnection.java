// Stand-in for ch.ecma.csta.binding.ClearConnection of Avaya's DMCC Java library: the ClearConnection request (drops
// one party).
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class ClearConnection extends CastorObject {
    private ConnectionID connectionToBeCleared;

    public ConnectionID getConnectionToBeCleared() { return connectionToBeCleared; }
    public void setConnectionToBeCleared(ConnectionID connectionToBeCleared) {
        this.connectionToBeCleared = connectionToBeCleared;
    }
}
