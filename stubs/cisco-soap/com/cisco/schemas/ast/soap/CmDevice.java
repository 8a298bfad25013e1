// Stand-in for com.cisco.schemas.ast.soap.CmDevice of the UCM's RIS (Real-time Information Service, RISService70) SOAP client, generated from
// Cisco's WSDL and served by no registry; only the members TCC's Cisco UCM adapter calls.
package com.cisco.schemas.ast.soap;

public class CmDevice {
    String name;
    ArrayOfIPAddressArrayType ipAddress;

    public String getName() {
        return name;
    }

    public ArrayOfIPAddressArrayType getIPAddress() {
        return ipAddress;
    }
}
