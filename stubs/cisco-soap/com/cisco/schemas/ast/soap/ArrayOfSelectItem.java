// Stand-in for com.cisco.schemas.ast.soap.ArrayOfSelectItem of the UCM's RIS (Real-time Information Service, RISService70) SOAP client, generated from
// Cisco's WSDL and served by no registry; only the members TCC's Cisco UCM adapter calls.
package com.cisco.schemas.ast.soap;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfSelectItem {
    private final List<SelectItem> item = new ArrayList<>();

    public List<SelectItem> getItem() {
        return item;
    }
}
