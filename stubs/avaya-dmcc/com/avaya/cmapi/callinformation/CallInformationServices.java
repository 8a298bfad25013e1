// Stand-in for com.avaya.cmapi.callinformation.CallInformationServices of Avaya's DMCC Java library: tells which
// agent is logged in at a station.
package com.avaya.cmapi.callinformation;

import ch.ecma.csta.errors.CstaException;

import com.avaya.csta.binding.GetCallInformation;
import com.avaya.csta.binding.GetCallInformationResponse;

public interface CallInformationServices {
    GetCallInformationResponse getCallInformation(GetCallInformation request) throws CstaException;
}
