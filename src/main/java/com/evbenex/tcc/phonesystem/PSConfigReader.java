/*
 * Builds the map from phone system type to adapters that PhoneSystemManager starts from. An empty
 * file name yields only a Demo PBX. Otherwise it reads the property names of
 * MainVerticle.appConfig and, for each vendor whose prefix appears among them, creates an adapter
 * and initializes it with the full properties. Every detected type key maps to the same shared
 * collection, which holds all detected adapters in detection order: Cisco UCM, Cisco Finesse or
 * UCCE, Avaya AES, Bluewave, then Genesys.
 */
package com.evbenex.tcc.phonesystem;

import static com.evbenex.tcc.phonesystem.PhoneSystem.PHONE_SYSTEM.AVAYA_AES;
import static com.evbenex.tcc.phonesystem.PhoneSystem.PHONE_SYSTEM.CISCO_FINESSE;
import static com.evbenex.tcc.phonesystem.PhoneSystem.PHONE_SYSTEM.CISCO_UCM;
import static com.evbenex.tcc.phonesystem.PhoneSystem.PHONE_SYSTEM.DEMO_PBX;
import static com.evbenex.tcc.phonesystem.PhoneSystem.PHONE_SYSTEM.GENESYS;
import static com.evbenex.tcc.phonesystem.PhoneSystem.PHONE_SYSTEM.IPC_BLUEWAVE;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.phonesystem.PhoneSystem.PHONE_SYSTEM;
import com.evbenex.tcc.phonesystem.avaya.AvayaAdapter;
import com.evbenex.tcc.phonesystem.ciscofinesse.CiscoFinesseAdapter;
import com.evbenex.tcc.phonesystem.ciscofinesse.ucce.CiscoUcceAdapter;
import com.evbenex.tcc.phonesystem.ciscoucm.CiscoUcmAdapter;
import com.evbenex.tcc.phonesystem.demopbx.DemoPhoneSystem;
import com.evbenex.tcc.phonesystem.genesys.GenesysAdapter;
import com.evbenex.tcc.phonesystem.ipcbluewave.BluewaveAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PSConfigReader {

    private static final Logger logger = LoggerFactory.getLogger(PSConfigReader.class);

    public static HashMap<PHONE_SYSTEM, Collection<PhoneSystem>> readConfigFile(final String filename) {

        HashMap<PHONE_SYSTEM, Collection<PhoneSystem> > phoneSystemMap = new HashMap<>();
        Collection<PhoneSystem> phoneSystems = new ArrayList<>();

        // The file name is checked only for being null or empty; when it is non-empty the
        // properties come from appConfig, not from that file.
        if (StringUtils.isEmpty(filename)) {
            logger.warn("No Phone System configuration found. Initializing with Demo PBX");
            initDemoPbx(phoneSystemMap);
        } else {
            // Get the full set of properties for the PBX
            Properties config = MainVerticle.appConfig.toProperties();
            Set<String> properties = config.stringPropertyNames();

            // Stays null unless some property name starts with the Finesse prefix, in which case
            // one of the two Finesse variants is assigned below.
            CiscoFinesseAdapter ciscoFinesseAdapter = null;
            // Check for cisco ucm
            if (isCiscoUcm(properties)) {
                CiscoUcmAdapter ciscoUcmAdapter = new CiscoUcmAdapter();
                ciscoUcmAdapter.initializePs(config);
                phoneSystemMap.put(CISCO_UCM, phoneSystems);
                phoneSystems.add(ciscoUcmAdapter);
            }

            // check for cisco ucce
            if (isCiscoFinesse(properties) && isCiscoUcce(properties)) {
                ciscoFinesseAdapter = new CiscoUcceAdapter();
            } else if (isCiscoFinesse(properties) && !isCiscoUcce(properties)) {
                ciscoFinesseAdapter = new CiscoFinesseAdapter();
            }

            if (ciscoFinesseAdapter != null) {
                ciscoFinesseAdapter.initializePs(config);
                // The key is registered against the shared list, so it also sees adapters added
                // before or after it.
                phoneSystemMap.put(CISCO_FINESSE, phoneSystems);
                phoneSystems.add(ciscoFinesseAdapter);
            }

            // Check for Avaya
            if (isAvayaAes(properties)) {
                AvayaAdapter adaptor = new AvayaAdapter();
                adaptor.initializePs(config);
                phoneSystemMap.put(AVAYA_AES, phoneSystems);
                phoneSystems.add(adaptor);
            }

            // next check for Bluewave
            if (isBluewave(properties)) {
                BluewaveAdapter bluewaveAdapter = new BluewaveAdapter();
                bluewaveAdapter.initializePs(config);
                phoneSystemMap.put(IPC_BLUEWAVE, phoneSystems);
                phoneSystems.add(bluewaveAdapter);
            }

            // next check for Genesys
            if (isGenesys(properties)) {
                GenesysAdapter adaptor = new GenesysAdapter();
                adaptor.initializePs(config);
                phoneSystemMap.put(GENESYS, phoneSystems);
                phoneSystems.add(adaptor);
            }

        }
        // The map is empty only when a file name was given but no vendor prefix matched; the
        // caller then gets the empty map.
        if (phoneSystemMap.isEmpty()) {
            logger.error("No supported Phone System found. Check the configuration.");
        }

        return phoneSystemMap;
    }

    /**
     * The demo gets its own single-element list and the DEMO_PBX key.
     */
    private static void initDemoPbx(HashMap<PHONE_SYSTEM, Collection<PhoneSystem>> phoneSystemMap) {
        PhoneSystem demoPbx = new DemoPhoneSystem();
        Collection<PhoneSystem> phoneSystems = new ArrayList<>();
        phoneSystems.add(demoPbx);
        phoneSystemMap.put(DEMO_PBX, phoneSystems);
    }

    /**
     * Performs a case-sensitive prefix test on every name. For example, "avayaaes.server" matches
     * "avayaaes" but "AvayaAES.server" does not. A null set gives false.
     */
    private static boolean isPropertiesContains(Set<String> properties, String pbxName) {
        if (properties != null) {
            for (String property : properties) {
                if (property.startsWith(pbxName)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isAvayaAes(Set<String> properties) {
        return isPropertiesContains(properties, "avayaaes");
    }

    private static boolean isCiscoUcm(Set<String> properties) {
        return isPropertiesContains(properties, "ciscoucm");
    }

    private static boolean isBluewave(Set<String> propertyNames) {
        return isPropertiesContains(propertyNames, "bluewave");
    }

    private static boolean isCiscoFinesse(Set<String> properties) {
        return isPropertiesContains(properties, "ciscofinesse");
    }

    private static boolean isCiscoUcce(Set<String> properties) {
        // This prefix begins with the Finesse prefix, so any name that makes this check true also
        // makes isCiscoFinesse true.
        return isPropertiesContains(properties, "ciscofinesse.server.deploymenttype");
    }

    private static boolean isGenesys(Set<String> propertyNames) {
        return isPropertiesContains(propertyNames, "genesys");
    }

}
