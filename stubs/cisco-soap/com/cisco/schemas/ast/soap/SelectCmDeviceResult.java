// Stand-in for com.cisco.schemas.ast.soap.SelectCmDeviceResult of the UCM's RIS (Real-time Information Service, RISService70) SOAP client, generated from
// Cisco's WSDL and served by no registry; only the members TCC's Cisco UCM adapter calls.
package com.cisco.schemas.ast.soap;

public class SelectCmDeviceResult {
    ArrayOfCmNode cmNodes;

    public ArrayOfCmNode getCmNodes() {
        return cmNodes;
    }
}
