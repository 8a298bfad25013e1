package com.evbenex.tcc.ha;

import com.evbenex.tcc.manager.snapshot.SnapshotType;

import java.util.EnumMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds on a hot standby instance the latest snapshots sent by the active instance (POST /api/ha/sync/data),
 * until this instance takes over and restores them.
 */
public class SnapshotHolder {

  private static final Logger logger = LoggerFactory.getLogger(SnapshotHolder.class);
  private static final SnapshotHolder instance = new SnapshotHolder();

  private final Map<SnapshotType, Map<String, Object>> data = new EnumMap<>(SnapshotType.class);

  private SnapshotHolder() {
  }

  public static SnapshotHolder getInstance() {
    return instance;
  }

  public synchronized void setData(SnapshotType type, Map<String, Object> snapshot) {
    data.put(type, snapshot);
    logger.debug("Received snapshot {}", type);
  }

  /**
   * Hands every held snapshot to its owner and forgets them.
   */
  public synchronized void restore() {
    data.forEach((type, snapshot) -> {
      try {
        type.setSnapshot(snapshot);
        logger.info("Restored snapshot {}", type);
      } catch (RuntimeException e) {
        logger.error("Failed to restore snapshot {}", type, e);
      }
    });
    data.clear();
  }
}
