/*
 * Wraps one regular expression and its replacement, and rewrites the first match found in a phone
 * number string.
 */
package com.evbenex.tcc.tfcloud.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class PhoneNumberFormatRule {
  private String replace = "";
  Pattern pattern;

  PhoneNumberFormatRule(String match) {
    // A pattern with at least one capture group keeps group 1, so 0*(\d+) turns 00123 into 123;
    // with no groups the first match is deleted.
    this(match, Pattern.compile(match).matcher("").groupCount() > 0 ? "$1" : "");
  }

  PhoneNumberFormatRule(String match, String replace) {
    this.replace = replace;
    // An empty match leaves pattern null, so format returns its input unchanged.
    if (StringUtils.isNotEmpty(match)) {
      this.pattern = Pattern.compile(match);
    }
  }

  public String format(String phoneNumber) {
    if (StringUtils.isNotEmpty(phoneNumber) && pattern != null) {
      Matcher match = pattern.matcher(phoneNumber);
      return match.replaceFirst(replace);
    }

    return phoneNumber;
  }

  @Override
  public String toString() {
    return "PhoneNumberFormatRule{" +
            "replace='" + replace + '\'' +
            ", pattern=" + pattern +
            '}';
  }
}
