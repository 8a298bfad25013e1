// Stand-in for the JAX-WS proxy of the Presence Web Service port of Cisco's IM and Presence server (generated
// from Cisco's WSDL, served by no registry): sends each operation as SOAP over HTTP to the endpoint of its request
// context (the handlers of its binding add the session-key header) and reads the answer.
package cisco.cup.presence.soap;

import com.evbenex.tcc.stubs.ciscoucm.SoapPort;

import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.ws.Holder;

/**
 * Each operation builds its request element by element through SoapPort's call and copies back
 * only the answer fields read here: login gives a LoginResponse whose getSuccess stays null when
 * the answer has no success element, and the two presence queries give a PresenceResponse whose
 * basicPresenceList stays null when the answer has none.
 */
class PresenceSoapClient extends SoapPort implements PresenceSoapPortType {

    PresenceSoapClient() {
        super("urn:cisco:cup:presence:soap");
    }

    @Override
    public LoginResponse login(Login login) {
        SOAPElement response = call("login", request -> {
            add(request, "username", login.username);
            add(request, "password", login.password);
            add(request, "force", login.force);
            add(request, "appSessionId", login.appSessionId);
        });
        LoginResponse loginResponse = new LoginResponse();
        SOAPElement success = first(response, "success");
        if (success != null) {
            loginResponse.success = new LoginResponse.Success();
            loginResponse.success.sessionKey = text(success, "sessionKey");
        }
        return loginResponse;
    }

    @Override
    public String logout() {
        return call("logout", request -> { }).getValue();
    }

    @Override
    public void registerEndPoint(String url, Holder<Integer> endPointID, int expiration) {
        SOAPElement response = call("registerEndPoint", request -> {
            add(request, "url", url);
            add(request, "expiration", expiration);
        });
        endPointID.value = Integer.valueOf(text(response, "endPointID"));
    }

    @Override
    public String unregisterEndPoint(Integer endPointID) {
        return call("unregisterEndPoint", request -> add(request, "endPointID", endPointID)).getValue();
    }

    @Override
    public void subscribe(ContactListType contactsList, String subscriptionType, int expiration, int endPointID,
            Holder<Integer> subscriptionID) {
        SOAPElement response = call("subscribe", request -> {
            addContacts(request, contactsList);
            add(request, "subscriptionType", subscriptionType);
            add(request, "expiration", expiration);
            add(request, "endPointID", endPointID);
        });
        subscriptionID.value = Integer.valueOf(text(response, "subscriptionID"));
    }

    @Override
    public String unsubscribe(UnsubscribeRequest unsubscribeRequest) {
        return call("unsubscribe", request -> {
            add(request, "subscriptionID", unsubscribeRequest.subscriptionID);
            addContacts(request, unsubscribeRequest.contactsList);
        }).getValue();
    }

    @Override
    public PresenceResponse getSubscribedPresence(Integer subscriptionID, String presenceType) {
        return presence(call("getSubscribedPresence", request -> {
            add(request, "subscriptionID", subscriptionID);
            add(request, "presenceType", presenceType);
        }));
    }

    @Override
    public PresenceResponse getPolledPresence(ContactListType contactsList, String presenceType) {
        return presence(call("getPolledPresence", request -> {
            addContacts(request, contactsList);
            add(request, "presenceType", presenceType);
        }));
    }

    @Override
    public String setPresence(String presenceType, PresenceInfoType presenceInfo, int expiration) {
        return call("setPresence", request -> {
            add(request, "presenceType", presenceType);
            SOAPElement info = request.addChildElement("presenceInfo", "ns");
            add(info, "basicPresence", presenceInfo.basicPresence);
            add(info, "override", presenceInfo.override);
            add(request, "expiration", expiration);
        }).getValue();
    }

    private static void addContacts(SOAPElement request, ContactListType contactsList) throws SOAPException {
        SOAPElement list = request.addChildElement("contactsList", "ns");
        if (contactsList != null) {
            for (Contact contact : contactsList.getContact()) {
                add(list.addChildElement("contact", "ns"), "contactURI", contact.contactURI);
            }
        }
    }

    private static PresenceResponse presence(SOAPElement response) {
        PresenceResponse presenceResponse = new PresenceResponse();
        SOAPElement list = first(response, "basicPresenceList");
        if (list != null) {
            presenceResponse.basicPresenceList = new BasicPresenceList();
            for (SOAPElement contact : children(list, "contact")) {
                ContactStatusType status = new ContactStatusType();
                status.contactURI = text(contact, "contactURI");
                // The status text matches case-insensitively here, because this stub's fromValue
                // uses equalsIgnoreCase, whereas a JAXB-generated enum's fromValue compares with
                // equals and needs the exact enumeration value.
                status.presenceStatus = GetPresenceStatusType.fromValue(text(contact, "presenceStatus"));
                presenceResponse.basicPresenceList.contact.add(status);
            }
        }
        return presenceResponse;
    }
}
