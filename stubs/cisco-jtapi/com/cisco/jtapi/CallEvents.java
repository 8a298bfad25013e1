// Stand-in for the event classes of Cisco's JTAPI (the UCM's jtapi.jar), which no registry serves: the call,
// provider and terminal events the stand-in provider delivers, one class per event interface the adapter tests.
package com.cisco.jtapi;

import com.cisco.jtapi.extensions.CiscoConferenceStartEv;
import com.cisco.jtapi.extensions.CiscoTermCreatedEv;
import com.cisco.jtapi.extensions.CiscoTermInServiceEv;
import com.cisco.jtapi.extensions.CiscoTermOutOfServiceEv;
import com.cisco.jtapi.extensions.CiscoTermRemovedEv;
import com.cisco.jtapi.extensions.CiscoTransferEndEv;

import javax.telephony.Address;
import javax.telephony.Call;
import javax.telephony.Connection;
import javax.telephony.Terminal;
import javax.telephony.TerminalConnection;
import javax.telephony.callcontrol.events.CallCtlCallEv;
import javax.telephony.callcontrol.events.CallCtlConnAlertingEv;
import javax.telephony.callcontrol.events.CallCtlConnDialingEv;
import javax.telephony.callcontrol.events.CallCtlConnEstablishedEv;
import javax.telephony.callcontrol.events.CallCtlConnEv;
import javax.telephony.callcontrol.events.CallCtlConnFailedEv;
import javax.telephony.callcontrol.events.CallCtlConnNetworkAlertingEv;
import javax.telephony.callcontrol.events.CallCtlTermConnDroppedEv;
import javax.telephony.callcontrol.events.CallCtlTermConnEv;
import javax.telephony.callcontrol.events.CallCtlTermConnRingingEv;
import javax.telephony.callcontrol.events.CallCtlTermConnTalkingEv;

final class CallEvents {
    private CallEvents() {
    }

    /** A call control event: the call's calling and called address as they were when it happened. */
    abstract static class Ctl extends CallEvImpl implements CallCtlCallEv {
        private final int callControlCause;
        private final Address calling;
        private final Address called;

        Ctl(CallImpl call, int metaCode, int callControlCause, int reason) {
            super(call, metaCode, reason);
            this.callControlCause = callControlCause;
            this.calling = call.getCallingAddress();
            this.called = call.getCalledAddress();
        }

        @Override
        public int getCallControlCause() {
            return callControlCause;
        }

        @Override
        public Address getCallingAddress() {
            return calling;
        }

        @Override
        public Address getCalledAddress() {
            return called;
        }
    }

    abstract static class Conn extends Ctl implements CallCtlConnEv {
        private final ConnectionImpl connection;

        Conn(ConnectionImpl connection, int metaCode, int cause, int reason) {
            super(connection.call, metaCode, cause, reason);
            this.connection = connection;
        }

        @Override
        public Connection getConnection() {
            return connection;
        }

        @Override
        public String toString() {
            return super.toString() + " " + connection.getAddress();
        }
    }

    abstract static class TermConn extends Ctl implements CallCtlTermConnEv {
        private final TerminalConnectionImpl terminalConnection;

        TermConn(TerminalConnectionImpl terminalConnection, int metaCode, int cause, int reason) {
            super(terminalConnection.connection.call, metaCode, cause, reason);
            this.terminalConnection = terminalConnection;
        }

        @Override
        public TerminalConnection getTerminalConnection() {
            return terminalConnection;
        }

        @Override
        public String toString() {
            return super.toString() + " " + terminalConnection.getTerminal();
        }
    }

    static final class Alerting extends Conn implements CallCtlConnAlertingEv {
        Alerting(ConnectionImpl c, int metaCode, int cause, int reason) {
            super(c, metaCode, cause, reason);
        }
    }

    static final class Dialing extends Conn implements CallCtlConnDialingEv {
        Dialing(ConnectionImpl c, int metaCode, int cause, int reason) {
            super(c, metaCode, cause, reason);
        }
    }

    static final class Established extends Conn implements CallCtlConnEstablishedEv {
        Established(ConnectionImpl c, int metaCode, int cause, int reason) {
            super(c, metaCode, cause, reason);
        }
    }

    static final class Failed extends Conn implements CallCtlConnFailedEv {
        Failed(ConnectionImpl c, int metaCode, int cause, int reason) {
            super(c, metaCode, cause, reason);
        }
    }

    static final class NetworkAlerting extends Conn implements CallCtlConnNetworkAlertingEv {
        NetworkAlerting(ConnectionImpl c, int metaCode, int cause, int reason) {
            super(c, metaCode, cause, reason);
        }
    }

    static final class Dropped extends TermConn implements CallCtlTermConnDroppedEv {
        Dropped(TerminalConnectionImpl tc, int metaCode, int cause, int reason) {
            super(tc, metaCode, cause, reason);
        }
    }

    static final class Ringing extends TermConn implements CallCtlTermConnRingingEv {
        Ringing(TerminalConnectionImpl tc, int metaCode, int cause, int reason) {
            super(tc, metaCode, cause, reason);
        }
    }

    static final class Talking extends TermConn implements CallCtlTermConnTalkingEv {
        Talking(TerminalConnectionImpl tc, int metaCode, int cause, int reason) {
            super(tc, metaCode, cause, reason);
        }
    }

    static final class TransferEnd extends CallEvImpl implements CiscoTransferEndEv {
        private final Call transferredCall;

        TransferEnd(CallImpl finalCall, CallImpl transferredCall) {
            super(finalCall, META_CALL_TRANSFERRING, REASON_TRANSFER);
            this.transferredCall = transferredCall;
        }

        @Override
        public Call getTransferredCall() {
            return transferredCall;
        }

        @Override
        public Call getFinalCall() {
            return getCall();
        }
    }

    static final class ConferenceStart extends CallEvImpl implements CiscoConferenceStartEv {
        private final Call conferencedCall;

        ConferenceStart(CallImpl finalCall, CallImpl conferencedCall) {
            super(finalCall, META_CALL_MERGING, REASON_CONFERENCE);
            this.conferencedCall = conferencedCall;
        }

        @Override
        public Call getConferencedCall() {
            return conferencedCall;
        }

        @Override
        public Call getFinalCall() {
            return getCall();
        }
    }

    /** Provider and terminal events: all name a terminal. */
    abstract static class Term {
        private final Terminal terminal;

        Term(Terminal terminal) {
            this.terminal = terminal;
        }

        public Terminal getTerminal() {
            return terminal;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "[" + terminal + "]";
        }
    }

    static final class TermCreated extends Term implements CiscoTermCreatedEv {
        TermCreated(Terminal t) {
            super(t);
        }
    }

    static final class TermRemoved extends Term implements CiscoTermRemovedEv {
        TermRemoved(Terminal t) {
            super(t);
        }
    }

    static final class TermInService extends Term implements CiscoTermInServiceEv {
        TermInService(Terminal t) {
            super(t);
        }
    }

    static final class TermOutOfService extends Term implements CiscoTermOutOfServiceEv {
        TermOutOfService(Terminal t) {
            super(t);
        }
    }
}
