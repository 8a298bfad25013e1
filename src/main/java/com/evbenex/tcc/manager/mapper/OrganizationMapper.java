package com.evbenex.tcc.manager.mapper;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.manager.ConfigFieldType;
import com.evbenex.tcc.manager.OrganizationAffiliationConfigParser;
import com.evbenex.tcc.phonesystem.PhoneSystem;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps user-to-org and extension-to-org links for one phone system. Mappings are only ever added,
 * never removed; unmapped lookups fall back to local config and then to DEFAULT_ORG.
 */
public class OrganizationMapper {

	private static final Logger logger = LoggerFactory.getLogger(OrganizationMapper.class);
	
	private PhoneSystem.PHONE_SYSTEM phoneSystem;
	
	// Mapping of usernames to organizations. Usernames can be mapped to one or more organizations.
	private HashMap<String, Set<String>> userToOrg;
	
	// Mapping of extensions to organizations. Extensions can be mapped to one or more organizations.
	private HashMap<String, Set<String>> extensionToOrg;
	
	
	/**
	 * This is read once, when the class is first loaded, so MainVerticle.appConfig must already be
	 * populated by then.
	 */
	private static final String DEFAULT_ORG = MainVerticle.appConfig.getString("app.org.id");
	
	
	public OrganizationMapper(PhoneSystem.PHONE_SYSTEM phoneSystem) {

		if(phoneSystem == null) {
			throw new IllegalArgumentException("Mapping of Users to Organizations needs Phone System to be correctly defined.");
		}
		
		this.phoneSystem = phoneSystem;
		this.userToOrg = new HashMap<String, Set<String>>();
		this.extensionToOrg = new HashMap<String, Set<String>>();
		
	}
		
	
	/**
	 * Refresh affiliation mapping for one user.
	 * 
	 * @param user
	 */
	public void refreshOrgMapping(Ccm.User user) {
		
		refreshOrgMappings(Collections.singletonList(user));
		
	}
	
	/**
	 * Refresh affiliation mappings for list of users.
	 * This function will:
	 *  - Iterate over users from supplied list
	 *  - Check if user is to be mapped to organization using current/fresh configuration for organizations
	 *  - Adds new user to organization mappings according to the current/fresh configuration
	 *  
	 * This function will not delete mapping of user to organizations for users that were not in users list supplied to this function.
	 * 
	 * @param users List of Users
	 */
	public void refreshOrgMappings(Collection<Ccm.User> users) {
		
		// The attribute rules are rebuilt from the current configuration on every refresh, so
		// config changes take effect without a restart.
		HashMap<String, HashMap<String, String>> propertyOrgAffiliation = getUserAttrKeyValueOrgMap();
		
		for(Ccm.User user: users) {
			logger.debug("Processing user: {} for Organization Mapping.",user.getUsername());
			
			// Map username to extension before hand.
			// First, get list of extension assigned to user and get total count, they will be mapped to connected orgs with username. 
			Collection<Ccm.Extension> extensions = user.getExtensionsList();
	        // The array is sized for every extension, but only the first extensionCount slots are
	        // filled by the loop below.
	        String extensionNumbers[] = new String[extensions.size()];
	        int extensionCount = 0;
	        for(Ccm.Extension extension: extensions) {
	        	if(!StringUtils.isEmpty(extension.getNumber())) {
	        		// PLACE ID should be used for GSP
		        	if(phoneSystem.equals(PhoneSystem.PHONE_SYSTEM.GENESYS)) {
		        		extensionNumbers[extensionCount] = extension.getExtensionDetailMapOrDefault("place", "");
		        	} else {
		        		extensionNumbers[extensionCount] = extension.getNumber();
		        	}
	        		
	        		extensionCount++;
	        	}
	        }
	        
	    
	        Set<Map.Entry<String, String>> entrySet = user.getUserDetailMapMap().entrySet();
	        
	        // Each user attribute whose key and value both match a configured rule adds that
	        // rule's org. A user matching several rules ends up in several orgs.
	        for (Map.Entry<String, String> userDetail: entrySet) {
	        	HashMap<String, String> valueOrg = propertyOrgAffiliation.get(userDetail.getKey());
	        	if (valueOrg != null) {
		        	String org = valueOrg.get(userDetail.getValue());
		        	if (org != null) {
		        		Set<String> userOrgs = userToOrg.computeIfAbsent(user.getUsername(), k -> new HashSet<String>());
		        		
		        		logger.debug("Mapping user: {} to Org: {}",user.getUsername(), org);
		        		userOrgs.add(org);
		        		
		        		// Now, for every extension assigned to user, add mappings to this organization
		        		for(String extension: extensionNumbers) {
		        			
		        			Set<String> extensionOrgs = extensionToOrg.computeIfAbsent(extension, k -> new HashSet<String>());
		        			
		        			logger.debug("Mapping extension: {} to Org: {}", extension, org);
		        			extensionOrgs.add(org);
		        			
		        		}
		        		
		        	}
	        	}

	        }
		}
	}
	
	// will first read from configuration using keys Formatted as phonesystem.app.org.*.user.attribute.identifier
	// then will construct HashMap<ATTRIBUTE_KEY, HashMap<ATTRIBUTE_VALUE, ORG>>
	private HashMap<String, HashMap<String, String>> getUserAttrKeyValueOrgMap()
	 {
		Set<String> stringSet = MainVerticle.appConfig.toProperties().stringPropertyNames();
		final String CONFIG_KEY_PREFIX = "phonesystem.app.org.";
		final String CONFIG_KEY_POSTFIX = ".user.attribute.identifier";
		HashMap<String, HashMap<String, String>> propertyOrgAffiliation = new HashMap<>();
		for (String name : stringSet) {
			if (name.startsWith(CONFIG_KEY_PREFIX) && name.endsWith(CONFIG_KEY_POSTFIX)) {
				// The org id is the first dot-separated segment after the prefix, so it cannot
				// itself contain a dot.
				String[] splittedEntry = name.replace(CONFIG_KEY_PREFIX, "").split("\\.");
				if (splittedEntry.length > 0) {
					String orgId = splittedEntry[0];
					String[] propertyValue = MainVerticle.appConfig.getString(name).split("=");
					// A value without "=" is ignored. For "a=b=c", only "b" is used as the value.
					if (propertyValue.length > 1) {
						String property = propertyValue[0];
						String value = propertyValue[1];
						HashMap<String, String> valueOrg = propertyOrgAffiliation.computeIfAbsent(property, k -> new HashMap<String, String>());
						// Only one org is kept per attribute value. If two orgs use the same
						// property and value, whichever is iterated last wins.
						valueOrg.put(value, orgId);
					}			
				}
			}
		}
		
		return propertyOrgAffiliation;
	}
	

	/**
	 * Lookup order is: username, then user id, then local config entries for the username, then
	 * DEFAULT_ORG. The result is never null or empty.
	 */
	public Collection<String> getOrgsByUser(Ccm.User user) {
		
		Collection<String> orgs = null;
		String username = user.getUsername();
		
		orgs = userToOrg.get(username);
		
	    if (orgs == null || orgs.isEmpty() ) {
	    	logger.info("Events for user:{} will be sent to default org: {}", username, DEFAULT_ORG);	    	
	    	// The user id is tried as a key in the same username map.
	    	orgs = userToOrg.get(user.getId());
	    }
	    
	    
	    if (orgs == null || orgs.isEmpty() ) {

	    	orgs = OrganizationAffiliationConfigParser.getOrganizationsForIdentifier(phoneSystem.getConfigurationPrefix(), username, ConfigFieldType.USERS);
	    }
	    

		
		if(orgs == null || orgs.isEmpty() ) {
			logger.info("Events for user:{} will be sent to default org: {}", username, DEFAULT_ORG);
			orgs = Arrays.asList(DEFAULT_ORG);
		}
		
		return orgs;
		
	}
	
	/**
	 * The result is never null or empty. An absent extension goes straight to DEFAULT_ORG.
	 */
	public Collection<String> getOrgsByExtension(Optional<Ccm.Extension> extension) {
		
		Collection<String> orgs = null;
		
		if(extension.isPresent() ) {
			String number = extension.get().getNumber();
			orgs = extensionToOrg.get(number);
			
			if(orgs == null || orgs.isEmpty() ) {
				logger.warn("Failed to find Organization for extension in data retrieved from phone system: {} Will try to find org in local config", extension);
				orgs = OrganizationAffiliationConfigParser.getOrganizationsForIdentifier(phoneSystem.getConfigurationPrefix(), number, ConfigFieldType.EXTENSIONS);
				
			}
		}

		
		if(orgs == null || orgs.isEmpty() ) {
			logger.warn("Failed to find Organization for extension: {} Will send event to default org: {}", extension, DEFAULT_ORG);
			orgs = Arrays.asList(DEFAULT_ORG);
		}
		
		return orgs;
		
	}
	
	/**
	 * Returns a new map combining users and extensions. If a username equals an extension key, the
	 * extension entry replaces it, and the sets are shared rather than copied.
	 */
	public HashMap<String, Set<String>> getOrgMappings() {
		
		HashMap<String, Set<String>> res = new HashMap<String, Set<String>>();
		
		res.putAll(userToOrg);
		res.putAll(extensionToOrg);
		
		return res;
		
		
	}
	
}
