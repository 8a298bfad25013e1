// Stand-in for ch.ecma.csta.monitor.MonitoringServices of Avaya's DMCC Java library: starts and stops the monitors
// whose listeners receive a device's events.
package ch.ecma.csta.monitor;

import ch.ecma.csta.binding.DeviceID;
import ch.ecma.csta.callcontrol.CallControlListener;
import ch.ecma.csta.errors.CstaException;
import ch.ecma.csta.logical.LogicalDeviceFeatureListener;
import ch.ecma.csta.voiceunit.VoiceUnitAdapter;

import com.avaya.csta.registration.RegistrationAdapter;

public interface MonitoringServices {
    void addCallControlListener(DeviceID device, CallControlListener listener) throws CstaException;

    void removeCallControlListener(DeviceID device, CallControlListener listener) throws CstaException;

    void addLogicalDeviceFeatureListener(DeviceID device, LogicalDeviceFeatureListener listener) throws CstaException;

    void addRegistrationListener(DeviceID device, RegistrationAdapter listener) throws CstaException;

    void removeRegistrationListener(DeviceID device, RegistrationAdapter listener) throws CstaException;

    void addVoiceUnitListener(DeviceID device, VoiceUnitAdapter listener) throws CstaException;

    void removeVoiceUnitListener(DeviceID device, VoiceUnitAdapter listener) throws CstaException;
}
