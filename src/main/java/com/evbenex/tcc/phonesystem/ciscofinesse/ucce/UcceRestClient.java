/*
 * REST client for UCCE whose getUserID simply returns the id already stored on the given user
 * record.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.ucce;

import com.evbenex.tcc.phonesystem.ciscofinesse.RestClient;
import com.evbenex.tcc.tfcloud.Ccm;

public class UcceRestClient extends RestClient {

    public UcceRestClient(String url) {
        super(url);
    }

    @Override
    public String getUserID(Ccm.User user) {
        return user.getId();
    }
}
