/*
 * Static helpers that turn objects into text for log messages, sharing one Gson instance.
 */
package com.evbenex.tcc.phonesystem.avaya;

import com.google.gson.Gson;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvayaUtil {

    private static final Logger logger = LoggerFactory.getLogger(AvayaUtil.class);
    private static Gson gson = new Gson();

    public static String getJsonString(Object obj) {
        String myStr = "";
        try {
            myStr = gson.toJson(obj);
        } catch (Exception e) {
            logger.error("Error converting to json", e);

        }
        // The newline puts the JSON on its own line in the log; a failed conversion returns just
        // the newline.
        return ("\n" + myStr);

    }

    /**
     * Serializes the object as JSON when debug logging is enabled, otherwise uses its toString().
     */
    public static String logObjStr(Object obj) {
        String myStr = "";
        // Serializes only when debug logging is on; if that fails, the result is an empty string
        // without the tab.
        if (logger.isDebugEnabled()) {
            try {
                myStr = "\t" + gson.toJson(obj);

            } catch (Exception e) {
                logger.error("Error converting to json", e);
            }

        } else {
            // Concatenation calls toString, and a null object gives the text null after the tab.
            myStr = "\t" + obj;
        }
        return myStr;

    }

}
