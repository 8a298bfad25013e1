// Stand-in for com.cisco.jtapi.extensions.CiscoPartyInfo of Cisco's JTAPI extensions (jtapi.jar of the UCM), which no registry serves; only the
// members TCC's Cisco UCM adapter calls. The implementation is the stand-in CTI provider of com.cisco.jtapi.
package com.cisco.jtapi.extensions;

import javax.telephony.Address;

public interface CiscoPartyInfo {
    Address getAddress();
}
