package com.evbenex.tcc.phonesystem;

import com.evbenex.tcc.tfcloud.Ccm;

/**
 * Picks the primary extension and device of a user: the first ones of the user's lists.
 */
public class UserInformationRetriever {

    public static Ccm.Extension getPrimaryExtension(Ccm.User user) {
        if (user.getExtensionsCount() == 0) {
            return null;
        }
        return user.getExtensions(0);
    }

    public static Ccm.Device getPrimaryDevice(Ccm.User user) {
        if (user.getDevicesCount() == 0) {
            return null;
        }
        return user.getDevices(0);
    }
}
