/*
 * Turns the callvariables map that Jackson reads from a Finesse dialog into CallVariable objects,
 * one per CallVariable element, each with a name and a value that default to "" when the element
 * lacks them.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.event.xml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/** A call variable of a dialog's mediaProperties (callvariables/CallVariable: name and value). */
public class CallVariable {

    private String name;
    private String value;

    /**
     * FinesseEvent.asList makes one CallVariable element (a map) and several (a list) give the
     * same result, and a missing or empty CallVariable entry gives an empty collection.
     */
    public static Collection<CallVariable> build(Map<String, Object> callVariables) {
        Collection<CallVariable> result = new ArrayList<>();
        for (Map<String, Object> cvMap : FinesseEvent.asList(callVariables.get("CallVariable"))) {
            CallVariable cv = new CallVariable();
            cv.name = (String) cvMap.getOrDefault("name", "");
            cv.value = (String) cvMap.getOrDefault("value", "");
            result.add(cv);
        }
        return result;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
