// Stand-in for com.avaya.csta.binding.types.RegistrationState of Avaya's DMCC Java library: whether a station is
// registered with the application.
package com.avaya.csta.binding.types;

public enum RegistrationState {
    REGISTERED, UNREGISTERED
}
