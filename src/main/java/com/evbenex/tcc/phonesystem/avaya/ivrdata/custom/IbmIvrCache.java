package com.evbenex.tcc.phonesystem.avaya.ivrdata.custom;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * The IVR data already received from the IBM IVR API, by CTI call id, kept for a number of hours so a call that
 * rings again (e.g. after a transfer) does not ask the API twice.
 */
public class IbmIvrCache {
    private static final IbmIvrCache INSTANCE = new IbmIvrCache();

    private Cache<String, HashMap<Object, Object>> cache;

    private IbmIvrCache() {
    }

    public static IbmIvrCache getInstance() {
        return INSTANCE;
    }

    public synchronized void initCache(String durationInHours) {
        if (cache == null) {
            cache = CacheBuilder.newBuilder().expireAfterWrite(Long.parseLong(durationInHours.trim()), TimeUnit.HOURS)
                    .build();
        }
    }

    public boolean isCacheNotInitialized() {
        return cache == null;
    }

    public boolean isPresent(String callId) {
        return cache.getIfPresent(callId) != null;
    }

    public void add(String callId, HashMap<Object, Object> data) {
        cache.put(callId, data);
    }

    public HashMap<Object, Object> load(String callId) {
        return cache.getIfPresent(callId);
    }

    public Cache<String, HashMap<Object, Object>> getCache() {
        return cache;
    }

    public synchronized void setCache(Cache<String, HashMap<Object, Object>> cache) {
        this.cache = cache;
    }
}
