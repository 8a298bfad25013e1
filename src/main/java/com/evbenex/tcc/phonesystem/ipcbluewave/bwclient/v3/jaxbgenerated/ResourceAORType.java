package com.evbenex.tcc.phonesystem.ipcbluewave.bwclient.v3.jaxbgenerated;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Type of a Bluewave resource AOR (address of record, a line), as the web API writes it in the "type" element
 * of an AOR.
 */
@XmlType(name = "resourceAORType")
@XmlEnum
public enum ResourceAORType {

    /** A private wire: a dedicated line to one far end, seized without dialing. */
    @XmlEnumValue("private")
    PRIVATE("private");

    private final String value;

    ResourceAORType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
