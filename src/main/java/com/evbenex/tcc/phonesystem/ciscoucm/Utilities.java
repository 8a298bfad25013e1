package com.evbenex.tcc.phonesystem.ciscoucm;

import org.apache.commons.lang3.StringUtils;

public class Utilities {

    private Utilities() {
    }

    /**
     * Removes from the extension every character listed in charsToRemove (e.g. the backslash of "\+1555...").
     */
    public static String cleanExtension(String extension, String charsToRemove) {
        return StringUtils.replaceChars(extension, charsToRemove, "");
    }
}
