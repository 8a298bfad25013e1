// Stand-in for com.cisco.schemas.ast.soap.SelectItem of the UCM's RIS (Real-time Information Service, RISService70) SOAP client, generated from
// Cisco's WSDL and served by no registry; only the members TCC's Cisco UCM adapter calls.
package com.cisco.schemas.ast.soap;

public class SelectItem {
    String item;

    public void setItem(String item) {
        this.item = item;
    }
}
