// Stand-in for com.cisco.schemas.ast.soap.RISService70 of the UCM's RIS (Real-time Information Service, RISService70) SOAP client, generated from
// Cisco's WSDL and served by no registry; only the members TCC's Cisco UCM adapter calls.
package com.cisco.schemas.ast.soap;

/** The RIS service: gives its port, which sends over HTTP to the endpoint set in its request context. */
public class RISService70 {
    public RisPortType getRisPort70() {
        return new RisPortClient();
    }
}
