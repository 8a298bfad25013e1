package com.evbenex.tcc.manager;

import com.evbenex.tcc.tfcloud.Ccm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps the phone system connection id of a call to the participants (extensions) of the call, so that a call can
 * be found by the connection id the phone system gives it. Part of the CallManager snapshot.
 */
public class ParticipantsConnectionMapping implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Logger logger = LoggerFactory.getLogger(ParticipantsConnectionMapping.class);

    private final HashMap<String, List<Ccm.Extension>> connectionExtensions = new HashMap<>();

    public void put(String phoneSystemConnectionId, Collection<Ccm.Extension> extensions) {
        connectionExtensions.put(phoneSystemConnectionId, new ArrayList<>(extensions));
    }

    public Collection<Ccm.Extension> getExtensionsByConnectionId(String phoneSystemConnectionId) {
        return connectionExtensions.get(phoneSystemConnectionId);
    }

    public Collection<Ccm.Extension> removeByPhoneSystemConnectionId(String phoneSystemConnectionId) {
        return connectionExtensions.remove(phoneSystemConnectionId);
    }

    /**
     * Removes the connection ids mapped to these participants (same numbers in the same order).
     */
    public void removeByExtensions(Collection<Ccm.Extension> extensions) {
        List<String> numbers = numbers(extensions);
        connectionExtensions.values().removeIf(mapped -> numbers(mapped).equals(numbers));
    }

    /**
     * In the calls of mainExtension with oldOtherExtension, replaces oldOtherExtension by newOtherExtension.
     */
    public void update(String mainExtension, String oldOtherExtension, String newOtherExtension) {
        for (Map.Entry<String, List<Ccm.Extension>> entry : connectionExtensions.entrySet()) {
            List<Ccm.Extension> extensions = entry.getValue();
            List<String> numbers = numbers(extensions);
            if (numbers.contains(mainExtension) && numbers.contains(oldOtherExtension)) {
                int index = numbers.indexOf(oldOtherExtension);
                extensions.set(index, Ccm.Extension.newBuilder(extensions.get(index)).setNumber(newOtherExtension).build());
                logger.debug("Connection {}: other extension {} changed to {}", entry.getKey(), oldOtherExtension,
                        newOtherExtension);
            }
        }
    }

    private static List<String> numbers(Collection<Ccm.Extension> extensions) {
        return extensions.stream().map(Ccm.Extension::getNumber).collect(Collectors.toList());
    }
}
