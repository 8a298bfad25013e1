/*
 * Defines the common base for phone-system integrations: subclasses implement the abstract
 * platform operations on a native call type T, and callers use the public "Ps" wrappers. Most
 * wrappers catch any Throwable, log it together with the phone-system type, and return a fallback
 * such as an empty list, null, false, an empty array or a FAIL CommandResult. Outgoing numbers
 * pass through formatting, an optional policy check and prefixPhoneIfNeeded, which uses
 * libphonenumber and configuration read from MainVerticle.appConfig. The shared PSCache is filled
 * during initializePs and after each login, and isInternal reads it. Events such as capabilities,
 * login failures and parent-call links are pushed through the PSEventListener created in the
 * constructor.
 */
package com.evbenex.tcc.phonesystem;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.TccException;
import com.evbenex.tcc.TccStatus;
import com.evbenex.tcc.config.capability.CapabilityEvent;
import com.evbenex.tcc.manager.CallManager;
import com.evbenex.tcc.manager.CallTag;
import com.evbenex.tcc.manager.TenfoldCall;
import com.evbenex.tcc.manager.TfCallUserData;
import com.evbenex.tcc.manager.TfQueue;
import com.evbenex.tcc.manager.TfQueueParticipant;
import com.evbenex.tcc.manager.mapper.callmapper.CallMapper;
import com.evbenex.tcc.manager.psevents.AgentActionEvent;
import com.evbenex.tcc.manager.psevents.CallDataFieldsReportedEvent;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.manager.psevents.SetParentPbxCallIdEvent;
import com.evbenex.tcc.phonesystem.cache.PSCache;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.CiscoFinesseCall;
import com.evbenex.tcc.phonesystem.common.command.CommandHolder;
import com.evbenex.tcc.phonesystem.common.command.CommandResult;
import com.evbenex.tcc.phonesystem.common.command.LoginPolicyChecker;
import com.evbenex.tcc.phonesystem.common.command.PolicyCheckResult;
import com.evbenex.tcc.phonesystem.tool.debug.DebugCommand;
import com.evbenex.tcc.phonesystem.tool.debug.DebugResult;
import com.evbenex.tcc.setup.ConfigProperty;
import com.evbenex.tcc.tfcloud.Ccm.AgentDirectoryEntry;
import com.evbenex.tcc.tfcloud.Ccm.CcmResponse;
import com.evbenex.tcc.tfcloud.Ccm.Command;
import com.evbenex.tcc.tfcloud.Ccm.Device;
import com.evbenex.tcc.tfcloud.Ccm.Endpoint;
import com.evbenex.tcc.tfcloud.Ccm.Extension;
import com.evbenex.tcc.tfcloud.Ccm.QueryParam;
import com.evbenex.tcc.tfcloud.Ccm.User;
import com.evbenex.tcc.tfcloud.Ccm.UserQueue;
import com.evbenex.tcc.tfcloud.Ccm.UserStatus;
import com.evbenex.tcc.tfcloud.ccm.command.swap.DefaultCallSwapHandler;
import com.evbenex.tcc.tfcloud.model.AgentDirectoryParams;
import com.evbenex.tcc.tfcloud.model.ExtensionDetails;
import com.evbenex.tcc.tfcloud.utils.PhoneNumberFormatter;

import io.vertx.core.json.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

/**
 * T is the platform's native call handle; callers pass TenfoldCall<T> wrappers and the wrappers
 * hand call.getCall() to the abstract methods.
 */
public abstract class PhoneSystem<T> {

    private static final Logger logger = LoggerFactory.getLogger(PhoneSystem.class);

    /**
     * Identifies the concrete platform; it tags log messages and is given to the event listener
     * and to the cache when call data is loaded.
     */
    protected PHONE_SYSTEM phoneSystem;

    protected PSEventListener psEventListener;

    /**
     * Shared cache of users, extensions, agent groups and allowed call-data fields; initializePs
     * fills it, loginPsUser updates it, and isInternal and sendOutAllowedCallData read it.
     */
    protected final PSCache mappingHolder = new PSCache();

    private CallMapper callMapper;

    private LoginPolicyChecker loginPolicyChecker;

    /**
     * Defaults to true and changes only through the setter below; nothing in this class reads it,
     * so its effect depends on the subclass.
     */
    protected boolean searchForSkillsAndDnsInDirectory = true;

    /**
     * Wires the listener to a CallEventTransformer bound to this instance, so events can be mapped
     * with the subclass's data. The login policy checker reads the global application config,
     * which must therefore be loaded before any subclass is constructed.
     */
    public PhoneSystem(PHONE_SYSTEM phoneSystem) {
        this.phoneSystem = phoneSystem;
        this.psEventListener = new PSEventListener(phoneSystem);
        this.psEventListener.addEventTransformer(new CallEventTransformer(this));
        this.callMapper = new CallMapper();
        this.loginPolicyChecker = new LoginPolicyChecker(MainVerticle.appConfig);
    }

    /**
     * Runs the main constructor first, then replaces its default CallMapper with the supplied one.
     */
    public PhoneSystem(PHONE_SYSTEM phoneSystem, CallMapper mapper) {
        this(phoneSystem);
        this.callMapper = mapper;
    }

    /**
     * The region is upper-cased before parsing, so a lower-case configured country code also
     * works. Parse failures propagate as NumberParseException for prefixPhoneIfNeeded to handle.
     */
    private static Phonenumber.PhoneNumber parsePhoneNumber(String number, String countryCode) throws NumberParseException {
        PhoneNumberUtil pu = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber pn = pu.parse(number, countryCode.toUpperCase());
        logger.debug(
                "Country Code String configured:{}, Country Code inferred: {}, Phone number inferred: {}",
                countryCode,
                pn.getCountryCode(),
                pn.getNationalNumber()
        );
        return pn;
    }

    /**
     * Parses a fixed list of sample numbers against region US; the only output is the debug log
     * written by parsePhoneNumber.
     */
    public static void main(String[] args) throws NumberParseException {
        String cc = "US";
        parsePhoneNumber("2155550199", cc);
        parsePhoneNumber("+442155550199", cc);
        parsePhoneNumber("44 2155550199", cc);
        parsePhoneNumber("44 (215)-555-0199", cc);
        parsePhoneNumber("(630) 555-0156", cc);
        parsePhoneNumber("+49 (0)695550194", cc);
        parsePhoneNumber("+ () 49 6825550100", cc);
        parsePhoneNumber("+1 (713) 555-0113", cc);
        parsePhoneNumber("+1(312)555-0134", cc);
    }

    public void setSearchForSkillsAndDnsInDirectory(boolean enabled) {
        logger.info("Switching searchForSkillsAndDnsInDirectory to {}", enabled);
        this.searchForSkillsAndDnsInDirectory = enabled;
    }

    protected abstract boolean initialize(Properties config);

    protected abstract boolean reinitialize(Properties config);

    protected abstract Collection<ConfigProperty> getPropertiesToConfigure(Properties config);

    protected abstract Collection<User> getUsers();

    protected abstract Collection<Extension> getExtensions();

    protected abstract Collection<Device> getDevices();

    protected abstract Collection<String> getGroups();

    protected abstract HashMap<TfQueue, Collection<TfQueueParticipant>> getQueues();

    protected abstract HashMap<Object, Object> getIvrData();

    protected abstract byte[] getSnapshot();

    protected abstract void setSnapshot(Map<String, Object> map);

    /**
     * Uses Java serialization, so every key and value in the map must be Serializable. On an
     * IOException the error is only logged, and whatever bytes the stream already holds are
     * returned, possibly none.
     */
    protected byte[] toByte(Map<String, Object> map) {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        try {
            ObjectOutputStream out = new ObjectOutputStream(byteOut);
            out.writeObject(map);
        } catch (IOException e) {
            logger.error("Unable to convert {} to byte", map, e);
        }
        return byteOut.toByteArray();
    }

    protected abstract void loginUser(User user, boolean forceLogin) throws TccException;

    protected abstract void logoutUser(User user) throws TccException;

    protected abstract void originateCall(Extension extension, String phoneToCall) throws Exception;

    protected abstract void originateCall(Extension extension, Device device, String phoneToCall) throws Exception;

    protected abstract void answerCall(T call, User user);

    protected abstract void holdCall(T call, User user);

    protected abstract void retrieveCall(T call, User user);

    protected abstract void hangupCall(T call, User user, Endpoint endpoint) throws TccException;

    protected abstract void muteCall(T call, Extension muteExt) throws Exception;

    protected abstract void unmuteCall(T call, Extension unmuteExt) throws Exception;

    /**
     * Expects the connection ids under the keys "call1" (the call to hold) and "call2" (the call
     * to retrieve). Only an IllegalStateException, for example one raised by the swap handler,
     * becomes a FAIL result.
     */
    protected CommandResult swapCall(Command command){
        Map<String, String> commandArgumentMap = command.getCommandArgumentMap();
        String call1 = commandArgumentMap.get("call1");
        String call2 = commandArgumentMap.get("call2");
        try {
            DefaultCallSwapHandler handler = new DefaultCallSwapHandler(call1, call2);
            logger.info("Hold call for Connection ID: {}", call1);
            // Holds first and retrieves second, so the user never has two active legs at once.
            // Both wrappers swallow and log their own errors, so a failed hold or retrieve still
            // ends in SUCCESS.
            holdPsCall(handler.getTenfoldCallToHold(), handler.getCommonUser());
            logger.info("Retrieve call for Connection ID: {}", call2);
            retrievePsCall(handler.getTenfoldCallToRetrieve(), handler.getCommonUser());
        } catch (IllegalStateException e) {
            return new CommandResult(CommandResult.Status.FAIL, e.getMessage());
        }
        return new CommandResult(CommandResult.Status.SUCCESS);
    }

    public abstract void sendDTMF(T call, User user, String dtmfKey);

    protected abstract void transferCall(T call, Extension extension, Endpoint endpoint);

    protected abstract void conferenceCall(T call, Extension extension, Endpoint endpoint);

    protected abstract void completeConferenceCall(T call, Extension extension, Extension destinationExtension);

    protected abstract void cancelConferenceCall(T call, Extension extension, Extension destinationExtension);

    protected abstract void cancelTransferCall(T call, Extension extension, Extension extensionToAdd);

    protected abstract void completeTransferCall(T call, Extension extension, Extension destinationExtension);

    protected abstract TfCallUserData getUserToUserInfo(T call);

    protected abstract String getUserStatus(User user) throws TccException;

    protected abstract void setUserStatus(User user, UserStatus status);

    protected abstract void setCallData(T call, User user, List<QueryParam> queryParams);

    protected abstract Collection<UserStatus> getUserNotReadyStatuses();
    protected abstract Collection<UserStatus> getUserReadyStatuses();
    protected abstract Collection<UserStatus> getUserLogoutStatuses();
    protected abstract Collection<UserStatus> getUserWrapupStatuses();

    protected abstract CcmResponse.Builder getAgentDirectories(AgentDirectoryParams agentDirectoryParams);

    protected abstract boolean validateConfigProperty(Properties config, String property);

    protected abstract String getPhoneSystemDetails();

    protected abstract boolean shutdown(boolean beforeRefresh);

    protected abstract DebugResult executeDebugCommand(DebugCommand debugCommand);

    protected abstract JsonObject getCapabilities();

    /**
     * By default every call-control command is permitted; subclasses override this to return
     * COMMAND_RESTRICTED, which callers turn into an ABORT result.
     */
    protected PolicyCheckResult checkPolicy(Command.Type command, TenfoldCall<T> call, Extension extension, Endpoint endpointToTransfer) {
        return new PolicyCheckResult(PolicyCheckResult.Result.COMMAND_PERMITTED);
    }

    protected PolicyCheckResult checkPolicy(CommandHolder cmdHolder) {
        return new PolicyCheckResult(PolicyCheckResult.Result.COMMAND_PERMITTED);
    }

    /**
     * Enabled unless "phonesystem.command.endpoint.preprocess" is set to false. When enabled, it
     * returns a new endpoint whose name is the formatted number after prefixPhoneIfNeeded, with
     * the other fields copied from the original.
     */
    protected Endpoint preProcessEndPoint(Command.Type command, Endpoint endpoint) {
        if (MainVerticle.appConfig.getBoolean("phonesystem.command.endpoint.preprocess", true)) {
            String phoneToCall = PhoneNumberFormatter.instance.formatDialledNumber(endpoint.getName());
            phoneToCall = prefixPhoneIfNeeded(phoneToCall);
            endpoint = endpoint.toBuilder().setName(phoneToCall).build();
        }
        return endpoint;
    }

    /**
     * Login and logout first pass through the configured LoginPolicyChecker. Only a
     * COMMAND_RESTRICTED result stops the check there; any other result falls through to the
     * subclass policy, so both checks must permit the command.
     */
    public PolicyCheckResult checkPsPolicy(CommandHolder commandHolder){
        Command.Type command = commandHolder.getCommand().getCommand();
        if(command.equals(Command.Type.UserLogin) || command.equals(Command.Type.UserLogout)){
            PolicyCheckResult loginPolicyCheckerResult = loginPolicyChecker.checkPolicy(commandHolder);
            if(loginPolicyCheckerResult.getResult() == PolicyCheckResult.Result.COMMAND_RESTRICTED){
                return loginPolicyCheckerResult;
            }
        }
        return checkPolicy(commandHolder);
    }

    /**
     * Any failure while applying a snapshot is logged and swallowed, so the caller cannot tell
     * whether the state was restored.
     */
    public void setPsSnapshot(Map<String, Object> data) {
        try {
            setSnapshot(data);
        } catch (Throwable t) {
            logger.error("Failed to apply snapshot {} for {}", data, this.phoneSystem, t);
        }
    }

    /**
     * On failure an empty array is returned rather than null, so callers can always read its
     * length.
     */
    public byte[] getPsSnapshot() {
        try {
            return getSnapshot();
        } catch (Throwable t) {
            logger.error("Failed to get Snapshot {}", this.phoneSystem, t);
        }
        return new byte[0];
    }


    public Collection<User> getPsUsers() {
        try {
            return getUsers();
        } catch (Throwable t) {
            logger.error("Failed to retrieve users for Pbx: {}", this.phoneSystem, t);
        }

        // Returns the raw, untyped shared empty list, which rejects modification, so callers must
        // not add to the result.
        return Collections.EMPTY_LIST;
    }

    public Collection<Extension> getPsExtensions() {
        try {
            return getExtensions();
        } catch (Throwable t) {
            logger.error("Failed to retrieve extensions for Pbx: {}", this.phoneSystem, t);
        }

        return Collections.EMPTY_LIST;
    }

    public Collection<Device> getPsDevices() {
        try {
            return getDevices();
        } catch (Throwable t) {
            logger.error("Failed to retrieve devices for Pbx: {}", this.phoneSystem, t);
        }

        return Collections.EMPTY_LIST;
    }


    /**
     * The policy check sees the formatted number before any trunk, international or country prefix
     * is added; the prefix is applied afterwards. Any failure becomes FAIL, with the exception
     * message appended directly to the text without a space.
     */
    public CommandResult originatePsCall(Extension extension, String phoneToCall) {
        try {

            phoneToCall = PhoneNumberFormatter.instance.formatDialledNumber(phoneToCall);
            PolicyCheckResult result =
                    this.checkPolicy(Command.Type.UserCallInitiate, null, extension, Endpoint.newBuilder().setName(phoneToCall).build());
            if (result.getResult().equals(PolicyCheckResult.Result.COMMAND_RESTRICTED)) {
                return new CommandResult(CommandResult.Status.ABORT, "Action prohibited.");
            }
            phoneToCall = prefixPhoneIfNeeded(phoneToCall);
            originateCall(extension, phoneToCall);
            return new CommandResult(CommandResult.Status.SUCCESS);
        } catch (Throwable t) {
            logger.error("Failed to initiate call for Pbx: {}", this.phoneSystem, t);
            return new CommandResult(CommandResult.Status.FAIL, "Failed to initiate call." + t.getMessage());
        }
    }

    /**
     * Unlike the two-argument variant, this path runs no policy check before dialling.
     */
    public CommandResult originatePsCall(Extension extension, Device device, String phoneToCall) {
        try {
            phoneToCall = PhoneNumberFormatter.instance.formatDialledNumber(phoneToCall);
            phoneToCall = prefixPhoneIfNeeded(phoneToCall);
            originateCall(extension, device, phoneToCall);
            return new CommandResult(CommandResult.Status.SUCCESS);
        } catch (Throwable t) {
            logger.error("Failed to initiate call when specifying a device for Pbx: {}", this.phoneSystem, t);
        }

        return new CommandResult(CommandResult.Status.FAIL, "Failed to initiate call when specifying a device.");
    }

    /**
     * Internal numbers are returned unchanged. For an external number the result is built in this
     * order: "+" if the input contains a plus anywhere, otherwise the trunk code if one is
     * configured (a value of 0 or more); then the international prefix when the number's country
     * differs from the configured region; then the country code and the national number.
     */
    protected String prefixPhoneIfNeeded(String phoneToCall) {
        StringBuffer phoneBuffer = new StringBuffer();

        try {

            if (!isInternal(phoneToCall)) {
                // Checks for a plus anywhere in the trimmed string, not just at the start.
                boolean isPlusPrefixed = phoneToCall.trim().indexOf('+') >= 0;
                if (isPlusPrefixed) {
                    phoneBuffer.append("+");
                }

                //use the outbound call access code configuration if available
                int trunkCode = MainVerticle.appConfig.getInt("phonesystem.trunk.code.prefix", -1);
                if (!isPlusPrefixed && trunkCode >= 0) {
                    phoneBuffer.append(String.valueOf(trunkCode));
                }

                String countryCode = MainVerticle.appConfig.getString("phonesystem.default.countrycode", "");

                // Without a configured region no parsing happens: the trimmed number, with its
                // first "+" removed, is appended after whatever "+" or trunk code was already
                // added, with its other characters kept.
                if (countryCode.equals("")) {
                    phoneBuffer.append(phoneToCall.trim().replaceFirst("\\+", ""));
                    logger.info("Country code is empty, not doing any more prefixing.");
                    return phoneBuffer.toString();
                }

                // parse using Google's i18n library to extract country code and national phone number
                Phonenumber.PhoneNumber pn = parsePhoneNumber(phoneToCall, countryCode);
                String pnString = String.valueOf(pn.getNationalNumber());
                String cc = String.valueOf(pn.getCountryCode());

                //use the international code configuration if available
                String internationalPrefix = MainVerticle.appConfig.getString("phonesystem.default.international.call.prefix");
                if (!isPlusPrefixed && internationalPrefix != null) {
                    //don't use international prefix if the country code part of the number
                    // and that inferred from the region are the same
                    if (!cc.equalsIgnoreCase(String.valueOf(PhoneNumberUtil.getInstance().getCountryCodeForRegion(countryCode)))) {
                        phoneBuffer.append(internationalPrefix);
                    }
                }

                // The national number comes from a long, so any leading zeros in it are not
                // carried into the result.
                phoneBuffer.append(String.valueOf(cc))
                        .append(pnString);
            } else {
                phoneBuffer.append(phoneToCall);
            }
        } catch (NumberParseException e) {
            logger.error("Failed to parse number using Google Phone Library.", e);
            phoneBuffer.append(phoneToCall);
        }
        return phoneBuffer.toString();
    }

    /**
     * Null or empty input is treated as external. A number counts as internal if a user with that
     * exact username exists in the cache, or if it fully matches the optional regex in
     * "phonesystem.internal.phone.identifier".
     */
    protected boolean isInternal(String phoneToCall) {
        if (StringUtils.isEmpty(phoneToCall)) {
            logger.warn("Check internal phone number. Phone number is null or empty - {}", phoneToCall);
            return false;
        }

        if (mappingHolder.getExtensionByUsername(phoneToCall) != null) {
            logger.debug("Check internal phone number. Found phone number {} in cache. Mark the phone number as " +
                    "Internal", phoneToCall);
            return true;
        } else {
            logger.debug("Check internal phone number. Not found phone number {} in cache", phoneToCall);
        }

        String internalPhoneIdentifier = MainVerticle.appConfig.getString("phonesystem.internal.phone.identifier");
        if (StringUtils.isNotEmpty(internalPhoneIdentifier)) {
            try {

                // The pattern is compiled on every call, and matches() requires the whole number
                // to match. An invalid expression is logged at debug level and treated as no
                // match.
                Pattern pattern = Pattern.compile(internalPhoneIdentifier);
                Matcher m = pattern.matcher(phoneToCall);
                if (m.matches()) {
                    logger.debug("This is identified as Internal number.: {}", phoneToCall);
                    return true;
                }
            } catch (Exception e) {
                logger.debug("Invalid Regex. Not a Regex: {}. Ignore", internalPhoneIdentifier);
            }
        }

        return false;
    }

    public void answerPsCall(TenfoldCall<T> call, User user) {
        try {
            answerCall(call.getCall(), user);
        } catch (Throwable t) {
            logger.error("Failed to answer call for Pbx: {}", this.phoneSystem, t);
        }
    }

    public void holdPsCall(TenfoldCall<T> call, User user) {
        try {
            holdCall(call.getCall(), user);
        } catch (Throwable t) {
            logger.error("Failed to hold call for Pbx: {}", this.phoneSystem, t);
        }
    }

    public void retrievePsCall(TenfoldCall<T> call, User user) {
        try {
            retrieveCall(call.getCall(), user);
        } catch (Throwable t) {
            logger.error("Failed to retrieve call for Pbx: {}", this.phoneSystem, t);
        }
    }

    /**
     * A TccException becomes FAIL with its code as the message; any other failure uses the
     * exception message, which may be null.
     */
    public CommandResult hangupPsCall(TenfoldCall<T> call, User user, Endpoint endpointTarget) {
        try {
            // The wrapper's current direction and status are copied onto a CiscoFinesseCall handle
            // before hangup, so the platform code sees the latest values tracked on the
            // TenfoldCall.
            if (call.getCall() instanceof CiscoFinesseCall) {
                CiscoFinesseCall callHandle = (CiscoFinesseCall) call.getCall();
                callHandle.setDirection(call.getDirection());
                callHandle.setStatus(call.getStatus());
            }

            hangupCall(call.getCall(), user, endpointTarget);
            return new CommandResult(CommandResult.Status.SUCCESS);
        } catch (Throwable t) {
            logger.error("Failed to hangup call for Pbx: {}", this.phoneSystem, t);
            if (t instanceof TccException) {
                return new CommandResult(CommandResult.Status.FAIL, ((TccException) t).getCode().toString());
            }
            return new CommandResult(CommandResult.Status.FAIL, t.getMessage());
        }
    }

    /**
     * An endpoint is valid only when it is not null and its name is not empty; the name's content
     * is not checked.
     */
    public boolean isValidEndpoint(Endpoint endpoint) {
        if (endpoint == null) {
            return false;
        }
        if (StringUtils.isEmpty(endpoint.getName())) {
            return false;
        }
        return true;
    }

    public void mutePsCall(TenfoldCall<T> call, Extension muteExt) {
        try {
            muteCall(call.getCall(), muteExt);
        } catch (Throwable t) {
            logger.error("Failed to mute call for Pbx: {}", this.phoneSystem, t);
        }
    }

    public void unmutePsCall(TenfoldCall<T> call, Extension unmuteExt) {
        try {
            unmuteCall(call.getCall(), unmuteExt);
        } catch (Throwable t) {
            logger.error("Failed to unmute call for Pbx: {}", this.phoneSystem, t);
        }
    }

    public CommandResult swapPsCall(Command command) {
        try {
            return swapCall(command);
        } catch (Throwable t) {
            logger.error("Failed to swap call for Pbx: {}", this.phoneSystem, t);
            return new CommandResult(CommandResult.Status.FAIL, t.getMessage());
        }
    }

    public void sendPsCapabilitiesToCloud() {
        try {
            // The capabilities come from the subclass and are sent through the event listener; a
            // failure is only logged, so nothing is sent in that case.
            CapabilityEvent capabilityEvent = new CapabilityEvent(getCapabilities());
            psEventListener.handleEvent(capabilityEvent);
        } catch (Throwable t) {
            logger.error("Failed to get capabilities for Pbx: {}", this.phoneSystem, t);
        }
    }

    public CommandResult sendDTMFPs(TenfoldCall<T> call, User user, String dtmfKey) {
        try {
            sendDTMF(call.getCall(), user, dtmfKey);
            return new CommandResult(CommandResult.Status.SUCCESS);
        } catch (Throwable t) {
            logger.error("Failed to send DTMF call {} for Pbx: {}", call, this.phoneSystem, t);
            if (t instanceof TccException) {
                return new CommandResult(CommandResult.Status.FAIL, ((TccException) t).getCode().toString());
            }
            return new CommandResult(CommandResult.Status.FAIL, t.getMessage());
        }
    }

    /**
     * The policy is checked before anything else, and a restriction returns ABORT without touching
     * the call. The call must not be null, because its connection id is logged. Only the mute and
     * unmute branches go through error-swallowing wrappers; exceptions from the transfer,
     * conference and swap preparation steps reach the caller.
     */
    public CommandResult executeCommand(Command.Type command, TenfoldCall<T> call, Extension extension, Endpoint endpoint, Extension destinationExtension) {
        PolicyCheckResult result = this.checkPolicy(command, call, extension, endpoint);
        if (result.getResult().equals(PolicyCheckResult.Result.COMMAND_RESTRICTED)) {
            return new CommandResult(CommandResult.Status.ABORT, "Action prohibited.");
        }
        logger.info("Call control command {} for Call ID {}, Call Participants: {}, {}", command,
                call.getConnectionId(), extension, endpoint);

        CommandResult success = new CommandResult(CommandResult.Status.SUCCESS);
        switch (command) {
            case UserCallBlindTransfer:
                // The parent-call link event uses the endpoint name as given, before
                // preProcessEndPoint reformats it, and is sent before the transfer is placed.
                psEventListener.handleEvent(new SetParentPbxCallIdEvent(extension.getNumber(), endpoint.getName(), call.getConnectionId()));
                endpoint = this.preProcessEndPoint(command, endpoint);
                call.setCallTag(CallTag.BlindTransfer);
                transferCall(call.getCall(), extension, endpoint);
                return success;
            case UserCallConference:
                psEventListener.handleEvent(new SetParentPbxCallIdEvent(extension.getNumber(), endpoint.getName(), call.getConnectionId()));
                endpoint = this.preProcessEndPoint(command, endpoint);
                // A conference starts as a consult leg tagged Consult; it becomes Conference only
                // when UserCallCompleteConference runs.
                call.setCallTag(CallTag.Consult);
                conferenceCall(call.getCall(), extension, endpoint);
                return success;

            case UserCallCompleteConference:
                // When the platform cannot swap legs natively and the parent leg is still
                // Connected, the parent is held and the child retrieved before completing. If no
                // child call exists, prepareForSwap throws IllegalStateException, which propagates
                // from this method.
                if (!isSwapNativelySupported() && isParentCallActive(call)) {
                    Command swapCommand = prepareForSwap(call);
                    swapPsCall(swapCommand);
                }
                call.setCallTag(CallTag.Conference);
                completeConferenceCall(call.getCall(), extension, destinationExtension);
                return success;
            case UserCallCancelConference:
                // Cancelling leaves the call tag unchanged.
                cancelConferenceCall(call.getCall(), extension, destinationExtension);
                return success;

            case UserCallCompleteTransfer:
                if (!isSwapNativelySupported() && isParentCallActive(call)) {
                    Command swapCommand = prepareForSwap(call);
                    swapPsCall(swapCommand);
                }
                call.setCallTag(CallTag.WarmTransfer);
                completeTransferCall(call.getCall(), extension, destinationExtension);
                return success;
            case CmdMute:
                // mutePsCall logs and swallows its own failures, so these branches always return
                // SUCCESS.
                mutePsCall(call, extension);
                return success;
            case CmdUnmute:
                unmutePsCall(call, extension);
                return success;
            default:
                logger.warn("Unsupported command: {}", command);
                return new CommandResult(CommandResult.Status.FAIL, "Unsupported Command");
        }
    }

    // builds a swap command between the given parent call and its child call
    private Command prepareForSwap(TenfoldCall<T> call) {
        Map<String, String> cmdArgMap = new HashMap<>();
        String parentConnectionId = call.getConnectionId();
        if (StringUtils.isNotEmpty(parentConnectionId)) {
            String childConnectionId = CallManager.getInstance().findAllCalls()
                    .stream()
                    .filter(tenfoldCall -> parentConnectionId.equals(tenfoldCall.getParentConnectionId()))
                    .findAny()
                    .map(TenfoldCall::getConnectionId)
                    .orElseThrow(
                            () -> new IllegalStateException(String.format("Could not find child call for Call %s", parentConnectionId))
                    );

            cmdArgMap.put("call1", parentConnectionId);
            cmdArgMap.put("call2", childConnectionId);
            return Command.newBuilder()
                    .setCommand(Command.Type.UserCallSwap)
                    .putAllCommandArgument(cmdArgMap)
                    .build();
        } else {
            throw new IllegalStateException("Connection id can not be empty");
        }
    }

    /**
     * Only the Connected status counts as active; a held parent or any other status skips the
     * pre-swap step.
     */
    private boolean isParentCallActive(TenfoldCall<T> call) {
        return call.getStatus().equals(CallEvent.PSCallStatus.Connected);
    }

    /**
     * Subclasses whose platform swaps legs itself override this to return true, which skips the
     * pre-swap step.
     */
    protected boolean isSwapNativelySupported() {
        return false;
    }

    public void cancelTransferPsCall(TenfoldCall<T> call, Extension extension, Extension extensionToAdd) {
        try {
            cancelTransferCall(call.getCall(), extension, extensionToAdd);
        } catch (Throwable t) {
            logger.error("Failed to cancel Transfer call for Pbx: {}", this.phoneSystem, t);
        }
    }

    /**
     * The statuses are concatenated in the order wrap-up, logout, ready, not-ready, with no
     * removal of duplicates. A subclass that returns null from any of these getters causes a
     * NullPointerException here.
     */
    public Collection<UserStatus> getAllStatuses() {
        Collection<UserStatus> statusList = new ArrayList<>();
        statusList.addAll(getUserWrapupStatuses());
        statusList.addAll(getUserLogoutStatuses());
        statusList.addAll(getUserReadyStatuses());
        statusList.addAll(getUserNotReadyStatuses());
        return statusList;
    }

    /**
     * Builds one UserQueue per queue key; the participant collections in the map values are not
     * used.
     */
    public Collection<UserQueue> getAllQueues() {

        Collection<UserQueue> queues = new ArrayList<>();
        HashMap<TfQueue, Collection<TfQueueParticipant>> queueMap = getQueues();
        for (TfQueue key : queueMap.keySet()) {
            UserQueue.Builder bldr = UserQueue.newBuilder().setName(key.getName());
            if (key.getDisplayName() != null) {
                bldr.setDisplayName(key.getDisplayName());
            }
            if (key.getId() != null) {
                bldr.setDisplayName(key.getId());
            }

            UserQueue queue = bldr.build();
            queues.add(queue);
        }
        return queues;
    }

    /**
     * Keys are matched without regard to case, and a repeated key keeps its last value. Note that
     * "name" sets the params' type field, not a name. Any failure returns an empty response
     * builder.
     */
    public CcmResponse.Builder getPsAgentDirectories(List<QueryParam> queryParamsList) {

        try {
            AgentDirectoryParams agentDirectoryParams = new AgentDirectoryParams();

            for (QueryParam qp : queryParamsList) {
                if (qp.getKey().equalsIgnoreCase("name")) {
                    agentDirectoryParams.setType(qp.getValue());
                } else if (qp.getKey().equalsIgnoreCase("agentid")) {
                    agentDirectoryParams.setAgentId(qp.getValue());
                } else if (qp.getKey().equalsIgnoreCase("query")) {
                    agentDirectoryParams.setQuery(qp.getValue(), "");
                }
            }


            CcmResponse.Builder response = getAgentDirectories(agentDirectoryParams);

            // truncate the directory to the configured maximum size
            Collection<AgentDirectoryEntry> dirs = response.getAgentDirectoriesList();
            // Defaults to 50. For example, 73 entries are cut to the first 50 in the order the
            // subclass returned them; 50 or fewer are returned untouched.
            long MAX_DIR_LENGTH = MainVerticle.appConfig.getInt("phonesystem.default.agentdirectory.max.size", 50);
            if (dirs.size() <= MAX_DIR_LENGTH) {
                return response;
            } else {
                logger.warn("Directory size is too large. Truncating it to {}", MAX_DIR_LENGTH);
                response.clearAgentDirectories();
                return response.addAllAgentDirectories(dirs.stream().limit(MAX_DIR_LENGTH).collect(Collectors.toList()));
            }
        } catch (Throwable t) {
            logger.error("Failed to get Agent Directories for Pbx: {}", this.phoneSystem, t);
        }
        return CcmResponse.newBuilder();
    }

    public String getPsUserStatus(User user) {
        try {
            return getUserStatus(user);
        } catch (Throwable t) {
            logger.error("Failed to get Status for User: {}, Pbx: {}", user.getUsername(), this.phoneSystem, t);
        }

        // Null here means the status lookup failed, not that the user has no status.
        return null;
    }


    public void setPsUserStatus(User user, UserStatus status) {
        try {
            setUserStatus(user, status);
        } catch (Throwable t) {
            logger.error("Failed to set status for User: {}, status: {}, Pbx: {}", user.getUsername(), status, this.phoneSystem, t);
        }
    }


    /**
     * Allowed call-data fields are loaded before initialize, and the cache is filled after it. If
     * initialize returns false, the method returns false without filling the cache or changing the
     * global status.
     */
    public boolean initializePs(Properties config) {
        try {
            long initializeStart = System.currentTimeMillis();
            mappingHolder.loadAllowedCallData(config, phoneSystem);

            if (!initialize(config)) {
                return false;
            }
            long initializeEnd = System.currentTimeMillis();
            logger.info("Phone system initialization took {} ms", initializeEnd - initializeStart);
            // Pre-load cache with user info.
            Optional.ofNullable(getUsers())
                    .ifPresent(users -> users.forEach(mappingHolder::updateUserCache));
            logger.info("Cache update took {} ms", System.currentTimeMillis() - initializeEnd);

            //ready status needs to be set
            TccStatus.status = TccStatus.Status.ACTIVE;

            return true;
        } catch (Throwable t) {
            logger.error("Failed to initialize Phone System for Pbx: {}", this.phoneSystem, t);
        }
        return false;
    }

    public boolean reinitializePs(Properties config) {
        try {
            if (!reinitialize(config)) {
                return false;
            }
            return true;
        } catch (Throwable t) {
            logger.error("Failed to reinitialize Phone System for Pbx: {}", this.phoneSystem, t);
        }
        return false;
    }

    /**
     * Hook with no effect by default; subclasses send their startup events here.
     */
    protected void sendOutInitialEvents() {
    }

    /**
     * The subclass's initial events are sent first, followed by the allowed call-data fields.
     */
    public void sendOutInitialPsEvents() {
        long sendOutInitialEventsStart = System.currentTimeMillis();
        sendOutInitialEvents();
        logger.info("SendOutInitialEvents took {} ms", System.currentTimeMillis() - sendOutInitialEventsStart);
        sendOutAllowedCallData();
    }

    private void sendOutAllowedCallData() {
        // Nothing is sent when no allowed list was loaded.
        if (mappingHolder.getUserDataAllowedList() != null) {
            CallDataFieldsReportedEvent callDataFieldsReportedEvent = new CallDataFieldsReportedEvent(mappingHolder.getUserDataAllowedList());
            psEventListener.handleEvent(callDataFieldsReportedEvent);
        }
    }

    /**
     * Returns "success", a TccException code string, or the raw exception message. The cache is
     * updated only after loginUser returns without throwing. On failure a fail event carrying the
     * message is sent.
     */
    public String loginPsUser(User user, boolean forceLogin) {
        try {
            loginUser(user, forceLogin);
            mappingHolder.updateUserCache(user);
            AgentActionEvent loginEvent = new AgentActionEvent(user, "agentlogin", "success");
            loginEvent.setAgentGroups(mappingHolder.getGroupsByAgentId(user.getUsername()));
            return "success";
        } catch (Throwable t) {
            logger.error("Failed to login user for Pbx: {}", this.phoneSystem, t);
            psEventListener.handleEvent(new AgentActionEvent(user, "agentlogin", "fail", t.getMessage()));
            if (t instanceof TccException) {
                return (((TccException) t).getCode().toString());
            }
            return t.getMessage();
        }
    }

    /**
     * Returns true when logoutUser does not throw. This method leaves the cache unchanged; on
     * failure a fail event is sent and false is returned.
     */
    public boolean logoutPsUser(User user) {

        try {
            logoutUser(user);


            return true;
        } catch (Throwable t) {
            logger.error("Failed to logout user for Pbx: {}", this.phoneSystem, t);
            psEventListener.handleEvent(new AgentActionEvent(user, "agentlogout", "fail", t.getMessage()));
        }

        return false;
    }


    public TfCallUserData getPsUserToUserInfo(TenfoldCall<T> call) {
        try {
            return getUserToUserInfo(call.getCall());
        } catch (Throwable t) {
            logger.error("Failed to retrieve Call User Data for Pbx: {}", this.phoneSystem, t);
        }

        // Null here means the lookup failed.
        return null;
    }


    public PHONE_SYSTEM getType() {
        return this.phoneSystem;
    }

    protected Collection<AgentDirectoryEntry> filterDirectories(Collection<AgentDirectoryEntry> dirs, Collection<String> queryStrings) {
        return PSAgentDirectoryUtils.filterDirectories(dirs, queryStrings);
    }

    /**
     * A single extension is returned directly. With several, an arbitrary non-null one is
     * returned, or null if all are null. A null user, or a null or empty extension list, gives
     * null.
     */
    protected Extension getAnyExtension(User user) {
        if (user != null) {
            List<Extension> extensionsList = user.getExtensionsList();
            if (extensionsList != null && extensionsList.size() == 1) {
                return extensionsList.get(0);
            } else if (extensionsList != null && extensionsList.size() > 1) {
                logger.warn("Failed get Primary Extension. Reason: Too many extensions. Extension list size is: {}", extensionsList.size());
                return extensionsList.stream().filter(Objects::nonNull).findAny().orElse(null);
            } else {
                logger.warn("Failed get Primary Extension. Reason: User extension list is empty or null");
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Only NotImplementedException is turned into an empty string; other exceptions from the
     * subclass reach the caller.
     */
    public String getPSDetails() {
        try {
            return this.getPhoneSystemDetails();
        } catch (NotImplementedException e) {
            return "";
        }
    }

    protected Map<String, String> getDetailsMap() {
        return Collections.emptyMap();
    }

    /**
     * Any Exception from the subclass becomes an empty map; Errors still propagate.
     */
    public Map<String, String> getPsDetailsMap() {
        try {
            return getDetailsMap();
        } catch (Exception ex) {
            logger.error("Failed to get phone system details", ex);
            return Collections.emptyMap();
        }
    }

    public boolean shutdownPs(boolean beforeRefresh) {
        try {
            return shutdown(beforeRefresh);
        } catch (Throwable t) {
            logger.error("Failed to terminate Phone System for Pbx: {}", this.phoneSystem, t);
        }
        return false;
    }

    /**
     * Unlike most wrappers, exceptions from the debug command are not caught here.
     */
    public DebugResult executeDebugCommandPs(DebugCommand debugCommand) {
        return this.executeDebugCommand(debugCommand);
    }

    public PSEventListener getEventListener() {
        return this.psEventListener;
    }

    /**
     * Default for platforms without reconnect support: logs an error and reports failure.
     */
    public boolean reconnect() {
        logger.error("Reconnect not implemented");
        return false;
    }

    public CallMapper getCallMapper() {
        return callMapper;
    }

    /**
     * By default every update is rejected with the NOT_SUPPORTED message.
     */
    public CommandResult updateAgentProperties(User user, Map<String, String> commandArgumentMap) {
        return new CommandResult(CommandResult.Status.FAIL, CommandResult.Message.NOT_SUPPORTED);
    }

    /**
     * Throws unconditionally unless a subclass overrides it.
     */
    public ExtensionDetails getExtension(String extension){
       throw new NotImplementedException();
    }

    /**
     * Each constant carries the prefix used in configuration for its platform.
     */
    public enum PHONE_SYSTEM {
        DEMO_PBX(""),
        CISCO_UCM("ciscoucm"),
        GENESYS("genesys"),
        CISCO_FINESSE("ciscofinesse"),
        CISCO("cisco"),
        IPC_BLUEWAVE("bluewave"),
        AVAYA_AES("avayaaes");
        public final String configurationPrefix;

        PHONE_SYSTEM(String cfPrefix){
            this.configurationPrefix = cfPrefix;
        }

        /**
         * Matching is exact and case-sensitive against each constant's prefix. Null, or a string
         * that matches no prefix, returns null.
         */
        public static PHONE_SYSTEM fromString(String value) {
            if (value != null) {
                for (PHONE_SYSTEM phone_system : PHONE_SYSTEM.values()) {
                    if (value.equals(phone_system.getConfigurationPrefix())) {
                        return phone_system;
                    }
                }
            }
            return null;
        }

        public String getConfigurationPrefix() {
            return configurationPrefix;
        }
    }
}
