// Stand-in for com.cisco.schemas.ast.soap.ArrayOfIPAddressArrayType of the UCM's RIS (Real-time Information Service, RISService70) SOAP client, generated from
// Cisco's WSDL and served by no registry; only the members TCC's Cisco UCM adapter calls.
package com.cisco.schemas.ast.soap;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfIPAddressArrayType {
    final List<IPAddressArrayType> item = new ArrayList<>();

    public List<IPAddressArrayType> getItem() {
        return item;
    }
}
