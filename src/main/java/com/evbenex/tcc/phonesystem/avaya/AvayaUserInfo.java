package com.evbenex.tcc.phonesystem.avaya;

import com.evbenex.tcc.manager.TfCallUserData;

import java.util.HashMap;

/**
 * The user-to-user information of an Avaya call (the "uui" entry and the fields decoded from it).
 */
public class AvayaUserInfo implements TfCallUserData {
    private final HashMap<String, Object> uuiData;

    public AvayaUserInfo(HashMap<String, Object> uuiData) {
        this.uuiData = uuiData;
    }
}
