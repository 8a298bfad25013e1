// Stand-in for com.cisco.schemas.ast.soap.CmSelectionCriteria of the UCM's RIS (Real-time Information Service, RISService70) SOAP client, generated from
// Cisco's WSDL and served by no registry; only the members TCC's Cisco UCM adapter calls.
package com.cisco.schemas.ast.soap;

public class CmSelectionCriteria {
    String deviceClass;
    CmSelectBy selectBy;
    ArrayOfSelectItem selectItems;

    public void setDeviceClass(String deviceClass) {
        this.deviceClass = deviceClass;
    }

    public void setSelectBy(CmSelectBy selectBy) {
        this.selectBy = selectBy;
    }

    public void setSelectItems(ArrayOfSelectItem selectItems) {
        this.selectItems = selectItems;
    }
}
