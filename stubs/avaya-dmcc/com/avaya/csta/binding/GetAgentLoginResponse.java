// Stand-in for com.avaya.csta.binding.GetAgentLoginResponse of Avaya's DMCC Java library: the answer to GetAgentLogin
// (the extensions follow in an AgentLoginExtensionEvent).
package com.avaya.csta.binding;

import ch.ecma.csta.CastorObject;

public class GetAgentLoginResponse extends CastorObject {
}
