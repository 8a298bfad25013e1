/*
 * Implements the station listener with an empty lamp-update callback and inherits everything else
 * from PhysicalDeviceAdapter.
 */
package com.evbenex.tcc.phonesystem.avaya.station;

import ch.ecma.csta.physical.PhysicalDeviceAdapter;

public class AvayaStationAdapter extends PhysicalDeviceAdapter implements
        AvayaStationListener {

    @Override
    public void callAppearanceLampUpdated(String s, Short aShort) {

    }
}
