package com.evbenex.tcc.phonesystem.ciscofinesse;

/**
 * Names of the agent states: Finesse's own (READY, NOT_READY, LOGIN, LOGOUT), the Tenfold names they are reported
 * under (Available, Busy, Logout), and the agent action and result of a logout.
 */
public class CiscoFinesseStatuses {

    public enum Status {
        READY,
        NOT_READY,
        NOTREADY,
        LOGIN,
        LOGOUT,
        Available,
        Busy,
        Logout
    }

    public enum Other {
        agentlogout
    }

    public enum ResultStatus {
        success
    }
}
