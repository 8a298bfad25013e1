/*
 * Call capability keys for the cloud report. CapabilitiesBuilder stores each constant under the
 * name given here, with its supported flag and details; for example, BLIND_TRANSFER is stored
 * under "blindTransfer".
 */
package com.evbenex.tcc.config.capability;

/**
 * Call capabilities of a phone system; CALL_CONTROLS groups the call controls.
 */
public enum CallSupportedCapability implements CapabilitiesBuilder.Capability {
  CALL_CONTROLS("callControls"),
  ANSWER("answer"),
  DIAL("dial"),
  HOLD("hold"),
  BLIND_TRANSFER("blindTransfer"),
  WARM_TRANSFER("warmTransfer"),
  HANGUP("hangup"),
  SWITCH("switch"),
  SEND_DTMF("sendDtmf"),
  MUTE("mute"),
  CONFERENCE("conference"),
  CALL_RECORDING("callRecording");

  private final String name;

  CallSupportedCapability(String name) {
    this.name = name;
  }

  @Override
  public String getName() {
    return name;
  }
}
