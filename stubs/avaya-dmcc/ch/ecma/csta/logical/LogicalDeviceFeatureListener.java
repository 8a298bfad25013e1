// Stand-in for ch.ecma.csta.logical.LogicalDeviceFeatureListener of Avaya's DMCC Java library: receives the agent
// events of a monitored ACD split (added with MonitoringServices.addLogicalDeviceFeatureListener).
package ch.ecma.csta.logical;

import ch.ecma.csta.binding.AgentLoggedOffEvent;
import ch.ecma.csta.binding.AgentLoggedOnEvent;
import ch.ecma.csta.binding.AgentNotReadyEvent;
import ch.ecma.csta.binding.AgentReadyEvent;
import ch.ecma.csta.binding.AgentWorkingAfterCallEvent;

import com.avaya.csta.binding.AgentLoginExtensionEvent;

public interface LogicalDeviceFeatureListener {
    void agentLoggedOn(AgentLoggedOnEvent event);

    void agentLoggedOff(AgentLoggedOffEvent event);

    void agentReady(AgentReadyEvent event);

    void agentNotReady(AgentNotReadyEvent event);

    void agentWorkingAfterCall(AgentWorkingAfterCallEvent event);

    void agentLoginExtensionEvent(AgentLoginExtensionEvent event);
}
