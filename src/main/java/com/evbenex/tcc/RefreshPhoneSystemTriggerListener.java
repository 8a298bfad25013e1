/*
 * Quartz trigger listener for the phone system refresh. It logs each firing, misfire and
 * completion, and vetoes a firing while an execution of the same job is still running in the
 * scheduler. The veto is decided on each firing from the scheduler's live list of executing jobs,
 * so nothing is kept here. The completion log reads the shared static TccStatus fields.
 */
package com.evbenex.tcc;

import org.quartz.JobExecutionContext;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.Trigger.CompletedExecutionInstruction;
import org.quartz.TriggerListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches the cron trigger of {@link RefreshPhoneSystemJob}: a refresh is not started while the previous one is
 * still running (a refresh keeps retrying for hours when the phone system does not come back).
 */
public class RefreshPhoneSystemTriggerListener implements TriggerListener {

  private static final Logger logger = LoggerFactory.getLogger(RefreshPhoneSystemTriggerListener.class);

  @Override
  public String getName() {
    return RefreshPhoneSystemTriggerListener.class.getSimpleName();
  }

  @Override
  public void triggerFired(Trigger trigger, JobExecutionContext context) {
    logger.info("Trigger {} fired for job {}", trigger.getKey(), trigger.getJobKey());
  }

  @Override
  public boolean vetoJobExecution(Trigger trigger, JobExecutionContext context) {
    try {
      // Matches on the job key, not the trigger key, so a run started by any trigger of this job
      // blocks the new firing.
      boolean running = context.getScheduler().getCurrentlyExecutingJobs().stream()
          .anyMatch(job -> job.getJobDetail().getKey().equals(trigger.getJobKey()));
      if (running) {
        logger.warn("Phone system refresh is still running. Skipping refresh fired by {}", trigger.getKey());
      }
      return running;
    } catch (SchedulerException e) {
      logger.error("Failed to read the running jobs of the scheduler", e);
      // When the running jobs can't be read, the firing is not vetoed and the refresh runs anyway.
      return false;
    }
  }

  @Override
  public void triggerMisfired(Trigger trigger) {
    logger.warn("Trigger {} misfired. Next phone system refresh at {}", trigger.getKey(), trigger.getNextFireTime());
  }

  @Override
  public void triggerComplete(Trigger trigger, JobExecutionContext context,
      CompletedExecutionInstruction triggerInstructionCode) {
    logger.info("Phone system refresh finished, TCC status {}, last successful refresh {}. Next refresh at {}",
        TccStatus.status, TccStatus.lastRefresh, trigger.getNextFireTime());
  }
}
