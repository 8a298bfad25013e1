package com.evbenex.tcc.phonesystem.genesys;

/**
 * Whether a Genesys client of the adapter has been set up, as shown in the adapter's details.
 */
public enum GenesysComponentStatus {
    INITIALIZED("Initialized"),
    UNINITIALIZED("Uninitialized");

    private final String name;

    GenesysComponentStatus(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
