// Stand-in for ch.ecma.csta.binding.ConferencedEvent of Avaya's DMCC Java library: two calls were joined into a
// conference.
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class ConferencedEvent extends CastorObject {
    private ConnectionID primaryOldCall;
    private ConnectionID secondaryOldCall;
    private SubjectDeviceID conferencingDevice;
    private SubjectDeviceID addedParty;
    private ConnectionList conferenceConnections;

    public ConnectionID getPrimaryOldCall() { return primaryOldCall; }
    public void setPrimaryOldCall(ConnectionID primaryOldCall) { this.primaryOldCall = primaryOldCall; }
    public ConnectionID getSecondaryOldCall() { return secondaryOldCall; }
    public void setSecondaryOldCall(ConnectionID secondaryOldCall) { this.secondaryOldCall = secondaryOldCall; }
    public SubjectDeviceID getConferencingDevice() { return conferencingDevice; }
    public void setConferencingDevice(SubjectDeviceID conferencingDevice) {
        this.conferencingDevice = conferencingDevice;
    }
    public SubjectDeviceID getAddedParty() { return addedParty; }
    public void setAddedParty(SubjectDeviceID addedParty) { this.addedParty = addedParty; }
    public ConnectionList getConferenceConnections() { return conferenceConnections; }
    public void setConferenceConnections(ConnectionList conferenceConnections) {
        this.conferenceConnections = conferenceConnections;
    }
}
