package com.evbenex.tcc.phonesystem.ciscoucm.converter;

/**
 * A line (directory number) and the number of the voicemail pilot its voicemail profile uses.
 */
public class AddressVoicemailNrPair {
    public String address;
    public String voiceMailNr;

    @Override
    public String toString() {
        return address + "::" + voiceMailNr;
    }
}
