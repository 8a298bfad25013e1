// Stand-in for cisco.cup.presence.soap.PresenceSoapPortType of the Presence Web Service SOAP client of Cisco's IM and Presence server (generated from
// Cisco's WSDL, served by no registry); only the members TCC's Cisco UCM adapter calls.
package cisco.cup.presence.soap;

import javax.xml.ws.Holder;

/** The operations act for the user whose session key the session-key SOAP header carries. */
public interface PresenceSoapPortType {
    /** An application user logs in with its password, an end user with the application user's session. */
    LoginResponse login(Login login);

    String logout();

    /** Registers the URL the server posts presence notifications to; gives the endpoint id. */
    void registerEndPoint(String url, Holder<Integer> endPointID, int expiration);

    String unregisterEndPoint(Integer endPointID);

    /** Subscribes to the presence of the contacts, notified to the endpoint; gives the subscription id. */
    void subscribe(ContactListType contactsList, String subscriptionType, int expiration, int endPointID,
            Holder<Integer> subscriptionID);

    String unsubscribe(UnsubscribeRequest unsubscribeRequest);

    PresenceResponse getSubscribedPresence(Integer subscriptionID, String presenceType);

    PresenceResponse getPolledPresence(ContactListType contactsList, String presenceType);

    /** Sets the presence of the session's user. */
    String setPresence(String presenceType, PresenceInfoType presenceInfo, int expiration);
}
