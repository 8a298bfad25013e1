/*
 * Decides which call events go to the cloud by checking participant addresses against the route
 * addresses and terminals reported by JtapiClient. filterToCallEventsWithToNonRouteableAddresses
 * keeps, in input order, the events that have a call handle and no route-address participant. Each
 * check reads fresh data from JtapiClient on every call, and nothing is cached.
 */
package com.evbenex.tcc.phonesystem.ciscoucm.converter;

import com.cisco.jtapi.extensions.CiscoMediaTerminal;
import com.cisco.jtapi.extensions.CiscoRouteTerminal;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.phonesystem.ciscoucm.JtapiClient;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.telephony.Address;
import javax.telephony.MethodNotSupportedException;
import javax.telephony.Terminal;
import javax.telephony.callcenter.RouteAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoutableAddressCallEventsFilter {
    private static final Logger logger = LoggerFactory.getLogger(RoutableAddressCallEventsFilter.class);

    /**
     * Events without a call handle are dropped without any log entry; events with a route address
     * are logged as excluded.
     */
    public List<CallEvent> filterToCallEventsWithToNonRouteableAddresses(Collection<CallEvent> callEvents) {
        LinkedList<CallEvent> filteredCallEvents = new LinkedList<>();

        for (CallEvent callEvent : callEvents) {
            boolean callEventWithRouteAddress = callEventContainsRouteAddress(callEvent);

            if (!callEventWithRouteAddress) {
                if (callEvent.getCallHandle() == null) {
                    continue;
                }
                filteredCallEvents.add(callEvent);
                logger.debug("CallEvent: {} will be sent to the cloud. Participants: {}, callTag: {}", callEvent, callEvent.getParticipantsStrings(), callEvent.getCallTag());
            } else {
                logger.debug("CallEvent: {} will not be sent to the cloud because it contains RouteAddress.", callEvent);
            }
        }
        return filteredCallEvents;
    }

    public boolean callEventContainsRouteAddress(CallEvent callEvent) {
        if (callEvent == null) {
            return false;
        }
        Collection<String> participants = callEvent.getParticipantsStrings();
        // A single route-address participant excludes the whole event; an empty participant list
        // gives false.
        return participants.stream().anyMatch(p -> isRouteAddress(p));
    }

    public boolean isRouteAddress(String address) {
        if (address != null) {
            RouteAddress[] routeableAddresses = null;

            try {
                // If route addresses are unsupported or null, the address counts as not routed, so
                // events pass the filter.
                routeableAddresses = JtapiClient.getRoutableAddresses();
            } catch (MethodNotSupportedException ex) {
                logger.error("getRoutableAddresses exception: {}", ex.getMessage());
                return false;
            }

            if (routeableAddresses == null) {
                return false;
            }

            // Match is an exact, case-sensitive comparison of address names.
            final List<String> filteredAddresses = Arrays.stream(routeableAddresses)
                    .map(r -> r.getName())
                    .filter(r -> r.equals(address))
                    .collect(Collectors.toList());

            if (!filteredAddresses.isEmpty()) {
                logger.info("Found RouteAddress: {}", address);
                return true;
            }
        } else {
            return false;
        }
        return false;
    }

    /**
     * A null address gives false; otherwise the check runs on its name.
     */
    public boolean isMediaTerminalAddress(Address address) {
        if (address == null) {
            return false;
        }

        return isMediaTerminalAddress(address.getName());

    }

    public boolean isMediaTerminalAddress(String address) {
        List<Terminal> terminals = JtapiClient.getAllTerminals();

        if (terminals == null) {
            return false;
        }

        // Only CiscoMediaTerminal and CiscoRouteTerminal count. The result is true when any of
        // their addresses has exactly this name, and a null terminal list gives false.
        List<Terminal> routeTerminals = terminals.stream().filter(t -> (t instanceof CiscoMediaTerminal || t instanceof CiscoRouteTerminal)).collect(Collectors.toList());
        Optional<Terminal> terminal = routeTerminals.stream().filter(t -> Arrays.stream(t.getAddresses()).anyMatch(a -> a.getName().equals(address))).findFirst();

        if (!terminal.isPresent()) {
            return false;
        }

        return true;
    }

}
