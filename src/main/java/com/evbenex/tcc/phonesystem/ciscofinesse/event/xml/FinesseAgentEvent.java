/*
 * Copies the event, requestId and source of a parsed FinesseEvent into a new FinesseAgentEvent and
 * builds its FinesseUser when the notification data holds a user map.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.event.xml;

import java.util.Map;

/** A Finesse notification of the user node: the agent's User object. */
public class FinesseAgentEvent extends FinesseEvent {

    private FinesseUser user;

    public FinesseUser getUser() {
        return user;
    }

    /**
     * The data map is not copied, so getData on the result returns the empty map a new
     * FinesseEvent starts with, and only user carries the user data.
     */
    public static FinesseAgentEvent build(FinesseEvent fe) {
        FinesseAgentEvent ae = new FinesseAgentEvent();
        ae.setEvent(fe.getEvent());
        ae.setRequestId(fe.getRequestId());
        ae.setSource(fe.getSource());
        Map<String, Object> userMap = getUserMap(fe);
        // user stays null when the data has no user entry (matched by key, ignoring case) or that
        // entry is not a map.
        if (userMap != null) {
            ae.user = FinesseUser.build(userMap);
        }
        return ae;
    }

    @Override
    public String toString() {
        return "FinesseAgentEvent{user=" + user + ", base=" + super.toString() + '}';
    }
}
