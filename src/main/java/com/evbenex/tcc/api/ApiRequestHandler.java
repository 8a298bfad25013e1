/*
 * Turns REST requests for call control, agent status, login and diagnostics into actions on the
 * phone system it was given. Most handlers read the JSON body, resolve the call named by pbxCallId
 * through the CallManager singleton, build Ccm values and call PhoneSystem. They then end the
 * response with 200 on success, 400 for an absent body or id, 412 for missing data or an unknown
 * call, and 500 when a command fails. The helpers getCallId, getTenfoldCall and getStatus end the
 * response themselves before throwing TccException, so a caller that catches it must not write the
 * response again.
 */
package com.evbenex.tcc.api;

import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.TccException;
import com.evbenex.tcc.manager.CallManager;
import com.evbenex.tcc.manager.TenfoldCall;
import com.evbenex.tcc.phonesystem.PhoneSystem;
import com.evbenex.tcc.phonesystem.PhoneSystemManager;
import com.evbenex.tcc.phonesystem.common.command.CommandResult;
import com.evbenex.tcc.phonesystem.tool.debug.DebugCommand;
import com.evbenex.tcc.phonesystem.tool.debug.DebugResult;
import com.evbenex.tcc.tfcloud.Ccm;

import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApiRequestHandler {

    private static final Logger logger = LoggerFactory.getLogger(ApiRequestHandler.class);

    /**
     * Target of the call, user and debug actions; it is assigned only in the constructor.
     */
    private PhoneSystem phoneSystem;
    /**
     * The request this handler was built for, assigned only in the constructor; every method that
     * answers reads its body or parameters from here and writes the HTTP response back through it.
     */
    private RoutingContext rc;

    public ApiRequestHandler(RoutingContext rc, PhoneSystem phoneSystem) {
        this.rc = rc;
        this.phoneSystem = phoneSystem;
    }
    
    /**
     * Answer an inbound call.
     *
     * @throws TccException if the call cannot be manipulated.
     */
    public void answerCall() throws TccException {
        // getCallId and getTenfoldCall end the response with 400 or 412 before throwing, so their
        // TccException leaves this method with the response already sent.
        String callId = getCallId();
        TenfoldCall call = getTenfoldCall(callId);
        Ccm.User user = getUser();
        logger.info("Answering call: {}", callId);
        // The acting user comes from the request body through ApiRequestUtils.getUser; when it
        // yields null, no phone action runs and the client gets 412.
        if (user != null) {
            phoneSystem.answerPsCall(call, user);
            rc.response().setStatusCode(200).end();
        } else {
            logger.error("Failed to answer call: {} Reason: The Call does not have any callee.", callId);
            rc.response().setStatusCode(412).end();
        }
    }
    
    /**
     * Initiate a call
     */
    public void initiateCall() {
        // An empty body falls to the 400 branch; phoneNumber is passed on unchecked, so only
        // extension is required.
        JsonObject json = rc.getBodyAsJson();
        if (json != null) {
            String phoneToCall = json.getString("phoneNumber");
            String extension = json.getString("extension");
            // Without an extension, nothing is originated and the request ends with 412.
            if (extension == null) {
                logger.error("Failed to initiate Call. Reason: Extension is absent");
                rc.response().setStatusCode(412).end();
                return;
            }
            logger.info("Initiating call from {} to {}", extension, phoneToCall);
            Ccm.Extension.Builder bldr = Ccm.Extension.newBuilder();
            bldr.setNumber(extension);
            // The device object is optional: when one is extracted, the overload that targets it
            // is used, otherwise the two-argument overload is used.
            Ccm.Device device = ApiRequestUtils.extractDevice(json.getJsonObject("device"));
            if (device != null) {
                logger.info("Initiating call from {} to {}, Requested Device: {}", extension, phoneToCall, device);
                phoneSystem.originatePsCall(bldr.build(), device, phoneToCall);
            } else {
                logger.info("No device specified. Initiating call from {} to {} using default device.", extension, phoneToCall);
                phoneSystem.originatePsCall(bldr.build(), phoneToCall);
            }
            // 200 is sent once originatePsCall returns; no outcome from the phone system is
            // inspected.
            rc.response().setStatusCode(200).end();
        } else {
            logger.error("Failed to initiate Call. Reason Request is invalid");
            rc.response().setStatusCode(400).end();
        }
    }

    /**
     * Place an active call on hold.
     *
     * @throws TccException if the call cannot be manipulated.
     */
    public void holdCall() throws TccException {
        // Lookups run in the same order as in answerCall: call id, then call, then user. A missing
        // id therefore reports 400 before an unknown call can report 412.
        String callId = getCallId();
        TenfoldCall call = getTenfoldCall(callId);
        Ccm.User user = getUser();
        logger.info("Hold call: {}", callId);

        if (user != null) {
            phoneSystem.holdPsCall(call, user);
            rc.response().setStatusCode(200).end();
        } else {
            logger.error("Failed to Hold call: {} Reason: The Call does not have any callee.", callId);
            rc.response().setStatusCode(412).end();
        }
    }

    /**
     * Retrieve a call from hold.
     *
     * @throws TccException if the call cannot be manipulated.
     */
    public void retrieveCall() throws TccException {
        String callId = getCallId();
        TenfoldCall call = getTenfoldCall(callId);
        Ccm.User user = getUser();
        logger.info("Retrieve call: {}", callId);

        if (user != null) {
            phoneSystem.retrievePsCall(call, user);
            rc.response().setStatusCode(200).end();
        } else {
            logger.error("Failed to Retrieve call: {} Reason: The Call does not have any callee.", callId);
            rc.response().setStatusCode(412).end();
        }
    }

    /**
     * Send a DTMF key on a call
     *
     * @throws TccException if the call cannot be manipulated.
     */
    public void sendDtmf() throws TccException {
        // getCallId has already rejected an empty body, so body is non-null here and in practice
        // only a missing user leads to the 412 branch.
        String callId = getCallId();
        TenfoldCall call = getTenfoldCall(callId);
        Ccm.User user = getUser();
        JsonObject body = rc.getBodyAsJson();
        if (user != null && body != null) {
            // The key is passed through unchecked; a body without dtmfKey reaches sendDTMFPs as
            // null.
            String dtmf = body.getString("dtmfKey");
            phoneSystem.sendDTMFPs(call, user, dtmf);
            logger.info("Send DTMF - call: {}, key {}", callId, dtmf);
            rc.response().setStatusCode(200).end();
        } else {
            logger.error("Failed to send DTMF: {} , key {}", callId, body.getString("dtmfKey"));
            rc.response().setStatusCode(412).end();
        }
    }

    /**
     * Decode the JWT in the Authorization Header and build the user's extension.
     * The extension number is currently fixed.
     *
     * @param rc the RoutingContext
     * @return the user's extension
     */
    private Ccm.Extension getUserExtension(RoutingContext rc) {
        // Every occurrence of the words Bearer and JWT is removed and the rest trimmed, so both
        // "Bearer <token>" and "JWT <token>" headers yield the bare token. A malformed token makes
        // JWT.decode throw out of this method.
        String authHeader = rc.request().getHeader("Authorization");
        Ccm.Extension.Builder bldr = Ccm.Extension.newBuilder();
        if (authHeader != null) {
            DecodedJWT decodedToken = JWT.decode(authHeader.replaceAll("Bearer", "").replaceAll("JWT", "").trim());
            if (decodedToken != null) {
                decodedToken.getClaim("id").asString();
            }
        } else {
            logger.error("Failed to find Auth Header.");
        }
        // Because the number is set here regardless of the header, mute, unmute and the complete
        // and cancel handlers all act on this same extension.
        bldr.setNumber("8671");
        return bldr.build();
    }

    /**
     * Hangup a call
     *
     * @throws TccException if the call cannot be manipulated.
     */
    public void hangupCall() throws TccException {
        String callId = getCallId();
        // A pbxCallId of * means every call currently known to CallManager.
        if (callId.equalsIgnoreCase("*")) {
            logger.warn("Hanging up All Calls");
            // The calls are copied into a new list so the loop walks a fixed snapshot even if
            // hanging up changes CallManager's own collection.
            Collection<TenfoldCall<?>> allCalls = new ArrayList<>(CallManager.getInstance().findAllCalls());
            // Each call reuses the same request body, so one user and one endpoint apply to all of
            // them. The per-call status codes are discarded, and the response below is 200 even
            // when some calls returned 412.
            allCalls.stream().forEach(call -> {
                this.hangupCall(call);
            });
            
            rc.response().setStatusCode(200).end();
        } else {
            TenfoldCall call = getTenfoldCall(callId);
            // The overload's result, 200 or 412, becomes the HTTP status.
            int statusCode = hangupCall(call);
            rc.response().setStatusCode(statusCode).end();
        }
    }
    
    /**
     * Hangup a call
     * 
     * @param call tenfold call
     * @return HTTP return code
     */
    private int hangupCall(TenfoldCall call) {    
        // It is reached only after getCallId has confirmed the body exists, so reading the
        // endpoint object from it cannot meet a null body.
        Ccm.User user = getUser();
        JsonObject body = rc.getBodyAsJson();
        
        Ccm.Endpoint endpointTarget = ApiRequestUtils.extractEndpoint(body.getJsonObject("endpoint"));
        
        logger.info("Hangup call: {}", call.getConnectionId());
        if (user != null) {
            phoneSystem.hangupPsCall(call, user, endpointTarget);
            return 200;
        } else {
            logger.error("Failed to Hangup call: {} Reason: No Extension or Device found in request.", call.getConnectionId());
            return 412;
        }

    }

    /**
     * Get the Call Id to be used in operations.
     *
     * @return the call id
     * @throws TccException if the call id does not exist in the request or
     * request was null.
     */
    private String getCallId() throws TccException {
        // Example: the body {"pbxCallId":"42"} returns 42, while the body {} sends 400 and throws
        // CALL_ID_MISSING.
        JsonObject body = rc.getBodyAsJson();
        if (body == null) {
            rc.response().setStatusCode(400).end();
            throw new TccException("Bad Request. No Call Id Found", TccException.ErrorCode.CALL_ID_MISSING);
        }
        String callId = rc.getBodyAsJson().getString("pbxCallId");
        if (callId != null) {
            return callId;
        } else {
            logger.error("Failed to find Call Id in request");
            rc.response().setStatusCode(400).end();
            throw new TccException("Bad Request. No Call Id Found", TccException.ErrorCode.CALL_ID_MISSING);
        }
    }

    /**
     * Get the TenfoldCall from CallManager.
     *
     * @param callId the call Id to query for.
     * @return The TenfoldCall object.
     * @throws TccException if the call cannot be found.
     */
    private TenfoldCall getTenfoldCall(String callId) throws TccException {
        // CallManager is a shared singleton registry; an unknown id ends the response with 412 and
        // throws TENFOLD_CALL_NOT_FOUND.
        TenfoldCall call = CallManager.getInstance().findCallById(callId);
        if (call != null) {
            return call;
        } else {
            logger.error("Failed to find Tenfold call associated with the Call Id: {}", callId);
            rc.response().setStatusCode(412).end();
            throw new TccException("Failed to find Tenfold Call", TccException.ErrorCode.TENFOLD_CALL_NOT_FOUND);
        }
    }

    /**
     * Tranfer the call to the designated Endpoint or Extension.
     * @throws TccException
     */
    public void transferCall() throws TccException {
        JsonObject body = rc.getBodyAsJson();
        if (body != null) {
            // The id and call are resolved outside the try, so their TccExceptions propagate with
            // the response already ended. The extension and endpoint objects are both optional in
            // the body and are not checked before the command runs.
            String callId = getCallId();
            TenfoldCall<?> call = getTenfoldCall(callId);
            Ccm.Extension extension = ApiRequestUtils.extractExtension(body.getJsonObject("extension"));                    
            Ccm.Endpoint endpoint = ApiRequestUtils.extractEndpoint(body.getJsonObject("endpoint"));
            
            try {
                // The trailing extension argument is passed as null; the complete and cancel
                // handlers use that slot for the extension to add.
                CommandResult commandResult = phoneSystem.executeCommand(Ccm.Command.Type.UserCallBlindTransfer, call, extension, endpoint, null);
                if (commandResult.getStatus().equals(CommandResult.Status.SUCCESS)) {
                    rc.response().setStatusCode(200).end();
                } else {
                    // A non-success result becomes 500, and the command's message is copied into
                    // the HTTP status message.
                    logger.error("Failed to Blind Transfer call: {} message {}", callId, commandResult.getMessageString());
                    rc.response().setStatusCode(500).setStatusMessage(commandResult.getMessageString()).end();
                }                
            } catch (IllegalArgumentException exception) {
                // An IllegalArgumentException from the command is treated as bad request data and
                // answered with 412; any other exception gives 500.
                logger.error("Failed to Transfer call: {} Reason: {}", callId, exception.getMessage());
                rc.response().setStatusCode(412).end();
            } catch (Exception exception) {
                logger.error("Failed to Transfer call: {} Reason: {}", callId, exception.getMessage());
                rc.response().setStatusCode(500).end();
            }
        } else {
            logger.error("Failed to Transfer call. Reason: Missing request body");
            rc.response().setStatusCode(412).end();
        }
    }
    
    /**
     * Conference the call with designated Device or Extension.
     * 
     * @throws TccException
     */
    public void conferenceCall() throws TccException {
        
        JsonObject json = rc.getBodyAsJson();
        if (json != null) {
            // Unlike transferCall, an extension is required here. Its absence is raised as an
            // IllegalArgumentException so it shares the 412 path with argument errors from the
            // command. Only IllegalArgumentException is caught, so other exceptions propagate to
            // the caller.
            String callId = getCallId();
            TenfoldCall<?> call = getTenfoldCall(callId);
            Ccm.Extension extension = ApiRequestUtils.extractExtension(json.getJsonObject("extension"));                    
            Ccm.Endpoint endpoint = ApiRequestUtils.extractEndpoint(json.getJsonObject("endpoint"));
            
            try {
                if (extension == null) {
                    throw new IllegalArgumentException("Extension is absent");
                }
                CommandResult commandResult = phoneSystem.executeCommand(Ccm.Command.Type.UserCallConference, call, extension, endpoint, null);
                if (commandResult.getStatus().equals(CommandResult.Status.SUCCESS)) {
                    rc.response().setStatusCode(200).end();
                } else {
                    logger.error("Failed to Conference call: {} message {}", callId, commandResult.getMessageString());
                    rc.response().setStatusCode(500).setStatusMessage(commandResult.getMessageString()).end();
                }                
            } catch (IllegalArgumentException exception) {
                logger.error("Failed to Conference call: {} message {}", callId, exception.getMessage());
                rc.response().setStatusCode(412).end();
            }
        } else {
            logger.error("Failed to Conference call. Reason: Missing request body");
            rc.response().setStatusCode(412).end();
        }
    }

    /**
     * Unmute the call referenced by the Call Id.
     *
     * @throws TccException
     */
    public void unmuteCall() throws TccException {
        String callId = getCallId();
        TenfoldCall call = getTenfoldCall(callId);
        // The extension comes from getUserExtension rather than from the body's user, unlike
        // answer, hold and retrieve.
        Ccm.Extension userExtension = getUserExtension(rc);
        logger.info("Unmute call: {}", callId);

        if (userExtension != null) {
            phoneSystem.unmutePsCall(call, userExtension);
            rc.response().setStatusCode(200).end();
        } else {
            logger.error("Failed to Unmute call: {} Reason: The Call does not have any callee.", callId);
            rc.response().setStatusCode(412).end();
        }
    }

    /**
     * Mute the call referenced by the Call Id.
     *
     * @throws TccException
     */
    public void muteCall() throws TccException {
        String callId = getCallId();
        TenfoldCall call = getTenfoldCall(callId);
        // Uses the same header-derived extension as unmuteCall.
        Ccm.Extension userExtension = getUserExtension(rc);
        logger.info("Mute call: {}", callId);

        if (userExtension != null) {
            phoneSystem.mutePsCall(call, userExtension);
            rc.response().setStatusCode(200).end();
        } else {
            logger.error("Failed to Mute call: {} Reason: The Call does not have any callee.", callId);
            rc.response().setStatusCode(412).end();
        }
    }

    /**
     * Conference the call referenced by the Call Id.
     *
     * @throws TccException
     */
    public void completeConferenceCall() throws TccException {
        String callId = getCallId();
        TenfoldCall call = getTenfoldCall(callId);
        // originalExtension comes from the Authorization header, and the extension to add comes
        // from the body's extension string. Example: the body {"pbxCallId":"7","extension":"205"}
        // runs UserCallCompleteConference with 205 as the added extension and a null endpoint.
        Ccm.Extension originalExtension = getUserExtension(rc);
        JsonObject json = rc.getBodyAsJson();
        if (json != null) {
            String extensionToAdd = json.getString("extension");
            Ccm.Extension.Builder bldr = Ccm.Extension.newBuilder();
            logger.info("Conference call ID {}, Call Participants: {}, {}", callId, originalExtension, extensionToAdd);
            // A missing extension string ends with 412 without running the command.
            if (extensionToAdd != null) {
                bldr.setNumber(extensionToAdd);
                CommandResult commandResult = phoneSystem.executeCommand(Ccm.Command.Type.UserCallCompleteConference, call, originalExtension, null, bldr.build());
                if (commandResult.getStatus().equals(CommandResult.Status.SUCCESS)) {
                    rc.response().setStatusCode(200).end();
                } else {
                    logger.error("Failed to Conference call: {} message {}", callId, commandResult.getMessageString());
                    rc.response().setStatusCode(500).setStatusMessage(commandResult.getMessageString()).end();
                }
            } else {
                logger.error("Failed to Conference call: {} Conference call ID {}, Call Participants: {}, {}", callId, originalExtension, extensionToAdd);
                rc.response().setStatusCode(412).end();
            }
            
        } else {
            logger.error("Failed to Conference call ID {} from {}. Reason: Extension to conference is absent", callId, originalExtension);
        }
    }

    /**
     * Cancel the transfer of the call referenced by the Call Id.
     *
     * @throws TccException
     */
    public void cancelTransfer() throws TccException {
        // Takes the same inputs as completeConferenceCall but calls cancelTransferPsCall directly,
        // so it answers 200 with no CommandResult to check.
        String callId = getCallId();
        TenfoldCall call = getTenfoldCall(callId);
        Ccm.Extension originalExtension = getUserExtension(rc);
        JsonObject json = rc.getBodyAsJson();
        if (json != null) {
            String extensionToAdd = json.getString("extension");
            Ccm.Extension.Builder bldr = Ccm.Extension.newBuilder();
            logger.info("Cancel Transfer call ID {}, Call Participants: {}, {}", callId, originalExtension, extensionToAdd);
            if (extensionToAdd != null) {
                bldr.setNumber(extensionToAdd);
                phoneSystem.cancelTransferPsCall(call, originalExtension, bldr.build());
                rc.response().setStatusCode(200).end();
            } else {
                logger.error("Failed to cancel Transfer call: {} Conference call ID {}, Call Participants: {}, {}", callId, originalExtension, extensionToAdd);
                rc.response().setStatusCode(412).end();
            }
            
        } else {
            logger.error("Failed to cancel Transfer call ID {} from {}. Reason: Extension to conference is absent", callId, originalExtension);
        }
    }
    
    /**
     * Cancel the conference of the call referenced by the Call Id.
     *
     * @throws TccException
     */
    public void cancelConferenceCall() throws TccException {
        // Follows completeConferenceCall with the UserCallCancelConference command; a non-success
        // result gives 500 with its message.
        String callId = getCallId();
        TenfoldCall call = getTenfoldCall(callId);
        Ccm.Extension originalExtension = getUserExtension(rc);
        JsonObject json = rc.getBodyAsJson();
        if (json != null) {
            String extensionToAdd = json.getString("extension");
            Ccm.Extension.Builder bldr = Ccm.Extension.newBuilder();
            logger.info("Cancel Conference call ID {}, Call Participants: {}, {}", callId, originalExtension, extensionToAdd);
            if (extensionToAdd != null) {
                bldr.setNumber(extensionToAdd);
                CommandResult commandResult = phoneSystem.executeCommand(Ccm.Command.Type.UserCallCancelConference, call, originalExtension, null, bldr.build());

                if (commandResult.getStatus().equals(CommandResult.Status.SUCCESS)) {
                    rc.response().setStatusCode(200).end();
                } else {
                    logger.error("Failed to Cancel Conference call: {} message {}", callId, commandResult.getMessageString());
                    rc.response().setStatusCode(500).setStatusMessage(commandResult.getMessageString()).end();
                }
            } else {
                logger.error("Failed to cancel Conference call: {} Conference call ID {}, Call Participants: {}, {}", callId, originalExtension, extensionToAdd);
                rc.response().setStatusCode(412).end();
            }
            
        } else {
            logger.error("Failed to cancel Conference call ID {} from {}. Reason: Extension to conference is absent", callId, originalExtension);
        }
    }

    public void completeTransfer() throws TccException {
        // Runs UserCallCompleteTransfer with the header-derived extension and the body's extension
        // string as the added extension. A missing string gives 412, and a non-success result
        // gives 500.
        String callId = getCallId();
        TenfoldCall call = getTenfoldCall(callId);
        Ccm.Extension originalExtension = getUserExtension(rc);
        JsonObject json = rc.getBodyAsJson();
        if (json != null) { 
            String extensionToAdd = json.getString("extension");
            Ccm.Extension.Builder bldr = Ccm.Extension.newBuilder();
            logger.info("Transfer call ID {}, Call Participants: {}, {}", callId, originalExtension, extensionToAdd);
            if (extensionToAdd != null) {
                bldr.setNumber(extensionToAdd);
                CommandResult commandResult = phoneSystem.executeCommand(Ccm.Command.Type.UserCallCompleteTransfer, call, originalExtension, null, bldr.build());
                if (commandResult.getStatus().equals(CommandResult.Status.SUCCESS)) {
                    rc.response().setStatusCode(200).end();
                } else {
                    logger.error("Failed to Complete Transfer call: {} message {}", callId, commandResult.getMessageString());
                    rc.response().setStatusCode(500).setStatusMessage(commandResult.getMessageString()).end();
                }
            } else {
                logger.error("Failed to complete Transfer call: {} Transfer call ID {}, Call Participants: {}, {}", callId, originalExtension, extensionToAdd);
                rc.response().setStatusCode(412).end();
            }
            
        } else {
            logger.error("Failed to complete Transfer call ID {} from {}. Reason: Extension to conference is absent", callId, originalExtension);
        }
    }

    /**
     * Set Agent Status
     *
     * @throws TccException    if the status cannot be updated
     */
    public void setUserStatus() throws TccException{
       // The status is read from query parameters before the body is checked, so a missing status
       // fails with 400 even when the body is valid.
       Ccm.UserStatus status = getStatus();
       JsonObject json = rc.getBodyAsJson();
       if (json != null) {
          String username = json.getString("user");
          Ccm.User.Builder bldr = Ccm.User.newBuilder();
          logger.info("Set Status for User: {}, Status: {}", username, status);
          // Only a username is set on the user sent to setPsUserStatus; no extension or password
          // is included.
          if (username!= null) {
              bldr.setUsername(username);
              phoneSystem.setPsUserStatus(bldr.build(), status);
              rc.response().setStatusCode(200).end();
          } else {
              logger.error("Failed to set status for User: {}, Status: {}", username, status);
              rc.response().setStatusCode(412).end();
          }
       }else {
          logger.error("Failed to set status Status: {}. Reason: Username is absent", status);
          rc.response().setStatusCode(412).end();
        }
    }
  
    /**
    * Reinitialize the phonesystem instance.
    *
    * @throws TccException    if the phonesystem cannot be reinitialized.
    */
    public void reinitializePhoneSystem() throws TccException {
        // Works through the PhoneSystemManager singleton rather than this handler's phoneSystem,
        // and answers SUCCESS or ERROR as plain text.
        boolean result = PhoneSystemManager.getInstance().reinitialize();
        if (result) {
           rc.response().setStatusCode(200).end("SUCCESS");
        } else {
           rc.response().setStatusCode(500).end("ERROR");
        }
    }

    /**
     * Get status and optional status reason code from request.
     *
     * @return extracted status and optional status reason code
     * @throws TccException    if the status cannot be extracted
     */
    private Ccm.UserStatus getStatus() throws TccException {
        // Both values are query parameters. Empty strings are left unset on the builder, but only
        // a missing status parameter is rejected: ?status=AWAY&reasonCode= builds status AWAY with
        // no reason code.
        String status = rc.request().getParam("status");
        String reasonCode = rc.request().getParam("reasonCode");


        Ccm.UserStatus.Builder statusBuilder = Ccm.UserStatus.newBuilder();

        if (!StringUtils.isEmpty(status)) {
            statusBuilder.setStatus(status);
        }

        if (!StringUtils.isEmpty(reasonCode)) {
            statusBuilder.setReasonCode(reasonCode);
        }

        if (status != null) {
            return statusBuilder.build();
        } else {
            logger.error("Failed to find Status in request");
            rc.response().setStatusCode(400).end();
            throw new TccException("Bad Request. No Call Id Found", TccException.ErrorCode.USER_STATUS_MISSING);
        }
    }

    /**
     * Get the TFCloud User associated with the request
     *
     * @return the TFCloud User
     */
    private Ccm.User getUser() {
        // The body is parsed again on each call; answer, hold, retrieve, sendDtmf and hangup all
        // get the acting user through here.
        return ApiRequestUtils.getUser(rc.getBodyAsJson());
    }

    /**
     * Login User.
     *
     * @throws TccException    if the request has no body
     */
    public void login() throws TccException {
        
		/*The request body contains agent logon information:
			agentId: Agent username
			password: Agent password
			extension: Phone number to which agent wishes to be logged in
		Further attributes can be given as key-value pairs in the metadata object.*/
        
        //Retrieving JSON object from request
        JsonObject body = rc.getBodyAsJson();
        // An empty body gives 400, and a missing agentId, password or extension gives 412. Both
        // cases end the response before throwing STATUS_FAILED.
        if (body == null) {
            rc.response().setStatusCode(400).end();
            throw new TccException("Failed to Login: Reason: Bad Request", TccException.ErrorCode.STATUS_FAILED);
        }
        //Retrieving login data from JSON
        String agentId = body.getString("agentId");
        String password = body.getString("password");
        String extension = body.getString("extension");
        if (agentId == null || password == null || extension == null) {
            rc.response().setStatusCode(412).end();
            throw new TccException("Failed to Login: Reason: agentId, password or extension is absent", TccException.ErrorCode.STATUS_FAILED);
        }
		
        //Retrieving metadata JSON Object
        HashMap<String, String> attributes = getMetaDataMap(body);

        // The user carries a single extension built from the body, plus any metadata attributes
        // that configuration allows.
        Ccm.Extension ext = Ccm.Extension.newBuilder()
                .setNumber(extension)
                .build();

        Ccm.User user = Ccm.User.newBuilder()
                .setUsername(agentId)
                .setPassword(password)
                .addExtensions(ext)
                .putAllUserDetailMap(attributes)
                .build();
        // Success is reported as a string. Only a case-insensitive match of success counts, so
        // null or any other text gives 500.
        String res = phoneSystem.loginPsUser(user, false);
        if (res != null && res.equalsIgnoreCase("success")) {
            rc.response().setStatusCode(200).end("SUCCESS");
        } else {
            rc.response().setStatusCode(500).end("ERROR");
        }

    }
    /**
     * Logout User: agentId, and the extension when given.
     *
     * @throws TccException    if the request has no body
     */
    public void logout() throws TccException {
        // When the body has no extension, the agent is logged out without naming one; otherwise
        // the single given extension is attached.
        JsonObject body = rc.getBodyAsJson();
        if (body == null) {
            rc.response().setStatusCode(400).end();
            throw new TccException("Failed to Logout: Reason: Bad Request", TccException.ErrorCode.AGENT_LOGOUT_FAILED);
        }
        Ccm.User.Builder user = Ccm.User.newBuilder().setUsername(body.getString("agentId"));
        if (body.getString("extension") != null) {
            user.addExtensions(Ccm.Extension.newBuilder().setNumber(body.getString("extension")));
        }
        if (phoneSystem.logoutPsUser(user.build())) {
            rc.response().setStatusCode(200).end("SUCCESS");
        } else {
            rc.response().setStatusCode(500).end("ERROR");
        }
    }

    /** 
     * 
     * Executes PBX specific debug commands and returns results
     * 
     */
     
    public void debugPSCommand() {
        // Any failure is caught and answered with 400 and an empty body. This covers a missing
        // body, command or arguments array, as well as an exception from the command.
        try {
            JsonObject body = rc.getBodyAsJson();
            DebugCommand debugCommand = new DebugCommand(body.getString("command"),body.getJsonArray("arguments").getList());
            DebugResult debugResult = phoneSystem.executeDebugCommandPs(debugCommand);
            // A null result gets 400 with an explanatory JSON body; otherwise the result map is
            // sent back encoded as a JSON object.
            if (debugResult != null) {
                JsonObject responseResult = new JsonObject(debugResult.getResults());
                rc.response().setStatusCode(200).end(responseResult.encode());
            } else {
                rc.response().setStatusCode(400).end(new JsonObject().put("result", "Debug result is null").encode());
            }
        } catch (Exception e) {
            logger.error("Failed to parse debug command",e);
            rc.response().setStatusCode(400).end();
        }

    }
    
    /**
     * Get the org mappings from the phone system manager
     *
     * @return the org mappings
     */
    public HashMap<String, Set<String>> getOrgMappings() {
        // Returns the mapping directly and writes no response, unlike the other public methods;
        // sending it is left to the caller.
        return PhoneSystemManager.getInstance().getOrgMapper().getOrgMappings();
    }
    
    private HashMap<String, String> getMetaDataMap(JsonObject body) {
        //Create metadataMAP to store list of attributes in metaData
        HashMap<String,String> attributesMap = new HashMap<String, String>();
        try {
            // Keeps only the metadata keys listed in the comma-separated include setting and
            // absent from the exclude setting, and only when they have a value. Example: include
            // dept,team, exclude team and metadata {"dept":"sales","team":"blue"} give
            // {dept=sales}.
            String metadataKeysInclude = MainVerticle.appConfig.getString("phonesystem.user.metadata.keys.include", "");
            List<String> metadataKeysExclude = Arrays.asList(MainVerticle.appConfig.getString("phonesystem.user.metadata.keys.exclude", "").split(","));
            JsonObject metadata = body.getJsonObject("metadata");
            // With no metadata object the map stays empty, so login proceeds with no extra
            // attributes.
            if (metadata == null) {
                return attributesMap;
            }

            // Keys are compared exactly after splitting on commas, so spaces around a comma become
            // part of the key.
            for (String key : metadataKeysInclude.split(",")) {
                if (!metadataKeysExclude.contains(key)) {
                    String value = metadata.getString(key);
                    if (null != value) {
                        attributesMap.put(key, value);
                    }
                }
            }
        } catch (JSONException e) {
            logger.error("Metadata unavailable, set to empty. {}", e);
        }

        return attributesMap;
        
    }

}
