/*
 * Runs SQL queries against a call manager's database through its AXL SOAP interface and turns the
 * XML rows into Ccm users, devices and extensions, plus voicemail lookups. The constructor
 * initializes a SOAPMessageSender and then probes the configured AXL version, stepping down a
 * fixed list of older versions while the server answers with a 599 fault; the chosen version is
 * written into the shared AxlProperties. Most queries go through paginateQuery, which adds an
 * ORDER BY and a SKIP/FIRST window and passes each page's row nodes to a callback. Many callbacks
 * use parseQueryResult, which calls a reset, a per-column and an end-of-row callback in turn on
 * builders reused across rows. The exclusion lists and rowsPerPage are mutable state that later
 * queries read.
 */
package com.evbenex.tcc.phonesystem.ciscoucm;

import com.evbenex.tcc.phonesystem.ciscoucm.converter.AddressVoicemailNrPair;
import com.evbenex.tcc.phonesystem.ciscoucm.soap.SoapNodePrinter;
import com.evbenex.tcc.tfcloud.Ccm;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AxlClient {
    private static final Logger logger = LoggerFactory.getLogger(AxlClient.class);

    private final String host;
    private final String username;
    private final String password;
    /**
     * Not final because checkVersion replaces it with an older version when the server rejects the
     * configured one.
     */
    private String axlVersion;

    // Devices matching these types or name patterns are skipped when querying users with devices
    private List<String> excludeDeviceTypes = new ArrayList<>();
    /**
     * Each pattern is tested through asPredicate, which uses find, so a match anywhere inside a
     * device name excludes the device, not only a whole-name match.
     */
    private List<Pattern> excludeDeviceNames = new ArrayList<>();

    /**
     * Ordered newest to oldest; checkVersion moves one step to the right per rejected attempt. A
     * configured version that is not in the list gives indexOf -1, so the first fallback is index
     * 0, "11.5".
     */
    private final String[] versions = new String[] {"11.5", "11.0", "10.5", "10.0", "9.1", "9.0"};

    /**
     * Serves as both the FIRST window size in paginateQuery and the threshold that decides whether
     * another page is requested.
     */
    private int rowsPerPage;
    private final AxlProperties axlProperties;
    private final SOAPMessageSender soapMessageSender;
    private final SoapNodePrinter soapNodePrinter;

    /**
     * Failures in initialize and checkVersion are only logged, so a client is still returned when
     * the server cannot be reached; later calls then fail on their own. Exclusion lists are set
     * before those calls, and initialize must run before checkVersion because the version probe
     * sends a message.
     */
    public AxlClient(String host, String username, char[] password,
                     String axlVersion, int rowsPerPage, List<Pattern> excludeDeviceNames, List<String> excludeDeviceTypes) {

        this.username = username;
        // The char array is copied into a String; the caller's array is not changed here.
        this.password = new String(password);
        this.host = host;
        this.axlVersion = axlVersion;
        this.rowsPerPage = rowsPerPage;

        // This object is shared with the sender; checkVersion writes its axlVersion field directly
        // when it falls back to an older version.
        this.axlProperties = new AxlProperties(axlVersion, host, username, this.password);

        this.soapMessageSender = new SOAPMessageSender(axlProperties);
        this.soapNodePrinter = new SoapNodePrinter();
        // Replaces the empty default lists by reference; neither list may be null, because
        // getUsersWithDevices streams both of them for every row.
        this.excludeDevices(excludeDeviceNames, excludeDeviceTypes);



        try {
            // Any exception here is logged with its message only, and construction goes on to the
            // version check.
            initialize();
        }catch (Exception e){
            logger.error("Exception was thrown when trying to initialize AXL Client: {}", e.getMessage());
        }

        logger.info("Initialized AXL Client: {}", this);
        try {
            // Version check runs after the log line so the log shows the host and user even when
            // the check fails.
            checkVersion();
        } catch (Exception e) {
            logger.error("Failed check version of AXL Client", e);
        }
    }

    /**
     * Stores the given list references without copying them, so later changes to those lists by
     * the caller affect the filtering in getUsersWithDevices.
     */
    public void excludeDevices(List<Pattern> excludeDeviceNames, List<String> excludeDeviceTypes) {
        this.excludeDeviceNames = excludeDeviceNames;
        this.excludeDeviceTypes = excludeDeviceTypes;
    }

    public void initialize() throws Exception {
        soapMessageSender.init();
    }

    /**
     * Serializes the SOAP part through an identity Transformer into memory and returns the trimmed
     * text, which ByteArrayOutputStream.toString decodes with the platform default charset.
     */
    public static String convertSOAPtoString(SOAPMessage inMessage) throws Exception{
        Source source = inMessage.getSOAPPart().getContent();
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        ByteArrayOutputStream myOutStr = new ByteArrayOutputStream();
        StreamResult res = new StreamResult();
        res.setOutputStream( myOutStr );
        transformer.transform( source, res );
        return myOutStr.toString().trim();
    }

    /**
     * Probes the server with a cheap count query. Non-SOAP exceptions from the send are printed
     * and rethrown. A SOAPException whose message contains 599 triggers a fallback: for example
     * "11.0" is at index 1, so the next try uses "10.5" and recurses. At "9.0" the index becomes
     * 6, which equals the list length, so the original exception is rethrown. Exceptions thrown
     * from inside the SOAPException handler are not caught by the later catch.
     */
    public void checkVersion() throws Exception {
        logger.info("Check AXL Client for version {}", axlVersion);
        String query = "select count(*) from typeproduct";
        try {
            soapMessageSender.sendSQLMessage(query);
        } catch (SOAPException e) {
            logger.error("Failed send SOAP request to AXL client", e);
            String message = e.getMessage();
            // A SOAPException without 599 in its message is logged and the method returns
            // normally, leaving the version unchanged.
            if (message.contains("599")) {
                // Fall back to the next older known AXL version and try again
                int index = ArrayUtils.indexOf(versions, axlVersion);
                index++;
                if(index >= versions.length) {
                    logger.error("Failed determinate version of AXL client. Last check version was {}", axlVersion);
                    throw e;
                }
                axlVersion = versions[index];
                // Keeps the properties object used by the sender in step with this client's field,
                // so the retry and later queries run with the older version.
                axlProperties.axlVersion = axlVersion;
                logger.info("Change AXL version to {}", axlVersion);
                // Recursion goes at most as many levels as there are entries in versions before it
                // ends or throws.
                checkVersion();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Each row of the join is one device–line pair, and the cti column counts links between that
     * device and the application user named by the configured username. Rows are folded by device
     * id: the first row for a device creates it with its cti detail and first extension, and later
     * rows only add extensions whose id is new. For example, device A on lines X and Y gives two
     * rows; the first adds A[X], the second finds A and turns it into A[X, Y]. The devices list
     * lives outside the page callback, so merging also works across pages.
     */
    public Collection<Ccm.Device> getDevices() throws Exception {
        List<Ccm.Device> devices = new ArrayList<>();

        // The username is quoted through escapeSqlValue before it is placed inside the SQL string
        // literal.
        String query = String.format(
                "select numplan.pkid as numpkid, numplan.dnorpattern as numdnorpattern, devicenumplanmap.numplanindex, device.pkid as devicepkid, device.name as devicename, typeproduct.moniker, typeproduct.name as productname, " +
                        "(select count(*) from applicationuserdevicemap aud join applicationuser au on au.pkid=aud.fkapplicationuser where au.name='%s' and fkdevice=device.pkid) as cti " +
                        "from device " +
                        "join typeproduct on typeproduct.enum=device.tkproduct " +
                        "join devicenumplanmap on devicenumplanmap.fkdevice=device.pkid " +
                        "join numplan on devicenumplanmap.fknumplan=numplan.pkid",
                escapeSqlValue(username));

        // These builders are shared by all rows and pages; StringBuilders stand in for string
        // locals because lambdas cannot reassign captured variables, so values are appended and
        // later cleared with setLength(0).
        Ccm.Device.Builder deviceBuilder = Ccm.Device.newBuilder();
        Ccm.Extension.Builder extensionBuilder = Ccm.Extension.newBuilder();
        StringBuilder ctiBuilder = new StringBuilder();
        StringBuilder numPlanIndexBuilder = new StringBuilder();

        paginateQuery(query, "numpkid", nodeList -> parseQueryResult(nodeList,
                () -> {
                    // Clearing is needed because applyNodeValueIfNotNull sets only the columns
                    // present in a row; without it a missing column would keep the previous row's
                    // value.
                    deviceBuilder.clear();
                    extensionBuilder.clear();
                    ctiBuilder.setLength(0);
                    numPlanIndexBuilder.setLength(0);
                },
                node -> {
                    applyNodeValueIfNotNull(node, "devicepkid", deviceBuilder::setId);
                    applyNodeValueIfNotNull(node, "devicename", deviceBuilder::setName);

                    applyNodeValueIfNotNull(node, "numpkid", extensionBuilder::setId);
                    applyNodeValueIfNotNull(node, "numdnorpattern", extensionBuilder::setNumber);

                    applyNodeValueIfNotNull(node, "moniker", (moniker) -> deviceBuilder.putDeviceDetailMap("moniker", moniker));
                    applyNodeValueIfNotNull(node, "productname", (productName) -> deviceBuilder.putDeviceDetailMap("productName", productName));
                    // Collected as raw text and converted once at row end by parseCTIValue, for
                    // example "1" becomes "true".
                    applyNodeValueIfNotNull(node, "cti", ctiBuilder::append);

                    applyNodeValueIfNotNull(node, "numplanindex", numPlanIndexBuilder::append);
                },
                () -> {
                    // Linear search over all devices collected so far, so the total work grows
                    // with the square of the device count.
                    int index = findIndex(devices, device1 -> device1.getId().equals(deviceBuilder.getId()));
                    if(index > -1) {
                        Ccm.Device device = devices.get(index);
                        List<Ccm.Extension> extensionsList = device.getExtensionsList();
                        int extensionIndex = findIndex(extensionsList, extension -> extension.getId().equals(extensionBuilder.getId()));
                        if(extensionIndex < 0) {
                            // Stored devices are immutable, so the entry is rebuilt with toBuilder
                            // and written back with set at the same index.
                            device = device.toBuilder().addExtensions(extensionBuilder
                                    .putExtensionDetailMap("numplanindex", numPlanIndexBuilder.toString())
                                    .build()).build();
                            // For an existing device, only the new extension is taken from this
                            // row; its cti, moniker and product name are ignored.
                            devices.set(index, device);
                        }
                    } else {
                        // Only the first row of a device sets its cti, moniker and product name.
                        deviceBuilder.putDeviceDetailMap("cti", parseCTIValue(ctiBuilder.toString()));
                        deviceBuilder.addExtensions(extensionBuilder
                                .putExtensionDetailMap("numplanindex", numPlanIndexBuilder.toString())
                                .build());
                        devices.add(deviceBuilder.build());
                    }
                }
        ));

        return devices;
    }

    /**
     * Reads alternate numbers joined to their numplan rows, pages by dnorpattern and returns only
     * the dnderived value of each row; mask and pattern are only logged.
     */
    public Collection<String> getRoutePartitions() throws Exception {
        Collection<String> routepartitions = new ArrayList<>();

        String currentStatement = "select an.dnderived, an.dnormask, np.dnorpattern " + " from alternatenumber an, numplan np where an.fknumplan=np.pkid";

        paginateQuery(currentStatement,"dnorpattern", (children) -> {
            for(int i = 0; i < children.getLength(); i++) {
                Node deviceNode = children.item(i);
                NodeList deviceNodeAttr = deviceNode.getChildNodes();

                // Reset for each row so a missing column gives null rather than the previous row's
                // value.
                String dnderived = null;
                String dnormask = null;
                String ext = null;
                for (int j = 0; j < deviceNodeAttr.getLength(); j++) {
                    Node deviceNodeAttrNode = deviceNodeAttr.item(j);
                    if (deviceNodeAttrNode.getNodeName().equalsIgnoreCase("dnderived")) {
                        dnderived = deviceNodeAttrNode.getTextContent();
                    }
                    if (deviceNodeAttrNode.getNodeName().equalsIgnoreCase("dnormask")) {
                        dnormask = deviceNodeAttrNode.getTextContent();
                    }
                    if (deviceNodeAttrNode.getNodeName().equalsIgnoreCase("dnorpattern")) {
                        ext = deviceNodeAttrNode.getTextContent();
                    }
                }

                logger.info("Alternate Number: DN Dervied: {}, Mask: {}, Extension: {}", dnderived, dnormask, ext);
                // Added even when the row had no dnderived column, in which case null goes into
                // the collection.
                routepartitions.add(dnderived);
            }
        });

        return routepartitions;
    }
    /**
     * UNION joins users reached through their devices' lines with users linked to lines directly,
     * and removes rows that appear in both branches. The outer select * wraps the union so that
     * the ORDER BY and SKIP/FIRST added by paginateQuery apply to the combined result.
     */
    public Collection<Ccm.User> getUsersWithExtensions() throws Exception {
        List<Ccm.User> users = new ArrayList<>();

        String query = "select * " +
                "from (" +
                "select eu.pkid, eu.userid, eu.mailid, eu.firstname, eu.lastname, n.pkid as extid, n.dnorpattern from enduserdevicemap edm, devicenumplanmap dnm, enduser eu, numplan n " +
                "where edm.fkenduser=eu.pkid and dnm.fkdevice=edm.fkdevice and dnm.fknumplan=n.pkid " +
                "UNION " +
                "select eu.pkid, eu.userid, eu.mailid, eu.firstname, eu.lastname, n.pkid as extid, n.dnorpattern from enduser eu, numplan n, endusernumplanmap enm " +
                "where enm.fkenduser=eu.pkid and enm.fknumplan=n.pkid" +
                ")";

        // Pages are ordered by userid; mapUsers merges the rows of a user even when they fall on
        // different pages, because the users list is shared across pages.
        paginateQuery(query, "userid", nodeList -> mapUsers(users, nodeList));

        return users;
    }

    /**
     * Same query as getUsersWithExtensions, limited to the given user ids in both UNION branches.
     * A null or empty collection returns an empty list without sending any query.
     */
    public Collection<Ccm.User> getUsersWithExtensionsByUserId(Collection<String> userIds) throws Exception {
        List<Ccm.User> users = new ArrayList<>();

        if(userIds == null || userIds.isEmpty()) {
            logger.error("Failed to getUsersByMailId. Reason: list of mails is empty");
            return users;
        }

        // Each id is escaped and quoted, then joined with commas; for example ["a", "o'b"] becomes
        // 'a','o''b', which fills both IN lists below.
        String userId = userIds.stream().map(s -> String.format("'%s'", escapeSqlValue(s))).collect(Collectors.joining(","));

        String query = String.format("select * from(" +
                "select eu.pkid, eu.userid, eu.mailid, eu.firstname, eu.lastname, n.pkid as extid, n.dnorpattern from enduserdevicemap edm, devicenumplanmap dnm, enduser eu, numplan n " +
                "where edm.fkenduser=eu.pkid and dnm.fkdevice=edm.fkdevice and dnm.fknumplan=n.pkid and userid in (%s) " +
                "UNION " +
                "select eu.pkid, eu.userid, eu.mailid, eu.firstname, eu.lastname, n.pkid as extid, n.dnorpattern from enduser eu, numplan n, endusernumplanmap enm " +
                "where enm.fkenduser=eu.pkid and enm.fknumplan=n.pkid and userid in (%s))", userId, userId);

        paginateQuery(query, "userid", nodeList -> mapUsers(users, nodeList));

        return users;
    }

    /**
     * Called once per page. The builders are new for each call, while the users list keeps results
     * across pages. At row end an existing user with the same id is folded into the current
     * builder, removed, and added again at the end with the row's extension if its id is new. For
     * example, rows (u1, ext10) and (u1, ext11) first give u1[10], then u1 is found, merged,
     * removed and appended with 11 added.
     */
    private void mapUsers(List<Ccm.User> users, NodeList nodeList) {
        Ccm.User.Builder userBuilder = Ccm.User.newBuilder();
        Ccm.Extension.Builder extensionBuilder = Ccm.Extension.newBuilder();
        parseQueryResult(nodeList, () -> {
                    userBuilder.clear();
                    extensionBuilder.clear();
                },
                node -> {
                    applyNodeValueIfNotNull(node, "pkid", userBuilder::setId);
                    applyNodeValueIfNotNull(node, "userid", userBuilder::setUsername);
                    applyNodeValueIfNotNull(node, "firstname", userBuilder::setFirstName);
                    applyNodeValueIfNotNull(node, "lastname", userBuilder::setLastName);
                    applyNodeValueIfNotNull(node, "mailid", mailId -> userBuilder.putUserDetailMap("mailId", mailId));

                    applyNodeValueIfNotNull(node, "extid", extensionBuilder::setId);
                    applyNodeValueIfNotNull(node, "dnorpattern", extensionBuilder::setNumber);
                },
                () -> {
                    // Matched by the pkid column stored as the user id, not by the userid login
                    // column.
                    int index = findIndex(users, user -> user.getId().equals(userBuilder.getId()));
                    if(index >  -1) {
                        userBuilder.mergeFrom(users.get(index));
                        // Removing before the append below keeps at most one entry per id; the
                        // merged user moves to the end of the list.
                        users.remove(index);
                    }
                    List<Ccm.Extension> extensionsList = userBuilder.getExtensionsList();
                    // The search covers the merged extensions, so a row that repeats an already
                    // stored extension id adds nothing.
                    int extIndex = findIndex(extensionsList, extension -> extension.getId().equals(extensionBuilder.getId()));
                    if(extIndex < 0) {
                        userBuilder.addExtensions(extensionBuilder);
                    }
                    users.add(userBuilder.build());
                });
    }

    /**
     * Selects numbers from numplan rows with pattern usage code 2 that have no devicenumplanmap
     * match in the join. Each result has only its number set, with no id.
     */
    public Collection<Ccm.Extension> getExtensions() throws Exception {

        Collection<Ccm.Extension> extensions = new ArrayList<>();

        String query = "select dnorpattern from numplan n left outer join devicenumplanmap m on m.fkdevice = n.pkid where m.fkdevice is null and n.tkpatternusage = 2";

        paginateQuery(query, "dnorpattern", (children) -> {
            for(int i = 0; i < children.getLength(); i++) {
                Node deviceNode = children.item(i);
                NodeList deviceNodeAttr = deviceNode.getChildNodes();
                // A fresh builder for each row, so a missing column leaves that extension's number
                // unset rather than reusing the previous one.
                Ccm.Extension.Builder builder = Ccm.Extension.newBuilder();
                for (int j = 0; j < deviceNodeAttr.getLength(); j++) {
                    Node deviceNodeAttrNode = deviceNodeAttr.item(j);
                    if (deviceNodeAttrNode.getNodeName().equalsIgnoreCase("dnorpattern")) {
                        builder.setNumber(deviceNodeAttrNode.getTextContent());
                    }
                }
                Ccm.Extension extension = builder.build();
                extensions.add(extension);
            }
        });

        return extensions;
    }

    /**
     * The joins link a user both to lines (endusernumplanmap) and to devices (enduserdevicemap),
     * so each user gives one row per line–device pair; a user with 2 lines and 3 devices gives 6
     * rows. Subselects add the application-user link count, product moniker and name, and profile
     * moniker. The query ends inside its WHERE clause so the overload can add the profile filter
     * with "and".
     */
    public Collection<Ccm.User> getUsersWithDevices(List<String> deviceProfiles) {
        String query = String.format("select enduser.pkid as userid, " +
                        "enduser.mailid as mailid, " +
                        "enduser.firstname as firstname, " +
                        "enduser.lastname as lastname, " +
                        "numplan.pkid as extId, " +
                        "numplan.dnorpattern as extNumber, " +
                        "device.name as devicename, " +
                        "device.pkid as deviceid, " +
                        "(select count(*) from applicationuserdevicemap, applicationuser where applicationuser.name='%s' and applicationuserdevicemap.fkdevice=device.pkid) as cti, " +
                        "(select typeproduct.moniker from typeproduct where typeproduct.enum=device.tkproduct) as moniker, " +
                        "(select typeproduct.name from typeproduct where typeproduct.enum=device.tkproduct) as productname, " +
                        "(select moniker from typedeviceprofile where typedeviceprofile.enum=device.tkdeviceprofile) as profile " +
                        "from enduser, endusernumplanmap, numplan, device, enduserdevicemap, typedeviceprofile " +
                        "where enduser.pkid=endusernumplanmap.fkenduser and " +
                        "numplan.pkid=endusernumplanmap.fknumplan and " +
                        "enduser.pkid=enduserdevicemap.fkenduser and " +
                        "device.pkid=enduserdevicemap.fkdevice and " +
                        "typedeviceprofile.enum=device.tkdeviceprofile",
                escapeSqlValue(username));
        return getUsersWithDevices(deviceProfiles, query);
    }

    /**
     * Same query as the one-argument variant with a further escaped device name filter, so only
     * rows for that device are returned.
     */
    public List<Ccm.User> getUsersAssociatedWithDevice(List<String> deviceProfiles, String deviceName) {
        String query = String.format("select enduser.pkid as userid, " +
                        "enduser.mailid as mailid, " +
                        "enduser.firstname as firstname, " +
                        "enduser.lastname as lastname, " +
                        "numplan.pkid as extId, " +
                        "numplan.dnorpattern as extNumber, " +
                        "device.name as devicename, " +
                        "device.pkid as deviceid, " +
                        "(select count(*) from applicationuserdevicemap, applicationuser where applicationuser.name='%s' and applicationuserdevicemap.fkdevice=device.pkid) as cti, " +
                        "(select typeproduct.moniker from typeproduct where typeproduct.enum=device.tkproduct) as moniker, " +
                        "(select typeproduct.name from typeproduct where typeproduct.enum=device.tkproduct) as productname, " +
                        "(select moniker from typedeviceprofile where typedeviceprofile.enum=device.tkdeviceprofile) as profile " +
                        "from enduser, endusernumplanmap, numplan, device, enduserdevicemap, typedeviceprofile " +
                        "where enduser.pkid=endusernumplanmap.fkenduser and " +
                        "numplan.pkid=endusernumplanmap.fknumplan and " +
                        "enduser.pkid=enduserdevicemap.fkenduser and " +
                        "device.pkid=enduserdevicemap.fkdevice and " +
                        "typedeviceprofile.enum=device.tkdeviceprofile and device.name ='%s'",
                escapeSqlValue(username), escapeSqlValue(deviceName));
        return getUsersWithDevices(deviceProfiles, query);
    }

    /**
     * The query must end inside a WHERE clause, because the profile filter is added with "and",
     * and deviceProfiles must not be null. Empty profile names are dropped; ["A", "", "B"] becomes
     * typedeviceprofile.moniker='A' or typedeviceprofile.moniker='B', and an all-empty list adds
     * no filter. Checked exceptions are wrapped in RuntimeException, so callers see no throws
     * clause.
     */
    public List<Ccm.User> getUsersWithDevices(List<String> deviceProfiles, String query) {
        List<Ccm.User> users = new ArrayList<>();
        String profileQuery = deviceProfiles.stream()
                .filter(StringUtils::isNotEmpty)
                .map(profile -> String.format("typedeviceprofile.moniker='%s'", escapeSqlValue(profile)))
                .collect(Collectors.joining(" or "));
        if(StringUtils.isNotEmpty(profileQuery)) {
            query = String.format("%s and (%s)", query, profileQuery);
            logger.debug("Found device profiles. Change query to query with device profiles - {}", query);
        } else {
            logger.debug("Ignoring device profile query");
        }

        // Reused for every row and cleared at the start of each row; a new user is built on
        // userBuilder itself, which is safe because build copies its state before the next reset.
        Ccm.User.Builder userBuilder = Ccm.User.newBuilder();
        Ccm.Device.Builder deviceBuilder = Ccm.Device.newBuilder();
        Ccm.Extension.Builder userExtensionBuilder = Ccm.Extension.newBuilder();

        try {
            paginateQuery(query,
                    "userId",
                    nodeList -> parseQueryResult(nodeList,
                            () -> {
                                userBuilder.clear();
                                deviceBuilder.clear();
                                userExtensionBuilder.clear();
                            },
                            node -> {
                                applyNodeValueIfNotNull(node, "userid", userBuilder::setId);
                                applyNodeValueIfNotNull(node, "mailid", userBuilder::setUsername);
                                applyNodeValueIfNotNull(node, "firstname", userBuilder::setFirstName);
                                applyNodeValueIfNotNull(node, "lastname", userBuilder::setLastName);

                                applyNodeValueIfNotNull(node, "deviceid", deviceBuilder::setId);
                                applyNodeValueIfNotNull(node, "devicename", deviceBuilder::setName);

                                applyNodeValueIfNotNull(node, "moniker", (moniker) -> deviceBuilder.putDeviceDetailMap("moniker", moniker));
                                applyNodeValueIfNotNull(node, "productname", (productName) -> deviceBuilder.putDeviceDetailMap("productName", productName));
                                // Turns the count into "true" when above zero and "false" for "0";
                                // non-numeric text is stored unchanged.
                                applyNodeValueIfNotNull(node, "cti", (cti) -> deviceBuilder.putDeviceDetailMap("cti", parseCTIValue(cti)));
                                applyNodeValueIfNotNull(node, "profile", (cti) -> deviceBuilder.putDeviceDetailMap("profile", parseCTIValue(cti)));

                                applyNodeValueIfNotNull(node, "extId", userExtensionBuilder::setId);
                                applyNodeValueIfNotNull(node, "extNumber", userExtensionBuilder::setNumber);
                            },
                            () -> {
                                // The moniker may be null if the column is missing;
                                // equalsIgnoreCase(null) then returns false, so the type filter
                                // cannot match.
                                String deviceMoniker = deviceBuilder.getDeviceDetailMapMap().get("moniker");

                                // Exclusion is checked per row, so an excluded device adds neither
                                // itself nor that row's extension. A user whose rows all have
                                // excluded devices is never added, even if the same lines appear
                                // on rows with no other device.
                                boolean excludeDeviceName = excludeDeviceNames.stream()
                                        .anyMatch(pattern -> pattern.asPredicate().test(deviceBuilder.getName()));
                                boolean excludeDeviceType = excludeDeviceTypes.stream()
                                        .anyMatch(s -> s.trim().equalsIgnoreCase(deviceMoniker));
                                logger.debug("Device is exclude by name {} - {}", deviceBuilder.getName(), excludeDeviceName);
                                logger.debug("Device is exclude by type {} - {}", deviceMoniker, excludeDeviceType);
                                if(!excludeDeviceName && !excludeDeviceType) {
                                    int userIndex = findIndex(users, user1 -> user1.getId().equals(userBuilder.getId()));
                                    Ccm.User.Builder userTmpBuilder = null;
                                    // An existing user is copied into a builder so that its
                                    // stored, immutable entry can be replaced below.
                                    if(userIndex > -1) {
                                        userTmpBuilder = users.get(userIndex).toBuilder();
                                    } else {
                                        userTmpBuilder = userBuilder;
                                    }
                                    int deviceIndex = findIndex(userTmpBuilder.getDevicesList(), device1 -> device1.getId().equals(deviceBuilder.getId()));
                                    // When the device is already stored, its stored copy is kept
                                    // as it is and the current row's device fields are not
                                    // applied.
                                    Ccm.Device.Builder deviceTmpBuilder = deviceIndex > -1 ? userTmpBuilder.getDevices(deviceIndex).toBuilder() : deviceBuilder;
                                    if(deviceIndex > -1) {
                                        userTmpBuilder.setDevices(deviceIndex, deviceTmpBuilder.build());
                                    } else {
                                        userTmpBuilder.addDevices(deviceTmpBuilder.build());
                                    }

                                    // Extensions are deduplicated by id; with 2 lines and 3
                                    // devices, each line id is added once, on the first allowed
                                    // row that carries it.
                                    int userExtensionIndex = findIndex(userTmpBuilder.getExtensionsList(), extension -> extension.getId().equals(userExtensionBuilder.getId()));
                                    if(userExtensionIndex < 0) {
                                        userTmpBuilder.addExtensions(userExtensionBuilder.build());
                                    }

                                    // Replacing at userIndex keeps the user's first position,
                                    // unlike mapUsers, which moves merged users to the end.
                                    if(userIndex > -1) {
                                        users.set(userIndex, userTmpBuilder.build());
                                    } else {
                                        users.add(userTmpBuilder.build());
                                    }
                                } else {
                                    // The excluded device is built only to show its contents in
                                    // the log.
                                    logger.info("Ignore (exclude) device {}", deviceBuilder.build().toString());
                                }
                            }));
            return users;
        } catch (Exception e) {
            logger.error("Unable to query users with devices");
            // The cause is kept in the RuntimeException; the log line itself has no details.
            throw new RuntimeException(e);
        }
    }

    /**
     * Pairs each numplan pattern with the directory number of the pilot reached through its voice
     * messaging profile; the profile name is selected but not stored. Pages are ordered by
     * dnorpattern.
     */
    public Collection<AddressVoicemailNrPair> getVoicemailDirectoryNumberForAllExtensions() throws Exception {
        LinkedList<AddressVoicemailNrPair> addressVoicemailNrPairs = new LinkedList<>();

        String query = "select n.dnorpattern, v.name, vp.directorynumber " +
                "from numplan n " +
                "join voicemessagingprofile v on n.fkvoicemessagingprofile = v.pkid " +
                "join voicemessagingpilot vp on vp.pkid = v.fkvoicemessagingpilot";

        paginateQuery(query, "dnorpattern", (children) -> {
            HashSet<String> exts = new HashSet<>();
            for (int i = 0; i < children.getLength(); i++) {
                Node deviceNode = children.item(i);
                AddressVoicemailNrPair addressVoicemailNrPair = new AddressVoicemailNrPair();
                NodeList childNodes = deviceNode.getChildNodes();
                // Stop reading the row's columns at the first empty value
                for (int j = 0; j < childNodes.getLength(); j++) {
                    Node deviceNodeAttrNode = childNodes.item(j);
                    String nodeName = deviceNodeAttrNode.getNodeName();
                    if(StringUtils.isEmpty(deviceNodeAttrNode.getTextContent())) {
                        break;
                    }
                    if (nodeName.equalsIgnoreCase("dnorpattern")) {
                        addressVoicemailNrPair.address = deviceNodeAttrNode.getTextContent();
                    }
                    if (nodeName.equalsIgnoreCase("directorynumber")) {
                        addressVoicemailNrPair.voiceMailNr = deviceNodeAttrNode.getTextContent();
                    }
                }
                // Added even when the loop stopped early, so a pair may have a null address or
                // voice mail number.
                addressVoicemailNrPairs.add(addressVoicemailNrPair);
            }
        });

        return addressVoicemailNrPairs;
    }


    /**
     * Looks up numbers linked directly to the user's id through endusernumplanmap; a user with a
     * null or empty id returns an empty collection with no query sent.
     */
    public Collection<Ccm.Extension> getExtensions(Ccm.User user) throws Exception {
        Collection<Ccm.Extension> extensions = new ArrayList<>();
        String userId = user.getId();
        if(StringUtils.isEmpty(userId)) {
            logger.warn("Can not get extensions for user. Reason: user id is null or empty");
            return extensions;
        }

        // Uses the user's id (the enduser primary key) as the foreign key value, escaped for the
        // string literal.
        String query = String.format("select n.dnorpattern from endusernumplanmap enm, numplan n where enm.fknumplan=n.pkid and enm.fkenduser='%s'", escapeSqlValue(user.getId()));

        paginateQuery(query, "dnorpattern", (children) -> {
            // The set is created per page, so duplicates collapse only within a page; a number
            // seen on two pages is added twice. HashSet iteration gives no fixed order.
            HashSet<String> exts = new HashSet<>();
            for(int i = 0; i < children.getLength(); i++) {
                Node deviceNode = children.item(i);
                NodeList deviceNodeAttr = deviceNode.getChildNodes();
                for (int j = 0; j < deviceNodeAttr.getLength(); j++) {
                    Node deviceNodeAttrNode = deviceNodeAttr.item(j);
                    if (deviceNodeAttrNode.getNodeName().equalsIgnoreCase("dnorpattern")) {
                        exts.add(deviceNodeAttrNode.getTextContent());
                    }
                }
            }

            Iterator<String> it = exts.iterator();
            while(it.hasNext()) {
                Ccm.Extension.Builder builder = Ccm.Extension.newBuilder();
                builder.setNumber(it.next());
                Ccm.Extension extension = builder.build();
                extensions.add(extension);
            }
        });

        return extensions;
    }

    /**
     * Uses the getDevices query limited to one device name, but keeps a single device builder
     * across every row and page that is never cleared, so each row rewrites the same device fields
     * and may add an extension. With no matching rows an empty default device is returned rather
     * than null.
     */
    public Ccm.Device findDeviceByName(String deviceName) throws Exception {
        Ccm.Device.Builder deviceBuilder = Ccm.Device.newBuilder();

        String query = String.format("select numplan.pkid as numpkid, numplan.dnorpattern as numdnorpattern, devicenumplanmap.numplanindex, device.pkid as devicepkid, device.name as devicename, typeproduct.moniker, typeproduct.name as productname, " +
                        "(select count(*) from applicationuserdevicemap aud join applicationuser au on au.pkid=aud.fkapplicationuser where au.name='%s' and fkdevice=device.pkid) as cti " +
                        "from device " +
                        "join typeproduct on typeproduct.enum=device.tkproduct " +
                        "join devicenumplanmap on devicenumplanmap.fkdevice=device.pkid " +
                        "join numplan on devicenumplanmap.fknumplan=numplan.pkid " +
                        "where device.name='%s'",
                escapeSqlValue(username), escapeSqlValue(deviceName));


        Ccm.Extension.Builder extensionBuilder = Ccm.Extension.newBuilder();
        StringBuilder numPlanIndexBuilder = new StringBuilder();



        paginateQuery(query, "numpkid", nodeList -> parseQueryResult(nodeList,
                () -> {
                    // Only the per-row extension state is reset; the device builder must keep the
                    // extensions gathered so far.
                    extensionBuilder.clear();
                    numPlanIndexBuilder.setLength(0);
                },
                node -> {
                    applyNodeValueIfNotNull(node, "devicepkid", deviceBuilder::setId);
                    applyNodeValueIfNotNull(node, "devicename", deviceBuilder::setName);

                    applyNodeValueIfNotNull(node, "numpkid", extensionBuilder::setId);
                    applyNodeValueIfNotNull(node, "numdnorpattern", extensionBuilder::setNumber);

                    applyNodeValueIfNotNull(node, "moniker", (moniker) -> deviceBuilder.putDeviceDetailMap("moniker", moniker));
                    applyNodeValueIfNotNull(node, "productname", (productName) -> deviceBuilder.putDeviceDetailMap("productName", productName));
                    applyNodeValueIfNotNull(node, "cti", (cti) -> deviceBuilder.putDeviceDetailMap("cti", parseCTIValue(cti)));

                    applyNodeValueIfNotNull(node, "numplanindex", numPlanIndexBuilder::append);
                },
                () -> {
                    // Adds the row's extension only if its id is not already on the device, so
                    // repeated rows for the same line add nothing.
                    boolean matchExtension = deviceBuilder.getExtensionsList().stream().anyMatch(extension -> extension.getId().equals(extensionBuilder.getId()));
                    if(!matchExtension) {
                        deviceBuilder.addExtensions(extensionBuilder
                                .putExtensionDetailMap("numplanindex", numPlanIndexBuilder.toString()));
                    }
                }
        ));

        return deviceBuilder.build();
    }

    /**
     * Maps extension numbers to devices whose name starts with the prefix, that are linked to the
     * configured application user, on line index 1. The format '%s%%' makes a LIKE pattern: prefix
     * "SEP" becomes like 'SEP%'. Pages are ordered by dnorpattern.
     */
    public Map<String, Ccm.Device> getPrimaryDeviceMap(String devicePrefix) throws Exception {
        Map<String, Ccm.Device> primaryDeviceMap = new HashMap<>();

        String query = String.format("select d.name, n.dnorpattern " +
                        "from devicenumplanmap dn, device d, numplan n, applicationuserdevicemap aud, applicationuser au " +
                        "where dn.fkdevice=d.pkid and dn.fknumplan=n.pkid " +
                        "and aud.fkapplicationuser=au.pkid and aud.fkdevice=d.pkid " +
                        "and d.name like '%s%%' and au.name='%s' and dn.numplanindex=1",
                escapeSqlValue(devicePrefix), escapeSqlValue(username));

        Ccm.Device.Builder deviceBuilder = Ccm.Device.newBuilder();
        Ccm.Extension.Builder extensionBuilder = Ccm.Extension.newBuilder();

        paginateQuery(query, "dnorpattern", nodeList -> parseQueryResult(nodeList,
                () -> {
                    deviceBuilder.clear();
                    extensionBuilder.clear();
                },
                node -> {
                    applyNodeValueIfNotNull(node, "name", deviceBuilder::setName);
                    applyNodeValueIfNotNull(node, "dnorpattern", extensionBuilder::setNumber);
                },
                () -> {
                    // Comes from the builder cleared at row start, so it is empty when the row
                    // lacks a dnorpattern column.
                    String extension = extensionBuilder.getNumber();
                    // The extension may be missing or empty; it must not be used as a map key then
                    if(!StringUtils.isEmpty(extension)) {
                        Ccm.Device device = deviceBuilder.build();
                        // The first device stored for a number wins; later devices with the same
                        // primary number are only logged.
                        Ccm.Device existingDevice = primaryDeviceMap.get(extension);
                        if (existingDevice == null) {
                            logger.debug("Adding Device name: {}, Primary Extension: {}", device.getName(), extension);
                            primaryDeviceMap.put(extension, device);
                        } else {
                            logger.debug("Primary extension: {} already associated with Device: {}. Ignoring Device: {}", extension, existingDevice.getName(), device.getName());
                        }
                    } else {
                        logger.error("Failed to find Primary Extension that is associated with CUCM API User");
                    }
                }
        ));
        return primaryDeviceMap;
    }

    // Reads type, name and IP address of the voicemail application server
    public VoicemailServerInfo getVoicemailServerInfo() {
        // Sends a listApplicationServer request and reads only the first applicationServer under
        // body, listApplicationServerResponse and return, each time following the first child.
        // Null is returned when sending fails or any of those elements is absent or named
        // differently. A SOAPException while reading is logged, and the object is returned with
        // whatever fields were already set.
        VoicemailServerInfo voicemailServerInfo = new VoicemailServerInfo();

        SOAPMessage soapMessageReply = null;
        try {
            // The exception is logged only; soapMessageReply stays null and the check below
            // returns null.
            soapMessageReply = soapMessageSender.sendListApplicationServerMessage();
        } catch (Exception e) {
            logger.error("Exception occurred when trying to sendListApplicationServerMessage: {}", e.getMessage());
        }

        if(soapMessageReply == null) {
            logger.info("Soap message to getVoicemailServerInfo was not set successfully, so returning voicemailServerInfo null.");
            return null;
        }

        try {
            SOAPBody soapBody = null;
            soapBody = soapMessageReply.getSOAPBody();

            // SOAP <body></body> should have one child listApplicationServerResponse - if not return null
            Node bodyFirstChild = soapBody.getFirstChild();
            if (bodyFirstChild == null) {
                logger.info("SOAP body has no child elements. Returning VoicemailServerInfo null.");
                return null;
            }
            String listApplicationServerResponse = "listApplicationServerResponse";
            // getLocalName drops any namespace prefix, so a prefixed response element still
            // matches.
            String bodyFirstChildName = bodyFirstChild.getLocalName();
            if (!bodyFirstChildName.equals(listApplicationServerResponse)) {
                logger.info("Body first child name is not listApplicationServerResponse. Returning VoicemailServerInfo null.");
                return null;
            }

            // <listApplicationServerResponse></listApplicationServerResponse> child - return. cannot be null
            Node listApplicationServerResponseChild = bodyFirstChild.getFirstChild();
            if (listApplicationServerResponseChild == null || !listApplicationServerResponseChild.getLocalName().equals("return")) {
                logger.info("Incorrect first listApplicationServerResponse child (null or its name is not equal to 'return'). Returning VoicemailServerInfo null.");
                return null;
            }

            // <return></return> child - applicationServer - cannot be null
            Node returnNode = listApplicationServerResponseChild;
            Node returnFirstChild = returnNode.getFirstChild();
            // Only the first applicationServer element is read; any further servers in the
            // response are ignored.
            if (returnFirstChild == null || !returnFirstChild.getLocalName().equals("applicationServer")) {
                logger.info("Incorrect first return child (null or its name is not equal to 'applicationServer'). Returning VoicemailServerInfo null.");
                return null;
            }

            // <applicationServer></applicationServer> children include <appServerType>, <name> and <ipAddress>
            // from these we can obtain the appServerType, the name and ipaddress of the CiscoVoicemail server
            Node applicationServerNode = returnFirstChild;
            NodeList appServerChildNodes = applicationServerNode.getChildNodes();
            if (appServerChildNodes.getLength() == 0) {
                logger.info("applicationServer does not contain any child nodes - returning VoicemailServerInfo null.");
            }

            // Each child is routed by local name; a later child with the same name overwrites an
            // earlier value.
            for(int i = 0; i < appServerChildNodes.getLength(); i++) {
                Node returnChildNode = appServerChildNodes.item(i);
                processApplicationServerChildNode(returnChildNode, voicemailServerInfo);
            }
        } catch (SOAPException e) {
            logger.error("SoapException when trying to retrieve info from soapMessageReply: {}", e.getMessage());
        }

        return voicemailServerInfo;
    }

    /**
     * Copies the text of appServerType, name or ipAddress into the matching field; any other
     * element name falls through to default and changes nothing.
     */
    private void processApplicationServerChildNode(Node appServerChildNode, VoicemailServerInfo voicemailServerInfo) {
        String nodeName = appServerChildNode.getLocalName();
        switch(nodeName) {
            case "appServerType":
                voicemailServerInfo.appServerType = appServerChildNode.getTextContent();
                break;
            case "name":
                voicemailServerInfo.name = appServerChildNode.getTextContent();
                break;
            case "ipAddress":
                voicemailServerInfo.ipAddress = appServerChildNode.getTextContent();
                break;
            default:
                // type, name, ipaddress are the only elements to look for
        }
    }

    /**
     * Sends the SQL exactly as given, with no pagination or escaping, and returns the whole SOAP
     * reply envelope as text decoded with the platform default charset.
     */
    public String runQuery(String query) throws Exception {
        SOAPMessage soapMessage = soapMessageSender.sendSQLMessage(query);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        soapMessage.writeTo(out);

        String result = out.toString();
        out.close();

        return result;
    }

    @Override
    public String toString() {
        return host + "::" + username;
    }

    /**
     * Converts a numeric count into "true" or "false" depending on whether it is above zero, for
     * example "0" becomes "false" and "3" becomes "true". Non-numeric text, including empty text,
     * is returned unchanged; a digit string outside the int range makes Integer.parseInt throw
     * NumberFormatException.
     */
    private String parseCTIValue(String cti) {
        if(StringUtils.isNumeric(cti)) {
            return String.valueOf(Integer.parseInt(cti) > 0);
        }
        return cti;
    }

    // Doubles single quotes so the value can be embedded in an SQL string literal
    private static String escapeSqlValue(String value) {
        // For example O'Brien becomes O''Brien. Null is returned as null, which String.format then
        // writes as the text null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Returns the index of the first element matching the predicate, or -1 when none does or the
     * list is empty.
     */
    private <T> int findIndex(List<T> list, Predicate<T> predicate) {
        int index = -1;
        for(int i = 0; i < list.size(); i++) {
            if(predicate.test(list.get(i))) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Every column node is offered for each name, so a consumer runs only for the column whose
     * name matches, ignoring case; "extId" thus matches a column returned as extid. An empty
     * column element has text content "" in DOM, which is still passed on.
     */
    private void applyNodeValueIfNotNull(Node node, String name, Consumer<String> consumer){
        if(node.getNodeName().equalsIgnoreCase(name) && node.getTextContent() != null) {
            consumer.accept(node.getTextContent());
        }
    }

    /**
     * Treats each child of the result node as one row and calls startRow, then columnConsumer for
     * every child of that row, then endRow. Callers rely on this order: reset in startRow, collect
     * in columnConsumer, store in endRow.
     */
    private void parseQueryResult(NodeList children, Runnable startRow, Consumer<Node> columnConsumer, Runnable endRow) {
         for(int i = 0; i < children.getLength(); i++) {
            startRow.run();
            Node queryNode = children.item(i);
            NodeList queryNodeAttr = queryNode.getChildNodes();
            for(int j = 0; j < queryNodeAttr.getLength(); j++) {
                Node item = queryNodeAttr.item(j);
                columnConsumer.accept(item);
            }
            endRow.run();
        }
    }

    /**
     * The query must have no ORDER BY or SKIP/FIRST of its own, because both are added here. A
     * null response, a null body or a SOAP fault logs an error and ends the loop without an
     * exception, so callers get the rows gathered so far. A page with fewer than rowsPerPage rows
     * ends the loop; when the total is an exact multiple, one more request returns an empty page.
     */
    private void paginateQuery(String query, String orderField, Consumer<NodeList> nodeListConsumer) throws Exception {
        int page = 0;
        boolean paginate = true;
        logger.debug("Start paginate query: {}", query);
        while (paginate) {
            // With rowsPerPage 100, page 0 gives skip 0 first 100, page 1 gives skip 100 and page
            // 2 gives skip 200.
            int skip = page == 0 ? 0 : page * rowsPerPage;
            String sql = String.format("%s order by %s skip %s first %s", query, orderField, skip, rowsPerPage);
            logger.debug("AXL query: {}", sql);
            SOAPMessage response = soapMessageSender.sendSQLMessage(sql);
            if(response == null) {
                logger.error("Failed to run query {}. Reason: Response is null", sql);
                break;
            }
            SOAPBody body = response.getSOAPBody();
            if(body == null) {
                logger.error("Failed to run query {}. Reason: SOAPBody is null", sql);
                break;
            }

            logger.trace("SOAP AXL Client response body {}", soapNodePrinter.prettyPrint(body));

            if(body.hasFault()) {
                logger.error("Failed to run query {}. Reason: Get Fault in response - {}", sql, soapNodePrinter.prettyPrint(body));
                break;
            }

            // The body's first child is the response element and its first child holds the rows; a
            // reply missing either element would throw here.
            Node node = body.getFirstChild().getFirstChild();
            NodeList children = node.getChildNodes();
            nodeListConsumer.accept(children);

            // Faults already end the loop above, so only the row count matters here: 100 rows with
            // rowsPerPage 100 requests another page, while 99 rows stop it.
            paginate = children.getLength() > 0 && children.getLength() >= rowsPerPage && !body.hasFault();
            page++;
        }
        logger.debug("End paginate query: {}", query);
    }

    public int getRowsPerPage() {
        return rowsPerPage;
    }

    /**
     * Takes effect on the next paginated query; pages already fetched are not requested again.
     */
    public void setRowsPerPage(int rowsPerPage) {
        this.rowsPerPage = rowsPerPage;
    }
}
