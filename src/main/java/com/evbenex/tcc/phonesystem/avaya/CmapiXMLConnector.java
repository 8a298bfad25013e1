package com.evbenex.tcc.phonesystem.avaya;

import com.evbenex.tcc.manager.psevents.AgentStatusEvent;
import com.evbenex.tcc.tfcloud.Ccm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import org.jboss.netty.util.internal.ConcurrentHashMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles agent status command and response to CM
 */
public class CmapiXMLConnector {
    /**
     * The shared pool below is guarded by the class lock in addXMLConnectorMap and
     * getXMLConnector.
     */
    private static final Logger logger = LoggerFactory.getLogger(CmapiXMLConnector.class);
    private static final long sessionCleanupDelay = 60;
    private static CmapiConnectorParameters cmapiSettings;

    /**
     * Message processing
     */
    private final CMApiXmlMessages cmApiXmlMessages;
    private String session_id = null;

    /**
     * network related variables
     */
    private Socket sock;
    private DataInputStream dis;
    private DataOutputStream dos;
    private Thread readerThread;
    private ReaderRunnable readerRunnable;
    /**
     * to make invoke id unique
     */
    private int agentInvokeIDBase = 1001;
    private boolean stopped = false;
    public static Map<String, String> deviceMap = new ConcurrentHashMap();
    private boolean inUse = false;
    private long timestamp = new Date().getTime();
    private boolean error = false;
    /**
     * A connector flagged with an error is dropped only when the pool is next scanned while that
     * connector is not in use.
     */
    private static ArrayList<CmapiXMLConnector> cmapiXMLConnectorList = new ArrayList<CmapiXMLConnector>();
    /**
     * Time limit in milliseconds for collecting all agent state replies in one monitorAgent call.
     * It is compared against elapsed Date milliseconds.
     */
    private static long sTimeout;

    /**
     * setCmapiXMLConnector must be called first, because the message builder and the socket opened
     * in init both read the static settings.
     */
    private CmapiXMLConnector() {
        inUse = false;
        cmApiXmlMessages = new CMApiXmlMessages(cmapiSettings);
        init();
    }

    /**
     * This function tries to allocate CmapiXMLConnector from a list of
     * available connector and returns it
     * if not available, it creates a new
     */
    public static CmapiXMLConnector getCmapiXMLConnector() {
        CmapiXMLConnector cmapiXMLConnector = null;
        // Reuses a free connector that has no error. A new one is opened only when the scan finds
        // none.
        cmapiXMLConnector = getXMLConnector();
        if (cmapiXMLConnector == null) {
            cmapiXMLConnector = new CmapiXMLConnector();
            addXMLConnectorMap(cmapiXMLConnector);
        }
        cmapiXMLConnector.inUse = true;
        logger.info("getCmapiXMLConnector returnning " + "index " + cmapiXMLConnector.timestamp);
        return cmapiXMLConnector;
    }

    /**
     * New connector is added to the connector list
     */
    public synchronized static void addXMLConnectorMap(CmapiXMLConnector cmapiXMLConnector) {
        logger.info("addXMLConnectorMap index " + cmapiXMLConnector.timestamp);
        cmapiXMLConnectorList.add(cmapiXMLConnector);
    }

    public static void releaseXMLConnectorMap(CmapiXMLConnector cmapiXMLConnector) {
        // Only clears the flag. The socket stays open so the next getCmapiXMLConnector call can
        // reuse this connector.
        cmapiXMLConnector.inUse = false;
    }

    /**
     * return XML connector from the list of connector,
     * Only allocate connector which is available and has no error
     */
    private synchronized static CmapiXMLConnector getXMLConnector() {
        Iterator<CmapiXMLConnector> it = cmapiXMLConnectorList.iterator();
        while(it.hasNext()) {
            CmapiXMLConnector cmapiXMLConnector = it.next();
            // Busy connectors are skipped even if they have an error, so a connector is never
            // removed while a caller still holds it.
            if(cmapiXMLConnector.inUse == false) {
                if(cmapiXMLConnector.error) {
                    logger.info("CmapiXMLConnector has error, remove it " + cmapiXMLConnector.getTimestamp()
                    + ", cmapiXMLConnectorList.size " + cmapiXMLConnectorList.size());
                    //remove error connector from list
                    it.remove();
                    logger.info("cmapiXMLConnectorList.size after remove " + cmapiXMLConnectorList.size());
                } else {
                    // Claimed inside the class lock, so two callers scanning at once cannot get
                    // the same connector.
                    cmapiXMLConnector.inUse = true;
                    return cmapiXMLConnector;
                }
            }
        }
        return null;
    }

    public static void setCmapiXMLConnector(CmapiConnectorParameters cmapiConnectorParameters,
                                            long pollingStartTimeout) {
        cmapiSettings = cmapiConnectorParameters;
        sTimeout = pollingStartTimeout;
    }

    /**
     * Initialize socket connection to CM, create reading and response thread
     */
    public void init() {
        try {
            //connect to CM server
            sock = new Socket(cmapiSettings.getCmIp(), cmapiSettings.getCmPort());
            sock.setKeepAlive(true);
            //get output stream and add it to data output object
            OutputStream os = sock.getOutputStream();
            dos = new DataOutputStream(os);
            InputStream is = sock.getInputStream();
            //get input stream and get response to message
            dis = new DataInputStream(is);
            //Inner class
            //keeps reading CM responses
            //takes the responses and puts them in a map
            readerRunnable = new ReaderRunnable(dis);
            // The reader must be running before startApp, because readResponse only polls the map
            // this thread fills.
            readerThread = new Thread(readerRunnable);
            readerThread.setDaemon(true);
            readerThread.start();
            //this value will be incremented when an agent state request is sent.
            agentInvokeIDBase = 1000;
            //start application session
            startApp();
            // Reached only if starting the session did not throw. On failure, error is set so the
            // pool drops this connector when it is next free.
            stopped = false;
        } catch (Exception e) {
            error = true;
            cleanUp();
            logger.error("error starting cmapi connector reason :", e);
        }
    }

    /**
     * When XML client connect to a server it has to initiate session and get session id
     * This function send start session id and gets session Id from the response
     */
    public void startApp() throws Exception {
        // Fixed four-character ids below 1000 keep session messages apart from agent request ids,
        // which start at 1000.
        String mesg_id = "0001";
        String request = cmApiXmlMessages.getStartAppSession();
        sendRequest(dos, request, mesg_id);
        String response = readResponse(mesg_id, 5);
        session_id = cmApiXmlMessages.parseSessionId(response);
        if(session_id != null) {
            logger.info("Session established " + session_id);
        }
    }

    /**
     * Gets Status for all the users into agentStatusList
     */
    public List<AgentStatusEvent> monitorAgent(List<Ccm.User>users) {
        logger.info("Timestamp " + new Date().getTime());
        logger.info("agentInvokeIDBase " + agentInvokeIDBase);
        Date start = new Date();
        // Each user gets a consecutive invoke id from the base. With base 1000 and three users the
        // ids are 1000, 1001 and 1002, and the map key i points back to the user's slot in
        // agentStatusList.
        int invokeID = agentInvokeIDBase;
        List<AgentStatusEvent> agentStatusList = new ArrayList<AgentStatusEvent>();
        try {
            Map<Integer, Integer> ids = new HashMap<Integer, Integer>();
            //send request to get agent state
            for (int i = 0; i < users.size(); i++) {
                sendRequest(dos, cmApiXmlMessages.getAgentState(users.get(i).getId()), invokeID + "");
                //Creating a List of Agent event objects...not really agent events, they occur after an action is taken
                AgentStatusEvent ae = new AgentStatusEvent(users.get(i), null);
                //Add the object to the event List, later on this will have the status in it
                agentStatusList.add(ae);
                ids.put(i, invokeID);
                invokeID++;
            }
            logger.info("sending request took " + (new Date().getTime() - start.getTime()) + "ms");
            invokeID = agentInvokeIDBase;
            String agentState = "";
            long responseStart = new Date().getTime();
            Thread.sleep(10);
            // Entries leave the map only as replies arrive, so ids that are never answered keep
            // this loop going until the sTimeout check.
            while (!ids.isEmpty()) {
                Iterator<Map.Entry<Integer, Integer>> it = ids.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Integer, Integer> entry = it.next();
                    //get response for this invoke id, if already received
                    String agentStatusResponse = readResponseNoWait(entry.getValue() + "");
                    if(agentStatusResponse != null) {
                        //parse agent state from response
                        agentState = cmApiXmlMessages.parseAgentState(agentStatusResponse);
                        logger.debug(
                                "got response for index {}  invoke id{} response {}", entry.getKey(),
                                entry.getValue(), agentStatusResponse);
                        logger.info(
                                "got response for index {}  invoke id{} Agent state {}", entry.getKey(),
                                entry.getValue(), agentState);
                        //agent state is set in corresponding AgentStatusEvent object
                        agentStatusList.get(entry.getKey()).setStatus(agentState);
                        //response received, remove from map
                        it.remove();
                    }
                }
                // On timeout, statuses not yet received stay unset in the returned list, and the
                // connector is closed and flagged so the pool discards it.
                if((new Date().getTime() - responseStart) > sTimeout) {
                    logger.warn("monitor agent is taking more than {} ms, probably server is not responding, "
                        + "set error flag and returnning current list {}",sTimeout, agentStatusList);
                    error = true;
                    //flag the timeout for the pollers
                    SimplePoll.timeoutflag = true;
                    cleanUp();
                    return agentStatusList;
                }
                logger.info("waiting status for {}:", ids);
                Thread.sleep(10);
            }
            // The next call starts past the last id used. With base 1000 and three users the next
            // base is 1004.
            agentInvokeIDBase = agentInvokeIDBase + users.size() + 1;
            Date end = new Date();
            logger.info(" agent status took " + (end.getTime() - start.getTime()) + "ms");
        } catch (Exception e) {
            error = true;
            cleanUp();
            logger.error("error getting agent status ", e);
        }
        return agentStatusList;
    }

    public void cleanUp() {
        try {
            // The stop request is sent only for a started session, and waits up to 2 seconds for
            // its reply.
            if(session_id != null) {
                String request = cmApiXmlMessages.getStopAppSession();
                String mesg_id = "0007";
                sendRequest(dos, request, mesg_id);
                readResponse(mesg_id, 2);
            }
            if(readerThread.isAlive()) {
                // Stops the reader loop after its current pass. The streams close right after, so
                // a read in progress may throw and is only printed.
                readerRunnable.allDone = true;
            }
            dos.close();
            dis.close();
            sock.close();
        } catch (Exception e) {
            logger.error("Exception caught during cleanUp: ", e);
        }
        // Set even when closing fails, so isValid reports false and reset will reconnect.
        stopped = true;
    }

    /**
     * Sends a request framed by an 8 byte header: version (short, 0),
     * length of the entire packet (short) and the 4 character invoke id
     * used to match the response to the query.
     */
    private void sendRequest(DataOutputStream dos, String request, String invokeID) throws Exception {
        logger.info("\nREQUEST (" + invokeID + "): " + request);
        // The length counts the whole frame, so a 100-character request is sent with length 108.
        // The invoke id must be exactly 4 bytes, since the reader always reads 4.
        dos.writeShort(0);
        dos.writeShort(request.length() + 8);
        dos.write(invokeID.getBytes());
        //header bytes, only used for logging
        short version = 0;
        short messageType = 812;

        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.putShort(version);
        buffer.putShort(messageType);
        buffer.put(invokeID.getBytes());
        logger.info(DatatypeConverter.printHexBinary(buffer.array()));
        logger.info("request.length=" + request.length());
        dos.write(request.getBytes());
        dos.flush();
    }

    private String readResponse(String invokeId, long timeToWait) throws InterruptedException {
        String response = null;
        // Polls every 10 ms for up to timeToWait seconds. A value of 5 gives at most 500 checks,
        // with progress logged once per second.
        for (long i = 0; (i < 1000 * timeToWait) && (response == null); i += 10) {
            synchronized (readerRunnable.responseMap) {
                // The entry is read, not removed, so it stays in the map.
                response = readerRunnable.responseMap.get(invokeId);
            }
            Thread.sleep(10);
            if(i % 1000 == 0) {
                logger.info("invokeId " + invokeId + "Waiting for response: " + i / 1000 + " secs");
            }
        }
        if(response == null) {
            logger.error("Timed out waiting for response");
        }
        return response;
    }

    private String readResponseNoWait(String invokeId) throws InterruptedException {
        String response = null;
        synchronized (readerRunnable.responseMap) {
            // Removes the entry so that, after invoke ids wrap around, a later request with the
            // same id does not pick up this old reply.
            response = readerRunnable.responseMap.remove(invokeId);
        }
        return response;
    }

    /**
     * Parse response upon receiving from CM
     */
    private class ReaderRunnable implements Runnable {
        DataInputStream dis;
        boolean allDone = false;
        //Gets the response out of the input stream and puts into a map
        HashMap<String, String> responseMap;

        public ReaderRunnable(DataInputStream inputStream) {
            dis = inputStream;
            responseMap = new HashMap<String, String>();
        }

        public void run() {
            String response = null;
            while (!allDone) {
                try {
                    // Reads only while bytes are available and otherwise sleeps 10 ms, so the loop
                    // can notice allDone between frames.
                    while (dis.available() > 0) {
                        int version = dis.readShort();
                        int length = dis.readShort();
                        byte invokeID[] = new byte[4];
                        dis.readFully(invokeID);
                        // The length field includes the 8-byte header, so the payload is length
                        // minus 8 bytes.
                        byte payload[] = new byte[length - 8];
                        dis.readFully(payload);
                        response = new String(payload);
                        logger.info("VERSION: " + version);
                        logger.info("LENGTH: " + length);
                        logger.info("INVOKE ID: " + new String(invokeID));
                        logger.info("XML PAYLOAD LENGTH: " + response.length());
                        logger.debug("RESPONSE: " + response);
                        logger.info("========================================");
                        synchronized (responseMap) {
                            // Keyed by the 4-character invoke id. A newer reply with the same id
                            // replaces an unread one.
                            responseMap.put(new String(invokeID), response);
                        }
                    }
                    Thread.sleep(10);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns whether the connector is not stopped and its socket is
     * still open and connected.
     */
    public boolean isValid() {
        return !stopped && !sock.isClosed() && sock.isConnected();
    }

    /**
     * Verifies the connector and reinits the connection if it is not valid.
     */
    public void reset() {
        if(isValid()) {
            //wrap the invoke id base around
            if(this.agentInvokeIDBase >= 9000) {
                this.agentInvokeIDBase = 1000;
            }
        } else {
                // Reconnects on the same object. A failed reconnect sets error, so the pool drops
                // this connector once it is released.
                init();
        }
    }

    public List<AgentStatusEvent> getStatus(List<Ccm.User> users) {
        return monitorAgent(users);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
