// Stand-in for the JAX-WS proxy of the UCM's RIS port (RISService70, generated from Cisco's WSDL, served by no
// registry): sends selectCmDevice as SOAP over HTTP to the endpoint of its request context and reads the answer.
package com.cisco.schemas.ast.soap;

import com.evbenex.tcc.stubs.ciscoucm.SoapPort;

import javax.xml.soap.SOAPElement;

/**
 * Fills only each device's Name and its IP addresses with their types and leaves every other field
 * of the result unset, whereas the generated proxy binds the whole response.
 */
class RisPortClient extends SoapPort implements RisPortType {

    RisPortClient() {
        super("http://schemas.cisco.com/ast/soap");
    }

    @Override
    public SelectCmDeviceReturn selectCmDevice(String stateInfo, CmSelectionCriteria criteria) {
        SOAPElement response = call("selectCmDevice", request -> {
            add(request, "StateInfo", stateInfo);
            SOAPElement selection = request.addChildElement("CmSelectionCriteria", "ns");
            add(selection, "DeviceClass", criteria.deviceClass);
            add(selection, "SelectBy", criteria.selectBy == null ? null : criteria.selectBy.value());
            SOAPElement items = selection.addChildElement("SelectItems", "ns");
            if (criteria.selectItems != null) {
                for (SelectItem selectItem : criteria.selectItems.getItem()) {
                    add(items.addChildElement("item", "ns"), "Item", selectItem.item);
                }
            }
        });
        SelectCmDeviceReturn selectCmDeviceReturn = new SelectCmDeviceReturn();
        SOAPElement result = first(first(response, "selectCmDeviceReturn"), "SelectCmDeviceResult");
        if (result != null) {
            selectCmDeviceReturn.selectCmDeviceResult = new SelectCmDeviceResult();
            selectCmDeviceReturn.selectCmDeviceResult.cmNodes = new ArrayOfCmNode();
            for (SOAPElement nodeElement : children(first(result, "CmNodes"), "item")) {
                CmNode node = new CmNode();
                node.cmDevices = new ArrayOfCmDevice();
                for (SOAPElement deviceElement : children(first(nodeElement, "CmDevices"), "item")) {
                    CmDevice device = new CmDevice();
                    device.name = text(deviceElement, "Name");
                    device.ipAddress = new ArrayOfIPAddressArrayType();
                    for (SOAPElement ipElement : children(first(deviceElement, "IPAddress"), "item")) {
                        IPAddressArrayType ip = new IPAddressArrayType();
                        ip.ip = text(ipElement, "IP");
                        ip.ipAddrType = IPAddrType.fromValue(text(ipElement, "IPAddrType"));
                        device.ipAddress.item.add(ip);
                    }
                    node.cmDevices.item.add(device);
                }
                selectCmDeviceReturn.selectCmDeviceResult.cmNodes.item.add(node);
            }
        }
        return selectCmDeviceReturn;
    }
}
