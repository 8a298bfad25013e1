package com.evbenex.tcc.phonesystem;

import com.evbenex.tcc.manager.CallData;
import com.evbenex.tcc.manager.psevents.CallEvent;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Brings the call events of a phone system in line with its settings before they are queued: when the phone
 * system has an allow list of call data keys, the call data of other keys is dropped, so that only the call data
 * fields reported to the cloud reach it.
 */
public class CallEventTransformer {

    private static final Logger logger = LoggerFactory.getLogger(CallEventTransformer.class);

    private final PhoneSystem<?> phoneSystem;

    public CallEventTransformer(PhoneSystem<?> phoneSystem) {
        this.phoneSystem = phoneSystem;
    }

    public void transform(PSEvent event) {
        if (!(event instanceof CallEvent)) {
            return;
        }
        Collection<CallData> callDataList = ((CallEvent<?>) event).getCallDataList();
        List<CallData> allowedList = phoneSystem.mappingHolder.getUserDataAllowedList();
        if (callDataList == null || allowedList == null) {
            return;
        }
        Set<String> allowedKeys = allowedList.stream().map(CallData::getKey).collect(Collectors.toSet());
        if (callDataList.removeIf(callData -> !allowedKeys.contains(callData.getKey()))) {
            logger.debug("Dropped call data not in the allow list of {}: {}", phoneSystem.getType(), allowedKeys);
        }
    }
}
