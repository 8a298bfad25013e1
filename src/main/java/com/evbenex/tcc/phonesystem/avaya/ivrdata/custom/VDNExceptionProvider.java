package com.evbenex.tcc.phonesystem.avaya.ivrdata.custom;

import com.evbenex.tcc.MainVerticle;

import org.apache.commons.lang3.StringUtils;

/**
 * The region code sent to the IBM IVR API for a call: avayaaes.ivr.custom.region.default, except for the VDNs listed
 * in avayaaes.ivr.custom.vdn.regions as "vdn:region,vdn:region".
 */
public class VDNExceptionProvider {

    private VDNExceptionProvider() {
    }

    public static String getVdnRegion(String vdn) {
        String exceptions = MainVerticle.appConfig.getString("avayaaes.ivr.custom.vdn.regions", "");
        for (String exception : exceptions.split(",")) {
            String[] vdnRegion = exception.split(":");
            if (vdnRegion.length == 2 && StringUtils.equals(vdnRegion[0].trim(), vdn)) {
                return vdnRegion[1].trim();
            }
        }
        return MainVerticle.appConfig.getString("avayaaes.ivr.custom.region.default", "");
    }
}
