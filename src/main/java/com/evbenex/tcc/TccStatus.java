package com.evbenex.tcc;

import java.util.Date;

/**
 * Overall status of this TCC instance, set by the phone system adapters, the event publisher and the refresh job,
 * and reported to the cloud with every call home.
 */
public class TccStatus {

  public enum Status {
    INITIALIZE("Initialize"),
    ACTIVE("Active"),
    RED("Red"),
    REINITIALIZE("Reinitialize");

    private final String name;

    Status(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }
  }

  public static volatile Status status = Status.INITIALIZE;

  public static volatile Date lastRefresh;

  private TccStatus() {
  }

  public static String getCloudConnectStatus() {
    return status.getName();
  }
}
