/*
 * Maps the Finesse system information XML onto a Jackson-bound bean and derives an environment
 * label from it. parseXml builds a fresh XmlMapper on each call that tolerates unknown elements
 * and unwraps single-value arrays, then fills the fields through the public setters.
 * getEnvironmentType combines deploymentType with ctiVersion. The getters expose the rest,
 * including the primary and secondary HostNode entries.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.event.xml;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.evbenex.tcc.phonesystem.ciscofinesse.RestClient;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This annotation and the disabled FAIL_ON_UNKNOWN_PROPERTIES in parseXml both stop extra XML
 * elements from aborting deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SystemInfo {
    private static final Logger logger = LoggerFactory.getLogger(RestClient.class);

    private String deploymentType;
    private String xmppDomain;
    private String xmppPubSubDomain;
    private String status;
    private String authMode;
    private HostNode primaryNode;
    private HostNode secondaryNode;
    private String ctiVersion;
    private String ctiHeartbeatinterval;
    private Map<String, Object> data;

    public SystemInfo() {
    }

    public SystemInfo(String xml){

    }

    public Map<String, Object> getData() {
        return data;
    }

    /**
     * Throws IOException when the XML cannot be read or bound. UNWRAP_SINGLE_VALUE_ARRAYS lets a
     * one-element array fill a single-valued field. The mapper is configured anew on every call,
     * so no mapper state is kept between calls.
     */
    public static SystemInfo parseXml(final String xml) throws IOException {

        final XmlMapper xmlMapper = new XmlMapper();
        xmlMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        xmlMapper.enable(DeserializationFeature.UNWRAP_SINGLE_VALUE_ARRAYS);
        return xmlMapper.readerFor(SystemInfo.class).readValue(xml);

    }

    @Override
    public String toString() {
        return "SystemInfo{" +
                "deploymentType=" + deploymentType +
                "xmppDomain=" + xmppDomain +
                "xmppPubSubDomain=" + xmppPubSubDomain +
                '}';
    }

    /**
     * Returns deploymentType unchanged unless ctiVersion equals 17, ignoring case; in that case it
     * appends _12.5. For example, deploymentType X with ctiVersion 17 gives X_12.5, and a null
     * ctiVersion takes the plain branch. A null deploymentType yields null, or the text null_12.5
     * when the suffix applies.
     */
    public String getEnvironmentType() {
        String eType = "";

        if (null != this.getCtiVersion()) {
            if (this.getCtiVersion().equalsIgnoreCase("17")) {
                eType = this.getDeploymentType() + "_12.5";
            } else {
                eType = this.getDeploymentType();
            }
        }else{
            eType = this.getDeploymentType();
        }

        return eType;
    }

    public String getXmppDomain() {
        return xmppDomain;
    }

    public String getXmppPubSubDomain() {
        return xmppPubSubDomain;
    }

    public String getStatus() {
        return status;
    }

    public String getAuthMode() {
        return authMode;
    }

    public HostNode getPrimaryNode() {
        return primaryNode;
    }

    public HostNode getSecondaryNode() {
        return secondaryNode;
    }

    public String getCtiVersion() {
        return ctiVersion;
    }

    public String getCtiHeartbeatinterval() {
        return ctiHeartbeatinterval;
    }

    public String getDeploymentType() {
        return deploymentType;
    }

    public void setDeploymentType(String deploymentType) {
        this.deploymentType = deploymentType;
    }

    public void setXmppDomain(String xmppDomain) {
        this.xmppDomain = xmppDomain;
    }

    public void setXmppPubSubDomain(String xmppPubSubDomain) {
        this.xmppPubSubDomain = xmppPubSubDomain;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setAuthMode(String authMode) {
        this.authMode = authMode;
    }

    public void setPrimaryNode(HostNode primaryNode) {
        this.primaryNode = primaryNode;
    }

    public void setSecondaryNode(HostNode secondaryNode) {
        this.secondaryNode = secondaryNode;
    }

    public void setCtiVersion(String ctiVersion) {
        this.ctiVersion = ctiVersion;
    }

    public void setCtiHeartbeatinterval(String ctiHeartbeatinterval) {
        this.ctiHeartbeatinterval = ctiHeartbeatinterval;
    }
}
