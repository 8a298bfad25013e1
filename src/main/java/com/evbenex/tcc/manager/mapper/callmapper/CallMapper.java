/*
 * Keeps a map from string keys to TenfoldCall objects that can be saved to and restored from a
 * snapshot. The base lookup and update methods do nothing and lookup always returns null, so
 * subclasses decide how keys are built.
 */
package com.evbenex.tcc.manager.mapper.callmapper;

import com.evbenex.tcc.manager.TenfoldCall;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.manager.snapshot.Snapshot;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class CallMapper implements Snapshot {
	
	protected Map<String, TenfoldCall<?>> idMapper = new HashMap<>();
	
	public TenfoldCall<?> checkIdMapping(CallEvent<?> cEvent) {
		return null;
	}
	
	public void addCallToMapping(CallEvent<?> cEvent, TenfoldCall<?> tfCall) {
		// Intentionally empty
	}
	
	public void removeCallFromMapping(CallEvent<?> cEvent, TenfoldCall<?> tfCall) {
		// Intentionally empty
	}
	
	@Override
	public void setSnapshot(Map<String, Object> data) throws ClassCastException {
		// Replaces the whole map with the snapshot's entries; any value that is not a TenfoldCall
		// makes this throw ClassCastException.
		this.idMapper = data.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> (TenfoldCall<?>) e.getValue()));
	}

	@Override
	public byte[] getSnapshot() {
		return toByte(idMapper);
	}

}
