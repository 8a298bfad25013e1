package com.evbenex.tcc.phonesystem.ciscofinesse;

import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.SystemInfo;
import com.evbenex.tcc.tfcloud.Ccm;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Tells which UCCX release the Finesse server runs from the CTI protocol version in its SystemInfo
 * (17 from 12.5 on, as SystemInfo.getEnvironmentType reads it).
 */
public class FinesseVersionIdentifier {

    private static final Logger logger = LoggerFactory.getLogger(FinesseVersionIdentifier.class);

    public enum ver {
        UCCX_11_5("UCCX_11.5"),
        UCCX_12_0("UCCX_12.0"),
        UCCX_12_5("UCCX_12.5");

        private final String name;

        ver(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    private ver version;

    public FinesseVersionIdentifier(RestClient restClient, Ccm.User adminUser) throws IOException, SAXException, ParserConfigurationException {
        SystemInfo systemInfo = restClient.getSysInfo(adminUser);
        if (systemInfo != null && "UCCX".equals(systemInfo.getDeploymentType()) && StringUtils.isNumeric(systemInfo.getCtiVersion())) {
            int ctiVersion = Integer.parseInt(systemInfo.getCtiVersion());
            if (ctiVersion >= 17) {
                version = ver.UCCX_12_5;
            } else if (ctiVersion == 16) {
                version = ver.UCCX_12_0;
            } else {
                version = ver.UCCX_11_5;
            }
        }
        logger.info("Finesse version: {} (SystemInfo: {})", version, systemInfo);
    }

    /** The UCCX release, or null when the server is not a UCCX one or did not tell its CTI version. */
    public ver getVersion() {
        return version;
    }
}
