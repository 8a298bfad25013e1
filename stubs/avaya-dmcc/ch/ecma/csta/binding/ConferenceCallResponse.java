// Stand-in for ch.ecma.csta.binding.ConferenceCallResponse of Avaya's DMCC Java library: the answer to ConferenceCall.
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class ConferenceCallResponse extends CastorObject {
    private ConnectionID conferenceCall;
    private ConnectionList connections;

    public ConnectionID getConferenceCall() { return conferenceCall; }
    public void setConferenceCall(ConnectionID conferenceCall) { this.conferenceCall = conferenceCall; }
    public ConnectionList getConnections() { return connections; }
    public void setConnections(ConnectionList connections) { this.connections = connections; }
}
