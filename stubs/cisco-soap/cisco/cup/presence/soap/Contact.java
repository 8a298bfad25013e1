// Stand-in for cisco.cup.presence.soap.Contact of the Presence Web Service SOAP client of Cisco's IM and Presence server (generated from
// Cisco's WSDL, served by no registry); only the members TCC's Cisco UCM adapter calls.
package cisco.cup.presence.soap;

public class Contact {
    String contactURI;

    public void setContactURI(String contactURI) {
        this.contactURI = contactURI;
    }
}
