/*
 * Jackson binding of one Finesse node element of SystemInfo that keeps only its host and skips
 * every other child element.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.event.xml;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** A Finesse node of SystemInfo (primaryNode, secondaryNode). */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HostNode {

    private String host;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    @Override
    public String toString() {
        // Returns the bare host, which is null when the element had no host child.
        return host;
    }
}
