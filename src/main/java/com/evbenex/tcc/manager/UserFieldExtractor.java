/*
 * Adds agent details to a call's data. The configured field names are parsed once; then, for each
 * call, the user on the call's extension is looked up in the PhoneSystemManager's
 * extension-to-user map. Each configured field with a non-empty value is written into the call's
 * data: it overwrites the entry with the same key, or else is added as a CUSTOM entry.
 */
package com.evbenex.tcc.manager;

import com.evbenex.tcc.config.ConfigurationHolder;
import com.evbenex.tcc.phonesystem.PhoneSystemManager;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds fields of the agent (user) on a call's extension to the call data of the call. The fields are listed,
 * comma separated, in "phonesystem.user.calldata.fields": id, username, firstName, lastName, email, or any key of
 * the user's details (for example the metadata given at login).
 */
public class UserFieldExtractor {
    private static final Logger logger = LoggerFactory.getLogger(UserFieldExtractor.class);

    private final List<String> fields;

    public UserFieldExtractor(ConfigurationHolder config) {
        // Example: " id, email,," yields [id, email] after trimming and dropping empty items. A
        // missing setting falls back to "", which leaves the list empty, so addUserCallData then
        // does nothing.
        fields = Arrays.stream(config.getString("phonesystem.user.calldata.fields", "").split(","))
                .map(String::trim)
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.toList());
    }

    public void addUserCallData(TenfoldCall<?> call) {
        // Returns early when there are no configured fields or no extension, before any user
        // lookup.
        if (fields.isEmpty() || call.getExtension() == null) {
            return;
        }
        Ccm.User user = PhoneSystemManager.getInstance().getExtensionUserMap().get(call.getExtension().getNumber());
        if (user == null) {
            logger.debug("No user on extension {}: no user call data", call.getExtension().getNumber());
            return;
        }
        for (String field : fields) {
            String value = getField(user, field);
            if (StringUtils.isEmpty(value)) {
                continue;
            }
            // The call data collection is created only once some field has a value, so calls with
            // no matching values are left unchanged.
            Collection<CallData> callData = call.getCallData();
            if (callData == null) {
                callData = new ArrayList<>();
                call.setCallData(callData);
            }
            // Keys are matched exactly. If several entries share the key, findAny picks just one
            // of them to update.
            Optional<CallData> existing = callData.stream().filter(cd -> field.equals(cd.getKey())).findAny();
            if (existing.isPresent()) {
                existing.get().setValue(value);
            } else {
                callData.add(new CallData(field, value, CallData.CallDataSource.CUSTOM));
            }
        }
    }

    private static String getField(Ccm.User user, String field) {
        switch (field) {
            case "id":
                return user.getId();
            case "username":
                return user.getUsername();
            case "firstName":
                return user.getFirstName();
            case "lastName":
                return user.getLastName();
            case "email":
                return user.getEmail();
            default:
                // Any other field name is used as a key into the user's detail map. A key that is
                // absent gives null, which addUserCallData skips as empty.
                return user.getUserDetailMapOrDefault(field, null);
        }
    }
}
