// Stand-in for cisco.cup.presence.soap.PresenceSoapService of the Presence Web Service SOAP client of Cisco's IM and Presence server (generated from
// Cisco's WSDL, served by no registry); only the members TCC's Cisco UCM adapter calls.
package cisco.cup.presence.soap;

/** The Presence Web Service: gives its port, which sends over HTTP to the endpoint set in its request context. */
public class PresenceSoapService {
    public PresenceSoapPortType getPresenceSoapPort() {
        return new PresenceSoapClient();
    }
}
