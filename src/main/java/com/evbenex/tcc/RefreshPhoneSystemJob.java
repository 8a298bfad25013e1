/*
 * Quartz job that refreshes the phone system: it marks the status REINITIALIZE, then repeatedly
 * shuts the phone system down and reinitializes it with the current configuration. A failed
 * attempt waits 30 seconds and retries; the loop ends on success, which records lastRefresh, or
 * once 21 hours have passed since the job began.
 */
package com.evbenex.tcc;

import com.evbenex.tcc.phonesystem.PhoneSystem;
import com.evbenex.tcc.phonesystem.PhoneSystemManager;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.Properties;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RefreshPhoneSystemJob implements Job {

  private static final Logger logger = LoggerFactory.getLogger(RefreshPhoneSystemJob.class);

  /**
   * Quartz builds the job through this public no-argument constructor on each firing.
   */
  public RefreshPhoneSystemJob() {
  }

  @Override
  public void execute(JobExecutionContext jobExecutionContext)
      throws JobExecutionException {
    LocalDateTime start = LocalDateTime.now();
    logger.info("Starting refreshing phone system configuration at {}", start);
    // Set before the null check, so a thrown exception leaves the status at REINITIALIZE.
    TccStatus.status = TccStatus.Status.REINITIALIZE;

    PhoneSystem phoneSystem = PhoneSystemManager.getInstance().getConfiguredPhoneSystems();

    Properties properties = MainVerticle.appConfig.toProperties();

    if (phoneSystem == null || properties == null) {
      throw new JobExecutionException("PhoneSystem or/and properties is null");
    }

    logger.info("Starting loop for refreshing Phone System {} ", phoneSystem.getType());
    while (true) {
      // A failed shutdown is only logged; reinitialization is still attempted.
      boolean isTerminated = phoneSystem.shutdownPs(true);
      if (!isTerminated) {
        logger.error("Failed to terminate Phone System before refresh.");
      }

      boolean reinitialized = phoneSystem.initializePs(properties);
      if (reinitialized) {
        logger.info("Phone System refresh succeeded.");
        TccStatus.lastRefresh = new Date();
        break;
      }
      logger.error("Failed to refresh Phone System.");
      try {
        Thread.sleep(30000);
      } catch (InterruptedException e) {
        // An interrupt is logged and the retry loop continues.
        logger.error("Sleep failed.");
      }
      // Checked after each wait, and toHours truncates, so 20h59m still retries. With instant
      // failures that allows about 21 × 3600 / 30 = 2520 attempts.
      if (Duration.between(start,
          LocalDateTime.now())
          .toHours() >= 21) {
        logger.error("All refresh attempts failed in last 21 hours, will try on next cron job");
        break;
      }
    }
    LocalDateTime stop = LocalDateTime.now();
    logger.info("End refreshing phone system configuration at {} - refreshing time: {} milliseconds", stop,
        Duration.between(start, stop)
            .toMillis());
  }
}
