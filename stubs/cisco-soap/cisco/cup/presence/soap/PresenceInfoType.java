// Stand-in for cisco.cup.presence.soap.PresenceInfoType of the Presence Web Service SOAP client of Cisco's IM and Presence server (generated from
// Cisco's WSDL, served by no registry); only the members TCC's Cisco UCM adapter calls.
package cisco.cup.presence.soap;

public class PresenceInfoType {
    String basicPresence;
    Boolean override;

    public void setBasicPresence(String basicPresence) {
        this.basicPresence = basicPresence;
    }

    public void setOverride(Boolean override) {
        this.override = override;
    }
}
