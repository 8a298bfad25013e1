/*
 * Turns each incoming Ccm command into calls on one PhoneSystem and builds a CcmResponse holding
 * the success flag, the original command and any result data. That response goes to sendResponse,
 * which subclasses supply to deliver it. handle first resolves call context (the tracked call, the
 * caller's extension and the destination extension), but only for commands that act on an existing
 * call. It then fills in a user from the call's extension or device when the command carries none,
 * and finally switches on the command type. Private helpers run login, logout, call origination,
 * advanced call control and configuration reads and writes, while log files and image upgrades are
 * reached through FileUploader and DockerImageUpgradeManager.
 */
package com.evbenex.tcc.tfcloud.ccm;

import com.google.protobuf.TextFormat;
import com.evbenex.tcc.TccException;
import com.evbenex.tcc.config.ConfigurationWriter;
import com.evbenex.tcc.manager.CallManager;
import com.evbenex.tcc.manager.TenfoldCall;
import com.evbenex.tcc.phonesystem.PhoneSystem;
import com.evbenex.tcc.phonesystem.PhoneSystemManager;
import com.evbenex.tcc.phonesystem.common.command.CommandHolder;
import com.evbenex.tcc.phonesystem.common.command.CommandResult;
import com.evbenex.tcc.phonesystem.common.command.PolicyCheckResult;
import com.evbenex.tcc.setup.PropertiesManager;
import com.evbenex.tcc.setup.TfConfigProperty;
import com.evbenex.tcc.tfcloud.Ccm;
import com.evbenex.tcc.tfcloud.Ccm.CcmResponse;
import com.evbenex.tcc.tfcloud.Ccm.Command;
import com.evbenex.tcc.tfcloud.Ccm.Device;
import com.evbenex.tcc.tfcloud.Ccm.Endpoint;
import com.evbenex.tcc.tfcloud.Ccm.Extension;
import com.evbenex.tcc.tfcloud.Ccm.QueryParam;
import com.evbenex.tcc.tfcloud.Ccm.TccInfo;
import com.evbenex.tcc.tfcloud.Ccm.TypedValue;
import com.evbenex.tcc.tfcloud.Ccm.User;
import com.evbenex.tcc.tfcloud.Ccm.UserQueue;
import com.evbenex.tcc.tfcloud.Ccm.UserStatus;
import com.evbenex.tcc.tfcloud.ccm.command.services.logs.FileUploader;
import com.evbenex.tcc.tfcloud.ccm.docker.DockerImageUpgradeManager;
import com.evbenex.tcc.tfcloud.model.ExtensionDetails;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses must implement sendResponse, because every branch of handle that produces a response
 * hands it there; the Unknown and unmatched command types produce no response at all.
 */
public abstract class CommandHandler {
    private static final Logger logger = LoggerFactory.getLogger(CommandHandler.class);

    /**
     * The single phone system every command is delegated to; it is private and assigned only in
     * the constructors, so it stays fixed for the handler's lifetime.
     */
    private PhoneSystem phoneSystem;

    /**
     * Binds to the phone system obtained from the PhoneSystemManager singleton at construction
     * time and keeps that reference.
     */
    public CommandHandler() {
        this(PhoneSystemManager.getInstance().getConfiguredPhoneSystems());
    }

    /**
     * Lets a caller supply the phone system directly instead of taking the configured one from
     * PhoneSystemManager.
     */
    public CommandHandler(PhoneSystem phoneSystem) {
        this.phoneSystem = phoneSystem;
    }

    /**
     * Entry point for one command. A command that reaches a case calls sendResponse at most once;
     * if a phoneSystem call throws in a case without its own catch, the exception leaves handle
     * and no response is sent.
     */
    @SuppressWarnings("incomplete-switch")
    public void handle(Command command) throws InterruptedException {
        // user may be replaced below by a copy that also carries the call's extension or device;
        // call is read straight from the command.
        Ccm.User user = command.getUser();
        Ccm.Call call = command.getCall();
        // response stays null for Unknown and unmatched types, which send nothing.
        CcmResponse response = null;

        Extension extension = null;
        TenfoldCall<?> tfCall = null;
        Endpoint endpoint = null;

        // device is read from the call for every command that has a call, not only call-bound
        // ones, so the device enrichment below also applies to UserCallInitiate and other excluded
        // types.
        Device device = (call != null) ? call.getDevice() : null;
        Extension destinationExtension = null;
        // Only call-bound commands need the existing Tenfold call and its extensions resolved
        if (call != null && command.getCommand() != Command.Type.UserCallInitiate && command.getCommand() != Command.Type.CmdGetAgents && command.getCommand() != Command.Type.CmdGetExtensions &&
                command.getCommand() != Command.Type.UserLogin && command.getCommand() != Command.Type.UserLogout && command.getCommand() != Command.Type.UserSetStatus &&
                command.getCommand() != Command.Type.CmdGetStatuses && command.getCommand() != Command.Type.CmdGetQueues && command.getCommand() != Command.Type.CmdGetAgentDirectory &&
                command.getCommand() != Command.Type.CmdGetLogs && command.getCommand() != Command.Type.UpgradeTcc && command.getCommand() != Command.Type.CmdGetTCCConfig &&
                command.getCommand() != Command.Type.CmdSetTCCConfig && command.getCommand() != Command.Type.UserCallSwap && command.getCommand() != Command.Type.CmdUploadLogs &&
                command.getCommand() != Command.Type.GetCapabilities && command.getCommand() != Command.Type.UserUpdateProperties && command.getCommand() != Command.Type.CmdGetExtension) {
            // The tracked call is looked up first, so an unknown call id aborts before extension
            // and endpoint are read. For a hold on a call with dn 201 whose endpoint name is 305,
            // extension becomes 201 and destinationExtension becomes 305.
            try {
                tfCall = getTenfoldCall(command.getCall().getId());
                Extension.Builder extensionBldr = Extension.newBuilder();
                extensionBldr.setNumber(command.getCall().getDn());
                extension = extensionBldr.build();
                device = command.getCall().getDevice();
                endpoint = command.getEndpoint();
                Extension.Builder destinationExtensionBldr = Extension.newBuilder();
                destinationExtensionBldr.setNumber(endpoint.getName());

                destinationExtension = destinationExtensionBldr.build();
            } catch (TccException e) {
                e.printStackTrace();
                logger.error("Failed to handle call: {}", call);
                // An unknown call id fails the whole command here, with no error text, before
                // logging or user enrichment run; returning keeps any call operation from running
                // with a null tfCall.
                response = CcmResponse
                        .newBuilder()
                        .setSuccess(false)
                        .setCommand(command)
                        .build();
                sendResponse(response);
                return;
            }
        }

        // Commands that skipped call resolution have a null extension, so they log without it.
        logCommand(command, user, extension, call);

        // The call's extension is added only when the user lists none, so an extension list sent
        // by the cloud wins. The else branch runs when user is null or the extension is missing,
        // and it creates a user only when user is null and the extension is valid; for example, a
        // null user and dn 201 give a new user holding only extension 201.
        if ((user != null) && isExtension(extension)) {
            List<Ccm.Extension> extensionsList = user.getExtensionsList();

            if ((extensionsList == null) || (extensionsList.isEmpty())) {
                user = user.toBuilder()
                        .addExtensions(extension)
                        .build();
            }
        } else {
            if (isExtension(extension)) {
                user = Ccm.User.newBuilder()
                        .addExtensions(extension)
                        .build();
            }
        }

        // Devices follow the same rule, applied after extensions, so a user just created from the
        // extension is non-null here and also receives the device; a device counts only with a
        // non-empty id and name.
        if ((user != null) && isDevice(device)) {
            List<Ccm.Device> devicesList = user.getDevicesList();
            if ((devicesList == null) || (devicesList.isEmpty())) {
                user = user.toBuilder()
                        .addDevices(device)
                        .build();
            }
        } else {
            if (isDevice(device)) {
                user = Ccm.User.newBuilder()
                        .addDevices(device)
                        .build();
            }
        }

        switch (command.getCommand()) {
            // Unknown ends without sending any response.
            case Unknown:
                break;
            case UserLogin:
                response = executeUserLogin(command, user);
                sendResponse(response);
                break;
            case UserLogout:
                logger.info("Logout user: {}", user);
                response = executeUserLogout(command, user);
                sendResponse(response);
                break;
            case UserSetStatus:
                logger.info("Set user status: {}", user);
                // The status comes from the possibly enriched user, and the outcome of
                // setPsUserStatus is not checked, so success is reported whenever it returns
                // without throwing.
                phoneSystem.setPsUserStatus(user, user.getStatus());
                response = CcmResponse.newBuilder()
                        .setSuccess(true)
                        .setCommand(command)
                        .build();
                sendResponse(response);
                break;
            case CmdGetStatuses:
                logger.info("Get All statuses: {}", user);
                Collection<UserStatus> statuses = phoneSystem.getAllStatuses();
                response = CcmResponse.newBuilder()
                        .setSuccess(true)
                        .setCommand(command)
                        .addAllStatuses(statuses)
                        .build();
                sendResponse(response);
                break;
            case CmdGetAgentDirectory:
                logger.info("Get Agent Directories: {}", user);
                // The phone system returns a builder with the directory results already set; this
                // branch only adds the command and the success flag before building.
                response = phoneSystem.getPsAgentDirectories(command.getQueryParamsList())
                        .setCommand(command)
                        .setSuccess(true)
                        .build();
                sendResponse(response);
                break;
            case CmdGetQueues:
                logger.info("Get All queues: {}", user);
                Collection<UserQueue> queues = phoneSystem.getAllQueues();
                response = CcmResponse.newBuilder()
                        .setSuccess(true)
                        .setCommand(command)
                        .addAllQueues(queues)
                        .build();
                sendResponse(response);
                break;
            case UserCallInitiate:
                // Initiate is excluded from call resolution, so it works from the raw call dn,
                // otherDn and device rather than from a tracked call.
                response = handleInitiateCall(command, call, device);
                sendResponse(response);
                break;
            case UserCallHold:
                logger.info("Hold call for Connection ID: {}", call);
                // Hold, retrieve and answer act on the resolved tracked call and do not examine
                // what the phone system returns, so success is reported whenever the call returns.
                phoneSystem.holdPsCall(tfCall, user);
                response = CcmResponse.newBuilder()
                        .setSuccess(true)
                        .setCommand(command)
                        .build();
                sendResponse(response);
                break;
            case UserCallRetrieve:
                logger.info("Retrieve call for Connection ID: {}", call);
                phoneSystem.retrievePsCall(tfCall, user);
                response = CcmResponse.newBuilder()
                        .setSuccess(true)
                        .setCommand(command)
                        .build();
                sendResponse(response);
                break;
            case UserCallAnswer:
                logger.info("Answer call for Connection ID: {}", call);
                phoneSystem.answerPsCall(tfCall, user);
                response = CcmResponse.newBuilder()
                        .setSuccess(true)
                        .setCommand(command)
                        .build();
                sendResponse(response);
                break;
            case UserCallHangup:
                logger.info("Hangup call for Connection ID: {}", call);
                // Hangup also passes the endpoint and, unlike hold, checks the returned status,
                // copying the result message into the error field on failure.
                CommandResult hangupCommandResult = phoneSystem.hangupPsCall(tfCall, user, endpoint);
                if (hangupCommandResult.getStatus().equals(CommandResult.Status.SUCCESS)) {
                    response = CcmResponse.newBuilder()
                            .setSuccess(true)
                            .setCommand(command)
                            .build();
                } else {
                    response = CcmResponse.newBuilder()
                            .setSuccess(false)
                            .setCommand(command)
                            .setError(hangupCommandResult.getMessage())
                            .build();
                }
                sendResponse(response);
                break;
            case UserCallSendDtmf:
                logger.info("Send DTMF for Connection ID: {}", call);
                // The DTMF key is read from the original call message, not from tfCall.
                CommandResult sendDTMFCommandResult = phoneSystem.sendDTMFPs(tfCall, user, call.getDtmfKey());
                if (sendDTMFCommandResult.getStatus().equals(CommandResult.Status.SUCCESS)) {
                    response = CcmResponse.newBuilder()
                            .setSuccess(true)
                            .setCommand(command)
                            .build();
                } else {
                    response = CcmResponse.newBuilder()
                            .setSuccess(false)
                            .setCommand(command)
                            .setError(sendDTMFCommandResult.getMessage())
                            .build();
                }
                sendResponse(response);
                break;
            case UserCallBlindTransfer:
            case UserCallConference:
            case UserCallCompleteConference:
            case UserCallCompleteTransfer:
            case UserCallCancelConference:
                // These five types share one path. Catching Throwable turns any failure, including
                // runtime errors inside the phone system, into a failed response with the
                // throwable's message instead of letting it leave handle.
                try {
                    response = handleAdvanceCallControl(command, tfCall, extension, endpoint, destinationExtension);
                } catch (Throwable t) {
                    logger.error("Failed to complete {} call for Pbx: {}", command, phoneSystem, t);
                    response = CcmResponse.newBuilder()
                            .setSuccess(false)
                            .setCommand(command)
                            .setError(t.getMessage())
                            .build();
                }
                sendResponse(response);
                break;
            case CmdGetExtensions:
                logger.info("Retrieve extensions from Phone System");
                // Extensions and agents are returned exactly as the phone system reports them,
                // with no filtering here.
                Collection<Extension> extensions = phoneSystem.getPsExtensions();
                response = CcmResponse.newBuilder()
                        .setSuccess(true)
                        .setCommand(command)
                        .addAllExtensions(extensions)
                        .build();
                sendResponse(response);
                break;
            case CmdGetAgents:
                logger.info("Retrieve Users from Phone System: {}", phoneSystem);
                Collection<User> users = phoneSystem.getPsUsers();
                response = CcmResponse.newBuilder()
                        .setSuccess(true)
                        .setCommand(command)
                        .addAllUsers(users)
                        .build();
                sendResponse(response);
                break;
            case UpgradeTcc: {
                // Only the keys imageVersion and command are read, and other keys are ignored. A
                // repeated key keeps its last value, and a missing key leaves the empty string.
                List<QueryParam> queryParams = command.getQueryParamsList();
                String version = "";
                String systemCommand = "";
                for (QueryParam param : queryParams) {
                    switch (param.getKey()) {
                        case "imageVersion":
                            version = param.getValue();
                            break;
                        case "command":
                            systemCommand = param.getValue();
                    }
                }
                CommandResult dockerUpgradeResult = null;
                try {
                    DockerImageUpgradeManager dockerImageUpgradeManager = new DockerImageUpgradeManager();
                    // Availability is checked before the command word, so an unavailable version
                    // aborts even when the command is valid. The words are matched
                    // case-sensitively, so a lower-case upgrade falls through to the
                    // unknown-command abort.
                    if (dockerImageUpgradeManager.checkIfImageIsAvailable(version)) {
                        if ("ROLLBACK".equals(systemCommand)) {
                            dockerUpgradeResult = dockerImageUpgradeManager.rollback(version);
                        } else if ("UPGRADE".equals(systemCommand)) {
                                dockerUpgradeResult = dockerImageUpgradeManager.upgrade(version);
                        } else {
                            String message = "Image upgrade operation aborted. Unknown command";
                            dockerUpgradeResult = new CommandResult(CommandResult.Status.ABORT, message);
                            logger.error(message);
                        }

                    } else {
                        String message = "Image upgrade operation aborted. Unknown image version";
                        dockerUpgradeResult = new CommandResult(CommandResult.Status.ABORT, message);
                        logger.error(message);
                    }
                } catch (IOException e) {
                    String message = "Image upgrade operation failed. Couldn't initialize DockerImageUpdater";
                    dockerUpgradeResult = new CommandResult(CommandResult.Status.FAIL, message);
                    logger.error(message);
                }

                // ABORT and FAIL both become a failed response carrying the result message.
                if (dockerUpgradeResult.getStatus() != CommandResult.Status.SUCCESS) {
                    response = CcmResponse.newBuilder()
                            .setSuccess(false)
                            .setError(dockerUpgradeResult.getMessage())
                            .setCommand(command)
                            .build();
                } else {
                    response = CcmResponse.newBuilder()
                            .setSuccess(true)
                            .setCommand(command)
                            .build();
                }

                sendResponse(response);
                break;
            }
            case CmdMute:
            case CmdUnmute:

                logger.info("Execute {} call command for Connection ID: {}", command.getCommand(), call);
                // Mute and unmute go through the generic executeCommand with all the resolved call
                // context; on failure the error text comes from getMessageString rather than
                // getMessage.
                CommandResult commandResult = phoneSystem.executeCommand(command.getCommand(), tfCall, extension, endpoint, destinationExtension);
                if (commandResult.getStatus().equals(CommandResult.Status.SUCCESS)) {
                    response = CcmResponse.newBuilder()
                            .setSuccess(true)
                            .setCommand(command)
                            .build();
                    logger.debug("Executed successfully command: {} for Connection ID: {}, extension: {}",
                            command.getCommand(), call, extension);
                } else {
                    response = CcmResponse.newBuilder()
                            .setSuccess(false)
                            .setCommand(command)
                            .setError(commandResult.getMessageString()).build();
                    logger.error("Failed to execute command: {}, , extension: {}, message {}", command.getCommand(),
                            extension, commandResult.getMessageString());
                }
                sendResponse(response);
                break;
            case CmdGetTCCConfig:
                logger.info("Getting configuration for tcc, command {}", command.getCommand());
                // Starts as an empty TccInfo so the variable is definitely assigned, even though
                // the catch path returns before using it.
                TccInfo propertiesInCcmFormat = TccInfo.newBuilder().build();
                try {
                    propertiesInCcmFormat = getTccConfig();
                } catch (IOException e) {
                    response = CcmResponse.newBuilder()
                            .setSuccess(false)
                            .setCommand(command)
                            .setError(e.getMessage())
                            .build();
                    logger.error("Failed to execute command: {}, config.properties not found", command.getCommand());
                    sendResponse(response);
                    // Returns rather than breaks because the failure response has already been
                    // sent.
                    return;
                }
                response = CcmResponse.newBuilder()
                        .setSuccess(true)
                        .setCommand(command)
                        .setTccInfo(propertiesInCcmFormat)
                        .build();
                logger.debug("Getting TCC configuration executed successfully command: {} ",
                        command.getCommand());
                sendResponse(response);
                break;
            case CmdSetTCCConfig:
                logger.info("Setting configuration for tcc, command {}, config {}", command.getCommand(), command.getTccinfo());
                try {
                    // Any exception from setTccConfig, not only an I/O one, yields a failed
                    // response; this handler does not undo properties written before the failure.
                    setTccConfig(command);
                } catch (Exception e) {
                    response = CcmResponse.newBuilder()
                            .setSuccess(false)
                            .setCommand(command)
                            .setError(e.getMessage())
                            .build();
                    logger.error("Failed to execute command: {}, config.properties not found", command.getCommand());
                    sendResponse(response);
                    return;
                }
                response = CcmResponse.newBuilder()
                        .setSuccess(true)
                        .setCommand(command)
                        .build();
                logger.debug("Getting TCC configuration executed successfully by command: {} ",
                        command.getCommand());
                sendResponse(response);
                break;
            case CmdUploadLogs:
                try {
                    // The FileUploader steps run in a fixed chain ending with upload, whose
                    // boolean alone decides success. A false result is reported with a fixed
                    // explanation, and an IOException from any step is reported with its text.
                    boolean uploading = new FileUploader(command)
                            .prepareParams()
                            .findLogs()
                            .prepareZipFile()
                            .upload();
                    sendResponse(CcmResponse.newBuilder().setSuccess(uploading).setCommand(command)
                            .setError(uploading ? "" : "No log files to upload, or bucketUrl or fileName missing").build());
                } catch (IOException e) {
                    logger.error("Failed to upload log.", e);
                    sendResponse(CcmResponse.newBuilder().setSuccess(false).setCommand(command).setError(e.toString()).build());
                }
                break;
            case CmdGetLogs:
                Map<String, String> logFiles = new HashMap<>();
                // Maps each log file's name to its length as text; files sharing a name overwrite
                // each other, and success is reported even when the map is empty.
                new FileUploader(command).getLogs().forEach(file -> logFiles.put(file.getName(), String.valueOf(file.length())));
                sendResponse(CcmResponse.newBuilder().setSuccess(true).setCommand(command).putAllResponseDetails(logFiles).build());
                break;
            case UserCallSwap:
                // Swap receives the whole command because it is excluded from call resolution and
                // has no tracked call here.
                CommandResult result = phoneSystem.swapPsCall(command);
                if (result.getStatus().equals(CommandResult.Status.SUCCESS)) {
                    response = CcmResponse.newBuilder()
                            .setSuccess(true)
                            .setCommand(command)
                            .build();
                } else {
                    response = CcmResponse.newBuilder()
                            .setSuccess(false)
                            .setCommand(command)
                            .setError(result.getMessage())
                            .build();
                }
                sendResponse(response);
                break;
            case UserUpdateProperties:
                // Agent properties come from the command's argument map and are applied to the
                // possibly enriched user.
                CommandResult updateAgentResult = phoneSystem.updateAgentProperties(user, command.getCommandArgumentMap());
                if (updateAgentResult.getStatus().equals(CommandResult.Status.SUCCESS)) {
                    response = CcmResponse.newBuilder()
                            .setSuccess(true)
                            .setCommand(command)
                            .build();
                } else {
                    response = CcmResponse.newBuilder()
                            .setSuccess(false)
                            .setCommand(command)
                            .setError(updateAgentResult.getMessage())
                            .build();
                }
                sendResponse(response);
                break;
            case CmdGetExtension:
                // handleGetExtension builds and sends its own response.
                handleGetExtension(command);
                break;
            case GetCapabilities:
                try {
                    // The capabilities themselves go to the cloud through the phone system, and
                    // this response only confirms the request; if any exception occurs, the
                    // failure response carries no error text.
                    phoneSystem.sendPsCapabilitiesToCloud();
                    sendResponse(CcmResponse.newBuilder()
                            .setSuccess(true)
                            .setCommand(command)
                            .build());
                } catch (Exception e) {
                    sendResponse(CcmResponse.newBuilder()
                            .setSuccess(false)
                            .setCommand(command)
                            .build());
                    logger.error("Failed to send capabilities", e);
                }
                break;
            // Unmatched types are only logged and get no response.
            default:
                logger.error("Failed to find handler for the command: {}", command);
        }
    }

    /**
     * Looks the extension up by the endpoint name. A null result is the only not-found signal and
     * becomes ENTITY_NOT_FOUND; otherwise the details are flattened into responseDetails.
     */
    private void handleGetExtension(Command command) {
        ExtensionDetails extensionDetails = phoneSystem.getExtension(command.getEndpoint().getName());

        CcmResponse response;

        if (extensionDetails == null) {
            response = CcmResponse.newBuilder()
                    .setSuccess(false)
                    .setCommand(command)
                    .setError(CommandResult.Message.ENTITY_NOT_FOUND.toString())
                    .build();
        } else {
            response = CcmResponse.newBuilder()
                    .setSuccess(true)
                    .setCommand(command)
                    .putAllResponseDetails(extensionDetails.toDetailsMap())
                    .build();
        }
        sendResponse(response);
    }

    /**
     * Lets the IOException propagate so the CmdGetTCCConfig branch can turn it into a failed
     * response.
     */
    private TccInfo getTccConfig() throws IOException {
        return PropertiesManager.getConfigPropertiesInCcmFormat();
    }

    private void setTccConfig(Command command) {
        logger.info("Update TCC Configuration");
        // app.port, app.org.id and app.instanceid are skipped silently, so a request that sets
        // only these still reports success.
        List<String> sensitiveProperty = Arrays.asList(new String[]{"app.port", "app.org.id", "app.instanceid"});
        Map<String, TypedValue> propertiesMapInCcmFormat = command.getTccinfo().getPropertiesMap();
        // Each remaining property is written separately; the loop stops at the first exception, so
        // properties after it are not attempted.
        for (String propertyName : propertiesMapInCcmFormat.keySet()) {
            if (!sensitiveProperty.contains(propertyName)) {
                ConfigurationWriter.writeToFile(new TfConfigProperty(propertyName, propertiesMapInCcmFormat.get(propertyName)));
            }
        }
    }

    /**
     * Picks the most detailed message whose parts are all non-null. The call id is logged only
     * together with an extension, so a call without a resolved extension logs just the user.
     */
    private void logCommand(Command command, User user, Extension extension, Ccm.Call call) {
        if ((command != null) && (user != null) && (call != null) && (extension != null)) {
            logger
                    .debug("Received command from cloud: {}, User: {}, Extension: {}, Call: {}", command.getCommand(),
                            user.getUsername(), TextFormat.shortDebugString(extension), call.getId());
        } else if ((command != null) && (user != null) && (extension != null)) {
            logger.debug("Received command from cloud: {}, User: {}, Extension: {}", command.getCommand(),
                    user.getUsername(), TextFormat.shortDebugString(extension));
        } else if ((command != null) && (user != null)) {
            logger.debug("Received command from cloud: {}, User: {}", command.getCommand(), user.getUsername());
        } else {
            logger.debug("Received command from cloud: {}", command.getCommand());
        }
    }

    /**
     * The policy check runs before login, so a rejected command never reaches loginPsUser and its
     * reason becomes the error text.
     */
    private CcmResponse executeUserLogin(final Command command, final User user) {
        logger.info("Logging user: {}, extensions: {}", user.getUsername(),
                user.getExtensionsList());

        boolean forceLogin = false;
        // The key forceLogin is matched case-insensitively and empty values are skipped.
        // Boolean.parseBoolean treats anything other than true, in any letter case, as false, so
        // forceLogin=yes leaves it off; with repeated keys the last non-empty value wins.
        for (QueryParam qp : command.getQueryParamsList()) {
            if (qp.getKey().equalsIgnoreCase("forceLogin")
                    && !StringUtils.isEmpty(qp.getValue())) {
                forceLogin = Boolean.parseBoolean(qp.getValue());
            }
        }

        CommandHolder commandHolder = new CommandHolder(command);
        PolicyCheckResult policyCheckResult = phoneSystem.checkPsPolicy(commandHolder);
        if (policyCheckResult.getResult().equals(PolicyCheckResult.Result.COMMAND_PERMITTED)) {
            logger.debug("Command: {} permitted.", commandHolder);
            String loginResult = phoneSystem.loginPsUser(user, forceLogin);
            // The login outcome is a string, and only success in any letter case counts; any other
            // text is passed back as the error.
            if (loginResult.toLowerCase().equals("success")) {
                return CcmResponse.newBuilder()
                        .setSuccess(true)
                        .setCommand(command)
                        .build();
            } else {
                return CcmResponse.newBuilder()
                        .setSuccess(false)
                        .setError(loginResult)
                        .setCommand(command)
                        .build();
            }
        } else {
            logger.warn("Command: {} rejected. Reason: {}", commandHolder, policyCheckResult.getReason());
            return CcmResponse.newBuilder()
                    .setSuccess(false)
                    .setError(policyCheckResult.getReason())
                    .setCommand(command)
                    .build();
        }
    }

    /**
     * Uses the same policy gate as login. The boolean from logoutPsUser becomes the success flag,
     * and no error text is set when it is false.
     */
    private CcmResponse executeUserLogout(final Command command, final User user) {
        logger.info("Logout user: {}, extensions: {}", user.getUsername(), user.getExtensionsList());
        CommandHolder commandHolder = new CommandHolder(command);
        PolicyCheckResult policyCheckResult = phoneSystem.checkPsPolicy(commandHolder);
        if (policyCheckResult.getResult().equals(PolicyCheckResult.Result.COMMAND_PERMITTED)) {
            logger.debug("Command: {} permitted.", commandHolder);
            boolean psMethodResult = phoneSystem.logoutPsUser(user);
            return CcmResponse.newBuilder()
                    .setSuccess(psMethodResult)
                    .setCommand(command)
                    .build();
        } else {
            logger.warn("Command: {} rejected. Reason: {}", commandHolder, policyCheckResult.getReason());
            return CcmResponse.newBuilder()
                    .setSuccess(false)
                    .setError(policyCheckResult.getReason())
                    .setCommand(command)
                    .build();
        }
    }

    /**
     * The source extension comes from the call's dn and the target from otherDn; for example, dn
     * 201 and otherDn 5550100 originate a call from 201 to 5550100. A device with both id and name
     * selects the device overload, and otherwise only the extension is passed.
     */
    private CcmResponse handleInitiateCall(Command command, Ccm.Call call,
                                           Device device) {
        logger.info("Initiate call: {}", call);
        CommandResult commandResult;
        Extension.Builder bldr = Extension.newBuilder();
        bldr.setNumber( command.getCall().getDn());
        Extension useExtension = bldr.build();

        if (isDevice(device)) {
            logger.info("Initiate call with device {} and extension {}", device, useExtension);
            // A second Extension is built from the same builder, so it carries the same number as
            // useExtension, which is kept for the log lines.
            commandResult = phoneSystem.originatePsCall(bldr.build(), device, command.getCall().getOtherDn());
        } else {
            logger.info("Initiate call with extension {}", useExtension);
            commandResult = phoneSystem.originatePsCall(bldr.build(), command.getCall().getOtherDn());
        }

        if (commandResult.getStatus().equals((CommandResult.Status.SUCCESS))) {
            return CcmResponse.newBuilder()
                    .setSuccess(true)
                    .setCommand(command)
                    .build();
        } else {
            return CcmResponse.newBuilder()
                    .setSuccess(false)
                    .setCommand(command)
                    .setError(commandResult.getMessageString())
                    .build();
        }
    }

    /**
     * For UserCallCancelConference the destination is replaced by the call's otherDn; the other
     * four advanced types keep the endpoint name resolved in handle.
     */
    private CcmResponse handleAdvanceCallControl(Command command, TenfoldCall<?> call,
                                                 Extension extension, Endpoint endpoint, Extension destinationExtension) {
        logger.info("Advance Call Control command: {} for Connection ID: {}, Endpoint: {}", command, call, endpoint);
        if (command.getCommand().equals(Command.Type.UserCallCancelConference)) {
            destinationExtension = Extension.newBuilder().setNumber(command.getCall().getOtherDn()).build();
        }
        CommandResult commandResult = phoneSystem.executeCommand(command.getCommand(), call, extension, endpoint, destinationExtension);
        if (commandResult.getStatus().equals(CommandResult.Status.SUCCESS)) {
            return CcmResponse.newBuilder()
                    .setSuccess(true)
                    .setCommand(command)
                    .build();
        } else {
            return CcmResponse.newBuilder()
                    .setSuccess(false)
                    .setCommand(command)
                    .setError(commandResult.getMessageString())
                    .build();
        }
    }

    /**
     * A missing call is logged and turned into a TccException with TENFOLD_CALL_NOT_FOUND, which
     * handle converts into a failed response with no error text.
     */
    private TenfoldCall getTenfoldCall(String callId) throws TccException {
        TenfoldCall call = CallManager.getInstance().findCallById(callId);
        if (call != null) {
            return call;
        } else {
            logger.error("Failed to find Tenfold call associated with the Call Id: {}", callId);
            throw new TccException("Failed to find Tenfold Call", TccException.ErrorCode.TENFOLD_CALL_NOT_FOUND);
        }
    }

    /**
     * Implementations deliver each response; handle calls this at most once per command.
     */
    public abstract void sendResponse(CcmResponse response);

    /**
     * A device counts only when id and name are both non-empty; StringUtils.isEmpty also treats
     * null as empty.
     */
    private boolean isDevice(Device device) {
        return device != null && !StringUtils.isEmpty(device.getId())
                && !StringUtils.isEmpty(device.getName());
    }

    /**
     * An extension counts only when it has a non-empty number.
     */
    private boolean isExtension(Extension extension) {
        return extension != null && !StringUtils.isEmpty(extension.getNumber());
    }
}
