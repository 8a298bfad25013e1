// Stand-in for cisco.cup.presence.soap.UnsubscribeRequest of the Presence Web Service SOAP client of Cisco's IM and Presence server (generated from
// Cisco's WSDL, served by no registry); only the members TCC's Cisco UCM adapter calls.
package cisco.cup.presence.soap;

public class UnsubscribeRequest {
    Integer subscriptionID;
    ContactListType contactsList;

    public void setSubscriptionID(Integer subscriptionID) {
        this.subscriptionID = subscriptionID;
    }

    public void setContactsList(ContactListType contactsList) {
        this.contactsList = contactsList;
    }
}
