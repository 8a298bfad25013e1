// Stand-in for cisco.cup.presence.soap.ContactStatusType of the Presence Web Service SOAP client of Cisco's IM and Presence server (generated from
// Cisco's WSDL, served by no registry); only the members TCC's Cisco UCM adapter calls.
package cisco.cup.presence.soap;

public class ContactStatusType {
    String contactURI;
    GetPresenceStatusType presenceStatus;

    public String getContactURI() {
        return contactURI;
    }

    public GetPresenceStatusType getPresenceStatus() {
        return presenceStatus;
    }
}
