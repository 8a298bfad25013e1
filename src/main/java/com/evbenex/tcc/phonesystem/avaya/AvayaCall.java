/*
 * Models one call as seen from a single station extension, built from CSTA call events (delivered,
 * established, network reached, originated or service initiated). The factory methods copy the
 * call ID, UCID, parties, direction, internal/external type, called device extension and raw
 * user-to-user data from the event into a new instance. Setters and one-way flags then record
 * conference, handover, IVR and failure state as later events arrive. raiseEvent merges UUI data,
 * additional call data, any IVR error and the called VDN into a CallEvent, keeps the adapter's
 * on-call extension list in step with the call status, and passes the event to the station.
 */
package com.evbenex.tcc.phonesystem.avaya;

import ch.ecma.csta.CastorObject;
import ch.ecma.csta.binding.CallLinkageData;
import ch.ecma.csta.binding.CalledDeviceID;
import ch.ecma.csta.binding.ConnectionID;
import ch.ecma.csta.binding.ConnectionList;
import ch.ecma.csta.binding.DeliveredEvent;
import ch.ecma.csta.binding.DeviceID;
import ch.ecma.csta.binding.EstablishedEvent;
import ch.ecma.csta.binding.ExtendedDeviceID;
import ch.ecma.csta.binding.GlobalCallData;
import ch.ecma.csta.binding.GlobalCallLinkageID;
import ch.ecma.csta.binding.NetworkReachedEvent;
import ch.ecma.csta.binding.OriginatedEvent;
import ch.ecma.csta.binding.ServiceInitiatedEvent;
import ch.ecma.csta.binding.UserData;

import com.evbenex.tcc.manager.CallData;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.phonesystem.PSInternalIdentifier;
import com.evbenex.tcc.phonesystem.avaya.station.AvayaStation;

import io.vertx.core.json.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvayaCall implements Serializable {
    private static final Logger logger = LoggerFactory.getLogger(AvayaCall.class);
    /**
     * Set only by setCalledIVR and never cleared afterwards.
     */
    private boolean calledIVR = false;
    private ConnectionList connections;
    private boolean conferenced = false;

    public enum Direction {
        Inbound, Outbound
    }

    public enum CallType {
        Internal, External
    }

    /**
     * Both are filled by checkDirection and setType in the event factories; a call built from a
     * ServiceInitiatedEvent leaves them null.
     */
    private AvayaCall.Direction direction;
    private AvayaCall.CallType callType;
    /**
     * These hold the events that created or updated the call; getConnection checks them in the
     * order established, delivered, network reached, originated.
     */
    private EstablishedEvent establishedEvent;
    private DeliveredEvent deliveredEvent;
    private NetworkReachedEvent networkReachedEvent;
    private OriginatedEvent originatedEvent;
    private String callID;
    /**
     * setUCID also copies any non-empty value into additionalCallData under "UCID", so it is sent
     * as call data by raiseEvent.
     */
    private String UCID;
    /**
     * When non-null, hasIvrData reports true and raiseEvent attaches it to the outgoing event.
     */
    private JsonObject ivrError;
    /**
     * Keys are typed Object, but raiseEvent casts each key to String, so only String keys can be
     * stored; addAdditionalCallData accepts String keys only.
     */
    private HashMap<Object, Object> additionalCallData = new HashMap<>();
    /**
     * The factories store the event's raw user data under the single key "uui"; raiseEvent expands
     * it through the adapter's UUI parser when one is set.
     */
    private HashMap<String, Object> uuiData = new HashMap<>();


    /*
     * calling party number
     */
    private String callingParty;
    /*
     * called party number
     */
    private String calledParty;

    /**
     * Extension of the event's called device, or "" when the event has none; it is added to every
     * raised event.
     */
    private String calledVDN = "";

    /**
     * call parties involved into the call
     */
    private ArrayList<String> activeParties = new ArrayList<String>();
    /**
     * The extension whose station this call object belongs to; direction is worked out relative to
     * it.
     */
    private String agent_extension;
    private boolean isCallConnected = false;
    private boolean secondAgentConferenced = false;
    /**
     * Set to true whenever addToActiveParties adds a new number, and reset to false at the start
     * of raiseEvent.
     */
    private boolean partyChangesSinceLastEvent = false;
    // to declare a call is already in conference or not
    private boolean ifInConference = false;
    private boolean disconnectAll = false;
    private ConnectionID connConference; // Connection of the new conference call.
    private AvayaCall parentCallToBeRemovedAfterHandover; // Call to remove from the station once the handover call is set up.

    /**
     * raiseEvent replaces this map on every call, either with the parser's result or with the
     * uuiData map itself.
     */
    HashMap<String, Object> data = new HashMap<>();
    /**
     * Filled only by the ServiceInitiatedEvent factory.
     */
    private ConnectionID initiatedConnection;
    private boolean isFailedCall = false;
    private static final long serialVersionUID = 1L;

    /**
     * Used by the originated and service-initiated factories, which fill the fields after
     * construction.
     */
    private AvayaCall() {
        // do not allow to create empty call
    }

    /**
     * Stores the three roles and adds each number to activeParties, where repeats are dropped.
     * Example: extension "2001", calling "2001", called "5551234" gives activeParties [2001,
     * 5551234]. When called again on an existing call, as updateFromOriginatedEvent does, the new
     * numbers are appended to the parties already present.
     */
    private void fillParties(String extension, String callingParty, String calledParty, String... otherParties) {
        agent_extension = extension;
        this.callingParty = callingParty;
        this.calledParty = calledParty;
        addToActiveParties(extension);
        addToActiveParties(callingParty);
        addToActiveParties(calledParty);


        // The varargs array is null only when a caller passes an explicit null.
        if (otherParties != null) {
            for (String other : otherParties) {
                addToActiveParties(other);
            }
        }

    }

    public AvayaCall(String extension, String callingParty, String calledParty, String... otherParties) {
        fillParties(extension, callingParty, calledParty, otherParties);
    }

    public static AvayaCall createFromEvent(DeliveredEvent event, String extension, String callingParty, String calledParty, String... otherParties) {
        return createFromDeliveredEvent(event, extension, callingParty, calledParty, otherParties);
    }

    public static AvayaCall createFromEvent(EstablishedEvent establishedEvent) {
        return createFromEstablishedEvent(establishedEvent);
    }

    /**
     * Returns null for any event type other than the three handled here.
     */
    public static AvayaCall createFromEvent(CastorObject event, String extension) {
        AvayaCall call = null;

        if (event instanceof OriginatedEvent) {
            call = createFromOriginatedEvent((OriginatedEvent) event, extension);
        } else if (event instanceof NetworkReachedEvent) {
            call = createFromNetworkReachedEvent((NetworkReachedEvent) event, extension);
        } else if (event instanceof ServiceInitiatedEvent) {
            call = createFromServiceInitiatedEvent((ServiceInitiatedEvent) event, extension);
        }

        return call;
    }

    /**
     * The event and its connection must be non-null, because callID is read before any null-safe
     * check; a missing connection throws out of the factory.
     */
    private static AvayaCall createFromDeliveredEvent(DeliveredEvent deliveredEvent, String extension, String callingParty, String calledParty, String... otherParties) {
        AvayaCall deliveredCall = new AvayaCall(extension, callingParty, calledParty);
        logger.debug("creating AvayaCall using DeliveredEvent for extension " + deliveredCall.getAgent_extension());
        deliveredCall.deliveredEvent = deliveredEvent;
        deliveredCall.callID = deliveredEvent.getConnection().getCallID();

        // The Optional chain leaves UCID null without throwing when any link of the linkage data
        // is missing.
        boolean isCallLinkageDataPresent = Optional.ofNullable(deliveredEvent)
                .map(DeliveredEvent::getCallLinkageData)
                .map(CallLinkageData::getGlobalCallData)
                .map(GlobalCallData::getGlobalCallLinkageID)
                .map(GlobalCallLinkageID::getGloballyUniqueCallLinkageID)
                .isPresent();

        if(isCallLinkageDataPresent){
            deliveredCall.UCID = deliveredEvent.getCallLinkageData().getGlobalCallData().getGlobalCallLinkageID().getGloballyUniqueCallLinkageID();
        }

        boolean isExtensionPresent = Optional.ofNullable(deliveredEvent)
                .map(DeliveredEvent::getCallingDevice)
                .map(ExtendedDeviceID::getDeviceIdentifier)
                .map(DeviceID::getExtension)
                .isPresent();

        // Default value; setType below overwrites it.
        deliveredCall.callType = AvayaCall.CallType.Internal;

        // With a calling extension present, direction compares it to the agent extension. Example:
        // agent "2001" and caller "2001" gives Outbound, while caller "5551234" gives Inbound.
        // Without one, the network called device is used, and that device must then be present.
        if(isExtensionPresent) {
            deliveredCall.direction = checkDirection(deliveredCall.getAgent_extension(), deliveredEvent.getCallingDevice().getDeviceIdentifier().getExtension());
            deliveredCall.setType(deliveredEvent.getCalledDevice(), deliveredEvent.getCallingDevice());
        }
        else {
            deliveredCall.direction = checkDirection(deliveredCall.getAgent_extension(), deliveredEvent.getNetworkCalledDevice().getDeviceIdentifier().getExtension());
            deliveredCall.setType(deliveredEvent.getCalledDevice(), deliveredEvent.getNetworkCalledDevice());
        }

        deliveredCall.isCallConnected = false;
        deliveredCall.calledVDN = getExtensionFromCalledDeviceID(deliveredEvent.getCalledDevice());

        UserData userData = deliveredEvent.getUserData();
        // Only the user data carried by this first event is kept; events handled later do not
        // refresh it here.
        if (userData != null && userData.getString() != null) {
            deliveredCall.uuiData.put("uui", new String(userData.getString()));
        }

        return deliveredCall;
    }


    /**
     * The answering, calling and called devices must all be present: the constructor call is
     * outside any try, so a missing device throws to the caller. The answering device becomes the
     * agent extension.
     */
    private static AvayaCall createFromEstablishedEvent(EstablishedEvent establishedEvent) {
        AvayaCall establishedCall = new AvayaCall(establishedEvent.getAnsweringDevice().getDeviceIdentifier().getExtension(),
                establishedEvent.getCallingDevice().getDeviceIdentifier().getExtension(),
                establishedEvent.getCalledDevice().getDeviceIdentifier().getExtension());
        logger.debug("creating AvayaCall using EstablishedEvent for extension " + establishedCall.getAgent_extension());
        establishedCall.setEstablishedEvent(establishedEvent);
        establishedCall.setCallID(establishedEvent.getEstablishedConnection().getCallID());

        // A missing linkage chain throws here; it is logged, UCID stays null and the remaining
        // fields are still filled.
        try {
            establishedCall.setUCID(establishedEvent.getCallLinkageData().getGlobalCallData().getGlobalCallLinkageID().getGloballyUniqueCallLinkageID());
        } catch (Exception e) {
            logger.error("UCID not available for event {}", establishedEvent);
        }

        establishedCall.direction = checkDirection(establishedCall.getAgent_extension(), establishedEvent.getCallingDevice().getDeviceIdentifier().getExtension());
        establishedCall.callType = AvayaCall.CallType.Internal;
        establishedCall.isCallConnected = true; // if created from established event, the call is always connected :)

        // Only the order in which setType examines the devices changes between the two branches.
        if (establishedCall.direction == Direction.Inbound) {
            establishedCall.setType(establishedEvent.getCalledDevice(), establishedEvent.getCallingDevice());
        } else {
            establishedCall.setType(establishedEvent.getCallingDevice(), establishedEvent.getCalledDevice());
        }

        establishedCall.calledVDN = getExtensionFromCalledDeviceID(establishedEvent.getCalledDevice());

        UserData userData = establishedEvent.getUserData();
        if (userData != null && userData.getString() != null) {
            establishedCall.uuiData.put("uui", new String(userData.getString()));
        }

        return establishedCall;
    }

    /**
     * The agent extension is supplied by the caller, and the call ID comes from the outbound
     * connection.
     */
    private static AvayaCall createFromNetworkReachedEvent(NetworkReachedEvent networkReachedEvent, String extension) {
        AvayaCall networkReachedCall = new AvayaCall(extension,
                networkReachedEvent.getCallingDevice().getDeviceIdentifier().getExtension(),
                networkReachedEvent.getCalledDevice().getDeviceIdentifier().getExtension());
        logger.debug("creating AvayaCall using NetworkReachedEvent for extension " + networkReachedCall.getAgent_extension());
        networkReachedCall.networkReachedEvent = networkReachedEvent;
        networkReachedCall.callID = networkReachedEvent.getOutboundConnection().getCallID();

        // As in the established case, a missing UCID is logged and construction continues.
        try {
            networkReachedCall.UCID = networkReachedEvent.getCallLinkageData().getGlobalCallData().getGlobalCallLinkageID().getGloballyUniqueCallLinkageID();
        } catch (Exception e) {
            logger.error("UCID not available for event {}", networkReachedEvent);
        }

        networkReachedCall.direction = checkDirection(networkReachedCall.getAgent_extension(), networkReachedEvent.getCallingDevice().getDeviceIdentifier().getExtension());
        networkReachedCall.callType = AvayaCall.CallType.Internal;
        networkReachedCall.isCallConnected = false;
        networkReachedCall.setType(networkReachedEvent.getCalledDevice(), networkReachedEvent.getCallingDevice());

        networkReachedCall.calledVDN = getExtensionFromCalledDeviceID(networkReachedEvent.getCalledDevice());

        UserData userdata = networkReachedEvent.getUserData();
        if (userdata != null && userdata.getString() != null) {
            networkReachedCall.uuiData.put("uui", new String(userdata.getString()));
        }

        return networkReachedCall;
    }

    /**
     * Serves both the originated factory and updates to an existing call. Parties are appended
     * rather than replaced. A missing UCID is ignored without logging, and unlike the other
     * factories no user data is read.
     */
    public void updateFromOriginatedEvent(OriginatedEvent originatedEvent, String extension) {
        fillParties(extension,
                originatedEvent.getCallingDevice().getDeviceIdentifier().getExtension(),
                originatedEvent.getCalledDevice().getDeviceIdentifier().getExtension());

        logger.debug("creating AvayaCall using OriginatedEvent for extension " + extension);

        this.originatedEvent = originatedEvent;

        setCallID(originatedEvent.getOriginatedConnection().getCallID());

        try {
            setUCID(originatedEvent.getCallLinkageData().getGlobalCallData().getGlobalCallLinkageID().getGloballyUniqueCallLinkageID());
        } catch (Exception e) {
        }
        direction = checkDirection(getAgent_extension(), originatedEvent.getCallingDevice().getDeviceIdentifier().getExtension());
        callType = CallType.Internal;
        isCallConnected = false;
        if (direction == Direction.Inbound) {
            setType(originatedEvent.getCallingDevice(), originatedEvent.getCalledDevice());
        } else {
            setType(originatedEvent.getCalledDevice(), originatedEvent.getCallingDevice());
        }
        calledVDN = getExtensionFromCalledDeviceID(originatedEvent.getCalledDevice());
    }

    private static AvayaCall createFromOriginatedEvent(OriginatedEvent originatedEvent, String extension) {
        AvayaCall originatedCall = new AvayaCall();
        originatedCall.updateFromOriginatedEvent(originatedEvent, extension);
        return originatedCall;
    }

    /**
     * Only the call ID, initiated connection and UCID are set; parties, direction and type stay
     * null and calledVDN stays "". All three share one try, so a missing connection also skips the
     * UCID.
     */
    private static AvayaCall createFromServiceInitiatedEvent(ServiceInitiatedEvent event, String extension) {

        AvayaCall call = new AvayaCall();
        logger.debug("creating AvayaCall using ServiceInitiatdEvent for extension: {}", extension);

        try {
            call.setCallID(event.getInitiatedConnection().getCallID());
            call.setInitiatedConnection(event.getInitiatedConnection());

            String ucid = event.getCallLinkageData().getGlobalCallData().getGlobalCallLinkageID().getGloballyUniqueCallLinkageID();
            call.setUCID(ucid);
        } catch (Exception e) {
            logger.error("Exception while setting ucid", e);
        }

        return call;
    }

    public void setInitiatedConnection(ConnectionID initiatedConnection) {
        this.initiatedConnection = initiatedConnection;

    }

    public ConnectionID getInitiatedConnection() {
        return initiatedConnection;
    }

    public Direction getDirection() {
        return direction;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    public EstablishedEvent getEstablishedEvent() {
        return establishedEvent;
    }

    public void setEstablishedEvent(EstablishedEvent establishedEvent) {
        this.establishedEvent = establishedEvent;
    }

    public String getCalledVDN() {
        return calledVDN;
    }

    public DeliveredEvent getDeliveredEvent() {
        return deliveredEvent;
    }

    public void setDeliveredEvent(DeliveredEvent deliveredEvent) {
        this.deliveredEvent = deliveredEvent;
    }

    public String getCallID() {
        return callID;
    }

    public void setCallID(String callID) {
        this.callID = callID;
    }

    public HashMap<Object, Object> getAdditionalCallData() {
        return additionalCallData;
    }

    public JsonObject getIvrError() {
        return ivrError;
    }

    public void setIvrError(JsonObject ivrError) {
        this.ivrError = ivrError;
    }

    public void addAdditionalCallData(String key, Object value) {
        this.additionalCallData.put(key, value);
    }

    /**
     * Case-insensitive match of the agent extension against the calling number. A null extension,
     * or any other number, yields Inbound. Example: "2001" against "5551234" gives Inbound.
     */
    public static Direction checkDirection(String extension, String callingNumber) {

        logger.debug("checkDirection extension[" + extension + "] callingNumber[" + callingNumber + "]");
        if (extension != null) {
            if (extension.equalsIgnoreCase(callingNumber)) {
                return Direction.Outbound;
            }
        }
        return Direction.Inbound;
    }

    public CallType getCallType() {
        return callType;
    }

    public void setCallType(CallType callType) {
        this.callType = callType;
    }

    /**
     * Sets type of the call internal/external based on the devices
     *
     * @param devices
     */
    private void setType(ExtendedDeviceID... devices) {
        ExtendedDeviceID dev;
        // The final value comes from the PSInternalIdentifier test. An External set by the
        // type-of-number check is overwritten with Internal in the same pass when the extension is
        // internal, and the loop stops at the first non-internal extension. An empty array leaves
        // callType unchanged, and a device without an identifier or type of number throws.
        for (ExtendedDeviceID extendedDeviceID : devices) {
            dev = extendedDeviceID;
            if (dev.getDeviceIdentifier().getTypeOfNumber().getType() != 17) { // we consider station
                // number as internal , type =17
                callType = AvayaCall.CallType.External;
            }

            logger.debug("number type is " + dev.getDeviceIdentifier().getTypeOfNumber());

            String phoneToCall = dev.getDeviceIdentifier().getExtension();

            // Example: with devices "2001" (internal) and "5551234" (not internal), the second
            // pass sets External and breaks.
            if (!PSInternalIdentifier.isInternal(phoneToCall)) {
                callType = AvayaCall.CallType.External;
                break;
            } else {
                callType = AvayaCall.CallType.Internal;
            }
        }
        logger.debug("set type as " + callType);
    }

    public String getCallingParty() {
        return callingParty;
    }

    /**
     * The previous calling number stays in activeParties; only the new one is added.
     */
    public void setCallingParty(String callingParty) {
        this.callingParty = callingParty;
        addToActiveParties(callingParty);
    }

    public String getCalledParty() {
        return calledParty;
    }

    /**
     * As with the calling party, the old called number remains in activeParties.
     */
    public void setCalledParty(String calledParty) {
        this.calledParty = calledParty;
        addToActiveParties(calledParty);
    }

    /**
     * Equality is by String.equals. A null is stored once like any other value, and a repeat is
     * logged and leaves the change flag as it was.
     */
    public void addToActiveParties(String number) {
        if (!activeParties.contains(number)) {
            logger.debug("addToActiveParties " + number);
            activeParties.add(number);
            partyChangesSinceLastEvent = true;
        } else {
            logger.warn("addToActiveParties ignored: {}", number);
        }
    }

    /**
     * Removal does not set partyChangesSinceLastEvent; a number that is not in the list is
     * ignored.
     */
    public void removeActiveParty(String number) {
        logger.debug("removeActiveParty " + number);
        activeParties.remove(number);
    }

    /**
     * Lists already returned by getActiveParties keep the old contents, because a new list is
     * assigned here.
     */
    public void resetActiveParties() {
        activeParties = new ArrayList<>();
    }

    /**
     * Returns the live list, so changes made by callers alter this call's parties.
     */
    public ArrayList<String> getActiveParties() {
        return activeParties;
    }

    public String getAgent_extension() {
        return agent_extension;
    }

    public void setAgent_extension(String agent_extension) {
        this.agent_extension = agent_extension;
    }

    @Override
    public String toString() {
        return AvayaUtil.getJsonString(this);
    }

    /**
     * An established connection wins over the others, so a delivered call updated through
     * setEstablishedEvent reports its established connection. With no event set, for example after
     * the service-initiated factory, the result is null.
     */
    public ConnectionID getConnection() {

        if (establishedEvent != null) {
            return this.establishedEvent.getEstablishedConnection();
        }
        if (deliveredEvent != null) {
            return this.deliveredEvent.getConnection();
        }
        if (networkReachedEvent != null) {
            return networkReachedEvent.getOutboundConnection();
        }
        if (originatedEvent != null) {
            return originatedEvent.getOriginatedConnection();
        }
        logger.error("error no active connection!!!,returnning null");
        return null;

    }

    public boolean isCallConnected() {
        return isCallConnected;
    }

    public void setCallConnected(boolean isCallConnected) {
        this.isCallConnected = isCallConnected;
    }

    /**
     * Because setUCID stores the UCID in additionalCallData, any call with a non-empty UCID
     * reports true here.
     */
    public boolean hasIvrData() {
        if ((additionalCallData != null && additionalCallData.size() > 0) || getIvrError() != null) {
            logger.info("IVR data are already assigned for this call or responded with error");
            return true;
        }
        return false;
    }


    /**
     * All steps run inside one try, so an exception part way through is logged and the station is
     * not notified. The change flag is cleared before the data is gathered.
     */
    public void raiseEvent(AvayaStation station, CallEvent<AvayaCall> event) {
        try {
            logger.debug("raise event " + agent_extension + " " + event.getStatus());
            partyChangesSinceLastEvent = false;

            if (getUuiData() != null && getUuiData().size() > 0) {
                logger.info("Setting {} UuiData fields", getUuiData().size());

                AvayaAdapter avayaAdapter = station.getAdaptor();

                // With no parser set, data aliases uuiData and the raw "uui" string is sent as is.
                if (avayaAdapter.getAvayaUUIParser() != null) {
                    data = avayaAdapter.getAvayaUUIParser().parse(uuiData);
                } else {
                    data = uuiData;
                }
                // Each UUI entry is attached with the IVR source.
                for (Map.Entry<String, Object> entry : data.entrySet()) {
                    event.addCallData(entry.getKey(), entry.getValue(), CallData.CallDataSource.IVR);
                }

            }

            if (getAdditionalCallData() != null && getAdditionalCallData().size() > 0) {
                logger.info("Setting {} AdditionalCallData fields", getAdditionalCallData().size());
                // The String cast relies on the String-only keys that addAdditionalCallData puts
                // in.
                for (Map.Entry<Object, Object> entry : additionalCallData.entrySet()) {
                    event.addCallData((String) entry.getKey(), entry.getValue(), CallData.CallDataSource.IVR);
                }
            }
            if (getIvrError() != null) {
                event.setError(getIvrError());
            }

            // Keep the adapter's on-call extension list in sync with the call status
            if (event.getStatus() == CallEvent.PSCallStatus.Connected) {
                logger.info("Adding extension: {} agent: {} to on call list", event.getExtension().getNumber(), station.getAgentID());
                station.getAdaptor().addToOnCallExtensions(event.getExtension().getNumber(), station.getAgentID());
            } else if (event.getStatus() == CallEvent.PSCallStatus.Hangup) {
                logger.info("Removing extension: {} agent: {} from on call list", event.getExtension().getNumber(), station.getAgentID());
                station.getAdaptor().removeFromOnCallExtensions(event.getExtension().getNumber(), station.getAgentID());
            }

            // Added on every event, including the "" value used when no called device was known.
            event.addCallData(AvayaAdapter.getCalledPartyKey(), calledVDN, CallData.CallDataSource.CUSTOM);

            logger.debug(AvayaAdapter.getString("raiseEvent ", event));
            // Notification is the last step, so every call data entry above is already attached.
            station.raiseEventNotification(event);
        } catch (Exception e) {
            logger.error("Exception in raiseEvent", e);
        }

    }

    public boolean isIfInConference() {
        return ifInConference;
    }

    public void setIfInConference(boolean ifInConference) {
        this.ifInConference = ifInConference;
    }

    /**
     * One-way flag; nothing in this class clears it.
     */
    public void setConferenced() {
        conferenced = true;
    }

    public boolean getConferenced() {
        return conferenced;
    }

    public boolean isSecondAgentConferenced() {
        return secondAgentConferenced;
    }

    /**
     * Like conferenced, this flag is only ever set to true.
     */
    public void setSecondAgentConferenced() {
        this.secondAgentConferenced = true;
    }

    public ConnectionID getConnConference() {
        return connConference;
    }

    public void setConnConference(ConnectionID connConference) {
        this.connConference = connConference;
    }

    public boolean isDisconnectAll() {
        return disconnectAll;
    }

    public void setDisconnectAll(boolean disconnectAll) {
        logger.debug("setDisconnectAll [" + disconnectAll + "] callID " + callID);
        this.disconnectAll = disconnectAll;
    }

    public HashMap<String, Object> getUuiData() {
        return uuiData;
    }

    public void setUuiData(HashMap<String, Object> uuiData) {
        this.uuiData = uuiData;
    }

    public String getUCID() {
        return UCID;
    }

    /**
     * A null or empty value updates the field but neither adds nor removes the "UCID" entry, so an
     * earlier UCID stays in additionalCallData.
     */
    public void setUCID(String uCID) {
        this.UCID = uCID;
        if (StringUtils.isNotEmpty(uCID)) {
            this.addAdditionalCallData("UCID", uCID);
        }
    }

    /**
     * A null device maps to "", but a device whose identifier is null throws.
     */
    private static String getExtensionFromCalledDeviceID(CalledDeviceID calledDeviceID) {
        if (calledDeviceID != null) {
            return calledDeviceID.getDeviceIdentifier().getExtension();
        } else {
            return "";
        }
    }


    /**
     * The stored call is only held here; removing it from the station is done by the caller.
     */
    public void setParentCallToBeRemovedAfterHandover(AvayaCall parentCall) {
        parentCallToBeRemovedAfterHandover = parentCall;

    }

    public AvayaCall getParentCallToBeRemovedAfterHandover() {
        return parentCallToBeRemovedAfterHandover;
    }

    public OriginatedEvent getOriginatedEvent() {
        return originatedEvent;
    }

    public void setCalledIVR() {
        calledIVR = true;
    }

    public boolean calledIVR() {
        return calledIVR;
    }

    /**
     * One-way marker; there is no way to clear it.
     */
    public void setFailedCall() {
        this.isFailedCall = true;
    }

    public boolean isFailedCall() {
        return isFailedCall;
    }

    /**
     * Stored as given and returned unchanged by getConnections.
     */
    public void setConnections(ConnectionList connections) {
        logger.debug("Setting connections list");
        this.connections = connections;

    }

    public ConnectionList getConnections() {
        return connections;
    }
}
