// Stand-in for ch.ecma.csta.binding.CSTACommonArguments of Avaya's DMCC Java library: the private data of a request.
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class CSTACommonArguments extends CastorObject {
    private CastorObject singlePrivateData;

    public CastorObject getSinglePrivateData() { return singlePrivateData; }
    public void setSinglePrivateData(CastorObject singlePrivateData) { this.singlePrivateData = singlePrivateData; }
}
