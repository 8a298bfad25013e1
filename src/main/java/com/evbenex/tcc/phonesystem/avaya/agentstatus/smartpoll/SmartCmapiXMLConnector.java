/*
 * Maintains one TCP connection and application session to a CM API XML endpoint and uses it to
 * request agent states. Requests are framed with two shorts and a four-character invoke id. A
 * daemon reader thread stores replies by invoke id, notifies the worker notifier, and turns agent
 * state replies into login, logout and status events while moving agents between poll priorities.
 * Sending, session refresh and reconnect all hold one class-wide lock. A failed send or an invalid
 * session leads to cleanup, a five second pause and a fresh connection and session.
 */
package com.evbenex.tcc.phonesystem.avaya.agentstatus.smartpoll;

import com.evbenex.tcc.TccStatus;
import com.evbenex.tcc.manager.AgentStatusType;
import com.evbenex.tcc.manager.psevents.AgentActionEvent;
import com.evbenex.tcc.manager.psevents.AgentStatusEvent;
import com.evbenex.tcc.phonesystem.PSEventListener;
import com.evbenex.tcc.phonesystem.StatusReasonCodePair;
import com.evbenex.tcc.phonesystem.avaya.CMApiXmlMessages;
import com.evbenex.tcc.phonesystem.avaya.CmapiConnectorParameters;
import com.evbenex.tcc.phonesystem.avaya.agentstatus.AgentStatusPollPriorityModifier;
import com.evbenex.tcc.phonesystem.avaya.agentstatus.AvayaStatusMapping;
import com.evbenex.tcc.phonesystem.cache.AgentStatusCacheEvent;
import com.evbenex.tcc.phonesystem.cache.PSCache;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmartCmapiXMLConnector {
    private static final Logger logger = LoggerFactory.getLogger(SmartCmapiXMLConnector.class);
    /**
     * The lock is static, so every connector instance serializes its session work through it. It
     * must be reentrant because refreshSession and sendGetAgentStateRequest call restoreConnection
     * while already holding it.
     */
    private static final ReentrantLock aesSessionLock = new ReentrantLock();

    /**
     * Set by startSession, and stays null when the session reply cannot be parsed.
     */
    private String session_id = null;
    private Socket sock;
    private DataInputStream dis;
    private DataOutputStream dos;
    private Thread readerThread;
    private ReaderRunnable readerRunnable;
    /**
     * Set by the reader thread on an invalidSessionID reply, so the next agent state send
     * reconnects first. startSession clears it.
     */
    private boolean createNewSession = false;
    /**
     * init resets this to 1000, so the first id issued after connecting is 1001.
     */
    private int agentInvokeIDBase = 1001;
    /**
     * Used only by processAgentStateResponse on the reader thread, to detect changes per agent.
     */
    private final Map<String, StatusReasonCodePair> lastAgentStatus = new HashMap<>();
    private final PSEventListener psEventListener;
    /**
     * Written by senders and read by the reader thread. Entries are overwritten when ids wrap, and
     * no shown code removes them.
     */
    private final Map<Integer, String> invokeIdAgentId = new HashMap<>();
    private final WorkFinishedNotifier workFinishedNotifier;
    private final AvayaStatusMapping statusMapping = new AvayaStatusMapping();
    private final AgentStatusPollPriorityModifier agentStatusPollPriorityModifier;
    private final CMApiXmlMessages cmApiXmlMessages;
    private final PSCache cache;
    private final CmapiConnectorParameters cmapiConnectorParameters;

    public SmartCmapiXMLConnector(WorkFinishedNotifier workFinishedNotifier, AgentStatusPollPriorityModifier agentStatusPollPriorityModifier, CmapiConnectorParameters cmapiConnectorParameters) {
        this.psEventListener = cmapiConnectorParameters.getPsEventListener();
        this.cache = cmapiConnectorParameters.getPsCache();
        this.cmapiConnectorParameters = cmapiConnectorParameters;
        this.cmApiXmlMessages = new CMApiXmlMessages(cmapiConnectorParameters);
        this.workFinishedNotifier = workFinishedNotifier;
        this.agentStatusPollPriorityModifier = agentStatusPollPriorityModifier;
        // The constructor connects immediately under the lock. Failures are logged and cleaned up
        // rather than thrown, which leaves the connector without a session.
        try {
            aesSessionLock.lock();
            init();
        } finally {
            aesSessionLock.unlock();
        }
    }

    /**
     * The reader thread must start before startSession, because startSession waits for its reply
     * to appear in the reader's map.
     */
    private void init() {
        try {
            sock = new Socket(cmapiConnectorParameters.getCmIp(), cmapiConnectorParameters.getCmPort());
            sock.setKeepAlive(true);
            OutputStream os = sock.getOutputStream();
            dos = new DataOutputStream(os);
            InputStream is = sock.getInputStream();
            dis = new DataInputStream(is);
            readerRunnable = new ReaderRunnable(dis);
            readerThread = new Thread(readerRunnable);
            readerThread.setDaemon(true);
            readerThread.start();
            agentInvokeIDBase = 1000;
            boolean refreshResult = startSession();
            // A failed session start closes the socket and stops the reader. Nothing retries here;
            // a later failed send or refresh calls restoreConnection.
            if (!refreshResult) {
                logger.error("Refreshing session failed - doing a cleanup");
                cleanUp();
            }
        } catch (Exception e) {
            logger.error("error starting cmapi connector reason :", e);
            cleanUp();
        }
    }

    public void refreshSession() {
        try {
            aesSessionLock.lock();
            // Fixed invoke id 0002 keeps refresh replies apart from 0001, used for session start,
            // and from agent state ids.
            String request = cmApiXmlMessages.getRefreshSessionMessage(session_id);
            logger.debug("Sending request for Refresh session: {}", request);
            if (readerRunnable != null) {
                // Removing any earlier refresh reply stops readResponse from returning a stale
                // one.
                readerRunnable.responseMap.remove("0002");
            }
            boolean status = sendRequest(dos, request, "0002");
            if (status) {
                String response = readResponse("0002", 5);
                logger.info("AES Response to refresh Session request: {}", response);
                // Success is judged only by the positive response element name appearing in the
                // text. A timeout gives null, which StringUtils.contains treats as not found.
                if (StringUtils.contains(response, "ResetApplicationSessionTimerPosResponse")) {
                    logger.info("Session: {} has been refreshed.", session_id);
                    TccStatus.status = TccStatus.Status.ACTIVE;
                } else {
                    logger.warn("Session: {} failed to refresh.", session_id);
                    TccStatus.status = TccStatus.Status.RED;
                }
            } else {
                // A failed write means the connection is unusable, so a full reconnect follows
                // while the lock is still held.
                TccStatus.status = TccStatus.Status.RED;
                logger.info("Connection dropped, Creating new connection and session");
                restoreConnection();
            }
        } catch (Exception e) {
            logger.error("Failed to refresh AES Session. This will cause AES session to drop after session timeout.", e);
        }
        finally {
            aesSessionLock.unlock();
        }
    }

    /**
     * Sends the start request with invoke id 0001 and waits up to 5 seconds. It returns true only
     * when a session id is parsed, and sets the global status either way.
     */
    private boolean startSession() {
        String invokeID = "0001";
        String request = cmApiXmlMessages.getStartAppSession();
        boolean sendResult = sendRequest(dos, request, invokeID);
        if (!sendResult) {
            logger.error("Sending start session request failed");
            TccStatus.status = TccStatus.Status.RED;
            return false;
        }

        String response = readResponse(invokeID, 5);
        if (response == null) {
            logger.error("There was no response for start session request");
            TccStatus.status = TccStatus.Status.RED;
            return false;
        }

        session_id = cmApiXmlMessages.parseSessionId(response);
        if (session_id != null) {
            logger.info("Session established " + session_id);
            createNewSession = false;
            TccStatus.status = TccStatus.Status.ACTIVE;
            return true;
        } else {
            logger.error("Session not established: {}", response);
            TccStatus.status = TccStatus.Status.RED;
            return false;
        }
    }

    /**
     * Wrapping before 9000 keeps ids at four digits, matching the four-byte field the reader reads
     * back; 8999 is followed by 1001.
     */
    public int getInvokeId() {
        agentInvokeIDBase++;
        if (agentInvokeIDBase >= 9000) {
            agentInvokeIDBase = 1001;
        }
        return agentInvokeIDBase;
    }

    public void sendGetAgentStateRequest(int invokeId, String agentId) {
        try {
            logger.trace("Acquiring lock to send XML data for thread id: {}", Thread.currentThread().getId());
            aesSessionLock.lock();
            logger.trace("Lock acquired to send XML data for thread id: {}", Thread.currentThread().getId());
            if (createNewSession) {
                logger.info("Session ended, Creating new connection and session");
                restoreConnection();
            }
            // The mapping is recorded before sending, so the reader can match a reply that arrives
            // immediately.
            invokeIdAgentId.put(invokeId, agentId);
            boolean sendResult = sendRequest(dos, cmApiXmlMessages.getAgentState(agentId), invokeId + "");
            // After a failed write the connection is rebuilt, but this request is not sent again.
            if (!sendResult) {
                logger.info("Connection dropped, Creating new connection and session");
                restoreConnection();
            }
        } finally {
            logger.trace("Releasing lock after sending data for thread id: {}", Thread.currentThread().getId());
            aesSessionLock.unlock();
            logger.trace("Lock released after sending data for thread id: {}", Thread.currentThread().getId());
        }
    }

    /**
     * Stops the reader loop, then closes the streams and the socket. Each close is attempted even
     * if an earlier one fails.
     */
    void cleanUp() {
        if (readerRunnable != null) {
            readerRunnable.stop();
        }
        tryToCloseCloseable(dos);
        tryToCloseCloseable(dis);
        tryToCloseCloseable(sock);
    }

    public void restoreConnection() {
        try {
            aesSessionLock.lock();
            logger.info("Restoring connection - cleanUp");
            cleanUp();
            Thread.sleep(5000);
        } catch (InterruptedException interruptedException) {
            logger.error("Error sleeping :", interruptedException);
        } finally {
            logger.info("Restoring connection - init");
            // init runs in finally, so an interrupted 5 second pause still leads to a reconnect.
            init();
            logger.info("Restoring connection - finished");
            aesSessionLock.unlock();
        }
    }

    private void tryToCloseCloseable(Closeable closable) {
        try {
            closable.close();
        } catch (Exception exception) {
            logger.error("Exception during closing resource: ", exception);
        }
    }

    /**
     * Frame layout is a zero short, a short with body length plus 8, the invoke id bytes, then the
     * body. The 8 covers the two shorts and the four-byte id. Example: a 100-character request
     * with id "1001" writes 0, 108, "1001" and then 100 bytes. The length matches the bytes only
     * when each character encodes to one byte.
     */
    private boolean sendRequest(DataOutputStream dos, String request, String invokeID) {
        boolean isSuccessful = false;
        try {
            dos.writeShort(0);
            dos.writeShort(request.length() + 8);
            dos.write(invokeID.getBytes());
            dos.write(request.getBytes());
            dos.flush();
            isSuccessful = true;
        } catch (Exception exception) {
            logger.error("Exception in sendRequest", exception);
        }
        return isSuccessful;
    }

    /**
     * Checks the reader's map every 10 ms for up to timeToWait seconds, which is 500 checks for 5.
     * The reply stays in the map after it is read.
     */
    private String readResponse(String invokeId, long timeToWait) {
        String response = null;
        // Wait up to timeToWait seconds for a response to the request
        for (long i = 0; i < timeToWait * 1000; i = i + 10) {
            response = readerRunnable.responseMap.get(invokeId);
            if (response != null) {
                break;
            } else {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ex) {
                    logger.error("readResponse: Error sleeping", ex);
                }
                // i counts milliseconds, so progress is logged at 0, 1, 2 and so on seconds.
                if (i % 1000 == 0) {
                    logger.info("invokeId " + invokeId + "Waiting for response: " + i / 1000 + " secs");
                }
            }
        }
        if (response == null) {
            logger.error("Timed out waiting for response");
        }
        return response;
    }

    public class ReaderRunnable implements Runnable {
        private final DataInputStream dis;
        private boolean allDone = false;
        /**
         * Replies are keyed by the four-character invoke id text and read by readResponse on other
         * threads.
         */
        private final Map<String, String> responseMap = new ConcurrentHashMap<>();

        public ReaderRunnable(DataInputStream inputStream) {
            this.dis = inputStream;
        }

        @Override
        public void run() {
            while (!allDone) {
                try {
                    // Reads whole frames back to back. readFully blocks until the rest of a frame
                    // arrives.
                    while (dis.available() > 0) {
                        dis.readShort(); // leading header field, not used
                        int length = dis.readShort();
                        byte[] invokeID = new byte[4];
                        dis.readFully(invokeID);
                        // The length field counts the whole frame, so the body is length minus the
                        // 8 header bytes, mirroring sendRequest.
                        byte[] byteArray = new byte[length - 8];
                        dis.readFully(byteArray);
                        String response = new String(byteArray);
                        responseMap.put(new String(invokeID), response);

                        // The session ids 0001 and 0002 parse to 1 and 2, outside the 1001 to 8999
                        // range that getInvokeId hands out.
                        int invokeIDInt = Integer.parseInt(new String(invokeID));

                        // The notifier is called for every reply, including session replies.
                        workFinishedNotifier.onWorkFinished(invokeIDInt);

                        if (invokeIdAgentId.containsKey(invokeIDInt)) {
                            processAgentStateResponse(response, invokeIdAgentId.get(invokeIDInt));
                        } else {
                            logger.info(response);
                        }
                    }
                } catch (Exception e) {
                    logger.error("Error reading response from CM api: ", e);
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    logger.error("Error waiting");
                }
            }
        }

        public void stop() {
            allDone = true;
        }
    }

    /**
     * Events and priority moves fire only when the state or reason code differs from the last pair
     * stored for the agent.
     */
    private void processAgentStateResponse(String response, String agentId) {
        String agentState = cmApiXmlMessages.parseAgentState(response);
        // A reply without a state either schedules a new session or removes the agent from
        // polling; any other error is only logged. In all these cases lastAgentStatus is left
        // unchanged.
        if (agentState == null) {
            if (response.contains("invalidSessionID")) {
                logger.info("invalidSessionID: {}, will create a new one", response);
                createNewSession = true;
            } else if (response.contains("invalidDeviceID")) {
                logger.info("invalidDeviceID: {}, removing agent from the monitoring list", agentId);
                agentStatusPollPriorityModifier.deleteAgent(agentId);
            }
            logger.warn("Agent: {} status response error: {}", agentId, response);
            return;
        }

        String reasonCode = cmApiXmlMessages.parseAgentReasonCode(response);
        StatusReasonCodePair currentStatus = new StatusReasonCodePair(agentState, reasonCode);
        StatusReasonCodePair lastStatus = lastAgentStatus.get(agentId);

        if (lastStatus == null || !lastStatus.equals(currentStatus)) {
            String extension = cache.getExtensionByUsername(agentId);

            // A change from unknown or agentNull to any other state counts as a login and raises
            // the poll priority. A change into agentNull from anything else is a logout, so a
            // first reply of agentNull also sends a logout event.
            if (!agentState.equals("agentNull") && (lastStatus == null || lastStatus.getStatus().equals("agentNull"))) {
                agentStatusPollPriorityModifier.moveToHighPriority(agentId);
                // The event carries the extension only when the cache maps the agent to one.
                if(extension != null) {
                    psEventListener.handleEvent(AgentActionEvent.buildLoginSuccessEvent(agentId, extension));
                } else {
                    psEventListener.handleEvent(AgentActionEvent.buildLoginSuccessEvent(agentId));
                }
            } else if (agentState.equals("agentNull") && (lastStatus == null || !lastStatus.getStatus().equals("agentNull"))) {
                agentStatusPollPriorityModifier.moveToLowPriority(agentId);
                if(extension != null) {
                    psEventListener.handleEvent(AgentActionEvent.buildLogoutSuccessEvent(agentId, extension));
                } else {
                    psEventListener.handleEvent(AgentActionEvent.buildLogoutSuccessEvent(agentId));
                }
            }

            // The pair is stored before the status mapping, so the same state and reason arriving
            // again are ignored.
            lastAgentStatus.put(agentId, currentStatus);

            // Only the BUSY mapped status carries a reason, taken from the cache or else the raw
            // code; all other statuses send null.
            StatusReasonCodePair tenfoldStatus = statusMapping.getTenfoldStatus(agentState);
            String reason = null;
            if (tenfoldStatus.getStatus().equals(AgentStatusType.BUSY.getName())) {
                reason = cache.getReasonByReasonCode(reasonCode);
                if (reason == null) {
                    reason = reasonCode;
                }
            }

            // The cache is updated before the listener receives the event.
            cache.handleCacheEvent(new AgentStatusCacheEvent(agentId, tenfoldStatus.getStatus(), reason));
            psEventListener.handleEvent(new AgentStatusEvent(agentId, tenfoldStatus.getStatus(), reason));
        }}
}
