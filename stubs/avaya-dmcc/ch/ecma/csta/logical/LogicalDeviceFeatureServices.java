// Stand-in for ch.ecma.csta.logical.LogicalDeviceFeatureServices of Avaya's DMCC Java library: agent login and agent
// state requests.
package ch.ecma.csta.logical;

import ch.ecma.csta.binding.GetAgentState;
import ch.ecma.csta.binding.GetAgentStateResponse;
import ch.ecma.csta.binding.SetAgentState;
import ch.ecma.csta.binding.SetAgentStateResponse;
import ch.ecma.csta.errors.CstaException;

import com.avaya.csta.binding.GetAgentLogin;
import com.avaya.csta.binding.GetAgentLoginResponse;

public interface LogicalDeviceFeatureServices {
    GetAgentStateResponse getAgentState(GetAgentState request) throws CstaException;

    SetAgentStateResponse setAgentState(SetAgentState request) throws CstaException;

    GetAgentLoginResponse getAgentLogin(GetAgentLogin request) throws CstaException;
}
