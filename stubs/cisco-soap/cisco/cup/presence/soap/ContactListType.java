// Stand-in for cisco.cup.presence.soap.ContactListType of the Presence Web Service SOAP client of Cisco's IM and Presence server (generated from
// Cisco's WSDL, served by no registry); only the members TCC's Cisco UCM adapter calls.
package cisco.cup.presence.soap;

import java.util.ArrayList;
import java.util.List;

public class ContactListType {
    private final List<Contact> contact = new ArrayList<>();

    public List<Contact> getContact() {
        return contact;
    }
}
