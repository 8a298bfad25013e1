/*
 * Logs a user into the Genesys phone system as an agent, first checking the user's email or
 * password against the config server when the configuration asks for it. The user's first
 * extension number is treated as a place ID. That place is mapped to a DN, the user name is mapped
 * to a switch agent login ID, and the DN is added to the allowed-extensions cache before the agent
 * is logged in on the DN through the T-Server. When an interaction server client was supplied, the
 * agent is then also registered there, on a best-effort basis. The config server lookups must come
 * first, because the T-Server login needs the DN, login ID and password they return.
 */
package com.evbenex.tcc.phonesystem.genesys.tserver;

import com.evbenex.tcc.TccException;
import com.evbenex.tcc.phonesystem.cache.PSCache;
import com.evbenex.tcc.phonesystem.genesys.GenesysConfig;
import com.evbenex.tcc.phonesystem.genesys.config.ConfigServerClient;
import com.evbenex.tcc.phonesystem.genesys.interactionserver.InteractionServerClient;
import com.evbenex.tcc.phonesystem.genesys.model.GenesysAgent;
import com.evbenex.tcc.tfcloud.Ccm;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenesysLoginHandler {
    private static final Logger logger = LoggerFactory.getLogger(GenesysLoginHandler.class);

    private final TServerClient tServerClient;
    private final ConfigServerClient configServerClient;
    private final GenesysConfig genesysConfig;
    /**
     * Cache of allowed extensions; the agent's DN is added to it before any T-Server login is
     * tried.
     */
    private final PSCache mappingHolder;
    /**
     * May be null, in which case the interaction server registration at the end of
     * loginVerifiedAgent is skipped.
     */
    private final InteractionServerClient interactionServerClient;




    public GenesysLoginHandler(TServerClient tServerClient,
                               ConfigServerClient configServerClient,
                               GenesysConfig genesysConfig,
                               PSCache mappingHolder,
                               InteractionServerClient interactionServerClient) {
        this.tServerClient = tServerClient;
        this.configServerClient = configServerClient;
        this.genesysConfig = genesysConfig;
        this.mappingHolder = mappingHolder;
        this.interactionServerClient = interactionServerClient;
    }

    /**
     * Login user to phone system if force is true, will logout agent on this extension first
     *
     * @param user       user to login
     * @param forceLogin if login fails, logout the agent on this extension and retry
     * @throws TccException if agent fail authentication to preform operation
     */
    public void loginUser(Ccm.User user, boolean forceLogin) throws TccException {
        // Starts true, so when neither check is configured the user is treated as verified. The
        // email check is taken first, so when both flags are set only the email is checked.
        boolean verified = true;
        if (genesysConfig.isAgentLoginVerifyEmail()) {
            logger.debug("required to verify agent email");
            verified = configServerClient.verifyEmail(user.getUsername(), user.getEmail());
        } else if (genesysConfig.isAgentLoginVerifyPassword()) {
            logger.debug("required to verify agent password");
            verified = configServerClient.verifyPassword(user.getUsername(), user.getPassword());
        }

        if (verified) {
            loginVerifiedAgent(user, forceLogin);
        } else {
            logger.debug("user {} login failed, skip agent login ", user.getUsername());
            // The message reads the first extension, so the user must have at least one even on
            // this failure path.
            throw new TccException(
                    String.format("Failed Authentication skip resigerDN %s for user %s", user.getExtensions(0).getNumber(), user.getUsername()),
                    TccException.ErrorCode.AGENT_LOGIN_AUTHENTICATION_FAILURE);
        }

    }

    /**
     * Login Verified Agent to phone system
     *
     * @param user       user to login
     * @param forceLogin if login fails, logout the agent on this extension and retry
     */
    public void loginVerifiedAgent(Ccm.User user, boolean forceLogin) throws TccException {
        // Precondition: the user has at least one extension; only the first one is used as the
        // place ID.
        final String placeId = user.getExtensions(0).getNumber();
        // The place mapping is refreshed only on a cache miss, so that the DN lookup on the next
        // lines can find the place.
        if(!configServerClient.isPlaceInCache(placeId)) {
            configServerClient.refreshPlaceExtensionMapping(placeId);
        }
        String thisDn = configServerClient.getDnByPlaceId(placeId);

        final String loginId = configServerClient.getLoginID(user.getUsername());
        // StringUtils.isEmpty treats both null and "" as not found, and login stops before the
        // allowed-extensions cache is touched.
        if (StringUtils.isEmpty(loginId)) {
            logger.error("not able to find switch agentlogin for username {}", user.getUsername());
            throw new TccException(
                    String.format("Failed to find switch agentlogin for user %s", user.getUsername()),
                    TccException.ErrorCode.AGENT_LOGIN_FAILED);
        }
        logger.info("Adding {} to list of allowed extensions", thisDn);
        // The DN stays in the allowed list even if the T-Server login below throws.
        mappingHolder.addToAllowedExtensions(thisDn);
        if (forceLogin) {
            // Force mode makes one plain attempt. On any exception it logs out whatever agent
            // holds the DN and retries once; an exception from the logout or the retry goes to the
            // caller.
            try {
                logger.debug("Trying to login agent on: {}", thisDn);
                tServerClient.setAgentLogin(thisDn, configServerClient.getPassword(loginId), loginId);
            } catch (Exception e) {
                logger.debug("Login failed but force login is enabled, trying to logout agent on: {}", thisDn);
                tServerClient.setAgentLogout(thisDn);

                logger.debug("Trying to login agent on: {} after logging out other agents", thisDn);
                tServerClient.setAgentLogin(thisDn, configServerClient.getPassword(loginId), loginId);
            }
        } else {
            // Without force, a failed login goes straight to the caller and no interaction server
            // registration happens.
            logger.debug("Trying to log agent {} in", user.getUsername());
            tServerClient.setAgentLogin(thisDn, configServerClient.getPassword(loginId), loginId);
            logger.debug("Logged in agent {}", user.getUsername());
        }

        // Failures here are only logged, so the agent stays logged in on the T-Server even if this
        // registration fails.
        if (interactionServerClient != null) {
            try {
                GenesysAgent agent = configServerClient.getAgentByAgentLoginId(loginId);
                // The place name is looked up again from the same first extension number, in the
                // case-sensitive form the interaction server login is given.
                String caseSensitivePlaceName = configServerClient.getCaseSensitivePlaceName(user.getExtensions(0).getNumber());

                interactionServerClient.login(user.getUsername(), caseSensitivePlaceName, agent.getTenantId());
            } catch (Exception e) {
                logger.error("Exception during register to interaction server", e);
            }
        }
    }
}
