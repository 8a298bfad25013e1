/*
 * Wraps a Configuration Server DN as its number alone, read once when built; toString gives that
 * bare number, so logs show just the extension.
 */
package com.evbenex.tcc.phonesystem.genesys.model;

import com.genesyslab.platform.applicationblocks.com.objects.CfgDN;

/**
 * An extension DN of the Configuration Server.
 */
public class GenesysExtension {
    private final String number;

    public GenesysExtension(CfgDN dn) {
        this.number = dn.getNumber();
    }

    public String getNumber() {
        return number;
    }

    @Override
    public String toString() {
        return number;
    }
}
