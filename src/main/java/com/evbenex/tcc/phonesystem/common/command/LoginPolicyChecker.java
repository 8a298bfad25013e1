/*
 * Compiles the configured regular expression once, when the object is constructed. checkPolicy
 * returns COMMAND_RESTRICTED when the whole username matches it and COMMAND_PERMITTED otherwise. A
 * blank or invalid expression leaves no pattern, and every command is then permitted.
 */
package com.evbenex.tcc.phonesystem.common.command;

import com.evbenex.tcc.config.ConfigurationHolder;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks the login and logout commands of the cloud against the regular expression of
 * "phonesystem.agent.login.restrict.regex": the commands of the usernames it matches are restricted.
 */
public class LoginPolicyChecker {

    private static final Logger logger = LoggerFactory.getLogger(LoginPolicyChecker.class);

    /**
     * Null when no usable expression was configured; checkPolicy then permits every command.
     */
    private final Pattern restrictedUsers;

    public LoginPolicyChecker(ConfigurationHolder config) {
        String regex = config.getString("phonesystem.agent.login.restrict.regex");
        Pattern pattern = null;
        if (StringUtils.isNotBlank(regex)) {
            try {
                // Trimming stops whitespace around the configured value from becoming part of the
                // pattern.
                pattern = Pattern.compile(regex.trim());
            } catch (PatternSyntaxException e) {
                logger.error("Invalid regex {}: login and logout commands will not be restricted", regex, e);
            }
        }
        this.restrictedUsers = pattern;
    }

    public PolicyCheckResult checkPolicy(CommandHolder commandHolder) {
        String username = commandHolder.getCommand().getUser().getUsername();
        // matches() needs the whole username to match: "admin.*" restricts "admin2" but not
        // "sysadmin". No command type is checked here, so any command passed in is judged by its
        // username alone.
        if (restrictedUsers != null && restrictedUsers.matcher(username).matches()) {
            logger.info("Blocking {}. Reason: the username matches the configured rule {}", commandHolder, restrictedUsers);
            return new PolicyCheckResult(PolicyCheckResult.Result.COMMAND_RESTRICTED,
                    "Command: " + commandHolder.getCommand().getCommand() + " is restricted for user " + username);
        }
        return new PolicyCheckResult(PolicyCheckResult.Result.COMMAND_PERMITTED);
    }
}
