// Stand-in for com.cisco.schemas.ast.soap.IPAddressArrayType of the UCM's RIS (Real-time Information Service, RISService70) SOAP client, generated from
// Cisco's WSDL and served by no registry; only the members TCC's Cisco UCM adapter calls.
package com.cisco.schemas.ast.soap;

public class IPAddressArrayType {
    String ip;
    IPAddrType ipAddrType;

    public String getIP() {
        return ip;
    }

    public IPAddrType getIPAddrType() {
        return ipAddrType;
    }
}
