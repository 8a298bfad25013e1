package com.evbenex.tcc.tfcloud.utils;

import com.evbenex.tcc.config.ConfigurationHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Apply regular expression rules to format the phone numbers received from the phone system.
 * <p>
 * Configuration Properties : <br/>
 * <ul>
 *   <li><b>app.tfcloud.phonenumber.format.regex</b> <i>(Default: empty)</i>
 *       Legacy Regular Expression to format Phone Number Strings via <i>Pattern.compile()</i>.
 *       If set, it replaces the event format rules.
 *    </li>
 * </ul>
 * See {@link Pattern#compile(String)} for information on constructing your pattern string.
 * <p>
 * : Apply pattern by creating a new PhoneNumberFormatter object then
 * calling the {@link #formatPhone(String)}  method
 * <p>
 * <b>The following is an example of how you might do this:</b><br>
 * Append the following line to your 'config.properties' file to specify your own 'regex'<br>
 * <p>
 * {@code
 * [PATH]/config.properties
 * app.tfcloud.phonenumber.format.regex = 0*(\+?1[2-9][0-9]{2}[2-9][0-9]{6})
 * }
 * <p>
 * <b>Note:</b> Using the quotes below may cause the config.properties file to be parsed incorrectly:<br>
 * <p>
 * {@code
 *  app.tfcloud.phonenumber.format.regex = "0*(\+?1[2-9][0-9]{2}[2-9][0-9]{6})"
 * }
 * <p>
 * <h2>Processing Rules</h2>
 * The rule prefix is either <i>phonesystem.event.format.rule</i> or <i>phonesystem.command.dial.rule</i>.
 * <b>[prefix].count</b>
 * <p> This number is the number of rules that we have, so if it is 0 we skip rules and use default behaviour
 * we will process rules in order from 0 to its defined value.
 * <b>[prefix].#.match</b>
 * <p> A Regex that defines what matched for this to be applied on an event.
 * <p> This rule should match what we want to change in the replace step
 * <b>[prefix].#.replace</b>
 * <p> A Regex replacement that tells the replacing value that to write over the above match.
 *
 * @see Pattern#compile(String)
 */
public class PhoneNumberFormatter {
  public static PhoneNumberFormatter instance;

  private static final Logger logger = LoggerFactory.getLogger(PhoneNumberFormatter.class);

  private Collection<PhoneNumberFormatRule> eventFormatRules;
  private Collection<PhoneNumberFormatRule> commandDialRules;

  @Deprecated
  private String regex;
  private Pattern pattern;

  public PhoneNumberFormatter(ConfigurationHolder appConfig) {
    String regexString = appConfig.getString("app.tfcloud.phonenumber.format.regex", "");

    eventFormatRules = new ArrayList<>();
    // If we have the old regex config, set it to one rule.
    if (StringUtils.isNotEmpty(regexString)) {
      logger.warn("Legacy Config found. Please migrate to new rules. Phone Number Formatter has been specified: {}", regexString);

      PhoneNumberFormatRule rule = new PhoneNumberFormatRule(regexString);
      eventFormatRules.add(rule);
    } else {
      buildEventFormatRules(appConfig);
    }

    buildCommandDialRules(appConfig);

    this.regex = regexString;
    this.pattern = Pattern.compile(regex);
  }

  private void buildCommandDialRules(ConfigurationHolder config) {
    this.commandDialRules = buildFormattingRules(config, "phonesystem.command.dial.rule");
  }

  private void buildEventFormatRules(ConfigurationHolder config) {
    eventFormatRules = buildFormattingRules(config, "phonesystem.event.format.rule");
  }

  /**
   * Builds one rule per index from 0 to count-1, in that order. A missing or zero count gives an
   * empty list, so formatting returns the input unchanged.
   */
  private Collection<PhoneNumberFormatRule> buildFormattingRules(ConfigurationHolder config, String configPrefix) {
    Collection<PhoneNumberFormatRule> rules = new ArrayList<>();

    int numberOfRules = config.getInt(configPrefix + ".count", 0);

    // A missing index does not stop the loop. Its empty match gives a rule that leaves numbers
    // unchanged.
    for (int i = 0; i < numberOfRules; i++) {
      String matchPropName = configPrefix + "." + i + ".match";
      String replacePropName = configPrefix + "." + i + ".replace";

      // Trimming drops any leading or trailing spaces written into a replacement. A missing
      // replace value makes the rule delete what it matches.
      String regexMatch = config.getString(matchPropName, "").trim();
      String regexReplace = config.getString(replacePropName, "").trim();

      PhoneNumberFormatRule rule = new PhoneNumberFormatRule(regexMatch, regexReplace);

      logger.info("Adding Dial Rule: {}", rule);
      rules.add(rule);
    }
    return rules;
  }

  /**
   * Remove unwanted characters associated with numbers coming from the phone system.
   * This will apply the event format rules as defined by the constructor.
   *
   * @param phone The phone number string, ie. +15205550123
   * @return Phone number string after applying the event format rules.
   * @see Pattern
   */
  public String formatPhone(String phone) {
    if (StringUtils.isEmpty(phone)) {
      return phone;
    }

    // Rules run in order, and each rule sees the output of the one before it.
    for (PhoneNumberFormatRule eventFormatRule : eventFormatRules) {
      phone = eventFormatRule.format(phone);
    }

    return phone;
  }

  /**
   * Applies the command dial rules in order. A null or empty number is returned as is.
   */
  public String formatDialledNumber(String phone) {
    if (StringUtils.isEmpty(phone)) {
      return phone;
    }

    for (PhoneNumberFormatRule commandDialRule : commandDialRules) {
      phone = commandDialRule.format(phone);
    }

    return phone;
  }
}
