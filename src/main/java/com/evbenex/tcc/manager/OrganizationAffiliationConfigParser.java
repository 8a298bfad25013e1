package com.evbenex.tcc.manager;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.config.ConfigurationHolder;
import com.evbenex.tcc.phonesystem.PhoneSystem;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("SpellCheckingInspection")
public class OrganizationAffiliationConfigParser {

    private static final ConfigurationHolder configurationHolder = MainVerticle.appConfig;
    private static final HashMap<String, List<String>> extensionsOrgsCache = new HashMap<>();
    private static final HashMap<String, List<String>> usersOrgsCache = new HashMap<>();
    private static final Logger logger = LoggerFactory.getLogger(OrganizationAffiliationConfigParser.class);
    private static final String CONFIG_KEY_PREFIX = "phonesystem.app.org.";
    /**
     * The key pairs a username with that user's extension identifiers. The map is replaced as a
     * whole on refresh.
     */
    private static Map<Map.Entry<String, String[]>, Map<String, String>> usersToExtensionsMap = new HashMap<>();

    /**
     * Root function to get all organizations in the config
     * @return a set of organization ids
     */
    public static Set<String> getAllOrganizations() {
        Set<String> organizationSet = new HashSet<>();
        Set<String> stringSet = configurationHolder.toProperties().stringPropertyNames();

        for (String name : stringSet) {
            if (name.startsWith(CONFIG_KEY_PREFIX)) {

                // For example, "phonesystem.app.org.acme.avaya.users" yields the organization
                // "acme".
                String[] splittedEntry = name.replace(CONFIG_KEY_PREFIX, "")
                        .split("\\.");
                if (splittedEntry.length > 0) {
                    organizationSet.add(splittedEntry[0]);
                }
            }
        }
        // The current org id is always part of the result, even when no config key matches.
        organizationSet.add(configurationHolder.getString("app.org.id"));
        return organizationSet;
    }

    /**
     * Root function to get organizations by User or Extension
     * @param phoneSystem current phone system
     * @param identifier Username or extension ID
     * @param fieldType enum representing whether identifier is User or extension
     * @return a set of organization ids
     */
    public static Collection<String> getOrganizationsForIdentifier(String phoneSystem, String identifier,
                                                                   ConfigFieldType fieldType) {

        phoneSystem = phoneSystem.toLowerCase();
        // The cache key is "<lower-case phone system>_<identifier>", kept separately for users and
        // extensions.
        String key = String.format("%s_%s", phoneSystem, identifier);

        if (fieldType == ConfigFieldType.USERS) {
            if (usersOrgsCache.containsKey(key)) {
                return usersOrgsCache.get(key);
            }
        }
        else if (extensionsOrgsCache.containsKey(key)) {
            return extensionsOrgsCache.get(key);
        }

        // A cache miss returns this set, while a hit returns the cached list copy. Callers receive
        // different collection types.
        Set<String> orgListFromConfig = getOrgsFromConfig(phoneSystem, identifier, fieldType.toString().toLowerCase());
        Set<String> orgListFromUsersToExtensionsMap = getOrgSetFromUsersToExtensionsMap(phoneSystem, identifier, fieldType);

        orgListFromConfig.addAll(orgListFromUsersToExtensionsMap);

        //always default to the current org ID if the record isn't found
        if (orgListFromConfig.isEmpty()) {
            // The fallback is cached too, so it stays until refreshOrganizationConfigMaps clears
            // the caches.
            orgListFromConfig.add(configurationHolder.getString("app.org.id"));
        }
        if (fieldType == ConfigFieldType.USERS) {
            usersOrgsCache.put(key, new ArrayList<>(orgListFromConfig));
        }
        else {
            extensionsOrgsCache.put(key, new ArrayList<>(orgListFromConfig));
        }
        return orgListFromConfig;
    }

    /**
     * Gets the organizations by user or extension direct from the config.
     * @param phoneSystem current phone system
     * @param value Username or extension ID
     * @param fieldType lower-case name of the field type (users or extensions)
     * @return a set of organization ids
     */
    private static Set<String> getOrgsFromConfig(String phoneSystem, String value, String fieldType) {

        Set<String> organizationList = new HashSet<>();
        Set<String> stringSet = configurationHolder.toProperties().stringPropertyNames();

        for (String name : stringSet) {
            organizationList.addAll(getOrgsFromConfigByUserOrExtension(name, phoneSystem, value, fieldType));
        }
        return organizationList;
    }

    /**
     * Gets the organizations by user or extension in org direct from the config.
     * @param configLine config key to check against the record key
     * @param phoneSystem current phone system
     * @param value Username or extension ID
     * @param fieldType lower-case name of the field type (users or extensions)
     * @return a set of organization ids for the user in org
     */
    private static Set<String> getOrgsFromConfigByUserOrExtension(String configLine, String phoneSystem,
                                                                  String value, String fieldType) {

        Set<String> organizationList = new HashSet<>();

        // Matching keys have the form "phonesystem.app.org.<orgId>.<phone
        // system>.<users|extensions>".
        String nameEnd = String.format(".%s.%s", phoneSystem, fieldType);
        if (configLine.startsWith(CONFIG_KEY_PREFIX) && configLine.endsWith(nameEnd)) {

            String orgId = configLine.replace(CONFIG_KEY_PREFIX, "").replace(nameEnd, "");
            // The value is a comma-separated list of single values and "low-high" ranges, with
            // whitespace stripped. For example, "100-199, 250" matches "150" and "250".
            String rangesString = configurationHolder.getString(configLine).replaceAll("\\s+", "");
            String[] ranges = rangesString.split(",");
            for (String range : ranges) {
                // if range
                if (range.contains("-")) {
                    // Only the parts before and after the first "-" are used as the bounds.
                    String[] rangeStartStop = range.split("-");
                    if (isStringInRange(rangeStartStop[0], rangeStartStop[1], value)) {
                        organizationList.add(orgId);
                    }
                }
                // else if not range but is value
                else if (value.equals(range)) {
                    organizationList.add(orgId);
                }
            }
        }
        return organizationList;
    }

    /**
     * Gets the organizations from the usersToExtensionsMap.
     * @param phoneSystem current phone system
     * @param value Username or extension ID
     * @param fieldType enum representing whether value is User or extension
     * @return a set of organization ids
     */
    public static Set<String> getOrgSetFromUsersToExtensionsMap(String phoneSystem, String value, ConfigFieldType
            fieldType) {

        Set<String> orgList = new HashSet<>();
        // This is a cross lookup: an extension gets the organizations of the users owning it, and
        // a user gets the organizations of that user's extensions.
        for (Map.Entry<Map.Entry<String, String[]>, Map<String, String>> userEntry : usersToExtensionsMap.entrySet()) {
            if (fieldType == ConfigFieldType.EXTENSIONS) {
                for (String extension : userEntry.getKey().getValue()) {
                    if (value.equals(extension)) {
                        orgList.addAll(getOrgsFromConfig(phoneSystem, userEntry.getKey().getKey(), ConfigFieldType.USERS.toString().toLowerCase()));
                        break;
                    }
                }
            }
            else if (fieldType == ConfigFieldType.USERS) {
                if (value.equals(userEntry.getKey().getKey())) {
                    for (String extension : userEntry.getKey().getValue()) {
                        orgList.addAll(getOrgsFromConfig(phoneSystem, extension, ConfigFieldType.EXTENSIONS.toString().toLowerCase()));
                    }
                }
            }
        }
        return orgList;
    }

    /**
     * Whether the string passed is bigger or equal to lower and smaller or equal to upper
     */
    private static Boolean isStringInRange(String lower, String upper, String value) {

        char[] lowerChars = lower.toCharArray();
        char[] upperChars = upper.toCharArray();
        char[] valueChars = value.toCharArray();

        if (lowerChars.length > valueChars.length || upperChars.length < valueChars.length) {
            return false;
        }
        else if (lowerChars.length < valueChars.length && upperChars.length > valueChars.length) {
            return true;
        }
        else if (lowerChars.length < valueChars.length && upperChars.length == valueChars.length) {
            return upper.compareTo(value) >= 0;
        }
        else if (lowerChars.length == valueChars.length && upperChars.length > valueChars.length) {
            return lower.compareTo(value) <= 0;
        }
        else { // equal length
            return lower.compareTo(value) <= 0 && upper.compareTo(value) >= 0;
        }
    }

    /**
     * Refresh the mappings of users to their extension identifiers. For Genesys the extension's "place"
     * detail is used, for other phone systems the extension number.
     */
    public static void refreshOrganizationConfigMaps(Collection<Ccm.User> users, PhoneSystem.PHONE_SYSTEM phoneSystem) {

        Map<Map.Entry<String, String[]>, Map<String, String>> userMapping = new HashMap<>();

        for (Ccm.User user : users) {
            Collection<Ccm.Extension> extensions = user.getExtensionsList();
            String[] extensionNumbers = new String[extensions.size()];
            int extensionCount = 0;
            for (Ccm.Extension extension : extensions) {
                // Extensions with an empty number are skipped, and the array is trimmed to the
                // count kept.
                if (!StringUtils.isEmpty(extension.getNumber())) {

                    if (phoneSystem == PhoneSystem.PHONE_SYSTEM.GENESYS) {
                        // For Genesys, a missing "place" detail is stored as "".
                        extensionNumbers[extensionCount] = extension.getExtensionDetailMapOrDefault("place", "");
                    }
                    else {
                        extensionNumbers[extensionCount] = extension.getNumber();
                    }
                    extensionCount++;
                }
            }
            Map.Entry<String, String[]> userToExtensionEntry = new AbstractMap.SimpleEntry<>(
                    user.getUsername(), Arrays.copyOf(extensionNumbers, extensionCount));
            userMapping.put(userToExtensionEntry, new HashMap<>());
        }
        usersToExtensionsMap = userMapping;
        // Cached results depend on the mapping, so both caches are cleared after it is replaced.
        usersOrgsCache.clear();
        extensionsOrgsCache.clear();
    }
}
