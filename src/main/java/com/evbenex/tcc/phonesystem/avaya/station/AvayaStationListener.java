/*
 * Adds one lamp-update callback, taking a String and a Short, to PhysicalDeviceListener.
 */
package com.evbenex.tcc.phonesystem.avaya.station;

import ch.ecma.csta.physical.PhysicalDeviceListener;

public interface AvayaStationListener extends PhysicalDeviceListener {
    public void callAppearanceLampUpdated(String s, Short aShort);
}
