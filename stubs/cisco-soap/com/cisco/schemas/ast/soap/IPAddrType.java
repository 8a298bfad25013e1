// Stand-in for com.cisco.schemas.ast.soap.IPAddrType of the UCM's RIS (Real-time Information Service, RISService70) SOAP client, generated from
// Cisco's WSDL and served by no registry; only the members TCC's Cisco UCM adapter calls.
package com.cisco.schemas.ast.soap;

public enum IPAddrType {
    IPV_4("ipv4"),
    IPV_6("ipv6");

    private final String value;

    IPAddrType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    static IPAddrType fromValue(String value) {
        for (IPAddrType type : values()) {
            if (type.value.equalsIgnoreCase(value)) {
                return type;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
