/*
 * Agent capability keys reported to the cloud; CapabilitiesBuilder stores each constant's
 * supported flag and details under the name given here.
 */
package com.evbenex.tcc.config.capability;

/**
 * Agent capabilities of a phone system.
 */
public enum AgentSupportedCapability implements CapabilitiesBuilder.Capability {
  AGENT_LEG("agentLeg"),
  AGENT_SESSION("agentSession"),
  AGENT_DIRECTORY("agentDirectory"),
  AGENT_STATUS("agentStatus"),
  AGENT_REPORTS("agentReports"),
  TEST_CALL("testCall");

  private final String name;

  AgentSupportedCapability(String name) {
    this.name = name;
  }

  @Override
  public String getName() {
    return name;
  }
}
