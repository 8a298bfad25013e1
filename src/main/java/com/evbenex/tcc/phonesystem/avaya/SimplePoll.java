/*
 * Polls agent status on an Avaya phone system in a background loop and turns status changes into
 * events for a listener. getInstance reads the poll settings from Properties into static fields
 * and creates one shared instance, and initialize starts run on a new thread. Each cycle, run
 * syncs the tracked extensions with the adapter's extension lists, sending login and logout
 * events. It then splits them into on-call and not-on-call maps, submits batches of
 * AgentStatusCallable to two fixed pools, and collects the results into extensionStatus, sending
 * an event only when a status changes. A timeout during collection lowers a load percentage that,
 * with autoload on, scales the thread count down; cycles without a timeout raise it again.
 */
package com.evbenex.tcc.phonesystem.avaya;

import com.evbenex.tcc.manager.psevents.AgentActionEvent;
import com.evbenex.tcc.manager.psevents.AgentStatusEvent;
import com.evbenex.tcc.phonesystem.PSEvent;
import com.evbenex.tcc.phonesystem.PSEventListener;
import com.evbenex.tcc.phonesystem.PSStatusMapping;
import com.evbenex.tcc.phonesystem.StatusReasonCodePair;
import com.evbenex.tcc.phonesystem.avaya.agentstatus.AvayaStatusMapping;
import com.evbenex.tcc.phonesystem.avaya.agentstatus.PollAlgorithm;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimplePoll implements Runnable, PollAlgorithm {

    private static final Logger logger = LoggerFactory.getLogger(SimplePoll.class);
    /**
     * Property keys read by getInstance, which supplies a default when a key is absent. Values are
     * trimmed and parsed, so a non-numeric value makes getInstance throw.
     */
    private static final String PROP_FILE_AGENT_STATUS_Monitoring_Thread = "avayaaes.agentstatus.monitoring.thread";
    private static final String PROP_FILE_AGENT_STATUS_Monitoring_Pause = "avayaaes.agentstatus.monitoring.pause";
    private static final String PROP_FILE_AGENT_STATUS_Monitoring_Timeout = "avayaaes.agentstatus.request.timeout";
    private static final String PROP_FILE_AGENT_STATUS_Monitoring_Autoload = "avayaaes.agentstatus.request.autoload";

    private static String PROP_FILE_AGENT_STATUS_ONCALL_FREQUENCY = "avayaaes.agentstatus.afterchange.frequency";
    private static String PROP_FILE_AGENT_DEFAULT_FREQUENCY = "avayaaes.agentstatus.afterchange.frequency";
    private static String PROP_FILE_AGENT_MONITOR_ALL = "avayaaes.agentstatus.monitor.all";
    private static String PROP_FILE_AGENT_BATCH_SIZE = "avayaaes.agentstatus.monitoring.batchsize";

    /**
     * Starting values only; getInstance overwrites all of these from the configuration with its
     * own defaults, for example 1000 ms for the two frequencies rather than the 3000 shown here.
     */
    private static boolean agentStatesMonitorAll = true;
    private static int agentStatesMonitoringThread = 40;
    private static long agentStatesMonitoringPause = 10000;
    private static long agentStatesMonitoringTimeout = 5000;
    private static int agentStatesBatchSize = 10;

    private static boolean agentStatesAutoLoad = false;
    /**
     * Minimum time in milliseconds between two polls of the on-call group; run compares it with
     * the time that group was last submitted.
     */
    public static long agentStatusOnCallFrequency = 3000;
    public static long agentStatusDefaultFrequency = 3000;

    /**
     * Created on the first getInstance call and returned by every later one; later calls still
     * reapply the configuration to the static fields.
     */
    private static SimplePoll myAgentEventMonitor = null;
    /**
     * Extension number to last known status string. A newly seen extension starts as "" so its
     * first real status counts as a change; entries are added and removed only in
     * prepareAgentStatusList and updated in processAgentStatusResponse.
     */
    private static Map<String, String> extensionStatus = null;
    /**
     * Rebuilt by run at the start of every cycle from extensionStatus, so they hold only that
     * cycle's grouping.
     */
    private static Map<String, String> notOnCallAgents = new ConcurrentHashMap<String, String>();
    private static Map<String, String> onCallAgents = new ConcurrentHashMap<String, String>();

    private static PSEventListener listener;
    /**
     * Copied from the configuration by getInstance; run reads numberOfThreads, and
     * timePauseDefault is the wait after a failed cycle.
     */
    private static int numberOfThreads = 40;
    private static long timePauseOnCall = 5000;
    private static long timePauseDefault = 5000;
    /**
     * Set by run while the loop is active so a second run call returns at once; cleared only when
     * the loop exits after an interrupt.
     */
    private static boolean ifRunning = false;

    //================private static to handling auto-load==============
    private static boolean autoload = false;
    /**
     * Kept between 50 and 100 by reduceLoad and increaseLoad; getNumberOfThread applies it only
     * while autoload is true.
     */
    private static int currentload = 100; //percentage of maximum setting before auto reduce load
    /**
     * Set by run when collecting futures takes over 60 seconds; cleared at the start of each
     * cycle.
     */
    public static boolean timeoutflag = false;
    /**
     * Time of the last load change; increaseLoad and reduceLoad both use it to space changes
     * apart, and null means no change has happened yet.
     */
    private static Date loadChangeTS = null;

    //===========================================================

    private static PSStatusMapping statusMapping = new AvayaStatusMapping();

    private AvayaAdapter avayaAdapter = null;

    /**
     * Private so instances come only through getInstance. It replaces the shared maps, dropping
     * any status tracked earlier, and takes from the adapter the listener that handleEvent sends
     * to.
     */
    private SimplePoll(AvayaAdapter avayaAdapter) {
        logger.info("Initializing AgentEventMonitor");
        extensionStatus = new ConcurrentHashMap<>();
        onCallAgents = new ConcurrentHashMap<>();
        notOnCallAgents = new ConcurrentHashMap<>();
        this.avayaAdapter = avayaAdapter;
        this.listener = avayaAdapter.getEventListener();
    }

    /**
     * Configuration is applied on every call, even when the instance already exists. The callable
     * and the XML connector receive the adapter, the connection parameters and the request timeout
     * before the instance is returned. A missing key falls back to its default string; a malformed
     * number throws NumberFormatException.
     */
    public static SimplePoll getInstance(AvayaAdapter avayaAdapter, Properties config,
                                         CmapiConnectorParameters cmapiConnectorParameters) {

        agentStatusOnCallFrequency = Long.parseLong(config.getProperty(PROP_FILE_AGENT_STATUS_ONCALL_FREQUENCY, "1000").trim());
        agentStatusDefaultFrequency = Long.parseLong(config.getProperty(PROP_FILE_AGENT_DEFAULT_FREQUENCY, "1000").trim());
        agentStatesMonitoringThread = Integer.parseInt(config.getProperty(PROP_FILE_AGENT_STATUS_Monitoring_Thread, "40").trim());
        agentStatesMonitoringPause = Long.parseLong(config.getProperty(PROP_FILE_AGENT_STATUS_Monitoring_Pause, "10000").trim());
        agentStatesMonitoringTimeout = Long.parseLong(config.getProperty(PROP_FILE_AGENT_STATUS_Monitoring_Timeout, "5000").trim());

        agentStatesMonitorAll = Boolean.parseBoolean(config.getProperty(PROP_FILE_AGENT_MONITOR_ALL, "true").trim());
        agentStatesBatchSize = Integer.parseInt(config.getProperty(PROP_FILE_AGENT_BATCH_SIZE, "10").trim());

        agentStatesAutoLoad = Boolean.parseBoolean(config.getProperty(PROP_FILE_AGENT_STATUS_Monitoring_Autoload, "false").trim());


        logger.debug("agentStatesMonitoringThread: " + agentStatesMonitoringThread);
        logger.debug("agentStatesMonitoringPause: " + agentStatesMonitoringPause);


        logger.debug("AgentEventMonitor getInstance threadsCount[" + agentStatesMonitoringThread + "]\t"
                + "timePauseOnCall[" + agentStatusOnCallFrequency + "]");

        if (myAgentEventMonitor == null) {
            myAgentEventMonitor = new SimplePoll(avayaAdapter);
        }

        AgentStatusCallable.setAvayaAdapter(avayaAdapter);

        numberOfThreads = agentStatesMonitoringThread;
        timePauseOnCall = agentStatusOnCallFrequency;
        timePauseDefault = agentStatusDefaultFrequency;
        autoload = agentStatesAutoLoad;
        CmapiXMLConnector.setCmapiXMLConnector(cmapiConnectorParameters, getAgentStatesMonitoringTimeout());
        return myAgentEventMonitor;
    }

    /**
     * Converts a polled or synthesized status into the event the listener expects. The agent is
     * named by user id, else by username, else by extension number. Login and logout statuses
     * become action events; any other status is mapped through statusMapping and keeps the
     * original reason.
     */
    public static void handleEvent(AgentStatusEvent status) {
        String agent;
        if (StringUtils.isNotEmpty(status.getUser().getId())){
            agent = status.getUser().getId();
        } else if (StringUtils.isNotEmpty(status.getUser().getUsername())){
            agent = status.getUser().getUsername();
        } else {
            agent = status.getExtension().getNumber();
        }
        PSEvent newEvent;
        if (status.getStatus().equals(AvayaAdapter.getLogInStatus())) {
                newEvent = AgentActionEvent.buildLoginSuccessEvent(agent);
        } else if (status.getStatus().equals(AvayaAdapter.getLogOutStatus())) {
                newEvent = AgentActionEvent.buildLogoutSuccessEvent(agent);
        } else {
            StatusReasonCodePair tfStatus = statusMapping.getTenfoldStatus(status.getStatus());
            newEvent = new AgentStatusEvent(agent, tfStatus.getStatus(), status.getReason());
        }
        listener.handleEvent(newEvent);
    }

    /**
     * Splits the map's keys into batches of getAgentStatesBatchSize and submits one
     * AgentStatusCallable per batch, using each key as both user id and extension number. Returns
     * null for an empty map or when submission throws; run only calls it for a non-empty map.
     */
    public List<Future<List<AgentStatusEvent>>> monitorAgentMap(Map<String, String> agentMap, ExecutorService threadPool, int groupsize) {
        if (agentMap.size() > 0) {
            List<Future<List<AgentStatusEvent>>> list = new ArrayList<Future<List<AgentStatusEvent>>>();
            try {
                Set<String> keyset = agentMap.keySet();
                int i = 1;
                ArrayList<Ccm.User> users = new ArrayList<Ccm.User>();
                for (String key : keyset) {
                    Ccm.Extension extension = Ccm.Extension.newBuilder().setNumber(key).build();
                    Ccm.User user = Ccm.User.newBuilder().setId(key).addExtensions(extension).build();
                    users.add(user);
                    // A batch closes when i reaches a multiple of the batch size or the last key.
                    // With 25 keys and a batch size of 10, callables are submitted at i = 10, 20
                    // and 25, holding 10, 10 and 5 users.
                    if (i % getAgentStatesBatchSize() == 0 || i == keyset.size()) {
                        logger.debug("adding agentstatus callable  index {} batchsize {}", i, getAgentStatesBatchSize());
                        Callable<List<AgentStatusEvent>> callable = new AgentStatusCallable(users);
                        Future<List<AgentStatusEvent>> future = threadPool.submit(callable);
                        list.add(future);

                        // A fresh list is needed because the submitted callable keeps the old one.
                        users = new ArrayList<Ccm.User>();
                    } else {
                        logger.debug("buding agentstatus callable index {} batchsize {}", i, getAgentStatesBatchSize());
                    }
                    i++;
                }
                return list;

            } catch (Exception e) {
                logger.error("Failed to send agentStatusEvents ", e);
            }
        }
        return null;
    }

    /**
     * Loops until interrupted during the error pause. Each pass syncs extensions, polls whichever
     * groups are due, waits up to 60 seconds for results and adjusts the load.
     */
    @Override
    public void run() {
        long count = 0;

        // Last submission time for each group; starting at 0 makes the first cycle poll both
        // groups.
        long onCallTime = 0;
        long notOnCallTime = 0;
        int numberofAgentStatusReturned = 0;
        Date start,end, time = new Date();

        if (ifRunning) {
            logger.error("Agent Monitoring already running, skip");
            return;
        }
        while (true) {
            ifRunning = true;
            start = new Date();
            numberofAgentStatusReturned = 0;
            timeoutflag = false;
            try {
                // Nothing is polled until the adapter has at least one extension; until then the
                // cycle only logs and sleeps.
                if (avayaAdapter.getListofextension() != null && avayaAdapter.getListofextension().size() > 0) {
                    prepareAgentStatusList();
                    // New maps each cycle, so an agent that moved between on-call and not-on-call
                    // in the adapter does not stay in its old group.
                    notOnCallAgents = new ConcurrentHashMap<>();
                    onCallAgents = new ConcurrentHashMap<>();
                    setGroupAgentList(notOnCallAgents, onCallAgents);
                    List<Future<List<AgentStatusEvent>>> futureList;

                    logger.debug("monitoring agent status numberofAgents:" + extensionStatus.size());

                    // Threads are shared out by the proportion of agents on call. With 40 threads,
                    // 50 tracked extensions and 5 on call, onCallThread is max(1, 5*40/50) = 4 and
                    // notOnCallThread is 36. Each pool is then capped at its group size, so the
                    // on-call pool here gets min(5, 4) = 4 threads.
                    int t_numberOfThreads = getNumberOfThread(numberOfThreads);
                    int onCallThread = Math.max(1, onCallAgents.size() * t_numberOfThreads / extensionStatus.size());
                    int notOnCallThread = Math.max(1, t_numberOfThreads - onCallThread);

                    logger.debug("onCallThread:" + onCallThread);
                    logger.debug("notOnCallThread:" + notOnCallThread);

                    time = new Date();
                    futureList = new ArrayList<Future<List<AgentStatusEvent>>>(); //reset empty list

                    int threadSize = Math.min(Math.max(1, onCallAgents.size()), onCallThread);
                    logger.debug("monitorAgentMap On Call threadSize:" + threadSize);
                    // Both pools are created every cycle even when the frequency check skips
                    // submission; both are shut down after collection.
                    ExecutorService threadPoolOnCall = Executors.newFixedThreadPool(threadSize);
                    // Skipped when fewer than agentStatusOnCallFrequency ms have passed since this
                    // group was last submitted, so the loop's short cycles still space the polls
                    // out.
                    if (onCallAgents.size() > 0 && time.getTime() - onCallTime >= agentStatusOnCallFrequency) {
                        futureList.addAll(monitorAgentMap(onCallAgents, threadPoolOnCall, getAgentStatesBatchSize()));
                        onCallTime = new Date().getTime();
                    }
                    time = new Date();
                    threadSize = Math.min(Math.max(1, notOnCallAgents.size()), notOnCallThread);
                    logger.debug("monitorAgentMap Not On Call threadSize:" + threadSize);
                    ExecutorService threadPoolNotOnCall = Executors.newFixedThreadPool(threadSize);
                    if (notOnCallAgents.size() > 0 && time.getTime() - notOnCallTime >= agentStatusDefaultFrequency) {
                        futureList.addAll(monitorAgentMap(notOnCallAgents, threadPoolNotOnCall, getAgentStatesBatchSize()));
                        notOnCallTime = new Date().getTime();
                    }

                    // Checks the futures every 5 ms and processes each one as soon as it is done,
                    // so results are handled in completion order, not submission order.
                    while (futureList.size() > 0) {
                        Iterator<Future<List<AgentStatusEvent>>> it = futureList.iterator();
                        while (it.hasNext()) {
                            Future<List<AgentStatusEvent>> current = it.next();
                            if (current.isDone()) {
                                numberofAgentStatusReturned = processAgentStatusResponse(current, numberofAgentStatusReturned);
                                it.remove();
                            }
                        }

                        // The 60 second limit counts from just before the not-on-call submission.
                        // When it is reached, unfinished futures are left behind and timeoutflag
                        // makes the end of the cycle call reduceLoad.
                        if (new Date().getTime() - time.getTime() > 60000) { //agent status check timeout
                            timeoutflag = true;
                            break;
                        } else {
                            Thread.sleep(5);
                        }
                    }
                    threadPoolOnCall.shutdown();
                    threadPoolNotOnCall.shutdown();
                } else {
                    logger.debug("no agent avaiable to monitor, wait for next loop");
                }


                end = new Date();
                // Zero results usually means neither group was due under its frequency. The load
                // rises only after a cycle that returned results without a timeout.
                if (numberofAgentStatusReturned == 0) {
                    logger.debug("no agent status returned for this iteration, " +
                            "probably not needed as per frequency setting.  total time took {} ms",
                            end.getTime() - start.getTime());
                    if(timeoutflag) reduceLoad();
                } else {
                    logger.info("total {}  agent status returned for this iteration, total time took {} ms",
                            numberofAgentStatusReturned, end.getTime() - start.getTime());
                    logger.info("ifAudoLoad {}, currentload {}", autoload, currentload);
                    if(timeoutflag) reduceLoad();
                    else  increaseLoad();

                }
                logger.debug("total number of runs"+ count++);
                Thread.sleep(10);
            } catch (Exception e) {
                logger.error("Failed to create agent status monitoring thread, probably no agents avaiable ", e);
                logger.error("extensionStatus {}", extensionStatus);
                try {
                    Thread.sleep(timePauseDefault);
                } catch (InterruptedException e1) {
                    logger.error("Thread failed to pause", e1);
                    logger.error("Agent Monitoring stopped");
                    ifRunning = false;
                    return;
                }
            }
        }

    }

    /**
     * Returns the configured count unchanged unless autoload is on. In that case it is scaled by
     * currentload with integer division, so 40 threads at 85 percent gives 40*85/100 = 34.
     */
    private int getNumberOfThread(int numberOfThreads) {

        int t_numberOfThreads = numberOfThreads;
        if (autoload) { //auto load on, scale thread usage by current load
            t_numberOfThreads = numberOfThreads * currentload / 100;

        }
        logger.debug("total number of thread to use {}", t_numberOfThreads);
        return t_numberOfThreads;
    }

    /**
     * Waits on a finished future and counts every status it returns, including unchanged ones. The
     * running count passed in is returned increased, or unchanged if the future failed or returned
     * null.
     */
    private int processAgentStatusResponse(Future<List<AgentStatusEvent>> current, int numberofAgentStatusReturned) {

        List<AgentStatusEvent> statuslist;
        try {
            statuslist = current.get();
            if (statuslist != null) {
                logger.debug("status response received {}", statuslist);

                for (AgentStatusEvent s : statuslist) {
                    logger.debug("extensionStatus {}", extensionStatus);
                    logger.debug("s {}",  s);

                    numberofAgentStatusReturned ++;
                    // An event is sent only for an extension that is still tracked and a non-null
                    // status that differs ignoring case. A tracked value of "" always counts as
                    // different, so a new agent's first polled status is always sent. Results for
                    // an id no longer tracked are ignored.
                    if (extensionStatus.get(s.getUser().getId()) != null //if previously monitored
                            && s.getStatus() != null
                            && !extensionStatus.get(s.getUser().getId()).equalsIgnoreCase(s.getStatus())) //if diff status message, send
                    {
                        extensionStatus.put(s.getUser().getId(), s.getStatus());                   //update status
                        logger.debug("agent {} status changed to {}, sending event",
                                s.getUser().getId(), s.getStatus());
                        handleEvent(s);
                    }
                    else
                        logger.debug("no status change or status null, ignore {}", s.getExtension());
                }
            } else {
                logger.warn("task is done but no status response returned for check agent status {}", current);
            }
        } catch (Exception e) {
            logger.error("processAgentStatusResponse error, reason:", e);
        }
        return numberofAgentStatusReturned;
    }

    /**
     * Fills the two maps passed in from extensionStatus, each with its entry's current status.
     * With monitor-all off, only extensions for which avayaAdapter.isTenfoldAgent returns true are
     * included; the adapter's on-call set decides the group.
     */
    private void setGroupAgentList(Map<String, String> notOnCallAgents, Map<String, String> onCallAgents) {
        for (String s : extensionStatus.keySet()) {
            if (isAgentStatesMonitorAll()||
                    (!isAgentStatesMonitorAll() && avayaAdapter.isTenfoldAgent(s)) ) {
                if (avayaAdapter.getOnCallExtension().contains(s)) {
                    onCallAgents.put(s, extensionStatus.get(s));
                } else {
                    notOnCallAgents.put(s, extensionStatus.get(s));
                }
            }
        }
    }

    /**
     * Brings extensionStatus in line with the extensions in all of the adapter's lists. A new
     * extension is added with "" and announced with a login event. A tracked extension missing
     * from every list is removed and announced with a logout event. An extension listed more than
     * once counts once.
     */
    private void prepareAgentStatusList() {
        HashMap<String, String> extensionStatusT = new HashMap<String, String>();
        //add new agent
        for (List<String> loes : avayaAdapter.getListofextension().values()) {
            for (String e : loes) {

                if (!extensionStatus.containsKey(e)) {
                    extensionStatus.put(e, "");
                    Ccm.Extension extension = Ccm.Extension.newBuilder().setNumber(e).build();
                    Ccm.User user = Ccm.User.newBuilder().addExtensions(extension).build();
                    // The user is built with no id or username, so handleEvent names the agent by
                    // the extension number when those are empty.
                    AgentStatusEvent status =  new AgentStatusEvent (user, AvayaAdapter.getLogInStatus(), user.getExtensions(0));
                    handleEvent(status);
                }
                extensionStatusT.put(e, "");
            }
        }

        //remove logged out agent
        for (String s : extensionStatus.keySet()) {
            if (!extensionStatusT.containsKey(s)) {
                extensionStatus.remove(s);

                Ccm.Extension extension = Ccm.Extension.newBuilder().setNumber(s).build();
                Ccm.User user = Ccm.User.newBuilder().addExtensions(extension).build();
                AgentStatusEvent status =  new AgentStatusEvent (user, AvayaAdapter.getLogOutStatus(), user.getExtensions(0));
                handleEvent(status);

                logger.debug("agent " + s + "logged off");
            }
        }
    }

    /**
     * Raises currentload by 5, capped at 100, at most once every 5 minutes after any load change;
     * at 100 it does nothing. For example, 60 becomes 65.
     */
    public static void increaseLoad(){
        Date now = new Date();
        if (currentload < 100) {
            if (loadChangeTS != null && now.getTime() - loadChangeTS.getTime() <= 300000) { //change 5 minutes apart
                logger.debug("load recently changed, ignore increase request");
            } else {
                logger.info("increase load, current load {}", currentload);
                currentload = Math.min(100, currentload + 5);
                loadChangeTS = now;

            }
        }
    }

    /**
     * Lowers currentload by 10 with a floor of 50, at most once every 30 seconds after any load
     * change, so 100 drops to 90 and 55 drops to 50. It changes the value whether or not autoload
     * is on.
     */
    public static void reduceLoad(){
        logger.warn("timeout detected, may need to reduce agent monitor setting");
        if (autoload && currentload < 30) {
            logger.error("agent status check is running <30% as configured, check server setting!");
        }
        Date now = new Date();
        if (loadChangeTS != null) {
            if (now.getTime() - loadChangeTS.getTime() <= 30000) { //change 30 seconds apart
                logger.debug("load recently changed, ignore reduce request");
                return;
            }
        }
        logger.info("reduce load, current load {}", currentload);
        currentload = Math.max(50, currentload - 10);
        loadChangeTS = now;
    }

    /**
     * Starts the poll loop on a new thread using the shared instance rather than this reference,
     * so getInstance must have run first.
     */
    @Override
    public void initialize() {
        Thread t = new Thread(myAgentEventMonitor);
        t.start();
    }

    @Override
    public void moveToHighPriority(String agentId) {

    }

    @Override
    public void moveToLowPriority(String agentId) {

    }

    @Override
    public void deleteAgent(String agentId) {

    }

    @Override
    public void handleAgentLogin(String agentId) {

    }

    @Override
    public void handleAgentLogout(String agentId) {

    }

    @Override
    public void handleAgentOnHook(String agentId) {

    }

    @Override
    public void handleAgentOffHook(String agentId) {

    }

    @Override
    public void doSinglePoll(String agentId) {

    }

    @Override
    public void restoreConnection() {
        logger.info("restoreConnection not implemented");
    }

    @Override
    public void refreshSession() {
        throw new NotImplementedException("Simple Poll does not yet implement");
    }

    @Override
    public void close() {
        logger.error("Simple Poll close is not implemented.");
    }

    /**
     * getInstance passes this to CmapiXMLConnector as the request timeout.
     */
    public static long getAgentStatesMonitoringTimeout() {
        return agentStatesMonitoringTimeout;
    }

    public static boolean isAgentStatesMonitorAll() {
        return agentStatesMonitorAll;
    }

    /**
     * monitorAgentMap reads this on each check, so a later getInstance call changes the batch size
     * from the next cycle on.
     */
    public static int getAgentStatesBatchSize() {
        return agentStatesBatchSize;
    }

    public static boolean isAgentStatesAutoLoad() {
        return agentStatesAutoLoad;
    }
}
