/*
 * Builds AXL SOAP requests, either an executeSQLQuery carrying a caller's SQL string or a
 * listApplicationServer lookup, and sends them through one shared SoapClient to an endpoint
 * derived from AxlProperties. Both public send methods take the same path: build the message, send
 * it, then inspect the reply body for a SOAP fault. A reply without a fault is returned, a reply
 * with a fault code gives null, and a missing reply raises an exception. init prepares the
 * SoapClient; if that fails, the failure is only logged.
 */
package com.evbenex.tcc.phonesystem.ciscoucm;

import com.evbenex.tcc.phonesystem.ciscoucm.soap.SoapClient;
import com.evbenex.tcc.phonesystem.ciscoucm.soap.SoapNodePrinter;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Optional;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SOAPMessageSender {

    private static final Logger logger = LoggerFactory.getLogger(SOAPMessageSender.class);

    private final SoapClient soapClient;

    private final AxlProperties axlProperties;

    private final SoapNodePrinter soapNodePrinter;

    public SOAPMessageSender(AxlProperties axlProperties) {
        this.axlProperties  = axlProperties;
        this.soapNodePrinter = new SoapNodePrinter();
        this.soapClient = new SoapClient();
    }

    /**
     * Any exception from SoapClient.init is logged at info level and not rethrown, so construction
     * and later sends go ahead regardless.
     */
    public void init(){
        try {
            this.soapClient.init();
        } catch (Exception e) {
            logger.info("Exception occurred when trying to initialize SoapClient: {}", e.getMessage());
        }
    }

    public SOAPMessage sendSQLMessage(String sql) throws Exception {
        return sendMessage(createSqlMessage(sql));
    }

    public SOAPMessage sendListApplicationServerMessage() throws Exception{
        return sendMessage(createListApplicationServerMessage());
    }
    
    /**
     * Callers tell the two non-exceptional outcomes apart only by the result: the reply itself
     * when it has no fault, or null when it carries a fault code.
     */
    private SOAPMessage  sendMessage(SOAPMessage requestMessage) throws Exception{
        SOAPMessage soapMessageReply = this.soapClient.sendMessage(requestMessage, getUrlEndpoint());

        boolean soapMessageSendSuccessfully = handleSoapMessageReplyErrors(soapMessageReply);

        if (soapMessageSendSuccessfully){
            return soapMessageReply;
        }else{
            return null;
        }

    }


    private boolean handleSoapMessageReplyErrors(SOAPMessage soapMessageReply) throws Exception {
        // A null reply is treated as an error and thrown, not reported as a fault.
        if(soapMessageReply != null)  {
            SOAPBody soapBody = soapMessageReply.getSOAPBody();
            logger.trace("SOAP AXL Client response body {}",soapNodePrinter.prettyPrint(soapBody)) ;
            // A missing body, a body without a fault, or a fault whose code is null all leave the
            // Optional empty and count as success. For example, a body holding a fault with code
            // "soap:Server" makes this return false, so sendMessage returns null.
            Optional<String> faultCodeOptional = Optional.ofNullable(soapBody).map(SOAPBody::getFault).map(SOAPFault::getFaultCode);
            if(faultCodeOptional.isPresent()){
                logger.debug("Fault code: {}",faultCodeOptional.get());
                return false;
            }else {
                return true;
            }
        } else{
            throw new Exception("SOAPMessage is null");
        }
    }

    private SOAPMessage createSqlMessage(String sql) throws Exception {

        MessageFactory messageFactory = MessageFactory.newInstance();

        SOAPMessage soapMessage = messageFactory.createMessage();
        MimeHeaders mimeHeaders = soapMessage.getMimeHeaders();
        // The SOAPAction header carries the configured AXL version, so axlVersion "12.5" gives
        // "CUCM:DB ver=12.5".
        mimeHeaders.addHeader("SOAPAction", String.format("CUCM:DB ver=%s", axlProperties.axlVersion));

        SOAPEnvelope envelope = soapMessage.getSOAPPart().getEnvelope();
        // The "ns" prefix is bound to a versioned namespace URI, and the body element below uses
        // the same prefix and URI.
        envelope.addNamespaceDeclaration("ns", String.format("http://www.cisco.com/AXL/API/%s", axlProperties.axlVersion ));

        SOAPBody body = envelope.getBody();
        SOAPBodyElement bodyElement = body.addBodyElement(envelope.createName("executeSQLQuery", "ns", String.format("http://www.cisco.com/AXL/API/%s", axlProperties.axlVersion)));
        bodyElement.setPrefix("ns");
        // The sequence attribute takes the current time in milliseconds, so it differs between
        // calls made at different moments.
        bodyElement.addAttribute(envelope.createName("sequence"), String.valueOf(System.currentTimeMillis()));

        bodyElement.addChildElement("sql").addTextNode(sql);

        return soapMessage;

    }

    private SOAPMessage createListApplicationServerMessage() throws Exception {
        MessageFactory messageFactory = MessageFactory.newInstance();
        SOAPMessage soapMessage = messageFactory.createMessage();

        SOAPEnvelope envelope = soapMessage.getSOAPPart().getEnvelope();
        envelope.addNamespaceDeclaration("ns", String.format("http://www.cisco.com/AXL/API/%s", axlProperties.axlVersion ));

        SOAPBody body = envelope.getBody();
        SOAPBodyElement bodyElement = body.addBodyElement(envelope.createName("listApplicationServer", "ns", String.format("http://www.cisco.com/AXL/API/%s", axlProperties.axlVersion)));
        bodyElement.setPrefix("ns");
        bodyElement.addAttribute(envelope.createName("sequence"), "1");

        SOAPElement searchCriteria = bodyElement.addChildElement("searchCriteria");
        // The name pattern "%" is sent as the only search criterion.
        searchCriteria.addChildElement("name").addTextNode("%");

        SOAPElement returnedTags = bodyElement.addChildElement("returnedTags");
        // Each tag is added as an empty element, which names a field that the reply should contain
        // for each server.
        String[] returnedTagsChildren = {"appServerType", "name", "ipAddress", "url", "endUserUrl", "processNodeName"};
        for(String returnedTagsChild : returnedTagsChildren){
            returnedTags.addChildElement(returnedTagsChild);
        }
        bodyElement.addChildElement(searchCriteria);
        bodyElement.addChildElement(returnedTags);

        soapNodePrinter.prettyPrint(soapMessage.getSOAPPart());
        logger.info("Soap message: {}", soapMessage);

        soapMessage.saveChanges();

        return soapMessage;

    }

    // Builds the AXL endpoint with URL-encoded credentials embedded in the authority part
    private String getUrlEndpoint() throws UnsupportedEncodingException, MalformedURLException {
        // Only the protocol, host and port of the configured host are kept, and any path is
        // replaced by /axl/.
        URL url = new URL(axlProperties.host);
        String urlString = null;
        if(url.getPort() > 0){
            urlString = String.format("%s://%s:%s@%s:%s/axl/",
                    url.getProtocol(),
                    URLEncoder.encode(axlProperties.username, "UTF-8"),
                    URLEncoder.encode(axlProperties.password, "UTF-8"),
                    url.getHost(), url.getPort());
        }else{
            urlString = String.format("%s://%s:%s@%s/axl/",
                    url.getProtocol(),
                    URLEncoder.encode(axlProperties.username, "UTF-8"),
                    URLEncoder.encode(axlProperties.password, "UTF-8"),
                    url.getHost());
        }

        return urlString;
    }
}
