/*
 * Pairs a Configuration Server enumerator with its list of values, both kept as given.
 */
package com.evbenex.tcc.phonesystem.genesys.config;

import com.genesyslab.platform.applicationblocks.com.objects.CfgEnumerator;
import com.genesyslab.platform.applicationblocks.com.objects.CfgEnumeratorValue;

import java.util.ArrayList;

/**
 * A business attribute (e.g. the disposition codes) with its values.
 */
public class ConfigBusinessAttribute {
    private final CfgEnumerator cfgAttribute;
    private final ArrayList<CfgEnumeratorValue> cfgAttributevalues;

    /**
     * The list is stored by reference, so later changes by the caller show through the getter and
     * in toString.
     */
    public ConfigBusinessAttribute(CfgEnumerator cfgAttribute, ArrayList<CfgEnumeratorValue> cfgAttributevalues) {
        this.cfgAttribute = cfgAttribute;
        this.cfgAttributevalues = cfgAttributevalues;
    }

    public CfgEnumerator getCfgAttribute() {
        return cfgAttribute;
    }

    public ArrayList<CfgEnumeratorValue> getCfgAttributevalues() {
        return cfgAttributevalues;
    }

    @Override
    public String toString() {
        // Both constructor arguments must be non-null or this throws NullPointerException; an
        // enumerator with three values prints as its name followed by " (3 values)".
        return cfgAttribute.getName() + " (" + cfgAttributevalues.size() + " values)";
    }
}
