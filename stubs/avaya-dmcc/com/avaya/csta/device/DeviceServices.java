// Stand-in for com.avaya.csta.device.DeviceServices of Avaya's DMCC Java library: gives the device ID of an
// extension of a switch.
package com.avaya.csta.device;

import ch.ecma.csta.errors.CstaException;

import com.avaya.csta.binding.GetThirdPartyDeviceId;
import com.avaya.csta.binding.GetThirdPartyDeviceIdResponse;

public interface DeviceServices {
    GetThirdPartyDeviceIdResponse getThirdPartyDeviceID(GetThirdPartyDeviceId request) throws CstaException;
}
