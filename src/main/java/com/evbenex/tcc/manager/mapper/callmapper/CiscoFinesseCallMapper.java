/*
 * Indexes calls by a key made from the Cisco Finesse call id and the event's extension number, so
 * later events for the same call on the same extension find the stored TenfoldCall.
 */
package com.evbenex.tcc.manager.mapper.callmapper;

import com.evbenex.tcc.manager.TenfoldCall;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.CiscoFinesseCall;

import java.util.Optional;

public class CiscoFinesseCallMapper extends CallMapper {
	
	@Override
	public TenfoldCall<?> checkIdMapping(CallEvent<?> cEvent) {
		// A null event, a null handle or a handle without an id gives a null key, and HashMap.get
		// then returns null.
		String key = getKey(cEvent, Optional.ofNullable(cEvent).map(CallEvent::getCallHandle).map(CiscoFinesseCall.class::cast).orElse(null));
		return idMapper.get(key);
	}
	
	@Override
	public void addCallToMapping(CallEvent<?> cEvent, TenfoldCall<?> tfCall) {
		String key = getKey(cEvent, Optional.ofNullable(cEvent).map(CallEvent::getCallHandle).map(CiscoFinesseCall.class::cast).orElse(null));
		if (key != null) {
			this.idMapper.put(key, tfCall);
		}
	}
	
	@Override
	public void removeCallFromMapping(CallEvent<?> cEvent, TenfoldCall<?> tfCall) {
		String cEventKey = getKey(cEvent, Optional.ofNullable(cEvent).map(CallEvent::getCallHandle).map(CiscoFinesseCall.class::cast).orElse(null));
		if (cEventKey != null) { 
			idMapper.remove(cEventKey);
			// The stored call's own id may differ from the event's, so its entry is removed as
			// well, still paired with the event's extension number.
			String tfCallKey = getKey(cEvent, Optional.ofNullable(tfCall).map(TenfoldCall::getCall).map(CiscoFinesseCall.class::cast).orElse(null));
			if(tfCallKey != null && !tfCallKey.equals(cEventKey)) {
				idMapper.remove(tfCallKey);
			}
		}
	}
	
	private String getKey(CallEvent<?> cEvent, CiscoFinesseCall call) {
		if (call != null) {
			String callId = call.getId();
			if (callId != null) {
				// For example call id 42 on extension 1001 gives "42:1001"; the event must carry
				// an extension whenever the call has an id.
				return String.format("%s:%s", call.getId(), cEvent.getExtension().getNumber());
			}
		}
		return null;
	}
	
}
