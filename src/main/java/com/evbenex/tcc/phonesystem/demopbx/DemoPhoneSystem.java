/*
 * Adapts the generic PhoneSystem contract to the demo PBX, where call control is handed to the
 * DemoCallManager singleton. Before a call is placed, answered, retrieved or hung up, the agent's
 * device is read to find an audio device and a handset side, which travel with the call request.
 * Status changes come in through setUserStatus and are turned into AgentStatusEvent objects that
 * go straight to the shared psEventListener. The constructor registers that same listener with
 * DemoCallManager so call events reach it too. Inventory queries such as users, extensions,
 * devices and queues return fresh empty collections.
 */
package com.evbenex.tcc.phonesystem.demopbx;

import com.evbenex.tcc.manager.TfCallUserData;
import com.evbenex.tcc.manager.TfQueue;
import com.evbenex.tcc.manager.TfQueueParticipant;
import com.evbenex.tcc.manager.psevents.AgentStatusEvent;
import com.evbenex.tcc.phonesystem.PhoneSystem;
import com.evbenex.tcc.phonesystem.UserInformationRetriever;
import com.evbenex.tcc.phonesystem.tool.debug.DebugCommand;
import com.evbenex.tcc.phonesystem.tool.debug.DebugResult;
import com.evbenex.tcc.setup.ConfigProperty;
import com.evbenex.tcc.tfcloud.Ccm;
import com.evbenex.tcc.tfcloud.model.AgentDirectoryParams;

import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

/**
 * Phone system binding for the demo PBX, typed on DemoCall as the call handle that the base class
 * passes back into the call-control methods.
 */
public class DemoPhoneSystem extends PhoneSystem<DemoCall> {
    private static final Logger logger = LoggerFactory.getLogger(DemoPhoneSystem.class);

    /**
     * Passes the DEMO_PBX type to the base class, then wires the inherited psEventListener into
     * the DemoCallManager singleton so call events and status events share one listener.
     */
    public DemoPhoneSystem() {
        super(PHONE_SYSTEM.DEMO_PBX);
        DemoCallManager.INSTANCE.setupListener(psEventListener);
    }

    /**
     * Reports success without reading any value from config, so startup goes on whatever
     * properties are given.
     */
    @Override
    public boolean initialize(Properties config) {
        logger.info("Initialize DEMO PBX");
        return true;
    }

    @Override
    protected boolean reinitialize(Properties config) {
        throw new NotImplementedException();
    }

    @Override
    protected Collection<ConfigProperty> getPropertiesToConfigure(Properties config) {
        return null;
    }

    /**
     * A new empty list on each call, so the demo PBX exposes no users and callers may change the
     * result without affecting later calls.
     */
    @Override
    public Collection<Ccm.User> getUsers() {
        return new ArrayList<>();
    }

    @Override
    public Collection<Ccm.Extension> getExtensions() {
        return new ArrayList<>();
    }

    @Override
    protected Collection<Ccm.Device> getDevices() {
        return new ArrayList<>();
    }

    @Override
    protected Collection<String> getGroups() {
        return null;
    }

    /**
     * Returns an empty map, meaning no queue and no participants are reported.
     */
    @Override
    protected HashMap<TfQueue, Collection<TfQueueParticipant>> getQueues() {
        return new HashMap<>();
    }

    @Override
    protected HashMap<Object, Object> getIvrData() {
        return null;
    }

    @Override
    protected byte[] getSnapshot() {
        logger.error("Need to be implemented. Not ready for sync");
        return new byte[0];
    }

    @Override
    protected void setSnapshot(Map<String, Object> data) {
        logger.error("Need to be implemented. Not ready for sync");
    }

    /**
     * Only logs the username; forceLogin is not consulted and no request reaches DemoCallManager.
     * user must be non-null, as getUsername is called on it.
     */
    @Override
    protected void loginUser(Ccm.User user, boolean forceLogin) {
        logger.info("Logging user into Demo Phone System. User: {}", user.getUsername());
    }

    @Override
    protected void logoutUser(Ccm.User user) {
        logger.info("Logout user from Demo Phone System. User: {}", user);
    }

    /**
     * Originates a call without device details, using the DemoCallManager overload that takes only
     * the extension and target number.
     */
    @Override
    protected void originateCall(Ccm.Extension extension, String phoneToCall) {
        logger.info("Start originate call from {} to {} for Demo PBX", extension.getNumber(), phoneToCall);
        // An InterruptedException is logged and swallowed, so the caller returns normally and gets
        // no sign that the call was not placed.
        try {
            DemoCallManager.INSTANCE.originateCall(extension, phoneToCall);
        } catch (InterruptedException e) {
            logger.error("Failed originate call from {} to {}", extension.getNumber(), phoneToCall, e);
        }
    }

    /**
     * Same as the two-argument form, but it first reads audioDevice and handsetSide from the given
     * device's detail map. A missing device or key becomes an empty string, never null.
     */
    @Override
    protected void originateCall(Ccm.Extension extension, Ccm.Device device, String phoneToCall) {
        logger.info("Start originate call from {} to {} for Demo PBX", extension.getNumber(), phoneToCall);
        try {
            String handsetSide = getHandsetSide(device);
            String audioDevice = getAudioDevice(device);
            DemoCallManager.INSTANCE.originateCall(extension, phoneToCall, audioDevice, handsetSide);
        } catch (InterruptedException e) {
            logger.error("Failed originate call from {} to {}", extension.getNumber(), phoneToCall, e);
        }
    }

    /**
     * Answers on the user's primary device, found through UserInformationRetriever, so the audio
     * routing follows that device's detail map and not any device tied to the call.
     */
    @Override
    protected void answerCall(DemoCall callHandle, Ccm.User user) {
        logger.info("Start answering call {} with user {}", callHandle, user);
        Ccm.Device primaryDevice = UserInformationRetriever.getPrimaryDevice(user);
        String handsetSide = getHandsetSide(primaryDevice);
        String audioDevice = getAudioDevice(primaryDevice);
        // Any Exception from the answer request is caught and logged here, not only
        // InterruptedException as in the other call methods, so an answer failure never reaches
        // the caller.
        try {
            DemoCallManager.INSTANCE.answerCall(callHandle, handsetSide, audioDevice);
        } catch (Exception e) {
            logger.error("Failed to answer on call {} with user {}", callHandle, user, e);
        }
    }

    /**
     * Hold only needs the call handle; unlike retrieve and hangup, no device lookup is done before
     * the request.
     */
    @Override
    protected void holdCall(DemoCall callHandle, Ccm.User user) {
        logger.info("Start hold call {}", callHandle);
        try {
            DemoCallManager.INSTANCE.holdCall(callHandle);
        } catch (InterruptedException e) {
            logger.error("Failed hold call {}", callHandle, e);
        }
    }

    /**
     * Retrieving a held call looks up the user's primary device again, so the audio settings in
     * force at retrieve time are used, not those from when the call was held.
     */
    @Override
    protected void retrieveCall(DemoCall callHandle, Ccm.User user) {
        logger.info("Start retrieve call {}", callHandle);
        try {
            Ccm.Device device = UserInformationRetriever.getPrimaryDevice(user);
            String handsetSide = getHandsetSide(device);
            String audioDevice = getAudioDevice(device);
            DemoCallManager.INSTANCE.retrieveCall(callHandle, audioDevice, handsetSide);
        } catch (InterruptedException e) {
            logger.error("Failed retrieve call {}", callHandle, e);
        }
    }

    /**
     * Hangs up with the primary device's audio settings; endpointTarget is not passed to
     * DemoCallManager, so the whole call handle is ended.
     */
    @Override
    protected void hangupCall(DemoCall callHandle, Ccm.User user, Ccm.Endpoint endpointTarget) {
        logger.info("Start hangup call {}", callHandle);
        try {
            Ccm.Device device = UserInformationRetriever.getPrimaryDevice(user);
            String handsetSide = getHandsetSide(device);
            String audioDevice = getAudioDevice(device);
            DemoCallManager.INSTANCE.hangupCall(callHandle, audioDevice, handsetSide);
        } catch (InterruptedException e) {
            logger.error("Failed hangup call {}", callHandle, e);
        }
    }

    @Override
    protected void muteCall(DemoCall callHandle, Ccm.Extension extension) {

    }

    @Override
    protected void unmuteCall(DemoCall callHandle, Ccm.Extension extension) {

    }

    @Override
    public void sendDTMF(DemoCall call, Ccm.User user, String dtmfKey) {
        logger.warn("sendDTMF not implemented yet");
    }

    @Override
    protected void transferCall(DemoCall callHandle, Ccm.Extension extension, Ccm.Endpoint endpointToTransfer) {
        logger.warn("Not implemented yet");
    }

    @Override
    protected void conferenceCall(DemoCall callHandle, Ccm.Extension callerExtension, Ccm.Endpoint endpointToAdd) {

    }

    @Override
    protected void completeConferenceCall(DemoCall callHandle, Ccm.Extension callerExtension, Ccm.Extension extToAdd) {

    }

    @Override
    protected void cancelConferenceCall(DemoCall callHandle, Ccm.Extension callerExtension, Ccm.Extension extToCancel) {

    }

    @Override
    protected void cancelTransferCall(DemoCall callHandle, Ccm.Extension callerExtension, Ccm.Extension extToCancel) {

    }

    @Override
    protected void completeTransferCall(DemoCall callHandle, Ccm.Extension callerExtension, Ccm.Extension completeTransfer) {

    }

    @Override
    protected TfCallUserData getUserToUserInfo(DemoCall demoCall) {
        return null;
    }

    @Override
    protected void setCallData(DemoCall callHandle, Ccm.User user, List<Ccm.QueryParam> callDataList) {

    }

    // User Status.

    @Override
    protected String getUserStatus(Ccm.User user) {
        return null;
    }

    /**
     * Makes no PBX request: the status is wrapped in an AgentStatusEvent and fed to the listener
     * as if the phone system had reported it, so the change takes effect through the same path as
     * real events.
     */
    @Override
    protected void setUserStatus(Ccm.User user, Ccm.UserStatus userStatus) {
        logger.info("Request received to set User Status. User: {}, Status: {}",user, userStatus);
        AgentStatusEvent event = new AgentStatusEvent(user, userStatus.getStatus());
        // The reason code travels apart from the status string, since the AgentStatusEvent
        // constructor takes only the user and status.
        event.setReason(userStatus.getReasonCode());
        psEventListener.handleEvent(event);
    }

    /**
     * Builds the not-ready list from one semicolon-separated string, repeating it MAX_STATUS times
     * with random suffixes, so a large list can be produced on demand.
     */
    @Override
    protected Collection<Ccm.UserStatus> getUserNotReadyStatuses() {
        String rc = "\u00eb\u00af\u00b8\u00ed\u0152\u2026;\u00ec\u00a0\ufffd\u00ec\u2039\u00ac\u00ec\u2039\u0153\u00ea\u00b0\u201e;\u00ec\u2039\u0153\u00ec\u0160\u00a4\u00ed\u2026\u0153\u00ec\u00a0\u2022\u00ec\u00a7\u20ac/\u00ec\ufffd\u00b4\u00ec\u0160\u02c6;\u00eb\u00a6\u00ac\u00ec\u201e\u0153\u00ec\u00b9\u02dc\u00ed\u0192\u20ac\u00ec\u017e\u201e?&\u00ec\u0160\u00a4\u00ed\u017d\u02dc\u00ec\u2026\u0153\u00ed\u201d\u201e\u00eb\u00a1\u0153\u00ec\u00a0\ufffd\u00ed\u0160\u00b8\u00ea\u00b4\u20ac\u00eb\u00a0\u00a8;\u00ec\u02dc\u02c6\u00ec\u00a0\u2022\u00ec\u2122\u00b8 \u00ed\u0153\u00b4\u00ec\u2039\ufffd;\u00ec\u02dc\u02c6\u00ec\u00a0\u2022\u00eb\ufffd\u0153(\u00ec\u00a7\u00a7\u00ec\ufffd\u20ac) \u00ed\u0153\u00b4\u00ec\u2039\ufffd;\u00eb\u00a9\u02dc\u00ed\u2020\u00a0/\u00ec\u00bd\u201d\u00ec\u00b9\u00ad;\u00ec\u00bd\u0153\u00eb\u00b0\u00b1/\u00ec\u2022\u201e\u00ec\u203a\u0192\u00eb\u00b0\u201d\u00ec\u0161\u00b4\u00eb\u201c\u0153 \u00ec\u00bd\u0153;Actividades adicionales despu\u00c3\u00a9s del cierre de llamada (ACW);Additional After Call Work;Atividade adicional ap\u00c3\u00b3s a chamada;Break no programado;Break programado;Call-back / Chamada Ativa de Sa\u00c3\u00adda;Call-back / Outbound Call;Client Billable Training (BPOs only);CRM Work;CRM \u00e6\u00a5\u00ad\u00e5\u2039\u2122;e\u00ec\u201e\u0153\u00ed\ufffd\u00ac\u00ed\u0160\u00b8&;Entrenamiento;eSupport;eSupport & Dispatch;e\u00e3\u201a\u00b5\u00e3\u0192\ufffd\u00e3\u0192\u00bc\u00e3\u0192\u02c6&\u00e3\u0192\u2021\u00e3\u201a\u00a3\u00e3\u201a\u00b9\u00e3\u0192\u2018\u00e3\u0192\u0192\u00e3\u0192\ufffd;Falhas/Problemas de sistema;Fallas \u00e2\u20ac\u201c Poblemas de sistemas;Group 15;Investigaci\u00c3\u00b3n y proyectos especiales;Juntas;Llamada de seguimiento / Programada;Lunch programado;Meetings;Mentoring / Coaching;Other;Pausa (breve) Agendada;Pausa N\u00c3\u00a3o-agendada;Pausa para Almo\u00c3\u00a7ar;Research Time & Special Projects;Reuni\u00c3\u00b5es;Scheduled Lunch;Scheduled (short) Break;System outages / issues;Tempo de Pesquisa & Projetos Especiais;Training ;Treinamento;Treinamento faturado de cliente (somente BPOs)\u00c2\u00a0 ;Unscheduled Break;\u00e3\ufffd\u0160\u00e6\u02dc\u00bc\u00e4\u00bc\u2018\u00e6\u2020\u00a9;\u00e3\u201a\u00af\u00e3\u0192\u00a9\u00e3\u201a\u00a4\u00e3\u201a\u00a2\u00e3\u0192\u00b3\u00e3\u0192\u02c6\u00e6\u201d\u00af\u00e6\u2030\u2022\u00e3\u0192\u02c6\u00e3\u0192\u00ac\u00e3\u0192\u00bc\u00e3\u0192\u2039\u00e3\u0192\u00b3\u00e3\u201a\u00b0(BPOs\u00e9\u2122\ufffd\u00e5\u00ae\u0161) ;\u00e3\u201a\u00b3\u00e3\u0192\u00bc\u00e3\u0192\u00ab\u00e3\u0192\ufffd\u00e3\u0192\u0192\u00e3\u201a\u00af/\u00e3\u201a\u00a2\u00e3\u201a\u00a6\u00e3\u0192\u02c6\u00e3\u0192\ufffd\u00e3\u201a\u00a6\u00e3\u0192\u00b3\u00e3\u0192\u2030\u00e3\u201a\u00b3\u00e3\u0192\u00bc\u00e3\u0192\u00ab;\u00e3\u201a\u00b7\u00e3\u201a\u00b9\u00e3\u0192\u2020\u00e3\u0192\u00a0\u00e5\ufffd\u0153\u00e6\u00ad\u00a2/\u00e5\u2022\ufffd\u00e9\u00a1\u0152;\u00e3\u0192\u02c6\u00e3\u0192\u00ac\u00e3\u0192\u00bc\u00e3\u0192\u2039\u00e3\u0192\u00b3\u00e3\u201a\u00b0;\u00e3\u0192\u0178\u00e3\u0192\u00bc\u00e3\u0192\u2020\u00e3\u201a\u00a3\u00e3\u0192\u00b3\u00e3\u201a\u00b0;\u00e3\u0192\u00a1\u00e3\u0192\u00b3\u00e3\u201a\u00bf\u00e3\u0192\u00bc/\u00e3\u201a\u00b3\u00e3\u0192\u00bc\u00e3\u0192\ufffd\u00e3\u0192\u00b3\u00e3\u201a\u00b0;\u00e3\u0192\u00aa\u00e3\u201a\u00b5\u00e3\u0192\u00bc\u00e3\u0192\ufffd\u00e3\u201a\u00bf\u00e3\u201a\u00a4\u00e3\u0192\u00a0&\u00e7\u2030\u00b9\u00e5\u02c6\u00a5\u00e3\u0192\u2014\u00e3\u0192\u00ad\u00e3\u201a\u00b8\u00e3\u201a\u00a7\u00e3\u201a\u00af\u00e3\u0192\u02c6\u00e9\u2013\u00a2\u00e9\u20ac\u00a3;\u00e4\u00ba\u02c6\u00e5\u00ae\u0161\u00e5\u2020\u2026(\u00e7\u0178\u00ad\u00e3\ufffd\u201e)\u00e4\u00bc\u2018\u00e6\u2020\u00a9;\u00e4\u00ba\u02c6\u00e5\u00ae\u0161\u00e5\u00a4\u2013\u00e4\u00bc\u2018\u00e6\u2020\u00a9;\u00e4\u00bc\u0161\u00e8\u00ae\u00ae;\u00e5\u2018\u00bc\u00e5\u2021\u00ba\u00e9\u20ac\u0161\u00e8\u00a9\u00b1;\u00e5\u2018\u00bc\u00e5\u2021\u00ba\u00e9\u20ac\u0161\u00e8\u00af\ufffd;\u00e5\u0178\u00b9\u00e8\u00a8\u201c\u00e5\u2026\u00b6\u00e4\u00bb\u2013\u00e5\u201c\u00a1\u00e5\u00b7\u00a5 ;\u00e5\u0178\u00b9\u00e8\u00ae\u00ad\u00e5\u2026\u00b6\u00e4\u00bb\u2013\u00e5\u2018\u02dc\u00e5\u00b7\u00a5;\u00e6\u017d\u00a5\u00e5\ufffd\u2014\u00e5\u0178\u00b9\u00e8\u00a8\u201c ;\u00e6\u017d\u00a5\u00e5\ufffd\u2014\u00e5\u0178\u00b9\u00e8\u00ae\u00ad;\u00e6\u201d\u00af\u00e6\u0152\ufffd\u00e5\u2019\u0152\u00e6\u00b4\u00be\u00e9\ufffd\u00a3;\u00e6\u201d\u00af\u00e6\u0152\ufffd\u00e5\u2019\u0152\u00e6\u00b4\u00be\u00e9\ufffd\u00a3 ;\u00e6\u0153\u0192\u00e8\u00ad\u00b0 ;\u00e7\u2030\u00b9\u00e5\u02c6\u00a5\u00e9\u00a0\u2026\u00e7\u203a\u00ae;\u00e7\u2030\u00b9\u00e5\u02c6\u00ab\u00e9\u00a1\u00b9\u00e7\u203a\u00ae;\u00e7\u00b3\u00bb\u00e7\u00b5\u00b1\u00e6\u2022\u2026\u00e9\u0161\u0153;\u00e7\u00b3\u00bb\u00e7\u00bb\u0178\u00e6\u2022\u2026\u00e9\u0161\u0153;\u00e8\u00a8\u02c6\u00e5\u0160\u0192\u00e4\u00b8\u00ad\u00e5\ufffd\u02c6\u00e9\u00a4\ufffd;\u00e8\u00a8\u02c6\u00e5\u0160\u0192\u00e4\u00b8\u00ad\u00e7\u0178\u00ad\u00e6\u0161\u00ab\u00e4\u00bc\u2018\u00e6\ufffd\u00af;\u00e8\u00a8\u02c6\u00e8\u00b2\u00bb\u00e5\u0178\u00b9\u00e8\u00a8\u201c;\u00e8\u00ae\u00a1\u00e5\u02c6\u2019\u00e4\u00b8\u00ad\u00e5\ufffd\u02c6\u00e9\u00a4\ufffd;\u00e8\u00ae\u00a1\u00e5\u02c6\u2019\u00ef\u00bc\u02c6\u00e7\u0178\u00ad\u00ef\u00bc\u2030\u00e4\u00bc\u2018\u00e6\ufffd\u00af;\u00e8\u00ae\u00a1\u00e8\u00b4\u00b9\u00e5\u0178\u00b9\u00e8\u00ae\u00ad;\u00e9\ufffd\u017e\u00e8\u00a8\u02c6\u00e5\u0160\u0192\u00e4\u00b8\u00ad\u00e4\u00bc\u2018\u00e6\ufffd\u00af ;\u00e9\ufffd\u017e\u00e8\u00ae\u00a1\u00e5\u02c6\u2019\u00e4\u00b8\u00ad\u00e4\u00bc\u2018\u00e6\ufffd\u00af";
        // String.split drops trailing empty pieces but keeps the text of each piece as is, so any
        // spaces around an entry stay part of its reason code.
        String[] rcArr = rc.split(";");
        Collection<Ccm.UserStatus> userStatuses = new ArrayList<Ccm.UserStatus>();
        // The list returned holds MAX_STATUS times the number of split entries; with 14 rounds
        // and, say, 80 entries that is 1120 statuses.
        int MAX_STATUS = 14;

        logger.info("Total String: "+rc.length()*MAX_STATUS);

        // A new Random per call, with no seed given, so each call returns different suffixes and
        // callers cannot rely on a stable set of reason codes.
        final Random rn = new Random();
        // Each reason code is repeated MAX_STATUS times, each with a random numeric suffix
        for (int i=0;i<MAX_STATUS; i++) {
            for (String r : rcArr) {
                // nextInt(100) yields 0 to 99, so the same entry can get the same suffix in two
                // rounds and give duplicate reason codes; entry r with 7 drawn becomes r followed
                // by "7".
                int randomInt = rn.nextInt(100) ;
                // Every generated status uses the fixed status "Busy"; only the reason code
                // differs between entries.
                Ccm.UserStatus us = Ccm.UserStatus.newBuilder().setReasonCode(r + randomInt).setStatus("Busy").build();
                userStatuses.add(us);
            }
        }
        return userStatuses;
    }

    @Override
    protected Collection<Ccm.UserStatus> getUserReadyStatuses() {
        // Collections.EMPTY_LIST is a shared immutable raw list, so a caller that tries to add to
        // the result gets UnsupportedOperationException.
        return Collections.EMPTY_LIST;
    }

    @Override
    protected Collection<Ccm.UserStatus> getUserLogoutStatuses() {
        return Collections.EMPTY_LIST;
    }

    @Override
    protected Collection<Ccm.UserStatus> getUserWrapupStatuses() {
        return Collections.EMPTY_LIST;
    }

    /**
     * A fresh empty builder, so the caller fills in or builds a response with no directory
     * entries.
     */
    @Override
    protected Ccm.CcmResponse.Builder getAgentDirectories(AgentDirectoryParams agentDirectoryParams) {
        return Ccm.CcmResponse.newBuilder();
    }

    /**
     * Every token is rejected for every config, whatever the properties hold.
     */
    @Override
    protected boolean validateConfigProperty(Properties config, String token) {
        return false;
    }

    @Override
    protected String getPhoneSystemDetails() {
        throw new NotImplementedException();
    }

    /**
     * Returns true at once whatever pauseListener is; the listener registered with DemoCallManager
     * stays in place.
     */
    @Override
    protected boolean shutdown(boolean pauseListener) {
        logger.warn("Not implemented yet");
        return true;
    }

    @Override
    protected DebugResult executeDebugCommand(DebugCommand debugCommand) {
        logger.warn("Not implemented yet");
        return null;
    }

    /**
     * An empty JsonObject, so no capability is advertised for the demo PBX.
     */
    @Override
    protected JsonObject getCapabilities() {
        return new JsonObject();
    }

    /**
     * Null-tolerant lookup: a null device, a null detail map or a missing key each give null, not
     * an exception.
     */
    private String getValueFromDeviceMap(Ccm.Device device, String key) {
        return Optional.ofNullable(device).map(Ccm.Device::getDeviceDetailMapMap).map(stringStringMap -> stringStringMap.get(key)).orElse(null);
    }

    /**
     * Normalises the handsetSide detail so DemoCallManager always gets a non-null string; an
     * absent value becomes "".
     */
    private String getHandsetSide(Ccm.Device device) {
        String handsetSide = getValueFromDeviceMap(device, "handsetSide");
        return Optional.ofNullable(handsetSide).orElse("");
    }

    /**
     * Same normalisation as getHandsetSide but for the audioDevice key; a device without that
     * entry yields "".
     */
    private String getAudioDevice(Ccm.Device device) {
        String audioDevice = getValueFromDeviceMap(device, "audioDevice");
        return Optional.ofNullable(audioDevice).orElse("");
    }
}
