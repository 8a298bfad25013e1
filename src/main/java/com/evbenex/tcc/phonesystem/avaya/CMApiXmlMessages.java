/*
 * Builds the ECMA-354 and CSTA XML request strings and pulls single values out of XML responses
 * with plain string searches, without an XML parser. Credentials, switch name and call server come
 * from CmapiConnectorParameters at construction; session timing values come from
 * MainVerticle.appConfig, with defaults. The ID from parseSessionId has to be passed to
 * setSessionId before getStopAppSession is built, because that message reads the field, while
 * getRefreshSessionMessage takes the ID as an argument. The parsers return null, or -1 for the
 * monitor ID, when their marker text is absent.
 */
package com.evbenex.tcc.phonesystem.avaya;

import com.evbenex.tcc.MainVerticle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CMApiXmlMessages {
	
	private static final Logger logger = LoggerFactory.getLogger(CMApiXmlMessages.class);
	
	private final String cmapiUsername;
	private final String cmapiPassword;
	private final String callSwitchName;
	private final String callServerIp;
	private final String tccInstanceId;
	/**
	 * Timing values stay strings and are inserted verbatim into the XML without being checked as
	 * numbers.
	 */
	private final String sessionCleanupDelay;
	private final String requestedSessionDuration;
	private final String sessionRefreshDuration;
	
	
	/**
	 * Read only by getStopAppSession; until setSessionId runs, append writes the text null there.
	 */
	private String sessionId;
	
	public CMApiXmlMessages(CmapiConnectorParameters cmapiConnectorParameters) {
		cmapiUsername = cmapiConnectorParameters.getUsername();
		cmapiPassword = cmapiConnectorParameters.getPassword();
		callSwitchName = cmapiConnectorParameters.getcSwitchName();
		callServerIp = cmapiConnectorParameters.getCallServerIp();
		// Absent keys fall back to an empty instance ID and the defaults given here.
		tccInstanceId = MainVerticle.appConfig.getString("app.instanceid", "");
		sessionRefreshDuration = MainVerticle.appConfig.getString("avayaaes.agentstatus.session.refresh.duration", "3600");
		sessionCleanupDelay = MainVerticle.appConfig.getString("avayaaes.agentstatus.session.cleanup.delay", "86400");
		requestedSessionDuration = MainVerticle.appConfig.getString("avayaaes.agentstatus.requested.session.duration", "7200");
	}
	
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	
	
	//XML parser
	// example: <sessionID>a1050027-d755-4abe-b454-ef709be6b5a1</sessionID>
	public String parseSessionId(String s) {
		// Only StartApplicationSession responses are accepted; anything else, including null,
		// yields null.
		if (s == null || !s.contains("<StartApplicationSessionPosResponse")) {
			return null;
		}
		// After this cut the opening tag's '>' sits at index 9, so i is 10 and j is the '<' of the
		// closing tag, leaving the text between the tags.
		s = s.substring(s.indexOf("sessionID>"));
		int i = s.indexOf((char)62)+1; 						// '>' ends the opening tag
		int j = s.indexOf((char)60);						// '<' starts the closing tag
		s = s.substring(i, j);								// content between the opening and closing tag
		logger.info("Session ID: " + s);
		return s;
	}
	
	public String parseDeviceId(String s) {
		if (s == null || !s.contains("<GetDeviceIdResponse")) {
			return null;
		}
		// Dropping the leading '<' makes the first '>' the end of the device opening tag, even
		// when it has attributes, and the first '<' the closing tag.
		s = s.substring(s.indexOf("<device")+1);
		int i = s.indexOf((char)62)+1; // '>' ends the opening tag
		int j = s.indexOf((char)60);		// '<' starts the closing tag
		s = s.substring(i, j);
		logger.info("Device ID: " + s);
		return s;
	}
	
	//<agentState>agentLoggedOn</agentState>
	//<agentState>agentNotReady</agentState>
	public String parseAgentState(String s) {
		if (s == null || !s.contains("<agentState>")) {
			return null;
		}
		// The +1 skips the leading '<'; for <agentState>agentNotReady</agentState> the result is
		// agentNotReady.
		s = s.substring(s.indexOf("<agentState>")+1);
		int i = s.indexOf((char)62)+1;
		int j = s.indexOf((char)60);
		s = s.substring(i, j);
		return s;
	}
	//<ns1:reasonCode>WorkNotReady</ns1:reasonCode>
	public String parseAgentReasonCode(String s) {
		// The check also matches the closing tag, so an opening tag with attributes, as in the
		// GetAgentState example, still qualifies.
		if (s == null || !s.contains("reasonCode>")) {
			return null;
		}
		s = s.substring(s.indexOf("reasonCode"));
		int i = s.indexOf((char)62)+1;
		int j = s.indexOf((char)60, i);
		// Blank text followed by an opening tag instead of '</' means the value sits in a child
		// element. In the GetAgentState example the first span is whitespace before <ns1:code
		// ...>, so i moves past that tag's '>' and the result is workNotReady. An empty
		// <reasonCode></reasonCode> has '/' after '<' and returns an empty string.
		if (s.substring(i, j).trim().isEmpty() && s.charAt(j+1) != '/') {	// nested <code> child
			i = s.indexOf((char)62, j)+1;
			j = s.indexOf((char)60, i);
		}
		s = s.substring(i, j);
		return s;
	}
	
	// example:
	/**
<?xml version="1.0" encoding="UTF-8" standalone="yes"?>
<MonitorStartResponse xmlns="http://www.avaya.com/csta" xmlns:ns2="http://www.ecma-international.org/standards/ecma-323/csta/ed3/priv3">
    <monitorCrossRefID>1</monitorCrossRefID>
    <actualFilter>
        <eventTypes>
            <agent>
                <includedTypes>
                    <agentLoggedOn xsi:type="AgentLoggedOnEvent" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance">true</agentLoggedOn>
                    <agentLoggedOff xsi:type="AgentLoggedOffEvent" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance">true</agentLoggedOff>
                    <agentLoginFailure xsi:type="AgentLoginFailureEvent" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance">true</agentLoginFailure>
                </includedTypes>
            </agent>
            <call>
                <includedTypes>
                    <connectionCleared>true</connectionCleared>
                    <delivered>true</delivered>
                    <diverted>true</diverted>
                    <established>true</established>
                    <failed>true</failed>
                    <heldState>true</heldState>
                    <originated>true</originated>
                    <networkReached>true</networkReached>
                </includedTypes>
            </call>
            <callController>
                <includedTypes>
                    <agentLoggedOn>true</agentLoggedOn>
                    <agentLoggedOff>true</agentLoggedOff>
                </includedTypes>
            </callController>
            <callForwarding>
                <includedTypes>
                    <forwardingSetAll>true</forwardingSetAll>
                </includedTypes>
            </callForwarding>
            <callOriginator>
                <includedTypes>
                    <hookswitch>true</hookswitch>
                </includedTypes>
            </callOriginator>
            <callParty>
                <includedTypes>
                    <serviceInitiated>true</serviceInitiated>
                </includedTypes>
            </callParty>
            <callViaDevice>
                <includedTypes>
                    <callCleared>true</callCleared>
                </includedTypes>
            </callViaDevice>
            <calledParty>
                <includedTypes>
                    <conferenced>true</conferenced>
                    <transferred>true</transferred>
                </includedTypes>
            </calledParty>
            <device>
                <includedTypes>
                    <deviceStateChange>
                        <deviceStateValue>ready</deviceStateValue>
                        <deviceStateValue>notReady</deviceStateValue>
                        <deviceStateValue>workNotReady</deviceStateValue>
                        <deviceStateValue>unknown</deviceStateValue>
                        <deviceStateValue>logoutReady</deviceStateValue>
                        <deviceStateValue>logoutNotReady</deviceStateValue>
                    </deviceStateChange>
                </includedTypes>
            </device>
            <mediaFile>
                <includedTypes>
                    <callRecordingEnd xsi:type="CallRecordingEndEvent" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance">true</callRecordingEnd>
                </includedTypes>
            </mediaFile>
        </eventTypes>
    </actualFilter>
    <snapshotData>
        <snapshotCallInfo>
            <deviceType xsi:type="StationType" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance">station</deviceType>
            <deviceID typeOfNumber="dialingNumber" mediaClass="voice" bitRate="constant">99999:1111:100:1</deviceID>
            <state xsi:type="StationState" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance">talking</state>
            <listOfCallInfo>
                <connectionID>
                    <callID>10062</callID>
                    <deviceID typeOfNumber="dialingNumber" mediaClass="voice" bitRate="constant">99999:1111:100:1</deviceID>
                </connectionID>
                <callState xsi:type="LocalConnectionState" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance">connected</callState>
            </listOfCallInfo>
        </snapshotCallInfo>
    </snapshotData>
</MonitorStartResponse>
	 */
	public int parseMonitorId(String s) {
		if (s == null || !s.contains("<MonitorStartResponse")) {
			return -1;
		}

		// For the example the text 1 returns 1; non-numeric text makes Integer.parseInt throw
		// NumberFormatException.
		s = s.substring(s.indexOf("monitorCrossRefID>"));
		int i = s.indexOf((char)62)+1; // '>' ends the opening tag
		int j = s.indexOf((char)60);		// '<' starts the closing tag
		s = s.substring(i, j);
		logger.info("MonitorCrossRefID: " + s);
		return Integer.parseInt(s);
	}
	
	//======== ecma-354 XML ===========//
	
	public String getStartAppSession() {
		
		// Logs in with the configured credentials and sessionCleanupDelay and asks for
		// requestedSessionDuration; the applicationID is a fixed prefix plus the instance ID, so
		// an unset app.instanceid leaves only the prefix.
		StringBuffer message = new StringBuffer();
		message.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
				.append("<StartApplicationSession xmlns=\"http://www.ecma-international.org/standards/ecma-354/appl_session\">")
				.append("<applicationInfo>")
				.append("<applicationID>Tenfold-").append(tccInstanceId).append("</applicationID>")
				.append("<applicationSpecificInfo>")
				.append("<ns1:SessionLoginInfo ")
				.append("xmlns:ns1=\"http://www.avaya.com/csta\" ")
				.append("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ")
				.append("xsi:type=\"ns1:SessionLoginInfo\">")
				.append("<ns1:userName>").append(cmapiUsername).append("</ns1:userName>")
				.append("<ns1:password>").append(cmapiPassword).append("</ns1:password>")
				.append("<ns1:sessionCleanupDelay>").append(sessionCleanupDelay).append("</ns1:sessionCleanupDelay>")
				.append("</ns1:SessionLoginInfo>")
				.append("</applicationSpecificInfo>")
				.append("</applicationInfo>")
				.append("<requestedProtocolVersions>")
				.append("<protocolVersion>http://www.ecma-international.org/standards/ecma-323/csta/ed3/priv3</protocolVersion>")
				.append("</requestedProtocolVersions>")
				.append("<requestedSessionDuration>").append(requestedSessionDuration).append("</requestedSessionDuration>")
				.append("</StartApplicationSession>");

		return message.toString();
	}

	public String getStopAppSession() {
		StringBuffer message = new StringBuffer();
		// Ends the session stored by setSessionId with a normal end reason.
		message.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
				.append("<StopApplicationSession xmlns=\"http://www.ecma-international.org/standards/ecma-354/appl_session\">")
				.append("<sessionID>").append(sessionId).append("</sessionID>")
				.append("<sessionEndReason>")
				.append("<definedEndReason>normal</definedEndReason>")
				.append("</sessionEndReason>")
				.append("</StopApplicationSession>");

		return message.toString();
	}

	public String getRefreshSessionMessage(String sessionId) {
		StringBuffer message = new StringBuffer();
		// Extends the given session by sessionRefreshDuration, not requestedSessionDuration.
		message.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
		.append("<ResetApplicationSessionTimer xmlns=\"http://www.ecma-international.org/standards/ecma-354/appl_session\">")
		.append("<sessionID>").append(sessionId).append("</sessionID>")
		.append("<requestedSessionDuration>").append(sessionRefreshDuration).append("</requestedSessionDuration>")
		.append("</ResetApplicationSessionTimer>");

		return message.toString();
	}

	public String getGetDeviceIdMessage(String extension) {
		StringBuffer message = new StringBuffer();
		// The switchName element is filled from callServerIp, not callSwitchName.
		message.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
				.append("<GetDeviceId xmlns=\"http://www.avaya.com/csta\">")
				.append("<switchName>").append(callServerIp).append("</switchName>")
				.append("<extension>").append(extension).append("</extension>")
				.append("</GetDeviceId>");

		return message.toString();
	}
	/*
	 * 
	 * GetAgentState response example:
	 * 
	 * <?xml version="1.0" encoding="UTF-8" standalone="yes"?>
<GetAgentStatePosResponse xmlns="http://www.avaya.com/csta" 
	xmlns:ns2="http://www.ecma-international.org/standards/ecma-323/csta/ed3/priv3" 
	xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance">
    <agentState>agentNotReady</agentState>
    <reasonCode xsi:type="AgentReasonCode">
    	<ns1:code xmlns:ns1="http://www.ecma-international.org/standards/ecma-323/csta/ed3">workNotReady</ns1:code>
	</reasonCode>
    <likelyLoggedOnDevice>99999:1111:100:0</likelyLoggedOnDevice>
</GetAgentStatePosResponse>

	 */
	public String getAgentState(String agentID) {
		// Four-part ID agentID:callSwitchName:callServerIp:0, the same shape as
		// likelyLoggedOnDevice in the example response.
		String deviceID=agentID + ":" + callSwitchName + ":" + callServerIp + ":0";	
		
		StringBuffer message = new StringBuffer();
		// Unlike the other builders, this message contains CRLF line breaks and a tab.
		message.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" + 
				"<GetAgentState xmlns=\"http://www.ecma-international.org/standards/ecma-323/csta/ed3\">\r\n" + 
				"\t<device typeOfNumber=\"other\" mediaClass=\"voice\" bitRate=\"constant\">"+deviceID+"</device>\r\n" + 
				"</GetAgentState>");

		return message.toString();
	}
	

}
