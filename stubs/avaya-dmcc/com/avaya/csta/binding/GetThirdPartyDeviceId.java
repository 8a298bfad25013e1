// Stand-in for com.avaya.csta.binding.GetThirdPartyDeviceId of Avaya's DMCC Java library: the GetThirdPartyDeviceId
// request.
package com.avaya.csta.binding;

import ch.ecma.csta.CastorObject;

public class GetThirdPartyDeviceId extends CastorObject {
    private String extension;
    private String switchName;

    public String getExtension() { return extension; }
    public void setExtension(String extension) { this.extension = extension; }
    public String getSwitchName() { return switchName; }
    public void setSwitchName(String switchName) { this.switchName = switchName; }
}
