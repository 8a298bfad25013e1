/*
 * Specializes the Finesse adapter for UCCE. It supplies a REST client bound to the configured
 * primary host, reports "UCCE" as its version, and refreshes a user by looking up the user record
 * with the admin credentials and copying its id into a new user object.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.ucce;

import com.evbenex.tcc.phonesystem.ciscofinesse.CiscoFinesseAdapter;
import com.evbenex.tcc.tfcloud.Ccm;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class CiscoUcceAdapter extends CiscoFinesseAdapter {

    private static final Logger logger = LoggerFactory.getLogger(CiscoUcceAdapter.class);

    @Override
    protected UcceRestClient getRestClient() {
        // A fresh client is built on every call, so each getUpdateUser call gets its own instance.
        return new UcceRestClient(super.getConfig().getPrimaryHost());
    }

    @Override
    protected Ccm.User getUpdateUser(Ccm.User user) {
        Ccm.User updatedUser = null;
        try {
            // The lookup authenticates as the admin user; only the id of the returned record is
            // copied, and every other user field comes from the argument.
            String userID = getRestClient().getUser(user, this.getAdminUser()).getId();
            updatedUser = Ccm.User.newBuilder(user)
                                  .setId(userID)
                                  .build();
        } catch (ParserConfigurationException | SAXException | IOException e) {
            // On a parse or I/O failure the stack trace is printed and null is returned, so
            // callers get null instead of an exception.
            e.printStackTrace();
        }
        if (updatedUser != null) {
            logger.debug("User ID information updated into user obeject: " + updatedUser.getId());
        }
        return updatedUser;
    }

    @Override
    protected String getFinesseVersion() {
        return "UCCE";
    }

}
