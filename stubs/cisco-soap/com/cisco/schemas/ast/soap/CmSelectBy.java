// Stand-in for com.cisco.schemas.ast.soap.CmSelectBy of the UCM's RIS (Real-time Information Service, RISService70) SOAP client, generated from
// Cisco's WSDL and served by no registry; only the members TCC's Cisco UCM adapter calls.
package com.cisco.schemas.ast.soap;

public enum CmSelectBy {
    NAME("Name");

    private final String value;

    CmSelectBy(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
